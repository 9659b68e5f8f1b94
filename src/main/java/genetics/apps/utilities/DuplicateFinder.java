/*
 * Builds a uniqueness map for a stretch of a compressed chromosome sequence. It decompresses the
 * whole file into a char array. For each start position from 170 to 669, it counts later 15-base
 * windows that differ in at most one base. Counts are added to a fixed-step wiggle track, which is
 * saved at the end.
 */
package genetics.apps.utilities;

import genetics.lib.data.annotations.wiggle.WiggleFixedOut;
import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DuplicateFinder {

	public static void main(String[] args) {
		String file = "data/elegans/c.elegans_chr2.bfa";
		
		try {
			File inputFile = new File(file);
			InputStream in = new FileInputStream(inputFile);

			// The whole file is read into one buffer sized by the file length, which the int cast
			// limits to files under 2 GB.
			byte[] buffer = new byte[(int) inputFile.length()];
			in.read(buffer);
			String reference = DNACompressor.decompress(buffer);
			char[] ref = reference.toCharArray();
			reference = null;
			buffer = null;
			
			long startTime = System.currentTimeMillis();
			int sequenceLength = 15;
			int refLength = ref.length;
			
			WiggleFixedOut wiggle = new WiggleFixedOut("II", 1);
			wiggle.setDivider(sequenceLength);
			wiggle.setName("Uniqueness map");

			// maxWrong = 1 allows one mismatch, so "ACGT" against "ACCT" still counts as a
			// duplicate.
			int max, start, maxWrong = 1;
			start = 170;
			
			max = start + 500; 
			for (int base = start; base < max; base++){
				// Stopping candidates at refLength - 15 keeps i + loop inside the array, since the
				// largest index reached is refLength - 2.
				int end = refLength - sequenceLength;
				int dupes = 0;
				for (int i=base+1; i< end; i++){
					int wrong = 0;
					for (int loop = 0; loop < sequenceLength; loop++){
						if (ref[i+loop] !=  ref[base+loop]){
							wrong++;
						}
						// Comparison stops as soon as a second mismatch is seen, because the
						// window can no longer qualify.
						if (wrong > maxWrong){
							break;
						}
					}
	
					if (wrong <= maxWrong){
						// Each base of a matching window gets 1 added to the track.
						for (int loop = i; loop < i+sequenceLength; loop++)
							wiggle.addValue(loop, 1d);
						dupes++;
					}
				}

				// The query window's 15 bases each get the total duplicate count for that start.
				for (int i=base; i<base+sequenceLength; i++){
					wiggle.addValue(i, dupes);
				}
				System.out.println(base+" found "+dupes+" duplicates");
			}
			
			wiggle.save("data/elegans/unique.wig");

			long stopTime = System.currentTimeMillis();
			long runTime = (stopTime - startTime);
			System.out.println("Run time: "+runTime);

		} catch (Exception e){
			Utils.logException(e);
		}

	}

}
