/*
 * Keeps an in-memory list of references mirrored to an XML file and notifies registered listeners
 * of every change. loadConfig derives the base folder from the config path. loadXml then parses
 * the file through the static loadReferences, sorts the result with REFERENCE_COMPARATOR and feeds
 * it to addReference(FrameWorkReference). Every add or remove rewrites the whole file through
 * saveXml, except while the loading flag is set. The download variant of addReference builds FASTA
 * files under the base folder's references subfolder, reads their length, and then goes through
 * the same single-reference add.
 */
package genetics.apps.framework.data.internal.references;

import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.resources.ensembl.rest.RestGeneReference;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.ReferenceDownloader;
import genetics.lib.resources.geneinfo.ReferenceDownloaderFactory;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.DownloadProgressListener;
import genetics.lib.tools.Utils;
import genetics.lib.tools.XMLTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for managing the references stored in an xml file
 * 
 */
public class ReferenceManagerXML {

	/**
	 * Set only while loadXml re-adds parsed entries, so that saveXml returns at once and the file
	 * being read is not rewritten once per entry.
	 */
	private boolean loading = false;

	/**
	 * Each listener gets this manager after each add and each removal, and once more at the end of
	 * loadConfig.
	 */
	private List<DataUpdatedListener<ReferenceManagerXML>> listeners = new ArrayList<DataUpdatedListener<ReferenceManagerXML>>();

	/**
	 * After a load the order is comparator order; later additions are appended. Indices into this
	 * list are what getReference(int) and the remove methods take.
	 */
	private List<FrameWorkReference> references = new ArrayList<FrameWorkReference>();

	/**
	 * Read by loadXml and fully overwritten by saveXml.
	 */
	private File configLocation;

	private String referenceFolder = "references";

	/**
	 * Either empty or the config file's grandparent folder with a trailing separator; it prefixes
	 * relative reference paths and download targets.
	 */
	private String baseFolder = "";

	/**
	 * Loads references.xml
	 */
	public ReferenceManagerXML() {
		// A bare file name has no parent folder, so the base folder stays empty.
		this("references.xml");
	}

	/**
	 * Loads the given references xml file
	 */
	public ReferenceManagerXML(String path) {
		// Listeners cannot be registered yet, so the notification from this first load reaches
		// nobody.
		loadConfig(path);
	}

	/**
	 * Can be called again to switch files; the list is replaced, not merged.
	 */
	public void loadConfig(String path) {
		configLocation = new File(path);
		baseFolder = "";
		try {
			// For "/data/proj/config/references.xml" the parent is "/data/proj/config" and its
			// parent is "/data/proj", giving "/data/proj/". For "references.xml", getParentFile()
			// is null, so the NullPointerException is caught and the folder stays empty.
			if (new File(path).getParentFile().getParent() != null) {
				baseFolder = new File(path).getParentFile().getParent()
						+ File.separatorChar;

			}
		} catch (NullPointerException e) {
		}
		Utils.info("Use base ref folder " + baseFolder + " " + path);
		// addReference also notifies once per loaded entry, so listeners hear of a load several
		// times.
		loadXml();
		informListeners();
	}

	private void loadXml() {
		// Cleared first so that a missing or empty file yields an empty list.
		references.clear();
		if (!configLocation.exists() || configLocation.length() == 0) {
			return;
		}
		try {
			loading = true;
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// External general and parameter entities are not resolved while parsing.
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			docBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configLocation);
			doc.getDocumentElement().normalize();
			// With any other root name the list stays empty.
			if (doc.getDocumentElement().getNodeName().equals("references")) {

				// The map drops duplicates, and its arbitrary order is the reason for the sort.
				Map<String, FrameWorkReference> referenceMap = loadReferences(
						doc.getDocumentElement(), baseFolder);
				List<FrameWorkReference> referencesList = new ArrayList<FrameWorkReference>();
				referencesList.addAll(referenceMap.values());
				Collections.sort(referencesList, REFERENCE_COMPARATOR);
				for (FrameWorkReference ref : referencesList) {
					addReference(ref);
				}
			}
		} catch (FileNotFoundException e) {
			// not important
		} catch (Exception e) {
			// Entries are added only after all of them are parsed, so a failure inside
			// loadReferences leaves the list empty.
			Utils.logException(e);
		} finally {
			// Cleared in finally so that later changes are saved even after a failed load.
			loading = false;
		}
	}

	/**
	 * Reads each "reference" child by the same names that createReferenceElement writes; other
	 * child nodes, such as whitespace text, are skipped.
	 */
	public static Map<String, FrameWorkReference> loadReferences(
			Node referencesRoot, String baseFolder) throws IOException {
		Map<String, FrameWorkReference> referenceMap = new HashMap<String, FrameWorkReference>();
		NodeList references = referencesRoot.getChildNodes();
		for (int i = 0; i < references.getLength(); i++) {
			Node node = references.item(i);
			if (node.getNodeName().equals("reference")) {

				String species = XMLTools.getNodeValue(node, "species");
				String version = XMLTools.getNodeValue(node, "version");
				String chromosome = XMLTools.getNodeValue(node, "chromosome");
				String file = XMLTools.getNodeValue(node, "file");
				String gene = XMLTools.getNodeValue(node, "gene");
				String id = XMLTools.getNodeValue(node, "id");
				String geneId = XMLTools.getNodeValue(node, "geneId");
				// A missing start becomes offset 0; a length of -1 marks the missing-length case
				// handled below.
				int start = Utils.parseInt(
						XMLTools.getNodeValue(node, "start"), 0);
				int length = Utils.parseInt(
						XMLTools.getNodeValue(node, "length"), -1);
				FrameWorkReference ref = new FrameWorkReference(baseFolder);
				ref.setSpecies(species);
				ref.setVersion(version);
				ref.setChromosome(chromosome);
				ref.setFile(file);

				// try to use relative path
				if (!new File(ref.getAbsoluteFile()).exists()) {
					String relativePath = XMLTools.getNodeValue(node,
							"relativePath");
					if (!relativePath.isEmpty()) {
						File tempFile = new File(baseFolder + relativePath);
						if (tempFile.exists() && tempFile.isFile()) {
							ref.setFile(tempFile.getCanonicalPath());
						} else {
							relativePath = Utils.replaceSeparators(relativePath);
							tempFile = new File(baseFolder + relativePath);
							if (tempFile.exists() && tempFile.isFile()) {
								ref.setFile(tempFile.getCanonicalPath());
							}
						}
					}
				}
				ref.setId(id);
				ref.setOffset(start);
				ref.setGene(gene);
				ref.setGeneId(geneId);
				// The length is taken by opening the FASTA file; an IOException from that leaves
				// this method and aborts the whole load.
				if (length == -1) {
					// needed to calculate length for references with missing
					// length tag
					FastaRandomAccess reference = new FastaRandomAccess(0);
					reference.setup(ref.getAbsoluteFile(),
							ref.getChromosomeName(), ref.getGene());
					length = reference.getLength();
					reference.close();
				}
				ref.setLength(length);
				// Key is absolute file, chromosome name and version joined; a later entry with the
				// same three values replaces an earlier one.
				referenceMap.put(ref.getAbsoluteFile() + ""
						+ ref.getChromosomeName() + "" + ref.getVersion(), ref);
			}
		}
		return referenceMap;
	}

	/**
	 * Builds a fresh document from the list in its current order and writes it as UTF-8 with
	 * indentation and no XML declaration; errors are logged, not thrown.
	 */
	private void saveXml() {
		if (loading) {
			return;
		}
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("references");
			doc.appendChild(root);
			for (FrameWorkReference ref : references) {
				// false keeps file paths relative in the saved file.
				Element child = createReferenceElement(doc, ref, baseFolder,
						false);
				root.appendChild(child);
			}

			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);

			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(configLocation), "UTF-8");
			out.write(sw.toString());
			out.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * absolutePath chooses which form of the path goes into "file". relativePath is the absolute
	 * file relativized against baseFolder: with "/data/proj/" and
	 * "/data/proj/references/chr1_x.fasta" it is "references/chr1_x.fasta".
	 */
	public static Element createReferenceElement(Document doc,
			FrameWorkReference ref, String baseFolder, boolean absolutePath) {
		Element child = doc.createElement("reference");
		child.setAttribute("species", ref.getSpecies());
		child.setAttribute("version", ref.getVersion());
		child.setAttribute("chromosome", ref.getChromosomeName());
		child.setAttribute("gene", ref.getGene());
		String file = ref.getRelativeFile();
		if (absolutePath) {
			file = ref.getAbsoluteFile();
		}
		child.setAttribute("file", file);
		child.setAttribute("start", "" + ref.getOffset());
		child.setAttribute("id", ref.getId());
		child.setAttribute("geneId", ref.getGeneId());
		child.setAttribute("length", "" + ref.getLength());
		if (Utils.isJava7OrMore()) {
			Path pathAbsolute = Paths.get(ref.getAbsoluteFile());
			Path pathBase = Paths.get(baseFolder);
			// relativize throws IllegalArgumentException when one path is absolute and the other
			// relative, as with an empty base folder; the attribute is then left out.
			try {
				Path pathRelative = pathBase.relativize(pathAbsolute);
				String relativepath = pathRelative.toString();
				child.setAttribute("relativePath", relativepath);
			} catch (IllegalArgumentException e) {
			}
		}
		return child;
	}

	/**
	 * Returns the count, not the list.
	 */
	public int getReferences() {
		return references.size();
	}

	/**
	 * Sets no gene and no id. If reading the length fails, the error is logged and the reference
	 * is still added.
	 */
	public boolean addReference(Species species, String version,
			String chromosome, int offset, String file) {
		FrameWorkReference ref = new FrameWorkReference(baseFolder);
		ref.setSpecies(species.getName());
		ref.setVersion(version);
		ref.setChromosome(chromosome);
		ref.setFile(file);
		ref.setOffset(offset);
		try {
			// The length is read at once, as loadReferences does for entries without one.
			FastaRandomAccess reference = new FastaRandomAccess(0);
			reference.setup(ref.getAbsoluteFile(), ref.getChromosomeName(), ref.getGene());
			ref.setLength(reference.getLength());
			reference.close();
		} catch (IOException e) {
			Utils.logException(e);
		}

		return addReference(ref);
	}

	/**
	 * Downloads or reuses the reference of a chromosome or gene and adds it to
	 * the list
	 * 
	 * @throws IOException
	 */
	public boolean addReference(Species species, int version, int chromosome,
			Gene gene, DownloadProgressListener tassProgress)
					throws IOException {
		// download reference file for chromosome
		String output = "";
		// With a gene, the reference covers that gene plus any flanking sequence; without one, it
		// covers the whole chromosome.
		FrameWorkReference ref = new FrameWorkReference(baseFolder);
		boolean success = false;
		String chromosomeName = species.getChromosomeName(chromosome);
		String versionName = species.getVersionName(version);
		// The whole-chromosome file is named chr<chromosome>_<version>.fasta and is downloaded
		// only when absent; having no downloader for the species and version counts as failure.
		if (gene == null) {
			new File(baseFolder + referenceFolder + File.separatorChar)
			.mkdirs();
			output = baseFolder + referenceFolder + File.separatorChar + "chr"
					+ chromosomeName + "_" + versionName + ".fasta";
			Chromosome chrom = species.getChromosome(chromosome, version);
			if (!new File(output).exists()) {
				Utils.info("Download reference");
				ReferenceDownloader downloader = ReferenceDownloaderFactory
						.getReferenceDownloader(species, version);
				if (downloader != null) {
					File download = downloader.downloadChromosome(chrom,
							new File(output), tassProgress);
					success = download != null;
				} else {
					success = false;
				}
			} else {
				Utils.info("Use existing reference " + output);
				success = true;
			}
			output = baseFolder + referenceFolder + File.separatorChar + "chr"
					+ chromosomeName + "_" + versionName + ".fasta";
			ref.setOffset(0);
			ref.setGene("");
			if (success) {
				Genes genes = GenesFactory.createGeneSource(chrom);
				genes.loadAllGeneDetails();
			}

		} else {
			// Number of bases before the gene start that the REST sequence is taken to include; it
			// is also encoded in the file name so that REST and fallback files stay apart.
			final int DEFAULT_OFFSET = 3000;
			String reference = null;
			boolean reverse = gene.isReverse();
			int offset = 0;
			// For the default version, the REST source is tried first; if it returns nothing, the
			// GenesEnsembl sequence is saved under the "_0" name instead.
			if (version == species.getDefaultVersion()) {
				output = baseFolder + referenceFolder + File.separatorChar
						+ gene.getName() + "_" + gene.getStart() + "_"
						+ chromosomeName + "_" + versionName + "_"
						+ DEFAULT_OFFSET + ".fasta";
				if (!new File(output).exists()) {
					reference = RestGeneReference.getGeneReference(
							new Chromosome(species, chromosome, version), gene,
							tassProgress);
					if (reference == null) {
						offset = 0;
						output = baseFolder + referenceFolder
								+ File.separatorChar + gene.getName() + "_"
								+ gene.getStart() + "_" + chromosomeName + "_"
								+ versionName + "_" + offset + ".fasta";
						GenesEnsembl genes = new GenesEnsembl(species,
								chromosomeName);
						reference = genes.getGeneReference(gene);
					} else {
						// The REST sequence is written as returned, without reverse complementing.
						offset = DEFAULT_OFFSET;
						reverse = false;
					}
				} else {
					// An existing "_3000" file is reused and assumed to carry the 3000-base lead.
					offset = DEFAULT_OFFSET;
				}
			} else {
				// Other versions always use GenesEnsembl with no lead, fetching only when the file
				// is missing.
				offset = 0;
				output = baseFolder + referenceFolder + File.separatorChar
						+ gene.getName() + "_" + gene.getStart() + "_"
						+ chromosomeName + "_" + versionName + "_" + offset
						+ ".fasta";
				if (!new File(output).exists()) {
					GenesEnsembl genes = new GenesEnsembl(species,
							chromosomeName);
					reference = genes.getGeneReference(gene);
				}
			}
			// An existing non-empty file counts as success; otherwise the fetched sequence, if
			// any, is written.
			if (new File(output).exists() && new File(output).length() != 0) {
				Utils.info("Use existing reference " + output);
				success = true;
			} else {
				success = false;
				if (reference != null && !reference.isEmpty()) {
					Utils.info("Downloaded reference");
					FileWriter out = null;
					try {
						new File(baseFolder + referenceFolder).mkdir();
						out = new FileWriter(output);
						// Writes a header line ">gene|chromosome", then the sequence in
						// 70-character lines: 150 bases give lines of 70, 70 and 10.
						out.write(">" + gene.getName() + "|" + chromosomeName
								+ "\n");
						final int LINE_LENGTH = 70;
						// Only sequences from the GenesEnsembl path of reverse genes get here with
						// reverse still true.
						if (reverse) {
							reference = Utils.reverseComplement(reference);
						}
						for (int index = 0; index < reference.length(); index += LINE_LENGTH) {
							out.write(reference.substring(index,
									Math.min(reference.length(), index
											+ LINE_LENGTH))
							+ "\n");
						}
						success = true;
					} catch (Exception e) {
						Utils.logException(e);
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			}
			// Offset is the chromosome position of the file's first base: gene start 10000 with a
			// 3000 lead gives 7000, while start 1200 clamps to 0.
			ref.setOffset(Math.max(0, gene.getStart() - offset));
			ref.setGene(gene.getName());

			ref.setGeneId(gene.getId());
		}
		ref.setSpecies(species.getName());
		ref.setVersion(versionName);
		ref.setChromosome(chromosomeName);
		ref.setFile(output);
		// Runs whether or not the download succeeded.
		FastaRandomAccess reference = new FastaRandomAccess(0);
		reference.setup(output, chromosomeName, ref.getGene());
		ref.setLength(reference.getLength());
		reference.close();

		if (success) {
			boolean alreadyPreset = false;
			for (FrameWorkReference temp : references) {
				// Duplicates are judged by absolute file alone; a duplicate is not added, but true
				// is still returned.
				if (temp.getAbsoluteFile().equals(ref.getAbsoluteFile())) {
					alreadyPreset = true;
				}
			}
			if (alreadyPreset) {
				Utils.info("Reference was already in the list");
			} else {
				Utils.info("Add reference to list");
				addReference(ref);
			}
		} else {
			Utils.warning("There was a error, don't add reference to list");
		}
		return success;
	}

	/**
	 * Appends without checking for duplicates, saves unless loading, notifies listeners, and
	 * always returns true.
	 */
	public boolean addReference(FrameWorkReference ref) {
		references.add(ref);
		saveXml();
		informListeners();

		return true;
	}

	/**
	 * Indices are resolved to objects before anything is removed, so the removals do not shift the
	 * remaining targets: ids {0, 2} on A, B, C remove A and C.
	 */
	public void removeReferences(int[] referenceIds) {
		List<FrameWorkReference> toBeRemoved = new ArrayList<FrameWorkReference>();
		for (int i : referenceIds) {
			toBeRemoved.add(getReference(i));
		}
		references.removeAll(toBeRemoved);
		saveXml();
		informListeners();
	}

	/**
	 * An index out of range throws IndexOutOfBoundsException from the list.
	 */
	public void removeReference(int reference) {

		references.remove(reference);
		saveXml();
		informListeners();
	}

	/**
	 * The first pass returns any offset-0 entry on the chromosome, whatever its gene. That
	 * includes gene references whose start clamped to 0. Only then are gene names matched,
	 * ignoring case.
	 */
	public FrameWorkReference getReference(Chromosome chromosome, String gene) {
		for (FrameWorkReference reference : references) {
			if (reference.getChromsome().equals(chromosome)
					&& reference.getOffset() == 0) {
				return reference;
			}
		}

		for (FrameWorkReference reference : references) {
			if (reference.getChromsome().equals(chromosome)
					&& reference.getGene().equalsIgnoreCase(gene)) {
				return reference;
			}
		}
		return null;
	}

	public FrameWorkReference getReference(int index) {
		// Only the upper bound is checked; a negative index throws from the list.
		if (index >= getReferences()) {
			return null;
		} else {
			return references.get(index);
		}
	}

	/**
	 * Orders by species id, then version, chromosome id, and finally gene name; chromosome 2 sorts
	 * before chromosome 10 of the same species and version.
	 */
	public static final Comparator<FrameWorkReference> REFERENCE_COMPARATOR = new Comparator<FrameWorkReference>() {

		@Override
		public int compare(FrameWorkReference o1, FrameWorkReference o2) {
			Chromosome left = o1.getChromsome();
			Chromosome right = o2.getChromsome();
			if (left.getSpecies().getId() != right.getSpecies().getId()) {
				return left.getSpecies().getId()
						- right.getSpecies().getId();
			} else if (left.getVersion() != right.getVersion()) {
				return left.getVersion() - right.getVersion();
			} else if (left.getId() != right.getId()) {
				return left.getId() - right.getId();
			} else {
				return o1.getGene().compareTo(o2.getGene());
			}
		}
	};

	/**
	 * Returns the first entry whose id equals the argument exactly, or null.
	 */
	public FrameWorkReference getReferenceById(String id) {
		for (int i = 0; i < getReferences(); i++) {
			if (getReference(i).getId().equals(id)) {
				return getReference(i);
			}
		}
		return null;

	}

	/**
	 * The argument must match the stored absolute path string exactly; no normalization is done.
	 */
	public FrameWorkReference getReferenceByFile(String file) {
		for (int i = 0; i < getReferences(); i++) {
			if (getReference(i).getAbsoluteFile().equals(file)) {
				return getReference(i);
			}
		}
		return null;
	}

	public void addListener(DataUpdatedListener<ReferenceManagerXML> listener) {
		listeners.add(listener);
	}

	private void informListeners() {
		// informs listeners of change
		for (DataUpdatedListener<ReferenceManagerXML> listener : listeners) {
			listener.dataUpdated(this);
		}
	}

	/**
	 * Saves any changes to the xml file in use
	 */
	public void saveChanges() {
		// Does nothing while a load is in progress.
		saveXml();
	}

	public String getBaseFolder() {
		return baseFolder;
	}

}
