/*
 * Annotates variants with the genes they touch and their worst consequence, using gene details and
 * FASTA reference sequence preloaded for every chromosome of one species. The constructor fills
 * two maps keyed by chromosome id, one of gene sources and one of references. annotateVariant
 * later resolves a variant's chromosome name to that id and hands the matching pair to
 * VariantTools.
 */
package genetics.lib.tools.art;

import genetics.lib.data.reference.Reference;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ArtAnnotator {
	
	private final Species species;
	private final Map<Integer, Genes> genesMap = new HashMap<>();
	private final Map<Integer, Reference> references = new HashMap<>();
	
	/**
	 * All loading happens here, so construction is slow and throws IOException if any chromosome's
	 * gene data or FASTA file cannot be read.
	 */
	public ArtAnnotator(Species species) throws IOException {
		this.species = species;
		loadData();
	}
	
	public void annotateVariant(VariantGensearch variant) {
		// Ids from getChromosomeId must match the Chromosome.getId keys used in loadData; for an
		// id that was not loaded, both map lookups return null.
		int id = this.species.getChromosomeId(variant.getChromosomeName());
		Genes genes = genesMap.get(id);
		VariantTools.setAffectedGenesForVariant(variant, genes, null);
		Reference reference = references.get(id);
		Consequence cons = VariantTools.getWorstConsequence(genes, reference, variant);
		variant.setWorstConsequence(cons); 
	}
	
	private void loadData() throws IOException {
		for (int i = 0; i < species.getChromosomes(); i++) {
			Chromosome chromosome = species.getChromosome(i);
			System.out.println("Load chromosome " + chromosome.getName() + " information");
			// initialize genes
			Genes temp = GenesFactory.createGeneSource(chromosome);
			temp.loadAllGeneDetails(false);
			genesMap.put(chromosome.getId(), temp);
			
			// initialize reference
			File ref = new File(getReference(chromosome));
			FastaRandomAccess reference = new FastaRandomAccess(0);
			reference.setup(ref, null, null);
			references.put(chromosome.getId(), reference);
			
			System.out.println("Finished loading chromosome " + chromosome.getName() + " information");
		}
	}
	
	/**
	 * The file name is chr, then the chromosome name, then an underscore and the species version
	 * label, then .fasta, all inside one fixed folder.
	 */
	private static String getReference(Chromosome chr) {
		String baseFolder = "/media/user/Elements/Data/Exome Project/references/";
		return baseFolder + "chr" + chr.getName() + 
				"_" + chr.getSpecies().getVersionName(chr.getVersion()) + ".fasta";
	}

}
