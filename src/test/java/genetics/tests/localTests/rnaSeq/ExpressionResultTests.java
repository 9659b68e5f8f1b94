/*
 * Tests ExpressionResult's change measures and ExpressionComparisonWorker.calculateFDR. getChange
 * gives (other − reference) / reference and getFoldChange gives other / reference, each with fixed
 * answers when a value is zero.
 */
package genetics.tests.localTests.rnaSeq;

import genetics.apps.framework.gui.tools.compare.expression.ExpressionComparisonWorker;
import genetics.apps.framework.gui.tools.compare.expression.ExpressionResult;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.resources.genome.Chromosome;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import org.junit.Test;

public class ExpressionResultTests {

	/**
	 * Only the reference and other values vary; the region is null and the remaining arguments are
	 * zero or false, which is enough for the change tests.
	 */
	private static ExpressionResult simpleResult(double reference, double other) {
		return new ExpressionResult(new Chromosome(""), null, reference, other, 0, 0, 0, false, false, 0);
	}

	@Test
	public void testPercentageChangeExtremes() {
		// Both zero means no change, a drop to zero is −1, and a rise from zero is positive
		// infinity rather than NaN.
		ExpressionResult result = simpleResult(0, 0);
		assertEquals(0, result.getChange(), 0.0001);

		result = simpleResult(1, 0);
		assertEquals(-1, result.getChange(), 0.0001);

		result = simpleResult(0, 1);
		// JUnit's delta form of assertEquals compares with Double.compare first, so an expected
		// infinity matches an infinite result.
		assertEquals(Double.POSITIVE_INFINITY, result.getChange(), 0.0001);
	}

	@Test
	public void testPercentageChange() {
		ExpressionResult result = simpleResult(1, 2);
		assertEquals(1, result.getChange(), 0.0001);

		// From 1 to 3: (3 − 1) / 1 = 2; from 2 to 1: (1 − 2) / 2 = −0.5.
		result = simpleResult(1, 3);
		assertEquals(2, result.getChange(), 0.0001);

		result = simpleResult(2, 1);
		assertEquals(-0.5, result.getChange(), 0.0001);

		result = simpleResult(2, 3);
		assertEquals(0.5, result.getChange(), 0.0001);
	}

	@Test
	public void testFoldchangeExtremes() {
		// 0 / 0 is defined as fold change 1, 1 to 0 gives 0, and 0 to 1 gives positive infinity.
		ExpressionResult result = simpleResult(0, 0);
		assertEquals(1, result.getFoldChange(), 0.0001);

		result = simpleResult(1, 0);
		assertEquals(0, result.getFoldChange(), 0.0001);

		result = simpleResult(0, 1);
		assertEquals(Double.POSITIVE_INFINITY, result.getFoldChange(), 0.0001);
	}

	@Test
	public void testFoldchange() {
		ExpressionResult result = simpleResult(1, 2);
		assertEquals(2, result.getFoldChange(), 0.0001);

		result = simpleResult(1, 3);
		assertEquals(3, result.getFoldChange(), 0.0001);

		result = simpleResult(2, 1);
		assertEquals(0.5, result.getFoldChange(), 0.0001);

		result = simpleResult(2, 3);
		assertEquals(1.5, result.getFoldChange(), 0.0001);
	}

	@Test
	public void testFDR1() {
		Chromosome chromosome = new Chromosome("");
		ExpressedRegion.ExpressedRegionType type = ExpressedRegion.ExpressedRegionType.Gene;

		List<ExpressionResult> results = new ArrayList<ExpressionResult>();
		// Rows differ only in the fifth argument, the value judged at level 0.05. Every row uses
		// the Gene type also passed to calculateFDR.
		results.add(new ExpressionResult(chromosome, new ExpressedRegion(type, chromosome, "", 0, 1,1), 1, 2, 0.01, 0, 0, false, false, 0));
		results.add(new ExpressionResult(chromosome, new ExpressedRegion(type, chromosome, "", 0, 1,1), 1, 2, 0.02, 0, 0, false, false, 0));
		results.add(new ExpressionResult(chromosome, new ExpressedRegion(type, chromosome, "", 0, 1,1), 1, 2, 0.005, 0, 0, false, false, 0));
		results.add(new ExpressionResult(chromosome, new ExpressedRegion(type, chromosome, "", 0, 1,1), 1, 2, 0.3, 0, 0, false, false, 0));
		results.add(new ExpressionResult(chromosome, new ExpressedRegion(type, chromosome, "", 0, 1,1), 1, 2, 0.45, 0, 0, false, false, 0));

		ExpressionComparisonWorker.calculateFDR(results, type, 0.05);

		// Ordered, the values are 0.005, 0.01, 0.02, 0.3, 0.45. Against thresholds 0.05·k/5 =
		// 0.01, 0.02, 0.03, 0.04, 0.05, the first three pass and the last two fail, as a
		// Benjamini–Hochberg step-up gives.
		assertTrue(results.get(0).hasPassedFDR());
		assertTrue(results.get(1).hasPassedFDR());
		assertTrue(results.get(2).hasPassedFDR());
		assertFalse(results.get(3).hasPassedFDR());
		assertFalse(results.get(4).hasPassedFDR());
	}
}
