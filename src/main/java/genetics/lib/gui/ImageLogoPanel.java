/*
 * A panel that shows the large logo icon, with the company name as its tooltip.
 */
package genetics.lib.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageLogoPanel extends JPanel {

	private String companyName = "Example Labs";

	public ImageLogoPanel() {
		ImageIcon icon = Icons.getLargeLogo();
		JLabel logo = new JLabel(icon);
		logo.setToolTipText(companyName);
		add(logo);
	}

}
