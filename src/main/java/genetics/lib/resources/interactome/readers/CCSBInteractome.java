/*
 * Streams interactions from a tab-separated CCSB file with the same look-ahead: the constructor
 * reads the first record, and next returns it while reading the one after, so next gives null once
 * hasNext is false.
 */
package genetics.lib.resources.interactome.readers;

import genetics.lib.resources.interactome.InteractomeReader;
import genetics.lib.resources.interactome.data.Interaction;
import genetics.lib.resources.interactome.data.InteractionGeneFactory;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CCSBInteractome implements InteractomeReader {

	public static final String DATA_SOURCE = "/home/jdoe/temp/CCSB-HuRI_preliminary_release_1.3.tsv";

	private final BufferedReader reader;

	private Interaction next = null;

	private final InteractionGeneFactory geneFactory = new InteractionGeneFactory();

	public CCSBInteractome(String source) throws IOException {
		reader = new BufferedReader(new FileReader(source));
		next = getNext();
	}

	/**
	 * Only lines starting with the header prefix are skipped; every other line, a blank one
	 * included, goes to parseLine.
	 */
	private Interaction getNext() throws IOException {
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("entrez_gene_ida")) {
				return parseLine(line);
			}
		}
		return null;
	}

	/**
	 * Fields 0 and 2 are Entrez ids and fields 1 and 3 lowercased names; a blank line splits to a
	 * single field and throws ArrayIndexOutOfBoundsException.
	 */
	private Interaction parseLine(String line) {
		String[] parts = line.split("\t");
		int entrezA = Utils.parseInt(parts[0], -1);
		String geneA = parts[1].toLowerCase();

		int entrezB = Utils.parseInt(parts[2], -1);
		String geneB = parts[3].toLowerCase();

		// create return
		return new Interaction(geneFactory.createGene(geneA, entrezA), geneFactory.createGene(geneB, entrezB));
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public Interaction next() throws IOException {
		Interaction temp = next;
		next = getNext();
		return temp;
	}

	@Override
	public boolean hasNext() {
		return next != null;
	}

}
