/*
 * Tests PhenotypeIDFactory.getIds, which parses a query into PhenotypeID objects that match
 * phenotypes, and PhenotypeTools.mergeLists, which scores each phenotype across several lists.
 */
package genetics.tests.localTests.utils;

import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.PhenotypeTools;
import genetics.lib.resources.phenotypes.hpo.PhenotypeHPO;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDFactory;
import genetics.lib.resources.phenotypes.id.PhenotypeIDHPO;
import genetics.lib.resources.phenotypes.id.PhenotypeIDOMIM;
import genetics.lib.resources.phenotypes.omim.PhenotypeOMIM;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import static org.junit.Assert.*;
import org.junit.Test;

public class PhenotypeTests {
	@Test
	public void testParsingHPO() {
		// An "HP:" prefix yields one HPO id, which matches the HPO phenotype numbered 1234.
		PhenotypeID[] ids = PhenotypeIDFactory.getIds("HP:1234");
		assertTrue(ids.length == 1);
		assertTrue(ids[0] instanceof PhenotypeIDHPO);
		
		PhenotypeHPO test = new PhenotypeHPO("test", 1234);
		assertTrue(ids[0].isPhenotypeAffected(test));
	}
	
	@Test
	public void testParsingOMIM() {
		// An "OMIM:" prefix likewise yields one OMIM id, which matches OMIM phenotype 1234.
		PhenotypeID[] ids = PhenotypeIDFactory.getIds("OMIM:1234");
		assertTrue(ids.length == 1);
		assertTrue(ids[0] instanceof PhenotypeIDOMIM);
		
		PhenotypeOMIM test = new PhenotypeOMIM(1234);
		assertTrue(ids[0].isPhenotypeAffected(test));
	}
	
	@Test
	public void testParsingText() {
		PhenotypeHPO test = new PhenotypeHPO("my test", 1234);
		// Unquoted, the two-word text yields two ids, each matching the phenotype named "my test";
		// wrapped in quotes, it yields a single id.
		PhenotypeID[] ids = PhenotypeIDFactory.getIds("my test");
		assertTrue(ids.length == 2);
		assertTrue(ids[0].isPhenotypeAffected(test));
		assertTrue(ids[1].isPhenotypeAffected(test));
		
		ids = PhenotypeIDFactory.getIds("\"my test\"");
		assertTrue(ids.length == 1);
		assertTrue(ids[0].isPhenotypeAffected(test));
	}

	@Test
	public void testMergeListsCountsOncePerList() {
		// A phenotype repeated within one of two lists was found in half of them, like the other.
		Phenotype a = new PhenotypeHPO("a", 1);
		Phenotype b = new PhenotypeHPO("b", 2);
		// The score is the share of lists containing the phenotype, 1 of 2 for each, so the checks
		// hold whatever order mergeLists returns.
		List<Pair<Phenotype, Double>> merged = PhenotypeTools.mergeLists(Arrays.asList(Arrays.asList(a, a), Arrays.asList(b)));
		assertEquals(0.5, merged.get(0).getSecond(), 0.001);
		assertEquals(0.5, merged.get(1).getSecond(), 0.001);
	}
}
