/*
 * Loads human gene models for one chromosome from a tab-separated UCSC table into an in-memory
 * list, and answers lookups from that list. The constructor resolves the table through the cache
 * and parses it. Every gene and transcript shares one Chromosome built from the given name.
 * isReady reports whether parsing finished. A static helper also downloads whole UCSC chromosome
 * FASTA files, trying the mirrors in order.
 */
package genetics.lib.resources.geneinfo.ucsc;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;
import genetics.lib.tools.Cache;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GenesUCSC implements Genes {

	/**
	 * Tried in array order by downloadChromosome, so the first entry is the preferred mirror.
	 */
	public static UCSCMirror[] mirrors = new UCSCMirror[] { new UCSCMirror("UCSC europe", "hgdownload.soe.ucsc.edu"),
			new UCSCMirror("UCSC america", "hgdownload.cse.ucsc.edu") };

	/**
	 * Kept in table order, with overlapping neighbours merged, so getRegion's binary search
	 * depends on the table being sorted by start.
	 */
	private final List<Gene> genes = new LinkedList<Gene>();
	private boolean valid = false;
	private final Chromosome chromosome;

	//Assume only human
	private final Species species = new Human();
	private final int version = 0;

	public GenesUCSC(String url, String chromosome) {
		// Species and version are fixed to human version 0, whatever the table holds.
		this.chromosome = new Chromosome(new Human(), new Human().getChromosomeId(chromosome), 0);
		try {
			File temp = Cache.getLocalFile(url, false, false, "");
			// When no local file is available, nothing is parsed and isReady stays false.
			if (temp != null) {
				parse(temp, chromosome);
			}
		} catch (IOException e) {
			Utils.warning("Could not load UCSC genes");
			Utils.logException(e);
		}
	}

	/**
	 * Parses file
	 * 
	 * @param file
	 * @param chromosome
	 */
	private void parse(File file, String chromosome) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String line = "";
			while ((line = in.readLine()) != null) {
				// Columns used: 0 name and id, 1 chromosome, 2 strand, 3 and 4 gene start and
				// stop, 8 and 9 comma-separated exon starts and stops.
				String[] elements = line.split("\t");

				// Exact, case-sensitive match on the chromosome string passed to the constructor.
				// Rows for other chromosomes are skipped.
				if (elements[1].equals(chromosome)) {

					int start = Integer.parseInt(elements[3]);
					int stop = Integer.parseInt(elements[4]);

					Gene temp;

					//Entries sharing a start or stop with the previous gene are merged into it
					if (genes.size() > 0 && (genes.get(genes.size() - 1).getStart() == start || genes.get(genes.size() - 1).getStop() == stop)) {
						// Only the last gene is checked. With a previous gene at 100-500 and a row
						// at 100-700, that gene becomes 100-700 and keeps its first name and
						// strand.
						temp = genes.get(genes.size() - 1);
						temp.setStart(Math.min(start, temp.getStart()));
						temp.setStop(Math.max(stop, temp.getStop()));
					} else {
						temp = new Gene(this, this.chromosome, elements[0], elements[0], start, stop);
						temp.setReverse(elements[2].equals("-"));
						genes.add(temp);
					}

					// String.split drops trailing empty strings, so "10,20," yields two exons.
					// Both lists must be the same length or indexing stops[i] fails.
					String[] starts = elements[8].split(",");
					String[] stops = elements[9].split(",");

					Transcript transcript = new Transcript(temp);
					transcript.setId(elements[0]);
					transcript.setName(elements[0]);
					for (int i = 0; i < starts.length; i++) {
						Exon exon = new Exon(Integer.parseInt(starts[i]), Integer.parseInt(stops[i]));
						transcript.addExon(exon);
					}
					// Merged rows take the strand of the gene they join, not their own column 2.
					transcript.setReverse(temp.isReverse());
					transcript.setType(Transcript.Type.Other);
					temp.addTranscript(transcript);
				}
			}
			// Set only after the whole file is read, so an IOException partway through leaves
			// isReady false.
			valid = true;
			in.close();

		} catch (IOException e) {
			Utils.warning("Could not load USCS genes");
		}
	}

	/**
	 * Downloads UCSC chromosomes from a mirror. Mirrors are tried in ascending order.
	 * 
	 * @param chromosome
	 * @param file
	 * @param listener
	 * @return the downloaded file, or null if no mirror succeeded
	 */
	public static File downloadChromosome(Chromosome chromosome, File file, DownloadProgressListener listener) {
		String chrName = chromosome.getName();
		Species species = chromosome.getSpecies();

		//UCSC names the mitochondrial chromosome "M"
		if ((species.equals(new Human()) || species.equals(new Mouse())) && chrName.equalsIgnoreCase("MT")) {
			chrName = "M";
		}

		// The directory comes from the species' version name for the chromosome's version.
		String path = "/goldenPath/" + species.getVersionName(chromosome.getVersion()) + "/chromosomes/";

		File temp = null;
		for (UCSCMirror mirror : mirrors) {
			String url = mirror.getUrl() + path + "chr" + chrName + ".fa.gz";
			Utils.info("Download " + url);
			try {
				temp = Cache.getFile(url, file, listener);
				// Stops at the first mirror whose download does not throw. If every mirror throws,
				// temp stays null.
				break;
			} catch (IOException e) {
				Utils.logException(e);
			}
		}
		return temp;
	}

	@Override
	public int getSize() {
		return genes.size();
	}

	@Override
	public Gene getGene(int index) {
		return genes.get(index);
	}

	@Override
	public List<Gene> getAll() {
		return genes;
	}

	@Override
	public boolean loadGeneDetails(Gene gene) {
		return true;
	}

	@Override
	public String getTranscriptSearchUrl() {
		return "";
	}

	@Override
	public List<Gene> getRegion(int start, int end) {
		List<Gene> temp = new LinkedList<Gene>();
		// Searches with a zero-length probe gene at start. The result depends on Gene's natural
		// ordering matching the list order.
		int index = Collections.binarySearch(genes, new Gene(this, chromosome, "", "", start, start));
		if (index < 0) {
			// A miss returns -(insertionPoint)-1. For example, -3 becomes 3 and then 2, the first
			// gene ordered after the probe.
			index *= -1;
			index--;
		}
		// Steps back one gene so that a gene beginning just before start but reaching into the
		// region is still checked.
		index = Math.max(0, index - 1);
		for (int i = index; i < genes.size(); i++) {
			Gene gene = genes.get(i);
			if (Utils.isOverlapping(start, end, gene.getStart(), gene.getStop())) {
				temp.add(gene);
			} else {
				// Scanning ends at the first gene that neither overlaps nor stops at or before
				// end. Genes stopping before end are skipped without ending the scan.
				if (gene.getStop() > end) {
					break;
				}
			}
		}
		return temp;
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public String getName() {
		return "USCS Genes";
	}

	@Override
	public String getGeneSearchUrl() {
		return "";
	}

	@Override
	public void loadAllGeneDetails() {
	}

	@Override
	public void loadAllGeneDetails(boolean fast) {
	}

	@Override
	public Gene getGeneByName(String name) {
		// The name, Entrez id and id lookups are linear scans that return the first match, or null
		// if none matches.
		for (Gene gene : genes) {
			if (gene.getName().equalsIgnoreCase(name)) {
				return gene;
			}
		}
		return null;
	}

	@Override
	public Gene getGeneByEntrezId(int id) {
		for (Gene gene : genes) {
			if (gene.getEntrezId() == id) {
				return gene;
			}
		}
		return null;
	}

	@Override
	public Gene getGeneById(String id) {
		for (Gene gene : genes) {
			if (gene.getId().equals(id)) {
				return gene;
			}
		}
		return null;
	}

	@Override
	public Chromosome getChromosome() {
		return chromosome;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String getSpecies() {
		return species.getName();
	}

	@Override
	public void close() {
		// Empties the list but leaves isReady unchanged.
		genes.clear();
	}

}
