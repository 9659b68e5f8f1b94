/*
 * Times opening a reference FASTA file and a BAM read file, each once from local disk and once
 * over HTTP, so the two access paths can be compared. The reference tests construct, call setup
 * and close, while the BAM tests only construct.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.visualization.viewer.data.dataSources.http.ReferenceHttp;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import java.io.IOException;

import org.junit.Test;

@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-Constructors")
@BenchmarkHistoryChart(filePrefix = "benchmark-Constructors-history", maxRuns = 10)
public class BenchmarkConstructors extends AbstractBenchmark {

	@Test
	public void referenceLocal() throws IOException {
		FastaRandomAccess ref = new FastaRandomAccess(0);
		// The two setup arguments after the path are passed as null here, as in the HTTP variant,
		// so both runs differ only in where the file lives.
		ref.setup("data/elegans/c.elegans_chr2.fasta", null, null);
		ref.close();
	}

	@Test
	public void referenceHttp() {
		ReferenceHttp ref = new ReferenceHttp(0);
		ref.setup("http://www.data.example/genetics/c.elegans_chr2.fasta", null, null);
		ref.close();
	}

	@Test
	public void sequenceLocal() throws IOException {
		// The second argument is the index path; null means no separate index file is given to the
		// BAM reader.
		new SequenceBAM("data/elegans/c_elegans_test.bam", null);
	}

	@Test
	public void sequenceHttp() throws IOException {
		new SequenceBAM("http://www.data.example/genetics/c_elegans_test.bam", null);
	}

}
