/*
 * Checks the static String-based NeedlemanWunsch.align, whose expected cigars mark skipped
 * reference bases as D rather than clipping. basicTest3 carries @Ignore, so its expectation is not
 * run.
 */
package genetics.tests.localTests.framework.aligner;

import genetics.lib.algos.alignment.NeedlemanWunsch;
import genetics.lib.algos.alignment.SimpleAlignment;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Basic alignment tests
 */
public class NeedlemanWunschTest {

    @Test
    public void basicTest() {
        // "AG" matches, C is deleted, G matches; GotohTest expects "MMS" for this pair.
        final String reference = "AGCG";
        final String sequence = "AGG";


        final SimpleAlignment alignment = NeedlemanWunsch.align(reference, sequence);

        // with deletion
        Assert.assertEquals("MMDM", alignment.cigar);
    }

    @Test
    public void basicTest2() {
        // "ATTGT" matches, reference "GAC" at indexes 5 to 7 is deleted, and "ACTG" matches:
        // 5+3+4=12 columns.
        final String reference = "ATTGTGACACTG";
        final String sequence = "ATTGTACTG";

        final SimpleAlignment alignment = NeedlemanWunsch.align(reference, sequence);

        Assert.assertEquals("MMMMMDDDMMMM", alignment.cigar);
    }

    @Ignore
    @Test
    public void basicTest3() {
        final String reference = "ACACACTA";
        final String sequence = "ACACTA";

        final SimpleAlignment alignment = NeedlemanWunsch.align(reference, sequence);

        Assert.assertEquals("MMMDDMMM", alignment.cigar);
    }
}
