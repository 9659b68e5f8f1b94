package genetics.tests.localTests.framework.aligner;

import genetics.apps.framework.data.external.align.bwa.BWAAligner;

import org.junit.Assert;
import org.junit.Test;

/**
 * Contains tests for the BWA Aligner class
 */
public class BWAAlignerTests {

    /**
     * Empty or null input means no MEM support. Any text after the third number, whether it
     * follows a dash or a space, must not change the answer.
     */
    @Test
    public void testVersionDetection(){
        // missing versions
        Assert.assertFalse(BWAAligner.supportsMEMAligner(""));
        Assert.assertFalse(BWAAligner.supportsMEMAligner(null));

        // these support MEM aligner
        Assert.assertTrue(BWAAligner.supportsMEMAligner("0.7.8"));
        Assert.assertTrue(BWAAligner.supportsMEMAligner("0.7.8-asfd"));
        Assert.assertTrue(BWAAligner.supportsMEMAligner("0.7.8-r455"));
        Assert.assertTrue(BWAAligner.supportsMEMAligner("0.7.8 r455"));
        Assert.assertTrue(BWAAligner.supportsMEMAligner("1.23"));

        // these DO NOT support MEM aligner
        Assert.assertFalse(BWAAligner.supportsMEMAligner("0.6.2~123"));
        Assert.assertFalse(BWAAligner.supportsMEMAligner("a.a.a.as"));
    }

}
