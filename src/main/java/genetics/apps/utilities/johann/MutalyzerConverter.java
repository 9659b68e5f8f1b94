/*
 * Reads source SNP records and writes up to 10000 of them as chromosome:positionREF>ALT strings,
 * one per line. Each converted record is also echoed beside its SNP name. Records without
 * coverage, or whose allele A is not the reference, are counted and skipped.
 */
package genetics.apps.utilities.johann;

import genetics.apps.utilities.johann.snpReader.JohanSNP;
import genetics.apps.utilities.johann.snpReader.JohannSNPReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

/**
 * Converts source SNPs to Mutalyzer notation
 * 
 */
public class MutalyzerConverter {

	private static final String SOURCE = "/home/bob/Data/project/SRC_SNP660K.txt";

	public static void main(String[] args) throws IOException {
		JohannSNPReader reader = new JohannSNPReader( new File( SOURCE ) );
		BufferedWriter writer = new BufferedWriter( new FileWriter( new File( "/home/bob/Data/project/muta1.txt" ) ) );
		int total = 0;
		int noCoverage = 0;
		int noReference = 0;
		int converted = 0;
		// Skipped records do not count toward the 10000 limit, so the loop may read many more
		// records than it writes.
		for ( Iterator<JohanSNP> iterator = reader.iterator() ; iterator.hasNext() && converted < 10000; ){
			JohanSNP snp = iterator.next();
			total++;
			if ( !snp.hasCoverage() ) {
				noCoverage++;
				continue;
			}
			if ( !snp.isAReference() ) {
				noReference++;
				continue;
			}
			String name = convertToMutalyzer(snp);
			writer.write( name + "\n" );
			System.out.println( snp.getName() + " " + name );
			converted++;
		}
		System.out.println( "Total " + total );
		System.out.println( "Converted " + converted );
		System.out.println( "No coverage " + noCoverage );
		System.out.println( "No reference " + noReference );
		writer.close();
		reader.close();
	}
	
	private static String convertToMutalyzer( JohanSNP snp ) {
		char ref = snp.getAlleleA(); 
		// Allele A is used as the reference base and allele B as the new base. Position 12345 with
		// alleles A and G gives the chromosome's NCBI name followed by :12345A>G.
		return snp.getChromosome().getNCBIName() + ":" + snp.getPosition() + ref + ">" + snp.getAlleleB();
	}

}
