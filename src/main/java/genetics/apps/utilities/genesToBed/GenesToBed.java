/*
 * Writes every protein-coding gene on HG19 chromosome 17 to a BED file. After gene details are
 * loaded, each coding gene is added as a subregion of a single region that spans the whole
 * chromosome. That region is written once at the end.
 */
package genetics.apps.utilities.genesToBed;

import genetics.lib.data.annotations.bed.BedWriter;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;

import java.io.File;
import java.io.IOException;

public class GenesToBed {

	public static void main(String[] args) throws IOException{
		Species species = Species.getSpecies("Human");
		Chromosome chromosome = species.getChromosome( "chr17", Human.Version.HG19.id );
		Genes genes = GenesFactory.createGeneSource(chromosome);
		genes.loadAllGeneDetails();

		BedWriter bed = new BedWriter( new File("/home/bob/chr17.bed") );
		// The span from 0 to Integer.MAX_VALUE is wide enough to hold any gene on the chromosome
		// as a subregion.
		RegionOfInterest<Region> geneRegion = new RegionOfInterest<Region>( chromosome.getName(), chromosome, null, 0, Integer.MAX_VALUE);
		
		for ( Gene gene : genes.getAll() ){
			boolean isCoding = false;
			// A gene counts as coding if any one of its raw transcripts is of protein type.
			for ( Transcript transcript : gene.getTranscriptsRaw() ) {				
				if ( transcript.getType() == Transcript.Type.Protein ){
					isCoding = true;
				}
			}
			
			if ( isCoding ){
				geneRegion.addSubregion( gene );
			}
		}
		
		bed.write(geneRegion);
		bed.close();
	}
}
