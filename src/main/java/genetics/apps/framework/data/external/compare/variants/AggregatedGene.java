/*
 * Tallies one gene's affected counts per patient index, with each entry flagged as positive or
 * negative. The two lists are grown together so an index always refers to the same patient in
 * both. The totals sum the counts on each side of the flag.
 */
package genetics.apps.framework.data.external.compare.variants;

import genetics.lib.data.genes.Gene;

import java.util.ArrayList;
import java.util.List;

public class AggregatedGene implements Comparable<AggregatedGene> {
	private Gene gene;
	private List<Integer> affected = new ArrayList<>();
	private List<Boolean> isNegative = new ArrayList<Boolean>();

	public AggregatedGene(Gene gene) {
		this.gene = gene;
	}

	/**
	 * Pads both lists with 0 and false up to the patient index before setting. For example,
	 * patient 3 on empty lists adds four entries, then overwrites the last one.
	 */
	public void setAffectedCount(int patient, int count, boolean negative) {

		while (patient >= affected.size()) {
			affected.add(0);
			isNegative.add(Boolean.valueOf(false));
		}
		affected.set(patient, count);
		isNegative.set(patient, negative);
	}
	public int getAffectedCount(int patient) {
		if (patient >= affected.size()) return 0;
		return (int) affected.get(patient);
	}
	public int getAlignments() {return affected.size();}

	public Gene getGene() {return gene;}
	public int getTotalPositive() {
		int total = 0;
		for (int i=0;i<affected.size();i++) if (!(boolean) isNegative.get(i)) total+=((int) affected.get(i));
		return total;
	}

	public int getTotalNegative() {
		int total = 0;
		for (int i=0;i<affected.size();i++) if ((boolean) isNegative.get(i)) total+=((int) affected.get(i));
		return total;
	}

	/**
	 * Compares the other name against this one, so sorting puts genes in descending name order.
	 */
	public int compareTo(AggregatedGene o) {return o.getGene().getName().compareTo(this.gene.getName());}
}
