package genetics.tests.localTests;

import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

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
}
