/*
 * A toolbar-style button that asks for a target path with a save dialog and then stores the
 * current launcher options there through the GUI and controller.
 */
package genetics.apps.visualization.launcher;

import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.Icons;
import genetics.lib.tools.Utils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;

public class SaveButton extends JButton {
	/**
	 * Lets the anonymous action pass this button as the dialog parent.
	 */
	private SaveButton me = this;
	private LauncherController controller;
	private LauncherGui gui;
	
	public SaveButton(LauncherController controller, LauncherGui gui) {
		super("file");
		this.controller = controller;
		this.gui = gui;
		setAction(choose);
	}
	
	/**
	 * Field initializers run before the constructor body, so choose is already set when the
	 * constructor calls setAction.
	 */
	private AbstractAction choose = new AbstractAction("Save config",Icons.getSaveIcon()) {
		@Override
		public void actionPerformed(ActionEvent arg0) {
		 
			final JFileChooser fc = new JFileChooser(new File("."));
			 
			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".xml");
			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);

			final int returnVal = fc.showSaveDialog(me);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
			    File file = fc.getSelectedFile();
			    try {
				    // Appends ".xml" when the name lacks a lowercase or uppercase ending, e.g.
				    // "run" becomes "run.xml" while "run.XML" stays.
				    if (!(file.getName().endsWith(".xml") || file.getName().endsWith(".XML"))) {
				    	file = new File(file.getAbsolutePath()+".xml");
				    }
					// createNewFile returns false for an existing file without failing, so saving
					// proceeds; an IOException skips both save calls.
					file.createNewFile();
					gui.saveOptions();
					controller.saveConfig(file);
					
				} catch (IOException e) {
					Utils.logException(e);
				}
			} 	
		}
	};
}
