/*
 * Reads XML attributes as strings, with "" when absent, and writes attributes only when they
 * differ from a default or hold text, so readers must supply defaults.
 */
package genetics.lib.tools;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLTools {
  /**
   * Returns "" both for a node without attributes and for a missing attribute.
   */
  public static String getNodeValue(Node node, String attribute) {
    if (node.getAttributes() == null) {
      return "";
    }
    Node temp = node.getAttributes().getNamedItem(attribute);
    if (temp != null) {
      return temp.getNodeValue();
    }
    return "";
  }

  /**
   * Leaves the attribute unset when value equals defaultValue.
   */
  public static void saveIfNotDefault(Element alignmentElement, String attribute, long value, long defaultValue) {
    if (value != defaultValue) {
      alignmentElement.setAttribute(attribute, "" + value);
    }
  }

  public static void saveIfNotEmpty(Element alignmentElement, String attribute, String value) {
    if (value != null && !value.isEmpty()) {
      alignmentElement.setAttribute(attribute, value);
    }
  }
}
