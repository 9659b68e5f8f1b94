package genetics.lib.gui.widgets;

import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Generic panel that creates the title in the software
 * 
 */
public class LogoPanel extends JPanel {

	private String companyUrl = "http://www.labsoft.example/";
	private String companyName = "LabSoft Ltd";

	/**
	 * Create panel with default data
	 */
	public LogoPanel() {
		this("Gensearch-NGS", "DNA sequence alignment and analysis");
	}

	/**
	 * Create panel
	 * 
	 * @param programName program name
	 * @param programDescription program description
	 */
	public LogoPanel(String programName, String programDescription) {
		// This panel and both rows get the same white background so the header looks uniform.
		setOpaque(true);
		setBackground(Color.white);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// This sets the program name, icon and description
		JPanel p = SwingTools.createLine(new JLabel("<html><h1>" + programName + "</h1>" + programDescription + "</html>"), new JLabel(Icons.getViewerIconBig()));
		p.setOpaque(true);
		p.setBackground(Color.white);
		add(p);

		LinkButton link = new LinkButton();
		// setText wraps the name as a link, and setLink sets the address opened on click.
		link.setText(companyName);
		link.setLink(companyUrl);
		JPanel p2 = SwingTools.createLeftAlignedLine(link);
		p2.setOpaque(true);
		p2.setBackground(Color.white);
		add(p2);
	}
}
