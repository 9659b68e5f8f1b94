/*
 * Writes FASTA records one at a time through a buffered writer. Each addSequence call writes a
 * header and then the bases in slices of a fixed size. close flushes and closes the file.
 */
package genetics.lib.data.reference.fasta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes sequences to a new FASTA file, replacing any earlier content.
 */
public class FastaWriter {

	private static final int LINE_LENGTH = 80;

	private final BufferedWriter out;
	private final boolean wrapLines;

	/**
	 * @param wrapLines true writes the bases in lines of 80, false writes each sequence on one line
	 */
	public FastaWriter(File file, boolean wrapLines) throws IOException {
		this.out = new BufferedWriter(new FileWriter(file));
		this.wrapLines = wrapLines;
	}

	public void addSequence(String name, String bases) throws IOException {
		out.write(">" + name + "\n");
		// Unwrapped output uses the whole sequence as one slice. An empty sequence gets only its
		// header line.
		int lineLength = wrapLines ? LINE_LENGTH : Math.max(1, bases.length());
		for (int i = 0; i < bases.length(); i += lineLength) {
			out.write(bases, i, Math.min(lineLength, bases.length() - i));
			out.write("\n");
		}
	}

	public void close() throws IOException {
		out.close();
	}
}
