/*
 * Serves variants from an in-memory list in order, for code that expects a VariantReader.
 */
package genetics.lib.data.variants;

import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.IOException;
import java.util.List;

public class VariantListReader implements VariantReader {
	private List<VariantGensearch> list;
	private int index = 0;

	public VariantListReader(List<VariantGensearch> list) {
		this.list = list;
	}

	@Override
	public VariantGensearch next() {
		// Calling this past the end throws from List.get, so check hasNext first.
		return list.get(index++);
	}

	@Override
	public boolean hasNext() {
		return index < list.size();
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public double getProgress() {
		// An empty list reports 0 instead of dividing by zero; e.g. 3 of 4 read gives 0.75.
		if (list.size() > 0) {
			return (double) index / (double) list.size();
		} else {
			return 0;
		}
	}
}
