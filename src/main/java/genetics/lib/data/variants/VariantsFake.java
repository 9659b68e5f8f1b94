/*
 * A variants source that always holds nothing: every query returns a new empty list, while
 * loading, clearing, closing and setFilters do nothing. It reports itself ready and updateable.
 * Variants.createFromFile returns it when no file is given or a read fails.
 */
package genetics.lib.data.variants;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.UnknownSpecies;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VariantsFake extends Variants {

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Chromosome getChromosome() {
		// Builds a new UnknownSpecies on each call and returns its chromosome 0.
		return new UnknownSpecies().getChromosome(0);
	}

	@Override
	public ArrayList<VariantGensearch> getRegion(int start, int end) {
		return new ArrayList<VariantGensearch>();
	}

	@Override
	public ArrayList<VariantGensearch> getAll() {
		return new ArrayList<VariantGensearch>();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public String getName() {
		return "Fake Variants";
	}

	@Override
	public void clear() {
	}

	@Override
	public void load() {
	}

	@Override
	public void setFilters(List<VariantFilter> filters) {
	}

	@Override
	public void close() {
	}

	@Override
	public File getSource() {
		return null;
	}

	@Override
	public boolean isUpdateable() {
		return true;
	}
}
