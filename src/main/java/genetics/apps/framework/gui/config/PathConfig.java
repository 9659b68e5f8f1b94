/*
 * Lets the user set file paths for several external aligners (Bowtie, Bowtie2, TopHat2, BWA,
 * Stampy) and shows whether each one and a PDF converter can be found. getInterface builds one
 * text field per tool and registers this object as a listener on each field, so every edit reruns
 * checkExternals, which colours each label black when the tool is found and red when it is not.
 * reloadConfig copies the stored paths into the fields, and saveConfig writes them back before
 * reloading plugins. getInterface must run before the other methods, because it creates the fields
 * and labels they use.
 */
package genetics.apps.framework.gui.config;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.align.bwa.BWAAligner;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.configuration.AbstractConfig;
import genetics.lib.gui.report.HTMLReportTools;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Configuration of paths to external applications
 */
public class PathConfig implements AbstractConfig, DocumentListener {
	/**
	 * Label colour for a tool that passes its check; a failing check colours the label red
	 * instead.
	 */
	private static final Color VALID_COLOR = Color.black;
	/**
	 * The text fields and labels stay null until getInterface creates them.
	 */
	private JTextField bowtie;
	private JTextField bwa;
	private JTextField stampy;
	private JTextField bowtie2;
	private JTextField tophat2;
	private JLabel bowtieLabel;
	private JLabel bowtie2Label;
	private JLabel bwaLabel;
	private JLabel stampyLabel;
	private JLabel tophat2Label;
	/**
	 * This label has no matching text field; its colour depends only on whether the converter can
	 * be found on the system.
	 */
	private JLabel pdfLabel;
	private final FrameWorkController controller;
	/**
	 * The controller supplies the shared configuration that this page reads and writes.
	 */
	public PathConfig(final FrameWorkController controller) {
		this.controller = controller;
	}
	@Override
	public String getName() {
		return "Applications";
	}
	@Override
	public JPanel getInterface() {
		JPanel config = new JPanel();
		config.setLayout(new BoxLayout(config, BoxLayout.Y_AXIS));
    	bowtie = new JTextField();
    	bowtie.getDocument().addDocumentListener(this);
    	bowtieLabel = new JLabel("Bowtie executable");
    	String bowtieName = "bowtie";
    	// On Windows the file chooser looks for the name with an ".exe" suffix; elsewhere it looks
    	// for the bare name.
    	if(System.getProperty("os.name").toLowerCase().contains("windows"))
    		bowtieName += ".exe";
		JPanel bowtieLine = SwingTools.createLine(bowtieLabel, bowtie, new FileChooser(bowtie, new String[]{bowtieName}));
		config.add(bowtieLine);
    	bowtie2 = new JTextField();
    	bowtie2.getDocument().addDocumentListener(this);
    	bowtie2Label = new JLabel("Bowtie2 executable");
    	// Two names are accepted; on Windows the first gets ".bat" and the second ".exe".
    	String[] bowtie2Names = new String[]{"bowtie2", "bowtie2-align"};
    	if(Utils.isWindows()) {
    		bowtie2Names[0]+=".bat";
    		bowtie2Names[1]+=".exe";
    	}
		JPanel bowtie2Line = SwingTools.createLine(bowtie2Label, bowtie2, new FileChooser(bowtie2, bowtie2Names));
		config.add(bowtie2Line);
    	tophat2 = new JTextField();
    	tophat2.getDocument().addDocumentListener(this);
    	tophat2Label = new JLabel("TopHat2 executable");
    	String tophat2Name = "tophat2";
    	if(Utils.isWindows())
    		tophat2Name+=".exe";
		JPanel tophat2Line = SwingTools.createLine(tophat2Label, tophat2, new FileChooser(tophat2, new String[]{tophat2Name}));
		config.add(tophat2Line);
    	bwa = new JTextField();
    	bwa.getDocument().addDocumentListener(this);
    	bwaLabel = new JLabel("BWA executable");
		// No name filter is passed here, unlike the other choosers.
		JPanel bwaLine = SwingTools.createLine(bwaLabel, bwa, new FileChooser(bwa, null));
		config.add(bwaLine);
    	stampy = new JTextField();
    	stampy.getDocument().addDocumentListener(this);
    	stampyLabel = new JLabel("Stampy executable");
		JPanel stampyLine = SwingTools.createLine(stampyLabel, stampy, new FileChooser(stampy, new String[]{"stampy.py"}));
		config.add(stampyLine);
		pdfLabel = new JLabel("PDF converter (cutycapt)");
		config.add(SwingTools.createHorizontalSeparator());
		config.add(SwingTools.createLeftAlignedLine(pdfLabel));
		// Capping the height at 80 keeps BoxLayout from stretching the rows vertically, while the
		// width stays unlimited.
		bowtie.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		bowtie2.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		bwa.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		stampy.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		tophat2.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		pdfLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
		// The glue takes up the leftover vertical space, so the rows stay packed at the top.
		config.add(Box.createVerticalGlue());
		if(Utils.isWindows())
			stampyLine.setVisible(false);//Hide stampy entry for windows users
		// Filling the fields fires their document listeners, so the labels get coloured here;
		// pdfLabel has to exist before this point because checkExternals uses it.
		reloadConfig();
		return config;
	}
	@Override
	public void saveConfig() {
		// The text is stored exactly as typed, so a path whose label is red is still saved.
		controller.getConfig().setBowtiePath(bowtie.getText());
		controller.getConfig().setBwaPath(bwa.getText());
		controller.getConfig().setStampyPath(stampy.getText());
		controller.getConfig().setBowtie2Path(bowtie2.getText());
		controller.getConfig().setTophat2Path(tophat2.getText());
		// Plugins are reloaded after every path is stored, so they pick up the new locations.
		controller.loadPlugins();
		//Every time something is changed, reload plugins
	}
	@Override
	public void reloadConfig() {
		bowtie.setText(controller.getConfig().getBowtiePath());
		bwa.setText(controller.getConfig().getBwaPath());
		stampy.setText(controller.getConfig().getStampyPath());
		bowtie2.setText(controller.getConfig().getBowtie2Path());
		tophat2.setText(controller.getConfig().getTophat2Path());
	}
	private void checkExternals() {
		// BWA is checked by BWAAligner rather than as a file, and a failure adds a tooltip telling
		// the user to install BWA or point to it.
		if(BWAAligner.isBWAAvailable(bwa.getText())) {
			bwaLabel.setForeground(VALID_COLOR);
			bwaLabel.setToolTipText(null);
		}
		else {
			bwaLabel.setForeground(Color.red);
			bwaLabel.setToolTipText("<html>Could not find BWA in path<br>Indicate its location or install it systemwide<html>");
		}
		File test = new File(bowtie.getText());
		// A path counts as valid only if it exists, is a regular file and is executable.
		if(test.exists() && test.isFile() && test.canExecute())
			bowtieLabel.setForeground(VALID_COLOR);
		else bowtieLabel.setForeground(Color.red);
		test = new File(bowtie2.getText());
		if(test.exists() && test.isFile() && test.canExecute())
			bowtie2Label.setForeground(VALID_COLOR);
		else bowtie2Label.setForeground(Color.red);
		test = new File(tophat2.getText());
		if(test.exists() && test.isFile() && test.canExecute())
			tophat2Label.setForeground(VALID_COLOR);
		else tophat2Label.setForeground(Color.red);
		test = new File(stampy.getText());
		// Stampy only has to exist as a file; it is not checked for execute permission.
		if(test.exists() && test.isFile())
			stampyLabel.setForeground(VALID_COLOR);
		else stampyLabel.setForeground(Color.red);
		// This check does not depend on any field's text, yet it reruns on every edit.
		if(HTMLReportTools.isPDFAvailable()) {
			pdfLabel.setForeground(VALID_COLOR);
			pdfLabel.setToolTipText(null);
		}
		else {
			pdfLabel.setForeground(Color.red);
			pdfLabel.setToolTipText("Cutycapt can not be found in your path, no PDF export supported");
		}
	}
	@Override
	public void changedUpdate(DocumentEvent arg0) {
		// All three document callbacks just rerun the full check.
		checkExternals();
	}
	@Override
	public void insertUpdate(DocumentEvent arg0) {
		checkExternals();
	}
	@Override
	public void removeUpdate(DocumentEvent arg0) {
		checkExternals();
	}
	@Override
	public String getDescription() {
		return "Configuration of paths to external applications.";
	}

}
