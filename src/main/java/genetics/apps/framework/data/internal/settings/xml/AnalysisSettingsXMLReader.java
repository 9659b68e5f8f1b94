package genetics.apps.framework.data.internal.settings.xml;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.data.internal.roi.RegionGroupContainer;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.data.internal.settings.AnalysisSettingsReader;
import genetics.lib.tools.XMLTools;
import genetics.lib.tools.variants.VariantFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses the settings file once, in the constructor. Getters then only return what was loaded, or
 * the field defaults for sections that are absent.
 */
public class AnalysisSettingsXMLReader implements AnalysisSettingsReader {

	private String defaultAligner = "GensearchNGS";
	private boolean scanAfterImport = false;
	private boolean scanAfterAlignment = false;
	private boolean useExperimentalAnnotation = false;
	private Map<String, List<ConfigOption>> options = new HashMap<>();
	private final List<FrameWorkReference> references = new ArrayList<>();
	private final List<VariantFilter> variantFilters = new ArrayList<>();
	private List<RegionGroupContainer> rois = new ArrayList<>();

	/**
	 * Create an AnalysisSettingsReader
	 * 
	 * @param file
	 *            The settings file
	 * @throws IOException
	 *             If the file cannot be read.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public AnalysisSettingsXMLReader(String file) throws IOException, ParserConfigurationException, SAXException {
		loadFile(new File(file));
	}

	/**
	 * Get the aligner options.
	 * 
	 * @return The options of all aligner.
	 */
	@Override
	public Map<String, List<ConfigOption>> getOptions() {
		// The map is the loaded one, or an empty map if the file had no single configs element.
		return options;
	}

	/**
	 * Get the default aligner. Has to be an aligner with name. If no aligner has been loaded the default GensearchNGS
	 * is returned.
	 * 
	 * @return The default aligner.
	 */
	@Override
	public String getDefaultAligner() {
		return defaultAligner;
	}

	/**
	 * If true the project should be scanned after a new alignment.
	 */
	@Override
	public boolean scanAfterAlignment() {
		return scanAfterAlignment;
	}

	/**
	 * If true the project should be scanned after importing new data.
	 */
	@Override
	public boolean scanAfterImport() {
		return scanAfterImport;
	}

	/**
	 * Get a list of stored VariantFilter.
	 * 
	 * @return The list of VariantFilter.
	 */
	@Override
	public List<VariantFilter> getFilters() {
		// This returns the internal list itself, so callers that modify it change this reader's
		// state.
		return variantFilters;
	}

	/**
	 * Get a list of stored References.
	 * 
	 * @return The list of references.
	 */
	@Override
	public List<FrameWorkReference> getReferences() {
		// This returns the internal list itself, not a copy.
		return references;
	}

	/**
	 * Load a file to read the settings from.
	 * 
	 * @param file
	 *            The file
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	private void loadFile(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setXIncludeAware(false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		// The parser is set up so that external entities, parameter entities and XIncludes in the
		// file are not fetched or expanded.
		Document doc = docBuilder.parse(file);
		// Merges adjacent text nodes so that text values are read as one piece.
		doc.getDocumentElement().normalize();

		Element root = doc.getDocumentElement();
		// The root must be named settings; any other root raises an IOException and nothing is
		// loaded.
		if (root.getNodeName().equals("settings")) {
			// Any value starting with "true" enables the flag. The check is case-sensitive, so
			// "True" leaves it off.
			this.useExperimentalAnnotation = XMLTools.getNodeValue(root, "expAnnotation").startsWith("true");
			loadFilters(root);
			loadOptions(root);
			loadAutomation(root);
			loadReferences(root);
			loadRegions(root);
		} else {
			throw new IOException("Invalid content");
		}
	}

	/**
	 * Load regions of interest.
	 * 
	 * @param root
	 *            The root.
	 */
	private void loadRegions(Element root) {
		NodeList regionsNode = root.getElementsByTagName("regions");
		// getElementsByTagName searches all descendants. The section is used only when exactly one
		// regions element exists; otherwise the list stays empty.
		if (regionsNode != null && regionsNode.getLength() == 1) {
			rois = RegionsOfInterest.loadRegionGroups(regionsNode.item(0), "");
		}
	}

	/**
	 * Load a list of references.
	 * 
	 * @param root
	 *            The root.
	 * @throws IOException
	 */
	private void loadReferences(Element root) throws IOException {
		NodeList referencesNode = root.getElementsByTagName("references");
		// The section is read only if exactly one references element exists anywhere in the tree.
		// The list order follows the iteration order of the returned map.
		if (referencesNode != null && referencesNode.getLength() == 1) {
			Node referencesRoot = referencesNode.item(0);
			Map<String, FrameWorkReference> refMap = ReferenceManagerXML.loadReferences(referencesRoot, "");
			for (FrameWorkReference reference : refMap.values()) {
				references.add(reference);
			}
		}
	}

	/**
	 * Load a list of VariantFilter.
	 * 
	 * @param root
	 */
	private void loadFilters(Element root) {
		NodeList filters = root.getElementsByTagName("filters");
		if (filters != null && filters.getLength() == 1) {
			Node filtersRoot = filters.item(0);
			// Only direct children named filter are loaded, so whitespace text nodes and other
			// elements are skipped.
			for (int i = 0; i < filtersRoot.getChildNodes().getLength(); i++) {
				Node filter = filtersRoot.getChildNodes().item(i);
				if (filter.getNodeName().equals("filter")) {
					VariantFilter flt = XMLProject.loadFilter(filter);
					variantFilters.add(flt);
				}
			}
		}
	}

	/**
	 * Load options from config file.
	 * 
	 * @param root
	 */
	private void loadOptions(Element root) {
		NodeList configs = root.getElementsByTagName("configs");
		if (configs != null && configs.getLength() == 1) {
			// This replaces the default empty map rather than merging into it.
			options = XMLProject.loadOptions(configs.item(0));
		}
	}

	/**
	 * Load defaults from automation section.
	 * 
	 * @param root
	 */
	private void loadAutomation(Element root) {
		NodeList automation = root.getElementsByTagName("automation");
		// If the automation element is missing or appears more than once, all three defaults stay
		// as initialised.
		if (automation != null && automation.getLength() == 1) {
			Node node = automation.item(0);
			scanAfterAlignment = XMLTools.getNodeValue(node, "scanAlignment").startsWith("true");
			scanAfterImport = XMLTools.getNodeValue(node, "scanImport").startsWith("true");
			defaultAligner = XMLTools.getNodeValue(node, "defaultAlignerName");
		}
	}

	public static void main(String... args) throws IOException, ParserConfigurationException, SAXException {
		AnalysisSettingsXMLReader reader = new AnalysisSettingsXMLReader("/home/jdoe/Data/settings.xml");

		System.out.println("Filters " + reader.getFilters().size());
		System.out.println("Options " + reader.getOptions().size());
		System.out.println("References " + reader.getReferences().size());
		System.out.println("Regions " + reader.getRois().size());
	}

	@Override
	public List<RegionGroupContainer> getRois() {
		return rois;
	}

	@Override
	public boolean useExperimentalAnnotation() {
		return useExperimentalAnnotation;
	}

}
