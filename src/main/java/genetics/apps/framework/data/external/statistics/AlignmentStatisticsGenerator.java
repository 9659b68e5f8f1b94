/*
 * Collects alignment quality statistics for a list of reference alignments. For each alignment,
 * runJob opens its BAM file, and calculateStatistics walks the reads that overlap the matching
 * header sequence. Each read is scored against the reference FASTA by getRecordScore, which also
 * passes it to handleSimulated to count simulated-read placements. Per-alignment means are added
 * into the fields and divided by the alignment count at the end of runJob, so the getters give
 * final values only after runJob completes. The score histogram in scoreCount feeds the median and
 * quartile getters.
 */
package genetics.apps.framework.data.external.statistics;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.sequences.fastq.FastqRecord;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.tools.Utils;
import genetics.lib.tools.generator.GeneratorTools;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AlignmentStatisticsGenerator extends AbstractJob {

	//scoring
	private static final int SKIP_SCORE = -1;
	/**
	 * Per-base scores. A read whose every base matches scores readLength*3, and
	 * calculateStatistics divides by that maximum to get a fraction.
	 */
	private static final int MATCH_SCORE = 3;
	private static final int MISMATCH_SCORE = -3;
	/**
	 * A gap costs -9 to open and -2 for each further base in the same gap, so a 3-base deletion
	 * costs -9 + 2*-2 = -13.
	 */
	private static final int INDEL_START_SCORE = -9;
	private static final int INDEL_EXTENSION_SCORE = -2;

	//statistics output
	private int  totalSequences=0;
	private double minScore = Double.MAX_VALUE;
	private double maxScore = Double.MIN_VALUE;
	private double averageScore = 0;
	private int paired = 0, pairedSameChr=0;
	private int pairedDistance = 0;
	/**
	 * There are 1001 bins because the index is (int)(fraction*1000): a perfect 1.0 lands in bin
	 * 1000 and each bin spans 0.001.
	 */
	private final int scoreCount[]=new int[1001];
	private int underScoreCount;
	/**
	 * The next three fields hold sums of per-alignment means until runJob divides them by the
	 * number of alignments.
	 */
	private double skippedPercentage=0;
	private double averageMatches=0;
	private double averageMismatches=0;
	/**
	 * Set by handleSimulated from reads whose names carry their true origin.
	 */
	private int simulatedMatch=0, simulatedMisMatch=0;
	private int duplicateMismatch=0;
	private int totalDuplicateAlignments=0;

	private final List<ReferenceAlignment> alignments;
	/**
	 * Alignment start of the read with the lowest normalised score across all alignments.
	 */
	private int minimumScoreLocation=0;

	private FastqWriter writer;


	/**
	 * Per-read result of getRecordScore. skipped is skippedLeft plus skippedRight, and mismatches
	 * also counts indel events.
	 */
	private static class SequenceScore {
		int skipped;
		int score;
		int matches;
		int mismatches;
		int skippedLeft;
		int skippedRight;
	}

	public AlignmentStatisticsGenerator(List<ReferenceAlignment> alignments) {
		this.alignments=alignments;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	/**
	 * Asks BamTools.findSequence for the header index. On -1 it falls back to the reference
	 * chromosome name. The reader is closed on both paths.
	 */
	public static String getLikelyAlignmentName(ReferenceAlignment alignment) {
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);

		final SamReader reader = factory.open(new File(alignment.getRawAlignment().getAlignmentFile()));
		int index = BamTools.findSequence(reader,alignment.getReferenceChromosomeName(),alignment.getReferenceGene());

		String name = alignment.getReferenceChromosomeName();

		if(index == -1) {
			try {
				reader.close();
			} catch (IOException e) {
				Utils.logException(e);
			}
			return name;
		}

		name = reader.getFileHeader().getSequence(index).getSequenceName();

		try {
			reader.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
		return name;
	}

	/**
	 * Handles alignments one at a time and only runs calculateStatistics when the header has the
	 * resolved sequence. Progress is per alignment: with 4 alignments, it reaches 50 after the
	 * second one.
	 */
	@Override
	public void runJob() {
		int index=0;
		SamReaderFactory factory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.LENIENT);

		for(ReferenceAlignment alignment:alignments) {

			String alignmentName = getLikelyAlignmentName(alignment);

			final SamReader reader = factory.open(new File(alignment.getRawAlignment().getAlignmentFile()));

			SAMSequenceRecord record= reader.getFileHeader().getSequence(alignmentName);
			String reference = alignment.getReference();
			if(record!=null) {
				try {
					calculateStatistics(reader, record,reference,alignment.getReferenceChromosomeName(),alignment.getReferenceGene());
				} catch (IOException e) {
					Utils.logException(e);
				}
			}
			else
				this.appendLog("Could not find squence "+alignmentName);

			try {
				reader.close();
			} catch (IOException e) {
				Utils.logException(e);
			}
			index++;
			setProgress((int)(((double)index/(double)alignments.size()*100.0)));
		}

		if(writer!=null)
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}


		//get averages
		pairedDistance /= alignments.size();
		// The divisor counts every alignment, including ones that were not found or had no scored
		// reads, so means of 0.8 and nothing give 0.4. With an empty list, the integer division on
		// the line before throws ArithmeticException.
		skippedPercentage /= alignments.size();
		averageScore /= alignments.size();
		averageMatches /= alignments.size();
		averageMismatches /= alignments.size();
		finished();
	}

	private void calculateStatistics(SamReader reader, SAMSequenceRecord alignment,String reference,String referenceName, String geneName) throws IOException {
		SAMRecordIterator iterator = reader.queryOverlapping(alignment.getSequenceName(),0,alignment.getSequenceLength());
		SAMRecord record=null;
		// Loads the reference named by reference, referenceName and geneName. Reads are compared
		// against it in getRecordScore.
		FastaRandomAccess fasta = new FastaRandomAccess(0);

		fasta.setup(reference, referenceName, geneName);
		//local section statistics
		double totalScore=0, skipped=0;
		int totalPairedDistance=0;
		int pairedDistanceCount=0;
		double totalMatches=0;
		int totalSequencesAlignment = 0;
		double totalMismatches=0;
		int refLength = fasta.getLength();

		final int binSize = 30;
		// Sizes round up: a 95-base reference gives 4 bins.
		int[] abnormal = new int[(fasta.getLength() + binSize - 1) /binSize];
		int[] total = new int[(fasta.getLength() + binSize - 1) /binSize];



		// Each read runs inside its own try, so an exception is printed and the scan moves on to
		// the next read.
		while(iterator.hasNext()) {
			try {
				record = iterator.next();

				// Scoring happens before the bounds check below, so handleSimulated still counts
				// reads that the check then drops.
				SequenceScore score = getRecordScore(record, fasta,referenceName);

				// A start at or beyond the reference length would index past the bin arrays, so
				// such reads are reported and not counted.
				if(record.getAlignmentStart() >= refLength) {
					System.err.println("Alignment outside reference " + record.getAlignmentStart() + " " + refLength + " " + referenceName);
					System.err.println(alignment.getSequenceName() + " " + alignment.getSequenceLength());
					System.err.println(record.getReadName());
					continue;
				}

				if(score!=null) {
					//calculate statistics
					double sequenceMaxScore = (record.getReadLength()*MATCH_SCORE);

					skipped += (double)score.skipped/record.getReadLength();

					double percentagescore = (double)score.score/sequenceMaxScore;

					// For example, a 100-base read has a maximum of 300; a score of 240 gives 0.8
					// and bin 800. A score of -30 gives -0.1 and index -100, which goes to
					// underScoreCount. A fraction above -0.001 truncates to bin 0.
					int scoreIndex=(int) (percentagescore * (scoreCount.length-1));

					if(scoreIndex>=0)
						scoreCount[scoreIndex]++;
					else
						underScoreCount++;

					totalScore += percentagescore;

					if(percentagescore<minScore) {
						minimumScoreLocation = record.getAlignmentStart();
						minScore = percentagescore;
					}
					//compute scores
					maxScore = Math.max(maxScore, percentagescore);
					totalSequences++;
					totalSequencesAlignment++;

					if(record.getReadPairedFlag()) {
						paired++;
						if(record.getReferenceIndex().equals(record.getMateReferenceIndex())) {
							pairedSameChr++;

							// Uses the smaller distance from this read's end or start to the
							// mate's start. Start 100, end 199 and mate start 350 give min(151,
							// 250) = 151.
							int temp = Math.abs(record.getAlignmentEnd()-record.getMateAlignmentStart());
							int temp2 = Math.abs(record.getAlignmentStart()-record.getMateAlignmentStart());
							totalPairedDistance+=Math.min(temp,temp2);
							pairedDistanceCount++;

						}
					}

					totalMatches += (double)score.matches/record.getReadLength();
					totalMismatches += (double)score.mismatches/record.getReadLength();

					// Bins are 30 bases wide, so a read starting at 65 counts in bin 2. Each read
					// adds one end to total at each side. An end counts as abnormal when more than
					// 4 bases are clipped there.
					int binLeft = record.getAlignmentStart() / binSize;
					total[binLeft]+=1;
					if(score.skippedLeft>4)
						abnormal[binLeft] +=1;

					int binRight = (record.getAlignmentEnd()) / binSize;
					// The alignment end can pass the reference, so the right bin is clamped to the
					// last one.
					binRight =Math.min(binRight,total.length-1);
					if(score.skippedRight>4)
						abnormal[binRight] +=1;
					total[binRight]+=1;

					if(record.getNotPrimaryAlignmentFlag())
						totalDuplicateAlignments++;

					//compute new progress
					setProgress((int)(((double)record.getAlignmentStart()/(double)alignment.getSequenceLength()*100.0)));
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		fasta.close();
		iterator.close();

		// Means are added only when reads were scored. The paired distance uses integer division.
		if(totalSequencesAlignment > 0) {
			if(pairedDistanceCount > 0)
				pairedDistance+=totalPairedDistance/pairedDistanceCount;
			skippedPercentage += skipped/totalSequencesAlignment;
			averageScore += totalScore/totalSequencesAlignment;
			averageMatches+=totalMatches/totalSequencesAlignment;
			averageMismatches+=totalMismatches/totalSequencesAlignment;
		}

		// Prints the start position and fraction of bins with more than 10 read ends where over
		// 10% were abnormal. For example, bin 3 with 20 ends and 3 abnormal prints "90 0.15".
		for(int i=0;i<abnormal.length;i++) {
			if(total[i]>10) {
				double abnormalPercentage = (double)abnormal[i]/total[i];
				if( abnormalPercentage>0.1) {
					System.out.println((i*binSize) + " "+abnormalPercentage);
				}
			}
		}
	}

	/**
	 * The position must be within half a read length. For a 100-base read starting at 1000, a
	 * claimed 1040 is off by 40, which is under 50, so it counts as correct.
	 */
	private boolean isReadPositionCorrect(SAMRecord read, int position) {
		return Math.abs(read.getStart()-position) < read.getReadLength()*0.5;
	}

	//simulated reads carry their origin in the read name, e.g. GNGS_<reference>:<position>_..._...
	private boolean handleSimulated(SAMRecord read,String reference) {
		// Only primary reads whose name splits into exactly 4 parts on '_' and a coordinate of 2
		// parts on ':' are checked. The reference is compared case-insensitively, and misplaced
		// reads with mapping quality 0 count as duplicates. getRecordScore ignores the return
		// value.
		boolean mismatch=false;
		if(read.getReadName().startsWith("GNGS") && !read.getNotPrimaryAlignmentFlag()) {
			String[] parts = read.getReadName().split("_");
			if(parts.length==4) {
				String coord = parts[1];
				parts = coord.split(":");
				if(parts.length==2) {
					if(parts[0].equalsIgnoreCase(reference)) {
						int pos = Utils.parseInt(parts[1], Integer.MIN_VALUE);
						if(isReadPositionCorrect(read, pos))
							simulatedMatch++;
						else {
							if(read.getMappingQuality()==0)
								duplicateMismatch++;
							else
								simulatedMisMatch++;
							mismatch=true;
						}
					}
					else {
						if(read.getMappingQuality()==0)
							duplicateMismatch++;
						else
							simulatedMisMatch++;
						mismatch=true;
					}
				}

			}
		}
		// Reads not flagged as misplaced and with mapping quality above 0 are written as FASTQ,
		// but only while writer is set.
		if(!mismatch && writer!=null && read.getMappingQuality()>0) {
			FastqRecord record = new FastqRecord();
			record.setHeader(read.getReadName());
			record.setRead(read.getReadString());

			byte[] qual = record.getQualityRaw();
			// When the record has no quality bytes, random qualities of the read's length are
			// used.
			if(qual==null)
				qual=GeneratorTools.getRandomQuality(read.getReadString().length());
			record.setQuality(qual);
			try {
				writer.write(record);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return mismatch;
	}

	/**
	 * Returns null when SequenceBAM.convertRecord gives null, and calculateStatistics then leaves
	 * the read out.
	 */
	private SequenceScore getRecordScore(SAMRecord record, FastaRandomAccess fasta,String referenceName) {
		AlignedRead read = SequenceBAM.convertRecord(record,false, true, false, false, false, false, false);
		if(read!=null) {
			handleSimulated(record,referenceName);

			//skipped
			int skipped = read.getMappedStart()-read.getStart();
			skipped+=read.getStop()-read.getMappedStop();

			//insertions
			int insertions = read.getInsertsGrouped();
			// Gap extensions are however many bases getInserts exceeds getInsertsGrouped by.
			int insertExtensions = read.getInserts()-insertions;
			//deletions
			String bases = new String(read.getAlignedSequenceArray());
			boolean deletion = false;
			int deletions = 0, deletionExtensions=0;

			//load reference section
			int refStart = read.getMappedStart();
			// The stretch runs 2 past the mapped stop. If getSequence returns null, the region is
			// loaded and fetched again.
			int refStop = read.getMappedStop()+2;
			String reference = fasta.getSequence(refStart, refStop);
			if(reference==null) {
				fasta.loadRegion(refStart, refStop);
				reference = fasta.getSequence(refStart, refStop);
			}

			int refIndex=0;
			int matches = 0;
			int mismatches=0;
			// Walks the aligned sequence without the clipped ends. refIndex moves forward on every
			// position, including '-' and ' '. For example, "AC--G" gives one deletion and one
			// deletion extension.
			for(int i=read.getMappedStart()-read.getStart();i<bases.length()-(read.getStop()-read.getMappedStop());i++) {
				if(bases.charAt(i)=='-') {
					if(deletion) {
						deletionExtensions++;
					}
					else {
						deletions++;
					}
					deletion = true;
				}
				else if(bases.charAt(i)!=' '){
					deletion=false;
					if(reference.charAt(refIndex)==bases.charAt(i))
						matches++;
					else
						mismatches++;
				}
				refIndex++;
			}

			//calculate local score
			int score = (skipped*SKIP_SCORE) +(insertions*INDEL_START_SCORE)+(insertExtensions*INDEL_EXTENSION_SCORE) +(deletions*INDEL_START_SCORE)  + (deletionExtensions*INDEL_EXTENSION_SCORE)  + (matches*MATCH_SCORE) + (mismatches*MISMATCH_SCORE);


			// Example: 95 matches, 2 mismatches and 3 clipped bases give 285 - 6 - 3 = 276. The
			// mismatches field also adds insertions and deletions.
			SequenceScore scoreContainer = new SequenceScore();
			scoreContainer.score=score;
			scoreContainer.skipped = skipped;
			scoreContainer.matches=matches;
			scoreContainer.mismatches = insertions+insertExtensions+deletionExtensions+deletions+mismatches;

			scoreContainer.skippedLeft = (read.getMappedStart()-read.getStart());
			scoreContainer.skippedRight = (read.getStop()-read.getMappedStop());

			return scoreContainer;
		}
		return null;
	}

	@Override
	public String getName() {
		return "Alignment statistics";
	}

	public int getTotalSequences() {
		return totalSequences;
	}

	public double getMinScore() {
		return minScore;
	}

	public double getMaxScore() {
		return maxScore;
	}

	public double getAverageScore() {
		return averageScore;
	}

	public int getPaired() {
		return paired;
	}

	public int getPairedSameChr() {
		return pairedSameChr;
	}

	public int getPairedDistance() {
		return pairedDistance;
	}

	public int[] getScoreCount() {
		return scoreCount;
	}

	public int getUnderScoreCount() {
		return underScoreCount;
	}


	public double getSkippedPercentage() {
		return skippedPercentage;
	}

	public double getAverageMatches() {
		return averageMatches;
	}

	public double getAverageMismatches() {
		return averageMismatches;
	}

	/**
	 * Adds up the histogram until the running count exceeds level, then returns the bin one below
	 * that bin as a fraction. If bin 0 is reached, the result is -0.001. underScoreCount is not
	 * included, and 1.0 is returned if level is never exceeded.
	 */
	private double getScoreQuartile(double level) {
		int left=0;
		for(int i=0;i<scoreCount.length;i++) {
			left+=scoreCount[i];
			if(left>level) {
				return ((double)i-1.0) / (scoreCount.length-1.0);
			}
		}
		return 1.0;
	}

	public double getMedianScore() {
		// Integer division: 7 sequences give level 3.
		return getScoreQuartile(totalSequences/2);
	}

	public double getSecondQuartile() {
		return getScoreQuartile(totalSequences/4);
	}

	public double getThirdQuartile() {
		// Dividing first truncates: 7 sequences give 3*(7/4) = 3.
		return getScoreQuartile(3*(totalSequences/4));
	}

	public int getMinimalScoreLocation() {
		return minimumScoreLocation;
	}

	public int getSimulatedMatch() {
		return simulatedMatch;
	}

	public int getSimulatedMismatch() {
		return simulatedMisMatch;
	}

	public int getDuplicatedMismatches() {
		return duplicateMismatch;
	}

	public int getDuplicateAlignments() {
		return totalDuplicateAlignments;
	}

	@Override
	public String getContextName() {
		// Uses the name of the patient common to all the alignments, or an empty string when there
		// is none.
		Patient common = ReferenceAlignment.getCommonPatient(alignments);
		if(common!=null)
			return common.getName();
		return "";
	}

}
