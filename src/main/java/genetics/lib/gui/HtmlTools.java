/*
 * Builds small HTML fragments for Swing labels: underlined link-colored text, colored text and
 * italic dark-gray text, with colors written as six hex digits.
 */
package genetics.lib.gui;

import java.awt.Color;

public class HtmlTools {


	private static final Color LINK_COLOR = new Color(6, 69, 173);

	public static String getHtmlLink(String str) {
		return "<HTML>" + createHtmlColoredText("<U>" + str + "</U>", LINK_COLOR) + "</HTML>";
	}

	public static String createHtmlColoredText(String txt, Color color) {
		return "<font color=" + htmlColor(color) + " >" + txt + "</font>";
	}

	public static String htmlColor(Color color) {

		// Each channel is padded to two hex digits. LINK_COLOR gives "0645ad", with no leading
		// '#'.
		String r = correctColorStringLength(Integer.toHexString(color.getRed()));
		String g = correctColorStringLength(Integer.toHexString(color.getGreen()));
		String b = correctColorStringLength(Integer.toHexString(color.getBlue()));

		return r + g + b;
	}

	private static String correctColorStringLength(String rhs) {
		if (rhs.length() == 1) {
			return "0" + rhs;
		}
		return rhs;
	}

	public static String createCursiveText(String str) {
		return "<html><i>" + createHtmlColoredText(str, Color.darkGray) + "</i></html>";
	}

}
