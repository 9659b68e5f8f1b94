/*
 * Prints a usage line when it is called with no arguments, then constructs a ReadGenerator. The
 * private method opens a FASTQ writer on the output file and closes it.
 */
package genetics.apps.utilities.generator;

import genetics.lib.data.sequences.fastq.FastqWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ReadGenerator {

	public static void main(String[] args) {
		if ( args.length == 0 ) help();
		new ReadGenerator();
	}
	
	private static void help(){
		System.out.println( "Usage : COMMAND -f REFERENCE.fasta -o OUTPUT.fastq" );
	}
	
	private void generateRandomReads( List<File> fasta, File output ) throws IOException{
		FastqWriter writer = new FastqWriter(output);
		
		writer.close();
	}

}
