/*
 * Times sequential reading of FASTA files with FastaSequential, using FastaRandomAccess only in
 * setup to learn the chromosome length. loadFastqIntoMemory requests that many bases 100 times
 * from one reader. getLengths and loadAll open three separate chromosome files and print their
 * lengths or the size of a full read. The class does not extend AbstractBenchmark, so JUnit runs
 * these tests without benchmark rounds or charts.
 */
package genetics.tests.benchmarks;

import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class BenchmarkSequentialFasta {
	
	private static final String LOCAL_FASTA =  "data/elegans/c.elegans_chr2.fasta";
	
	/**
	 * Filled before every test by setup, and used only by loadFastqIntoMemory.
	 */
	private int length;
	
	@Before
	public void setup() throws IOException{
		FastaRandomAccess fasta = new FastaRandomAccess(0);
		fasta.setup(LOCAL_FASTA, null, null);
		// The random-access reader is closed right after its length is read, so it holds no file
		// open during the tests.
		length = fasta.getLength();
		fasta.close();
	}
	
	@Test
	public void loadFastqIntoMemory() throws IOException{
		FastaSequential fasta = new FastaSequential(LOCAL_FASTA, null, null);
		try{
			// All 100 calls go to the same reader object without reopening it. An IOException on
			// any call is printed and ends the loop without failing the test.
			for (int i = 0; i < 100; i++){
				fasta.getNextBasesArray(length);
			}
		}
		catch ( IOException e){
			e.printStackTrace();
		}
	}
	
	@Test
	public void getLengths() throws IOException{
		FastaSequential fasta = new FastaSequential( "/home/user/Data/Publication/references/chr1_hg19.fasta", null, null);
		System.out.println( fasta.getLength() );
		fasta = new FastaSequential( "/home/user/Data/Publication/references/chr2_hg19.fasta", null, null);
		System.out.println( fasta.getLength() );
		fasta = new FastaSequential( "/home/user/Data/Publication/references/chr3_hg19.fasta", null, null);
		System.out.println( fasta.getLength() );
	}
	
	@Test
	public void loadAll() throws IOException{
		FastaSequential fasta = new FastaSequential("/home/user/Data/Publication/references/chr1_hg19.fasta", null, null);
		// Requests exactly getLength() bases, and the printed array length shows how many bases
		// that single call returned for the whole file.
		byte[] bases = fasta.getNextBasesArray(fasta.getLength());
		System.out.println(bases.length);
		
		fasta = new FastaSequential( "/home/user/Data/Publication/references/chr2_hg19.fasta", null, null);
		bases = fasta.getNextBasesArray(fasta.getLength());
		System.out.println(bases.length);
		
		fasta = new FastaSequential( "/home/user/Data/Publication/references/chr3_hg19.fasta", null, null);
		bases = fasta.getNextBasesArray(fasta.getLength());
		System.out.println(bases.length);
	}
}
