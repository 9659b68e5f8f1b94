/*
 * Packs FASTA sequence into a byte-per-three-bases binary file with DNACompressor. main loads
 * 45000-base regions through FastaRandomAccess and compresses each group of three characters into
 * one byte. It writes 15000 bytes per region until the region text ends with "-". main2 instead
 * streams a plain FASTA file in 45000-character chunks through DNACompressor.compressLong.
 */
package genetics.apps.utilities;

import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.tools.DNACompressor;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FastaCompressor {
	public static void main(String[] args) throws IOException {
		String inFile = "data/hg19/chrX.fa.gz";
		String outFile = "data/hg19/chrX.bfa";
		
		FastaRandomAccess ref = new FastaRandomAccess(0);
		ref.setup(inFile, null, null);
		String region = "";
		
		int i, size = 45000;
		// Three bases fit in each byte, so 45000 bases give 15000 bytes.
		byte[] buffer = new byte[size/3];
		int reads = 0;
		
		try {
			FileOutputStream out = new FileOutputStream(new File(outFile));
			
			// Reading continues until the loaded region text ends with "-", which this loop uses
			// as its end marker.
			while (!region.endsWith("-")){
				// Region k covers [k*45000, k*45000 + 45000); for example, the second pass loads
				// 45000 to 90000.
				ref.loadRegion(reads*size, reads*size + size);
				region = ref.getRegionSequence();
				
				for (i=0; i<buffer.length; i++){
					// Math.min shortens the last group when the region length is not a multiple of
					// three.
					String subSequence = region.substring(i*3, Math.min(i*3 + 3, region.length()));
					buffer[i] = DNACompressor.compress(subSequence);
				}

				out.write(buffer);
				reads++;
			}
			
			out.close();
		} catch (Exception e){
			Utils.logException(e);
		}
	}
	
	public static void main2(String[] args) {
		String inFile = "data/elegans/c.elegans_chr2.fasta";
		String outFile = "data/elegans/c.elegans_chr2.2.bfa";
		
		int size = 45000, read;
		char[] inBuffer = new char[size];
		
		try {
			FileOutputStream out = new FileOutputStream(new File(outFile));
			BufferedReader in = new BufferedReader(new FileReader(inFile));
			read = 0;
			
			do {
				read = in.read(inBuffer);
				// A return of -1 at end of stream ends the loop before anything empty is written.
				if (read <= 0) break;
				out.write(DNACompressor.compressLong(new String(inBuffer, 0, read)));
			} while (read > 0);
		
		} catch (Exception e){
			Utils.logException(e);
		}
	}
}
