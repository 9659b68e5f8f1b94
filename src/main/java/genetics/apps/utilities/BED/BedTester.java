/*
 * Reads regions from one fixed file path with BedRegionReader and prints the resulting regions to
 * standard output.
 */
package genetics.apps.utilities.BED;

import genetics.lib.data.annotations.bed.BedRegionReader;

import java.io.File;

public class BedTester {

    public static void main(String[] args){
        String file = "/home/jdoe/temp/NEB-203_Ex1-62.docx";

        BedRegionReader reader = new BedRegionReader(new File(file));

        System.out.println("Regions "+reader.getRegions());
    }

}
