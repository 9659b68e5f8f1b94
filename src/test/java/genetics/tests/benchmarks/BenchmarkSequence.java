/*
 * Benchmarks reading aligned reads from one BAM file, opened locally with its .bai index and over
 * HTTP with a null index. The static setup opens both readers once for the class. Each pair of
 * tests hands the shared local or http reader to a scenario helper, so both sources make the same
 * calls. The helpers check region bounds through getRegionStart and getRegionEnd, and some also
 * check per-position quality data or read access. Because the readers are static, a region left
 * loaded by one test persists into the next, which is why every helper calls unloadRegion first.
 */
package genetics.tests.benchmarks;

import com.carrotsearch.junitbenchmarks.AbstractBenchmark;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.Sequence;
import genetics.lib.data.alignments.bam.SequenceBAM;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chart axis spans 0 to 1 second, and the history chart keeps the last 10 runs.
 */
@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-sequence")
@BenchmarkHistoryChart(filePrefix = "benchmark-sequence-history", maxRuns = 10)
public class BenchmarkSequence extends AbstractBenchmark {
	
	private static final String SAM_LOCAL =  "data/elegans/c_elegans_test.bam";
	private static final String SAM_INDEX_LOCAL =  "data/elegans/c_elegans_test.bam.bai";
	private static final String SAM_HTTP = "http://files.example/genetics/c_elegans_test.bam";
	/**
	 * The remote file has no index path. Both setup and testHttpConstructor pass this null to
	 * SequenceBAM as it is.
	 */
	private static final String SAM_INDEX_HTTP = null;
	
	private static SequenceBAM local;
	private static SequenceBAM http;

	@BeforeClass
	public static void setup() throws IOException{
		// A failed remote open is printed rather than thrown, so the local reader below is still
		// created, and http keeps its null value.
		try {
			http = new SequenceBAM(SAM_HTTP, SAM_INDEX_HTTP);
		}
		catch(Exception e){
			System.out.println(e);
		}
		local = new SequenceBAM(SAM_LOCAL, SAM_INDEX_LOCAL);
	}
	
	@Test
	public void testHttpConstructor() throws IOException{
		// The constructor tests build a new reader outside setup and require isReady to be true,
		// so the timed body covers opening the file and its index path.
		Sequence temp = new SequenceBAM(SAM_HTTP, SAM_INDEX_HTTP);
		assertEquals( true, temp.isReady() );
	}
	
	@Test 
	public void testLocalConstructor() throws IOException{
		Sequence temp = new SequenceBAM(SAM_LOCAL, SAM_INDEX_LOCAL);
		assertEquals( true, temp.isReady() );
	}
	
	@Test
	public void testHttpZoomOut(){
		testZoomOut(http);
	}
	
	@Test 
	public void testLocalZoomOut(){
		testZoomOut(local);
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
	public void testHttpScroll(){
		testScrolling(http);
	}
	
	@Test
	public void testLocalScroll(){
		testScrolling(local);
	}
	
	@Test
	public void testHttpCached(){
		testCachedLoading(http);
	}
	
	@Test
	public void testLocalCached(){
		testCachedLoading(local);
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
	public void testHttpQuality(){
		testQuality(http);
	}
	
	@Test
	public void testLocalQuality(){
		testQuality(local);
	}
	
	@Test
	public void testHttpSnippetLoading(){
		testSnippetLoading(http);
	}
	
	@Test
	public void testLocalSnippetLoading(){
		testSnippetLoading(local);
	}
	
	@Test
	public void testHttpSimpleLoad(){
		testSimpleLoad(http);
	}
	
	@Test
	public void testLocalSimpleLoad(){
		testSimpleLoad(local);
	}
	
	/**
	 * Loads 200..1000 and checks that the region bounds match the request exactly.
	 */
	private void testSimpleLoad(Sequence sequence) {
		sequence.unloadRegion();
		sequence.loadRegion( 200, 1000 );
		assertEquals( 1000, sequence.getRegionEnd());
		assertEquals( 200, sequence.getRegionStart() );
	}

	/**
	 * Loads 1000..10000 and fetches every read by index from 0 to getRegionReads() - 1, requiring
	 * each to be non-null. The loop bound is asked of the reader on every pass.
	 */
	private void testSnippetLoading( Sequence sequence ) {
		sequence.unloadRegion();
		sequence.loadRegion( 1000, 10000 );
		assertEquals( 10000, sequence.getRegionEnd());
		assertEquals( 1000, sequence.getRegionStart() );
		for (int i = 0; i < sequence.getRegionReads(); i ++){
			AlignedRead temp = sequence.getRead( i );
			assertEquals( false, temp == null );
		}
	}

	/**
	 * Expects getRegionQuality to give one entry per position of 0..6000, which makes 6000
	 * entries, so the quality list is sized end - start.
	 */
	private void testQuality( Sequence sequence ) {
		sequence.unloadRegion();
		sequence.loadRegion( 0, 6000 );
		assertEquals( 6000, sequence.getRegionEnd());
		assertEquals( 0, sequence.getRegionStart() );
		List<Quality> quality = sequence.getRegionQuality();
		assertEquals( false, quality == null );
		assertNotNull( quality );
		assertEquals( 6000, quality.size() );
	}

	/**
	 * Slides a 3000-base window from start 0 to 1000 and back (2002 loads), checking after each
	 * step that start and end are exactly i and 3000 + i.
	 */
	private void testScrolling(Sequence sequence){
		sequence.unloadRegion();
		for (int i = 0; i <= 1000; i++){
			sequence.loadRegion(i , 3000 + i);
			assertEquals( 3000 + i, sequence.getRegionEnd() );
			assertEquals( i, sequence.getRegionStart() );
		}
		for (int i = 1000; i >= 0; i--){
			sequence.loadRegion(i , 3000 + i);
			assertEquals( 3000 + i, sequence.getRegionEnd() );
			assertEquals( i, sequence.getRegionStart() );
		}
	}
	
	/**
	 * Loads 0..5000, then 1001 random 50-base windows, since the loop runs i = 0..1000 inclusive.
	 * Starts lie in 0..3999, so every window ends by 4049 inside the first region. Seed 1 fixes
	 * the sequence of starts, and nothing is asserted.
	 */
	private void testCachedLoading(Sequence sequence){
		sequence.unloadRegion();
		sequence.loadRegion(0, 5000);
		Random random = new Random(1);
		for (int i = 0; i <= 1000; i++){
			int index = random.nextInt(4000);
			sequence.loadRegion( index, index + 50 );
		}
	}
	
	/**
	 * Like testScrolling, but with a 1000-base window and 101 steps each way.
	 */
	private void testScrollingSmall(Sequence sequence){
		sequence.unloadRegion();
		for (int i = 0; i <= 100; i++){
			sequence.loadRegion(i , 1000 + i);
			assertEquals( 1000 + i, sequence.getRegionEnd() );
			assertEquals( i, sequence.getRegionStart() );
		}
		for (int i = 100; i >= 0; i--){
			sequence.loadRegion(i , 1000 + i);
			assertEquals( 1000 + i, sequence.getRegionEnd() );
			assertEquals( i, sequence.getRegionStart() );
		}
	}
	
	/**
	 * Grows the region from 450..550 to 0..5000, and each new region contains the previous one.
	 */
	private void testZoomOut(Sequence sequence){
		// zoom out
		sequence.unloadRegion();
		sequence.loadRegion(450, 550);
		assertEquals( 550, sequence.getRegionEnd() );
		assertEquals( 450, sequence.getRegionStart() );
		sequence.loadRegion(400, 600);
		assertEquals( 600, sequence.getRegionEnd() );
		assertEquals( 400, sequence.getRegionStart() );
		sequence.loadRegion(200, 1000);
		assertEquals( 1000, sequence.getRegionEnd() );
		assertEquals( 200, sequence.getRegionStart() );
		sequence.loadRegion(0, 1200);
		assertEquals( 1200, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
		sequence.loadRegion(0, 5000);
		assertEquals( 5000, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
	}
	
	/**
	 * Shrinks the region from 0..10000 to 450..550, with each new region lying inside the previous
	 * one. From 100..1100 to 200..1000 both ends move inward at once.
	 */
	private void testZoomIn(Sequence sequence){
		// zoom in
		sequence.unloadRegion();
		sequence.loadRegion(0, 10000);
		assertEquals( 10000, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
		sequence.loadRegion(0, 8000);
		assertEquals( 8000, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
		sequence.loadRegion(0, 5000);
		assertEquals( 5000, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
		sequence.loadRegion(0, 3000);
		assertEquals( 3000, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
		sequence.loadRegion(0, 1200);
		assertEquals( 1200, sequence.getRegionEnd() );
		assertEquals( 0, sequence.getRegionStart() );
		sequence.loadRegion(100, 1100);
		assertEquals( 1100, sequence.getRegionEnd() );
		assertEquals( 100, sequence.getRegionStart() );
		sequence.loadRegion(200, 1000);
		assertEquals( 1000, sequence.getRegionEnd() );
		assertEquals( 200, sequence.getRegionStart() );
		sequence.loadRegion(400, 600);
		assertEquals( 600, sequence.getRegionEnd() );
		assertEquals( 400, sequence.getRegionStart() );
		sequence.loadRegion(450, 550);
		assertEquals( 550, sequence.getRegionEnd() );
		assertEquals( 450, sequence.getRegionStart() );
	}
}
