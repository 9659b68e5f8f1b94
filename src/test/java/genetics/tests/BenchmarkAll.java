/*
 * Groups the benchmark classes into one JUnit suite so that all of them run in a single pass, in
 * the order given in the SuiteClasses annotation.
 */
package genetics.tests;

import genetics.tests.benchmarks.BenchmarkConstructors;
import genetics.tests.benchmarks.BenchmarkController;
import genetics.tests.benchmarks.BenchmarkDNAEncoder;
import genetics.tests.benchmarks.BenchmarkFastqReader;
import genetics.tests.benchmarks.BenchmarkGenes;
import genetics.tests.benchmarks.BenchmarkReference;
import genetics.tests.benchmarks.BenchmarkSequence;
import genetics.tests.benchmarks.BenchmarkSequentialFasta;
import genetics.tests.benchmarks.BenchmarkUtils;
import genetics.tests.benchmarks.BenchmarkVariants;
import genetics.tests.benchmarks.aligner.BenchmarkAlignerFunctions;
import genetics.tests.benchmarks.aligner.BenchmarkIndex;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Benchmark454 and BenchmarkDbnsfp are not in this list, so they run only when started on their
 * own.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ BenchmarkSequence.class, BenchmarkReference.class, BenchmarkController.class,
		BenchmarkUtils.class, BenchmarkVariants.class, BenchmarkGenes.class, BenchmarkConstructors.class,
		BenchmarkFastqReader.class, BenchmarkIndex.class, BenchmarkDNAEncoder.class, BenchmarkSequentialFasta.class,
		BenchmarkAlignerFunctions.class })
public class BenchmarkAll {

}
