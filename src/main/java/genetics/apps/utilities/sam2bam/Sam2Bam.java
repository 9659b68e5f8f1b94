/*
 * Converts one SAM file at a fixed path to a BAM file, timing the call and printing the elapsed
 * time in whole seconds.
 */
package genetics.apps.utilities.sam2bam;

import genetics.lib.data.bamtools.BamTools;

import java.io.File;

/**
 * Converts a SAM file into a BAM file
 */
public class Sam2Bam {

    public static void main(String[] args) {


        long start = System.currentTimeMillis();
        File samFile = new File("/home/user/temp/temp2.sam");
        File bamFile = new File("/home/user/temp/temp2.bam");

        BamTools.convertSamToBam(samFile, bamFile, null);

        // Integer division truncates, so a run of 1999 ms prints 1s.
        System.out.println((System.currentTimeMillis() - start) / 1000 + "s");

    }


}
