/*
 * Compares coverage between reference ("base") alignments and other alignments, one comparison per
 * chromosome and gene. runJob groups both arrays by ReferenceId, builds the sorted merged lists
 * for display, makes sure each alignment has a coverage file, then configures and runs one
 * CoverageComparator per key found on both sides. getResult gathers the comparators' regions into
 * one list per raw alignment, or into a single list when merging. isValid and getResult read
 * comparators, which only runJob assigns, so they must be called after it.
 */
package genetics.apps.framework.data.external.compare;

import genetics.apps.framework.data.external.compare.coverage.CoverageComparator;
import genetics.apps.framework.data.external.compare.coverage.CoverageRegion;
import genetics.apps.framework.data.external.coverage.CoverageCalculatorPlugin;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.gui.tools.compare.coverage.ReferenceId;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compares a set of alignments with the coverage in the alignments.
 * 
 * A minimum threshold is used to detect small regions that are different.
 * 
 * To correct for differences between runs, a reference coverage collection can
 * be provided.
 * 
 */
public class CoverageComparatorPlugin extends AbstractJob implements ProgressListener<FrameWorkPlugin> {
	/**
	 * The reference alignments.
	 */
	private final ReferenceAlignment[]                               base;

	/**
	 * The alignments to compare with the reference alignments.
	 */
	private final ReferenceAlignment[]                               others;
	private final List<List<ReferenceAlignment>>                     groupedOthers  = new ArrayList<List<ReferenceAlignment>>();
	/**
	 * Keyed by chromosome and gene; holds only keys with both references and others, and is null
	 * until runJob runs.
	 */
	private Map<ReferenceId, CoverageComparator>                     comparators;
	/**
	 * Layout depends on merge. With keys A (others A0, A1) and B (other B0), merging gives
	 * [[[A0,A1]], [[B0]]], one entry per key. Without merging it gives [[[A0],[B0]], [[A1]]],
	 * where the outer index is the position within each key's list of others.
	 */
	private final List<List<List<ReferenceAlignment>>>               mergedAlignments  = new ArrayList<List<List<ReferenceAlignment>>>();
	/**
	 * One list per key in sorted key order; a key without references holds a single placeholder
	 * alignment.
	 */
	private final List<List<ReferenceAlignment>>                     mergedReferences  = new ArrayList<List<ReferenceAlignment>>();
	/**
	 * Passed to each comparator through setMinDifferent when runJob builds it.
	 */
	private double                                                   minimumDifference = 0.5f;
	private int                                                      minimumRegionLength = 10;
	private CoverageComparator.Normalizer                            normalizer         = CoverageComparator.Normalizer.Median;
	/**
	 * Changes the layout of mergedAlignments, is passed on to each comparator, and makes getResult
	 * collapse all regions into one list.
	 */
	private final boolean                                            merge;
	private final boolean                                            onlyRoI;
	private final boolean                                          subRegions;
	private final RegionsOfInterest                                  rois;

	/**
	 * Creates an instance of the class.
	 * 
	 * @param base the reference alignments.
	 * @param others the alignments to compare to the references.
	 */
	public CoverageComparatorPlugin(final ReferenceAlignment[] base, final ReferenceAlignment[] others, final boolean merge, final RegionsOfInterest rois, final boolean onlyRoI, final boolean subRegions) {
		this.base = base;
		this.others = others;
		this.merge = merge;
		this.rois = rois;
		this.onlyRoI = onlyRoI;
		this.subRegions = subRegions; 
	}

	@Override
	public boolean isAvailable(final FrameWorkConfig config) {
		return true;
	}

	/**
	 * Calculates the coverage for an alignment.
	 * 
	 * @param alignment the alignment to check.
	 */
	private void calculateCoverage(final ReferenceAlignment alignment) {
		String coverage = alignment.getCoverage();
		// Coverage is recalculated when there is no coverage path, the path is not an existing
		// file, or the median coverage is still -1.
		if (coverage == null || coverage.isEmpty() || !new File(coverage).isFile() || alignment.getMedianCoverage() == -1) {
			appendLog("Calculate coverage for "+alignment.getName());
			final List<ReferenceAlignment> list = new ArrayList<ReferenceAlignment>();
			list.add(alignment);
			// Runs synchronously on just this alignment, so its coverage is ready before the
			// comparator is built; its progress comes back through progressChanged.
			final CoverageCalculatorPlugin cover = new CoverageCalculatorPlugin(list, new ArrayList<>());
			cover.addJobProgressListener(this);
			cover.run();
			coverage = alignment.getCoverage();
		}
	}

	/**
	 * Returns the group alignments for a set of alignments.
	 * 
	 * @param alignments the alignments to group.
	 * 
	 * @return the grouped alignments.
	 */
	private static Map<ReferenceId, List<ReferenceAlignment>> getGroupedAlignments(final ReferenceAlignment[] alignments) {
		// Alignments sharing a chromosome and gene land in one list, in their array order.
		final Map<ReferenceId, List<ReferenceAlignment>> references = new HashMap<ReferenceId, List<ReferenceAlignment>>();
		for (final ReferenceAlignment alignment : alignments) {
			final ReferenceId key = new ReferenceId(alignment.getReferenceChromosome(),alignment.getReferenceGene());
			if (!references.containsKey(key)) {
				references.put(key, new ArrayList<ReferenceAlignment>());
			}
			references.get(key).add(alignment);			
		}
		return references;
	}
	
	/**
	 * Fills the merged reference and alignment lists, sorted by reference id.
	 * Missing references or others are replaced by dummy alignments.
	 * 
	 * @param referencesMap the grouped reference alignments.
	 * @param othersMap the grouped alignments to compare.
	 */
	private void fillMergedAlignments(Map<ReferenceId, List<ReferenceAlignment>> referencesMap, Map<ReferenceId, List<ReferenceAlignment>> othersMap) {
		// The union of both key sets, so a key present on only one side still gets a row in the
		// merged lists.
		final Set<ReferenceId> keys = new HashSet<ReferenceId>(referencesMap.keySet());
		keys.addAll(othersMap.keySet());
		final ReferenceId[] sortedKeys = keys.toArray(new ReferenceId[0]);
		// Sorting uses the natural ordering of ReferenceId, which keeps mergedReferences and
		// mergedAlignments in the same key order.
		Arrays.sort(sortedKeys);
		for(final ReferenceId key : sortedKeys) {
			List<ReferenceAlignment> ref = referencesMap.get(key);
			List<ReferenceAlignment> oth = othersMap.get(key);
			if (ref==null) {
				// Create dummy
				ref = new ArrayList<ReferenceAlignment>();
				// Stands in for the missing side so every key keeps a row in both merged
				// structures.
				ref.add(new ReferenceAlignment("Missing reference"));
			}
			mergedReferences.add(ref);
			if (oth == null) {
				oth = new ArrayList<ReferenceAlignment>();
				oth.add(new ReferenceAlignment("Missing other"));
			}
			if (merge) {
				final List<List<ReferenceAlignment>> temp = new ArrayList<List<ReferenceAlignment>>();
				temp.add(oth);
				mergedAlignments.add(temp);
			} else {
				for(int i=0;i<oth.size();i++) {
					final ReferenceAlignment aln = oth.get(i);
					// Grows the outer list on demand; the key with the most others decides how
					// many columns exist.
					while(mergedAlignments.size() <= i) {
						mergedAlignments.add(new ArrayList<List<ReferenceAlignment>>());
					}
					final List<List<ReferenceAlignment>> temp = mergedAlignments.get(i);
					final List<ReferenceAlignment> t2 = new ArrayList<ReferenceAlignment>();
					t2.add(aln);
					temp.add(t2);
				}
			}
		}		
	}

	@Override
	public void runJob() {
		appendLog("start comparison");
		setProgress(0);
		
		final Map<ReferenceId, List<ReferenceAlignment>> referencesMap = getGroupedAlignments(base);
		final Map<ReferenceId, List<ReferenceAlignment>> othersMap = getGroupedAlignments(others);
		
		fillMergedAlignments(referencesMap, othersMap);
			
		comparators = new HashMap<ReferenceId, CoverageComparator>();
		// Only keys with references are visited, and keys without others are skipped, so
		// comparators covers just the keys found on both sides.
		for (final ReferenceId key : referencesMap.keySet()) {
			final List<ReferenceAlignment> ref = referencesMap.get(key);
			final List<ReferenceAlignment> oth = othersMap.get(key);
			if (oth == null) {
				System.out.println("No others for "+key.getChromosome() +" "+key.getGeneName());
				continue;
			}
			// Coverage must exist for both sides before the comparator reads it.
			for(final ReferenceAlignment alignment : ref) {
				calculateCoverage(alignment);
			}
			for(final ReferenceAlignment alignment : oth) {
				calculateCoverage(alignment);
			}
			final CoverageComparator comparator = new CoverageComparator(this, rois);
			comparator.setMinDifferent(minimumDifference);
			comparator.setMinRegionLength(minimumRegionLength);
			comparator.setMerge(merge);
			comparator.setNormalizer(normalizer);
			comparator.setRoIOnly(onlyRoI);
			comparator.setSubRegions(subRegions);
			// A gene source is loaded for each key, so keys sharing a chromosome each load their
			// own copy.
			final Genes genes = GenesFactory.createGeneSource(key.getChromosome());
			genes.loadAllGeneDetails();
			comparator.setGenes(genes);
			comparator.setReferences(ref);
			comparator.setOthers(oth);
			comparators.put(key,comparator);	
		}
		int index = 0;
		// HashMap order, so comparators run in no set order. Progress is the finished fraction, so
		// three comparators report 33, 66, then 100.
		for (final CoverageComparator comparator : comparators.values()) {
			try {
				comparator.compare();
			} catch (IOException e) {
				// A failed comparison is logged and the loop carries on with the next comparator.
				Utils.logException(e);
			}
			index++;
			System.out.println(""+((double)index/comparators.values().size()*100));
			setProgress((int)((double)index/comparators.values().size()*100));
		}

		finished();
		appendLog("Comparison finished");
	}

	@Override
	public String getName() {
		return "Coverage comparator";
	}

	@Override
	public boolean isValid() {
		// Returns true when comparators is empty, and false as soon as one comparator has no
		// results.
		final ReferenceId[] keys = comparators.keySet().toArray(new ReferenceId[0]);
		for (final ReferenceId id : keys) {
			final CoverageComparator comparator = comparators.get(id);
			if (comparator.getResults() == null) {
				return false;
			}
		}
		return true;
	}

	public List<List<CoverageRegion>> getResult() {
		final List<List<CoverageRegion>> all = new ArrayList<List<CoverageRegion>>();
		final List<ReferenceAlignment> allAlignments = new ArrayList<ReferenceAlignment>();
		final Map<RawDataAlignment, List<ReferenceAlignment>> merged = new HashMap<RawDataAlignment, List<ReferenceAlignment>>();
		for(int i=0;i<others.length;i++) {
			final RawDataAlignment raw = others[i].getRawAlignment();
			if (!merged.containsKey(raw)) {
				merged.put(raw, new ArrayList<ReferenceAlignment>());
			}
			merged.get(raw).add(others[i]);
		}
		final List<RawDataAlignment> rawAlignments = new ArrayList<RawDataAlignment>();
		// Merging uses one bucket, labelled by a placeholder raw alignment.
		if (merge) {
			all.add(new ArrayList<CoverageRegion>());
			rawAlignments.add(new RawDataAlignment("Merged"));
		} else {
			// Without merging there is one bucket per distinct raw alignment, in the order each
			// first appears in others.
			for(int i=0;i<others.length;i++) {
				allAlignments.add(others[i]);
				if (!rawAlignments.contains(others[i].getRawAlignment())) {
					rawAlignments.add(others[i].getRawAlignment());
				}
			}
			for(int i=0;i<rawAlignments.size();i++) {
				all.add(new ArrayList<CoverageRegion>());
			}
		}
		
		// Sorted so regions inside each bucket follow key order.
		final ReferenceId[] keys = comparators.keySet().toArray(new ReferenceId[0]);
		Arrays.sort(keys);
		for (final ReferenceId id : keys) {
			final CoverageComparator comparator = comparators.get(id);
			final List<List<CoverageRegion>> results = comparator.getResults();
			final List<ReferenceAlignment> comparatorOthers = comparator.getOthers();
			// Result list i belongs to the comparator's other at index i, and is routed to that
			// alignment's raw bucket. With others a1 (raw R1, gene X), a2 (raw R2, gene X) and a3
			// (raw R1, gene Y), the buckets are [R1, R2]: X's results go to buckets 0 and 1, and
			// Y's go to bucket 0.
			for(int i=0;i<results.size();i++) {
				int index;
				if (merge) {
					index = 0;
				} else {
					index = rawAlignments.indexOf(comparatorOthers.get(i).getRawAlignment());
				}
				all.get(index).addAll(results.get(i));
			}
		}
		return all;
	}

	@Override
	public void jobFinished(final FrameWorkPlugin source) {
	}

	@Override
	public void jobFailed(final FrameWorkPlugin source, final String error) {
	}

	/**
	 * Sets the progress for this plugin.
	 */
	@Override
	public void progressChanged(final FrameWorkPlugin source, final int progress) {
		// Maps a coverage job's 0–100 onto 0–50 for this job, so 80 shows as 40. Each coverage job
		// starts again from 0, and the comparison loop later sets progress straight to its own
		// fraction.
		setProgress((int) (progress*0.5));
	}

	public double getMinimumDifference() {
		return minimumDifference;
	}

	public void setMinimumDifference(final double minimumDifference) {
		this.minimumDifference = minimumDifference;
	}

	public int getMinimumRegionLength() {
		return minimumRegionLength;
	}

	public void setMinimumRegionLength(final int minimumRegionLength) {
		this.minimumRegionLength = minimumRegionLength;
	}

	public void setNormalizer(final CoverageComparator.Normalizer normalizer) {
		this.normalizer = normalizer;		
	}

	public ReferenceAlignment[] getReferences() {
		return base;
	}

	public ReferenceAlignment[] getOthers() {
		return others;
	}

	/**
	 * Returns the live list that runJob fills, so it is empty before the job has run.
	 */
	public List<List<List<ReferenceAlignment>>> getMergedAlignments() {
		return mergedAlignments;
	}
	
	public boolean isMerged() {
		return merge;
	}

	public List<List<ReferenceAlignment>> getMergedReferences() {
		return mergedReferences;
	}

	public CoverageComparator.Normalizer getNormalizer() {
		return normalizer;
	}

	public boolean getOnlyRoI() {
		return onlyRoI;
	}
	
	public boolean getSubRegionSearch() {
		return subRegions;
	}
	@Override
	public String getContextName() {
		return "";
	}
}
