/*
 * Builds an information dialog: a vertical panel with the logo, a read-only text block and a Close
 * button. The text is assembled in aboutText each time content() runs, and
 * AbstractDialog.showDialog calls content() on every show. So the Java runtime, author list,
 * libraries and heap figures are read afresh each time. Closing goes through the inherited escape
 * action to hideDialog, and die has nothing to release.
 */
package genetics.lib.gui.dialog;

import genetics.lib.gui.Icons;
import genetics.lib.gui.ImageLogoPanel;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Config;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Window with credits and information about the libraries
 */
public class AboutWindow extends AbstractDialog {

	private final String version = "5.71";
	
	/**
	 * Each entry is written on its own line under "Authors:", in array order.
	 */
	private final String[] authors = {
			"Jane Doe, jane.doe@mail.example",
	};
	
	public AboutWindow(JFrame root) {
		super(root, "About "+ Config.getVersionString(), AbstractDialog.DialogType.Framework);
	}
	
	///CLOSE ACTION
	private final AbstractAction close = new AbstractAction("close") {
		@Override
		public void actionPerformed(ActionEvent e) {
			
			hideDialog();
		}
	};

	private String aboutText() {

		String html = "";
		html += "Version: 1.5.71 \n";
		html += "Java: "+Utils.getJavaVersion()+" "+(Utils.is64Bit() ? "64" : "32")+"bit\n";
		html += "Authors: \n";

		for(int i=0; i<authors.length; i++){
			html +=""+authors[i]+"\n";
		}

		html += "Libraries: HTSJDK, JTar, GSon, Cojen, DIRMI, Appache commons\n";
		html += "Resources: UCSC, Ensembl, HPO\n";

		html += "\n";
		// Heap in use is total minus free bytes, turned into whole MB by integer division; for
		// example 330000000 bytes / 1048576 gives 314, and the remainder is dropped.
		long memoryUsed =( Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory() );
		memoryUsed /= (1024*1024);
		html += "Memory usage "+ memoryUsed +" MB\n";
		html += "Max memory "+(Runtime.getRuntime().maxMemory()/(1024*1024))+" MB\n";
		html += "\n";
		html += "Iconsets: \n";
		html += "Oxygen, GNU LGPL 3, www.kde.org\n";
		html += "Tango, CC-by-sa 2.5, tango.freedesktop.org\n";
		html += "LED, led24.de/iconset/\n";
		html += "Fugue, CC BY 3.0, icons.example\n";
		html += "Farm Fresh, CC BY 3.0, www.fatcow.com/free-icons\n";
		
		return html;
	}


	@Override
	protected JPanel content() {
		
		JPanel content = new JPanel();
		
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(new ImageLogoPanel());
		
		
		String html = aboutText();
		// Not focusable, not editable and transparent, so the text reads as static content on the
		// panel background; the scroll pane lets longer text scroll inside the fixed 500 by 400
		// window.
		JTextArea help = new JTextArea(html);
		help.setFocusable(false);
		help.setEditable(false);
		help.setOpaque(false);
		content.add(new JScrollPane(help));

		// Uses the inherited escape action, so a click runs hideDialog exactly as the Escape key
		// does; the text and icon set below replace the action's own label.
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(closeButton) );
		
		return content;
	}

	@Override
	protected void die() {}

	@Override
	protected Dimension getDialogSize() {
		// showDialog applies this after pack, so it replaces the packed preferred size.
		return new Dimension(500, 400);
	}
}
