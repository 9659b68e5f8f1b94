/*
 * Base for the launcher's option panels: subclasses supply the name, panel, line count, type,
 * validity and saving, while this class holds the controller and GUI and tells the GUI when
 * watched text changes.
 */
package genetics.apps.visualization.launcher;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class OptionDialog implements DocumentListener {
	private LauncherController controller;
	protected LauncherGui gui;
	
	
	public OptionDialog(LauncherController controller, LauncherGui gui) {
		this.controller = controller;
		this.gui = gui;
	}
	
	public abstract String getName();
	public abstract JPanel getComponent();
	
	protected abstract int getLines();
	
	/**
	 * Width is unbounded and height grows by 50 per line, e.g. 3 lines give 150.
	 */
	public Dimension getDimension() {
		return new Dimension(Integer.MAX_VALUE, getLines()*50);
	}
	
	/**
	 * Public entry point that delegates to the subclass's saveComponent.
	 */
	public void save() {
		saveComponent();
	}
	
	protected abstract void saveComponent();
	
	protected LauncherController getController() {
		return controller;
	}
	
	public abstract String getType();
	
	public abstract boolean isValid();
	public abstract boolean isRequired();
	
	/**
	 * Attribute-only changes are ignored; only inserts and removals notify the GUI.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}
	
	@Override
	public void insertUpdate(DocumentEvent e) {
		gui.dataUpdated();
	}
	@Override
	public void removeUpdate(DocumentEvent e) {
		gui.dataUpdated();
	}
}
