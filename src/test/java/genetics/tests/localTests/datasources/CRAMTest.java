/*
 * Opens a CRAM alignment file from a fixed absolute path on the local machine, loads the span
 * 100000 to 200000 and prints its reads; only readiness is asserted.
 */
package genetics.tests.localTests.datasources;

import genetics.lib.data.alignments.bam.AlignmentCRAM;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class CRAMTest {
    
    @Test
    public void testLoading() throws IOException {
        AlignmentCRAM cram = new AlignmentCRAM("/home/user/temp/HG00844.mapped.ILLUMINA.bwa.CDX.exome.20121211.bam.cram", "", "1", "", 0);
        Assert.assertTrue(cram.isReady());
        cram.loadRegion(100000, 200000);
        
        System.out.println(cram.getRegionReads());
    }
}
