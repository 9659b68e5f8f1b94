/*
 * Holds file paths for a chromosome X BAM alignment, its .bai index, a FASTA reference and a
 * mutation file; its one test is empty.
 */
package genetics.tests.localTests;

import org.junit.Test;

public class HumanGenomeTest {

    String samFile = "data/HG00116.chromX/HG00116.chromX.ILLUMINA.bwa.GBR.low_coverage.20100517.bam";
    String samIndexFile = samFile + ".bai";
    String fastaFile = "data/HG00116.chromX/chrX.fasta";
    String mutationFile = "data/HG00116.chromX/mutation.mut";

    @Test
    public void loadSam() {
    }
}
