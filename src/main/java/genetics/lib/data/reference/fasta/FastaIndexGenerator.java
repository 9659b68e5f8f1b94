/*
 * Builds a FASTA index by streaming the file byte by byte into an Indexer. The Indexer tracks the
 * current line and sequence. It writes one tab-separated entry each time a new header starts, and
 * one more at the end. generateIndexIfNeeded rebuilds only when the index is missing or not newer.
 * writeIndex deletes the index again if reading or writing fails.
 */
package genetics.lib.data.reference.fasta;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the samtools style index (.fai) next to a FASTA file. The name of a sequence is its whole
 * header line without the '>'.
 */
public class FastaIndexGenerator {

	/**
	 * Creates fasta.fai when it is missing or not newer than the FASTA file.
	 *
	 * @return the path of the index
	 */
	public static String generateIndexIfNeeded(String fastaPath) throws IOException {
		File fasta = new File(fastaPath);
		File index = new File(fastaPath + ".fai");
		// Equal timestamps count as stale, so the index is rebuilt.
		if (!index.exists() || index.lastModified() <= fasta.lastModified()) {
			writeIndex(fasta, index);
		}
		return index.getPath();
	}

	public static String generateIndexIfNeeded(File fasta) throws IOException {
		return generateIndexIfNeeded(fasta.getPath());
	}

	private static void writeIndex(File fasta, File index) throws IOException {
		try (InputStream in = new FileInputStream(fasta);
				Writer out = new BufferedWriter(new FileWriter(index, StandardCharsets.UTF_8))) {
			Indexer indexer = new Indexer(out, fasta);
			byte[] buffer = new byte[1 << 16];
			int read;
			while ((read = in.read(buffer)) != -1) {
				for (int i = 0; i < read; i++) {
					indexer.add(buffer[i]);
				}
			}
			indexer.finish();
		} catch (IOException e) {
			// a partial index would be taken as up to date next time
			index.delete();
			throw e;
		}
	}

	/**
	 * Follows the bytes of the FASTA file and writes one index line per sequence. All lines of a
	 * sequence but the last must have the same length, else the positions in the index would be
	 * wrong and an IOException is thrown.
	 */
	private static final class Indexer {
		private final Writer out;
		private final File fasta;
		private final ByteArrayOutputStream header = new ByteArrayOutputStream();
		private String name = null;
		private long position, lineStart, offset, length;
		private int lineBases, lineWidth, bases;
		private boolean inHeader, lastLine;

		Indexer(Writer out, File fasta) {
			this.out = out;
			this.fasta = fasta;
		}

		void add(byte b) throws IOException {
			// position counts the bytes read so far, so from here on it is the offset just past b.
			position++;
			if (b == '\n') {
				endLine();
			} else if (b == '>' && position - 1 == lineStart) {
				writeEntry();
				inHeader = true;
				header.reset();
			} else if (inHeader) {
				header.write(b);
			} else if (b != '\r') {
				bases++;
			}
		}

		private void endLine() throws IOException {
			if (inHeader) {
				name = header.toString(StandardCharsets.UTF_8).trim();
				inHeader = false;
				// This assumes the first base follows the header's newline directly. The first
				// line that holds bases sets the offset again below, in case blank lines come
				// first.
				offset = position;
				length = 0;
				lineBases = 0;
				lineWidth = 0;
				lastLine = false;
			} else if (name != null && bases > 0) {
				// A line after the short last line, or a line longer than the first line, would
				// break the fixed layout.
				if (lastLine || (lineBases > 0 && bases > lineBases)) {
					throw new IOException("Different line lengths in sequence " + name + " of " + fasta);
				}
				if (lineBases == 0) {
					offset = lineStart;
					lineBases = bases;
					// The first sequence line sets the layout: "ACGT\n" gives 4 bases and a width
					// of 5.
					lineWidth = (int) (position - lineStart);
				} else if (bases < lineBases || position - lineStart != lineWidth) {
					lastLine = true;
				}
				length += bases;
			} else if (length > 0) {
				// an empty line ends the sequence lines
				lastLine = true;
			}
			bases = 0;
			// lineStart marks the first byte of the next line. It is used both to spot a header
			// '>' and to measure line widths.
			lineStart = position;
		}

		void finish() throws IOException {
			// the last line may have no newline
			if (position > lineStart) {
				endLine();
			}
			writeEntry();
		}

		private void writeEntry() throws IOException {
			if (name != null) {
				// Fields: name, number of bases, offset of the first base, bases per line, bytes
				// per line.
				out.write(name + "\t" + length + "\t" + offset + "\t" + lineBases + "\t" + lineWidth + "\n");
			}
		}
	}
}
