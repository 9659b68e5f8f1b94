/*
 * Parses an XML config once in the constructor and answers lookups by walking direct children:
 * first the root child with the section name, then that child's elements with the key name. If
 * parsing fails, root stays null, the error text is kept and every lookup returns an empty result.
 */
package genetics.lib.tools;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the viewer's XML config, as written by LauncherXML: below the root, one element per
 * section with a type attribute, holding key elements with text values. A file or URL that cannot
 * be read makes the reader invalid instead of throwing.
 */
public class ConfigReader {
	private Element root = null;
	private String error = "";

	public ConfigReader(String file) {
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(Cache.getLocalFile(file, false, false, "")).getDocumentElement();
		} catch (Exception e) {
			// Any exception, including one from parser setup, lands here, so callers check isValid
			// or getError.
			error = e.toString();
			Utils.warning("Could not read config " + file + ": " + error);
		}
	}

	public boolean isValid() {
		return root != null;
	}

	/**
	 * @return why the config could not be read, "" if it was
	 */
	public String getError() {
		return error;
	}

	/**
	 * @return the type attribute of the section, "" if there is no such section
	 */
	public String getType(String section) {
		List<Element> sections = getChildren(root, section);
		// Only the first section with that name is read; a section without the attribute gives "".
		return sections.isEmpty() ? "" : sections.get(0).getAttribute("type");
	}

	/**
	 * @return the text of the first key element of the section, "" if there is none
	 */
	public String getValue(String section, String key) {
		String[] values = getValues(section, key);
		return values.length == 0 ? "" : values[0];
	}

	/**
	 * @return the texts of all key elements of the section, in file order
	 */
	public String[] getValues(String section, String key) {
		List<Element> sections = getChildren(root, section);
		if (sections.isEmpty()) {
			return new String[0];
		}
		List<Element> keys = getChildren(sections.get(0), key);
		String[] values = new String[keys.size()];
		for (int i = 0; i < values.length; i++) {
			// Takes the text of all nested nodes, with surrounding whitespace and indentation line
			// breaks trimmed.
			values[i] = keys.get(i).getTextContent().trim();
		}
		return values;
	}

	private static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		if (parent != null) {
			// Looks only at direct children, unlike getElementsByTagName, which would also match
			// deeper elements. A null parent, as after a failed parse, gives an empty list.
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element && node.getNodeName().equals(name)) {
					children.add((Element) node);
				}
			}
		}
		return children;
	}
}
