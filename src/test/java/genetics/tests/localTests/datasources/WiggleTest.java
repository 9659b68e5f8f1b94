/*
 * JUnit tests for WiggleFile loading from files under data/. A source file is added for one
 * chromosome name, and each wiggle track in it becomes an index. For each track the tests check
 * the name, how many points fall in the region set with setRegion, and the minimum and maximum
 * values. Each test is skipped rather than failed when its data file is absent. An invalid file
 * must make addSource throw IOException.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.annotations.wiggle.WiggleFile;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class WiggleTest {

	@Test
	public void testExample() throws IOException {
		// Test wiggle with "chr" prefix
		WiggleFile wiggle = new WiggleFile();

		// Assume skips the test, rather than failing it, when the example file is missing.
		Assume.assumeTrue(new File("data/ucsc/wiggleExample.txt").exists());

		// This first pass selects the chromosome as chr19. The second pass below uses 19 and
		// expects identical results, so both spellings must match the same data.
		wiggle.addSource("data/ucsc/wiggleExample.txt", "chr19");

		// Check whether we have 2 wiggles
		Assert.assertEquals(2, wiggle.getWiggles());

		// Check wiggle names and order
		Assert.assertEquals("variableStep", wiggle.getWiggleName(0));
		Assert.assertEquals("fixedStep", wiggle.getWiggleName(1));

		wiggle.setRegion(49304701, 49307871);
		// setRegion must come before getRegion. Positions 49304701 to 49307871 give 9 points in
		// track 0, and the next region gives 10 points in track 1.
		Assert.assertEquals(9, wiggle.getRegion(0).size());
		wiggle.setRegion(49307401, 49407401);
		Assert.assertEquals(10, wiggle.getRegion(1).size());

		// The minimum and maximum are compared with a 0.1 tolerance: 0 to 25 for track 0 and 0 to
		// 1000 for track 1.
		Assert.assertEquals(0, wiggle.getMinimum(0), 0.1);
		Assert.assertEquals(25, wiggle.getMaximum(0), 0.1);
		Assert.assertEquals(0, wiggle.getMinimum(1), 0.1);
		Assert.assertEquals(1000, wiggle.getMaximum(1), 0.1);
		
		// Test wiggle without "chr" prefix
		wiggle = new WiggleFile();

		Assume.assumeTrue(new File("data/ucsc/wiggleExample.txt").exists());

		wiggle.addSource("data/ucsc/wiggleExample.txt", "19");

		// Check whether we have 2 wiggles
		Assert.assertEquals(2, wiggle.getWiggles());

		// Check wiggle names and order
		Assert.assertEquals("variableStep", wiggle.getWiggleName(0));
		Assert.assertEquals("fixedStep", wiggle.getWiggleName(1));

		wiggle.setRegion(49304701, 49307871);
		Assert.assertEquals(9, wiggle.getRegion(0).size());
		wiggle.setRegion(49307401, 49407401);
		Assert.assertEquals(10, wiggle.getRegion(1).size());

		Assert.assertEquals(0, wiggle.getMinimum(0), 0.1);
		Assert.assertEquals(25, wiggle.getMaximum(0), 0.1);
		Assert.assertEquals(0, wiggle.getMinimum(1), 0.1);
		Assert.assertEquals(1000, wiggle.getMaximum(1), 0.1);
	}
	
	@Test
	public void testCustomWiggle() throws IOException {
		WiggleFile wiggle = new WiggleFile();

		Assume.assumeTrue(new File("data/wig/test-fixed.wig").exists());

		wiggle.addSource("data/wig/test-fixed.wig", "2");

		Assert.assertEquals(1, wiggle.getWiggles());
		// For this custom file the track name includes the text after fixedStep.
		Assert.assertEquals("fixedStep 2", wiggle.getWiggleName(0));
		
		System.out.println(wiggle.getMinimum(0));
		// Only an upper bound on the minimum is checked here.
		Assert.assertTrue(wiggle.getMinimum(0) < 10);
	}

	/**
	 * The test passes only if addSource throws IOException on the invalid file; returning normally
	 * fails it.
	 */
	@Test(expected = IOException.class)
	public void testCustomWiggleInvalid() throws IOException {
		WiggleFile wiggle = new WiggleFile();

		Assume.assumeTrue(new File("data/wig/test-fixed_invalid.wig").exists());

		wiggle.addSource("data/wig/test-fixed_invalid.wig", "2");
	}
}
