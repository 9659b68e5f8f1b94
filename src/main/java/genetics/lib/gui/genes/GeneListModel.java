/*
 * Presents a filtered view of a gene list to a Swing list. The filter is lowercased and looked up
 * as a phenotype: if that lookup returns one, genes affected by it are kept; otherwise genes are
 * kept when their lowercased name contains the filter. setFilter and setArray recompute the cached
 * count that getSize reports. getElementAt scans the list for the index-th accepted gene.
 */
package genetics.lib.gui.genes;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDFactory;

import java.util.List;

import javax.swing.AbstractListModel;

public class GeneListModel extends AbstractListModel<Gene> {
	private List<Gene> array;
	private String filter = "";
	private PhenotypeID phenotype = null;
	private int amount = 0;
	
	@Override
	public int getSize() {
		if ( array == null ) return 0;
		return amount;
	}
	
	/**
	 * An empty filter accepts every gene. For example, with no phenotype match, filter "ab"
	 * accepts a gene named "XAb1" because its name lowercases to "xab1".
	 */
	private boolean isValid(Gene gene) {
		if ( filter.equals("") ) return true;

		if ( phenotype != null ) return gene.isAffected(phenotype);
		return gene.getName().toLowerCase().indexOf(filter)>=0;
	}
	
	private int calculateSize() {
		if ( array == null ) return 0;

		int amount = 0;
		for ( Gene gene : array ) if ( isValid(gene) ) amount++;

		return amount;
	}
	
	public void setFilter(String filter) {
		this.filter = filter.toLowerCase();
		phenotype = PhenotypeIDFactory.getPhenotype(this.filter);
		fireContentsChanged(this, 0, amount);
		amount = calculateSize();
	}
	
	@Override
	public Gene getElementAt(int index) {
		if ( index<=-1 ) return null;
		if ( array == null ) return null;
		if ( filter.equals("") ) return array.get(index);

		// Counts down the requested index on each accepted gene, so each call scans from the
		// start. Index 1 over accepted genes A and C returns C; an index past the accepted count
		// returns null.
		for ( Gene gene : array ) {
			boolean valid = isValid(gene);
			if ( valid && index==0 ) return gene;
			if ( valid ) index--;
		}

		return null;
	}
	
	public int getElementIndex(Gene gene) {
		if ( array == null ) return -1;

		for ( int i=0; i<array.size(); i++ )
			if ( getElementAt(i) == gene ) return i;

		return -1;
	}
	
	public void setArray(List<Gene> gene) {
		// Listeners are told the old range was removed before the list is swapped and the count
		// recomputed.
		if ( this.array != null ) this.fireIntervalRemoved(this, 0, array.size());
		array = gene;
		amount = calculateSize();
		if ( this.array != null ) this.fireIntervalAdded(this, 0, array.size());
	}
}
