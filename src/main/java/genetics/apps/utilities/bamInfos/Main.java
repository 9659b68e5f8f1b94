/*
 * Prints the aligner name BamTools reports for one fixed BAM file.
 */
package genetics.apps.utilities.bamInfos;

import genetics.lib.data.bamtools.BamTools;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        
        System.out.println(BamTools.getAlignerName("/media/researcher/Elements/Data/würzburg/IlluminaDeletionFrequency/Data/illumina/126946_S2.bam"));
        
        
        
    }
    
}
