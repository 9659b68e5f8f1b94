package genetics.tests.localTests;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.string.StringReference;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSProtein;
import genetics.lib.tools.variants.VariantTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests for the consequence functionality
 */
public class ConsequenceTest {

    /**
     * For each pair checked exactly one direction returns true: synonymous over missense and
     * frameshift, frameshift over inframe deletion, unchecked over inframe deletion.
     */
    @Test
    public void testConsequenceReplacement() {
        // null tests
        Consequence miss = new Consequence(VariantTools.ConsequenceType.MISSENSE, null);
        // A null argument returns false.
        assertFalse(miss.isConsequenceMorePrecise(null));
        // medium
        Consequence syn = new Consequence(VariantTools.ConsequenceType.SYNONYMOUS, null);
        assertFalse(miss.isConsequenceMorePrecise(syn));
        assertTrue(syn.isConsequenceMorePrecise(miss));
        // more severe
        Consequence frame = new Consequence(VariantTools.ConsequenceType.FRAMESHIFT, null);
        assertFalse(frame.isConsequenceMorePrecise(syn));
        assertTrue(syn.isConsequenceMorePrecise(frame));
        // most severe
        Consequence inframe = new Consequence(VariantTools.ConsequenceType.INFRAME_DELETION, null);
        assertFalse(inframe.isConsequenceMorePrecise(frame));
        assertTrue(frame.isConsequenceMorePrecise(inframe));
        // unspecified
        Consequence unchecked = new Consequence(VariantTools.ConsequenceType.UNCHECKED, null);
        assertFalse(inframe.isConsequenceMorePrecise(unchecked));
        assertTrue(unchecked.isConsequenceMorePrecise(inframe));
    }

    /**
     * A one-base insertion after the second base of codon 2 (c.5_6insT) turns M K Y D Q * into
     * M N V *, so the name takes the in-frame codon 2 of the shifted sequence and the stop three
     * codons on.
     */
    @Test
    public void testFrameshiftProteinName() {
        StringReference reference = new StringReference("ATGAAGTATGACCAATAA", 100);
        Transcript transcript = new Transcript(null);
        transcript.setType(Transcript.Type.Protein);
        Exon exon = new Exon(100, 117);
        exon.setCodingStart(100);
        exon.setCodingStop(117);
        exon.setCdsStart(0);
        exon.setCdsStop(17);
        transcript.addExon(exon);
        VariantGensearch variant = new VariantGensearch(104);
        variant.setReference("A");
        variant.setReality("AT");
        assertEquals("p.Lys2Asnfs*3", HGVSProtein.getName(reference, transcript, "1", variant));
    }
}
