/*
 * Loads one wiggle source for chr11 and restricts it to a region. It prints the loaded tracks, the
 * minimum and maximum of track 0, the number of entries in region 0, and the elapsed time in
 * milliseconds.
 */
package genetics.apps.utilities;

import genetics.lib.data.annotations.wiggle.WiggleFile;

import java.io.IOException;

public class WiggleCompressor {
	public static void main(String[] args) throws IOException {
		long startTime = System.currentTimeMillis();

		WiggleFile wiggle = new WiggleFile();
		wiggle.addSource("data/hestand/sage_prolif-1_f.wig", "chr11");
		// The region spans bases 67000 to 180655225 of the source.
		wiggle.setRegion(67000, 180655225);
		System.out.println(wiggle.getWiggles());
		System.out.println(wiggle.getMinimum(0)+" "+wiggle.getMaximum(0));
		System.out.println(wiggle.getRegion(0).size());
		long stopTime = System.currentTimeMillis();
		long runTime = (stopTime - startTime);
		System.out.println("Run time: "+runTime);

	}
}
