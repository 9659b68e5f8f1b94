/*
 * Loads a gene source for each human chromosome, an HPO phenotype provider for the default
 * assembly and a BioGrid interactome from a tab-separated file. It then builds a genome-wide gene
 * set from the per-chromosome sources. None of the created objects is kept.
 */
package genetics.apps.utilities.interactome;

import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.interactome.InteractomeFactory;
import genetics.lib.resources.phenotypes.PhenotypeProviderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InteractomeTests {

	public static void main(String[] args) throws IOException{
		Species human = Species.getSpecies( "human" );
		List<Genes> genes = new ArrayList<>();
		// Chromosomes are fetched by index, from 0 up to the count returned by getChromosomes.
		for (int i=0; i<human.getChromosomes(); i++  ) {
			Genes gene = GenesFactory.createGeneSource( human.getChromosome( i ) );
			genes.add(gene);
		}
		PhenotypeProviderFactory.getPhenotypeProvider( PhenotypeProviderFactory.PhenotypeProvidertype.HPO, human, human.getDefaultVersion()  );
		InteractomeFactory.createInteractome( InteractomeFactory.InteractomeType.BioGrid, "/home/bob/temp/BIOGRID-ORGANISM-Homo_sapiens-3.2.117.tab2.txt" );
		new GenesGenome( human, genes );
	}
	
}
