/*
 * Reads two fixed sequence files one base at a time and prints the first pair of bases that
 * differ, with its 1-based position.
 */
package genetics.apps.utilities.fastaCompare;

import genetics.lib.data.reference.fasta.FastaSequential;

import java.io.IOException;

public class FastaComparator {

	public static void main(String[] args) throws IOException {
		FastaSequential a = new FastaSequential("/home/user/Data/GeneveIon3Genes/references/chr7_hg19.fasta", null, null);
		FastaSequential b = new FastaSequential("/home/user/workspace/GensearchNGS/cache/rmi-948094322.fastq", null, null);
		
		int index = 0;
		String aS = null;
		String bS = null;
		do {
			try {
				aS = a.getNextBases(1);
				bS = b.getNextBases(1);
			} catch (Exception e){
				e.printStackTrace();
			}
			// Counted after each read, so a mismatch on the very first base reports position 1.
			index++;
		// getNextBases gives "" after the last base, which also ends the loop for equal sequences.
		} while (aS != null && !aS.isEmpty() && aS.equals(bS));
		// For identical sequences this prints two empty strings and one past the length, for
		// example 101 for 100 bases.
		System.out.println("Diff: " + aS + " " + bS +" at " + index);
	}
}
