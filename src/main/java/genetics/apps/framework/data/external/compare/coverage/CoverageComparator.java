package genetics.apps.framework.data.external.compare.coverage;

import genetics.apps.framework.data.external.compare.CoverageComparatorPlugin;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.algos.rna.Transcriptomics;
import genetics.lib.data.binaryamount.BinaryAmountFactory;
import genetics.lib.data.binaryamount.interfaces.BinaryRandomAccess;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.roi.ROITools;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.RandomGeneratorFactory;
import org.apache.commons.math3.stat.inference.TTest;

/**
 * Class for comparing various coverage samples with each other to find significant differences. 
 */
public class CoverageComparator {

	private static final int REGION_SIZE= 20000;
	/**
	 * Largest p-value still counted as a difference.
	 */
	private static final double MIN_PVALUE= 0.1;
	private static final int MAX_COVERAGE_MULTIPLIER = 200;
	private static final double MIN_COVERAGE= 10.0;

	public static enum Normalizer {
		Median("Median coverage"),
		Average("Average coverage"),
		Reads("Library size");

		private String name;

		Normalizer(String n) {
			name= n;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	};

	private List<ReferenceAlignment> references;
	private List<ReferenceAlignment> others;

	private List<List<CoverageRegion>> differences;

	private final CoverageComparatorPlugin parent;
	private final RegionsOfInterest    rois;

	private int  minLength= 10;
	private double minDifference= 2;
	private Genes  genes= null;
	private boolean merge= false;

	private Normalizer normalize= Normalizer.Median;
	/**
	 * Passed to every TDistribution so none builds its own generator. Cumulative probabilities do
	 * not draw from it.
	 */
	private final RandomGenerator rngCache= RandomGeneratorFactory
			.createRandomGenerator(new Random());

	private Chromosome chromosome= Chromosome.FAKE_CHROMOSOME;
	private boolean onlyROI= false;
	private boolean subRegions= true;

	/**
	 * Class for a difference region.
	 */
	private static class DifferenceRegion {
		/**
		 * regionStart of -1 marks a region that has not started. diffRef and diffOther are sums of
		 * group means over the region, and references and others are per-sample sums.
		 */
		public int regionStart= -1;
		public double diffRef= -1;
		public double diffOther= -1;
		public double[] references;
		public double[] others;
		public boolean multiplication= false;
		public double maxDiff= 0;
		public double minDiff= Double.MAX_VALUE;
	}

	/**
	 * Helper class for storing necessary information about a reference
	 */
	private static class Value {
		public double[] values;
		public double mean;
		public double varianceSquared;
	}

	/**
	 * Create a comparison object without a parent or regions of interest.
	 */
	public CoverageComparator() {
		this(null, null);
	}

	/**
	 * Create a comparison object.
	 * 
	 * @param parent
	 *            containing GUI component that is handling the interaction with the user (or null if not used)
	 * @param rois
	 *            Regions of interest to find differences only in these regions
	 */
	public CoverageComparator(CoverageComparatorPlugin parent,
			RegionsOfInterest rois) {
		this.parent= parent;
		this.rois= rois;
	}

	/**
	 * Create all the readers for the input file names
	 * 
	 * @param alignments
	 *            list of reference alignments
	 * @return list of binary readers that can be used for looking up coverage
	 * @throws IOException
	 */
	private static List<BinaryRandomAccess> createReaders(
			List<ReferenceAlignment> alignments) throws IOException {

		List<BinaryRandomAccess> readers= new ArrayList<BinaryRandomAccess>();

		for (ReferenceAlignment alignment : alignments) {
			// check the path
			if (alignment.getCoverage().isEmpty()
					|| (!new File(alignment.getCoverage()).exists())) {
				throw new InvalidParameterException("Alignment "
						+ alignment.getName() + " doesn't have coverage");
			}

			BinaryRandomAccess reader= BinaryAmountFactory
					.createRandomAccessReader(alignment.getCoverage(),
							alignment.getReferenceOffset());

			readers.add(reader);
		}

		return readers;
	}

	/**
	 * Get the normalized values of a region.
	 * 
	 * @param readers
	 * @param baseLines
	 * @param start
	 * @param length
	 * @return
	 */
	private Value[] getValues(List<BinaryRandomAccess> readers,
			List<Double> baseLines, int start, int length) throws IOException {
		int[][] rawData= new int[readers.size()][length];

		for (int i= 0; i < readers.size(); i++) {
			rawData[i]= readers.get(i).getRegion(start, length);
		}

		double[][] normalized= new double[readers.size()][length];

		for (int i= 0; i < normalized.length; i++) {
			double baseLine= baseLines.get(i);
			double[] norm= normalized[i];
			int[] raw= rawData[i];

			for (int loop= 0; loop < length; loop++) {
				// Each baseline is the sample's statistic divided by the pooled mean. For example,
				// medians 30 and 60 give a mean of 45 and baselines 0.667 and 1.333, so a raw 30
				// in the first sample and a raw 60 in the second both become 45.
				norm[loop]= raw[loop] / baseLine;
			}
		}

		Value analyzed[]= new Value[length];

		for (int i= 0; i < length; i++) {
			Value value= new Value();
			double[] values;

			if (normalized.length > 0) {
				double total= 0;
				values= new double[normalized.length];

				for (int loop= 0; loop < normalized.length; loop++) {
					double temp= normalized[loop][i];
					values[loop]= temp;
					total+= temp;
				}

				double average= total / values.length;
				double var= Transcriptomics.getStandardDeviationSquared(values, average);

				value.values= values;
				value.mean= average;
				value.varianceSquared= var;
			} else {
				value.mean= normalized[0][i];
				value.values= new double[] { value.mean };
				value.varianceSquared= 0;
			}

			analyzed[i]= value;
		}

		return analyzed;
	}

	/**
	 * Get the shortest reader length
	 * 
	 * @param referenceReaders
	 * @return
	 */
	private long getLength(List<BinaryRandomAccess> referenceReaders) {
		// An empty list yields Long.MAX_VALUE.
		long shortest= Long.MAX_VALUE;

		for (BinaryRandomAccess reader : referenceReaders) {
			long value= reader.getLength();
			shortest= Math.min(shortest, value);
		}

		return shortest;
	}

	/**
	 * Calculate the baselines for the coverage.
	 * 
	 * @param reference
	 * @return
	 */
	private List<Double> getBaselines(boolean reference) {
		List<ReferenceAlignment> alignments= (reference ? references : others);
		List<Double> baseLines= new ArrayList<Double>();

		// calculate the normalized values for comparison
		int[] values= new int[references.size() + others.size()];
		// first add all the reference alignments
		List<ReferenceAlignment> all= new ArrayList<ReferenceAlignment>(
				references);

		// then add all the alternative alignments
		all.addAll(others);

		int index= 0;

		for (ReferenceAlignment alignment : all) {
			switch (normalize) {
				case Reads:
					// The read count is narrowed to int for the pooled mean only. The multiplier
					// below uses the full count.
					values[index++]= (int) alignment.getRawAlignment()
							.getTotalReadCount();
					break;

				case Average:
					values[index++]= alignment.getRawAlignment()
							.getAverageCoverage();
					break;

				case Median:
					values[index++]= alignment.getRawAlignment()
							.getMedianCoverage();
					break;
			}
		}
		
		index = 0;
		double normValue= 0;

		for (int v : values) {
			normValue+= v;
		}
		normValue/= values.length;

		for (ReferenceAlignment alignment : alignments) {
			double multiplier= 0;
			
			switch (normalize) {
				case Reads:
					multiplier= (double) alignment.getRawAlignment()
							.getTotalReadCount() / normValue;
					break;

				case Average:
					multiplier= alignment.getRawAlignment()
							.getAverageCoverage() / normValue;
					break;

				case Median:
					multiplier= alignment.getRawAlignment()
							.getMedianCoverage() / normValue;
					break;
				default:
					throw new InvalidParameterException("Selected normalized not implemented");
			}
			baseLines.add(multiplier);
		}

		return baseLines;
	}

	public List<List<CoverageRegion>> getResults() {
		return differences;
	}

	/**
	 * Compare a sub region of the given reference names.
	 * 
	 * @param referenceReaders
	 * @param otherReaders
	 * @param referenceBaseLines
	 * @param otherBaseLines
	 * @param start
	 * @param end
	 * @throws IOException
	 */
	private void compareSubRegion(List<BinaryRandomAccess> referenceReaders,
			List<BinaryRandomAccess> otherReaders,
			List<Double> referenceBaseLines, List<Double> otherBaseLines,
			int start, long end) throws IOException {
		// With merge, all other samples are pooled and compared as one group, so there is a single
		// tracker. Otherwise there is one tracker per other sample, indexed like others.
		DifferenceRegion[] tempRegions= new DifferenceRegion[merge ? 1
				: others.size()];
		
		DifferenceRegion[] completeRegion= new DifferenceRegion[merge ? 1
				: others.size()];
		
		for (int i= 0; i < tempRegions.length; i++) {
			tempRegions[i]= new DifferenceRegion();
			completeRegion[i]= new DifferenceRegion();
		}

		List<List<CoverageRegion>> differences= new ArrayList<List<CoverageRegion>>();

		for (int i= 0; i < tempRegions.length; i++) {
			differences.add(new ArrayList<CoverageRegion>());
		}

		// Coverage is read in blocks of REGION_SIZE positions. tempRegions and completeRegion
		// persist across blocks, so a region may span block boundaries.
		for (int index= start; index < end; index+= REGION_SIZE) {
			int regionLength= (int) Math.min(REGION_SIZE, end - index);

			Value referenceValues[]= getValues(referenceReaders,
					referenceBaseLines, index, regionLength);

			Value otherValues[][]= new Value[merge ? 1 : others.size()][];

			if (merge) {
				otherValues[0]= getValues(otherReaders, otherBaseLines, index,
						regionLength);
			} else {
				for (int i= 0; i < others.size(); i++) {
					otherValues[i]= getValues(
							Arrays.asList(otherReaders.get(i)),
							Arrays.asList(otherBaseLines.get(i)), index,
							regionLength);
				}
			}

			for (int i= 0; i < regionLength; i++) {
				for (int loop= 0; loop < otherValues.length; loop++) {
					Value ref= referenceValues[i];
					Value other= otherValues[loop][i];
					
					// first accumulate the complete region
					if (onlyROI) {
						DifferenceRegion region= completeRegion[loop];
						
						if (region.regionStart == -1) {
							region.regionStart= index + i;
							region.diffRef= 0;
							region.diffOther= 0;							
							// The direction is fixed here. maxDiff records the most extreme ratio
							// and minDiff the least extreme one: for a gain these are the largest
							// and smallest ratio above 1, for a loss the smallest and largest
							// below 1. This is why minDiff starts at MAX_VALUE for a gain and at 0
							// for a loss.
							region.multiplication= ref.mean < other.mean;
							region.maxDiff= 1;
							region.minDiff= (region.multiplication ? Double.MAX_VALUE : 0);
							
							region.references= new double[ref.values.length];
							region.others= new double[other.values.length];
						}

						region.diffRef+= ref.mean;
						region.diffOther+= other.mean;

						for (int j= 0; j < ref.values.length; j++) {
							region.references[j]+= ref.values[j];
						}

						for (int j= 0; j < other.values.length; j++) {
							region.others[j]+= other.values[j];
						}

						double diff= 0;

						// A zero reference mean counts as an infinite gain and a zero other mean
						// as a total loss, so the ratio never divides by zero.
						if (ref.mean == 0) {
							diff= Double.POSITIVE_INFINITY;
						} else if (other.mean == 0) {
							diff= 0;
						} else {
							diff= other.mean / ref.mean;
						}

						if (diff > 1) {
							if (diff > region.maxDiff) {
								region.maxDiff= diff;
							}

							if (diff < region.minDiff) {
								region.minDiff= diff;
							}
						} else {
							if (diff < region.maxDiff) {
								region.maxDiff= diff;
							}

							if (diff > region.minDiff) {
								region.minDiff= diff;
							}
						}
					}
					
					// then check regions if selected
					
					if (subRegions || !onlyROI) {
						DifferenceRegion region= tempRegions[loop];
	
						boolean isDifferent= false;
						
						if (merge) {
							isDifferent= isDifferent(ref, other, references.size(), otherReaders.size());
						} else {
							isDifferent= isDifferent(ref, other, references.size(), 1);
						}
						
						// check if we are amplifying (or compressing) the region
						// either the region is the same as the last one (still in the middle of a difference or the difference is different)
						// if it's different then move on and check what we got out of the current region and add it to the output
						if (isDifferent
								&& (index + i + 1 < end)
								&& (region.regionStart == -1 || (ref.mean < other.mean) == region.multiplication)) {
							// first time
							if (region.regionStart == -1) {
								region.regionStart= index + i;
								region.diffRef= 0;
								region.diffOther= 0;
								
								region.multiplication= ref.mean < other.mean;
								region.maxDiff= 1;
								region.minDiff= (region.multiplication ? Double.MAX_VALUE : 0);
								
								region.references= new double[ref.values.length];
								region.others= new double[other.values.length];
							}
		
							region.diffRef+= ref.mean;
							region.diffOther+= other.mean;
		
							for (int j= 0; j < ref.values.length; j++) {
								region.references[j]+= ref.values[j];
							}
		
							for (int j= 0; j < other.values.length; j++) {
								region.others[j]+= other.values[j];
							}
		
							double diff= 0;
		
							if (ref.mean == 0) {
								diff= Double.POSITIVE_INFINITY;
							} else if (other.mean == 0) {
								diff= 0;
							} else {
								diff= other.mean / ref.mean;
							}
		
							if (diff > 1) {
								if (diff > region.maxDiff) {
									region.maxDiff= diff;
								}
		
								if (diff < region.minDiff) {
									region.minDiff= diff;
								}
							} else {
								if (diff < region.maxDiff) {
									region.maxDiff= diff;
								}
		
								if (diff > region.minDiff) {
									region.minDiff= diff;
								}
							}
						}
						// different difference, check what it was
						else {
							int regionLength2= index + i - region.regionStart;
		
							/*
							 * check that the region is long enough or that it
							 * spans the whole sub region while still different
							 */
		
							if ((regionLength2 >= minLength) || ((regionLength2 >= end - start - 1) && isDifferent)) {
								/*
								 * we have identified a difference that might be
								 * important.
								 */
		
								if (region.regionStart != -1) {
									CoverageRegion difference= new CoverageRegion(
											chromosome, region.regionStart,
											index + i);
		
									if (region.diffRef > 0) {
										difference.setDifference(region.diffOther / region.diffRef);
									} else {
										difference.setDifference(Double.POSITIVE_INFINITY);
									}
		
									difference.setMaxDifference(region.maxDiff);
									difference.setMinDifference(region.minDiff);
									
									double diff= 0;
									
									// This is the same relative measure as in isDifferent, applied
									// to sums over the region. The length cancels, so it equals
									// the measure on the average means.
									if (region.diffOther == 0 || region.diffRef == 0) {
										diff= Double.POSITIVE_INFINITY;
									} else {
										diff= Math.abs(region.diffOther - region.diffRef) / Math.min(region.diffOther, region.diffRef);
									}
									
									if (diff >= minDifference) {
										annotateCNV(start, end, difference);
										calculatePValues(region, difference);
										difference.setAverageCoverageReference(region.diffRef / regionLength2);
										difference.setAverageCoverageOther(region.diffOther / regionLength2);
										difference.setFoldChange((region.diffOther - region.diffRef) / region.diffRef);
		
										differences.get(loop).add(difference);
									}
								}
							}
		
							// reset the region
							tempRegions[loop]= new DifferenceRegion();
						}
					}
				}
			}
		}
		
		// check the region if one was needed
		
		if (onlyROI) {
			for (int loop= 0; loop < (merge ? 1 : others.size()); loop++) {
				// only check the region if it was not yet annotated
				
				if (differences.get(loop).size() == 0) {
					DifferenceRegion region= completeRegion[loop];
					
					// end was passed as stop + 1, so end - 1 restores the inclusive stop.
					CoverageRegion difference= new CoverageRegion(
							chromosome, start, (int) end - 1);
					
					// The region is skipped only when the average coverage on both sides is below
					// MIN_COVERAGE.
					if ((region.diffRef / difference.getLength() < MIN_COVERAGE) &&
						(region.diffOther / difference.getLength() < MIN_COVERAGE)) {

						// both coverages below the minimum
						// skip this element
						continue;
					}
					
					if (region.diffRef > 0) {
						difference.setDifference(region.diffOther / region.diffRef);
					} else {
						difference.setDifference(Double.POSITIVE_INFINITY);
					}
					
					difference.setMaxDifference(region.maxDiff);
					difference.setMinDifference(region.minDiff);
					
					double diff= 0;
					
					if (region.diffOther == 0 || region.diffRef == 0) {
						diff= Double.POSITIVE_INFINITY;
					} else {
						diff= Math.abs(region.diffOther - region.diffRef) / Math.min(region.diffOther, region.diffRef);
					}
					
					if (diff >= minDifference) {
						annotateCNV(start, end, difference);
						calculatePValues(region, difference);
						difference.setAverageCoverageReference(region.diffRef / difference.getLength());
						difference.setAverageCoverageOther(region.diffOther / difference.getLength());
						difference.setFoldChange((region.diffOther - region.diffRef) / region.diffRef);
						differences.get(loop).add(difference);
					}
				}
			}
		}

		// The field list grows lazily because compare() starts it empty and calls this once per
		// merged region.
		for (int i= 0; i < tempRegions.length; i++) {
			if (this.differences.size() <= i) {
				this.differences.add(new ArrayList<CoverageRegion>());
			}

			this.differences.get(i).addAll(differences.get(i));
		}
	}
	
	/**
	 * Calculate the P-values (if possible) for the given region
	 */
	public void calculatePValues(DifferenceRegion region, CoverageRegion difference) {
        // references and others hold one summed value per sample, so a two-sample test needs at
        // least two samples per side. If both sides have a single sample the p-value is NaN.
        // Otherwise the single sample is tested against the mean and variance of the group.
        if (region.references.length > 1 && region.others.length > 1) {
			// multiple values / multiple values test

			// we have more than one reader for reference and subject
			// do a Student's T Test on them

			TTest ttest= new TTest();

			// The commons-math TTest two-array form returns the two-sided p-value of the
			// unequal-variance test.
			difference.setpValue(ttest.tTest(region.references, region.others));
		} else if (region.references.length <= 1 && region.others.length <= 1) {
			difference.setpValue(Double.NaN);
		} else {
			// single / multiple values test
			
			double pValue= 0;
			if (region.references.length > 1) {
				// only position 0 is valid for other
				
				double average= 0;
				
				for (double value : region.references) {
					average+= value;
				}
				
				average/= region.references.length;
				
				pValue= oneSampleTTest(region.others[0], average, Transcriptomics.getStandardDeviationSquared(region.references, average), region.references.length);
			} else {
				double average= 0;
				
				for (double value : region.others) {
					average+= value;
				}

				average/= region.others.length;			
				
				// only position 0 is valid for references
				pValue= oneSampleTTest(region.references[0], average, Transcriptomics.getStandardDeviationSquared(region.others, average), region.others.length);
			}
			
			difference.setpValue(pValue);
		}        
	}

	/**
	 * Calculate the genes fully or partially overlapping this region
	 */
	public void annotateCNV(int start, long end, CoverageRegion difference) {
		// Requires setGenes before compare, because the genes field starts as null.
		List<Gene> genesList= genes.getRegion(difference.getStart(),
				difference.getStop());
		difference.setAffectedGenes(genesList);

		if (rois != null) {
			List<RegionOfInterest< ? extends Region>> regions= rois
					.getRegionsOnChromosome(chromosome);

			if (regions != null) {
				boolean found= false;
				String backupName= "";

				difference.setRoIName("");

				for (RegionOfInterest< ? extends Region> roi : regions) {

					if (roi.isOverlapping(difference)) {
						backupName= roi.getName();
						found= true;

						// A matching subregion name takes precedence. If the name is still empty
						// afterwards, the last overlapping region's name is used.
						if (roi.isOverlappingSubregion(difference)) {
							difference.setRoIName(roi.getOverlappingSubregion(
									difference).getName());
						}
					}
				}

				if (found) {
					if (difference.getName().isEmpty()) {
						difference.setRoIName(backupName);
					}

					// In ROI mode end is stop + 1, so this is stop - start.
					difference.setOriginalRegionLength((int) (end - start - 1));
				}
			}
		}
	}

	/**
	 * Run the comparison.
	 * 
	 * @throws IOException
	 */
	public void compare() throws IOException {
		List<BinaryRandomAccess> referenceReaders= createReaders(references);
		List<BinaryRandomAccess> otherReaders= createReaders(others);

		List<Double> referenceBaseLines= getBaselines(true);
		List<Double> otherBaseLines= getBaselines(false);

		// The shortest reader bounds the scan so every reader has a value at every position.
		long referenceLength= getLength(referenceReaders);
		// Requires at least one reference alignment.
		chromosome= references.get(0).getReferenceChromosome();

		differences= new ArrayList<List<CoverageRegion>>();

		if (onlyROI) {
			List<RegionOfInterest< ? extends Region>> regions= rois
					.getRegionsOnChromosome(chromosome);
			// Overlapping regions are merged first so each position is scanned once per run.
			RegionGroup<Region> mergedRegions= ROITools.mergeRegions(regions);

			for (int i= 0; i < mergedRegions.getSubregionCount(); i++) {
				Region region= mergedRegions.getSubregion(i);

				compareSubRegion(referenceReaders, otherReaders,
						referenceBaseLines, otherBaseLines, region.getStart(),
						region.getStop() + 1);
			}
		} else {
			compareSubRegion(referenceReaders, otherReaders,
				referenceBaseLines, otherBaseLines, 0, referenceLength);
		}
	}

	/**
	 * Check if two points are different or not.
	 * 
	 * @param ref
	 * @param other
	 * @param refN
	 *            number of elements in ref
	 * @param otherN
	 *            number of elements in other
	 * @return
	 */
	private boolean isDifferent(Value ref, Value other, int refN, int otherN) {

		double a= Math.min(ref.mean, other.mean);
		double b= Math.max(ref.mean, other.mean);

		// less than minimum coverage, ignore

		if (((a < MIN_COVERAGE) && (b < MIN_COVERAGE)) || (a == 0)) {
			return false;
		}

		// Relative excess of the higher mean over the lower one, b / a - 1. For example, means 10
		// and 35 give 2.5.
		double diff= Math.abs(a - b) / a;

		if (Double.isNaN(diff)) {
			return false;
		}

		// less than the accepted difference between the lowest and highest mean
		if (diff < minDifference) {
			System.out.println(diff + " " + minDifference);
			return false;
		}

		// very high coverage on both sides is ignored
		if (ref.mean > MAX_COVERAGE_MULTIPLIER && other.mean > MAX_COVERAGE_MULTIPLIER) {
			return false;
		}
		
		// one to one test
		if (refN == 1 && otherN == 1) {
			// one to one test (not really a t-test)
			return true;
		}

		/*
		 * test the means of both subsets, the p-value should be at most
		 * MIN_PVALUE
		 */

		double pvalue= 0;

		if (otherN == 1) {
			// almost no variance in the references counts as different
			if (ref.varianceSquared < 0.001) {
				return true;
			}

			// one sample test
			pvalue= oneSampleTTest(other.mean, ref.mean, ref.varianceSquared, refN);
		} else {
			// standard two sample test

			// Welch's test
			double top= ((ref.varianceSquared / refN) + (other.varianceSquared / otherN));
			double r= ref.varianceSquared / refN;
			double o= other.varianceSquared / otherN;

			double bottom= ((r * r) / (refN - 1.0)) + ((o * o) / (otherN - 1.0));

			double df= (top * top) / bottom;

			double ttop= ref.mean - other.mean;
			double tbottom= Math.sqrt((ref.varianceSquared / refN)
					+ (other.varianceSquared / otherN));
			double ttest= ttop / tbottom;

			TDistribution tdistrbution= new TDistribution(rngCache, df);

			// Two-sided p-value from the lower tail of |t|.
			pvalue= 2 * tdistrbution.cumulativeProbability(-Math.abs(ttest));
		}

		if (pvalue > MIN_PVALUE) {
			return false;
		}

		return true;
	}

	/**
	 * One sample T-Test
	 * 
	 * @param sampleValue
	 * @param referenceMean
	 * @param referenceVarianceSquared
	 * @param references
	 * @return
	 */
	private double oneSampleTTest(double sampleValue, double referenceMean,
			double referenceVarianceSquared, int references) {
		// Needs references >= 2, because the t distribution requires positive degrees of freedom.
		// Every caller reaches here only with more than one value on the multiple side.
		int df= references - 1;

		TDistribution tdistrbution= new TDistribution(rngCache, df);			

		double ttest= (sampleValue - referenceMean)
				/ (Math.sqrt(referenceVarianceSquared) / Math
						.sqrt(references));

		return 2 * tdistrbution.cumulativeProbability(-Math.abs(ttest));
	}

	// **************************************************************************************** \\
	// SETTERS / GETTERS                                                                        \\
	// **************************************************************************************** \\

	public void setReferences(List<ReferenceAlignment> references) {
		this.references= references;
	}

	public void setOthers(List<ReferenceAlignment> others) {
		this.others= others;
	}

	public void setGenes(Genes genes) {
		this.genes= genes;
	}

	public void setMinRegionLength(int length) {
		minLength= length;
	}

	public void setMinDifferent(double diff) {
		// Stored as a relative excess rather than a fold, because isDifferent and compareSubRegion
		// test (high - low) / low, which is fold - 1. For example, a requested fold of 2 is stored
		// as 1, so means 10 and 20 give (20 - 10) / 10 = 1 and pass. The default of 2 here
		// corresponds to a threefold change.
		minDifference= diff - 1;
	}

	public List<ReferenceAlignment> getOthers() {
		return others;
	}

	public void setMerge(boolean merge) {
		this.merge= merge;
	}

	public void setNormalizer(Normalizer normalizer) {
		this.normalize= normalizer;
	}

	public void setRoIOnly(boolean roi) {
		this.onlyROI= roi;
	}

	public void setSubRegions(boolean subRegions) {
		this.subRegions= subRegions;
	}
}
