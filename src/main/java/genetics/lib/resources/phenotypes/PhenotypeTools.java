package genetics.lib.resources.phenotypes;

import genetics.lib.data.genes.Gene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Pair;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class PhenotypeTools {

	/**
	 * Takes a number of phenotype lists, and merges them so the result contains
	 * a list of unique phenotypes, where "recurrence" is absorbed into the a
	 * frequency number. Bigger numbers indicate how frequently the phenotype
	 * was found in the list. 0 means not at all, 1 means 100% of the time it
	 * was found in the lists.
	 * 
	 * @param all
	 *            any list of things that contains duplicates.
	 * @return the list with duplicates removed, as well as the frequency of how
	 *         often that phenotype occurred.
	 */
	public static List<Pair<Phenotype, Double>> mergeLists(List<List<Phenotype>> all) {
		// Counts each phenotype once per list, so repeats within one list count once.
		Map<Phenotype, Integer> merged = new HashMap<Phenotype, Integer>();

		for (List<Phenotype> list : all) {
			for (Phenotype phenotype : new HashSet<Phenotype>(list)) {
				if (!merged.containsKey(phenotype)) {
					merged.put(phenotype, 0);
				}
				Integer value = merged.get(phenotype);
				merged.put(phenotype, value + 1);
			}
		}
		List<Pair<Phenotype, Double>> result = new ArrayList<Pair<Phenotype, Double>>();

		for (Phenotype phenotype : merged.keySet()) {
			// Divides by the number of lists, e.g. found in 2 of 3 lists gives 0.667; an empty
			// input gives an empty result.
			double frequency = (double) merged.get(phenotype) / all.size();
			Pair<Phenotype, Double> pair = new Pair<Phenotype, Double>(phenotype, frequency);
			result.add(pair);
		}
		Collections.sort(result, new Comparator<Pair<Phenotype, Double>>() {

			@Override
			public int compare(Pair<Phenotype, Double> o1, Pair<Phenotype, Double> o2) {
				// Negating the comparison sorts from most to least frequent.
				return -o1.getSecond().compareTo(o2.getSecond());
			}
		});
		return result;
	}

	/**
	 * Retrieves neighbours of a list of genes.
	 * 
	 * @param genes
	 *            list of gene objects
	 * @param distance
	 *            0 will return the parameter list. Returning only the lists
	 *            passed in. distance 1 will return the lists passed in, and
	 *            their interaction partners. Distances above 1 are not
	 *            implemented.
	 * @return the neighbours.
	 */
	public static List<Gene> getNeighbours(List<Gene> genes, int distance) {
		if (distance == 0) {
			// Returns the same list instance, not a copy.
			return genes;
		}
		// The set removes duplicates, so the result order is not kept.
		Set<Gene> neighbours = new HashSet<Gene>();
		neighbours.addAll(genes);
		if (distance == 1) {
			for (Gene gene : genes) {
				neighbours.addAll(gene.getInteractions());
			}
		} else if (distance > 1) {
			throw new NotImplementedException();
		}
		return new ArrayList<Gene>(neighbours);
	}

}
