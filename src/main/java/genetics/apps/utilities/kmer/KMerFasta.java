/*
 * Tallies every k-mer in the reads of a 454 raw-data file, using counters indexed by
 * RawDataReaderQualityChecker.kmerHash. It then prints the most frequent k-mer with its count and
 * a ratio. The arguments are the k-mer size followed by the file.
 */
package genetics.apps.utilities.kmer;

import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;
import genetics.lib.data.sequences.raw454.Raw454Reader;
import genetics.lib.data.sequences.raw454.Raw454Record;

import java.io.File;

public class KMerFasta {

	public static void main(String... args){
		File file=new File(args[1]);
		int kmerSize=Integer.parseInt(args[0]);
		Raw454Reader reader=new Raw454Reader(file,null);
		// Allocates 4^k counters, so memory grows fourfold with each extra base.
		int[] hashes=new int[(int)Math.pow(4, kmerSize)];
		int kmercount=0;
		while (reader.hasNext()) {
			Raw454Record record = reader.next();
			char[] dna = record.getRead().toCharArray();
			for (int i=0;i<=dna.length-kmerSize;i++){
				int hash=RawDataReaderQualityChecker.kmerHash(dna, i, i+kmerSize);
				hashes[hash]++;
			}
		}
		int max=0;
		int maxId=0;
		// The strict greater-than keeps the lowest index among ties.
		for (int i=0;i<hashes.length;i++)
			if (hashes[i]>max){
				max=hashes[i];
				maxId=i;
				kmercount++;
			}
		System.out.println(max+" times "+RawDataReaderQualityChecker.kmerString(maxId, kmerSize)
									+" = "+(((double)kmercount)/max));
	}
}
