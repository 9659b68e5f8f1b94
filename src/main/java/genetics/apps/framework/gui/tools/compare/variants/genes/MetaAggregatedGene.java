/*
 * Holds one table row for the popup menu: an aggregated gene plus the inclusive and exclusive
 * alignment lists of the comparator it came from. GeneCompareModel.getEntry fills all three
 * fields, and the setters store the lists as given, without copying.
 */
package genetics.apps.framework.gui.tools.compare.variants.genes;

import genetics.apps.framework.data.external.compare.variants.AggregatedGene;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;

import java.util.List;

public class MetaAggregatedGene {
    private AggregatedGene gene;
    private List<ReferenceAlignment> inclusive;
    private List<ReferenceAlignment> exclusive;
    public AggregatedGene getGene() {
        return gene;
    }
    public void setGene(AggregatedGene gene) {
        this.gene = gene;
    }
    public List<ReferenceAlignment> getInclusive() {
        return inclusive;
    }
    public void setInclusive(List<ReferenceAlignment> inclusive) {
        this.inclusive = inclusive;
    }
    public List<ReferenceAlignment> getExclusive() {
        return exclusive;
    }
    public void setExclusive(List<ReferenceAlignment> exclusive) {
        this.exclusive = exclusive;
    }
    
}
