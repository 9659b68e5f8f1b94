package genetics.lib.gui.widgets;

import genetics.lib.gui.HtmlTools;
import genetics.lib.gui.SwingTools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A link button that opens a system link that is prepared for mouseover
 * 
 */
public class LinkButton extends JButton {

	private String link = "";
	private AbstractAction action = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent event) {
			// A null or empty link makes a click do nothing.
			if (link != null && !link.isEmpty()) {
				SwingTools.openBrowser(link);
			}
		}
	};

	/**
	 * Create link button
	 */
	public LinkButton() {
		setHorizontalAlignment(SwingConstants.LEFT);
		setBorderPainted(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(null);
		setBorder(null);
		setBackground(new Color(0, 0, 0, 0));
		// The width can stretch without limit in box layouts, while the height is capped at 15.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, 15));
		setFocusable(false);

		setAction(action);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Set a new link for this button
	 * @param link link
	 */
	public void setLink(String link) {
		this.link = link;
	}

	@Override
	public void setText(String text) {
		// Every text set is wrapped through HtmlTools as a link, so callers pass plain text.
		super.setText(HtmlTools.getHtmlLink(text));
	}
}
