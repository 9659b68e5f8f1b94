/*
 * Wraps a Gene as an expressed region from start to stop, taking its name and id from the gene and
 * reporting the Gene type.
 */
package genetics.lib.algos.rna.data;

import genetics.lib.data.genes.Gene;

public class ExpressedGene extends ExpressedRegionAbstract {

	private final Gene gene;
	
	public ExpressedGene(final Gene gene, final int start, final int stop) {
		super(gene.getName(), start, stop);
		this.gene = gene;
	}
	
	@Override
	public String getId() {
		return gene.getId();
	}

	@Override
	public ExpressedRegion.ExpressedRegionType getType() {
		return ExpressedRegion.ExpressedRegionType.Gene;
	} 
}
