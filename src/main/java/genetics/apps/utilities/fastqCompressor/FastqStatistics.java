/*
 * Scans the quality bytes of every record in a fixed FASTQ file. It prints the lowest and highest
 * byte, a histogram of the absolute differences between neighbouring bytes in a read, the median
 * non-zero difference, and the share of neighbour pairs that do not change.
 */
package genetics.apps.utilities.fastqCompressor;

import genetics.lib.data.sequences.fastq.FastqReader;
import genetics.lib.data.sequences.fastq.FastqRecord;

import java.io.File;
import java.io.IOException;

public class FastqStatistics {

	public static void main(String[] args) throws IOException {
		
		FastqReader reader = new FastqReader(new File("/home/user/Data/pacbiors/m110823_100626_00120_c100161852555600000315045610171157_s1_p0.fastq"));
		int max = 0;
		int min = Integer.MAX_VALUE;
		// Indexed by the absolute difference between neighbouring quality bytes.
		int[] diff = new int[255];
		while (reader.hasNext()){
			FastqRecord record = reader.next();
			byte[] qual = record.getQualityAsByteArray();
			for (int i = 0; i < qual.length; i++){
				max = Math.max(max, qual[i]);
				min = Math.min(min, qual[i]);
				
				// Differences are taken only within one read, because the first byte of a read has
				// no predecessor.
				if (i != 0){
					diff[Math.abs(qual[i] - qual[i-1])]++;
				}
			}
		}
		
		System.out.println("Min "+min);
		System.out.println("Max "+max);
		System.out.println();
		
		long totalDiff = 0;
		for (int i = 0; i < diff.length; i++){
			System.out.println(i + " " + diff[i]);
			if (i != 0){
				totalDiff += diff[i];
			}
		}
		long lowerDiff = 0;
		for (int i = 1; i < diff.length; i++){
			lowerDiff += diff[i];
			// The median is the first difference at which the running count passes half the
			// non-zero total: counts 4, 3, 3 for differences 1, 2, 3 give a total of 10 and a
			// median of 2.
			if (lowerDiff > totalDiff/2){
				System.out.println("Median diff " + i);
				break;
			}
		}
		// The share of unchanged pairs among all neighbour pairs, zero differences included.
		System.out.println("Zero change "+((double)diff[0]/(totalDiff+diff[0])));
		
		reader.close();
	}

}
