/*
 * Keeps an in-memory copy of the known variants stored in one XML file. Variants are grouped as
 * patients, keyed by project path and id, which hold alignments, which hold variants; a separate
 * flat list holds generic variants not bound to a patient. The constructor loads the file. Each
 * public method that changes data takes a JVM-wide semaphore plus a sibling ".lock" file, reloads
 * from disk, edits the lists, and rewrites the whole file through a ".temp" file and a ".bak"
 * copy. Query methods read the lists as last loaded and take no lock.
 */
package genetics.lib.data.variants;

import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.XMLTools;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class containing the list of already known variants within patients, stored in an XML file
 * that can be used as a resource to describe all known variants.
 * <p>
 * The corresponding file description is able to show the position, description and others
 * details on each known variants that we have to our disposal.
 */

public final class KnownVariantsXML implements KnownVariants {
	
	/**
	 * Path of the XML file; the ".lock", ".temp" and ".bak" companion files are named by appending
	 * to it.
	 */
	private final String file;
	
	/**
	 * Directory of the file with a trailing separator, or empty when it has no parent; relative
	 * project and Sanger paths are resolved against it on load and made relative to it on save.
	 */
	private String base;
	private final List<Patient> patients = new ArrayList<>();//a patient describes a list of know variants within a patient
	
	private final List<VariantStored> generalVariants = new ArrayList<>();//known variants not bound to a patient
	
	/**
	 * Joins several reporter names into one attribute on save and splits them on load, so a
	 * reporter name containing this character would come back as two names.
	 */
	public static final String REPORTER_SEPARATION = "¶";
	
	/**
	 * Writes at most five decimals with '.' whatever the default locale, so 0.1234567 is saved as
	 * "0.12346" and 12.0 as "12".
	 */
	private final NumberFormat formatter;
	/**
	 * English parser, paired with the comma-to-dot replacement in parseDouble so that values
	 * written with either decimal mark read back.
	 */
	private final NumberFormat parser = NumberFormat.getInstance(Locale.ENGLISH);
	
	/**
	 * saveXML refuses to write while this is set, so a partly read file is never replaced by the
	 * partial in-memory state.
	 */
	private boolean loadFailed;//true when the last load stopped before reading the whole file
	
	/**
	 * Contains the list of genomic locations on a genome, stored for a specific patient,
	 * describing the new variants on different unknown genomic locations
	 */
	private static class Alignment {
		private String species = "";//name of species
		private String version = "";//used assembly
		private String alignmentId = "";//id of alignment
		private String chromosomeName = "";//used chromosome name
		private Chromosome chromosome;
		private final List<VariantStored> variants = new ArrayList<>();
		
		/**
		 * Resolves the species by name and its assembly by version on first call and caches the
		 * result, so later edits to species, version or chromosomeName are not reflected.
		 */
		private Chromosome getChromosome() {
			if (chromosome == null) {
				final Species realSpecies = Species.getSpecies(species);
				chromosome = realSpecies.getChromosome(chromosomeName, realSpecies.getVersionId(version));
			}
			return chromosome;
		}
	}
	
	/**
	 * Contains the list of variants is-s by the variant classifier and already identified
	 * within a specific patient
	 */
	private static class Patient {
		private String id = "";//used id for the reference patient
		private String project = "";//used project path name (resolved path)
		private String relativeProject = "";//used relative  project path name
		private String projectType = "";//project type (see getProjectType)
		private final List<Alignment> alignments = new ArrayList<>();//list of alignments on known genetic locations
		
		/**
		 * Linear scan that returns the first alignment whose id matches, or null.
		 */
		Alignment getAlignment(final String id) {
			
			for (final Alignment alignment : alignments) {
				if (alignment.alignmentId.equals(id)) {
					return alignment;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Saves on the specified file the content of the structure. The aim is to keep the state of all
	 * known variants on which the list of already-identified variants on different patient may be
	 * compared
	 *
	 * @param file Corresponding file name that describes the structure or that will copy the structure
	 */
	public KnownVariantsXML(final String file) {
		// Loading happens in the constructor; a missing or empty file leads loadXML to call save,
		// which creates the file with an empty structure.
		this.file = file;
		
		formatter = new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.ENGLISH));
		
		// getParent is null only when the absolute path has no parent directory; base is then left
		// empty.
		if (new File(file).getAbsoluteFile().getParent() != null) {
			base = new File(file).getAbsoluteFile().getParent() + File.separatorChar;
		} else {
			base = "";
		}
		
		loadXML();
	}
	
	/**
	 * Static, so it is shared by every instance in the JVM; it only guards checking, creating and
	 * deleting the lock file, while the lock file itself is what marks ownership between
	 * processes.
	 */
	private static Semaphore lock = new Semaphore(1);
	
	/**
	 * Waits until no lock file exists, then creates one. The semaphore is held only around each
	 * check, and the loop polls every 50 ms. Interruption and I/O errors are logged, not thrown,
	 * so the caller goes on to its work either way.
	 */
	private void lock() {
		try {
			lock.acquire();
			File lockF = new File(file + ".lock");
			while (FileTools.exists(lockF)) {
				// The semaphore is released while sleeping so unlock() can delete the file.
				lock.release();
				try {
					Thread.sleep(50);
				} finally {
					lock.acquireUninterruptibly();
				}
				// A lock file not modified for more than 5000 ms is treated as abandoned and
				// deleted, so the next loop check lets this caller through.
				if (lockF.lastModified() < System.currentTimeMillis() - 1000 * 5) {
					lockF.delete();
				}
			}
			
			// Creating the file is what claims the lock; unlock deletes it again.
			lockF.createNewFile();
		} catch (InterruptedException e) {
			Utils
					.logException(e);
		} catch (IOException e) {
			Utils
					.logException(e);
		}
		lock.release();
	}
	
	/**
	 * Deletes the lock file under the semaphore so that it cannot interleave with a waiting lock()
	 * that is checking the file.
	 */
	private void unlock() {
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			Utils
					.logException(e);
		}
		new File(file + ".lock").delete();
		lock.release();
	}
	
	/**
	 * Loads the list of variant information from the associated file name
	 */
	private synchronized void loadXML() {
		// Resets the failure flag for this load; it is set again only if parsing throws below.
		Utils.info("Use variants from " + file);
		loadFailed = false;
		File sourceFile = new File(file);
		if (!FileTools.exists(sourceFile) || sourceFile.length() == 0) {
			Utils.warning("Variants file does not exist " + file);
			save();
			return;
		}
		
		// Keyed by project path, so each project and its patient list are opened once per load,
		// however many patients share them.
		final Map<String, XMLProject> projectsCache = new HashMap<>();
		final Map<String, Patients> patientsCache = new HashMap<>();
		
		try {
			// Load main variant file
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Rejects any DOCTYPE and leaves entity references unexpanded, so the file can only
			// contain plain elements and attributes.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(sourceFile);
			doc.getDocumentElement().normalize();
			
			Element root = doc.getDocumentElement();
			
			// Format version from the root attribute, defaulting to 1 when absent; loadVariant
			// uses it to choose the consequence id mapping.
			final int version = Utils.parseInt(nodeValue(root, "version"), 1);
			
			// Generic variants are read first and whatever the root element's name is; patients
			// are read only under a "patients" root.
			loadGenericVariants(doc, version);
			
			// Read file content
			if (doc.getDocumentElement().getNodeName().equals("patients")) {
				// getElementsByTagName matches "patient" elements at any depth below the root, not
				// only direct children.
				NodeList patients = doc.getDocumentElement().getElementsByTagName("patient");
				
				final Map<String, String> absoluteProjectCache = new HashMap<>();
				final Map<String, Boolean> projectFileExistsCache = new HashMap<>();
				
				for (int i = 0; i < patients.getLength(); i++) {
					Node node = patients.item(i);
					String id = nodeValue(node, "id");
					String project = nodeValue(node, "project");
					
					// Compares the project path as written in this entry with the stored path of
					// patients already read, which for XML projects has already been resolved to
					// absolute form.
					Patient pat = getPatientInternal(project, id);
					if (pat == null) {
						
						final String type = nodeValue(node, "projectType");
						
						pat = new Patient();
						pat.id = id;
						pat.relativeProject = project;
						// Only "XML" projects are stored relative to the file and need resolving;
						// other types keep the path as written. Resolved forms are cached per
						// relative path.
						if (type.equals("XML")) {
							if (!absoluteProjectCache.containsKey(project)) {
								String absolute = toAbsolute(project);
								absoluteProjectCache.put(project, absolute);
							}
							project = absoluteProjectCache.get(project);
						}
						pat.project = project;
						
						if (!projectFileExistsCache.containsKey(pat.project)) {
							projectFileExistsCache.put(pat.project, FileTools.exists(pat.project));
						}
						boolean exists = projectFileExistsCache.get(pat.project);
						
						// When the resolved path does not exist, the absoluteProject attribute
						// written at save is tried, and it is used only if that path exists.
						if (!exists) {
							String absolutePath = nodeValue(node, "absoluteProject");//fall back on the stored absolute project path
							if (!absolutePath.isEmpty() && FileTools.exists(absolutePath)) {
								pat.project = absolutePath;
							}
						}
						
						pat.projectType = type;
						this.patients.add(pat);
					} else if (pat.projectType.isEmpty()) {
						
						// Already known patient without project type: take it from this entry
						
						final String type = nodeValue(node, "projectType");
						// A patient already read with an empty type takes its type and path from
						// this later entry; this path is resolved without the cache and without
						// the absoluteProject fallback.
						if (type.equals("XML")) {
							project = toAbsolute(project);
						}
						
						pat.projectType = type;
						pat.project = project;
					}
					
					// The project and its patient configuration are opened on first use of each
					// path, and later patients of the same project reuse them from the caches.
					if (!projectsCache.containsKey(pat.project)) {
						XMLProject variantProject = new XMLProject(pat.project, true);
						projectsCache.put(pat.project, variantProject);
						
						Patients projectPatients = Patients.createPatients(true);
						projectPatients.loadConfig(variantProject.getPatientsLocation(), null);
						patientsCache.put(pat.project, projectPatients);
					}
					
					XMLProject variantProject = projectsCache.get(pat.project);
					Patients projectPatients = patientsCache.get(pat.project);
					
					// Load all alignments of a patient
					NodeList alignments = node.getChildNodes();
					// Only direct children named "alignment" are taken; whitespace text nodes and
					// other elements fail the name check.
					for (int loop = 0; loop < alignments.getLength(); loop++) {
						Node nodeAlignment = alignments.item(loop);
						
						if (nodeAlignment.getNodeName().equals("alignment")) {
							Alignment aln = new Alignment();
							pat.alignments.add(aln);
							
							aln.chromosomeName = nodeValue(nodeAlignment, "chrom");
							aln.version = nodeValue(nodeAlignment, "version");
							aln.species = nodeValue(nodeAlignment, "species");
							// Species values "Unknown" or "0" are read as "Human".
							if (aln.species.equals("Unknown") || aln.species.equals("0")) {
								aln.species = "Human";
							}
							aln.alignmentId = nodeValue(nodeAlignment, "alignmentId");
							
							// Load all variants of an alignment
							NodeList variants = nodeAlignment.getChildNodes();
							for (int loopV = 0; loopV < variants.getLength(); loopV++) {
								Node nodeVariant = variants.item(loopV);
								
								if (nodeVariant.getNodeName().equals("variant")) {
									// Variants keep file order, which is the order they had in
									// memory when saved; chromosome, project name and, when the
									// project knows the internal id, the patient's display name
									// are filled in from context.
									VariantStored variant = loadVariant(nodeVariant, version);
									variant.setChromosome(aln.chromosomeName);
									variant.setProjectName(variantProject.getBestName());
									
									genetics.apps.framework.data.internal.patients.Patient patFrame = projectPatients.getPatientByInternalId(pat.id);
									if (patFrame != null) {
										variant.setPatientName(patFrame.getName());
									}
									aln.variants.add(variant);
								}
							}
						}
					}
				}
			}
			
		} catch (FileNotFoundException e) {
			// A missing file is flagged without logging; any other exception is logged. In both
			// cases the lists keep whatever was read before the failure.
			loadFailed = true;
		} catch (Exception e) {
			loadFailed = true;
			Utils.logException(e);
		}
		
	}
	
	/**
	 * Commas become dots first, so "0,25" parses as 0.25. Empty input returns def, and input with
	 * no leading number prints the stack trace and returns def.
	 */
	private double parseDouble(String value, double def) {
		value = value.replace(",", ".");
		if (!value.isEmpty()) {
			try {
				return parser.parse(value).doubleValue();
			} catch (ParseException e) {
				e.printStackTrace();
				return def;
			}
		}
		return def;
	}
	
	/**
	 * Creates a variant describes in the corresponding XML node
	 *
	 * @param nodeVariant Child corresponding to a known variant
	 * @param version     Version of the XML file format
	 * @return Corresponding variant described in an initialized structure
	 */
	private VariantStored loadVariant(final Node nodeVariant, final int version) {
		// Position defaults to 0 and zygosity to UNKNOWN when their attributes are missing.
		VariantStored variant = new VariantStored(Utils.parseInt(nodeValue(nodeVariant, "pos"), 0));
		variant.setZygosity(VariantStored.Zygosity.getZygosityById(Utils.parseInt(nodeValue(nodeVariant, "zygosity"),
				VariantStored.Zygosity.UNKNOWN.id)));
		variant.setComment(nodeValue(nodeVariant, "comment"));
		variant.setDisease(nodeValue(nodeVariant, "disease"));
		variant.setGene(nodeValue(nodeVariant, "gene"));
		variant.setTranscript(nodeValue(nodeVariant, "transcript"));
		// Frequency defaults to 0. A maf of -1 marks the population frequency as absent, matching
		// createVariantElement, which writes maf only when it is at least 0.
		variant.setFrequency(parseDouble(nodeValue(nodeVariant, "frequency"), 0));
		variant.setProteinHGVS(nodeValue(nodeVariant, "proteinHGVS"));
		
		// -1 when absent; this value also decides the consequence mapping further down.
		final long saveTime = Utils.parseLong(nodeValue(nodeVariant, "saveTime"), -1);
		variant.setSaveTime(saveTime);
		
		variant.setCustomKnownName(nodeValue(nodeVariant, "known"));
		variant.setPopulationFrequency(parseDouble(nodeValue(nodeVariant, "maf"),-1));
		
		// Empty means Neutral and the text "true" means Validated. Any other value is parsed as a
		// state id, and unparsable text falls back to the Validated id.
		final String validated = nodeValue(nodeVariant, "validated");
		ValidationState validationState = ValidationState.Neutral;
		if (validated.equals("true")) {
			validationState = ValidationState.Validated;
		} else if (!validated.isEmpty()) {
			validationState = ValidationState.byId(Utils.parseInt(validated, ValidationState.Validated.getId()));
		}
		variant.setValidated(validationState);
		
		// Count defaults to 1, and createVariantElement writes it only when above 1.
		variant.setCount(Utils.parseInt(nodeValue(nodeVariant, "count"), 1));
		
		final String reporters = nodeValue(nodeVariant, "reporter");
		// Empty pieces are skipped, so a missing attribute yields no reporters rather than one
		// empty name.
		final String[] reportersParts = reporters.split(REPORTER_SEPARATION);
		for (final String reporter : reportersParts) {
			if (!reporter.isEmpty()) {
				variant.addReporterName(reporter);
			}
		}
		
		// Every type with this id is applied in turn, so the last match wins; an id matching no
		// type leaves the variant's initial type.
		final int typeId = Utils.parseInt(nodeValue(nodeVariant, "type"), 0);
		for (final VariantGensearch.MarkedType type : VariantGensearch.MarkedType.values()) {
			if (type.id == typeId) {
				variant.setType(type);
			}
		}
		
		final org.w3c.dom.NodeList children = nodeVariant.getChildNodes();
		for (int loopV = 0; loopV < children.getLength(); loopV++) {
			final Node child = children.item(loopV);
			
			// Each "file" element under "sanger" gives a path resolved against base, plus a
			// reference flag that is true only for the text "true".
			if (child.getNodeName().equals("sanger")) {
				final org.w3c.dom.NodeList files = child.getChildNodes();
				for (int i = 0; i < files.getLength(); i++) {
					final Node file = files.item(i);
					if (file.getNodeName().equals("file")) {
						variant.addSangerFile(toAbsolute(nodeValue(file, "location")),
								nodeValue(file, "reference").equals("true"));
					}
				}
			}
		}
		
		// Two stored forms. With a "reference" attribute, "variant" holds the alternative allele,
		// the genomic HGVS is rebuilt from the variant and the coding HGVS is cleared. Without it,
		// "variant" and "coding" hold the HGVS names directly, which is the form
		// createVariantElement writes.
		if (!nodeValue(nodeVariant, "reference").isEmpty()) {
			variant.setReference(nodeValue(nodeVariant, "reference"));
			variant.setReality(nodeValue(nodeVariant, "variant"));
			variant.setGenomicHGVS(HGVSDNA.getGenomicName(variant));
			variant.setCodingHGVS("");
		} else {
			variant.setGenomicHGVS(nodeValue(nodeVariant, "variant"));
			variant.setCodingHGVS(nodeValue(nodeVariant, "coding"));
		}
		
		// A missing consequence reads as UNCHECKED.
		final int consequeneTypeId = Utils.parseInt(nodeValue(nodeVariant, "consequence"),
				VariantTools.ConsequenceType.UNCHECKED.type);
		
		VariantTools.ConsequenceType consequeneType = null;
		
		// Files of format version below 2 whose save time is at or below the fixed threshold,
		// including a missing save time of -1, use the classic id mapping; all others use the
		// current one.
		if (version < 2 && saveTime <= 1410560362000L) {// patch for a previous bug, if the consequence id
			// is fixed in old version, then the consequence is
			// taken as the old one.
			System.out.println("Recover old variant " + consequeneType);
			consequeneType = VariantTools.ConsequenceType.getConsequenceClassic(consequeneTypeId);
		} else {
			consequeneType = VariantTools.ConsequenceType.getConsequence(consequeneTypeId);
		}
		variant.setWorstConsequence(new Consequence(consequeneType, null));
		
		return variant;
	}
	
	/**
	 * Clears the list and refills it only when exactly one "generic" element exists anywhere in
	 * the document; with none or several it stays empty. Each generic variant carries its own
	 * chromosome attribute because it has no alignment.
	 */
	private void loadGenericVariants(Document doc, int version) {
		generalVariants.clear();
		
		NodeList temp = doc.getDocumentElement().getElementsByTagName("generic");
		if (temp.getLength() == 1) {
			Node generics = temp.item(0);
			for (int i = 0; i < generics.getChildNodes().getLength(); i++) {
				Node variantNode = generics.getChildNodes().item(i);
				
				if (variantNode.getNodeName().equals("variant")) {
					VariantStored variant = loadVariant(variantNode, version);
					variant.setChromosome(nodeValue(variantNode, "chromosome"));
					generalVariants.add(variant);
				}
			}
		}
		
	}
	
	/**
	 * Gets the value of an entry-X child depending on its attribute name
	 *
	 * @param entryNodeChild Child we have to read
	 * @param attribute      attribute to read on the corresponding child
	 * @return Corresponding value within specific attribute, no value when the child contains
	 * the corresponding attribute missing
	 */
	private String nodeValue(final Node entryNodeChild, final String attribute) {
		// Returns "" for an absent attribute, so callers treat empty and missing alike; it expects
		// element nodes, which have an attribute map.
		final Node node = entryNodeChild.getAttributes().getNamedItem(attribute);
		if (node == null) {
			return "";
		}
		
		return node.getNodeValue();
	}
	
	private String toAbsolute(final String path) {
		return Utils.toAbsolute(base, path);
	}
	
	private String toRelative(final String path) {
		return Utils.toRelativeLocation(base, path);
	}
	
	/**
	 * Saves on the corresponding file the list of variants identified
	 *
	 * @throws IOException Returns an error when we were not able to change the content of the variant file
	 */
	private void saveXML() throws IOException {
		// Throws when the last load failed, so callers log the error and the file on disk is left
		// as it is.
		if (loadFailed) {
			throw new IOException("Variants file was not fully loaded: " + file);
		}
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			
			// The whole document is rebuilt from memory each time; the file is never edited in
			// place.
			savePatients(doc);
			
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			// No XML declaration is written; parsers then assume UTF-8, which matches the writer
			// encoding below.
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			// Serialized to a string first, so the temp file is written only after the transform
			// has succeeded.
			String temp = sw.toString();
			
			String tempFile = file + ".temp";
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8");
			out.write(temp);
			out.close();
			
			// Backup variant file
			String variantsBackup = file + ".bak";
			new File(variantsBackup).delete();
			if (new File(file).exists()) {
				
				FileTools.renameFile(file, variantsBackup);
			}
			FileTools.renameFile(tempFile, file);
		} catch (ParserConfigurationException e) {
			Utils.logException(e);
		} catch (TransformerException e) {
			Utils.logException(e);
		}
	}
	
	/**
	 * The "generic" element is written even when the list is empty, so the loader always finds
	 * exactly one.
	 */
	private void saveGenericVariants(Document doc, Element parent) {
		Element root = doc.createElement("generic");
		parent.appendChild(root);
		
		for (final VariantStored variant : generalVariants) {
			Element varElement = createVariantElement(doc, variant);
			varElement.setAttribute("chromosome", variant.getChromosomeName());
			root.appendChild(varElement);
		}
		
	}
	
	private void savePatients(Document doc) {
		Element root = doc.createElement("patients");
		// Format version written on every save; the loader only tells apart versions below 2.
		root.setAttribute("version", "5");
		doc.appendChild(root);
		
		saveGenericVariants(doc, root);
		
		for (int i = 0; i < patients.size(); i++) {
			Element patient = doc.createElement("patient");
			
			Patient p = patients.get(i);
			// Patients with no alignments are left out of the file, though they stay in memory
			// until the next reload.
			if (p.alignments.size() == 0) {
				continue;
			}
			
			patient.setAttribute("id", patients.get(i).id);
			patient.setAttribute("projectType", patients.get(i).projectType);
			// XML projects are written relative to base. When the relative form equals the stored
			// path, the relative path read at load is written instead, if there was one.
			if (p.projectType.equals("XML")) {
				String relativePath = toRelative(patients.get(i).project);
				if (relativePath.equals(patients.get(i).project) && !patients.get(i).relativeProject.isEmpty()) {
					relativePath = patients.get(i).relativeProject;
				}
				patient.setAttribute("project", relativePath);
			} else {
				patient.setAttribute("project", patients.get(i).project);
			}
			// if need to be converted on an other machine
			patient.setAttribute("absoluteProject", patients.get(i).project);
			
			for (int alignment = 0; alignment < p.alignments.size(); alignment++) {
				Alignment aln = p.alignments.get(alignment);
				
				Element alnElement = doc.createElement("alignment");
				alnElement.setAttribute("chrom", aln.chromosomeName);
				alnElement.setAttribute("species", aln.species);
				alnElement.setAttribute("version", aln.version);
				alnElement.setAttribute("alignmentId", aln.alignmentId);
				
				for (int var = 0; var < aln.variants.size(); var++) {
					VariantStored variant = aln.variants.get(var);
					Element varElement = createVariantElement(doc, variant);
					
					alnElement.appendChild(varElement);
				}
				patient.appendChild(alnElement);
			}
			root.appendChild(patient);
		}
	}
	
	private Element createVariantElement(Document doc, VariantStored variant) {
		Element varElement = doc.createElement("variant");
		// Position, genomic name, frequency, type and save time are always written. Other
		// attributes are left out when empty or at the value the loader uses by default.
		varElement.setAttribute("pos", "" + variant.getPosition());
		XMLTools.saveIfNotEmpty(varElement, "comment", variant.getComment());
		varElement.setAttribute("variant", variant.getGenomicHGVS());
		XMLTools.saveIfNotEmpty(varElement, "coding", variant.getCodingHGVS());
		XMLTools.saveIfNotEmpty(varElement, "disease", variant.getPhenotype());
		XMLTools.saveIfNotEmpty(varElement, "gene", variant.getGene());
		XMLTools.saveIfNotEmpty(varElement, "transcript", variant.getTranscript());
		if (VariantStored.Zygosity.UNKNOWN.id != variant.getZygosity().id) {
			varElement.setAttribute("zygosity", "" + variant.getZygosity().id);
		}
		varElement.setAttribute("frequency", formatter.format(variant.getFrequency()));
		XMLTools.saveIfNotEmpty(varElement, "known", variant.getCustomKnownName());
		varElement.setAttribute("type", "" + variant.getType().id);
		if (variant.getPopulationFrequency()  >=0 ) {
			varElement.setAttribute("maf", formatter.format(variant.getPopulationFrequency()));
		}
		XMLTools.saveIfNotEmpty(varElement, "proteinHGVS", variant.getProteinHGVS());
		varElement.setAttribute("saveTime", "" + variant.getSaveTime());
		
		// Joins the names with the separator between them, so ["A", "B"] becomes "A¶B" and a
		// single name gets no separator.
		String reporterName = "";
		for (int i = 0; i < variant.getReportersName().size(); i++) {
			final String reporter = variant.getReportersName().get(i);
			reporterName = reporterName + reporter;
			if (i != variant.getReportersName().size() - 1) {
				reporterName = reporterName + REPORTER_SEPARATION;
			}
		}
		if (!reporterName.isEmpty()) {
			varElement.setAttribute("reporter", reporterName);
		}
		
		if (variant.getValidationState() != ValidationState.Neutral && variant.getValidationState() != null) {
			varElement.setAttribute("validated", "" + variant.getValidationState().getId());
		}
		if (variant.getCount() > 1) {
			varElement.setAttribute("count", "" + variant.getCount());
		}
		
		if (variant.getWorstConsequence() != null) {
			// Only the numeric consequence type is stored, and loadVariant rebuilds the
			// consequence from it with no further details.
			varElement.setAttribute("consequence", "" + variant.getWorstConsequence().getType().type);
		}
		
		if (variant.getSangerFiles().size() > 0) {
			Element sangerElements = doc.createElement("sanger");
			
			for (int i = 0; i < variant.getSangerFiles().size(); i++) {
				Element sangerElement = doc.createElement("file");
				final String file = variant.getSangerFiles().get(i);
				// Paths are made relative to base; the reference flag is always written as "false"
				// here.
				sangerElement.setAttribute("location", toRelative(file));
				sangerElement.setAttribute("reference", "false");
				sangerElements.appendChild(sangerElement);
			}
			varElement.appendChild(sangerElements);
		}
		return varElement;
	}
	
	/**
	 * Linear scan returning every entry equal to the variant under equals, in list order.
	 */
	private List<VariantStored> getMatching(final VariantStored variant, final List<VariantStored> list) {
		final List<VariantStored> matching = new ArrayList<>();
		for (final VariantStored candidate : list) {
			if (candidate.equals(variant)) {
				matching.add(candidate);
			}
		}
		return matching;
	}
	
	/**
	 * Exact match on both id and stored project path; null entries are skipped, and the first
	 * match is returned.
	 */
	private Patient getPatientInternal(final String project, final String id) {
		for (int i = 0; i < patients.size(); i++) {
			final Patient temp = patients.get(i);
			if (temp != null && id.equals(temp.id) && project.equals(temp.project)) {
				return temp;
			}
		}
		return null;
	}
	
	/**
	 * Under the lock, reloads from disk, finds or creates the patient (a new one gets type "XML"
	 * and the project path exactly as given), merges each alignment's variants, then saves.
	 * Returns true only when the save succeeded; any exception is logged and the lock is released
	 * either way.
	 */
	@Override
	public boolean addVariants(final String project, final String id, final Map<AlignmentStored, List<VariantStored>> variantsMap) {
		boolean success = false;
		lock();
		try {
			reload();
			final Patient patient = getPatientInternal(project, id);
			Patient target = patient;
			if (patient == null) {
				target = new Patient();
				target.id = id;
				target.project = project;
				target.projectType = "XML";
				target.alignments.clear();
				this.patients.add(target);
			}
			
			for (final AlignmentStored alignment : variantsMap.keySet()) {
				Alignment aln = null;
				
				// The whole list is scanned, so if several alignments share the id the last one is
				// used.
				for (int i = 0; i < target.alignments.size(); i++) {
					final Alignment temp = target.alignments.get(i);
					if (temp.alignmentId.equals(alignment.getAlignmentId())) {
						aln = temp;
					}
				}
				
				if (aln == null) {
					aln = new Alignment();
					aln.chromosomeName = alignment.getChromosome();
					aln.species = alignment.getSpecies();
					aln.version = alignment.getVersion();
					aln.alignmentId = alignment.getAlignmentId();
					target.alignments.add(aln);
				}
				
				
				final List<VariantStored> variants = variantsMap.get(alignment);
				// The alignment has already been created or found at this point, so a null list
				// still leaves an alignment entry behind.
				if (variants == null) {
					Utils.warning("Warning: No variants for aln " + alignment.getAlignmentId());
					continue;
				}
				
				for (final VariantStored variant : variants) {
					if (variant == null) {
						continue;
					}
					int index = -1;
					// The insertion and merge logic relies on aln.variants staying ordered for
					// VariantStored's comparison; a non-negative index points at some equal entry,
					// not necessarily the first.
					index = Collections.binarySearch(aln.variants, variant);
					if (index >= 0) {
						// Every equal entry with the same type receives the new reporters and
						// frequency, and its consequence is replaced when it has none or the new
						// one has a positive type that differs.
						final List<VariantStored> matching = getMatching(variant, aln.variants);
						boolean merged = false;
						
						for (final VariantStored stored : matching) {
							if (stored.getType().equals(variant.getType())) {
								merged = true;
								for (final String reporter : variant.getReportersName()) {
									if (!reporter.isEmpty()) {
										stored.addReporterName(reporter);
									}
								}
								// && binds tighter than ||, so this reads as: stored has no
								// consequence, or the new consequence exists, has a positive type
								// and differs from the stored one.
								if ((stored.getWorstConsequence() == null)
										|| variant.getWorstConsequence() != null
										&& variant.getWorstConsequence().getType().type > 0
										&& stored.getWorstConsequence().getType() != variant.getWorstConsequence()
										.getType()) {
									stored.setWorstConsequence(variant.getWorstConsequence());
								}
								stored.setFrequency(variant.getFrequency());
							}
						}
						
						// With no same-type entry, a single equal entry is switched to the new
						// type and takes its reporters (empty ones included) and save time. With
						// several equal entries the new variant is inserted as a separate entry at
						// the found index.
						if (!merged) {
							if (matching.size() == 1) {
								final VariantStored stored = matching.get(0);
								stored.setType(variant.getType());
								for (final String reporter : variant.getReportersName()) {
									stored.addReporterName(reporter);
								}
								stored.setSaveTime(variant.getSaveTime());
							} else {
								
								aln.variants.add(index, variant);
							}
						}
					} else {
						// binarySearch returns -(insertion point) - 1, so -3 becomes index 2,
						// which keeps the list ordered.
						index = (index * (-1)) - 1;
						aln.variants.add(index, variant);
					}
				}
			}
			// Saving happens once, after all alignments are merged; an exception before this point
			// leaves the file unchanged.
			saveXML();
			success = true;
		} catch (Exception e) {
			Utils.logException(e);
		}
		
		unlock();
		
		return success;
	}
	
	/**
	 * Each variant that equals a stored generic variant increments the first match's count; a new
	 * one is appended at the end. A second copy within the same call finds the first copy just
	 * appended and increments its count.
	 */
	@Override
	public boolean addVariants(final List<VariantStored> variants) {
		boolean success = false;
		
		lock();
		try {
			reload();
			for (final VariantStored variant : variants) {
				
				boolean found = false;
				for (final VariantStored stored : generalVariants) {
					if (stored.equals(variant)) {
						found = true;
						stored.setCount(stored.getCount() + 1);
						break;
					}
				}
				if (!found) {
					generalVariants.add(variant);
				}
			}
			saveXML();
			success = true;
		} catch (Exception e) {
			Utils.logException(e);
		}
		unlock();
		return success;
	}
	
	/**
	 * alignmentIDs and variants are parallel arrays, where entry i says which alignment holds
	 * variants[i], so they must have the same length. An unknown patient releases the lock and
	 * returns without saving.
	 */
	@Override
	public void removeVariants(final String project, final String id, final String[] alignmentIDs,
	                           final VariantStored[] variants) {
		lock();
		try {
			reload();
			Patient patient = getPatientInternal(project, id);
			if (patient == null) {
				unlock();
				return;
			}
			
			// Group all variants to delete by their alignment ids, so that
			// each alignment is searched just once
			final Map<String, List<VariantStored>> variantsMap = new HashMap<>();
			for (int i = 0; i < alignmentIDs.length; i++) {
				List<VariantStored> indexes = variantsMap.get(alignmentIDs[i]);
				if (indexes == null) {
					indexes = new ArrayList<>();
					variantsMap.put(alignmentIDs[i], indexes);
				}
				indexes.add(variants[i]);
			}
			
			for (final String key : variantsMap.keySet()) {
				final List<VariantStored> indexes = variantsMap.get(key);
				
				final Alignment alignment = patient.getAlignment(key);
				if (alignment != null) {
					// Works on a copy; remove deletes only the first entry equal to each listed
					// variant, and alignment ids the patient lacks are ignored.
					final List<VariantStored> newList = new ArrayList<>(alignment.variants);
					
					for (final VariantStored toRemove : indexes) {
						newList.remove(toRemove);
					}
					
					alignment.variants.clear();
					alignment.variants.addAll(newList);
				}
			}
			saveXML();
		} catch (Exception e) {
			Utils.logException(e);
		}
		unlock();
	}
	
	/**
	 * Matching is by position, chromosome name and genomic HGVS rather than equals, and every
	 * stored generic variant that matches any requested one is removed.
	 */
	@Override
	public void removeVariants(final List<VariantStored> variants) {
		lock();
		try {
			reload();
			
			final List<VariantStored> variantsToDelete = new ArrayList<>();
			
			// Collect all variants to delete
			for (final VariantStored variant : variants) {
				for (final VariantStored stored : generalVariants) {
					if ((variant.getPosition() == stored.getPosition())
							&& variant.getChromosomeName().equals(stored.getChromosomeName())
							&& variant.getGenomicHGVS().equals(stored.getGenomicHGVS())) {
						
						variantsToDelete.add(stored);
					}
				}
			}
			generalVariants.removeAll(variantsToDelete);
			saveXML();
		} catch (Exception e) {
			Utils.logException(e);
		}
		unlock();
	}
	
	@Override
	public String getFile() {
		return file;
	}
	
	/**
	 * Only the patients are cleared here; generic variants are cleared inside the parse, in
	 * loadGenericVariants.
	 */
	@Override
	public void reload() {
		patients.clear();
		loadXML();
	}
	
	private boolean projectEquals(final String first, final String second) {
		if (first.isEmpty() || second.isEmpty()) {
			return true;
		}
		
		return first.equals(second);
	}
	
	/**
	 * Alignment ids in stored order, or an immutable empty list when the patient is unknown.
	 */
	@Override
	public List<String> getAlignments(final String projectId, final String patientId) {
		Patient patient = getPatientInternal(projectId, patientId);
		if (patient == null) {
			return Collections.emptyList();
		}
		
		final List<String> alignmentIds = new ArrayList<>();
		for (final Alignment alignment : patient.alignments) {
			alignmentIds.add(alignment.alignmentId);
		}
		return alignmentIds;
	}
	
	@Override
	public List<VariantStored> getVariants(final String projectId, final String patientId, final String alignmentID) {
		Patient patient = getPatientInternal(projectId, patientId);
		if (patient == null) {
			return Collections.emptyList();
		}
		
		final Alignment alignment = patient.getAlignment(alignmentID);
		if (alignment == null) {
			return Collections.emptyList();
		}
		
		// The alignment's own list is returned, not a copy, so changes made through it alter the
		// in-memory state that the next save writes.
		return alignment.variants;
	}
	
	/**
	 * Builds a new list holding the variants of all the patient's alignments in order; empty when
	 * the patient is unknown.
	 */
	@Override
	public List<VariantStored> getVariants(final String projectId, final String patientId) {
		final List<VariantStored> list = new ArrayList<>();
		Patient patient = getPatientInternal(projectId, patientId);
		if (patient != null) {
			for (int i = 0; i < patient.alignments.size(); i++) {
				list.addAll(patient.alignments.get(i).variants);
			}
		}
		return list;
	}
	
	/**
	 * Exact string match on chromosome, version and species across all patients; each hit is given
	 * as (project path, patient id, alignment id).
	 */
	@Override
	public List<Triplet<String, String, String>> getAlignmentsChrom(final String chrom, final String version,
			final String species) {
		final List<Triplet<String, String, String>> list = new ArrayList<>();
		for (int patientIndex = 0; patientIndex < this.patients.size(); patientIndex++) {
			final Patient pat = this.patients.get(patientIndex);
			
			for (int alignmentIndex = 0; alignmentIndex < pat.alignments.size(); alignmentIndex++) {
				final Alignment aln = pat.alignments.get(alignmentIndex);
				if (aln.chromosomeName.equals(chrom) && aln.version.equals(version) && aln.species.equals(species)) {
					list.add(new Triplet<>(pat.project, pat.id, aln.alignmentId));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Never returns null: an unknown patient or alignment gives an AlignmentStored with its fields
	 * left unset.
	 */
	@Override
	public AlignmentStored getAlignment(final String project, final String patientId, final String alignmentId) {
		Patient patient = getPatientInternal(project, patientId);
		
		final AlignmentStored aln = new AlignmentStored();
		
		if (patient == null) {
			return aln;
		}
		
		final Alignment original = patient.getAlignment(alignmentId);
		if (original != null) {
			aln.setChromosome(original.chromosomeName);
			aln.setAlignmentId(original.alignmentId);
			aln.setSpecies(original.species);
			aln.setVersion(original.version);
		}
		return aln;
	}
	
	/**
	 * binarySearch locates some equal entry, the loop then steps back to the first entry at the
	 * same position, and the do-while scans forward through that position. It relies on entries at
	 * one position being adjacent and returns the first whose genomic HGVS contains the variant's
	 * simple name.
	 */
	private VariantStored findMatchingVariant(final List<VariantStored> list, final VariantGensearch var) {
		
		int index = Collections.binarySearch(list, var);
		if (index < 0) {
			return null;
		}
		
		// Move back to the first variant at the same position
		for (; index > 0 && list.get(index - 1).getPosition() == var.getPosition(); index--) {
		}
		
		do {
			final VariantStored stored = list.get(index);
			
			String genomic = stored.getGenomicHGVS();// full name
			String simpleName = HGVSDNA.getSimpleVariantName(var);
			
			if (genomic.contains(simpleName)) {
				return stored;
			}
			index++;
		} while (index < list.size() && list.get(index).getPosition() == var.getPosition());
		return null;
	}
	
	@Override
	public VariantStored getMatchingVariant(final String projectId, final String patientId, final String alingmendID,
			final VariantGensearch var) {
		
		Patient patient = getPatientInternal(projectId, patientId);
		if (patient == null) {
			return null;
		}
		
		Alignment aln = patient.getAlignment(alingmendID);
		if (aln == null) {
			return null;
		}
		
		return findMatchingVariant(aln.variants, var);
	}
	
	/**
	 * Searches the generic list with the same binary-search matching used for alignments.
	 */
	@Override
	public VariantStored getMatchingGenericVariant(VariantGensearch var) {
		return findMatchingVariant(generalVariants, var);
	}
	
	/**
	 * Index into the in-memory patient list in load order; an index outside it throws
	 * IndexOutOfBoundsException.
	 */
	public String getPatientId(final int index) {
		return patients.get(index).id;
	}
	
	@Override
	public List<Pair<String, String>> getPatients() {
		final List<Pair<String, String>> all = new ArrayList<>();
		for (final Patient patient : patients) {
			if (patient != null) {
				all.add(new Pair<>(patient.project, patient.id));
			}
		}
		return all;
	}
	
	/**
	 * A null patient gives an empty PatientStored rather than null.
	 */
	private PatientStored convertPatient(final Patient temp) {
		final PatientStored patient = new PatientStored();
		
		if (temp != null) {
			patient.setId(temp.id);
			patient.setProject(temp.project);
			patient.setProjectType(temp.projectType);
		}
		
		return patient;
	}
	
	/**
	 * Null when no patient has exactly this project path and id.
	 */
	@Override
	public PatientStored getPatient(final String project, final String patientID) {
		final Patient temp = getPatientInternal(project, patientID);
		
		if (temp != null) {
			return convertPatient(temp);
		}
		
		return null;
	}
	
	/**
	 * The target position is var's position plus offset: a variant at 100 with offset 5000 matches
	 * stored entries at 5100. Alignments are compared by resolved chromosome before generic
	 * variants are checked; the first match marks var as locally known, and no match leaves var
	 * unchanged.
	 */
	@Override
	public void checkVariant(final VariantGensearch var, final int offset, final Chromosome chr) {
		
		for (int i = 0; i < patients.size(); i++) {
			final Patient patient = patients.get(i);
			
			if (patient == null) {
				continue;
			}
			
			for (int alnIndex = 0; alnIndex < patient.alignments.size(); alnIndex++) {
				final Alignment alignment = patient.alignments.get(alnIndex);
				final Chromosome alnChromsome = alignment.getChromosome();
				
				if (chr.equals(alnChromsome)) {
					
					for (final VariantStored stored : alignment.variants) {
						if (stored.getPosition() == var.getPosition() + offset) {
							final String genomic = stored.getGenomicHGVS();
							final String simpleName = HGVSDNA.getSimpleVariantName(var);
							
							if (genomic.contains(simpleName)) {
								var.setLocalyKnown(true);
								return;
							}
						}
					}
				}
			}
		}
		
		for (final VariantStored variant : generalVariants) {
			if (variant.getPosition() == var.getPosition() + offset) {
				final String genomic = variant.getGenomicHGVS();
				final String simpleName = HGVSDNA.getSimpleVariantName(var);
				
				if (genomic.contains(simpleName)) {
					var.setLocalyKnown(true);
					return;
				}
			}
		}
	}
	
	/**
	 * Read-only view of the live list, so later reloads and adds show through it.
	 */
	@Override
	public List<VariantStored> getGenericVariants() {
		return Collections.unmodifiableList(generalVariants);
	}
	
	/**
	 * Errors, including the refusal after a failed load, are logged rather than thrown, and the
	 * lock file is removed afterwards.
	 */
	@Override
	public void save() {
		lock();
		try {
			saveXML();
		} catch (Exception e) {
			Utils.logException(e);
		}
		unlock();
	}
	
	/**
	 * File.canWrite returns false when the file does not exist.
	 */
	@Override
	public boolean canModify() {
		return new File(file).canWrite();
	}
	
	/**
	 * Always returns false and changes nothing.
	 */
	@Override
	public boolean moveVariant(final VariantStored variant, final AlignmentStored src, final AlignmentStored dst) {
		return false;
	}
	
	/**
	 * Collects every patient's variants, alignment by alignment, then the generic variants, into a
	 * new list.
	 */
	public List<VariantStored> getAllVariants() {
		List<VariantStored> stored = new ArrayList<>();
		for (Patient patient : patients) {
			for (Alignment alignment : patient.alignments) {
				for (VariantStored variant : alignment.variants) {
					stored.add(variant);
				}
			}
		}
		
		stored.addAll(generalVariants);
		
		return stored;
	}
}
