/*
 * Rewraps the sequence lines of a FASTA file to at most 80 characters and copies header lines
 * unchanged. Sequence text is carried from one input line to the next in last, so short lines are
 * joined and long ones split. The carried text is written out before each header and at the end of
 * the file.
 */
package genetics.apps.utilities.fastaTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FixFasta {

	private static final File SOURCE = new File("/home/user/Data/brca1Indel/BRCA1indel/BRCA1refseqGENEdel50b.fasta");
	private static final File DESTINATION = new File("/home/user/Data/brca1Indel/BRCA1indel/BRCA1refseqGENEdel50bC.fasta");
	
	private static final int MAX_LINE_SIZE = 80;
	
	
	public static void main(String[] args) throws IOException {
		fixFasta(SOURCE, DESTINATION);
	}
	
	private static void fixFasta(File source, File destination) throws IOException{
		BufferedReader in = new BufferedReader(new FileReader(source));
		BufferedWriter out = new BufferedWriter(new FileWriter(destination));
		
		String line = null;
		String last = "";
		while ((line = in.readLine()) != null){
			if (line.startsWith(">")){
				//flush the rest of the previous sequence before the next header
				if (last.length() > 0){
					out.write(last + "\n");
					last = "";
				}
				out.write(line + "\n");
			} else {
				String temp = "";
				
				// Example: 50 carried characters plus a 60-character line make 110, written as one
				// 80-character line with 30 kept in last.
				line = last + line;
				// Strictly greater: exactly 80 characters stay carried and are written by the next
				// header, at the end, or when joined with more text.
				while (line.length() > MAX_LINE_SIZE){
					temp = line.substring(0, MAX_LINE_SIZE);
					out.write(temp + "\n");
					line = line.substring(MAX_LINE_SIZE);
				}
				last = line;
			}
		}
		
		if (last != null && last.length() > 0){
			out.write(last + "\n");
		}
		
		// Closing the buffered writer flushes it; without this the tail of the output would not
		// reach the file.
		in.close();
		out.close();
	}
}
