package genetics.lib.resources.pathways.kegg;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.pathways.Pathway;
import genetics.lib.resources.pathways.PathwaySource;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads every pathway for one species at construction and reads one details file per pathway, so
 * building this is costly.
 */
public class PathwaySourceKegg implements PathwaySource {

	public static final String KEGG_URL = "http://rest.kegg.jp/";

	/** Non-specific pathway list URL */
	private static final String PATHWAY_LIST_SOURCE = KEGG_URL + "/list/pathway/";
	private static final String PATHWAY_DETAILS = KEGG_URL + "/get/";

	private final List<Pathway> pathways = new ArrayList<>();
	private final String speciesID;

	public PathwaySourceKegg(Species species) throws IOException {
		speciesID = getSpeciesID(species);
		loadPathwayList();
	}

	/**
	 * Unmatched species get an empty id, and loadPathwayList then loads no pathways.
	 */
	private static String getSpeciesID(Species species) {
		if (species.equals(Species.getSpecies("Human"))) {
			return "hsa";
		} else if (species.equals(Species.getSpecies("Mouse"))) {
			return "mmu";
		} else if (species.equals(Species.getSpecies("Elegans"))) {
			return "cel";
		} else if (species.equals(Species.getSpecies("ecoli"))) {
			return "ecol";
		}
		return "";
	}

	private void loadPathwayList() throws IOException {
		if (speciesID.isEmpty()) {
			Utils.warning("Species has no kegg source setup");
			return;
		}
		File file = Cache.getLocalFile(PATHWAY_LIST_SOURCE + speciesID, true, false, "KEGG");
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		String[] parts;

		// path:hsa00010<TAB>Glycolysis / Gluconeogenesis - Homo sapiens (human)
		while ((line = reader.readLine()) != null) {
			parts = line.split("\t");
			if (parts.length == 2) {
				// "path:hsa00010" splits into "path" and "hsa00010"; the second part names the
				// details file.
				String[] idParts = parts[0].split(":");
				if (idParts.length == 2) {
					// Only the human suffix is stripped, e.g. "Glycolysis / Gluconeogenesis - Homo
					// sapiens (human)" becomes "Glycolysis / Gluconeogenesis"; other species keep
					// the full text.
					int homoIndex = parts[1].indexOf(" - Homo");
					String name = parts[1];
					if (homoIndex >= 0) {
						name = parts[1].substring(0, homoIndex);
					}
					PathwayKegg pathway = new PathwayKegg(name, idParts[1]);
					loadPathwayDetails(pathway);
					pathways.add(pathway);
				}
			} else {
				// Lines without exactly two tab-separated fields are printed and skipped.
				System.out.println(line);
			}
		}
		reader.close();
	}

	/**
	 * Loads genes in pathways
	 * 
	 * Files are in the form of
	 * 
	 * <pre>
	 * GENE 	8737   RIPK1; RIP1 [KO:K04455] [EC:2.7.11.1]
	 *   	7186   TRAF2; TRAF2HA, TNFRAP1 [KO:K04453]
	 *   	8717   TRADD; CRADD, TNFRSF1AA [KO:K04454]
	 * 	 	57161  CASP8; FADD3, MACH, MCH5 [KO:K04393] [EC:3.4.22.61]
	 * 	 	8655   IKBKB; IKK-BETA, IKBKA, IMD15, NFKBIKB, mck5 [KO:K04458] [EC:2.7.11.10]
	 * 	 	8656   IKBKG; CD40BP, FIP-3, IKK-gamma, IMD33, IP, NDPBPAR-1, NEMO, NFKBIKG, STAT2BP [KO:K04459]
	 * 	 	1173   AIFM1; AIFM, AMID, CURE7 [KO:K05854] [EC:1.6.3.3]
	 *   	329   BIRC2; API1, AIP1, CIAP1, HAIP1, MIHC, RNF49 [KO:K04442] [EC:2.3.2.27]
	 *   	330   BIRC3; AIP1, API2, C11orf13, CIAP2, HAIP1, MALT2, MIHC, RNF48 [KO:K04444] [EC:2.3.2.27]
	 *   	5970   RELA; NFKB3, TF65 [KO:K02489]
	 * </pre>
	 * 
	 * @param pathway
	 * @throws IOException
	 */
	private void loadPathwayDetails(PathwayKegg pathway) throws IOException {
		File file = Cache.getLocalFile(PATHWAY_DETAILS + pathway.getID(), true, false, true, "KEGG");
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		boolean genesStarted = false;
		String name;
		int id;
		while ((line = reader.readLine()) != null) {
			// The gene block ends at the first unindented line after GENE, so only the first block
			// is read.
			if (genesStarted && !line.startsWith(" ") && !line.startsWith("\t")) {
				break;
			}
			if (!genesStarted && line.startsWith("GENE")) {
				genesStarted = true;
			}
			if (!genesStarted) {
				continue;
			}
			if (line.startsWith("GENE")) {
				// Removes the GENE keyword so the first entry parses like the indented lines after
				// it.
				line = line.substring(line.indexOf(" "));
			}
			if (line == null)
				continue;
			line = line.trim();
			// line is now: "8737 RIPK1; RIP1 [KO:K04455] [EC:2.7.11.1]"
			int spaceIndex = line.indexOf(" ");
			if (spaceIndex < 0)
				continue;
			String entrezId = line.substring(0, spaceIndex);
			// Entries whose first token is not an integer are skipped.
			id = Utils.parseInt(entrezId, -1);
			if (id == -1)
				continue;
			line = line.substring(entrezId.length()).trim();
			// line is now: "RIPK1; RIP1 [KO:K04455] [EC:2.7.11.1]"
			int semicolonIndex = line.indexOf(";");
			if (semicolonIndex < 0)
				continue;
			// Example: "8737 RIPK1; RIP1 [KO:K04455]" gives id 8737 and name "RIPK1"; entries
			// without a semicolon are dropped.
			name = line.substring(0, semicolonIndex);

			pathway.addGene(name, id);
		}
		reader.close();
	}

	@Override
	public List<Pathway> getPathways() {
		// This is the internal list itself, not a copy.
		return pathways;
	}

	/**
	 * Comparator to compare genes based on entrez-id. Entrez-id must be set
	 */
	private final static Comparator<Gene> ENTREZ_COMPARATOR = new Comparator<Gene>() {

		@Override
		public int compare(Gene o1, Gene o2) {
			return o1.getEntrezId() - o2.getEntrezId();
		}
	};

	/**
	 * Comparator to compare genes based on name. Name must be set
	 */
	private final static Comparator<Gene> NAME_COMPARATOR = new Comparator<Gene>() {

		@Override
		public int compare(Gene o1, Gene o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};

	@Override
	public void annotateGenes(List<Gene> genes) {
		long start = System.currentTimeMillis();
		/*
		 * Genes are looked up by id. Name will be tried as a fallback
		 */
		List<Gene> idList = new ArrayList<Gene>(genes);
		// Sorting copies keeps the caller's list order; each binary search must use the comparator
		// its own list was sorted with.
		Collections.sort(idList, ENTREZ_COMPARATOR);
		List<Gene> nameList = new ArrayList<Gene>(genes);
		Collections.sort(nameList, NAME_COMPARATOR);

		for (Pathway pathway : pathways) {
			for (Pathway.PathwayGene pathwayGene : pathway.getGenes()) {
				// Default contains mostly invalid data, except the name and id
				Gene tempGene = new Gene(null, Chromosome.FAKE_CHROMOSOME, "", pathwayGene.name, -1, -1);
				tempGene.setEntrezId(pathwayGene.id);

				// If several genes share this id, binary search returns one of them, and only that
				// gene gets the pathway.
				int index = Collections.binarySearch(idList, tempGene, ENTREZ_COMPARATOR);
				Gene gene = null;
				if (index >= 0) {
					gene = idList.get(index);
				} else { // try to annotate based on name.
					// The name is only tried when no gene has the id; duplicate names behave as
					// for ids.
					index = Collections.binarySearch(nameList, tempGene, NAME_COMPARATOR);
					if (index >= 0) {
						gene = nameList.get(index);
					}
				}
				if (gene != null) {
					gene.addPathway(pathway);
				}
			}
		}
		System.out.println("Annotated pathways in " + (System.currentTimeMillis() - start) + " ms");
	}

	/**
	 * Loads human pathways, annotates HG19 genes and prints how many distinct pathway gene ids and
	 * annotated genes there are.
	 */
	public static void main(String[] args) throws IOException {

		Species human = Species.getSpecies("Human");
		PathwaySourceKegg pathways = new PathwaySourceKegg(human);

		GenesGenome genes = GenesGenome.getSpeciesGenes(human, Human.Version.HG19.id);
		Set<Integer> geneIds = new HashSet<Integer>();
		for (Pathway pathway : pathways.pathways) {
			for (Pathway.PathwayGene gene : pathway.getGenes()) {
				geneIds.add(gene.id);
			}
		}
		System.out.println("Unique gene ids " + geneIds.size());
		pathways.annotateGenes(genes.getAll());
		int annotatedCount = 0;
		for (Gene gene : genes.getAll()) {
			if (gene.getPathways().size() > 0) {
				annotatedCount++;
			}
		}
		System.out.println("Annotated genes " + annotatedCount);
	}

}
