/*
 * Keeps the viewer's display settings (base colors, good and bad colors, variant filters, graph
 * visibility, the forward/backward separation flag and the gene's transcript choices) and mirrors
 * them to an XML file. The file constructor loads the file once through loadXML. After that, every
 * setter that changes a value rewrites the whole file at once through saveXML, which does nothing
 * when no path was given. Getters return the in-memory values, so a missing or unreadable file
 * leaves the defaults in place.
 */
package genetics.apps.visualization.viewer.data.dataSources.local;

import genetics.apps.visualization.viewer.data.interfaces.ViewerConfiguration;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantFilter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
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

public class XMLConfiguration implements ViewerConfiguration {
	private Color colorA = Colors.BASE_A, colorC = Colors.BASE_C, colorT = Colors.BASE_T, colorG = Colors.BASE_G;
	/**
	 * colorD, colorN and colorI keep these Colors defaults: no setter, loadXML or saveXML touches
	 * them, and they are reachable only through getColorBase.
	 */
	private Color colorD = Colors.BASE_D, colorN = Colors.BASE_N, colorI = Colors.BASE_I;
	private Color good = Color.green;
	private Color bad = Color.red;
	/**
	 * Kept in insertion order; the list index is what getFilter and removeFilter take.
	 */
	private List<VariantFilter> filters = new ArrayList<>();
	/**
	 * Stays null with the no-argument constructor, so nothing is loaded and saveXML returns at
	 * once.
	 */
	private String file = null;
	/**
	 * Holds only graphs that were loaded or set explicitly; isGraphVisible returns the caller's
	 * default for any other name.
	 */
	private Map<String, Boolean> graphVisibility = new HashMap<String, Boolean>();
	private String gene;
	private List<Integer> visibleTranscripts = new ArrayList<Integer>();
	/**
	 * -1 until set or loaded; loadXML also uses -1 as the parse fallback for the stored index.
	 */
	private int selectedTranscript = -1;
	/**
	 * Saved and loaded as the visible attribute of a compact element inside graphs, not as an
	 * entry of graphVisibility.
	 */
	private boolean forwardBackwardSeparation = false;

	public XMLConfiguration() {
	}

	public XMLConfiguration(String file) {
		this.file = file;
		loadXML();
	}
	
	/**
	 * Returns an empty string, never null, when the node has no attribute map (DOM gives none for
	 * text nodes) or lacks the attribute.
	 */
	private String getNodeValue(Node node, String attribute)
	{
		if(node.getAttributes() == null) return "";
		Node temp = node.getAttributes().getNamedItem(attribute);
		if(temp != null) return temp.getNodeValue();
		return "";
	}
	
	/**
	 * Each channel is parsed from its r, g or b attribute with 0 as the fallback; java.awt.Color
	 * throws IllegalArgumentException for values outside 0-255, which lands in loadXML's generic
	 * catch and stops the rest of the load.
	 */
	private Color buildColor(Node colorNode)
	{
		int r = Utils.parseInt(this.getNodeValue(colorNode, "r"), 0);
		int g = Utils.parseInt(this.getNodeValue(colorNode, "g"), 0);
		int b = Utils.parseInt(this.getNodeValue(colorNode, "b"), 0);
		
		return new Color(r,g,b);
	}

	private void loadXML() {
		try {
			Utils.info("Load viewer config " + file);
			visibleTranscripts.clear();
			// A missing file returns without a warning, leaving every default in place.
			if(!(new File(file).exists())) return;

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// no DOCTYPE is written by saveXML, so reject it to block external entities
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder;

			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			doc.getDocumentElement().normalize();

			// Only the first config element is read. If there is none, item(0) is null and the
			// resulting exception is logged by the generic catch. Children are matched by element
			// name, so indentation text nodes match nothing and are skipped.
			Node config = doc.getElementsByTagName("config").item(0);

			for (int i = 0; i < config.getChildNodes().getLength(); i++) {
				Node node = config.getChildNodes().item(i);
				
				if(node.getNodeName().equals("colorA"))
					colorA = buildColor(node);
				if(node.getNodeName().equals("colorC"))
					colorC = buildColor(node);				
				if(node.getNodeName().equals("colorT"))
					colorT = buildColor(node);
				if(node.getNodeName().equals("colorG"))
					colorG = buildColor(node);
				if(node.getNodeName().equals("good"))
					good = buildColor(node);
				if(node.getNodeName().equals("bad"))
					bad = buildColor(node);
				// compact is diverted into forwardBackwardSeparation; any other child name becomes
				// a graph key. Entries without a visible attribute are skipped, which also drops
				// the #text nodes. "true" gives true and any other non-empty text gives false.
				if(node.getNodeName().equals("graphs")){
					NodeList graphsList = node.getChildNodes();
					for(int loop = 0; loop < graphsList.getLength(); loop++)
					{
						Node graph = graphsList.item(loop);
						if(graph.getNodeName().equals("compact"))
							this.forwardBackwardSeparation = this.getNodeValue(graph, "visible").equals("true");
						else {
							String value = this.getNodeValue(graph, "visible");
							if(!value.isEmpty()) {
								graphVisibility.put(graph.getNodeName(), value.equals("true"));
							}
						}
					}
				}
				
				// Each transcript child appends its index, or -1 if unparsable, in document order;
				// gene and selected overwrite single values, so the last occurrence wins.
				if(node.getNodeName().equals("transcripts")){
					NodeList transcriptList = node.getChildNodes();
					for(int loop = 0; loop < transcriptList.getLength(); loop++)
					{
						Node transNode = transcriptList.item(loop);
						if(transNode.getNodeName().equals("gene"))
							gene = this.getNodeValue(transNode, "id");
						else if(transNode.getNodeName().equals("transcript")) {
							visibleTranscripts.add(Utils.parseInt(this.getNodeValue(transNode, "index"), -1));
						} else if(transNode.getNodeName().equals("selected")) {
							selectedTranscript = Utils.parseInt(this.getNodeValue(transNode, "index"), -1);
						}
					}
				}
				
				if(node.getNodeName().equals("filters")){
					NodeList filtersList = node.getChildNodes();
					for(int loop = 0; loop < filtersList.getLength(); loop++)
					{
						Node filter = filtersList.item(loop);
						if(filter.getNodeName().equals("filter"))
						{
							// Rebuilt from three attributes: the type by name, the comparison by
							// numeric id with INVALID's id as the fallback, and the raw value
							// string, matching the type, comparison id and value that saveXML
							// writes.
							VariantFilter flt = new VariantFilter(null, null);
							flt.setType(VariantFilter.FilterType.fromName(this.getNodeValue(filter, "type")));
							flt.setComparison(VariantFilter.Equality.getNumerical(Utils.parseInt(this.getNodeValue(filter, "comp"), VariantFilter.Equality.INVALID.id)));
							flt.setValue(this.getNodeValue(filter, "value"));
							Utils.info("Loaded filter");
							filters.add(flt);
						}
					}
				}
			}
			
			Utils.info("loaded xml config");
		} catch (FileNotFoundException e) {
			Utils.warning("Could not find viewer configuration file");
		}
		catch (Exception e) {
			Utils.logException(e);
		}
	}
	
	private Element createColor(Document doc, String name, Color color)
	{
		Element child = doc.createElement(name);
		child.setAttribute("r", ""+color.getRed());
		child.setAttribute("g", ""+color.getGreen());
		child.setAttribute("b", ""+color.getBlue());
		return child;
	}

	/**
	 * Builds a fresh DOM from the current fields and replaces the whole file. Because the method
	 * is synchronized, concurrent callers write one at a time. Exceptions are only logged, so
	 * after a failed save the in-memory change stays but the file does not show it.
	 */
	public synchronized void saveXML() {
		if(file == null) return;
		System.out.println("Save viewer config " + file);
		try {
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			Element root = doc.createElement("config");
			doc.appendChild(root);
			
			root.appendChild(createColor(doc, "colorA", colorA));
			root.appendChild(createColor(doc, "colorC", colorC));
			root.appendChild(createColor(doc, "colorT", colorT));
			root.appendChild(createColor(doc, "colorG", colorG));
			root.appendChild(createColor(doc, "good", good));
			root.appendChild(createColor(doc, "bad", bad));
			
			Element flts = doc.createElement("filters");
			root.appendChild(flts);

			for(VariantFilter filter : filters) {
				Element temp = doc.createElement("filter");
				temp.setAttribute("type", ""+filter.getType());
				temp.setAttribute("comp", ""+filter.getComparison().id);
				temp.setAttribute("value", filter.getValue());
				flts.appendChild(temp);
			}
			
			Element graphs = doc.createElement("graphs");
			root.appendChild(graphs);
			// Each key becomes an element name, so a key that is not a valid XML name makes
			// createElement throw, and the save is abandoned and logged.
			for(String key : graphVisibility.keySet()) {
				Element graph = doc.createElement(key);
				graph.setAttribute("visible", ""+graphVisibility.get(key));
				graphs.appendChild(graph);
			}
			Element compact = doc.createElement("compact");
			compact.setAttribute("visible", ""+forwardBackwardSeparation);
			graphs.appendChild(compact);
			
			Element transConfig = doc.createElement("transcripts");
			root.appendChild(transConfig);
			Element geneNode = doc.createElement("gene");
			geneNode.setAttribute("id", gene);
			transConfig.appendChild(geneNode);
			Element selectedNode = doc.createElement("selected");
			selectedNode.setAttribute("index", ""+selectedTranscript);
			transConfig.appendChild(selectedNode);
			for (int transcriptIndex : visibleTranscripts) {
				Element trans = doc.createElement("transcript");
				trans.setAttribute("index", ""+transcriptIndex);
				transConfig.appendChild(trans);
			}

			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// Transforming into a string before opening the FileOutputStream means a serialization
			// failure leaves the existing file untruncated.
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			DOMSource source = new DOMSource(doc);
			trans.transform(source, result);

			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out.write(sw.toString());
			out.close();
		} catch (Exception e) {
			Utils.logException(e);
		}
	}

	@Override
	public void setColorA(Color color) {
		this.colorA = color;
		saveXML();
	}

	@Override
	public Color getColorA() {
		return colorA;
	}

	@Override
	public void setColorC(Color color) {
		this.colorC = color;
		saveXML();
	}

	@Override
	public Color getColorC() {
		return colorC;
	}

	@Override
	public void setColorT(Color color) {
		this.colorT = color;
		saveXML();
	}

	@Override
	public Color getColorT() {
		return colorT;		
	}

	@Override
	public void setColorG(Color color) {
		this.colorG = color;
		saveXML();		
	}

	@Override
	public Color getColorG() {
		return colorG;		
	}

	@Override
	public void removeFilter(int filter) {
		// Out-of-range indexes are ignored without saving; getFilters is the count, not a list.
		if(filter >= this.getFilters() || filter < 0) return;
		filters.remove(filter);
		saveXML();
	}

	@Override
	public VariantFilter getFilter(int filter) {
		if(filter >= this.getFilters() || filter < 0) return null;
		return filters.get(filter);
	}

	@Override
	public int getFilters() {
		return filters.size();
	}

	@Override
	public void addFilter(VariantFilter filter) {
		filters.add(filter);
		saveXML();
	}

	@Override
	public void setFilters(List<VariantFilter> filters) {
		// Copies the elements into the existing list, so later edits to the caller's list are not
		// seen here.
		this.filters.clear();
		this.filters.addAll(filters);
		this.saveXML();
	}
	
	@Override
	public void saveConfig() {
		this.saveXML();
	}

	@Override
	public void setColorGood(Color good) {
		this.good = good;
		this.saveXML();
	}

	@Override
	public Color getColorGood() {
		return good;
	}

	@Override
	public void setColorBad(Color bad) {
		this.bad = bad;
		this.saveXML();
	}

	@Override
	public Color getColorBad() {
		return bad;
	}

	@Override
	public Color getColorBase(int id) {
		switch(id){
		case 0: return this.colorA;
		case 1: return this.colorC;
		case 2: return this.colorT;
		case 3: return this.colorG;
		case 4: return this.colorD;
		case 5: return this.colorN;
		case 6: return this.colorI;
		default: return null;
		
		}
	}

	@Override
	public boolean isForwardBackwardSeparated() {
		return forwardBackwardSeparation;
	}

	@Override
	public void setForwardBackawrdSeparation(boolean separate) {
		this.forwardBackwardSeparation = separate;
		this.saveXML();
	}
	
	@Override
	public boolean isGraphVisible(String graph, boolean defaultValue)
	{
		if(graphVisibility.containsKey(graph)) return graphVisibility.get(graph);
		return defaultValue;
	}
	
	@Override
	public void setGraphIsVisible(String name, boolean visible)
	{
		this.graphVisibility.put(name, visible);
		saveXML();
	}

	@Override
	public String getGeneId() {
		return gene;
	}

	@Override
	public void setGene(String geneId) {
		this.gene = geneId;
		saveXML();
	}

	/**
	 * Returns the live list; edits made through it reach the file only at the next save.
	 */
	@Override
	public List<Integer> getVisibleTranscripts() {
		return this.visibleTranscripts;
	}

	@Override
	public void setVisibleTranscripts(List<Integer> transcripts) {
		// Keeps the caller's list itself rather than a copy, unlike setFilters.
		this.visibleTranscripts = transcripts;
		this.saveXML();
	}

	@Override
	public void setSelectedTranscript(int id) {
		this.selectedTranscript = id;
		this.saveXML();
	}

	@Override
	public int getSelectedTranscript() {
		return this.selectedTranscript;
	}

}
