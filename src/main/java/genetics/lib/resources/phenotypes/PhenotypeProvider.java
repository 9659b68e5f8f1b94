package genetics.lib.resources.phenotypes;

import genetics.lib.data.genes.Gene;

import java.util.List;

/**
 * When hasPhenotypes is false, getPhenotypeSource may return null, as the placeholder provider
 * does.
 */
public interface PhenotypeProvider {

	/**
	 * Will annotate gene by adding any information it has about phenotype
	 * associations.
	 */
	public void annotateGene(Gene gene);

	/**
	 * @return true if this provider can add phenotype information.
	 */
	public boolean hasPhenotypes();

	/**
	 * 
	 * @return Describes what source generates the phenotypic associations
	 */
	public String getPhenotypeSource();

	/**
	 * May be lazy loaded
	 * 
	 * @return list of all phenotypes, can return immutable list.
	 */
	public List<Phenotype> getPhenotypes();
}
