/*
 * Shows and edits settings for the current project: its name, whether imports are copied into the
 * project folder, a known-variants file, the interactome source and whether the newest annotation
 * is used. getInterface builds the panel and then calls reloadConfig, which copies the project's
 * values into the widgets. Document and item listeners call updateContent, which colours the
 * variants and interactome labels by whether their files exist. saveConfig writes the widgets back
 * to the project, reloads known variants and refreshes the GUI.
 */
package genetics.apps.framework.gui.config;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;
import genetics.lib.resources.interactome.InteractomeFactory.InteractomeType;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Project specific settings
 */
public class ProjectConfig implements AbstractConfig, DocumentListener, ItemListener {
	/**
	 * These two fields stay null until getInterface runs; the other widgets are created when the
	 * object is constructed.
	 */
	private JTextField name;
	private final FrameWorkController controller;
	private JCheckBox useBase;
	private final JCheckBox useExperimentalAnnotation = new JCheckBox();
	private final JLabel variantsLabel = new JLabel("Variants");
	private final JTextField variantsFile = new JTextField();
	private final JLabel interactomeLabel = new JLabel("Interactome");
	private final JTextField interactomeFile = new JTextField();
	/**
	 * The combo box lists every InteractomeType value.
	 */
	private final JComboBox<InteractomeType> interactomeType = new JComboBox<>(InteractomeType.values());
	public ProjectConfig(final FrameWorkController controller) {
		this.controller = controller;
	}
	@Override
	public String getName() {
		return "Project";
	}
	@Override
	public JPanel getInterface() {
		JPanel config = new JPanel();
		config.setLayout(new BoxLayout(config, BoxLayout.Y_AXIS));
    	name = new JTextField();
    	name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
    	config.add(SwingTools.createLine(new JLabel("Project name"), name));
    	useBase = new JCheckBox();
    	// Toggling this checkbox triggers updateContent through itemStateChanged.
    	useBase.addItemListener(this);
    	JLabel copyImportsLabel = new JLabel("Copy imports");
    	copyImportsLabel.setToolTipText("Copy all imported data into the project folder");
    	config.add(SwingTools.createLeftAlignedLine(copyImportsLabel, useBase));
    	config.add(new JSeparator());
    	variantsFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
    	variantsFile.getDocument().addDocumentListener(this);
        // The variants row is shown only when advanced options are on, but the field is still
        // loaded and saved either way.
        if(controller.getConfig().useAdvancedOptions())	
        	config.add(SwingTools.createLine(variantsLabel, variantsFile, new FileChooser(variantsFile, new String[]{".xml"})));
        JLabel annotateLabel = new JLabel("Use latest annotation: ");
    	annotateLabel.setToolTipText("Use the most recent ensembl release, this can lead to errors");
    	config.add(SwingTools.createLeftAlignedLine(annotateLabel, useExperimentalAnnotation));
    	config.add(new JSeparator());
    	interactomeFile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
    	interactomeFile.getDocument().addDocumentListener(this);
    	// Fake is only a starting value that reloadConfig replaces; it is set before the listener
    	// is added, so it fires no item event.
    	interactomeType.setSelectedItem(InteractomeType.Fake);
    	interactomeType.setMaximumSize(new Dimension(100, 50));
    	interactomeType.addItemListener(this);
    	config.add(SwingTools.createLine(interactomeLabel, interactomeType, interactomeFile, new FileChooser(interactomeFile, new String[]{".txt", ".tsv"})));
		config.add(Box.createVerticalGlue());
		reloadConfig();
		return config;
	}
	@Override
	public void saveConfig() {
		// The checkbox maps to the base directory: checked stores the project folder, unchecked
		// stores "". reloadConfig reverses this, so a folder "/p" reloads as checked.
		if(useBase.isSelected())
			controller.getProject().setBaseDirectory(controller.getProject().getFolder());
		else
			controller.getProject().setBaseDirectory("");
		controller.getProject().setName(name.getText());
		controller.getProject().setVariantsFile(variantsFile.getText());
		// Known variants are reloaded after the new file is set, so the reload reads the new file.
		controller.reloadKnownVariants();
		controller.getProject().setInteractome((InteractomeType) interactomeType.getSelectedItem(), interactomeFile.getText());
		// The flag and the Biomart mirror choice change only when the checkbox differs from the
		// stored value.
		if(controller.getProject().useExperimentalAnnotation() != useExperimentalAnnotation.isSelected()) {
			controller.getProject().setUseExperimentalAnnotation(useExperimentalAnnotation.isSelected());
			BiomartMirrorManager.setUseExperimentalMirror(useExperimentalAnnotation.isSelected());
		}
		// The GUI refresh runs last, after every project value has been updated.
		controller.getGui().reloaded();
	}
	private void updateContent() {
		// Only existence is tested; an existing file turns the label darker green, anything else
		// turns it red.
		if(new File(variantsFile.getText()).exists())
			variantsLabel.setForeground(Colors.createDarkerColor(Color.green));
		else {
			variantsLabel.setForeground(Color.red);
		}
		if(new File(interactomeFile.getText()).exists())
			interactomeLabel.setForeground(Colors.createDarkerColor(Color.green));
		else {
			interactomeLabel.setForeground(Color.red);
		}
	}
	@Override
	public void reloadConfig() {
		// The checkbox is checked whenever a base directory is stored, meaning any non-empty
		// string.
		useBase.setSelected(!controller.getProject().getBaseDirectory().isEmpty());
		name.setText(controller.getProject().getName());
		// The stored location is shown as an absolute path, so a relative location is resolved
		// against the working directory.
		variantsFile.setText(new File(controller.getProject().getKnownVariantsLocation()).getAbsolutePath());
		interactomeFile.setText(controller.getProject().getInteractome());
		interactomeType.setSelectedItem(controller.getProject().getInteractomeType());
		useExperimentalAnnotation.setSelected(controller.getProject().useExperimentalAnnotation());
		updateContent();
	}
	@Override
	public void changedUpdate(DocumentEvent arg0) {
		updateContent();
	}
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		updateContent();
	}
	@Override
	public void removeUpdate(DocumentEvent arg0) {
		updateContent();
	}
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		updateContent();
		
	}
	@Override
	public String getDescription() {
		return "Project specific configuration";
	}
}
