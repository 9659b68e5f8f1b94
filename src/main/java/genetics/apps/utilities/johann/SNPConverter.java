/*
 * Converts up to 1000 heterozygous SNPs from a tab-separated file into a VCF. Each position is
 * mapped from HG18 to HG19 through a remote REST call. The first genotype base is stored as the
 * observed allele and the second as the reference.
 */
package genetics.apps.utilities.johann;

import genetics.lib.data.variants.vcf.VCFWriter;
import genetics.lib.resources.ensembl.rest.RestMapping;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Converts source SNPs to VCF
 * 
 */
public class SNPConverter {

	public static void main(String[] args) throws IOException, InterruptedException {
		Human human = new Human();
		BufferedReader reader = new BufferedReader( new FileReader( new File( "/home/bob/Data/project/SRC_SNP660K.txt" ) ) );
		VCFWriter writer = new VCFWriter( new File( "/home/bob/Data/project/snp.vcf" ), new Human(), human.getDefaultVersion() );

		// Discards the header line.
		reader.readLine();
		String line = null;
		int total = 1000;
		// Columns 0, 2, 3 and 4 hold the name, chromosome, position and two-base genotype. The
		// counter drops only when a variant is written, so skipped lines do not use up the 1000.
		while ( (line = reader.readLine() ) != null && total > 0 ){
			String[] parts = line.split("\t");
			String name = parts[0];
			int position = Integer.parseInt( parts[3] );
			Chromosome chr = human.getChromosome( parts[2], human.getDefaultVersion() );
			String bases = parts[4];
			char a = bases.charAt(0);
			char b = bases.charAt(1);
			// Identical bases such as AA carry no variant and are skipped.
			if ( a == b ) continue;
			
			// convert
			Thread.sleep(500);
			int mappedPosition = RestMapping.convertHG18ToHG19( chr, position-1 );
			// A result of -1 means no mapping was found; the line is printed and not counted.
			if ( mappedPosition == -1 ){
				System.out.println( "No mapping found:" );
				System.out.println( line );
				continue;
			}
			
			VariantGensearch variant = new VariantGensearch( mappedPosition );
			variant.setFrequency( 1.0 );
			variant.setReality( ""+a );
			variant.setReference( ""+b );
			variant.setID( name );
			writer.write( chr.getName(), variant );
			
			total--;
			System.out.println(total);
		}

		
		reader.close();
		writer.close();
	}
	
}
