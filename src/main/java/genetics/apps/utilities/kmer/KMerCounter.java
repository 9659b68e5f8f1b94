/*
 * Counts every k-mer over one or more FASTA references and prints each distinct code with its
 * count. Each reference is loaded whole, every window without 'N' is packed into a long, and that
 * long is appended to one of HASH_BINS temporary files chosen by value range. Each bin is then
 * read back, sorted and run-length counted in turn. Because the bins cover rising ranges, the
 * printed codes ascend across the whole output. maxHash must be set before any k-mer is binned.
 */
package genetics.apps.utilities.kmer;

import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KMerCounter {

	private static final int HASH_BINS = 100;

	private static void help() {
		System.out.println("First parameter is the size of the kmer, followed by all references");
		System.out.println("Usage: k reference1 ... referenceX");
	}

	/**
	 * Largest code for the current k; main sets it and saveKmers passes it to hashBin.
	 */
	private static long maxHash = 0;

	/**
	 * Sets two bits per base, so k=3 gives 0b111111 = 63, which is 4^3-1.
	 */
	public static long calculateMaxHash(int k) {
		long max = 0;
		for (int i = 0; i < k; i++) {
			max <<= 2;
			max |= 0b00000011;
		}
		return max;
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			help();
			return;
		}
		int k = Integer.parseInt(args[0]);
		maxHash = calculateMaxHash(k);
		List<File> references = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			File temp = new File(args[i]);
			if (!temp.exists()) {
				System.err.println("File " + args[i] + " does not exist");
				return;
			}
			references.add(temp);
		}
		File[] tempFiles = new File[HASH_BINS];
		try {
			for (int i = 0; i < HASH_BINS; i++) {
				tempFiles[i] = File.createTempFile(k + "mer" + i + "-", ".temp");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// saveKmers closes its streams before sortKmers reads the same files. The temporary files
		// are deleted afterwards even if either step failed.
		try {
			saveKmers(tempFiles, k, references);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			sortKmers(tempFiles);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < HASH_BINS; i++)
			tempFiles[i].delete();
		System.out.println("Finished");

	}

	private static void sortKmers(File[] files) throws IOException {
		for (File file : files) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			System.out.println("Load file");
			// A bin holds 8-byte longs, so its length divided by 8 gives the count; a whole bin
			// must fit in memory.
			long[] kmers = new long[(int) (file.length() / 8)];
			for (int i = 0; i < kmers.length; i++)
				kmers[i] = in.readLong();
			System.out.println("Sort");
			Arrays.sort(kmers);
			System.out.println("Sorted");
			printKmers(kmers);
			in.close();
		}
	}

	/**
	 * Run-length counts a sorted array: for 3, 3, 7 it prints 3 with count 2, then 7 with count 1.
	 * The last run is printed after the loop.
	 */
	private static void printKmers(long[] kmers) {
		if (kmers.length == 0)
			return;
		long kmer = kmers[0];
		int count = 1;
		for (int i = 1; i < kmers.length; i++) {
			if (kmers[i] == kmer)
				count++;
			else {
				System.out.println("Kmer " + kmer + " " + count);
				kmer = kmers[i];
				count = 1;
			}
		}
		System.out.println("Kmer " + kmer + " " + count);
	}

	private static void saveKmers(File[] file, int k, List<File> references) throws IOException {
		DataOutputStream[] out = new DataOutputStream[file.length];
		for (int i = 0; i < out.length; i++)
			out[i] = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file[i])));

		for (File reference : references) {
			saveKmers(out, k, reference);
		}
		for (int i = 0; i < out.length; i++)
			out[i].close();
	}

	private static int fastaSize(File fasta) throws IOException {
		FastaRandomAccess reference = new FastaRandomAccess(0);
		reference.setup(fasta.getAbsolutePath(), null, null);
		int length = reference.getLength();
		reference.close();
		return length;
	}

	/**
	 * Splits 0..maxHash into equal-width ranges. With maxHash 10 and 2 bins the width is 5, so
	 * hash 9 goes to bin 1. With k=2, maxHash 15 over 100 bins gives width 0, which is raised to
	 * 1, so each code gets its own bin.
	 */
	public static int hashBin(long maxHash, long hash, int bins) {
		// The width is rounded down, so the top codes go to the last bin.
		return (int) Math.min(bins - 1, hash / Math.max(1, maxHash / bins));
	}

	private static void saveKmers(DataOutputStream[] out, int k, File reference) throws IOException {
		FastaSequential fasta = new FastaSequential(reference, null, null);
		// The whole reference is read into one array, sized by a separate length query through
		// FastaRandomAccess.
		byte[] refArray = fasta.getNextBasesArray(fastaSize(reference));
		// Windows overlap by k-1 bases, and a sequence shorter than k yields none.
		for (int i = 0; i <= refArray.length - k; i++) {
			if (isValidKmer(refArray, i, k)) {
				long hash = hash(refArray, i, k);
				out[hashBin(maxHash, hash, HASH_BINS)].writeLong(hash);
			}
		}
		fasta.close();
	}

	/**
	 * Only the uppercase byte 'N' rejects a window; every other byte is hashed as it is.
	 */
	private static boolean isValidKmer(byte[] kmer, int start, int length) {
		for (int i = 0; i < length; i++) {
			byte c = kmer[start + i];
			if (c == 'N')
				return false;
		}
		return true;
	}

	// packs each base into 2 bits, taken from bits 1 and 2 of its character code
	private static long hash(byte[] kmer, int start, int length) {
		// The first base goes in the lowest two bits. In ASCII this maps A to 0, C to 1, T to 2
		// and G to 3, so "AC" gives 0 | 1<<2 = 4. Lower-case letters have the same bits and get
		// the same values.
		long hash = 0;
		for (int i = 0; i < length; i++) {
			byte c = kmer[start + i];
			long value = (c & 0b110) >> 1;
			hash |= value << (i + i);
		}
		return hash;
	}

}
