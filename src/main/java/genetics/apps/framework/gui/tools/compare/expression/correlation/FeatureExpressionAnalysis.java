/*
 * Finds the gene annotations (ontology terms with their ancestors, pathways and phenotypes) that
 * turn up more often than expected among a selected subset of expression results. analyse() must
 * run before the three getters, which return null until then. Each collector walks the regions of
 * the chosen type that have a gene. It groups their fold changes by annotation and counts selected
 * (pass) and unselected (miss) regions. It also works out the background selected fraction among
 * regions carrying any annotation of that kind, and convert turns each group into summary
 * statistics, an expected count and a p-value.
 */
package genetics.apps.framework.gui.tools.compare.expression.correlation;

import genetics.apps.framework.gui.tools.compare.expression.ExpressionResult;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.statistics.DoubleListStats;
import genetics.lib.algos.statistics.Statistics;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.annnotations.GeneAnnotation;
import genetics.lib.resources.ontology.GeneOntologyElement;
import genetics.lib.resources.pathways.Pathway;
import genetics.lib.resources.phenotypes.Phenotype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureExpressionAnalysis {
	
	private final List<ExpressionResult> regions;
	/**
	 * Copied into a HashSet so each membership test in the scans is a hash lookup, matched by
	 * ExpressionResult equality.
	 */
	private final Set<ExpressionResult> selected;
	
	private List<CorrelationFeature> ontologies;
	private List<CorrelationFeature> phenotypes;
	private List<CorrelationFeature> pathways;
	private final ExpressedRegion.ExpressedRegionType regionType;
	
	
	/**
	 * Mutable per-annotation accumulator filled during one scan; total holds the annotation's own
	 * overall size for ontologies and pathways and stays 0 for phenotypes.
	 */
	private static class InternalCollection {
		GeneAnnotation annotation;
		List<Double> changes = new ArrayList<Double>();
		int pass = 0;
		int miss = 0;
		int total = 0;
	}
	
	/**
	 * One output row per annotation; count equals pass plus miss and also positive plus negative.
	 */
	public static class CorrelationFeature {
		public GeneAnnotation annotation;
		public double min;
		public double max;
		public double median;
		public double average;
		public int total;
		public int count;
		public int positive;
		public int negative;
		public int pass;
		public int miss;
		public int expected;
		public double pValue;
		public boolean connected;
		
		public String getName() {
			return annotation.getName();
		}
	}
	
	public FeatureExpressionAnalysis(List<ExpressionResult> regions, List<ExpressionResult> selected, ExpressedRegion.ExpressedRegionType regionType) {
		this.regions = regions;
		this.regionType = regionType;
		this.selected = new HashSet<ExpressionResult>();
		this.selected.addAll(selected);
	}
	
	/**
	 * A region counts as different exactly when it was in the selected list given to the
	 * constructor.
	 */
	private boolean isRegionDifferent(ExpressionResult region) {
		return selected.contains(region);
	}
	
	private List<CorrelationFeature> getOntologies( ) {
		Map<GeneAnnotation, InternalCollection> collection = new HashMap<GeneAnnotation, InternalCollection>();
		// passFilter over validRegions is the background rate, e.g. 40 selected among 200
		// annotated regions gives 0.2; with no annotated regions the ratio is NaN but the
		// collection is then empty, so convert returns an empty list.
		int passFilter = 0;
		int validRegions = 0;
		int checkedRegions = 0;
		
		for (ExpressionResult region : regions) {
			if (region.getRegion().getType().equals(regionType)) {
				Gene gene = region.getRegion().getGene();
				if (gene != null) {
					checkedRegions++;
					// validRegions counts only genes with at least one term, while checkedRegions
					// counts every gene of the region type.
					if (gene.getOntologies().size() > 0) {
						validRegions++;
						if (isRegionDifferent(region)) {
							passFilter++;
						}
					}
					// getAllParents fills the set with ancestors and the direct terms are added
					// after; the set makes a region count once per term even when several of its
					// terms share a parent.
					Set<GeneOntologyElement> set = new HashSet<GeneOntologyElement>();
					for (GeneOntologyElement element : gene.getOntologies()) {
						element.getAllParents(set);
					}
					set.addAll(gene.getOntologies());
					for (GeneOntologyElement element : set) {
						if (!collection.containsKey(element)) {
							InternalCollection temp = new InternalCollection();
							temp.annotation = element;
							collection.put(element, temp);
						}
						InternalCollection temp = collection.get(element);
						// Reassigned on every visit, always from the same element, so the value
						// does not change.
						temp.total = element.getTotalAffected();
						temp.changes.add(region.getChange());
						if (isRegionDifferent(region)) {
							temp.pass++;
						} else {
							temp.miss++;
						}
					}
				}
			}
		}
		return convert(collection, (double) passFilter / (double) validRegions, checkedRegions);
	}	
	
	private List<CorrelationFeature> getPathways( ) {
		Map<GeneAnnotation, InternalCollection> collection = new HashMap<GeneAnnotation, InternalCollection>();
		int validRegions = 0;
		int passFilter = 0;
		int checkedRegions = 0;
		
		for (ExpressionResult region : regions) {
			if (region.getRegion().getType().equals(regionType)) {
				Gene gene = region.getRegion().getGene();
				if (gene != null) {
					checkedRegions++;
					if (gene.getPathways().size() > 0) {
						validRegions++;
						if (isRegionDifferent(region)) {
							passFilter++;
						}
					}
					for (Pathway element : gene.getPathways()) {
						if (!collection.containsKey(element)) {
							InternalCollection temp = new InternalCollection();
							// Pathway total is its gene count, set once when the entry is created.
							temp.total = element.getGenes().size();
							temp.annotation = element;
							collection.put(element, temp);
						}
						InternalCollection temp = collection.get(element);
						temp.changes.add(region.getChange());
						if (isRegionDifferent(region)) {
							temp.pass++;
						} else {
							temp.miss++;
						}
					}
				}
			}
		}
		
		System.out.println(passFilter + " / " + validRegions + " = " + (double) passFilter / (double) validRegions);
		return convert(collection, (double) passFilter / (double) validRegions, checkedRegions);
	}
	
	private List<CorrelationFeature> getPhenotypes( ) {
		Map<GeneAnnotation, InternalCollection> collection = new HashMap<GeneAnnotation, InternalCollection>();
		int validRegions = 0;
		int passFilter = 0;
		int checkedRegions = 0;
		
		for (ExpressionResult region : regions) {
			if (region.getRegion().getType().equals(regionType)) {
				Gene gene = region.getRegion().getGene();
				if (gene != null) {
					checkedRegions++;
					if (gene.getPhenotypes().size() > 0) {
						validRegions++;
						if (isRegionDifferent(region)) {
							passFilter++;
						}
					}
					// Phenotypes are used as listed, with no ancestor expansion.
					for (Phenotype element : gene.getPhenotypes()) {
						if (!collection.containsKey(element)) {
							InternalCollection temp = new InternalCollection();
							temp.annotation = element;
							collection.put(element, temp);
						}
						InternalCollection temp = collection.get(element);
						temp.changes.add(region.getChange());
						if (isRegionDifferent(region)) {
							temp.pass++;
						} else {
							temp.miss++;
						}
					}
				}
			}
		}
		return convert(collection, (double) passFilter / (double) validRegions, checkedRegions);
	}
	
	private List<CorrelationFeature> convert(Map<GeneAnnotation, InternalCollection> collection, double passPercentage, int checkedRegions) {
		List<CorrelationFeature> result = new ArrayList<FeatureExpressionAnalysis.CorrelationFeature>();
		for (InternalCollection temp : collection.values()) {
			// Entries are only created just before a change is added, so this check always passes
			// for maps built by the collectors.
			if (temp.changes.size() > 0) {
				CorrelationFeature feature = new CorrelationFeature();
				feature.annotation = temp.annotation;
				feature.count = temp.changes.size();
				feature.total = temp.total;
				
				DoubleListStats stats = new DoubleListStats(temp.changes);
				Collections.sort(temp.changes);
				feature.min = stats.getMin();
				feature.max = stats.getMax();
				feature.median = stats.getMedian();
				double total = 0;
				for (double change : temp.changes) {
					total += change;
					// A change of exactly zero is counted as negative.
					if (change > 0) {
						feature.positive++;
					} else {
						feature.negative++;
					}
				}
				feature.average = total / temp.changes.size();
				feature.miss = temp.miss;
				feature.pass = temp.pass;
				// Connected when the observed selected fraction reaches the background rate, e.g.
				// pass 6 of count 20 is 0.3, which is at least 0.2.
				feature.connected = ((double) temp.pass / (double) (feature.count)) >= passPercentage;
				// Expected pass and miss counts are truncated to int, so with count 10 and rate
				// 0.25 they are 2 and 7, summing to less than count.
				feature.pValue = Statistics.getProbability((int) (feature.count * passPercentage), (int) (feature.count * (1 - passPercentage)), feature.pass, feature.miss);
				// A NaN p-value is reported on the console together with the four inputs that
				// produced it.
				if (Double.isNaN( feature.pValue )) {
					System.out.println( "WARNING: " + (int) (feature.count * passPercentage) + " " + (int) (feature.count * (1 - passPercentage)) + " " +
							feature.pass + " " + feature.miss );
				}
				feature.expected = (int) (feature.count * passPercentage);
				result.add( feature );
			}
		}
		return result;
	}

	/**
	 * Each call rescans all regions independently, so the order of the three calls does not affect
	 * the results.
	 */
	public void analyse() {
		ontologies = getOntologies();
		phenotypes = getPhenotypes();
		pathways = getPathways();
	}
	
	public List<CorrelationFeature> getOntologyFeatures() {
		return ontologies;
	}
	
	public List<CorrelationFeature> getPhenotypeFeatures() {
		return phenotypes;
	}

	public List<CorrelationFeature> getPathwayFeatures() {
		return pathways;
	}
}
