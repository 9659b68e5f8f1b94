/*
 * Writes each source SNP as a line holding chr plus the chromosome name, the position, the
 * position plus one, and a name built from the SNP's name and alleles.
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
 * Converts source SNPs to bed
 *
 */
public class SNPToBed {

	private static final String SOURCE = "/home/bob/Data/SRC_SNP660K.txt";

	public static void main(String[] args) throws IOException {
		JohannSNPReader reader = new JohannSNPReader( new File( SOURCE ) );
		BufferedWriter bed = new BufferedWriter( new FileWriter( new File( "/home/bob/Data/SRC_SNP660K.bed" ) ) );
		
		for ( Iterator<JohanSNP> iterator = reader.iterator() ; iterator.hasNext(); ){
			JohanSNP snp = iterator.next();
			// The two trailing letters mark whether allele A and allele B are the reference: A for
			// yes, B for no. For example, rs1 with alleles A and G, where only A is the reference,
			// becomes rs1:AG:AB.
			String name = snp.getName() + ":" + snp.getAlleleA() + snp.getAlleleB() + ":";
			if ( snp.isAReference() ) name += "A";
			else name += "B";
			if ( snp.isBReference() ) name += "A";
			else name += "B";
			
			bed.write( "chr" + snp.getChromosome().getName() + "\t" + snp.getPosition() + " " + (snp.getPosition()+1) + " " + name + "\n" );
		}
		bed.close();
		reader.close();
		System.out.println( "Done" );
	}
	
}
