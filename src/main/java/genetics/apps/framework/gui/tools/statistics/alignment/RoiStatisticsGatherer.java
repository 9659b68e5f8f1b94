/*
 * Computes read-coverage statistics over regions of interest as a background job, both per RoI and
 * per subregion. runJob walks the usable RoI sources in order. For each source,
 * calculateRoIStatistics matches every region to alignments on its chromosome, makes sure each
 * alignment has a coverage file, and reads per-base coverage through random-access readers cached
 * by alignment id. For each subregion and each RoI it keeps an integer average, a median and, for
 * every level in MIN_COVERAGE_LEVELS, the fraction of counted bases at or above that level.
 * Subregion results sit in parallel lists sharing one flat index, which the getters read after the
 * job has run.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.apps.framework.data.external.coverage.CoverageCalculatorPlugin;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.algos.statistics.BasicStats;
import genetics.lib.data.binaryamount.BinaryAmountFactory;
import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.data.reference.fasta.FastaSequential;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Utils;
import genetics.lib.tools.coverage.TranscriptCoverage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates the statistics for a specific roi
 *   
 */
public class RoiStatisticsGatherer extends AbstractJob {

	private final List<ReferenceAlignment> alignments;
	private final RegionsOfInterest rois;

	/**
	 * Indexed by usable-region position, as are roiAverage, roiMedian and minRoICoverages.
	 */
	private final String[] roiNames;
	private final int[] roiAverage;
	private final int[] roiMedian;

	/**
	 * One row per RoI and one fraction per coverage level; each row is allocated when that RoI is
	 * calculated.
	 */
	private final double[][] minRoICoverages;

	/**
	 * The five subregion lists are appended in the same order, so one index addresses the same
	 * subregion in each; roiSubregionRoiIndex maps that index back to its RoI position.
	 */
	private final List<DetailRegion> roiSubregion=new ArrayList<DetailRegion>();
	private final List<Integer> roiSubregionRoiIndex=new ArrayList<Integer>();

	private final List<Integer> roiSubregionAverage=new ArrayList<Integer>();
	private final List<Integer> roiSubregionMedian=new ArrayList<Integer>();

	private final List<double[]> roiSubregionsCoverages=new ArrayList<double[]>();

	/**
	 * Sequence length per reference+chromosome-name key, so each FASTA is opened only once.
	 */
	private final Map<String,Integer> fastaLengthCache=new HashMap<String, Integer>();

	/**
	 * Ids of alignments whose coverage file was found non-empty, so the check is not repeated.
	 */
	private final Set<String> coverageValidCache=new HashSet<String>();	

	/**
	 * One open reader per alignment id, kept across all RoIs and closed at the end of runJob.
	 */
	private final Map<String,BinaryRandomAccess> randomAccessCache=new HashMap<String,BinaryRandomAccess>();

	public RoiStatisticsGatherer(List<ReferenceAlignment> alignments,RegionsOfInterest rois){
		this.alignments=alignments;
		this.rois=rois;
		roiNames=new String[rois.getUsableRegions()];
		for (int i=0;i<roiNames.length;i++){
			Pair<Integer,Integer> index=rois.getIndexForUsableRegion(i);
			roiNames[i]=rois.getSourceName(index.a,index.b);
		}
		roiAverage=new int[roiNames.length];
		roiMedian=new int[roiNames.length];
		minRoICoverages=new double[roiNames.length][];
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	/**
	 * Get all the alignments for an roi
	 * @param region the roi region
	 * @return a List of possible alignments
	 * @throws IOException if sth goes wrong
	 */

	private List<ReferenceAlignment> getAlignmentForRoI(RegionOfInterest<? extends Region> region) throws IOException{
		List<ReferenceAlignment> alignmentsList=new ArrayList<ReferenceAlignment>();
		for (ReferenceAlignment alignment:alignments){
			Chromosome chrRegion = region.getChromosome(); 
			Chromosome chrAln = alignment.getReferenceChromosome();
			if (! chrAln.equals(chrRegion)){continue;}
			// An alignment with offset 0 is accepted without the window check, and the search
			// stops there, so later alignments on the same chromosome are not considered.
			if (alignment.getReferenceOffset()==0){
				alignmentsList.add(alignment);
				break;
			}
			//this is a bit unprecise
			String key=alignment.getReference()+alignment.getReferenceChromosomeName();
			if(!fastaLengthCache.containsKey(key)){
				FastaSequential fasta=new FastaSequential(alignment.getReference(), alignment.getReferenceChromosomeName(),alignment.getReferenceGene());
				fastaLengthCache.put(key, fasta.getLength());
				fasta.close();
			}
			int fastaLength=fastaLengthCache.get(key);
			// The window is the reference span widened by 1000 bases on each side. E.g. offset
			// 50000 and length 2000 give 49000..53000, and this window must overlap the region.
			if (new Region(alignment.getReferenceOffset()-1000, alignment.getReferenceOffset()+fastaLength+1000).isOverlapping(region)){
				alignmentsList.add(alignment);
			}

		}
		return alignmentsList;
	}

	@Override
	public void runJob() {
		setProgress(0);
		boolean error=false;
		int useableRegions=rois.getUsableRegions();		
		for (int i=0;i<useableRegions &&!error;i++){
			// Progress is the share of sources done, e.g. source 3 of 12 gives 25.
			setProgress((int)(((double)i/useableRegions)*100));
			Pair<Integer, Integer> index=rois.getIndexForUsableRegion(i);
			List<RegionOfInterest<? extends Region>> regions=rois.getFileContent(index.a, index.b);
			try {
				calculateRoIStatistics(regions,i,rois.getSourceGeneId(index.a, index.b),rois.getSourceTranscriptId(index.a, index.b));
			} catch (IOException e) {
				Utils.logException(e);
				failed("<html>Could not load file: <br>"+e.getMessage()+"</html>");
				// The first failing source stops the loop; readers are still closed, but finished
				// is not called.
				error=true;
			}			
		}
		//close readers
		for (BinaryRandomAccess reader:randomAccessCache.values()){
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error){return;}
		finished();		
	}

	/**
	 * Calculates all subregion stats for one RoI
	 * @param regions
	 * @param index
	 * @param geneName
	 * @param transcriptID
	 * @throws IOException
	 */
	private void calculateRoIStatistics( List<RegionOfInterest<? extends Region>> regions,int index,String geneName,String transcriptID) throws IOException{
		//Global stuff
		long total=0;
		BasicStats stats=new BasicStats(0, 5000);
		int length=0;
		int[] minCoverageCount=new int[TranscriptCoverage.MIN_COVERAGE_LEVELS.length];
		minRoICoverages[index]=new double[minCoverageCount.length];
		
		//Subregion stuff
		int totalSubregions=0;
		for(RegionOfInterest<? extends Region> region:regions){
			// Subregions of all regions in this source share one flat numbering, and baseRoIIndex
			// below shifts each region's local index into it.
			totalSubregions+=region.getSubregionCount();
		}
		BasicStats[] statsSubRegion=new BasicStats[totalSubregions];
		for (int i=0;i<statsSubRegion.length;i++){
			statsSubRegion[i]=new BasicStats(0, 5000);
		}
		long[] totals=new long[totalSubregions];
		int[] lengths=new int[totalSubregions];
		int[][] coverages=new int[totalSubregions][TranscriptCoverage.MIN_COVERAGE_LEVELS.length];

		for(RegionOfInterest<? extends Region> region:regions){
			for(int i=0;i<region.getSubregionCount();i++){
				Region subRegion=region.getSubregion(i);
				roiSubregion.add(new DetailRegion(subRegion.getStart(), subRegion.getStop(),subRegion.getName(),region.getChromosome(),geneName,transcriptID));
				roiSubregionRoiIndex.add(index);
			}
		}

		int baseRoIIndex=0;
		for(RegionOfInterest<? extends Region> region:regions){
			List<ReferenceAlignment> alignments=getAlignmentForRoI(region);
			for (ReferenceAlignment alignment:alignments){
				if (alignment==null){continue;}
				//Ensure coverage
				if (!coverageValidCache.contains(alignment.getId())){
					// If the coverage path is empty or names an empty file, coverage is computed
					// synchronously for this one alignment; the id is cached only if a non-empty
					// file exists afterwards.
					if (alignment.getCoverage().isEmpty()|| new File(alignment.getCoverage()).length()==0){
						List<ReferenceAlignment> temp=new ArrayList<ReferenceAlignment>();
						temp.add(alignment);
						CoverageCalculatorPlugin coverageCalculator=new CoverageCalculatorPlugin(temp, new ArrayList<>());
						coverageCalculator.runJob();
					}
					if (!alignment.getCoverage().isEmpty()&& new File(alignment.getCoverage()).length()>0){
						coverageValidCache.add(alignment.getId());
					}
				}

				if (!randomAccessCache.containsKey(alignment.getId())){
					BinaryRandomAccess reader=BinaryAmountFactory.createRandomAccessReader(alignment.getCoverage(), alignment.getReferenceOffset());
					randomAccessCache.put(alignment.getId(), reader);
				}
				BinaryRandomAccess reader=randomAccessCache.get(alignment.getId());
				int[] coverage;
				// The span covered by the coverage data runs from the offset over the reader's
				// length.
				Region alignmentRegion=new Region(alignment.getReferenceOffset(), (int)(alignment.getReferenceOffset()+reader.getLength()));
		
				for(int i=0;i<region.getSubregionCount();i++){
					Region subRegion=region.getSubregion(i);
					if (alignmentRegion.isOverlapping(subRegion)){
						// Inclusive length, e.g. start 100 and stop 199 give 100. The whole
						// subregion is counted once it overlaps, and counted again for every
						// further overlapping alignment.
						int regionLength=subRegion.getStop()-Math.max(0,subRegion.getStart())+1;
						length+=regionLength;
						lengths[baseRoIIndex+i]+=regionLength;
						try {
							int start=subRegion.getStart();
							int end=start+regionLength;
							while (start<end){
								// Coverage is read in chunks of at most 10000 bases, e.g. 25000
								// bases are read as 10000, 10000 and 5000.
								int queryLength=Math.min(end-start, 10000);
								coverage=reader.getRegion(start, queryLength);
								for (int v:coverage){
									total+=v;
									stats.addValue(v);

									totals[baseRoIIndex+i]+=v;
									statsSubRegion[baseRoIIndex+i].addValue(v);

									for (int level=0;level<TranscriptCoverage.MIN_COVERAGE_LEVELS.length;level++){
										int temp=TranscriptCoverage.MIN_COVERAGE_LEVELS[level];
										// A base counts toward every level whose threshold it
										// reaches.
										if (v>= temp){
											minCoverageCount[level]++;
											coverages[baseRoIIndex+i][level]++;
										}
									}

								}
								start+=queryLength;
							}
						} catch (IOException e) {
							// A read error is only logged; the subregion's length was already
							// added, so the unread bases still count in the denominator.
							Utils.logException(e);
						}
					}
				}
			}	 	
			// Advanced for every region, including one with no matching alignments, so flat
			// indices stay in step with the lists filled above.
			baseRoIIndex+=region.getSubregionCount();
		}
		//Calculate and set stats for subregions
		for (int i=0;i<totals.length;i++){
			double[] coveragetemp=new double[TranscriptCoverage.MIN_COVERAGE_LEVELS.length];
			// Averages and fractions divide by counted bases, e.g. 80 of 100 bases at a level give
			// 0.8. A subregion with no counted bases gets 0 for all values.
			if (lengths[i]>0){
				roiSubregionAverage.add((int)(totals[i]/lengths[i]));
				for(int loop=0;loop<coveragetemp.length;loop++){
					coveragetemp[loop]=((double)coverages[i][loop]/lengths[i]);
				}
				roiSubregionMedian.add((int)statsSubRegion[i].getMedian());
			}else{
				roiSubregionAverage.add(0);
				roiSubregionMedian.add(0);
			}
			roiSubregionsCoverages.add(coveragetemp);
		}
		//Calculate and set stats for roi
		if (length>0){
			for (int level=0;level<minCoverageCount.length;level++){
				minRoICoverages[index][level]=((double)minCoverageCount[level]/length);
			}
			roiAverage[index]=(int)(total/length);
			roiMedian[index]=(int)stats.getMedian();
		}else{
			roiAverage[index]=0;
			roiMedian[index]=0;
		}
	}

	@Override
	public String getName() {		
		return "RoI statistics gatherer";
	}


	public String[] getRoINames() {
		return roiNames;
	}


	public int[] getAverages() {
		return roiAverage;
	}


	public int[] getMedians() {

		return roiMedian;
	}


	public double[][] getMinCoverageLevels() {
		return minRoICoverages;
	}


	public int getRoiSubregions() {		
		return roiSubregion.size();
	}

	public String getSubRegionRoiName(int subregionIndex){
		// Maps a flat subregion index to its RoI position, then to that RoI's name.
		return getRoINames()[roiSubregionRoiIndex.get(subregionIndex)];
	}

	public DetailRegion getRoISubregion(int index){
		return roiSubregion.get(index);
	}

	public Chromosome getSubregionChromosome(int index){
		return roiSubregion.get(index).getChromosome();
	}

	public int getRoiSubregionAverage(int index){
		return roiSubregionAverage.get(index);
	}
	public int getRoiSubregionMedian(int index){
		return roiSubregionMedian.get(index);
	}

	public double getRoiSubRegionMinCoverage(int index,int level){
		return roiSubregionsCoverages.get(index)[level];
	}

	@Override
	public String getContextName() {
		// Uses the name of the patient found by getCommonPatient, or an empty name when there is
		// none.
		Patient common=ReferenceAlignment.getCommonPatient(alignments);
		if (common!=null){
			return common.getName();
		}else{
			return "";
		}
	}

}
