/*
 * Accumulates integer totals per string in a HashMap; an unknown name reads as 0.
 */
package genetics.lib.algos.statistics;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StringCounter {

	private final Map<String, Integer> counter = new HashMap<>();
	
	public void addValue(String name, int count) {
		if(!counter.containsKey(name)) {
			counter.put(name, 0);
		}
		counter.put(name, counter.get(name)+count);
	}
	
	/**
	 * Returns the map's live key set, which changes as names are added.
	 */
	public Set<String> getStrings() {
		return counter.keySet();
	}

	public int getStringCount(String name) {
		if(!counter.containsKey(name)) {
			return 0;
		}
		return counter.get(name);
	}
	
	/**
	 * Number of distinct names added, including those whose total is 0.
	 */
	public int getUniques() {
		return counter.size();
	}
	
}
