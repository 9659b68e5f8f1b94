/*
 * Times a full pass over one 454 FASTQ sample file, reading every record through hasNext and next
 * and discarding it.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;

import genetics.lib.data.sequences.fastq.FastqReader;

import org.junit.Test;

public class BenchmarkFastqReader extends AbstractBenchmark {

	@Test
	public void readSample() {
		FastqReader reader = new FastqReader("data/phenoRaw/20100923_Muster/8.TCA.454Read.fastq");
		while (reader.hasNext())
			reader.next();
		System.out.println("Done");
	}

}
