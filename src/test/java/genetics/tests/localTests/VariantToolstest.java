/*
 * Pins down the codon and sequence-comparison rules of ProteinTools and VariantTools by asserting
 * expected return values. A codon maps to a numeric id that is shared by all synonymous codons of
 * the standard genetic code, and an optional table name switches to another code. An id maps on to
 * a type, and a type maps to a colour. Nucleotide strings, or their byte arrays, compare position
 * by position, with wildcard and ambiguity letters allowed. The tests share no state and can run
 * in any order.
 */
package genetics.tests.localTests;

import genetics.lib.tools.variants.ProteinTools;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;

import org.junit.Assert;
import org.junit.Test;

public class VariantToolstest {

	/**
	 * Each of the 64 codons is checked exactly once, so changing the table entry for any codon, or
	 * renumbering any amino acid, fails here.
	 */
	@Test
	public void testProteinBlock() {

		// Ids count from 1. The four GC? codons (alanine) all expect 7, so here the id does not
		// depend on the third base.
		Assert.assertEquals(7, ProteinTools.getCodonId("GCT"));
		Assert.assertEquals(7, ProteinTools.getCodonId("GCC"));
		Assert.assertEquals(7, ProteinTools.getCodonId("GCA"));
		Assert.assertEquals(7, ProteinTools.getCodonId("GCG"));

		// The id cannot be read from the first two bases alone: CG? and AG[AG] share 15, while AGT
		// and AGC expect 4.
		Assert.assertEquals(15, ProteinTools.getCodonId("CGT"));
		Assert.assertEquals(15, ProteinTools.getCodonId("CGC"));
		Assert.assertEquals(15, ProteinTools.getCodonId("CGA"));
		Assert.assertEquals(15, ProteinTools.getCodonId("CGG"));
		Assert.assertEquals(15, ProteinTools.getCodonId("AGA"));
		Assert.assertEquals(15, ProteinTools.getCodonId("AGG"));

		Assert.assertEquals(13, ProteinTools.getCodonId("AAT"));
		Assert.assertEquals(13, ProteinTools.getCodonId("AAC"));

		Assert.assertEquals(8, ProteinTools.getCodonId("GAT"));
		Assert.assertEquals(8, ProteinTools.getCodonId("GAC"));

		Assert.assertEquals(20, ProteinTools.getCodonId("TGT"));
		Assert.assertEquals(20, ProteinTools.getCodonId("TGC"));

		Assert.assertEquals(17, ProteinTools.getCodonId("CAA"));
		Assert.assertEquals(17, ProteinTools.getCodonId("CAG"));

		Assert.assertEquals(10, ProteinTools.getCodonId("GAA"));
		Assert.assertEquals(10, ProteinTools.getCodonId("GAG"));

		Assert.assertEquals(9, ProteinTools.getCodonId("GGT"));
		Assert.assertEquals(9, ProteinTools.getCodonId("GGC"));
		Assert.assertEquals(9, ProteinTools.getCodonId("GGA"));
		Assert.assertEquals(9, ProteinTools.getCodonId("GGG"));

		Assert.assertEquals(16, ProteinTools.getCodonId("CAT"));
		Assert.assertEquals(16, ProteinTools.getCodonId("CAC"));

		// The AT? box splits three to one: ATT, ATC and ATA give 11, and ATG alone gives 12.
		Assert.assertEquals(11, ProteinTools.getCodonId("ATT"));
		Assert.assertEquals(11, ProteinTools.getCodonId("ATC"));
		Assert.assertEquals(11, ProteinTools.getCodonId("ATA"));

		// Leucine spans two boxes, TTA/TTG and all of CT?, while the other two TT? codons expect
		// 1.
		Assert.assertEquals(2, ProteinTools.getCodonId("TTA"));
		Assert.assertEquals(2, ProteinTools.getCodonId("TTG"));
		Assert.assertEquals(2, ProteinTools.getCodonId("CTT"));
		Assert.assertEquals(2, ProteinTools.getCodonId("CTC"));
		Assert.assertEquals(2, ProteinTools.getCodonId("CTA"));
		Assert.assertEquals(2, ProteinTools.getCodonId("CTG"));

		Assert.assertEquals(14, ProteinTools.getCodonId("AAA"));
		Assert.assertEquals(14, ProteinTools.getCodonId("AAG"));

		Assert.assertEquals(12, ProteinTools.getCodonId("ATG"));

		Assert.assertEquals(1, ProteinTools.getCodonId("TTT"));
		Assert.assertEquals(1, ProteinTools.getCodonId("TTC"));

		Assert.assertEquals(3, ProteinTools.getCodonId("CCT"));
		Assert.assertEquals(3, ProteinTools.getCodonId("CCC"));
		Assert.assertEquals(3, ProteinTools.getCodonId("CCA"));
		Assert.assertEquals(3, ProteinTools.getCodonId("CCG"));

		Assert.assertEquals(4, ProteinTools.getCodonId("TCT"));
		Assert.assertEquals(4, ProteinTools.getCodonId("TCC"));
		Assert.assertEquals(4, ProteinTools.getCodonId("TCA"));
		Assert.assertEquals(4, ProteinTools.getCodonId("TCG"));
		Assert.assertEquals(4, ProteinTools.getCodonId("AGT"));
		Assert.assertEquals(4, ProteinTools.getCodonId("AGC"));

		Assert.assertEquals(6, ProteinTools.getCodonId("ACT"));
		Assert.assertEquals(6, ProteinTools.getCodonId("ACC"));
		Assert.assertEquals(6, ProteinTools.getCodonId("ACA"));
		Assert.assertEquals(6, ProteinTools.getCodonId("ACG"));

		// TGG alone expects 21, although its neighbour TGA is a stop codon.
		Assert.assertEquals(21, ProteinTools.getCodonId("TGG"));

		Assert.assertEquals(18, ProteinTools.getCodonId("TAT"));
		Assert.assertEquals(18, ProteinTools.getCodonId("TAC"));

		Assert.assertEquals(5, ProteinTools.getCodonId("GTT"));
		Assert.assertEquals(5, ProteinTools.getCodonId("GTC"));
		Assert.assertEquals(5, ProteinTools.getCodonId("GTA"));
		Assert.assertEquals(5, ProteinTools.getCodonId("GTG"));

		// All three stop codons share id 19, the id that testCodonType maps to type 4.
		Assert.assertEquals(19, ProteinTools.getCodonId("TAA"));
		Assert.assertEquals(19, ProteinTools.getCodonId("TGA"));
		Assert.assertEquals(19, ProteinTools.getCodonId("TAG"));

	}

	@Test
	public void testMitochondrialCodons() {
		// In the mitochondrial code AGA and AGG are stop codons, while AGT and AGC stay serine.
		Assert.assertEquals(19, ProteinTools.getCodonId("AGA", "MT"));
		// AGT and AGC must keep the id 4 they get without a table name, so the "MT" table differs
		// only for the AG[AG] codons.
		Assert.assertEquals(4, ProteinTools.getCodonId("AGT", "MT"));
		Assert.assertEquals(4, ProteinTools.getCodonId("AGC", "MT"));
	}

	@Test
	public void testCodonType() {
		// The lookup runs from codon to id to type: TAA gives 19, and id 19 must give type 4.
		Assert.assertEquals(19, ProteinTools.getCodonId("TAA"));
		Assert.assertEquals(4, ProteinTools.getCodonType(19));
		// assertNotSame compares references, so this passes unless getCodonTypeColor(4) returns
		// the Color.RED constant itself.
		Assert.assertNotSame(Color.RED, ProteinTools.getCodonTypeColor(4));

	}

	@Test
	public void testCompareSequences(){
		Assert.assertTrue(VariantTools.isEqual("A","A"));
		Assert.assertTrue(VariantTools.isEqual("C","C"));
		Assert.assertTrue(VariantTools.isEqual("T","T"));
		Assert.assertTrue(VariantTools.isEqual("G","G"));
		// '?' on the right matches any base, while '-' in the same place does not match A.
		Assert.assertTrue(VariantTools.isEqual("G","?"));
		Assert.assertFalse(VariantTools.isEqual("A","G"));
		Assert.assertFalse(VariantTools.isEqual("A","-"));
		// R matches A and G but not T or C, and it does so on either side of the call.
		Assert.assertTrue(VariantTools.isEqual("R","G"));
		Assert.assertTrue(VariantTools.isEqual("R","A"));
		Assert.assertFalse(VariantTools.isEqual("R","T"));
		Assert.assertFalse(VariantTools.isEqual("R","C"));
		Assert.assertTrue(VariantTools.isEqual("A","R"));
		Assert.assertTrue(VariantTools.isEqual("G","R"));
		Assert.assertTrue(VariantTools.isEqual("ACT","ACT"));
		Assert.assertTrue(VariantTools.isEqual("AGT","AGT"));
		// Wildcards apply per position in longer strings: AGT matches A?? because each '?' covers
		// one base.
		Assert.assertTrue(VariantTools.isEqual("AGT","A??"));
		// Strings of different length compare false, even when the shorter one is a prefix of the
		// longer.
		Assert.assertFalse(VariantTools.isEqual("AA","A"));

	}

	/**
	 * The byte overload must give the same results as the String cases above, one for one.
	 * getBytes yields one byte per letter for these ASCII letters.
	 */
	@Test
	public void testCompareSequencesArray(){
		Assert.assertTrue(VariantTools.isEqual("A".getBytes(),"A".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("C".getBytes(),"C".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("T".getBytes(),"T".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("G".getBytes(),"G".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("G".getBytes(),"?".getBytes()));
		Assert.assertFalse(VariantTools.isEqual("A".getBytes(),"G".getBytes()));
		Assert.assertFalse(VariantTools.isEqual("A".getBytes(),"-".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("R".getBytes(),"G".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("R".getBytes(),"A".getBytes()));
		Assert.assertFalse(VariantTools.isEqual("R".getBytes(),"T".getBytes()));
		Assert.assertFalse(VariantTools.isEqual("R".getBytes(),"C".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("A".getBytes(),"R".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("G".getBytes(),"R".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("ACT".getBytes(),"ACT".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("AGT".getBytes(),"AGT".getBytes()));
		Assert.assertTrue(VariantTools.isEqual("AGT".getBytes(),"A??".getBytes()));
		Assert.assertFalse(VariantTools.isEqual("AA".getBytes(),"A".getBytes()));

	}
}
