package genetics.tests.localTests.framework.aligner;

import static org.junit.Assert.assertEquals;

import genetics.apps.framework.data.external.align.gensearch2.AlignerTools;
import genetics.lib.tools.Config;

import org.junit.BeforeClass;
import org.junit.Test;

public class SplicedAlignmentTest {

	/**
	 * Both limits are static and set once for the whole class, so every test's gap of a few bases
	 * counts as a splice.
	 */
	@BeforeClass
	public static void before(){
		Config.minSpliceLength = 1;
		AlignerTools.minSpliceSize = 1;
	}
	
	@Test
	public void testSplicedWithSignalRight(){
		// last three are signal
		String ref = "AAGTCCAAGTGAA";
		String read = "AATGAA";
		String orgCigar = "MMSSSS";
		// Worked example: the 13 ref bases split as AA, then GTCCAAG skipped as 7 N, then TGAA.
		// The clipped SSSS becomes the trailing 4 M, and M plus N cover all 13 ref bases.
		String expCigar = "MMNNNNNNNMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		// The offset is 0 because the aligned part starts at ref index 0 when the clip sits on the
		// right.
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, true);

		assertEquals(expCigar, sb.toString());
		// A right-side splice leaves the read start where it was.
		assertEquals(0, splicePos);
	}
	
	@Test
	public void testSplicedWithSignalLeft(){
		// first three are signal
		String ref = "TGAAGTCGGAATAA";
		String read = "TGAAAA";
		String orgCigar = "SSSSMM";
		// TGAA, then GTCGGAAT as 8 N, then AA: 4 + 8 + 2 = 14 ref bases, and the clip becomes the
		// leading 4 M.
		String expCigar = "MMMMNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		// The offset 12 is the ref index where the matched AA begins.
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 12, true);

		assertEquals(expCigar, sb.toString());
		// The read start moves back by the offset, so the expected return is -12 and the read now
		// begins at ref index 0.
		assertEquals(-12, splicePos);
	}
	
	@Test
	public void testSplicedWithSignalMovedRight(){
		// last three are signal
		String ref =   "AAGTCCAAGTTGAA";
		String read =  "AATTGAA";
		// Because we are already one position extended the last 2 bases be removed
		String orgCigar = "MMMSSSS";
		// AA, then GTCCAAG as 7 N, then TTGAA. The third original M, a G in the ref, moves to the
		// right of the gap.
		String expCigar = "MMNNNNNNNMMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(0, splicePos);
	}

	@Test
	public void testSplicedWithSignalMovedRightIns(){
		// last three are signal
		String ref =   "AAGTCCAAGCGTGAA";
		String read =  "AACGTGAA";
		// Because we are already one position extended the last 2 bases be removed
		String orgCigar = "MMIMSSSS";
		String expCigar = "MMNNNNNNNMMMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(0, splicePos);
	}

	@Test
	public void testSplicedWithSignalMovedRightDel(){
		// last three are signal
		String ref =   "AAGTCCAAGAGTGAA";
		String read =  "AATGAA";
		// because we extended by 2 after the read, there would be 2 deletions
		String orgCigar = "MMDMSSS";
		// The D and the M after it fold into the gap: AA, then GTCCAAGAG as 9 N, then TGAA, which
		// is 15 ref bases.
		String expCigar = "MMNNNNNNNNNMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(0, splicePos);
	}
	
	@Test
	public void testSplicedWithSignalMovedRightDelMixed(){
		// last three are signal
		String ref =   "GAAGTCCAAGAGTGAA";
		String read =  "GGAATGAA";
		// because we extended by 2 after the read, there would be 2 deletions
		String orgCigar = "MIMMDMSSS";
		String expCigar = "MIMMNNNNNNNNNMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(0, splicePos);
	}

	@Test
	public void testSplicedWithSignalMovedRightDelMixed2(){
		// last three are signal
		String ref =   "GGAAGTCCAAGAGTGAA";
		String read =  "GAATGAA";
		// because we extended by 2 after the read, there would be 2 deletions
		String orgCigar = "MDMMDMSSS";
		String expCigar = "MDMMNNNNNNNNNMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(0, splicePos);
	}

	@Test
	public void testSplicedWithSignalMovedLeft(){
		// first three are signal
		String ref =   "TGAATGTCGGAATAA";
		String read =  "TGAATAA";
		// Because we are already one position extended the last base is an insertion!!
		// We can only extend by one!
		String orgCigar = "SSSSMMM";
		// TGAAT, then GTCGGAAT as 8 N, then AA. Only one base of the original MMM moves left of
		// the gap.
		String expCigar = "MMMMMNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 12, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(-12, splicePos);
	}
	
	@Test
	public void testSplicedWithSignalMovedLeftDel(){
		// first three are signal
		String ref =   "TGAATGTCGGAATGAA";
		String read =  "TGAATAA";
		// Because we are already one position extended the last base is an deletion
		String orgCigar = "SSSSMDMM";
		String expCigar = "MMMMMNNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 12, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(-12, splicePos);
	}
	
	@Test
	public void testSplicedWithSignalMovedLeftDel2(){
		// first three are signal
		String ref =   "TGAATGTCGGAATGGAA";
		String read =  "TGAATAA";
		// Because we are already one position extended the last base is an deletion
		String orgCigar = "SSSSMDDMM";
		String expCigar = "MMMMMNNNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 12, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(-12, splicePos);
	}
	
	
	@Test
	public void testSplicedWithSignalMovedLeftDelInMoving(){
		// first three are signal
		String ref =   "TGATGTCGGAATAA";
		String read =  "TGATAA";
		// Because we are already one position extended the last base is an deletion
		String orgCigar = "SSMDMMM";
		// The M and D right after the clip fold away: TGAT, then GTCGGAAT as 8 N, then AA. The
		// offset 9 is where that M starts.
		String expCigar = "MMMMNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 9, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(-9, splicePos);
	}
	
	@Test
	public void testSplicedWithSignalMovedLeftInsInMoving(){
		// first three are signal
		String ref =   "TGAGTGTCGGAATAA";
		String read =  "TGAGTAA";
		String orgCigar = "SSMIMMM";
		String expCigar = "MMMMMNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 11, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(-11, splicePos);
	}
	
	
	@Test
	public void testSplicedWithSignalMovedLeftInsInSignal(){
		// first three are signal
		String ref =   "TGAATGGTCGGAATAA";
		String read =  "TGAATGAA";
		String orgCigar = "SSSSMIMM";
		String expCigar = "MMMMMMNNNNNNNNMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 13, true);

		assertEquals(expCigar, sb.toString());
		assertEquals(-13, splicePos);
	}
	
	
	@Test
	public void testSplicedLeftDNA(){
		String ref = "ACTGGGGGATCG";
		String read = "ACTATCG";
		String orgCigar = "SSSMMMM";
		// remember that we only can extended the gap by one base (in this case)
		String expCigar = "MMMNNNNNMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		// With false as the last argument, the gap GGGGG is placed the same as in the right-clip
		// case below: ACT, then 5 N, then ATCG.
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 8, false);

		assertEquals(expCigar, sb.toString());
		assertEquals(-8, splicePos);
	}

	@Test
	public void testSplicedRightDNA(){
		String ref = "ACTGGGGGATCG";
		String read = "ACTATCG";
		String orgCigar = "MMMSSSS";
		String expCigar = "MMMNNNNNMMMM";

		StringBuilder sb = new StringBuilder(orgCigar);
		int splicePos = AlignerTools.splice(sb, ref.getBytes(), read.getBytes(), 0, false);

		assertEquals(expCigar, sb.toString());
		assertEquals(0, splicePos);
	}
}
