/*
 * Saves analysis settings as an XML file. Setters only store values in fields; nothing is written
 * until close(). close() builds a DOM with a settings root carrying the expAnnotation attribute,
 * then appends filters, references, regions, options and automation children in that order. It
 * serializes the DOM indented, without an XML declaration, and writes it as UTF-8 to the file
 * given to the constructor.
 */
package genetics.apps.framework.data.internal.settings.xml;

import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.project.XMLProject;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.data.internal.roi.RegionGroupContainer;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.framework.data.internal.settings.AnalysisSettingsWriter;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class AnalysisSettingsXMLWriter implements AnalysisSettingsWriter {

	/**
	 * Target file; it is opened and truncated only inside close(), so a writer that is never
	 * closed leaves it untouched.
	 */
	private final File output;
	private List<VariantFilter> variantFilters = new ArrayList<>();
	private ReferenceManagerXML references;
	private RegionsOfInterest rois;
	private Map<String, List<ConfigOption>> options = new HashMap<>();
	/**
	 * Written as is into the defaultAlignerName attribute, so if it is never set the attribute is
	 * present but empty.
	 */
	private String defaultAligner = "";
	private boolean scanAfterImport = false;
	private boolean scanAfterAlign = false;
	private boolean useExperimentalAnnotation = false;

	public AnalysisSettingsXMLWriter(File file) {
		this.output = file;
	}

	@Override
	public void setRegionsOfInterst(RegionsOfInterest rois) {
		this.rois = rois;
	}

	@Override
	public void setReferences(ReferenceManagerXML references) {
		this.references = references;
	}

	@Override
	public void setFilters(List<VariantFilter> variantFilters) {
		// Keeps the caller's list itself, not a copy, so changes made before close() appear in the
		// output. The list must be non-null by then, because createFiltersElement iterates it.
		this.variantFilters = variantFilters;
	}

	@Override
	public void setOptions(Map<String, List<ConfigOption>> options) {
		this.options = options;
	}

	@Override
	public void setDefaultAligner(String alignerName) {
		this.defaultAligner = alignerName;
	}

	@Override
	public void setScanAfterImport(boolean scan) {
		this.scanAfterImport = scan;
	}

	@Override
	public void setScanAfterAlign(boolean alignScan) {
		this.scanAfterAlign = alignScan;
	}

	/**
	 * XMLProject builds one child per filter, in list order; an empty list yields an empty filters
	 * element.
	 */
	private Element createFiltersElement(Document doc) {
		Element filtersElement = doc.createElement("filters");
		for (VariantFilter filter : variantFilters) {
			Element filterElement = XMLProject.createFilterElement(doc, filter);
			filtersElement.appendChild(filterElement);
		}
		return filtersElement;
	}

	private Element createReferencesElement(Document doc) {
		Element referencesElement = doc.createElement("references");
		// With no reference manager set, an empty references element is still written.
		if (references != null) {
			String baseFolder = references.getBaseFolder();
			// getReferences() acts as a count here; each reference is fetched by index and written
			// together with the manager's base folder.
			for (int i = 0; i < references.getReferences(); i++) {
				FrameWorkReference reference = references.getReference(i);
				referencesElement.appendChild(ReferenceManagerXML.createReferenceElement(doc, reference, baseFolder, true));
			}
		}
		return referencesElement;
	}

	private Element createRegionsOfInterestElement(Document doc) {
		Element regionsElement = doc.createElement("regions");
		// A null rois gives an empty regions element; otherwise there is one child per region
		// group.
		if (rois != null) {
			for (RegionGroupContainer region : rois.getRegionGroups()) {
				regionsElement.appendChild(RegionsOfInterest.createRegionElement(doc, region, null));
			}
		}
		return regionsElement;
	}

	@Override
	public void setUseExperimentalAnnotation(boolean useExperimental) {
		this.useExperimentalAnnotation = useExperimental;
	}

	private Element createSettingsElement(Document doc) {
		Element configsElement = doc.createElement("config");
		Element automation = doc.createElement("automation");
		// String concatenation turns each boolean into true or false; for example, scanAfterAlign
		// false gives scanAlignment="false".
		automation.setAttribute("scanAlignment", "" + scanAfterAlign);
		automation.setAttribute("scanImport", "" + scanAfterImport);
		automation.setAttribute("defaultAlignerName", defaultAligner);
		configsElement.appendChild(automation);
		return configsElement;
	}

	@Override
	public void close() throws IOException {
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element root = doc.createElement("settings");
			doc.appendChild(root);

			root.setAttribute("expAnnotation", "" + useExperimentalAnnotation);
			root.appendChild(createFiltersElement(doc));
			root.appendChild(createReferencesElement(doc));
			root.appendChild(createRegionsOfInterestElement(doc));
			// The options map goes through XMLProject and lands before the automation config
			// element built next.
			root.appendChild(XMLProject.createConfigElement(doc, options));
			root.appendChild(createSettingsElement(doc));

			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// The document is serialized into memory first, so a transform failure happens before
			// the output file is opened and truncated.
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);
			// Opening the stream replaces the file's contents, so calling close() again rewrites
			// the whole document from the current field values.
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(output), "UTF-8");
			out.write(sw.toString());
			out.close();
		} catch (ParserConfigurationException e) {
			Utils.logException(e);
		} catch (TransformerException e) {
			Utils.logException(e);
		}
	}

}
