package genetics.lib.gui.widgets;

import genetics.lib.data.genes.Gene;
import genetics.lib.gui.genes.GeneListModel;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDFactory;
import genetics.lib.tools.Utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * A list for selecting genes from a given species and chromosome. The genes are
 * preloaded for all the chromosomes of the current species
 * 
 */
public class GeneSelectionList extends JList {

	/**
	 * The list cell renderer that displays each gene name and creates a
	 * tooltip for the column for extended information
	 */
	public static class CellRenderer extends JLabel implements ListCellRenderer<Gene> {

		@Override
		public Component getListCellRendererComponent(JList<? extends Gene> list, Gene gene, int index, boolean isSelected, boolean hasFocus) {
			setText(gene.getName());

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				setOpaque(true);
			} else {
				setOpaque(false);
				setForeground(list.getForeground());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());

			// Prepare the tooltip
			String tooltip = "<html>";
			tooltip += "Chromosome : " + gene.getChromosome() + "<br>";
			tooltip += "Name : " + gene.getName() + "<br>";
			tooltip += "Entrez : " + gene.getEntrezId() + "<br>";
			tooltip += "Length : " + gene.getLength() + "<br>";
			if (gene.getTranscripts() > 0) {
				tooltip += "Protein coding : " + ((gene.isProteinCoding()) ? "Yes" : "No") + "<br>";
				tooltip += "Transcripts : " + gene.getTranscripts() + "<br>";
			}
			int phenotypes = gene.getPhenotypes().size();
			if (phenotypes > 0) {
				tooltip += "Phenotypes : " + phenotypes + "<br>";
			}
			tooltip += "</html>";

			setToolTipText(tooltip);

			return this;
		}
	}

	/**
	 * Wether only a gene can be selected or more then one can be selected
	 */
	public enum SelectionMode {
		SINGLE_SELECTION, MULTI_SELECTION
	}
	;
	private Species species;
	private int versionId;
	// The filtered list of genes
	private GeneListModel model;
	// The selected chromosome
	private String chromosome;
	// Filtered genes chromosomes, when no chromosome selected, then a filter is applied to the elements selected on all genome and informtion regarding the chromosome of origin is lost, this fixes it
	private List<Integer> combinedFilteredGenesChromosome = new ArrayList<>();
	// Chromosome cache
	private Map<String, Genes> chromosomeCache = Collections.synchronizedMap(new HashMap<String, Genes>());
	// The thread that is in charge of caching all the required information needed for a fast response
	private Thread cachingThread;
	// The filter for the genes
	private AtomicReference<String> filter;
	// Should each gene be loaded with all the details or just the basic info
	private boolean loadAllDetails = false;

	/**
	 * Default constructor
	 */
	public GeneSelectionList(boolean loadDetails) {
		species = new Human();
		versionId = species.getDefaultVersion();
		chromosome = "";
		filter = new AtomicReference<>("");
		loadAllDetails = loadDetails;

		model = new GeneListModel();
		setCellRenderer(new CellRenderer());
		preCacheChromosomes();
	}

	/**
	 * Default constructor
	 */
	public GeneSelectionList() {
		this(false);
	}

	/**
	 * The thread that caches each chromosome internally
	 */
	private class ChromosomeCacher implements Runnable {

		@Override
		public void run() {
			// Runs on the background thread. The interrupt checks let preCacheChromosomes stop an
			// outdated load between chromosomes.
			for (int i = 0; i < species.getChromosomes(); i++) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				String chromosomeName = species.getChromosomeName(i);
				Genes genes = GenesFactory.createGeneSource(versionId, species, chromosomeName);
				// Load the details here instead of on the main thread
				if (loadAllDetails) {
					genes.loadAllGeneDetails(true);
				}
				// Save it to the hashmap
				if (!Thread.currentThread().isInterrupted()) {
					synchronized (chromosomeCache) {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						chromosomeCache.put(chromosomeName, genes);
					}

					// When a genome-wide search is active, it is rerun on the Swing thread so
					// newly cached chromosomes appear in the results.
					if (filter.get().length() >= 3) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								setFilter(filter.get());
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Preload all the chromosomes from the current species to get quick chromosome
	 * change
	 */
	private void preCacheChromosomes() {
		synchronized (chromosomeCache) {
			// Interrupt any previous caching thread
			if (cachingThread != null) {
				// interrupt only sets a flag; the old thread stops at its next check, not at once.
				cachingThread.interrupt();
			}
			// Cleared before the new thread starts so genes from a previous species or version are
			// never mixed in.
			chromosomeCache.clear();
		}
		cachingThread = new Thread(new ChromosomeCacher());
		cachingThread.start();
	}

	/**
	 * Allow multi/single selection of genes
	 * 
	 * @param mode selection mode
	 */
	public void setGeneSelectionMode(SelectionMode mode) {
		if (mode == SelectionMode.SINGLE_SELECTION) {
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		} else if (mode == SelectionMode.MULTI_SELECTION) {
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
	}

	/**
	 * Set the chromosome where the genes will be queried
	 * 
	 * @param chromosome chromosome id
	 */
	public void setChromosome(String chromosome) {
		this.chromosome = chromosome;

		// An empty chromosome means the whole genome. The list stays empty until a filter of three
		// or more characters is set.
		if (chromosome.isEmpty()) {
			model.setArray(new ArrayList<Gene>());
			setModel(model);
		} else {
			Genes genes = chromosomeCache.get(chromosome);

			// The caching thread has not been able to retrieve the requested list
			if (genes == null) {
				// When the cache does not have this chromosome yet, it is loaded directly on the
				// calling thread.
				genes = new GenesEnsembl(species, chromosome, versionId);
			}
			model.setArray(genes.getAll());
			setModel(model);
		}
	}

	/**
	 * Set a new reference and reload all the genes
	 * 
	 * @param version new reference
	 */
	public void setReferenceVersion(int version) {
		versionId = version;
		// The cache was just cleared here, so setChromosome usually falls back to a direct load.
		preCacheChromosomes();
		setChromosome(chromosome);
	}

	/**
	 * Set a new species, this will reload all the genes again from the newly
	 * select species
	 * 
	 * @param species new species
	 */
	public void setSpecies(Species species, int version, String chromosome) {
		this.species = species;
		versionId = version;
		preCacheChromosomes();
		setChromosome(chromosome);
	}

	/**
	 * Set the filter to apply on the gene lists
	 * 
	 * @param filter new filter
	 */
	public void setFilter(String filter) {
		model.setFilter(filter);
		// Stored in lowercase so the name match below and the caching thread compare
		// case-insensitively.
		this.filter.set(filter.toLowerCase());
		combinedFilteredGenesChromosome.clear();

		// If the filter names a phenotype, genes are matched by that phenotype instead of by name.
		PhenotypeID phenotype = PhenotypeIDFactory.getPhenotype(filter.toLowerCase());
		// The genome-wide search runs only with no chromosome selected and a filter of at least
		// three characters. Otherwise only the model's own filter applies.
		if (chromosome.isEmpty() && filter.length() >= 3) {
			ArrayList<Gene> genes = new ArrayList<>();

			for (int i = 0; i < species.getChromosomes(); i++) {
				String chromosomeName = species.getChromosomeName(i);
				Genes chromosomeGenes = chromosomeCache.get(chromosomeName);

				if (chromosomeGenes != null) {
					for (Gene gene : chromosomeGenes.getAll()) {
						boolean valid = false;

						if (phenotype == null) {
							String geneName = gene.getName().toLowerCase();
							// Check if the filter is contained on the gene list
							if (geneName.contains(this.filter.get())) {
								valid = true;
							}
						} else {
							if (gene.isAffected(phenotype)) {
								valid = true;
							}
						}

						if (valid) {
							genes.add(gene);
							// Kept parallel to genes, so row n of the list maps to its chromosome
							// index here.
							combinedFilteredGenesChromosome.add(i);
						}
					}
				}
			}

			model.setArray(genes);
			setModel(model);
		}
	}

	/**
	 * Search for a gene based on its name
	 * 
	 * @param name gene name
	 * @return gene object, null if the gene has not been found
	 */
	public Gene searchGene(String name) {
		// Join caching thread
		if (cachingThread != null) {
			try {
				// Waits for caching to finish so every chromosome can be searched; this blocks the
				// caller.
				cachingThread.join();
			} catch (InterruptedException ex) {
				// If interrupted, the search goes on over whatever has been cached so far.
				Utils.logException(ex);
			}
		}

		for (int i = 0; i < species.getChromosomes(); i++) {
			Genes chromosomeGenes = chromosomeCache.get(species.getChromosomeName(i));

			if (chromosomeGenes != null) {
				for (Gene gene : chromosomeGenes.getAll()) {
					// The first match in chromosome order wins, and the comparison ignores case.
					if (gene.getName().equalsIgnoreCase(name)) {
						return gene;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Get the list of selected genes by the user
	 * 
	 * @return selected genes
	 */
	public List<Gene> getSelectedGenes() {
		ArrayList<Gene> selected = new ArrayList<>();
		for (Object gene : getSelectedValues()) {
			selected.add((Gene) gene);
		}
		return selected;
	}

	/**
	 * Get the list of selected chromosomes to work with
	 * 
	 * @return selected chromosomes
	 */
	public List<Integer> getSelectedChromosomes() {
		List<Integer> chromosomes = new ArrayList<>();

		// A chromosome was used to select the genes
		if (!chromosome.isEmpty()) {
			// With a chromosome chosen, every listed gene comes from it, so one id is returned
			// however many genes are selected.
			chromosomes.add(species.getChromosomeId(chromosome));
		} else {
			for (int index : getSelectedIndices()) {
				// Maps each selected row back through the chromosome list that setFilter built.
				chromosomes.add(combinedFilteredGenesChromosome.get(index));
			}
		}
		return chromosomes;
	}
}
