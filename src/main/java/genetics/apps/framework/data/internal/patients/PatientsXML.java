/*
 * Keeps a tree of patients, their read entries, raw alignments, reference alignments and variant
 * summaries, and persists it to and from one XML file. loadConfig records the file and a base
 * folder, then loadXml parses the file into a new DefaultMutableTreeNode root, making stored paths
 * absolute against the base folder and registering this object as change listener on each element
 * it reads. Saving reverses that mapping, writing paths relative to the base folder and rewriting
 * the whole file each time. Changes reported through dataChanged, addPatient or removePatient pass
 * through informListeners, which saves before notifying the registered listeners. Loading and
 * saving lock this instance, and a loading flag makes saveXML do nothing while a load is running.
 */
package genetics.apps.framework.data.internal.patients;

import genetics.apps.framework.data.internal.interfaces.PatientDataChangeListener;
import genetics.apps.framework.data.internal.interfaces.PatientDataChangedListener;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;
import genetics.lib.tools.XMLTools;
import genetics.lib.tools.enums.ValidationState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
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
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Implements reading and writing of Patient data
 * 
 */
public class PatientsXML extends Patients implements PatientDataChangedListener {

	/**
	 * Tree root
	 */
	private DefaultMutableTreeNode root;

	/**
	 * List of listeners
	 */
	private final List<PatientDataChangeListener> listeners = new ArrayList<PatientDataChangeListener>();

	/**
	 * Loaded config
	 */
	private String configLocation;

	/**
	 * Currently loading
	 */
	private boolean loading = false;

	/**
	 * Base folder to check
	 */
	private String baseFolder = "";

	/**
	 * Reference manager to lookup references if they have moved
	 */
	private ReferenceManagerXML references;

	/**
	 * Fast loading (i.e. no exists checks, reading current file only)
	 */
	private final boolean fastLoading;

	/**
	 * Folder to store generated data
	 */
	private String dataFolder;

	/**
	 * Constructor
	 * 
	 * @param fastLoading
	 *            fetch data fast and ignoring all missing files
	 */
	public PatientsXML(boolean fastLoading) {
		// Until setDatafolder is called, getPatientDataFolder yields the separator followed by
		// "data", for example "/data" on Unix.
		dataFolder = "";
		// Fixed for the object's lifetime: when true, loading keeps stored paths as written, skips
		// the reference repair, and never renames or rewrites a broken file.
		this.fastLoading = fastLoading;
	}

	@Override
	public void setDatafolder(String dataFolder) {
		// Only affects patients built afterwards, because getPatientDataFolder is read when each
		// Patient is created in readPatients or addPatient.
		this.dataFolder = dataFolder;
	}

	/**
	 * Loads the config from file
	 * 
	 * @param file
	 *            file to load
	 */
	@Override
	public final void loadConfig(String file, ReferenceManagerXML references) {
		// The reference manager is only consulted by the reference repair in readAlignment, which
		// runs only when fastLoading is false; it must be non-null in that mode.
		this.references = references;
		configLocation = file;
		// Reset first so that reloading with a file that has no grandparent folder does not keep
		// the previous base folder.
		baseFolder = "";

		// Find base folder - 1 parent up from location
		try {
			// The base folder is the config file's grandparent. For example, "/a/b/patients.xml"
			// gives "/a/" and "b/c/p.xml" gives "b/". A bare name such as "p.xml" has no parent
			// folder, so getParentFile returns null, the NullPointerException is caught and
			// baseFolder stays "".
			if (new File(file).getParentFile().getParent() != null) {
				baseFolder = new File(file).getParentFile().getParent() + File.separatorChar;
			}
		} catch (NullPointerException e) {

		}

		// Any failure here is ignored, so loading proceeds even if the folder cannot be created.
		try {
			(new File(baseFolder)).mkdirs();
		} catch (Exception e) {

		}

		// Replaces the whole tree, so nodes previously obtained from getRoot are no longer part of
		// this object after the call.
		loadXml();
	}

	/**
	 * Caches absolute files to improve loading speed, cleared after load
	 */
	private final HashMap<String, String> absoluteFileCache = new HashMap<String, String>();
	/**
	 * Holds only paths found to exist, so a missing file is checked again on each lookup. Like
	 * absoluteFileCache, it is cleared at both the start and the end of every load.
	 */
	private final Set<String> existingFiles = new HashSet<String>();

	/**
	 * Set during a load when the file was moved aside after a parse error, when old-style
	 * alignments were regrouped, or when a reference path was replaced; if set, the load ends by
	 * writing the file again.
	 */
	private boolean correctionDuringLoading = false;

	/**
	 * Loads the patient XML file
	 */
	private void loadXml() {
		// The lock is shared with saveXML and removePatient. Because it is reentrant, saveXML can
		// still be reached from this thread, so the loading flag is what stops writes while the
		// tree is incomplete, including saves prompted by listeners during reloaded.
		synchronized (this) {
			absoluteFileCache.clear();
			existingFiles.clear();
			loading = true;
			long time = System.currentTimeMillis();
			correctionDuringLoading = false;

			// Kept so that a parse error can restore the tree from before this load instead of
			// leaving an empty one.
			DefaultMutableTreeNode rootBackup = root;
			root = new DefaultMutableTreeNode("Root");
			File config = new File(configLocation);
			Utils.info("Load patientfile: " + config.getAbsolutePath() + " " + config.exists());
			// When the file is missing or empty, the ".bak" copy is restored first. That is the
			// name the parse-error branch below gives to a broken file.
			if ((!config.exists() || config.length() == 0) && new File(config.getAbsolutePath() + ".bak").exists()) {
				FileTools.copyFile(config.getAbsolutePath() + ".bak", config.getAbsolutePath());
			}
			// With no usable file even after the restore, listeners are told of a reload with the
			// new empty root and the load ends early.
			if (!config.exists() || config.length() == 0) {
				for (PatientDataChangeListener listener : listeners) {
					listener.reloaded();
				}

				loading = false;
				return;
			}
			try {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// No external entities
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setXIncludeAware(false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(config);
				doc.getDocumentElement().normalize();
				// A root element with any other name leaves the tree empty; only a warning is
				// logged and the file is not touched.
				if (doc.getDocumentElement().getNodeName().equals("patients")) {
					readPatients(doc);
				} else {
					Utils.warning("Patients config file not valid " + configLocation);
				}

			} catch (FileNotFoundException e) {
				Utils.warning("No patient file preset");
			} catch (SAXException e) {

				// In normal mode the malformed file is renamed to ".bak" and
				// correctionDuringLoading is set, so the end of this method writes a new file from
				// the restored tree. In fast mode the file stays as it is.
				if (!fastLoading) {
					Utils.logException(e);
					Utils.warning("Error while loading xml, saving backup, recreating new one");
					FileTools.renameFile(config.getAbsolutePath(), config.getAbsolutePath() + ".bak");
					correctionDuringLoading = true;
				}
				// On the first load there is no earlier tree, so the new empty root is kept.
				if (rootBackup != null) {
					root = rootBackup;
				}
			} catch (Exception e) {
				// Any other failure keeps the patients readPatients had added to the new root
				// before the error.
				Utils.logException(e);
				Utils.warning("Could not load patients file");
			}
			// The caches are only meant to speed up a single load, so they are emptied and later
			// loads resolve and check paths again.
			absoluteFileCache.clear();
			existingFiles.clear();
			for (PatientDataChangeListener listener : listeners) {
				listener.reloaded();
			}

			loading = false;
			Utils.info("Loaded patientfile: " + config.getAbsolutePath() + " Patients " + getPatients().size());
			// This save must come after loading is reset to false, because saveXML returns without
			// writing while loading is true.
			if (correctionDuringLoading && !fastLoading) {
				saveXML();
			}
		}
	}

	/**
	 * Reads all patients from the XML doc
	 * 
	 * @param doc
	 *            document to read from
	 */
	private void readPatients(Document doc) {
		// getElementsByTagName matches "patient" elements at any depth, in document order, not
		// only direct children of the root.
		NodeList patients = doc.getDocumentElement()
				.getElementsByTagName("patient");
		for (int i = 0; i < patients.getLength(); i++) {
			Node node = patients.item(i);
			// nodeValue returns "" for an absent attribute, so none of these strings is null even
			// for sparse or older files.
			String namePatient = nodeValue(node, "name");
			String idPatient = nodeValue(node, "id");
			String internalIdPatient = nodeValue(node, "internalId");

			String fatherId = nodeValue(node, "fatherId");
			String motherId = nodeValue(node, "motherId");
			String genderPatient = nodeValue(node, "gender");
			String firstName = nodeValue(node, "firstName");
			String lastName = nodeValue(node, "lastName");

			String phenotype = nodeValue(node, "phenotype");
			Patient patient = new Patient(namePatient);
			patient.setDataBaseFolder(getPatientDataFolder());
			patient.setPatientId(idPatient);
			patient.setPatientIdInternal(internalIdPatient);
			patient.setFatherId(fatherId);
			patient.setMotherId(motherId);
			patient.setFirstName(firstName);
			patient.setLastName(lastName);
			patient.setGender(Patient.Gender.fromString(genderPatient));
			readBaseElement(patient, node);
			patient.setPhenotype(phenotype);
			// Only direct children named "entry" or "variants" are read; other children are
			// ignored. Both kinds are added in document order, but savePatient later writes all
			// entries before all variants.
			NodeList entries = node.getChildNodes();

			for (int loop = 0; loop < entries.getLength(); loop++) {
				Node entryNode = entries.item(loop);
				if (entryNode.getNodeName().equals("entry")) {
					readRawRead(patient, entryNode);
				} else if (entryNode.getNodeName().equals("variants")) {
					readVariants(patient, entryNode);
				}
			}
			// The patient is added directly to root, so no change events or saves are fired while
			// loading.
			root.add(patient);
			addChangeListeners(patient);

		}

	}

	/**
	 * The variant count falls back to -1, the default passed to Utils.parseInt, and saveVariants
	 * writes it back unchanged.
	 */
	private void readVariants(Patient patient, Node entryNode) {
		String name = nodeValue(entryNode, "name");
		String file = nodeValue(entryNode, "file");
		int count = Utils.parseInt(nodeValue(entryNode, "count"), -1);

		if (!fastLoading) {
			// Relative paths from the file are resolved against baseFolder. In fast mode the value
			// is used exactly as stored.
			file = getAbsoluteFile(file);
		}

		VariantsInfoEntry entry = new VariantsInfoEntry(name);
		entry.setVariantsFile(file, count);

		addChangeListeners(entry);
		patient.add(entry);
	}

	/**
	 * Reads a raw read entry from the XML file
	 * 
	 * @param patient
	 *            patient to attach the entry
	 * @param entryNode
	 *            entry node to read
	 */
	private void readRawRead(Patient patient, Node entryNode) {
		String nameEntry = nodeValue(entryNode, "name");
		String sourceEntry = nodeValue(entryNode, "source");
		String sourceEntryPair = nodeValue(entryNode, "sourcePair");

		// Both source paths go through the cache, so a path shared by several entries is only
		// resolved once per load.
		if (!fastLoading) {
			sourceEntry = getAbsoluteFile(sourceEntry);
			sourceEntryPair = getAbsoluteFile(sourceEntryPair);
		}
		String readLength = nodeValue(entryNode, "mediumLength");
		String minReadLength = nodeValue(entryNode, "minLength");
		String maxReadLength = nodeValue(entryNode, "maxLength");
		String firstTag = nodeValue(entryNode, "firstTag");
		String secondTag = nodeValue(entryNode, "secondTag");
		String imported = nodeValue(entryNode, "imported");
		// The sequencing type is stored as its numeric id; an absent attribute falls back to the
		// id of DNA.
		SequencingType type = SequencingType.getById(Utils.parseInt(
				nodeValue(entryNode, "type"), SequencingType.DNA.id));

		PatientRawData entry = new PatientRawData(nameEntry);
		entry.setReads(Utils.parseInt(nodeValue(entryNode, "reads"), 0));
		entry.setOriginalReads(Utils.parseLong(
				nodeValue(entryNode, "originalReads"), -1));
		entry.setDataType(type);
		entry.setRawSourceFile(sourceEntry);
		entry.setRawSourceFilePair(sourceEntryPair);
		// saveRead writes the boolean as "true" or "false". An absent attribute reads as "", which
		// gives false.
		entry.setImported(imported.startsWith("true"));
		entry.setFirstTag(firstTag);
		entry.setSecondTag(secondTag);

		readBaseElement(entry, entryNode);

		entry.setMediumReadLength(Utils.parseInt(readLength, -1));
		entry.setMinReadLength(Utils.parseInt(minReadLength, -1));
		entry.setMaxReadLength(Utils.parseInt(maxReadLength, -1));

		NodeList entryNodes = entryNode.getChildNodes();

		// Groups old-style alignment elements that sit directly under an entry by their old
		// sequence path. Each group becomes one RawDataAlignment after the loop.
		Map<String, List<ReferenceAlignment>> alignments = new HashMap<String, List<ReferenceAlignment>>();

		for (int loop2 = 0; loop2 < entryNodes.getLength(); loop2++) {
			Node entryNodeChild = entryNodes.item(loop2);
			if (entryNodeChild.getNodeName().equals("reference")) {
				// Reference names are appended in document order, which is the order saveRead
				// writes them.
				entry.addReference(entryNodeChild.getTextContent());
			}
			// Compatibility with old files
			if (entryNodeChild.getNodeName().equals("alingment")) {
				ReferenceAlignment alignment = readAlignment(entryNodeChild);
				// For example, three direct "alingment" children with sequence paths A, A and B
				// produce the map A→2 items and B→1 item, which become two raw alignments below.
				if (alignments.containsKey(alignment.getSequenceOld())) {
					alignments.get(alignment.getSequenceOld()).add(alignment);
				} else {
					List<ReferenceAlignment> list = new ArrayList<ReferenceAlignment>();
					list.add(alignment);
					alignments.put(alignment.getSequenceOld(), list);
				}

			}
			// Current layout: reference alignments are nested inside rawAlignment elements and
			// read by readRawAlignment.
			if (entryNodeChild.getNodeName().equals("rawAlignment")) {
				RawDataAlignment rawAlignment = readRawAlignment(entryNodeChild);
				addChangeListeners(rawAlignment);
				entry.addRawDataAlignment(rawAlignment);
			}

		}
		// Compatibility with old files
		for (String key : alignments.keySet()) {
			// Any regrouped entry marks the load as corrected, so the file is rewritten in the
			// nested layout when the load finishes.
			correctionDuringLoading = true;
			List<ReferenceAlignment> list = alignments.get(key);
			// The constructor name comes from the first element as read from the file, because the
			// list is only sorted afterwards.
			RawDataAlignment alignment = new RawDataAlignment(list.get(0)
					.getAlignerOld());
			// The map key, which is the old sequence path after any absolutizing, becomes the
			// alignment file of the new raw alignment.
			alignment.setAlignmentFile(key);
			entry.addRawDataAlignment(alignment);
			// Sorting uses ReferenceAlignment's natural ordering. The checks below then run for
			// each element in that order, so a field the first element leaves empty or at -1 is
			// filled by a later one.
			Collections.sort(list);
			for (ReferenceAlignment aln : list) {
				addChangeListeners(aln);
				alignment.add(aln);
				if (alignment.getAlignmentOptions().isEmpty()) {
					alignment.setAlignmentOptions(aln.getOptionsOld());
				}
				if (alignment.getAlignerName().isEmpty()) {
					alignment.setAlignerName(aln.getAlignerOld());
				}
				if (alignment.getAlignmentTime() == -1) {
					alignment.setAlignmentTime(aln.getAlignmentTimeOld(), -1,
							-1);
				}
			}
			addChangeListeners(alignment);
		}
		// The listener is attached after all children are in place, and the entry is added to the
		// patient without firing events.
		addChangeListeners(entry);
		patient.add(entry);

	}

	/**
	 * Reads a raw data alignment from XML file
	 * 
	 * @param node
	 *            node to read
	 * @return raw data alignment object
	 */
	private RawDataAlignment readRawAlignment(Node node) {
		// Reads the current nested layout. Each nested reference alignment gets its listener
		// inside readAlignment.
		RawDataAlignment rawAlignment = new RawDataAlignment(nodeValue(node,
				"name"));
		String alignmentFile = nodeValue(node, "file");
		String nonAlignedFile = nodeValue(node, "nonAligned");

		if (!fastLoading) {
			alignmentFile = getAbsoluteFile(alignmentFile);
			nonAlignedFile = getAbsoluteFile(nonAlignedFile);
		}

		rawAlignment.setAlignmentFile(alignmentFile);
		rawAlignment.setAlignerName(nodeValue(node, "aligner"));
		rawAlignment.setAlignmentOptions(nodeValue(node, "options"));
		// The arguments are total time, "alnPure" and "alnDate". Each is -1 when absent, matching
		// saveRawAlignment, which leaves out the last two when they are -1.
		rawAlignment.setAlignmentTime(
				Utils.parseLong(nodeValue(node, "alignmentTime"), -1),
				Utils.parseLong(nodeValue(node, "alnPure"), -1),
				Utils.parseLong(nodeValue(node, "alnDate"), -1));

		readBaseElement(rawAlignment, node);
		rawAlignment.setNonAlignedFile(nonAlignedFile);
		rawAlignment.setNonAlignedCount(Utils.parseInt(
				nodeValue(node, "nonAlignedCount"), -1));
		NodeList entryNodes = node.getChildNodes();

		for (int loop2 = 0; loop2 < entryNodes.getLength(); loop2++) {
			Node entryNodeChild = entryNodes.item(loop2);
			// The tag spelling "alingment" must match saveAlignment exactly, or nested alignments
			// are silently skipped.
			if (entryNodeChild.getNodeName().equals("alingment")) {
				ReferenceAlignment alignment = readAlignment(entryNodeChild);
				rawAlignment.addAlignment(alignment);
			}
		}
		return rawAlignment;
	}

	/**
	 * Make an absolute file
	 * 
	 * @param file
	 *            file to absolutize
	 * @return absolutized file
	 */
	private String getAbsoluteFile(String file) {
		// Memoizes the result for each raw stored string, since many alignments repeat the same
		// reference or file paths. The cache lives only for the current load, so it never outlasts
		// a change of baseFolder.
		if (absoluteFileCache.containsKey(file)) {
			return absoluteFileCache.get(file);
		}
		String temp = Utils.toAbsolute(baseFolder, file);
		absoluteFileCache.put(file, temp);
		return temp;
	}

	/**
	 * Check a file existance, using and returning file cache
	 * 
	 * @param file
	 * @return file exists
	 */
	private boolean fileExists(String file) {
		// Only positive results are cached, so a file that appears later during the same load is
		// still found.
		if (existingFiles.contains(file)) {
			return true;
		}
		boolean exists = FileTools.exists(file);
		if (exists) {
			existingFiles.add(file);
		}
		return exists;
	}

	/**
	 * Read basic entries for frame work elements
	 * 
	 * @param element
	 *            target element
	 * @param node
	 *            xml node to read from
	 */
	private void readBaseElement(FrameWorkBaseElement element, Node node) {
		// "true" is the older boolean form and maps to Validated. "" maps to Neutral. Any other
		// value is parsed as a numeric state id, with Neutral's id as the fallback.
		// saveBaseElement always writes the numeric id, so rewritten files take the last branch.
		String validated = nodeValue(node, "validated");
		ValidationState validation = ValidationState.Neutral;
		if (validated.equals("true")) {
			// Compatibility with earlier version
			validation = ValidationState.Validated;
		} else if (!validated.isEmpty()) {
			validation = ValidationState.byId(Utils.parseInt(validated,
					ValidationState.Neutral.getId()));
		}
		long validationTime = Utils.parseLong(
				nodeValue(node, "validationTime"), -1);
		String validationName = nodeValue(node, "validationName");
		element.setValidated(validation, validationName, validationTime);
	}

	/**
	 * Reads a alignment from XML file
	 * 
	 * @param entryNodeChild
	 *            node to read
	 * @return reference alignment
	 */
	private ReferenceAlignment readAlignment(Node entryNodeChild) {
		ReferenceAlignment alignment = new ReferenceAlignment(nodeValue(
				entryNodeChild, "name"));
		String variantsFile = (nodeValue(entryNodeChild, "variants"));
		String oldSequence = (nodeValue(entryNodeChild, "sequence"));
		String referenceFile = (nodeValue(entryNodeChild, "reference"));
		String coverageFile = (nodeValue(entryNodeChild, "coverage"));
		String uniqueFile = (nodeValue(entryNodeChild, "unique"));
		String expressionFile = (nodeValue(entryNodeChild, "expression"));
		String methylationFile = (nodeValue(entryNodeChild, "methylation"));

		readBaseElement(alignment, entryNodeChild);

		// All seven stored paths are resolved against baseFolder in normal mode and left as
		// written in fast mode.
		if (!fastLoading) {
			variantsFile = getAbsoluteFile(variantsFile);
			oldSequence = getAbsoluteFile(oldSequence);
			referenceFile = getAbsoluteFile(referenceFile);
			coverageFile = getAbsoluteFile(coverageFile);
			uniqueFile = getAbsoluteFile(uniqueFile);
			expressionFile = getAbsoluteFile(expressionFile);
			methylationFile = getAbsoluteFile(methylationFile);
		}

		alignment.setVariants(variantsFile);
		alignment.setSequenceOld(oldSequence);
		alignment.setReference(referenceFile);
		alignment.setUniqueness(uniqueFile);
		// The four statistics are passed in the order max, average, median, mode; each falls back
		// to -1. The XML attribute names, not their order, tie them to saveAlignment.
		alignment.setCoverage(
				coverageFile,
				Utils.parseInt(nodeValue(entryNodeChild, "coverageMax"), -1),
				Utils.parseInt(nodeValue(entryNodeChild, "coverageAverage"), -1),
				Utils.parseInt(nodeValue(entryNodeChild, "coverageMedian"), -1),
				Utils.parseInt(nodeValue(entryNodeChild, "coverageMode"), -1));
		alignment.setExpressionAnalysis(expressionFile, Utils.parseLong(
				nodeValue(entryNodeChild, "missedExpr"), -1));
		alignment.setReferenceChromosomeName(nodeValue(entryNodeChild,
				"chromosome"));
		alignment.setReferenceVersion(nodeValue(entryNodeChild, "version"));
		alignment.setReferenceSpecies(nodeValue(entryNodeChild, "species"));
		alignment.setReferenceGene(nodeValue(entryNodeChild, "gene"));
		alignment.setAlignerOld(nodeValue(entryNodeChild, "aligner"));
		alignment.setOptionsOld(nodeValue(entryNodeChild, "options"));
		alignment.setVariantOptions(nodeValue(entryNodeChild, "variantOptions"));
		alignment.setVariantRoIRestrictions(nodeValue(entryNodeChild,
				"variantRoi"));
		alignment.setVariantsCount(Utils.parseInt(
				nodeValue(entryNodeChild, "variantsCount"), -1));
		alignment.setReferenceOffset(Utils.parseInt(
				nodeValue(entryNodeChild, "offset"), 0));
		alignment.setSequences(Utils.parseInt(
				nodeValue(entryNodeChild, "sequences"), 0));
		alignment.setId(nodeValue(entryNodeChild, "id"));
		alignment.setAlignmentTimeOld(Utils.parseInt(
				nodeValue(entryNodeChild, "alignmentTime"), -1));
		readBaseElement(alignment, entryNodeChild);

		// "methBins" must hold exactly four comma-separated values. "5,0,3,1" gives {5,0,3,1};
		// "5,3" or an absent attribute leaves {0,0,0,0}; an unparsable token becomes 0.
		long[] binnedMeth = new long[4];
		String methBinsRaw = nodeValue(entryNodeChild, "methBins");
		if (methBinsRaw != null && !methBinsRaw.isEmpty()) {
			String[] tokens = methBinsRaw.split(",");
			if (tokens.length == 4) {
				for (int i = 0; i < tokens.length; i++) {
					binnedMeth[i] = Utils.parseInt(tokens[i], 0);
				}
			}
		}
		alignment.setMethylation(methylationFile,
				Utils.parseInt(nodeValue(entryNodeChild, "cpgRef"), -1),
				Utils.parseInt(nodeValue(entryNodeChild, "cpgMeth"), -1),
				Utils.parseInt(nodeValue(entryNodeChild, "cpgNorm"), -1),
				Utils.parseInt(nodeValue(entryNodeChild, "otherMeth"), -1),
				Utils.parseDouble(nodeValue(entryNodeChild, "avgMeth"), -1),
				binnedMeth);
		// Backup: Find file
		if (!fastLoading && !fileExists(alignment.getReference())) {
			for (int i = 0; i < references.getReferences(); i++) {
				FrameWorkReference reference = references.getReference(i);
				if (fileExists(reference.getAbsoluteFile())) {
					if (reference.getChromsome().equals(alignment.getReferenceChromosome())) {
						String geneReference = reference.getGene();
						String geneAlignment = alignment.getReferenceGene();
						if ((geneReference == null && geneAlignment == null)
								|| (geneReference != null && geneReference.equalsIgnoreCase(geneAlignment))) {
							alignment.setReference(reference.getAbsoluteFile());
							correctionDuringLoading = true;
							break;
						}
					}
				}

			}
		}

		// Text from direct "phenotype" children is collected in document order and stored with the
		// known-variants count, which falls back to -1.
		NodeList phenotypes = entryNodeChild.getChildNodes();
		List<String> phenotypeList = new ArrayList<String>();
		for (int loop2 = 0; loop2 < phenotypes.getLength(); loop2++) {
			Node entryNodeChildChild = phenotypes.item(loop2);
			if (entryNodeChildChild.getNodeName().equals("phenotype")) {
				phenotypeList.add(entryNodeChildChild.getTextContent());
			}
		}
		alignment.setKnownVariants(Utils.parseInt(
				nodeValue(entryNodeChild, "knownVariants"), -1), phenotypeList);

		// The listener is attached here, so every caller of readAlignment gets an alignment
		// already wired to dataChanged.
		alignment.addChangeListener(this);
		return alignment;
	}

	/**
	 * Saves this XML
	 */
	private void saveXML() {
		// Each call serializes the whole tree. It is skipped entirely while a load is running.
		synchronized (this) {
			if (loading) {
				return;
			}
			Utils.info("Save Patients XML " + configLocation);
			try {
				// root is null only before the first load, so a save then writes an empty
				// "patients" element.
				if (root == null) {
					Utils.warning("No valid root found, create new one");
					root = new DefaultMutableTreeNode("Root");
				}
				DocumentBuilderFactory dbfac = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				Element xmlRoot = doc.createElement("patients");
				doc.appendChild(xmlRoot);

				// Only Patient children of root are written; any other node type is dropped from
				// the file.
				for (int i = 0; i < root.getChildCount(); i++) {
					TreeNode node = root.getChildAt(i);
					if (node instanceof Patient) {
						savePatient(doc, xmlRoot, node);
					}
				}

				// Output
				TransformerFactory transfac = TransformerFactory.newInstance();
				Transformer trans = transfac.newTransformer();

				// The declaration is left out and the text is written explicitly as UTF-8 below.
				trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				trans.setOutputProperty(OutputKeys.INDENT, "yes");

				StringWriter sw = new StringWriter();
				StreamResult result = new StreamResult(sw);
				DOMSource source = new DOMSource(doc);
				// The document is built in memory before the old file is touched, so a transform
				// failure jumps to the catch and leaves the existing file in place.
				trans.transform(source, result);

				// Keep the old file as backup
				try {
					// The previous file is renamed to ".bak2", which is a different name from the
					// ".bak" that loadXml restores from.
					if (new File(configLocation).exists()) {
						FileTools.renameFile(configLocation, configLocation
								+ ".bak2");
					} else {
						FileTools.createFile(configLocation);
					}
				} catch (Exception e) {
					Utils.logException(e);
				}

				// Target file
				String temp = sw.toString();
				OutputStreamWriter out = new OutputStreamWriter(
						new FileOutputStream(configLocation), "UTF-8");
				out.write(temp);
				out.close();
			} catch (Exception e1) {

				Utils.logException(e1);
			}
		}
	}

	/**
	 * Write frame work element
	 * 
	 * @param xmlElement
	 *            XML element to write to
	 * @param element
	 *            frame work element to write from
	 */
	private void saveBaseElement(Element xmlElement, FrameWorkBaseElement element) {
		// The name and numeric validation id are always written. validationName is written only if
		// non-empty and validationTime only if not -1, which matches the defaults readBaseElement
		// applies when they are missing.
		xmlElement.setAttribute("name", element.getName());
		xmlElement.setAttribute("validated",
				"" + element.getValidationStatus().getId());
		XMLTools.saveIfNotEmpty(xmlElement, "validationName", element.getValidationName());
		XMLTools.saveIfNotDefault(xmlElement, "validationTime",
				element.getValidationDate(), -1L);
	}

	/**
	 * Save a single patient entry
	 * 
	 * @param doc
	 *            saves to document object
	 * @param xmlRoot
	 *            root object to save to
	 * @param node
	 *            node referencing to patient
	 */
	private void savePatient(Document doc, Element xmlRoot, TreeNode node) {
		// saveXML only passes nodes that passed an instanceof Patient check.
		Patient patient = (Patient) node;
		Element patientElement = doc.createElement("patient");
		xmlRoot.appendChild(patientElement);
		saveBaseElement(patientElement, patient);

		patientElement.setAttribute("id", patient.getPatientId());
		patientElement.setAttribute("internalId", patient.getPatientIdInternal());

		patientElement.setAttribute("fatherId", patient.getFatherId());
		patientElement.setAttribute("motherId", patient.getMotherId());
		patientElement.setAttribute("gender", patient.getGender().toString());
		patientElement.setAttribute("firstName", patient.getFirstName());
		patientElement.setAttribute("lastName", patient.getLastName());

		patientElement.setAttribute("phenotype", patient.getPhenotype());

		// All read entries are written before all variant summaries, whatever order they had in
		// the tree.
		for (PatientRawData read : patient.getReads()) {
			saveRead(doc, patientElement, read);
		}
		for (VariantsInfoEntry variantsInfo : patient.getVariants()) {
			saveVariants(doc, patientElement, variantsInfo);
		}
	}

	/**
	 * Saves variants info
	 * 
	 * @param doc
	 *            saves to document object
	 * @param patientElement
	 *            parent patient XML element
	 * @param entryNode
	 *            node referencing to a voriants info
	 */
	private void saveVariants(Document doc, Element patientElement, VariantsInfoEntry entryNode) {

		Element variantsElement = doc.createElement("variants");
		patientElement.appendChild(variantsElement);
		variantsElement.setAttribute("name", entryNode.getName());
		variantsElement.setAttribute("file",
				Utils.toRelativeLocation(baseFolder, entryNode.getVariantsFile()));
		variantsElement.setAttribute("count", "" + entryNode.getVariantsCount());
	}

	/**
	 * Save a sequence patient entry
	 * 
	 * @param doc
	 *            saves to document object
	 * @param patientElement
	 *            parent patient XML element
	 * @param read
	 *            read to save
	 */
	private void saveRead(Document doc, Element patientElement, PatientRawData read) {
		// The element name "entry" is what readPatients looks for among a patient's direct
		// children.
		Element readElement = doc.createElement("entry");
		patientElement.appendChild(readElement);
		saveBaseElement(readElement, read);
		readElement.setAttribute("source",
				Utils.toRelativeLocation(baseFolder, read.getRawSourceFile()));
		readElement.setAttribute("sourcePair",
				Utils.toRelativeLocation(baseFolder, read.getRawSourceFilePair()));
		readElement.setAttribute("mediumLength", "" + read.getAverageReadLength());
		readElement.setAttribute("minLength", "" + read.getMinReadLength());
		readElement.setAttribute("maxLength", "" + read.getMaxReadLength());
		readElement.setAttribute("reads", "" + read.getReads());
		readElement.setAttribute("originalReads", "" + read.getOriginalReads());
		readElement.setAttribute("imported", "" + read.isImported());
		readElement.setAttribute("firstTag", read.getFirstTag());
		readElement.setAttribute("secondTag", read.getSecondTag());
		// The data type is stored by numeric id, the form readRawRead passes to
		// SequencingType.getById.
		readElement.setAttribute("type", "" + read.getDataType().id);

		// Inside this loop, "references" is the int index and hides the reference manager field of
		// the same name.
		for (int references = 0; references < read.getReferences(); references++) {
			Element referenceElement = doc.createElement("reference");
			Text text = doc.createTextNode(read.getReference(references));
			referenceElement.appendChild(text);
			readElement.appendChild(referenceElement);
		}
		for (RawDataAlignment rawAlignment : read.getRawDataAlignments()) {
			saveRawAlignment(doc, readElement, rawAlignment);
		}
	}

	/**
	 * Save a raw data alignment
	 * 
	 * @param doc
	 *            saves to document object
	 * @param readElement
	 *            raw read element to save to
	 * @param rawAlignment
	 *            referenced raw alignment
	 */
	private void saveRawAlignment(Document doc, Element readElement, RawDataAlignment rawAlignment) {
		Element rawAlignmentElement = doc.createElement("rawAlignment");
		readElement.appendChild(rawAlignmentElement);
		saveBaseElement(rawAlignmentElement, rawAlignment);
		rawAlignmentElement.setAttribute("file",
				Utils.toRelativeLocation(baseFolder, rawAlignment.getAlignmentFile()));
		rawAlignmentElement.setAttribute("aligner", rawAlignment.getAlignerName());
		rawAlignmentElement.setAttribute("options", rawAlignment.getAlignmentOptions());
		rawAlignmentElement.setAttribute("alignmentTime",
				"" + rawAlignment.getAlignmentTime());
		// These two values are written only when set, and readRawAlignment reads a missing one
		// back as -1.
		if (rawAlignment.getPureAlignmentTime() != -1) {
			rawAlignmentElement.setAttribute("alnPure",
					"" + rawAlignment.getPureAlignmentTime());
		}
		if (rawAlignment.getAlignmentDate() != -1) {
			rawAlignmentElement.setAttribute("alnDate",
					"" + rawAlignment.getAlignmentDate());
		}
		rawAlignmentElement.setAttribute("nonAligned",
				Utils.toRelativeLocation(baseFolder, rawAlignment.getNonAlignedFile()));
		rawAlignmentElement.setAttribute("nonAlignedCount",
				"" + rawAlignment.getNonAlignedCount());
		for (ReferenceAlignment alingment : rawAlignment.getAlignments()) {
			saveAlignment(doc, rawAlignmentElement, alingment);
		}
	}

	/**
	 * Save a single reference alignment
	 * 
	 * @param doc
	 *            saves to document object
	 * @param readElement
	 *            raw alignment element to save to
	 * @param alignment
	 *            reference alignment to save
	 */
	private void saveAlignment(Document doc, Element readElement, ReferenceAlignment alignment) {
		// The tag is spelled "alingment" because readRawAlignment and readRawRead match that exact
		// name.
		Element alignmentElement = doc.createElement("alingment");
		readElement.appendChild(alignmentElement);
		saveBaseElement(alignmentElement, alignment);

		saveRelativePath(alignmentElement, "variants", alignment.getVariants());
		saveRelativePath(alignmentElement, "reference", alignment.getReference());
		saveRelativePath(alignmentElement, "coverage", alignment.getCoverage());
		saveRelativePath(alignmentElement, "unique", alignment.getUniqueness());
		saveRelativePath(alignmentElement, "expression",
				alignment.getExpressionAnalysis());
		saveRelativePath(alignmentElement, "methylation",
				alignment.getMethylationFile());
		// Values equal to -1 are left out of the file, and readAlignment restores -1 for any
		// missing attribute.
		XMLTools.saveIfNotDefault(alignmentElement, "missedExpr",
				alignment.getMissedExpressionReads(), -1L);
		alignmentElement.setAttribute("chromosome",
				alignment.getReferenceChromosomeName());
		alignmentElement.setAttribute("version", alignment.getReferenceVersion());
		alignmentElement.setAttribute("species", alignment.getReferenceSpecies());
		XMLTools.saveIfNotDefault(alignmentElement, "coverageMax",
				alignment.getMaxCoverage(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "coverageAverage",
				alignment.getAverageCoverage(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "coverageMode",
				alignment.getCoverageMode(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "coverageMedian",
				alignment.getMedianCoverage(), -1L);
		alignmentElement.setAttribute("gene", alignment.getReferenceGene());
		alignmentElement.setAttribute("offset", "" + alignment.getReferenceOffset());
		alignmentElement.setAttribute("sequences", "" + alignment.getSequences());
		alignmentElement.setAttribute("id", alignment.getId());
		alignmentElement.setAttribute("variantOptions", alignment.getVariantOptions());
		XMLTools.saveIfNotEmpty(alignmentElement, "variantRoi", alignment.getVariantRoIRestrictions());
		alignmentElement.setAttribute("variantsCount",
				"" + alignment.getVariantsCount());

		XMLTools.saveIfNotDefault(alignmentElement, "knownVariants", alignment.getKnownVariants(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "cpgRef", alignment.getCpgRef(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "cpgNorm", alignment.getNormCpG(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "cpgMeth", alignment.getMethCpG(), -1L);
		XMLTools.saveIfNotDefault(alignmentElement, "otherMeth", alignment.getMethOther(), -1L);
		alignmentElement.setAttribute("avgMeth", "" + alignment.getAverageMethylation());
		// The bins are joined with commas and no trailing comma, so {5,0,3,1} becomes "5,0,3,1".
		// readAlignment accepts this only when there are exactly four values.
		String methBins = "";
		for (int i = 0; i < alignment.getBinnedMethylatedReads().length; i++) {
			methBins += alignment.getBinnedMethylatedReads()[i];
			if (i != alignment.getBinnedMethylatedReads().length - 1) {
				methBins += ",";
			}
		}
		alignmentElement.setAttribute("methBins", methBins);

		// Null or empty phenotypes are skipped, so they do not come back as empty entries on the
		// next load.
		for (String phenotype : alignment.getKnownPhenotypes()) {
			if (phenotype != null && !phenotype.isEmpty()) {
				Element phenotypeElement = doc.createElement("phenotype");
				Text text = doc.createTextNode(phenotype);
				phenotypeElement.appendChild(text);
				alignmentElement.appendChild(phenotypeElement);
			}
		}

	}

	/**
	 * Save relative path
	 * 
	 * @param alignmentElement
	 *            XML element to save to
	 * @param attribute
	 *            attribute to save the path
	 * @param path
	 *            the referenced path
	 */
	private void saveRelativePath(Element alignmentElement, String attribute, String path) {
		// A null or empty relative path leaves the attribute out. On load, the missing attribute
		// reads as "" and is then passed through getAbsoluteFile.
		String relativePath = Utils.toRelativeLocation(baseFolder, path);
		if (relativePath != null && !relativePath.isEmpty()) {
			alignmentElement.setAttribute(attribute, relativePath);
		}
	}

	/**
	 * Add change listeners for frame work element
	 * 
	 * @param el
	 *            element to add listeners
	 */
	private void addChangeListeners(FrameWorkBaseElement el) {
		// Routes the element's change events to dataChanged, which saves the file and forwards the
		// event.
		el.addChangeListener(this);

	}

	/**
	 * Return node value for a specific XML attribute
	 * 
	 * @param entryNodeChild
	 *            node to read
	 * @param attribute
	 *            attribute name
	 * @return XML node value
	 */
	private String nodeValue(Node entryNodeChild, String attribute) {
		// Returns "" instead of null for an absent attribute, and every reader in this class
		// relies on that.
		Node node = entryNodeChild.getAttributes().getNamedItem(attribute);
		if (node == null) {
			return "";
		}
		return node.getNodeValue();
	}

	@Override
	public ReferenceAlignment getAlignment(String id) {
		// Searches depth first through patients, read entries and raw alignments, and returns the
		// first reference alignment whose id equals the argument, or null. Alignments are the only
		// elements searched.
		for (int i = 0; i < root.getChildCount(); i++) {
			TreeNode node = root.getChildAt(i);
			if (node instanceof Patient) {
				Patient patient = (Patient) node;
				for (PatientRawData rawData : patient.getReads()) {
					for (RawDataAlignment rawAlignment : rawData.getRawDataAlignments()) {
						for (ReferenceAlignment alignment : rawAlignment.getAlignments()) {
							if (alignment.getId().equals(id)) {
								return alignment;
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public DefaultMutableTreeNode getRoot() {
		return root;
	}

	/**
	 * Up to 10 random candidates are tried. Each candidate is compared against every existing
	 * internal id, and the first unused one is kept. If all 10 collide, the internal id is set to
	 * null.
	 */
	@Override
	public Patient addPatient(String name) {
		Patient patient = new Patient(name);
		patient.setDataBaseFolder(getPatientDataFolder());
		Random rand = new Random();
		boolean foundId = false;
		for (int i = 0; i < 10 && !foundId; i++) {
			// nextInt(99999) gives 0 to 99998, stored as a decimal string such as "4711", with no
			// leading zeros.
			String id = "" + rand.nextInt(99999);
			boolean unique = true;
			for (Patient other : this.getPatients()) {
				if (other.getPatientIdInternal().equals(id)) {
					unique = false;
					break;
				}
			}
			if (unique) {
				patient.setPatientIdInternal(id);
				foundId = true;
			}
		}
		if (!foundId) {
			patient.setPatientIdInternal(null);
		}
		// The patient is appended at the end of root, and the listener is attached so that later
		// edits also trigger a save. The event passes index 0 and type 2.
		root.add(patient);
		patient.addChangeListener(this);
		informListeners(root, null, 0, 2);
		return patient;
	}

	@Override
	public synchronized void removePatient(Patient patient) {

		// The index is read before removal so listeners receive the patient's former position with
		// type 1. As with DefaultMutableTreeNode.remove, a node that is not a child of root causes
		// an IllegalArgumentException.
		int index = root.getIndex(patient);
		root.remove(patient);
		informListeners(root, patient, index, 1);

	}

	@Override
	public void addChangeListener(PatientDataChangeListener listener) {
		// Listeners are called in registration order, and adding the same listener twice makes it
		// receive each event twice.
		listeners.add(listener);
	}

	/**
	 * Fires a change information to all listeners
	 * 
	 * @param source
	 *            source element
	 * @param child
	 *            sub element
	 * @param index
	 *            index of sub element
	 * @param type
	 *            type of change (NODE_REMOVED,NODE_CHANGED,etc.)
	 */
	private void informListeners(DefaultMutableTreeNode source, DefaultMutableTreeNode child,
			int index, int type) {
		// Always save xml
		saveXML();
		// The file is saved before any listener runs. An exception from one listener is logged,
		// and the remaining listeners are still called.
		for (PatientDataChangeListener listener : listeners) {
			try {
				listener.patientDataChanged(source, child, index, type);
			} catch (Exception e) {
				Utils.logException(e);
			}
		}
	}

	@Override
	public Patient getPatientByInternalId(String id) {
		// Returns the first patient in tree order with this internal id, or null if none matches.
		for (Patient patient : this.getPatients()) {
			if (patient.getPatientIdInternal().equals(id)) {
				return patient;
			}
		}
		return null;
	}

	@Override
	public Patient getPatientById(String id) {
		// Linear scan in tree order; if two patients share an id, the first one found is returned.
		for (Patient patient : this.getPatients()) {
			if (patient.getPatientId().equals(id)) {
				return patient;
			}
		}
		return null;
	}

	@Override
	public Patient getPatient(String name) {
		// Matches the tree node name exactly, which is case-sensitive, and returns the first
		// match.
		for (Patient patient : this.getPatients()) {
			if (patient.getName().equals(name)) {
				return patient;
			}
		}
		return null;
	}

	@Override
	public void dataChanged(FrameWorkBaseElement source, DefaultMutableTreeNode child, int index,
			int type) {
		// Every change reported by any element in the tree rewrites the whole file and is then
		// forwarded to the listeners.
		informListeners(source, child, index, type);

	}

	@Override
	public List<Patient> getPatients() {
		// Returns a new list each time, so changing it does not change the tree. It is empty when
		// root is null or holds no Patient nodes.
		List<Patient> list = new ArrayList<Patient>();
		if (this.getRoot() != null) {
			for (int i = 0; this.getRoot() != null && i < this.getRoot().getChildCount(); i++) {
				Object obj = this.getRoot().getChildAt(i);
				if (obj instanceof Patient) {
					list.add((Patient) obj);
				}
			}
		}
		return list;
	}

	private String getPatientDataFolder() {
		// For example, a data folder of "/work" gives "/work/data".
		return dataFolder + File.separatorChar + "data";
	}

}
