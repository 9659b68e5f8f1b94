/*
 * Reads and writes a project description kept as an XML file, whose root holds config, files,
 * filters, groupFilters and configs sections. The constructor parses the file first and then,
 * unless read-only, claims a ".lock" file next to it; the locked flag set by that claim gates
 * every write, because saveFile returns at once without it. Each setter changes one field and then
 * calls saveFile, which rebuilds and rewrites the whole document from the fields. File paths are
 * resolved to absolute paths on load and written relative to the project folder on save.
 * compareFilters and compareNegatif are parallel lists indexed by comparison group.
 */
package genetics.apps.framework.data.internal.project;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.patients.Patients;
import genetics.apps.framework.data.internal.patients.PatientsXML;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.KnownVariantsXML;
import genetics.lib.resources.interactome.InteractomeFactory;
import genetics.lib.tools.Utils;
import genetics.lib.tools.XMLTools;
import genetics.lib.tools.variants.VariantFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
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
import org.w3c.dom.Text;

public class XMLProject implements Project {
	/**
	 * A lock file whose last-modified time is older than this is taken as stale, and lockProject
	 * deletes it instead of waiting for it.
	 */
	private static final int LOCK_VALIDITY = 72000000; // 20h in ms
	/**
	 * Written as baseDir when the base directory resolves to the project folder itself;
	 * getBaseDirectory maps it back to whatever getFolder returns now.
	 */
	private static final String BASE_PLACEHOLDER = "--base--";

	/**
	 * Defaults stay as bare names until the files section supplies paths; getBestProjectFile
	 * resolves them against the project folder when they are read.
	 */
	private String patientFile = "patients.xml";
	private String referenceFile = "references.xml";
	private String roiFile = "roi.xml";

	/**
	 * Replaced by the absolute project file in loadFile; lock file, folder and data folder are all
	 * derived from it.
	 */
	private File projectFile = new File("");
	private String lastFolder = ".";
	private String baseDirectory = "";
	private String name = "";
	/**
	 * True only after this instance created the lock file (lockProject or forceAccess); saveFile
	 * writes only while it is true, and isReadOnly returns its negation.
	 */
	private boolean locked = false;
	private String projectNote = "";
	/**
	 * Empty means getKnownVariantsLocation falls back to variants.xml in the project folder.
	 */
	private String variantsFile = "";
	private String lastAlignmentConfig = "";

	/**
	 * Maps a config name to its option list; loadFile replaces the whole map with what the configs
	 * section holds.
	 */
	private Map<String, List<ConfigOption>> options = new HashMap<String, List<ConfigOption>>();

	private List<VariantFilter> variantFilters = new ArrayList<VariantFilter>();
	/**
	 * Entry i here and entry i in compareNegatif together describe comparison group i, so both
	 * lists must always change together and keep the same length.
	 */
	private final List<List<VariantFilter>> compareFilters = new ArrayList<List<VariantFilter>>();
	private final List<Boolean> compareNegatif = new ArrayList<Boolean>();

	private boolean useScanAfterAlignment = false;
	private boolean useScanAfterImport = false;
	private String defaultAlignerName = "GensearchNGS";
	private boolean alignAfterImport = false;
	private String interactome = "";
	private InteractomeFactory.InteractomeType interactomeType = InteractomeFactory.InteractomeType.Fake;
	/**
	 * -1 means no creation date is known; saveFile then leaves the element out, so a reload keeps
	 * -1.
	 */
	private long creationDate = -1;
	private String creatorName = "";
	private boolean useExperimental = false;

	/**
	 * The lock is taken only after loading; the result of lockProject is ignored, so if claiming
	 * fails the instance stays read-only and all later saves are skipped.
	 */
	public XMLProject(String file, boolean readOnly) {
		loadFile(file, readOnly);
		if (!readOnly) {
			lockProject();
		}
	}

	public XMLProject(String file) {
		this(file, false);
	}

	/**
	 * The base directory defaults to the project folder before parsing, so a file without baseDir
	 * keeps that value. If the file is missing and the project is writable, an empty file is
	 * created and nothing is parsed, leaving all fields at their defaults.
	 */
	public final void loadFile(String file, boolean readOnly) {
		this.projectFile = new File(file).getAbsoluteFile();
		this.baseDirectory = getFolder();

		try {
			if (!readOnly && !projectFile.exists()) {
				projectFile.createNewFile();
			} else {
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities of the project file
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Utils.info("Load " + this.projectFile);
				Document doc = docBuilder.parse(this.projectFile);
				// normalize text representation
				doc.getDocumentElement().normalize();
				// Only a root named project is parsed; any other root leaves every field at its
				// default, though the roi fallback below still runs.
				if (doc.getDocumentElement().getNodeName().equals("project")) {
					{
						Node paths = doc.getDocumentElement().getElementsByTagName("files").item(0);
						// Iterates all child nodes, including whitespace text nodes, which match
						// none of the names and are skipped.
						for (int i = 0; i < paths.getChildNodes().getLength(); i++) {
							Node node = paths.getChildNodes().item(i);

							if (node.getNodeName().equals("patients"))
								this.patientFile = Utils.toAbsolute(getFolder(), node.getTextContent());
							else if (node.getNodeName().equals("references"))
								this.referenceFile = Utils.toAbsolute(getFolder(), node.getTextContent());
							else if (node.getNodeName().equals("rois"))
								this.roiFile = Utils.toAbsolute(getFolder(), node.getTextContent());
							else if (node.getNodeName().equals("variants"))
								this.variantsFile = Utils.toAbsolute(getFolder(), node.getTextContent());
						}
						// With no variants entry this stores the default absolute path from
						// getKnownVariantsLocation, e.g. folder + "variants.xml".
						if (this.variantsFile.isEmpty())
							this.variantsFile = getKnownVariantsLocation();
					}
					{
						Node paths = doc.getDocumentElement().getElementsByTagName("config").item(0);
						if (paths != null && paths.getChildNodes() != null) {
							for (int i = 0; i < paths.getChildNodes().getLength(); i++) {
								Node node = paths.getChildNodes().item(i);
								if (node.getNodeName().equals("lastFolder")) {
									this.lastFolder = Utils.toAbsolute(getFolder(), node.getTextContent());
								} else if (node.getNodeName().equals("baseDir")) {
									String base = node.getTextContent();
									// The placeholder is kept verbatim rather than resolved, so
									// the base directory follows the project folder if the folder
									// is moved.
									if (!base.equals(BASE_PLACEHOLDER))
										base = Utils.toAbsolute(getFolder(), base);
									this.baseDirectory = base;
								} else if (node.getNodeName().equals("name")) {
									this.name = node.getTextContent();
									// An empty name is replaced via getBestName, e.g. "study.gsp"
									// gives "study" and "project.xml" gives "Default".
									if (this.name.isEmpty())
										this.name = getBestName();
								} else if (node.getNodeName().equals("note")) {
									this.projectNote = node.getTextContent();
								} else if (node.getNodeName().equals("interactome")) {
									this.interactome = node.getTextContent();
								} else if (node.getNodeName().equals("interactomeType")) {
									// createFromType is called on the current enum value with the
									// parsed id; unparsable text falls back to the id of Fake.
									this.interactomeType = interactomeType
											.createFromType(
													Utils.parseInt(
															node.getTextContent(),
															InteractomeFactory.InteractomeType.Fake.getId()));
								} else if (node.getNodeName().equals("automation")) {
									// saveFile writes these four values as attributes of
									// automation. The two scan flags accept any value starting
									// with "true", while alignImport below must equal "true"
									// exactly.
									this.useScanAfterAlignment = XMLTools.getNodeValue(node, "scanAlignment").startsWith("true");
									this.useScanAfterImport = XMLTools.getNodeValue(node, "scanImport").startsWith("true");
									this.defaultAlignerName = XMLTools.getNodeValue(node, "defaultAlignerName");
									this.alignAfterImport = "true".equals(XMLTools.getNodeValue(node, "alignImport"));
								} else if (node.getNodeName().equals("lastAlignmentConfig")) {
									this.lastAlignmentConfig = node.getTextContent();
								} else if (node.getNodeName().equals("creationDate")) {
									// An unparsable date falls back to -1, the same "unknown"
									// marker saveFile skips.
									this.creationDate = Utils.parseLong(node.getTextContent(), -1);
								} else if (node.getNodeName().equals("creationUser")) {
									this.creatorName = node.getTextContent();
								} else if (node.getNodeName().equals("expAnnotation")) {
									this.useExperimental = node.getTextContent().startsWith("true");
								}
							}
						}
					}
					{
						Node paths = doc.getDocumentElement().getElementsByTagName("filters").item(0);
						// Cleared first so that calling loadFile again replaces the filters
						// instead of appending to them.
						variantFilters.clear();
						if (paths != null && paths.getChildNodes() != null) {
							for (int i = 0; i < paths.getChildNodes().getLength(); i++) {
								Node filter = paths.getChildNodes().item(i);
								if (filter.getNodeName().equals("filter")) {

									VariantFilter flt = loadFilter(filter);
									variantFilters.add(flt);
								}
							}
						}
						// Both compare lists are cleared together to keep their indexes aligned.
						compareFilters.clear();
						compareNegatif.clear();
						paths = doc.getDocumentElement().getElementsByTagName("groupFilters").item(0);
						if (paths != null && paths.getChildNodes() != null) {
							for (int i = 0; i < paths.getChildNodes().getLength(); i++) {
								Node group = paths.getChildNodes().item(i);
								if (group.getNodeName().equals("group")) {
									List<VariantFilter> groupFilters = new ArrayList<VariantFilter>();
									for (int loop = 0; loop < group.getChildNodes().getLength(); loop++) {
										Node filter = group.getChildNodes().item(loop);
										if (filter.getNodeName().equals("filter")) {

											VariantFilter flt = loadFilter(filter);
											groupFilters.add(flt);
										}
									}
									compareFilters.add(groupFilters);
									// The negatif flag is added in the same step as its group, so
									// a group without the flag still gets an entry (false unless
									// the value starts with "true").
									compareNegatif.add(XMLTools.getNodeValue(group, "negatif").startsWith("true"));
								}
							}
						}
					}

					// A missing configs section gives loadOptions a null node, which yields an
					// empty map.
					Node paths = doc.getDocumentElement().getElementsByTagName("configs").item(0);
					this.options = loadOptions(paths);
				}
				// Falls back to roi.xml inside the data folder named after the project file, e.g.
				// project "study.gsp" gives "study/roi.xml", which getBestProjectFile then
				// resolves against the project folder.
				if (this.roiFile.isEmpty()) {
					this.roiFile = getFileName() + File.separatorChar + "roi.xml";
				}
			}
		} catch (FileNotFoundException e) {
			if (!readOnly) {
				// saveFile writes only if this instance already holds the lock, which is not yet
				// the case while the constructor is still loading.
				saveFile();
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * Builds one option list per config child, keyed by its name value; a repeated config name
	 * replaces the earlier list in the map.
	 */
	public static Map<String, List<ConfigOption>> loadOptions(Node paths) {
		Map<String, List<ConfigOption>> options = new HashMap<String, List<ConfigOption>>();
		if (paths != null && paths.getChildNodes() != null) {
			for (int i = 0; i < paths.getChildNodes().getLength(); i++) {
				Node option = paths.getChildNodes().item(i);
				if (option.getNodeName().equals("config")) {
					String configName = XMLTools.getNodeValue(option, "name");
					List<ConfigOption> optionsList = new ArrayList<ConfigOption>();
					for (int loop = 0; loop < option.getChildNodes().getLength(); loop++) {
						Node optionEntry = option.getChildNodes().item(loop);
						if (optionEntry.getNodeName().equals("option")) {
							// The type is stored as the enum ordinal written by
							// createConfigElement, so reordering ConfigOption.Type constants would
							// remap stored options; a missing or unparsable type falls back to
							// ordinal 0.
							int typeId = Utils.parseInt(XMLTools.getNodeValue(optionEntry, "type"), 0);
							if (typeId < ConfigOption.Type.values().length) {
								ConfigOption.Type type = ConfigOption.Type.values()[typeId];
								Object optionValue = null;
								String optionValueString = XMLTools.getNodeValue(optionEntry, "value");
								switch (type) {
								case BOOLEAN:
									// Only the exact text "true" becomes true, matching what
									// Boolean.toString writes on save.
									optionValue = optionValueString.equals("true");
									break;
								case DOUBLE:
								case PERCENTAGE:
									// Unparsable numbers fall back to 0.0 for doubles and 0 for
									// integers rather than dropping the option.
									optionValue = Utils.parseDouble(optionValueString, 0.0);
									break;
								case INTEGER:
									optionValue = Utils.parseInt(optionValueString, 0);
									break;
								case ENUM:
									optionValue = optionValueString;
									break;
								case STRING:
								case FREE:
									optionValue = optionValueString;
									break;
								default:
									break;
								}
								// Only the default branch leaves the value null, so options of any
								// other type are skipped here.
								if (optionValue != null) {
									ConfigOption newOption = new ConfigOption("",
											XMLTools.getNodeValue(optionEntry, "name"), type, optionValue);
									optionsList.add(newOption);
								}
							}
						}
					}
					options.put(configName, optionsList);
				}
			}
		}
		return options;
	}

	/**
	 * Mirror of createFilterElement: type from its enum name, comparison from its numeric id,
	 * falling back to the INVALID id when the comp value cannot be parsed.
	 */
	public static VariantFilter loadFilter(Node filter) {
		VariantFilter flt = new VariantFilter(null, null);
		flt.setType(VariantFilter.FilterType.fromName(XMLTools.getNodeValue(filter, "type")));
		flt.setComparison(VariantFilter.Equality.getNumerical(Utils.parseInt(XMLTools.getNodeValue(filter, "comp"),
				VariantFilter.Equality.INVALID.id)));
		flt.setValue(XMLTools.getNodeValue(filter, "value"));
		return flt;
	}

	@Override
	public void closeProject() {
		// Saving must come first, because saveFile does nothing once unlockProject has cleared the
		// locked flag.
		saveFile();
		unlockProject();
	}

	@Override
	public void forceAccess() {
		// Deletes any existing lock regardless of its age and claims the project; if creating the
		// new lock fails, locked keeps its previous value.
		File lock = getLockFile();
		lock.delete();
		try {
			lock.createNewFile();
			this.locked = true;
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	@Override
	public boolean isWritable() {
		// Tests file-system permissions on the lock file, the project file and its folder; it does
		// not check whether another instance holds the lock.
		if (getLockFile().exists() && !getLockFile().canWrite())
			return false;
		if (!this.projectFile.canWrite())
			return false;
		if (!new File(getFolder()).canWrite()) {
			return false;
		}
		return true;
	}

	private File getLockFile() {
		return new File(this.projectFile.getAbsolutePath() + ".lock");
	}

	/**
	 * Gives up if the project file is not writable. A lock modified within the last 20 hours is
	 * given one second to disappear, and if it is still there the claim fails; an older lock, e.g.
	 * one last modified 21 hours ago, is below now minus 72,000,000 ms and gets deleted.
	 */
	private final boolean lockProject() {
		if (!this.projectFile.canWrite())
			return false;
		File lock = getLockFile();
		if (lock.exists()) {
			Utils.warning("There is a lock! " + lock.getAbsolutePath());
			if (lock.lastModified() >= System.currentTimeMillis() - LOCK_VALIDITY) {
				try {
					Thread.sleep(1000);
					lock = getLockFile();
					if (lock.exists())
						return false;
				} catch (InterruptedException e) {
					Utils.logException(e);
					return false;
				}
			} else {
				if (!lock.delete())
					return false;
			}
		}
		try {
			Utils.info("Create lockfile " + lock.getAbsolutePath());
			// Creates the parent folders so a lock can be written even when the project's
			// directory does not exist yet.
			lock.getParentFile().mkdirs();
			lock.createNewFile();
			this.locked = true;
			return true;
		} catch (IOException e) {
			Utils.info("Problem during lockfile creation");
			Utils.logException(e);
			return false;
		}
	}

	private void unlockProject() {
		// Only the holder deletes the lock, so a read-only instance never removes a lock that
		// belongs to another instance.
		if (this.locked) {
			getLockFile().delete();
			this.locked = false;
		}
	}

	private void addElement(Document doc, Element parent, String name, String content) {
		Element element = doc.createElement(name);
		Text text = doc.createTextNode(content);
		element.appendChild(text);
		parent.appendChild(element);
	}

	/**
	 * Synchronized so that setters called from several threads do not interleave writes; the whole
	 * document is rebuilt from the fields on every call, and any exception is only logged.
	 */
	public synchronized void saveFile() {
		if (!this.locked)
			return;
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element root = doc.createElement("project");
			doc.appendChild(root);

			{
				Element config = doc.createElement("config");
				root.appendChild(config);
				// Stored relative to the project folder, and loadFile resolves it back with
				// toAbsolute.
				addElement(doc, config, "lastFolder", Utils.toRelativeLocation(getFolder(), lastFolder));
				String base = Utils.toRelativeLocation(getFolder(), baseDirectory);

				// check, if the absolute base folder is now the project folder.
				// if so, simply put a placeholder to allow movement of the
				// folder
				if (base.isEmpty() && !baseDirectory.isEmpty())
					base = BASE_PLACEHOLDER;

				Element automation = doc.createElement("automation");
				automation.setAttribute("scanAlignment", "" + useScanAfterAlignment);
				automation.setAttribute("scanImport", "" + useScanAfterImport);
				automation.setAttribute("defaultAlignerName", defaultAlignerName);
				automation.setAttribute("alignImport", "" + alignAfterImport);
				config.appendChild(automation);
				addElement(doc, config, "baseDir", base);
				addElement(doc, config, "name", this.name);
				addElement(doc, config, "note", this.projectNote);
				addElement(doc, config, "interactome", this.interactome);
				addElement(doc, config, "interactomeType", "" + this.interactomeType.getId());
				addElement(doc, config, "lastAlignmentConfig", this.lastAlignmentConfig);
				addElement(doc, config, "expAnnotation", "" + this.useExperimental);
				// -1 and an empty creator are left out, so a reload keeps the defaults instead of
				// parsing empty text.
				if (this.creationDate != -1)
					addElement(doc, config, "creationDate", "" + this.creationDate);
				if (!this.creatorName.isEmpty())
					addElement(doc, config, "creationUser", this.creatorName);
			}

			{
				Element files = doc.createElement("files");
				root.appendChild(files);
				addElement(doc, files, "patients", Utils.toRelativeLocation(getFolder(), this.patientFile));
				addElement(doc, files, "references", Utils.toRelativeLocation(getFolder(), this.referenceFile));
				addElement(doc, files, "rois", Utils.toRelativeLocation(getFolder(), this.roiFile));
				// Uses getKnownVariantsLocation rather than the field, so an empty field is
				// written as the default variants.xml path.
				addElement(doc, files, "variants", Utils.toRelativeLocation(getFolder(), getKnownVariantsLocation()));
			}

			{
				Element flts = doc.createElement("filters");
				root.appendChild(flts);
				for (VariantFilter filter : variantFilters) {
					Element temp = createFilterElement(doc, filter);
					flts.appendChild(temp);
				}
			}

			{
				Element groupFilters = doc.createElement("groupFilters");
				root.appendChild(groupFilters);
				int groupId = 0;
				for (List<VariantFilter> filters : compareFilters) {
					Element group = doc.createElement("group");
					// groupId walks compareNegatif in step with compareFilters, which relies on
					// the two lists having equal length.
					group.setAttribute("negatif", "" + this.compareNegatif.get(groupId));
					groupFilters.appendChild(group);
					for (VariantFilter filter : filters) {
						Element filterElement = createFilterElement(doc, filter);
						group.appendChild(filterElement);
					}
					groupId++;
				}
			}

			{
				root.appendChild(XMLProject.createConfigElement(doc, options));
			}

			// write the content into xml file
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// The document is rendered into memory first, so a failed transform leaves the
			// existing project file untouched instead of truncating it.
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);

			OutputStreamWriter out = new OutputStreamWriter(
					new FileOutputStream(projectFile), "UTF-8");
			out.write(sw.toString());
			out.close();

		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	/**
	 * The type is written by enum name and the comparison by numeric id, the forms loadFilter
	 * expects; an Invalid filter is written with an empty value.
	 */
	public static Element createFilterElement(Document doc, VariantFilter filter) {
		Element temp = doc.createElement("filter");
		temp.setAttribute("type", filter.getType().name());
		temp.setAttribute("comp", "" + filter.getComparison().id);
		if (filter.getType() != VariantFilter.FilterType.Invalid)
			temp.setAttribute("value", filter.getValue());
		else
			temp.setAttribute("value", "");
		return temp;
	}

	public static Element createConfigElement(Document doc,
			Map<String, List<ConfigOption>> options) {
		Element configs = doc.createElement("configs");
		// Hidden options are skipped, so they do not survive a save and reload. Values are written
		// with toString, which loadOptions parses back according to the stored type ordinal.
		for (String map : options.keySet()) {
			Element config = doc.createElement("config");
			config.setAttribute("name", map);
			configs.appendChild(config);
			List<ConfigOption> entry = options.get(map);
			for (ConfigOption option : entry) {
				if (option.isHidden())
					continue;
				Element optionElement = doc.createElement("option");
				optionElement.setAttribute("name", option.getOption());
				optionElement.setAttribute("type", "" + option.getType().ordinal());
				optionElement.setAttribute("value", option.getValue().toString());
				config.appendChild(optionElement);
			}
		}
		return configs;
	}

	/**
	 * Tries, in order: the project folder, a subfolder named after the project file up to its
	 * first dot, the name as given, and finally the project-folder path even if it does not exist.
	 * For /p/study.v2.gsp and roi.xml the candidates are /p/roi.xml, /p/study/roi.xml and roi.xml
	 * itself.
	 */
	private String getBestProjectFile(String file) {
		File temp = new File(projectFile.getParent() + File.separatorChar + file);
		if (temp.exists())
			return temp.getAbsolutePath();
		String name = projectFile.getName();
		int dot = name.indexOf('.');
		if (dot >= 0)
			name = name.substring(0, dot);
		temp = new File(projectFile.getParent() + File.separatorChar + name + File.separatorChar + file);
		if (temp.exists())
			return temp.getAbsolutePath();

		if (new File(file).exists())
			return file;
		return projectFile.getParent() + File.separatorChar + file;
	}

	@Override
	public Patients getPatients(boolean fast) {
		// Builds a new PatientsXML on every call, loading it with a reference manager for the
		// current reference location.
		PatientsXML patients = new PatientsXML(fast);
		patients.loadConfig(getPatientsLocation(), new ReferenceManagerXML(getReferenceLocation()));
		return patients;
	}

	@Override
	public String getPatientsLocation() {
		return getBestProjectFile(this.patientFile);
	}

	public void setPatientFile(String patientFile) {
		this.patientFile = patientFile;
		saveFile();
	}

	@Override
	public String getRoILocation() {
		return getBestProjectFile(this.roiFile);
	}

	public void setRoiFile(String roiFile) {
		this.roiFile = roiFile;
		saveFile();
	}

	public String getLastFolder() {
		// Falls back to the project folder when the stored folder is empty, ".", or no longer
		// exists.
		if (this.lastFolder.isEmpty() || this.lastFolder.equals(".")
				|| !new File(this.lastFolder).exists()) {
			return getFolder();
		}
		return this.lastFolder;
	}

	/**
	 * A file is reduced to its parent folder; a path that does not exist is stored as empty, which
	 * getLastFolder then turns into the project folder.
	 */
	public void setLastFolder(String lastFolder) {
		File last = new File(lastFolder);
		if (last.isFile())
			lastFolder = last.getParent();

		last = new File(lastFolder);
		if (!last.exists())
			lastFolder = "";

		this.lastFolder = lastFolder;
		saveFile();
	}

	@Override
	public String getBaseDirectory() {
		// Resolves the placeholder to the project folder's current location.
		if (this.baseDirectory.equals(BASE_PLACEHOLDER))
			return getFolder();
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
		saveFile();
	}

	@Override
	public String getBestName() {
		if (this.name.isEmpty()) {
			String fileName = getFileName();
			// A project file named project.* gets the display name "Default".
			if (fileName.equals("project"))
				return "Default";
			return fileName;
		}
		return this.name;
	}

	public String getFileName() {
		String name = this.projectFile.getName();
		// Strips only the last extension, e.g. "study.v2.gsp" gives "study.v2", unlike
		// getBestProjectFile, which cuts at the first dot.
		if (name.lastIndexOf(".") < 0)
			return name;
		return name.substring(0, name.lastIndexOf("."));
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		saveFile();
	}

	@Override
	public String getReferenceLocation() {
		return getBestProjectFile(referenceFile);
	}

	public void setReferenceFile(String referenceFile) {
		this.referenceFile = referenceFile;
		saveFile();
	}

	@Override
	public boolean isReadOnly() {
		// Read-only simply means this instance does not hold the lock.
		return !locked;
	}

	public String getFolder() {
		// The result ends with a separator, so callers append names directly, e.g. getFolder() +
		// "variants.xml"; a file with no parent gives "".
		if (this.projectFile.getParent() == null)
			return "";
		return this.projectFile.getAbsoluteFile().getParent() + File.separatorChar;
	}

	@Deprecated
	public String getProjectFile() {
		return this.projectFile.getAbsolutePath();
	}

	@Override
	public String getProjectLocation() {
		return getProjectFile();
	}

	@Override
	public String getProjectNote() {
		return this.projectNote;
	}

	@Override
	public void setProjectNote(String note) {
		this.projectNote = note;
		saveFile();
	}

	public void removeFilter(int filter) {
		// Out-of-range indexes are ignored and nothing is saved.
		if (filter >= getFilters() || filter < 0)
			return;
		this.variantFilters.remove(filter);
		saveFile();
	}

	public VariantFilter getFilter(int filter) {
		if (filter >= getFilters() || filter < 0)
			return null;
		return this.variantFilters.get(filter);
	}

	public int getFilters() {
		return this.variantFilters.size();
	}

	public void addFilter(VariantFilter filter) {
		this.variantFilters.add(filter);
		saveFile();
	}

	public List<VariantFilter> getRawFilters() {
		// Returns the live list; changes made through it are written only at the next call that
		// saves.
		return this.variantFilters;
	}

	public void setFilters(List<VariantFilter> filters) {
		// Keeps the caller's list itself, so later changes to that list affect this project.
		this.variantFilters = filters;
		saveFile();
	}

	public Map<String, List<ConfigOption>> getOptions() {
		return options;
	}

	public void setOptions(Map<String, List<ConfigOption>> options) {
		this.options = options;
		saveFile();
	}

	public List<VariantFilter> getCompareFilter(int group) {
		// Unknown groups yield an immutable empty list, so callers must not add to the result.
		if (group >= this.compareFilters.size() || group < 0)
			return Collections.emptyList();
		return this.compareFilters.get(group);
	}

	public boolean isCompareGroupNegative(int group) {
		if (group >= this.compareNegatif.size() || group < 0)
			return false;
		return this.compareNegatif.get(group);
	}

	public void setCompareFilter(int group, List<VariantFilter> filters,
			boolean excluded) {
		// Any index at or past the end appends, e.g. with 2 groups, index 5 becomes group 2; a
		// negative index reaches set and throws IndexOutOfBoundsException.
		if (group >= this.compareFilters.size()) {
			this.compareNegatif.add(excluded);
			this.compareFilters.add(filters);
		} else {
			this.compareFilters.set(group, filters);
			this.compareNegatif.set(group, excluded);
		}
		saveFile();
	}

	@Override
	public void setConfig(String name, List<ConfigOption> config) {
		this.options.put(name, config);
		saveFile();
	}

	@Override
	public List<ConfigOption> getConfig(String name) {
		// A missing config yields an immutable empty list rather than null.
		if (this.options.containsKey(name))
			return this.options.get(name);
		return Collections.emptyList();
	}

	@Override
	public String getKnownVariantsLocation() {
		if (this.variantsFile.isEmpty())
			return getFolder() + "variants.xml";
		return this.variantsFile;
	}

	public void setVariantsFile(String variantsFile) {
		this.variantsFile = variantsFile;
		saveFile();
	}

	@Override
	public KnownVariants getVariants() {
		return new KnownVariantsXML(getKnownVariantsLocation());
	}

	@Override
	public boolean useScanAfterAlignment() {
		return useScanAfterAlignment;
	}

	public void setUseScanAfterAlignment(boolean useScanAfterAlignment) {
		this.useScanAfterAlignment = useScanAfterAlignment;
		saveFile();
	}

	public boolean useScanAfterImport() {
		return this.useScanAfterImport;
	}

	public void setUseScanAfterImport(boolean useScanAfterImport) {
		this.useScanAfterImport = useScanAfterImport;
		saveFile();
	}

	@Override
	public void setDefaultAlignerName(String name) {
		this.defaultAlignerName = name;
		saveFile();
	}

	@Override
	public String getDefaultAlignerName() {
		return defaultAlignerName;
	}

	public boolean getAlignAfterImport() {
		return this.alignAfterImport;
	}

	public void setAlignAfterImport(boolean align) {
		this.alignAfterImport = align;
		saveFile();
	}

	public String getInteractome() {
		return this.interactome;
	}

	public InteractomeFactory.InteractomeType getInteractomeType() {
		return this.interactomeType;
	}

	public void setInteractome(InteractomeFactory.InteractomeType interactomeType, String interactome) {
		this.interactomeType = interactomeType;
		this.interactome = interactome;
		saveFile();
	}

	@Override
	public String getLastAlignmentConfig() {
		return this.lastAlignmentConfig;
	}

	@Override
	public void setLastAlignmentConfig(String file) {
		this.lastAlignmentConfig = file;
		saveFile();
	}

	@Override
	public String getDataFolder() {
		// The project folder plus the file name without its last extension, e.g. /p/study.gsp
		// gives /p/study.
		return getFolder() + getFileName();
	}

	public void setCreationDate(long start) {
		this.creationDate = start;
		saveFile();
	}

	@Override
	public long getCreationDate() {
		return this.creationDate;
	}

	@Override
	public String getCreationUser() {
		return this.creatorName;
	}

	public void setCreationUser(String name) {
		this.creatorName = name;
		saveFile();
	}

	@Override
	public boolean hasFreeSpace() {
		try {
			// A reported size of 0 or less, as when the path names no partition, is treated as
			// enough space, as is any exception.
			long freeSpace = new File(getFolder()).getFreeSpace();
			if (freeSpace <= 0)
				return true;
			// Three integer divisions convert bytes to whole GiB, truncating: 5.9 GiB gives 5 and
			// passes, 4.99 GiB gives 4 and fails the 5 GiB minimum.
			freeSpace /= 1024;
			freeSpace /= 1024;
			freeSpace /= 1024;
			return freeSpace >= 5;
		} catch (Exception e) {
			Utils.logException(e);
			return true;
		}
	}

	@Override
	public boolean useExperimentalAnnotation() {
		return this.useExperimental;
	}

	@Override
	public void setUseExperimentalAnnotation(boolean exp) {
		this.useExperimental = exp;
		saveFile();
	}
}
