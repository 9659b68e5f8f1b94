/*
 * Writes the names of protein-coding human HG19 genes that have at least one phenotype to a text
 * file, one per line, then prints how many were written.
 */
package genetics.apps.utilities.geneLister;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.species.Human;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Main {

	public static void main(String[] args) throws IOException{

		GenesGenome genes = GenesGenome.getSpeciesGenes( new Human(), Human.Version.HG19.id );
		genes.loadDetails();

		int count = 0;

		BufferedWriter writer = new BufferedWriter( new FileWriter( new File("/home/alice/genes.txt") ) );
		for ( Gene gene : genes.getAll() ) {
			// Non-coding genes are dropped before the phenotype check, so the printed count covers
			// only coding genes with phenotypes.
			if (!gene.isProteinCoding() ) continue;
			if ( gene.getPhenotypes().size() > 0 ) {
				writer.write( gene.getName() + "\n" );
				count++;
			}
		}
		System.out.println( "Listed " + count + " genes" );
		writer.close();
	}

}
