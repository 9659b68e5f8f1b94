/*
 * Keeps an in-memory list of marked variants in the natural order of VariantGensearch, inserting
 * each one at its binary-search position. markVariant and unmarkVariant change a variant's marked
 * flag and its list membership together, so a variant is added only while unmarked and removed
 * only while marked. No file backs the list, and load does nothing.
 */
package genetics.apps.visualization.viewer.data.dataSources.local;

import genetics.lib.data.variants.Variants;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.UnknownSpecies;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VariantMarked extends Variants {
	private final List<VariantGensearch> variants = new ArrayList<VariantGensearch>();
	
	public void markVariant(VariantGensearch var, VariantGensearch.MarkedType type)
	{
		if(!var.isMarked())
		{
			var.setMarked(type);
			this.addVariant(var);
		}
	}
	
	public void unmarkVariant(VariantGensearch var)
	{
		if(var.isMarked())
		{
			var.setMarked(VariantGensearch.MarkedType.NotMarked);
			this.removeVariant(var);
		}
	}

	@Override
	public String getName() {
		return "Local variant cache";
	}

	@Override
	public int getCount() {
		return variants.size();
	}

	@Override
	public List<VariantGensearch> getAll() {
		// Returns the backing list itself, not a copy.
		return variants;
	}

	@Override
	public boolean isReady() {
		return variants != null;
	}

	public void addVariant(VariantGensearch var)
	{
		// keep the list sorted: convert a negative search result into the insertion point
		int index = Collections.binarySearch(variants, var);
		// binarySearch returns -(insertion point) - 1, so -3 becomes 3 and then 2; when an equal
		// element is found at index i, the new one is inserted at i ahead of it, so duplicates are
		// kept.
		if(index < 0) { index *=-1; index--; }
		variants.add(index, var);
	}
	
	public void removeVariant(int index)
	{
		variants.remove(index);
	}
	
	public void removeVariant(VariantGensearch var)
	{
		// Removes by equals and, unlike unmarkVariant, leaves the variant's marked flag as it is.
		variants.remove(var);
	}
	
	@Override
	public void clear() {
		variants.clear();
	}

	@Override
	public void load() {		
	}

	@Override
	public void close() {
		variants.clear();		
	}

	@Override
	public Chromosome getChromosome() {
		return new UnknownSpecies().getChromosome(0);
	}

	@Override
	public File getSource() {
		return null;
	}

	@Override
	public boolean isUpdateable() {
		return false;
	}
}
