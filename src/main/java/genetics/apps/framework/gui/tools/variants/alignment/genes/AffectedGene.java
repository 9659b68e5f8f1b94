/*
 * Tallies, for one gene, how many variants of each consequence type each patient carries, so
 * tables and exporters can read per-patient totals and the number of affected patients. Patients
 * are addressed by zero-based index, and the chromosome is a public field that callers fill in
 * after construction.
 */
package genetics.apps.framework.gui.tools.variants.alignment.genes;

import genetics.lib.data.genes.Gene;
import genetics.lib.tools.variants.VariantTools;
import genetics.lib.tools.variants.VariantTools.ConsequenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AffectedGene {

	private final Gene gene;
	/**
	 * One map per patient, in index order; every map is pre-seeded with zero for each consequence
	 * type, so addVariant can increment without a null check.
	 */
	private final List<Map<ConsequenceType, Integer>> consequences;
	private final int patientCount;
	public String chromosome;

	public AffectedGene(Gene gene, int patients) {
		this.gene = gene;
		this.patientCount = patients;
		consequences = new ArrayList<Map<ConsequenceType, Integer>>();
		for (int i = 0; i < patients; i++) {
			Map<ConsequenceType, Integer> map = new HashMap<VariantTools.ConsequenceType, Integer>();
			for (ConsequenceType consequence : ConsequenceType.values()) {
				map.put(consequence, 0);
			}
			consequences.add(map);
		}
	}

	public int getPatients() {
		return patientCount;
	}

	public int getVariants(int patient) {
		Map<ConsequenceType, Integer> map = consequences.get(patient);
		int total = 0;
		for (int i : map.values()) {
			total += i;
		}
		return total;
	}

	public List<ConsequenceType> getConsequences(int patient) {
		List<ConsequenceType> temp = new ArrayList<ConsequenceType>();
		Map<ConsequenceType, Integer> map = consequences.get(patient);
		for (ConsequenceType key : map.keySet()) {
			if (map.get(key) > 0) {
				temp.add(key);
			}
		}
		return temp;
	}

	public void addVariant(int patient, ConsequenceType consequence) {
		// A patient index outside 0 to patients-1 fails here with the list's
		// IndexOutOfBoundsException.
		Map<ConsequenceType, Integer> map = consequences.get(patient);
		map.put(consequence, map.get(consequence) + 1);
	}

	public Gene getGene() {
		return gene;
	}

	public String getId() {
		// Chromosome and gene name are joined without a separator, e.g. "chr7" and "CFTR" give
		// "chr7CFTR".
		return chromosome + gene.getName();
	}

	public int getAffectedPatients() {
		int total = 0;
		for (int i = 0; i < patientCount; i++) {
			if (getVariants(i) > 0) {
				total++;
			}
		}
		return total;
	}
}
