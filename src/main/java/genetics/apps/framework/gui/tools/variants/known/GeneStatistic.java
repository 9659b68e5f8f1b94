/*
 * Keeps counts for one gene: sightings, distinct patients overall, and per MarkedType both
 * distinct patients and sightings. Callers feed it through addSighting and read the totals with
 * the getters.
 */
package genetics.apps.framework.gui.tools.variants.known;

import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneStatistic {
	
	private final String chromosome;
	private final String name;
	private int variants=0;
	/**
	 * Sets drop a patient seen in several sightings, so the getters count each patient once.
	 */
	private final Set<String> patients = new HashSet<String>();
	private final Map<MarkedType, Set<String>> patientsPerType = new HashMap<VariantGensearch.MarkedType, Set<String>>();
	private final Map<MarkedType, Integer> variantsPerType = new HashMap<VariantGensearch.MarkedType, Integer>();

	public GeneStatistic(String chromosome, String name) {
		this.name = name;
		this.chromosome = chromosome;
	}

	public String getName() {
		return name;
	}

	public String getChromosome() {
		return chromosome;
	}

	public int getVariants() {
		return variants;
	}

	/**
	 * Each call counts one variant whatever the list size. A null type adds to the totals only:
	 * calls with type X and with null give getVariants() 2 and getVariants(X) 1.
	 */
	public void addSighting(List<String> patient, MarkedType type) {
		this.patients.addAll(patient);
		variants++;

		if(type != null) {
			if(!this.patientsPerType.containsKey(type))
				this.patientsPerType.put(type, new HashSet<String>());
			this.patientsPerType.get(type).addAll(patient);
			if(!this.variantsPerType.containsKey(type))
				this.variantsPerType.put(type, 0);
			this.variantsPerType.put(type, this.variantsPerType.get(type)+1);
		}
	}

	/**
	 * Variants/occurrence of this gene having the given type(s)
	 */
	public int getVariants(MarkedType type) {
		// A type never recorded, null included, yields 0.
		Integer value = this.variantsPerType.get(type);
		if(value != null)
			return value;
		else
			return 0;
	}

	/**
	 * Count of unique patients having at least one variant on this gene
	 * of this given type(s)
	 */
	public int getPatients(MarkedType type) {
		Set<String> patients = patientsPerType.get(type);
		if(patients != null)
			return patients.size();
		else
			return 0;
	}

	/**
	 * Count of unique patients of this gene
	 */
	public int getPatients() {
		return this.patients.size();
	}

}
