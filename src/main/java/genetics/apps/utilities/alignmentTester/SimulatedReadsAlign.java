/*
 * Builds simulated reads from one reference sequence and compares a heuristic aligner with a
 * Gotoh-based split aligner, each aligning at the read's known seed position. main loads the whole
 * reference into one byte array and runs testAlgorithms; benchmarkAlgorithms instead times three
 * aligner methods over several read lengths. getSequence copies a window, keeps a SEED_SIZE block
 * from its middle untouched, and mutates both flanks with misMatch and indels. All randomness
 * comes from the one static Random seeded with 1, so which reads appear depends on the order of
 * calls.
 */
package genetics.apps.utilities.alignmentTester;

import genetics.apps.framework.data.external.align.gensearch2.AlignerTools;
import genetics.apps.framework.data.external.align.gensearch2.data.AlignmentBean;
import genetics.apps.framework.data.external.align.gensearch2.index.CustomIndexNoHash;
import genetics.apps.framework.data.external.align.gensearch2.workers.AlignmentWorker;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

public class SimulatedReadsAlign {





	/**
	 * Single FASTA file read both by the index and into the in-memory reference array.
	 */
	private final static String REFERENCE = "/home/researcher/Data/references/chr21_hg19.fasta";

	/**
	 * Both test methods open this file with a new FileWriter, so each run overwrites the previous
	 * results.
	 */
	private final static String OUTPUT = "/home/researcher/Data/heuristicTest/benchmarkData/compare-Gotoh2.txt";


	/**
	 * Length of the unmutated block at the centre of every simulated read, also passed to the
	 * aligners as their seed size.
	 */
	private static final int SEED_SIZE = 12;

	private static final double MAX_SKIP = 0.05;

	/**
	 * Fraction of read length used as error budget; for a 450-base request getSequence receives
	 * (int)(450*0.08)=36, giving 12 substitutions and 6 deleted bases per flank.
	 */
	private static final double MAX_ERRORS = 0.08;
	private static final int MAX_INDEL_LENGTH = 5;
	private static final int SEQUENCE_LENGTH = 450;

	/**
	 * Shared by getSequence, misMatch and indels; benchmarkAlgorithms replaces it to replay the
	 * same read stream.
	 */
	private static Random rand = new Random(1);

	/**
	 * Used for the Gotoh methods and for rescoring CIGARs, while the heuristic runs on a
	 * separately created worker.
	 */
	private static final AlignmentWorker WORKER = new AlignmentWorker();


	/**
	 * One simulated read: bases[sequencePos..sequencePos+SEED_SIZE) equals
	 * reference[refPos..refPos+SEED_SIZE), which anchors the alignment call.
	 */
	private static class Sequence{

		byte[] bases;
		int sequencePos;
		int refPos;
	}

	/**
	 * @param args the command line arguments
	 * @throws java.io.IOException
	 */
	public static void main(String[] args) throws IOException {


		CustomIndexNoHash index = new CustomIndexNoHash(new String[]{REFERENCE},new String[]{null},new String[]{null},false);


		// The random-access reader only supplies the sequence length; the sequential reader then
		// reads that many bases into one array.
		FastaRandomAccess fastaA = new FastaRandomAccess(0);
		fastaA.setup(REFERENCE,null,null);
		FastaSequential fasta = new FastaSequential(REFERENCE,null,null);
		byte[] reference = fasta.getNextBasesArray(fastaA.getLength());
		fastaA.close();
		fastaA=null;
		fasta.close();
		fasta=null;


		testAlgorithms(index,reference,SEQUENCE_LENGTH);

	}

	private static void benchmarkAlgorithms(CustomIndexNoHash index,byte[] reference) throws IOException {

		int length = 100;
		int multiplier = 3;
		int iterations = 5000*3;

		AlignmentWorker worker = new AlignmentWorker();

		BufferedWriter data = new BufferedWriter(new FileWriter(new File(OUTPUT)));
		data.write("L\tH\tSW\tSWS\tG\tGF\n");

		// warm-up
		for (int i=0;i<10000;i++){
			// Untimed warm-up alignments so that JIT compilation does not land in the first
			// measurement; the random state they consume is discarded by the reseed below.
			Sequence s = null;
			while (s==null){
				// Start lies in the middle 60% of the reference, e.g. for 1,000,000 bases between
				// 200,000 and 799,999, keeping pos+length inside the array; a null result makes
				// the loop draw again.
				s = getSequence(reference, (int) (0.2*reference.length+rand.nextInt((int)(0.6*reference.length))), (int) (length*MAX_ERRORS), MAX_INDEL_LENGTH, length);
			}
			AlignmentBean align =				worker.getBestAlignmentAtPos(reference, s.refPos, 
					s.bases, s.sequencePos, SEED_SIZE,  (int)(s.bases.length*MAX_ERRORS*0.5), (int)(s.bases.length*MAX_ERRORS), (int)(s.bases.length*MAX_SKIP), MAX_INDEL_LENGTH);
		}
		while (length<=350){
			iterations = 5000*multiplier;

			// Reseeding before each method makes all three align the identical sequence of reads.
			rand = new Random(1);
			// test heuristic
			long timeH = System.currentTimeMillis();

			for (int i=0;i<iterations;i++){
				Sequence s = null;
				while (s==null){
					s = getSequence(reference, (int) (0.2*reference.length+rand.nextInt((int)(0.6*reference.length))), (int) (length*MAX_ERRORS), MAX_INDEL_LENGTH, length);
				}
				AlignmentBean align =				worker.getBestAlignmentAtPos(reference, s.refPos, 
						s.bases, s.sequencePos, SEED_SIZE,  (int)(s.bases.length*MAX_ERRORS*0.5), (int)(s.bases.length*MAX_ERRORS), (int)(s.bases.length*MAX_SKIP), MAX_INDEL_LENGTH);
			}

			timeH = System.currentTimeMillis()-timeH;

			//test normal gotoh
			rand = new Random(1);
			long timeG = System.currentTimeMillis();
			for (int i=0;i<iterations;i++){
				Sequence s = null;
				while (s==null){
					s = getSequence(reference, (int) (0.2*reference.length+rand.nextInt((int)(0.6*reference.length))), (int) (length*MAX_ERRORS), MAX_INDEL_LENGTH, length);
				}
				AlignmentBean align =				WORKER.getBestAlignmentAtPosGotohSplit(reference, s.refPos, 
						s.bases, s.sequencePos, SEED_SIZE,  (int)(s.bases.length*MAX_ERRORS*0.5), (int)(s.bases.length*MAX_ERRORS), (int)(s.bases.length*MAX_SKIP), MAX_INDEL_LENGTH);
			}
			timeG = System.currentTimeMillis()-timeG;

			//test fast gotoh
			rand = new Random(1);
			long timeGF = System.currentTimeMillis();
			for (int i=0;i<iterations;i++){
				Sequence s = null;
				while (s==null){
					s = getSequence(reference, (int) (0.2*reference.length+rand.nextInt((int)(0.6*reference.length))), (int) (length*MAX_ERRORS), MAX_INDEL_LENGTH, length);
				}
				AlignmentBean align =				WORKER.getBestAlignmentAtPosGotohSplitFast(reference, s.refPos, 
						s.bases, s.sequencePos, SEED_SIZE,  (int)(s.bases.length*MAX_ERRORS*0.5), (int)(s.bases.length*MAX_ERRORS), (int)(s.bases.length*MAX_SKIP), MAX_INDEL_LENGTH);
			}
			timeGF = System.currentTimeMillis()-timeGF;


			// Times are divided by multiplier, giving milliseconds per 5000 reads, while the
			// console gets the raw totals.
			data.write(length+"\t"+(timeH/multiplier)+"\t"+
					"\t"+(timeG/multiplier)+"\t"+(timeGF/multiplier)+"\n");
			data.flush();
			System.out.println(timeH+" "+" "+timeG+" "+timeGF);
			// Lengths 100, 150, ..., 350 give six rows.
			length+=50;
		}
		data.close();
	}

	private static void testAlgorithms(CustomIndexNoHash index,byte[] reference,int length) throws IOException {

		BufferedWriter data = new BufferedWriter(new FileWriter(new File(OUTPUT)));
		data.write("Difference\n");

		// Count reads for which each method returned a CIGAR.
		int h=0;
		int g=0;

		int better = 0;
		int worse = 0;

		AlignmentWorker worker = new AlignmentWorker();

		for (int i=0;i<8000*5;i++){
			Sequence s = null;
			while (s==null){
				s = getSequence(reference, (int) (0.2*reference.length+rand.nextInt((int)(0.6*reference.length))), (int) (length*MAX_ERRORS), MAX_INDEL_LENGTH, length);
			}
			
			
			// Thresholds come from the mutated length: a 450-base request with 12 deleted bases
			// gives 438 bases, so (int)(438*0.08*0.45)=15, (int)(438*0.08)=35 and
			// (int)(438*0.05)=21.
			AlignmentBean alignment =				worker.getBestAlignmentAtPos(reference, s.refPos, 
					s.bases, s.sequencePos, SEED_SIZE,  (int)(s.bases.length*MAX_ERRORS*0.45), (int)(s.bases.length*MAX_ERRORS), (int)(s.bases.length*MAX_SKIP), MAX_INDEL_LENGTH);
			AlignmentBean alignmentGotoh =				WORKER.getBestAlignmentAtPosGotohSplit(reference, s.refPos, 
					s.bases, s.sequencePos, SEED_SIZE,  (int)(s.bases.length*MAX_ERRORS*0.45), (int)(s.bases.length*MAX_ERRORS), (int)(s.bases.length*MAX_SKIP), MAX_INDEL_LENGTH);
			
			
			
			// Score is replaced by that of the CIGAR from AlignerTools.improveIndel, so both
			// methods are compared after the same post-processing.
			if (alignment.getCigar()!=null){
				h++;
				int oldScore = alignment.getScore();
				String newCigar = AlignerTools.improveIndel(alignment.getCigar(), s.bases, reference, alignment.getPosition());
				alignment.setScore(WORKER.getCigarScore(newCigar));
			}
			if (alignmentGotoh.getCigar()!=null){
				++g;
				int oldScore = alignmentGotoh.getScore();
				String newCigar = AlignerTools.improveIndel(alignmentGotoh.getCigar(), s.bases, reference, alignmentGotoh.getPosition());
				alignmentGotoh.setScore(WORKER.getCigarScore(newCigar));
			}

			// Only reads aligned by both methods are written; the value is heuristic score as
			// percent of Gotoh score, e.g. 90 over 100 writes 90.0, and below 40 percent both
			// CIGARs are printed.
			if (alignment.getCigar()!=null &&alignmentGotoh.getCigar()!=null){
				double percentage = (double)alignment.getScore()/alignmentGotoh.getScore()-1;
				data.write(((1+percentage)*100)+"\n");
				if (percentage<-0.6){
					System.out.println(alignment.getCigar());
					System.out.println(alignmentGotoh.getCigar());
				}
				
			}
		}

		data.close();
		System.out.println("H "+h);
		System.out.println("Gotoh "+g);
		System.out.println("Heuristic was better: "+better);
		System.out.println("Heuristic was worse: "+worse);
		System.out.println("Finished");
	}

	private static Sequence getSequence(byte[] reference, int pos, int errors, int maxIndelLength,int sequenceLength) {

		// Seed sits at the window's middle: pos 1000, length 450 gives seed 1225..1236, left flank
		// 1000..1224 (225 bases) and right flank 1237..1449 (213 bases).
		int seedStart = pos+sequenceLength/2;
		int seedStop = seedStart+SEED_SIZE;

		int skip = 0;
		int leftPos = (pos-skip);
		int rightPos = (pos+sequenceLength);
		byte[] left = Arrays.copyOfRange(reference, leftPos, seedStart);
		byte[] right = Arrays.copyOfRange(reference, (seedStop), rightPos);
		// Integer division means an error budget below 3 leaves both flanks unchanged.
		misMatch(left, errors/3);
		misMatch(right,errors/3);

		left = indels(left, errors/6, maxIndelLength);
		right = indels(right, errors/6, maxIndelLength);

		byte[] bases = new byte[left.length+SEED_SIZE+right.length];
		for (int i=0;i<left.length;i++){
			bases[i] = left[i];
		}
		for (int i=0;i<SEED_SIZE;i++){
			bases[left.length+i] = reference[seedStart+i];
		}
		for (int i=0;i<right.length;i++){
			bases[left.length+SEED_SIZE+i] = right[i];
		}

		// Checked after mutation; substitutions only write A, C, T or G, so any N comes from the
		// reference and the caller retries elsewhere.
		for (int i=0;i<bases.length;i++){
			if (bases[i]=='N'){
				return null;
			}
		}

		Sequence s = new Sequence();
		s.bases=bases;
		s.refPos=seedStart;
		// Taken after deletions, since the left flank may have shrunk.
		s.sequencePos= left.length;
		return s;
	}

	private static void misMatch(byte[] temp,int errors) {
		// A draw may hit an already changed position or write the base already there, so fewer
		// than errors bases may differ.
		for (int i=0;i<errors;i++){
			int tPos = rand.nextInt(temp.length);
			char c = 'A';
			switch (rand.nextInt(4)){
			case 0:
				c='A';
				break;
			case 1:
				c='C';
				break;
			case 2:
				c='T';
				break;
			case 3:
				c='G';
				break;
			}
			temp[tPos]=(byte)c;
		}
	}

	private static byte[] indels(byte[] temp, int indels, int maxIndelSize) {

		boolean done = false;

		while (indels > 0){
			// Sizes range from 1 to min(remaining, maxIndelSize), so exactly the budget is
			// removed; e.g. budget 6, max 5 could give 4 then 2.
			int size = 1+rand.nextInt(Math.min(indels, maxIndelSize));
			// pos runs from 1 to length-2-size, so the first base and last two bases are never
			// removed; nextInt throws when length-2-size is not positive.
			int pos = 1+rand.nextInt(temp.length-2-size);
			if (pos<0){
				continue;
			}
			int index=0;
			byte[] newTemp = new byte[temp.length-size];
			for (int i=0;i<temp.length;i++ ){
				if (i<pos || i>=pos+size ){
					newTemp[index++] = temp[i];
				}
			}
			temp=newTemp;
			indels -= size;
			done = true;
		}
		return temp;

	}

}
