/*
 * Shows the genes hit by several variant comparisons as one flat table, with each comparator's
 * rows placed one after another in list order. Each row lookup walks that list, subtracting each
 * comparator's size until the index falls inside one, then reads that comparator's genes,
 * alignments or alignment lists. setComparators must run before rows are read, and genes passed to
 * setRoiGenes have their names drawn in bold.
 */
package genetics.apps.framework.gui.tools.compare.variants.genes;

import genetics.apps.framework.data.external.compare.variants.AggregatedGene;
import genetics.apps.framework.data.external.compare.variants.VariantGeneComparator;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.compare.variants.CompareVariantsModel;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;

import java.util.ArrayList;
import java.util.List;

public class GeneCompareModel extends TableModel<MetaAggregatedGene> {
   
    
    /**
     * Null until setComparators is called; every row lookup below walks it.
     */
    private List<VariantGeneComparator> comparators;
    
    
    
    
    
	@Override
	public int getRowCount() {
	    return CompareVariantsModel.getResultsSize(comparators);
	}



	public void setComparators(List<VariantGeneComparator> comparators) {
        this.comparators = comparators;
        fireTableDataChanged();
    }


    
	
	
	/**
	 * Maps a flat row to its comparator's local index. With sizes 3 and 5, row 4 fails 4 < 3,
	 * becomes 1, and returns the second comparator's gene 1. Returns null past the last
	 * comparator.
	 */
	public AggregatedGene getAgregatedGene(int index) {
	    for (int i = 0; i < comparators.size(); i++) {
	        int size = comparators.get(i).size();
	        if (index < size) {
	            return comparators.get(i).getAffectedGenes().get(index);
	        }
	        index -= size;
	    }
	    
	    return null;
	}
	
	
	/**
	 * Same walk as getAgregatedGene, but returns the comparator itself.
	 */
	private VariantGeneComparator getComparator(int index) {
        for (int i = 0; i < comparators.size(); i++) {
            int size = comparators.get(i).size();
            if (index < size) {
                return comparators.get(i);
            }
            index -= size;
        }
        
        return null;
    }
	
	
	/**
	 * The row only selects the comparator; the second argument indexes that comparator's
	 * alignments.
	 */
	public ReferenceAlignment getAlignment (int index, int alignment) {
	    for (int i = 0; i < comparators.size(); i++) {
            int size = comparators.get(i).size();
            if (index < size) {
                return comparators.get(i).getAlignments().get(alignment);
            }
            index -= size;
        }
        
        return null;
	}
	
	
	/**
	 * Uses the reference chromosome of the comparator's first alignment, so that comparator needs
	 * at least one alignment.
	 */
	public Chromosome getChromosome(int index) {
		VariantGeneComparator comparator = comparators.get(CompareVariantsModel.getComparatorIndex(comparators, index));
		return comparator.getAlignments().get(0).getReferenceChromosome();
		
	}
	
	
	
	
	
    
    @Override
    public Class<?> getColumnClass(int x) {
        switch(x) {
        case CHROMOSOME: return Chromosome.class;
        case GENE: return String.class;
       
        }
        return Integer.class;
    }

    
   
	
	
	
	
	@Override
	public Object getValueAt(int y, int x) {
		switch (x) {
		case CHROMOSOME: return getChromosome(y);
		case GENE: return getAgregatedGene(y).getGene().getName();
		
		case VARIANTS : return getAgregatedGene(y).getTotalPositive();
		case NEGATIVE_VARIANTS: return getAgregatedGene(y).getTotalNegative();
		
		
		}
		return null;
	}


	/**
	 * Headers follow the index constants below, which the switch statements use as case labels.
	 */
	private static final String[] NAMES = {"Chr", "Gene", "Variants", "Negative"};
	private final int CHROMOSOME = 0;
	private final int GENE = 1;
	private final int VARIANTS = 2;
	private final int NEGATIVE_VARIANTS = 3;
	@Override
	public String[] getColumnNames() {
		return NAMES;
	}
	
	
	
	@Override
    public String getCellTooltip(int x, int y) {
        // Only the Variants column has a tooltip, with one HTML line per alignment; i indexes both
        // the gene's counts and the comparator's alignments.
        switch (x) {
        case VARIANTS:
            String tooltip = "<html>";
            AggregatedGene gene = getAgregatedGene(y);
            for (int i = 0; i < gene.getAlignments(); i++) {
                ReferenceAlignment alignment = getAlignment(y, i);
                Patient patient = alignment.getRawAlignment().getRawData().getPatient();
                tooltip += patient.getName() + " / " + alignment.getName() + ": " + gene.getAffectedCount(i) + " <br>";
            }
            tooltip += "</html>";
            return tooltip;
        }
        return null;
    }

    /**
     * Starts empty so getDisplayedText works before setRoiGenes; contains relies on Gene's equals.
     */
    private List<Gene> roiGenes = new ArrayList<>();
	
	@Override
	public MetaAggregatedGene getEntry(int y) {
	    // Built fresh on each call for the popup menu, pairing the gene with its comparator's
	    // inclusive and exclusive lists.
	    MetaAggregatedGene temp = new MetaAggregatedGene();
	    temp.setGene(getAgregatedGene(y));
	    VariantGeneComparator comparator = getComparator(y);
	    temp.setInclusive(comparator.getInclusive());
	    temp.setExclusive(comparator.getExclusive());
	    return temp;
	}
	
	@Override
    public String getDisplayedText(int x, int y, String original, Object value) {
	    if (x == GENE) {
	        if (roiGenes.contains(getAgregatedGene(y).getGene())) {
	            return "<html><b>" + original + "</b></html>";
	        }
	    }
	    
	    return original;
	}
	
	public void setRoiGenes(List<Gene> genes) {
        roiGenes = genes;
    }
}
