/*
 * Provides a dialog for importing one or more BAM/SAM alignment files for a patient, mapped to
 * reference sequences from the reference manager, with an optional VCF file or a run of the
 * default variant scanner. Every edit to a text field and every change to the reference selection
 * calls checkData, which colours the labels and enables the Import action only when the inputs
 * pass its checks. Both file choosers report changes through dataUpdated. That method reads the
 * headers of the chosen BAM files, preselects matching references, may set the data type, and
 * builds a tooltip listing sequence counts. The Import action then starts one import per file,
 * passing each the job returned by the previous import. content() creates the fields, so it must
 * run before any listener callback, because those callbacks use the fields.
 */
package genetics.apps.framework.gui.tools.importer.alignment;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.tasks.VariantScanner;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.algos.natorder.NaturalOrderComparator;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.widgets.DataTypeSelector;
import genetics.lib.gui.widgets.PatientCombobox;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class AlignmentImporter extends AbstractDialog implements DocumentListener, ListSelectionListener, DataUpdatedListener {

	private final FrameWorkController controller;
	
	private PatientCombobox patient;
	private JList list;
	private JTextField name, file, vcf;
	private JLabel nameLabel, fileLabel, referenceLabel, vcfLabel;
	private ReferenceList references;
	private final JCheckBox useScanner = new JCheckBox();
	private final DataTypeSelector dataType = new DataTypeSelector();
	private final ReferenceManagerXML referenceManager;

	/**
	 * Looks up the default scanner and returns the project config stored under that scanner's
	 * name. The same lookup feeds the scanner tooltip and the options passed on import.
	 */
	private List<ConfigOption> getScannerOptions() {
		final VariantScanner scanner = controller.getVariantDetector(controller.getDefaultVariantScannerId());
		@SuppressWarnings("unchecked")
		final List<ConfigOption> options = controller.getProject().getConfig(scanner.getName());
		return options;
	}
	
	/**
	 * Stays disabled until checkData finds every input valid.
	 */
	private final AbstractAction add = new AbstractAction("Import") {

		@Override
		public void actionPerformed(final ActionEvent e) {
			// options
			controller.getProject().setUseScanAfterImport(useScanner.isSelected());

			// import data
			FrameWorkJob preJob = null;
			Patient selected = patient.getSelectedPatient();
			String[] files = getSelectedFiles();
			// The natural order puts "s2.bam" before "s10.bam". It replaces the plain
			// lexicographic order that getSelectedFiles already applied.
			Arrays.sort(files, new NaturalOrderComparator());
			
			for (String fPath : files){
				Patient p = selected;
				// if a non-existent patient has been selected than create a new one: in batch mode
				if (p.getPatientIdInternal() == null || p.getPatientIdInternal().isEmpty()){
					String name = new File(fPath).getName();
					if (name.toLowerCase().endsWith(".bam") || name.toLowerCase().endsWith(".sam")){
						name = name.substring(0, name.length() - 4);
					}
					p = controller.getPatients().addPatient(name);
				}
							
				String entryName = AlignmentImporter.this.name.getText();
				// With two or more files, a typed name "run" plus "a.sam" gives "run a", and an
				// empty name gives "a". Files with any other suffix keep the typed name unchanged.
				if (files.length > 1) { // in batch mode the name might be overwritten by the file name
					final String fName = new File(fPath).getName();
					if (fName.toLowerCase().endsWith(".bam") || fName.toLowerCase().endsWith(".sam")){
						if (!entryName.isEmpty()){
							entryName += " ";
						}
						entryName = entryName + fName.substring(0, fName.length() - 4);
					}
				}
				
				// Passing the previous job as preJob ties each import to the one started before
				// it. Scanner options are sent only when the checkbox is ticked; otherwise null is
				// passed.
				preJob = controller.importAlignment(p, (SequencingType) dataType.getSelectedItem(), entryName, list.getSelectedIndices(), fPath, vcf.getText(), controller.getDefaultVariantScannerId(), useScanner.isSelected() ? getScannerOptions() : null, preJob);
			}
			
			controller.getProject().setLastFolder(file.getText());
			hideDialog();
		}
	};
	
	public AlignmentImporter(final FrameWorkController controller, final JFrame root) {
		super(root, "Alignment importer", DialogType.Framework);
		this.controller = controller;
		this.referenceManager = controller.getReferences();
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(400, 400);
	}
	
	// patient selector preselecting the controller's selected entry
	private PatientCombobox createPatientSelector(){
		return new PatientCombobox(controller.getPatients().getPatients(), controller.getSelectedEntry(), false, "");
	}

	@Override
	protected void die() {	}
	
	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		// data-type
		if (controller.getConfig().useAdvancedOptions()){
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Data type"), dataType));
		}
		
		// name
		name = new JTextField();
		name.getDocument().addDocumentListener(this);
		name.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		nameLabel = new JLabel("Name ");
		content.add(SwingTools.createLeftAlignedLine(nameLabel, name));
		
		// file
		file = new JTextField();
		file.getDocument().addDocumentListener(this);
		file.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		fileLabel = new JLabel("File (BAM/SAM) ");
		// The chooser writes into the file field, and getSelectedFiles later splits that text on
		// File.pathSeparator to get the individual paths.
		FileChooser alignmentFile = new FileChooser(file, new String[] {".bam", ".sam"}, new File(controller.getProject().getLastFolder()));
		alignmentFile.setMultipleSelection(true);
		alignmentFile.setChangeListener(this);
		content.add(SwingTools.createLeftAlignedLine(fileLabel, file, alignmentFile));
		
		// patient selection
		patient = createPatientSelector();
		patient.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Patient "), patient));
		
		// reference
		referenceLabel = new JLabel("Reference sequence:");
		content.add(SwingTools.createLeftAlignedLine(referenceLabel));
		
		// select reference
		references = new ReferenceList(controller.getReferences());
		// The list model reads straight from the reference manager, so the list's selected indices
		// are manager indices. They are handed to importAlignment as they are.
		list = new JList(references);
		list.getSelectionModel().addListSelectionListener(this);
		JScrollPane scroll = new JScrollPane(list);
		content.add(scroll);
		
		// select VCF
		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel("Optional:")));
		vcf = new JTextField();
		vcf.getDocument().addDocumentListener(this);
		vcf.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		vcfLabel = new JLabel("Variants (VCF) ");
		FileChooser vcfFile = new FileChooser(vcf, new String[] {".vcf", ".vcf.gz"}, new File(controller.getProject().getLastFolder()));
		vcfFile.setChangeListener(this);
		content.add(SwingTools.createLeftAlignedLine(vcfLabel, vcf, vcfFile));	
		
		content.add(SwingTools.createLeftAlignedLine(new JLabel("<html><i>or</i><html>")));
		
		// run scanner
		useScanner.setSelected(controller.getProject().useScanAfterImport());
		JLabel scannerLabel = new JLabel("Run default variant scanner");
		scannerLabel.setToolTipText("Using last used configuration: " + ConfigOption.parseOptions(getScannerOptions()));
		content.add(SwingTools.createLeftAlignedLine(scannerLabel, useScanner));
		
		// import and close buttons
		JButton closeButton = new JButton(escape);
		closeButton.setText("Close");
		closeButton.setIcon(Icons.getCloseIcon());
		content.add(SwingTools.createRightAlignedLine(new JButton(add), closeButton));
		// Disabled first, then checkData sets the real initial state from the empty fields.
		add.setEnabled(false);
		checkData();
		
		return content;
	}
	
	private String[] getSelectedFiles() {
		// An empty field splits into one empty string, giving length 1, not 0.
		// areSelectedFilesValid rejects that entry because it is empty.
		final String[] files = this.file.getText().split(File.pathSeparator);
		Arrays.sort(files);
		return files;
	}
	
	/**
	 * Valid only when every path is non-empty and exists. The length check makes an empty array
	 * invalid as well.
	 */
	private boolean areSelectedFilesValid(final String[] files){
		for (final String f : files){
			if (f.isEmpty() || !new File(f).exists()){
				return false;
			}
		}
		return files.length > 0;
	}

	private void checkData(){
		boolean allDataValid = true;
		
		// A typed name is required only for a single file, or for none. With two or more files the
		// entry names can come from the file names.
		if (name.getText().isEmpty() && getSelectedFiles().length <= 1) {
			allDataValid = false;
			nameLabel.setForeground(Colors.createDarkerColor(Color.red));
		} else {
			nameLabel.setForeground(Colors.createDarkerColor(Color.green));
		}
		
		if (!areSelectedFilesValid(getSelectedFiles())) {
			allDataValid = false;
			fileLabel.setForeground(Colors.createDarkerColor(Color.red));
		} else {
			fileLabel.setForeground(Colors.createDarkerColor(Color.green));
		}
		
		// At least one reference must be selected.
		if (list.getSelectedIndex() < 0) {
			allDataValid = false;
			referenceLabel.setForeground(Colors.createDarkerColor(Color.red));
		} else {
			referenceLabel.setForeground(Colors.createDarkerColor(Color.green));
		}
		
		// The VCF is optional. An empty field is shown in black and does not block import; a
		// non-empty field must name an existing regular file.
		if (!vcf.getText().isEmpty()) {
			File f = new File(vcf.getText());
			if (f.exists() && f.isFile()) {
				vcfLabel.setForeground(Colors.createDarkerColor(Color.green));
			} else {
				allDataValid = false;
				vcfLabel.setForeground(Colors.createDarkerColor(Color.red));
			}
		} else {
			vcfLabel.setForeground(Colors.createDarkerColor(Color.black));
		}

		add.setEnabled(allDataValid);
	}
	
	@Override
	public void changedUpdate(DocumentEvent e) {
		checkData();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkData();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkData();
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		checkData();
	}

	@Override
	public void dataUpdated(Object source) {
		// reset selected reference selection
		list.getSelectionModel().clearSelection();
	
		// extract metadata
		String tooltip = null;
		// parse all input files for reference information
		List<Pair<String, Integer>> usedReferences = new ArrayList<Pair<String,Integer>>();
		// track if data-type is DNA methylation or RNA
		boolean dnaMethylated = true, rna = true;
		
		for (String s : getSelectedFiles()){
			File f = new File(s);
			if (f.exists() && f.getName().toLowerCase().endsWith(".bam")){
				// references
				for (Pair<String, Integer> info : BamTools.getSequenceInfos(f)){
					// Skips a pair already in the list, as judged by Pair's equals. This way a
					// sequence shared by several files is listed once.
					if (!usedReferences.contains(info)){
						usedReferences.add(info);
					}
				}
				
				// data-type
				String alignerName = BamTools.getAlignerName(s).toLowerCase();
				if (!(alignerName.contains("bismark") || alignerName.startsWith("bsmap") ) ){
					dnaMethylated = false;
				}
				if (!(alignerName.contains("star"))){
					rna = false;
				}
			} else {
				dnaMethylated = false;
				rna = false;
			}
		}
		
		// data type
		if (dnaMethylated){ // are we DNA Methylation data?
			dataType.setSelectedItem(SequencingType.DNA_Meth);
		} else if (rna){
			dataType.setSelectedItem(SequencingType.RNA);
		}
		
		// tooltip and reference
		if (usedReferences.size() > 0){
			// Negative counts are treated as unknown and left out of the total. For (chr1,100),
			// (chr2,-1), (chrM,0) the header reads "Sequences: 100".
			int count = 0;
			for (Pair<String, Integer> info : usedReferences){
				if (info.b >= 0){
					count += info.b;
				}
			}
			tooltip = "<html>Sequences: " + count + "<br>";
			// generate information list
			for (Pair<String, Integer> info : usedReferences){
				if (info.b != 0){
					tooltip += info.a;
					if (info.b >= 0){
						tooltip += " : " + info.b + " sequences";
					}
					tooltip += "<br>";
				}
			}
			for (Pair<String, Integer> info : usedReferences){
				if (info.b == 0){
					tooltip += info.a;
					// In this loop info.b is 0, so each line reads, for example, "chrM : 0
					// sequences".
					if (info.b >= 0){
						tooltip += " : " + info.b + " sequences";
					}
					tooltip += "<br>";
				}
			}
			tooltip += "</html>";
			// The indexes are manager indices, the same as the list rows. addSelectionInterval
			// adds to the selection, and each change fires valueChanged, which calls checkData.
			List<Integer> refIndexes = selectReferences(referenceManager, usedReferences);
			for (int index : refIndexes){
				list.addSelectionInterval(index, index);
			}
		}
		
		// tooltip
		fileLabel.setToolTipText(tooltip);
	}
	

	/**
	 * Case-insensitive sequence name comparison that ignores a "chr" prefix
	 * and treats two mitochondrial names as equal.
	 */
	private static boolean isSameSequence(String left, String right){
		left = left.toLowerCase();
		right = right.toLowerCase();
		if (left.equals(right)){
			return true;
		}
	
		// remove chr if present
		left = (left.replace("chr", ""));
		right = (right.replace("chr", ""));
		
		// see if these are the same 
		if (left.equals(right)){
			return true;
		}
	
		// Catches mitochondrial names that differ in spelling, as decided by BamTools.isMT on the
		// stripped names.
		if ((BamTools.isMT(left) && BamTools.isMT(right))){
			return true;
		}
	
		return false;
	}
	
	
	/**
	 * Take a list of sequences and find matching references to the list.
	 */
	public static List<Integer> selectReferences(ReferenceManagerXML refMan, List<Pair<String, Integer>> sequenceInfos){
		// Scans references in index order, so the result is ascending and holds each index at most
		// once. An empty sequence list selects nothing.
		List<Integer> indexesToSelect = new ArrayList<Integer>();
		
		// select reference
		for (int i = 0; i < refMan.getReferences(); i++){
			FrameWorkReference ref = refMan.getReference(i);
			String gene = ref.getGene();
			boolean addEntry = false;
			// A gene match wins: a reference with gene "BRCA1" is selected when a BAM sequence is
			// named "brca1", and the chromosome test is skipped for it.
			if (!gene.isEmpty()){ // by gene?
				for (Pair<String, Integer> info : sequenceInfos){
					if (gene.toLowerCase().equals(info.a.toLowerCase())){
						indexesToSelect.add(i);
						addEntry = true;
						break;
					}
				}
			}
			if (addEntry){
				continue;
			}
			final String chromosome = ref.getChromosomeName();
			for (Pair<String, Integer> info : sequenceInfos){
				if (isSameSequence(chromosome, info.a)){
					indexesToSelect.add(i);
					break;
				}
			}
		}
		
		return indexesToSelect;
	}
}
