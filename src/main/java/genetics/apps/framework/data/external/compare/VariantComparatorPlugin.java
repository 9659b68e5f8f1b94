package genetics.apps.framework.data.external.compare;

import genetics.apps.framework.data.external.compare.variants.VariantComparator;
import genetics.apps.framework.data.external.compare.variants.VariantComparatorBase;
import genetics.apps.framework.data.external.compare.variants.VariantGeneComparator;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.gui.tools.compare.variants.PatientGroup;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantFilter;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.UnsupportedDataTypeException;

/**
 * A plugin to compare variants between two or more patients.
 */
public class VariantComparatorPlugin extends AbstractJob {

	private final List<VariantComparatorBase>	comparators = new ArrayList<VariantComparatorBase>();
	private final List<PatientGroup> groups;
	private boolean consequence;
	private boolean known;
	private boolean genesOnly = false;
	private List<Gene> genes = Collections.emptyList();
	private String currentChromosome = "";
	private double progressPart = 0.0;
	private double totalProgress = 0.0;
	private int maxNegativeVariants = 0;
	private RegionsOfInterest roi;
	private final KnownVariants knownVariants;
	
	public VariantComparatorPlugin(List<PatientGroup> groups, KnownVariants knownVariants) {
		this.groups = groups;
		this.knownVariants = knownVariants;
	}

	public void setCalculateConsequence(boolean newCons) {
		consequence = newCons;
	}
	
	public void setCheckKnownStatus(boolean newKnown) {
		known = newKnown;
	}
	
	/**
	 * Sets the gene details to compare.
	 * @param genes the list of genes to compare.
	 */
	public void setGenes(final List<Gene> genes) {
		this.genes = genes;
	}
		
	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}
	
	/**
	 * Returns the chromosomes of patients in the groups.
	 * @return a chromosomes list.
	 */
	private List<String> getChromosomes() {
		final Set<String> chromosomes = new HashSet<String>();
		for(final PatientGroup group : groups) {
			for(final ReferenceAlignment alignment : group.getAlignments()) {
				// The key combines chromosome and gene with ";", so each chromosome/gene pair gets
				// its own comparator. runJob builds the same key to match alignments.
				chromosomes.add(alignment.getReferenceChromosomeName()+";"+alignment.getReferenceGene());
			}
		}
		return new ArrayList<String>(chromosomes);
	}
	
	/**
	 * Creates a Variant Comparator.
	 * Depending on genesOnly it create a normal variant comparator or a gene based comparator.
	 * @return the created VariantComparatorBase.
	 */
	private VariantComparatorBase createComparator() {
		// Gene-level mode uses only maxNegativeVariants. The consequence and known-status flags
		// apply only to the variant-level comparator.
		if (genesOnly) {
			VariantGeneComparator comparator = new VariantGeneComparator(this,knownVariants);
			comparator.setMaxNegativeVariants(maxNegativeVariants);
			return comparator;
		} else {
			VariantComparator comparator = new VariantComparator(this,knownVariants);
			comparator.setCalculateConsequence(consequence);
			comparator.setCheckKnownStatus(known);
			return comparator;
		}
	}

	@Override
	public void runJob() {
		final long start = System.currentTimeMillis();
		final List<String> chromosomes = getChromosomes();
		// Collator order depends on the default locale, so the processing order of keys can differ
		// between systems.
		Collections.sort(chromosomes, new Comparator<String>() {
			Collator comparison = Collator.getInstance();

			@Override
			public int compare(String arg0, String arg1) {
				return comparison.compare(arg0, arg1);
			}
		});
		for(final String chromosome : chromosomes) {
			final VariantComparatorBase comparator = createComparator();
				comparator.setRestrictedGenes(genes);
				comparator.setRegionsOfInterest(roi);
				for(int i=0;i < groups.size() && !stop ;i++) {					
					List<VariantFilter> filters = groups.get(i).getFilters();
					// Invalid filters are removed in place. loop-- keeps the element that shifts
					// into the removed slot from being skipped.
					for(int loop = 0; loop < filters.size(); loop++) {
						VariantFilter filter = filters.get(loop);
						if (filter.getType() == VariantFilter.FilterType.Invalid) {
							filters.remove(loop);
							loop--;
						}
					}
					PatientGroup group = groups.get(i);
					// Groups are added in list order, so the group index i given to addVariants
					// matches this call.
					comparator.addGroup(filters,!group.isNegatif());
					final List<ReferenceAlignment> alignments = group.getAlignments();
					for(final ReferenceAlignment alignement : alignments) {		
						String chromosomeGeneName = alignement.getReferenceChromosomeName()+";"+alignement.getReferenceGene();
						// Only alignments with variants for the current chromosome/gene key are
						// added.
						if (!alignement.getVariants().isEmpty() && chromosome.equals(chromosomeGeneName)) {
							try {
								comparator.addVariants(alignement, i);
							} catch (UnsupportedDataTypeException e) {
								Utils.logException(e);
							}
						}
					}
				}			
			// Keys with no matching variants yield no comparator, so the comparator list may be
			// shorter than the key list.
			if (comparator.getAlignments().size() > 0) {
				comparators.add(comparator);
			}
		}
		if (comparators.size() > 0) {
			// Each comparator is an equal share of the total. For example, four comparators give
			// 0.25 each.
			progressPart = 1.0/comparators.size(); 
		}
		for(final VariantComparatorBase comparator : comparators) {
			if (!stop) {
				// Update current chromosome for progress information.
				currentChromosome = comparator.getAlignments().get(0).getReferenceChromosomeName(); 
				try {
					comparator.compare();
				} catch (IOException e) {
					Utils.logException(e);
				}
				// The share is added only after compare returns, so setWorkerProgress can add the
				// partial share of the running comparator on top.
				totalProgress += progressPart;
			}
		}		
		finished();
		System.out.println("Compared in "+(System.currentTimeMillis()-start));
	}

	@Override
	public String getName() {
		return "Variant comparator";
	}
	
	public List<VariantComparatorBase> getResult() {
		return comparators;
	}

	/**
	 * Sets the progress for the current comparator.
	 * @param value the current progress.
	 */
	public void setWorkerProgress(double value) {
		// For example, with four comparators, two finished and the third half done: (0.5 + 0.5 ×
		// 0.25) × 100 = 62.
		setProgress((int)((totalProgress + value*progressPart)*100.0));
	}

	public String getCurrentChromosome() {
		return currentChromosome;
	}

	/**
	 * Stops this job and all of its children.
	 */
	@Override
	public void stopJob() {
		// Only comparators already built are stopped. Building itself checks the stop flag in the
		// group loop.
		super.stopJob();
		for(final VariantComparatorBase comparator : comparators) {
			if (comparator != null) {
				comparator.stop();
			}
		}
	}

	/**
	 * Sets if a comparison should be done on gene level, or patient variant level.
	 * @param genesOnly if true do gene level comparison, if false do patient variant level comparison.
	 */
	public void setGenesOnly(boolean genesOnly) {
		this.genesOnly = genesOnly;
	}

	/**
	 * Returns true if only gene level comparison is done, otherwise false.
	 * @return true, if only gene level comparison is done, otherwise false.
	 */
	public boolean isGenesOnly() {
		return genesOnly;
	}
	
	public int getMaxNegativeVariants() {
		return maxNegativeVariants;
	}

	public void setMaxNegativeVariants(int maxNegativeVariants) {
		this.maxNegativeVariants = maxNegativeVariants;
	}

	public void setRoI(RegionsOfInterest roi) {
		this.roi = roi;
	}

	@Override
	public String getContextName() {
		return "";
	}
	
}
