/*
 * Counts base frequencies in a FASTA file read sequentially. main runs only the three-base count.
 * multiBasesFrequency tallies each consecutive three-character string, then prints the share of
 * each string that reaches 0.1% of all reads, in sorted key order. singleBasesFrequency counts A,
 * C, T and G one character at a time and prints each as a fraction of their sum.
 */
package genetics.apps.utilities;

import genetics.lib.data.reference.fasta.FastaSequential;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.TreeMap;

public class FastaFrequencies {
	public static void main(String[] args) throws IOException{
		FastaSequential fasta = new FastaSequential("/home/someuser/Data/GeneveIon3Genes/references/chr5_hg19.fasta", null, null);

		multiBasesFrequency(fasta);
	}
	
	private static void multiBasesFrequency(FastaSequential fasta){
		HashMap<String, Integer> pairs = new HashMap<String, Integer>();
		double total = 0d;
		
		try {
			String bases;
			do {
				bases = fasta.getNextBases(3);
				// total also counts the final empty read that ends the loop, and that empty string
				// gets its own entry in the map.
				total++;
				Integer value = pairs.get(bases);
				if (value == null){
					value = 0;
				}
				int newValue = value + 1;
				pairs.put(bases, newValue);
			} while (!bases.isEmpty());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Copying into a TreeMap orders the output lexicographically by triplet.
		TreeMap<String, Integer> sorted = new TreeMap<String, Integer>();
		sorted.putAll(pairs);
		
		// The pattern prints a fraction such as 0.01234 as "1.23%".
		DecimalFormat nf = new DecimalFormat("##.##%");
		
		for (String key : sorted.keySet()){
			// A threshold of 0.001 keeps triplets with at least 0.1% of all reads.
			if (sorted.get(key)/total >= 0.001){
				System.out.println(nf.format(sorted.get(key)/total));
			}
		}
	}
	
	private static void singleBasesFrequency(FastaSequential fasta){
		int a = 0;
		int c = 0;
		int t = 0;
		int g = 0;
		
		try {
			String bases;
			do {
				bases = fasta.getNextBases(1);
				
				if (bases.equals("A")){
					a++;
				} else if (bases.equals("C")){
					c++;
				} else if (bases.equals("T")){
					t++;
				} else if (bases.equals("G")){
					g++;
				}
			} while (!bases.isEmpty());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The total is only the sum of the four counted bases, so the fractions always add up to
		// 1.
		double total = a+c+t+g;
		
		System.out.println("bases "+total+" A: "+(a/total)+" C: "+(c/total)+" T: "+(t/total)+" G: "+(g/total));
	}
}
