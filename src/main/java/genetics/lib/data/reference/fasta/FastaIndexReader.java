/*
 * Parses an index into two parallel lists: names, and four numbers per entry. Lookups then go by
 * entry number. getIndexByName and findRecord turn a requested sequence name into that number for
 * the FASTA readers, trying looser matches in turn.
 */
package genetics.lib.data.reference.fasta;

import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a FASTA index (.fai): one line per sequence with name, length, offset of the first base,
 * bases per line and bytes per line, separated by tabs.
 */
public class FastaIndexReader {

	private final List<String> names = new ArrayList<>();
	/**
	 * Each array holds length, offset, bases per line and bytes per line, in file order; entry i
	 * belongs to names.get(i).
	 */
	private final List<long[]> entries = new ArrayList<>();

	public FastaIndexReader(File index) throws IOException {
		try (InputStream in = new FileInputStream(index)) {
			read(in);
		}
	}

	/**
	 * A line without exactly five tab separated fields, or with a non-numeric field, throws
	 * InvalidParameterException.
	 */
	public FastaIndexReader(InputStream in) throws IOException {
		read(in);
	}

	private void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.isEmpty()) {
				continue;
			}
			// split drops trailing empty fields, so a line that ends in a tab also fails the
			// count.
			String[] fields = line.split("\t");
			if (fields.length != 5) {
				throw new InvalidParameterException("Invalid fasta index line: " + line);
			}
			try {
				entries.add(new long[] { Long.parseLong(fields[1]), Long.parseLong(fields[2]),
						Long.parseLong(fields[3]), Long.parseLong(fields[4]) });
			} catch (NumberFormatException e) {
				throw new InvalidParameterException("Invalid fasta index line: " + line);
			}
			// A name is added only after its numbers parse, so the two lists always stay the same
			// length.
			names.add(fields[0]);
		}
	}

	public int getSize() {
		return names.size();
	}

	public String getName(int index) {
		return names.get(index);
	}

	public int getLength(int index) {
		// Length, bases per line and width are cast to int. Offsets stay long, so positions beyond
		// the int range are kept.
		return (int) entries.get(index)[0];
	}

	public long getOffset(int index) {
		return entries.get(index)[1];
	}

	public int getLineBases(int index) {
		return (int) entries.get(index)[2];
	}

	public int getLineWidth(int index) {
		return (int) entries.get(index)[3];
	}

	/**
	 * Looks for the sequence called name; failing that for the header written for gene
	 * references ("gene|name"), then for a sequence whose first word is name, then for the same
	 * chromosome under another spelling ("chr1" and "1").
	 *
	 * @return the index of the sequence, -1 if none matches
	 */
	public int getIndexByName(String name, String gene) {
		if (name == null) {
			return -1;
		}
		// An exact match wins over every looser one. If names repeat, the first entry is taken.
		int index = names.indexOf(name);
		if (index == -1 && gene != null && !gene.isEmpty()) {
			index = names.indexOf(gene + "|" + name);
		}
		for (int i = 0; i < names.size() && index == -1; i++) {
			// Splitting at whitespace takes the first word, so "chr1 description" matches "chr1".
			if (names.get(i).split("\\s")[0].equals(name)) {
				index = i;
			}
		}
		for (int i = 0; i < names.size() && index == -1; i++) {
			// This is the last resort, and the first entry that Utils.isSameChromosome accepts is
			// used.
			if (Utils.isSameChromosome(names.get(i), name)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Record used by the readers for a name and gene: the first one when no name is given, and
	 * the only one of a single-sequence file whatever its name.
	 */
	int findRecord(String name, String gene, String file) throws IOException {
		int index = (name == null || name.isEmpty()) ? 0 : getIndexByName(name, gene);
		// A file with a single sequence serves any name.
		if (index == -1 && getSize() == 1) {
			index = 0;
		}
		// The size check catches an empty index, where the 0 chosen for a missing name does not
		// exist.
		if (index == -1 || index >= getSize()) {
			throw new IOException("Sequence " + (name == null ? "" : name) + " not found in " + file);
		}
		return index;
	}
}
