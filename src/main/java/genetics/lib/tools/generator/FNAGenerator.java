/*
 * Cuts a sequential reference into 100-base chunks and writes each one as a FASTA-style record
 * headed with its start offset.
 */
package genetics.lib.tools.generator;

import genetics.lib.data.reference.fasta.FastaSequential;

import java.io.File;
import java.io.PrintWriter;

public class FNAGenerator {
	private FastaSequential reference;
	private final static int SEQUENCE_LENGTH = 100;

	public FNAGenerator(FastaSequential reference) {
		this.reference = reference;
	}

	/**
	 * Loops until getNextBases returns empty; the offset grows by the full chunk length each time,
	 * so the third record is headed POS:200. Errors are printed, and the number of records written
	 * so far is returned.
	 */
	public int generateSequences(File output) {
		int count = 0;
		String sequence;
		int index = 0;
		boolean run = true;
		PrintWriter out;
		try {
			out = new PrintWriter(output);
			sequence = null;
			while (run) {
				sequence = reference.getNextBases(SEQUENCE_LENGTH);
				if (sequence.isEmpty()) {
					run = false;
				} else {
					out.write(createRecord(sequence, index));
					index += SEQUENCE_LENGTH;
					count++;
				}
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}

	private String createRecord(String sequence, int position) {

		return ">GEN POS:" + position + "\n" + sequence + "\n";
	}
}
