/*
 * Measures and checks four ways of reading the reference sequence of one chromosome: a local FASTA
 * file, the same file over HTTP, and a binary file read locally or over HTTP. The constructor
 * opens one reader of each kind. Every test method passes one of them to a shared scenario helper,
 * so the four variants of a scenario make the same load calls and can be compared on one chart.
 * Each helper starts by calling unloadRegion and then issues loadRegion(start, end) calls. Most
 * helpers assert that getRegionSequence has length end - start.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.apps.visualization.viewer.data.dataSources.http.ReferenceHttp;
import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.binary.ReferenceBinary;
import genetics.lib.data.reference.fasta.FastaRandomAccess;

import java.io.IOException;
import java.util.Random;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Timings here are expected to be small, so the chart axis stops at 0.3 seconds.
 */
@AxisRange(min = 0, max = 0.3)
@BenchmarkMethodChart(filePrefix = "benchmark-reference")
@BenchmarkHistoryChart(filePrefix = "benchmark-reference-history", maxRuns = 10)
public class BenchmarkReference extends AbstractBenchmark {
	
	/**
	 * The same chromosome is provided as text FASTA and as binary .bfa, each at a local path and
	 * an HTTP address, which gives the four sources that the paired tests compare.
	 */
	private static final String FASTA_LOCAL =  "data/elegans/c.elegans_chr2.fasta";
	private static final String FASTA_HTTP = "http://files.example/genetics/c.elegans_chr2.fasta";
	
	private static final String FASTA_BINARY_LOCAL =  "data/elegans/c.elegans_chr2.bfa";
	private static final String FASTA_BINARY_HTTP = "http://files.example/genetics/c.elegans_chr2.bfa";
	
	/**
	 * All four readers receive the same 0 argument. The text readers get their path later through
	 * setup(path, null, null), while the binary readers take it in their constructor.
	 */
	FastaRandomAccess local = new FastaRandomAccess(0);
	ReferenceHttp http;
	ReferenceBinary binaryLocal;
	ReferenceBinary binaryHttp;
	
	/**
	 * JUnit builds a new instance for each test method, so all four sources are opened before
	 * every test, including the constructor tests. This opening is not part of the measured test
	 * body.
	 */
	public BenchmarkReference() throws IOException{
		
		local.setup(BenchmarkReference.FASTA_LOCAL, null, null);
		http = new ReferenceHttp(0);
		http.setup(BenchmarkReference.FASTA_HTTP, null, null);
		
		binaryLocal = new ReferenceBinary(BenchmarkReference.FASTA_BINARY_LOCAL, 0);
		binaryHttp = new ReferenceBinary(BenchmarkReference.FASTA_BINARY_HTTP, 0);
	}
	
	@Test
	public void testHttpConstructor(){
		// Opens and closes a fresh HTTP reader, so the timed body covers only setup and close.
		ReferenceHttp temp = new ReferenceHttp(0);
		temp.setup(BenchmarkReference.FASTA_HTTP, null, null);
		temp.close();
	}
	
	@Test 
	public void testLocalConstructor() throws IOException{
		FastaRandomAccess temp = new FastaRandomAccess(0);
		temp.setup(BenchmarkReference.FASTA_LOCAL, null, null);
		temp.close();
	}
	
	@Test
	public void testLocalBinaryConstructor(){
		// Binary readers are only constructed here, with no setup or close call.
		new ReferenceBinary(BenchmarkReference.FASTA_BINARY_LOCAL, 0);
	}
	
	@Test
	public void testHttpBinaryConstructor(){
		new ReferenceBinary(BenchmarkReference.FASTA_BINARY_HTTP, 0);
	}
	
	/**
	 * Each scenario below has four one-line tests, one per reader, in the order HTTP text, local
	 * text, local binary, HTTP binary.
	 */
	@Test
	public void testHttpZoomOut(){
		testZoomOut(http);
	}
	
	@Test 
	public void testLocalZoomOut(){
		testZoomOut(local);
	}
	
	@Test
	public void testLocalBinaryZoomOut(){
		testZoomOut(binaryLocal);
	}
	
	@Test
	public void testHttpBinaryZoomOut(){
		testZoomOut(binaryHttp);
	}
	
	@Test
	public void testHttpZoomIn(){
		testZoomIn(http);
	}
	
	@Test
	public void testLocalZoomIn(){
		testZoomIn(local);
	}
	
	@Test
	public void testLocalBinaryZoomIn(){
		testZoomIn(binaryLocal);
	}
	
	@Test
	public void testHttpBinaryZoomIn(){
		testZoomIn(binaryHttp);
	}
	
	@Test
	public void testHttpScroll(){
		testScrolling(http);
	}
	
	@Test
	public void testLocalScroll(){
		testScrolling(local);
	}
	
	@Test
	public void testLocalBinaryScroll(){
		testScrolling(binaryLocal);
	}
	
	@Test
	public void testHttpBinaryScroll(){
		testScrolling(binaryHttp);
	}
	
	@Test
	public void testHttpCache(){
		testCachedLoading(http);
	}
	
	@Test
	public void testLocalCache(){
		testCachedLoading(local);
	}
	
	@Test
	public void testLocalBinaryCache(){
		testCachedLoading(binaryLocal);
	}
	
	@Test
	public void testHttpBinaryCache(){
		testCachedLoading(binaryHttp);
	}

	@Test
	public void testHttpScrollSmall(){
		testScrollingSmall(http);
	}
	
	@Test
	public void testLocalScrollSmall(){
		testScrollingSmall(local);
	}
	
	@Test
	public void testLocalBinaryScrollSmall(){
		testScrollingSmall(binaryLocal);
	}
	
	@Test
	public void testHttpBinaryScrollSmall(){
		testScrollingSmall(binaryHttp);
	}
	
	@Test
	public void testHttpSimpleLoad(){
		testSimpleLoad(http);
	}
	
	@Test
	public void testLocalSimpleLoad(){
		testSimpleLoad(local);
	}
	
	@Test
	public void testLocalBinarySimpleLoad(){
		testSimpleLoad(binaryLocal);
	}
	
	@Test
	public void testHttpBinarySimpleLoad(){
		testSimpleLoad(binaryHttp);
	}
	
	private void testSimpleLoad( Reference sequence ) {
		// junit-benchmarks can repeat a test body on the same instance, so clearing the region
		// first makes every round start from nothing loaded.
		sequence.unloadRegion();
		sequence.loadRegion( 200, 1000 );
		// Loading 200..1000 must give 800 characters, which shows that the end coordinate is
		// exclusive.
		assertEquals( 1000-200, sequence.getRegionSequence().length() );
	}
	
	/**
	 * Slides a 3000-base window one base at a time from start 0 to 1000 and back, 2002 loads in
	 * all. Each window shares 2999 bases with the previous one, so this stresses repeated loading
	 * of nearly identical regions. The length must stay 3000 at every step.
	 */
	private void testScrolling(Reference sequence){
		sequence.unloadRegion();
		for (int i = 0; i <= 1000; i++){
			sequence.loadRegion(i , 3000 + i);
			assertEquals( 3000, sequence.getRegionSequence().length()  );
		}
		for (int i = 1000; i >= 0; i--){
			sequence.loadRegion(i , 3000 + i);
			assertEquals( 3000, sequence.getRegionSequence().length() );
		}
	}
	
	/**
	 * Loads 0..5000 first, then 1000 random 500-base windows whose starts lie in 0..3999, so every
	 * window ends by 4499 and lies inside the first region. Random(1) yields the same starts on
	 * every run, which keeps timings comparable. No length is checked.
	 */
	private void testCachedLoading(Reference sequence){
		sequence.unloadRegion();
		sequence.loadRegion(0, 5000);
		Random random = new Random(1);
		for (int i = 0; i < 1000; i++){
			int start = random.nextInt(4000);
			sequence.loadRegion( start, start + 500 );
		}
	}
	
	/**
	 * Same pattern as testScrolling, but with 101 steps each way (202 loads) for a shorter run.
	 */
	private void testScrollingSmall(Reference sequence){
		sequence.unloadRegion();
		for (int i = 0; i <= 100; i++){
			sequence.loadRegion(i , 3000 + i);
			assertEquals( 3000, sequence.getRegionSequence().length()  );
		}
		for (int i = 100; i >= 0; i--){
			sequence.loadRegion(i , 3000 + i);
			assertEquals( 3000, sequence.getRegionSequence().length() );
		}
	}
	
	/**
	 * Widens the window step by step, for example 450..550 (100), then 400..600 (200), then
	 * 200..1000 (800), up to 0..5000. Each new window contains the previous one, so only the
	 * flanking bases are new at each load.
	 */
	private void testZoomOut(Reference sequence){
		// zoom out
		sequence.unloadRegion();
		sequence.loadRegion(450, 450 + 100);
		assertEquals( 100, sequence.getRegionSequence().length() );
		sequence.loadRegion(400, 400 + 200);
		assertEquals( 200, sequence.getRegionSequence().length() );
		sequence.loadRegion(200, 200 + 800);
		assertEquals( 800, sequence.getRegionSequence().length() );
		sequence.loadRegion(100, 100 + 1000);
		assertEquals( 1000, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 1200);
		assertEquals( 1200, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 3000);
		assertEquals( 3000, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 5000);
		assertEquals( 5000, sequence.getRegionSequence().length() );
	}
	
	/**
	 * The reverse of testZoomOut: it starts at 0..10000 and narrows to 450..550. Each window lies
	 * inside the previous one, and the asserted lengths are again end - start.
	 */
	private void testZoomIn(Reference sequence){
		// zoom in
		sequence.unloadRegion();
		sequence.loadRegion(0, 0 + 10000);
		assertEquals( 10000, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 8000);
		assertEquals( 8000, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 5000);
		assertEquals( 5000, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 3000);
		assertEquals( 3000, sequence.getRegionSequence().length() );
		sequence.loadRegion(0, 0 + 1200);
		assertEquals( 1200, sequence.getRegionSequence().length() );
		sequence.loadRegion(100, 100 + 1000);
		assertEquals( 1000, sequence.getRegionSequence().length() );
		sequence.loadRegion(200, 200 + 800);
		assertEquals( 800, sequence.getRegionSequence().length() );
		sequence.loadRegion(400, 400 + 200);
		assertEquals( 200, sequence.getRegionSequence().length() );
		sequence.loadRegion(450, 450 + 100);
		assertEquals( 100, sequence.getRegionSequence().length() );
	}
}
