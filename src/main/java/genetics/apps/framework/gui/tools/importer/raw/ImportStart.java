/*
 * Collects the inputs of a raw-read import: the file type, the main data file, an optional second
 * file and two option flags. The type combo box (index 0 FastQ, 1 454/Fasta, 2 SFF) decides which
 * labels, filters and fields are shown. The paired checkbox action decides whether the second
 * field holds a pair file or a quality file. Every edit, type change or checkbox toggle calls
 * stepStateChanged, so the dialog hears of each change that could alter isOk. finish copies the
 * choices into the importer and the project, then calls stepFinished.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.DataTypeSelector;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class ImportStart extends JPanel implements ImportStep, DocumentListener, ItemListener{
	private ImportDialog					importer;
	private JComboBox						importType;
	/**
	 * finish always reads this selector, even though it appears on screen only when advanced
	 * options are enabled; otherwise its initial selection is used.
	 */
	private DataTypeSelector				dataType	= new DataTypeSelector();
	private JCheckBox						pairedCheckbox;
	/**
	 * Main data file path; it must name an existing file for isOk to pass.
	 */
	private JTextField						file;
	private JPanel							qualityLine;
	/**
	 * Second path field. Depending on the type and the paired state, it holds the FastQ pair file,
	 * the Fasta pair file or the Fasta quality file.
	 */
	private JTextField						fileQuality;
	private FileChooser						qualityFileChooser;
	private JLabel							pairedLabel;
	private FileChooser						sourceChooser;
	private JLabel							source;
	private JLabel							quality;
	private FrameWorkController				controller;
	private JCheckBox						advancedQC;

	/**
	 * Extension filters for the file choosers. fastqFilter includes .gz, and for Fasta input the
	 * second chooser switches between fastaFilter and qualityFilter.
	 */
	private String[]						fastqFilter	= new String[]{ ".txt", ".fastq", ".fq", ".gz" };
	private String[]						sffFilter	= new String[]{ ".sff" };
	private String[]						fastaFilter	= new String[]{ ".txt", ".fsa", ".fa", ".fna", ".fasta" };
	private String[]						qualityFilter	= new String[]{ ".txt", ".qual", ".ql" };

	private AbstractAction					checkPairedEnd	= new AbstractAction() {
		@Override
		public void actionPerformed(@SuppressWarnings("unused") final ActionEvent event){
			// For FastQ the second field is the pair file, so it can be used only while paired is
			// ticked. For Fasta the field stays enabled and only changes role: ticked means a
			// Fasta pair file, unticked a quality file.
			if (ImportStart.this.importType.getSelectedIndex() == 0){
					ImportStart.this.fileQuality.setEnabled(ImportStart.this.pairedCheckbox.isSelected());
					ImportStart.this.qualityFileChooser.setEnabled(ImportStart.this.pairedCheckbox.isSelected());
			} else{
				if (ImportStart.this.pairedCheckbox.isSelected()){
					ImportStart.this.quality.setText("Pair:     ");
					ImportStart.this.qualityFileChooser.setFilter(ImportStart.this.fastaFilter);
				} else{
					ImportStart.this.quality.setText("Quality:");
					ImportStart.this.qualityFileChooser.setFilter(ImportStart.this.qualityFilter);
				}
				
			}
			ImportStart.this.importer.stepStateChanged();
		}
	};

	private void createTitle(){
		this.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Import start"))));
		this.add(SwingTools.createLeftAlignedLine(SwingTools
				.italicJLabel(new JLabel("Specify FastQ, SFF or 454 fna datafile to import"))));
	}


	private void createDataSelector(){
		this.importType = new JComboBox(new String[]{ "FastQ", "454 or Fasta", "SFF" });
		this.importType.addItemListener(this);

		this.importType.setMaximumSize(new Dimension(150, 50));
		this.pairedCheckbox = new JCheckBox(this.checkPairedEnd);
		this.pairedLabel = new JLabel("Paired end: ");
		this.add(SwingTools.createLeftAlignedLine(new JLabel("File type"), this.importType, this.pairedLabel, this.pairedCheckbox));

		this.file = new JTextField(1);
		this.file.getDocument().addDocumentListener(this);
		this.file.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		this.fileQuality = new JTextField(1);
		this.fileQuality.getDocument().addDocumentListener(this);
		this.fileQuality.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		// FastQ is the initial type and starts unpaired, so the second field and its chooser begin
		// disabled.
		this.fileQuality.setEnabled(false);

		this.source = new JLabel("FastQ:  ");
		this.quality = new JLabel("Pair :    ");

		// Both choosers open in the project's last folder, which finish updates from the main file
		// path.
		this.sourceChooser = new FileChooser(this.file, this.fastqFilter, new File(
				this.controller.getProject().getLastFolder()));
		this.add(SwingTools.createLine(this.source, this.file, this.sourceChooser));

		this.qualityFileChooser = new FileChooser(this.fileQuality, this.fastqFilter, new File(
				this.controller.getProject().getLastFolder()));
		this.qualityFileChooser.setEnabled(false);
		this.qualityLine = SwingTools.createLine(this.quality, this.fileQuality, this.qualityFileChooser);
		this.add(this.qualityLine);
	}


	public ImportStart(final ImportDialog importer, final FrameWorkController controller){
		this.importer = importer;
		this.controller = controller;

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.createTitle();
		this.add(SwingTools.createHorizontalSeparator());

		this.add(Box.createVerticalGlue());
		this.dataType.setMaximumSize(new Dimension(150, 50));
		if (this.controller.getConfig().useAdvancedOptions()){
			this.add(SwingTools.createLeftAlignedLine(new JLabel("Data type"), this.dataType));
		}


		this.createDataSelector();

		this.add(SwingTools.createHorizontalSeparator());

		this.advancedQC = new JCheckBox();
		// Advanced quality control is on by default, and finish passes its state to the importer.
		this.advancedQC.setSelected(true);
		this.add(SwingTools.createLeftAlignedLine(new JLabel("Advanced quality control"), this.advancedQC));

		this.add(Box.createVerticalGlue());
	}


	@Override
	public boolean isOk(){
		// An empty path fails at once; a non-empty path must exist on disk.
		if (this.file.getText().isEmpty()){
			return false;
		}
		if (!this.file.getText().isEmpty() && !new File(this.file.getText()).exists()){
			return false;
		}
		// Only paired FastQ requires the second file to exist. For Fasta the second field is not
		// checked, and for SFF it is hidden.
		if (this.importType.getSelectedIndex() == 0){
			if (this.pairedCheckbox.isSelected()
					&& (this.fileQuality.getText().isEmpty() || !new File(this.fileQuality.getText()).exists())){
				return false;
			}
		}
		return true;
	}


	private void documentUpdate(@SuppressWarnings("unused") final DocumentEvent event){
		this.importer.stepStateChanged();
	}


	@Override
	public void changedUpdate(final DocumentEvent event){
		this.documentUpdate(event);

	}


	@Override
	public void insertUpdate(final DocumentEvent event){
		this.documentUpdate(event);
	}


	@Override
	public void removeUpdate(final DocumentEvent event){
		this.documentUpdate(event);
	}


	@Override
	public void activate(){
		// nothing to do
	}


	@Override
	public void finish(){
		this.importer.setSourceName(this.file.getText());
		this.importer.setDataType((SequencingType) this.dataType.getSelectedItem());
		// The project's last folder is set from the full text of the file path.
		this.controller.getProject().setLastFolder(this.file.getText());
		// FastQ passes the second field as the pair name only when paired. Fasta uses the paired
		// flag to choose between the pair name and the quality name and clears the other. SFF,
		// case 2, sets neither.
		switch (this.importType.getSelectedIndex()){
			case 0:
				// The field text is passed only when paired. Unpaired passes an empty string.
				this.importer.setSourcePairName(this.pairedCheckbox.isSelected() ? this.fileQuality.getText() : "");
				this.importer.setSourceQualityName(null);
				break;
			case 1:
				if (this.pairedCheckbox.isSelected()){
					this.importer.setSourcePairName(this.fileQuality.getText());
					this.importer.setSourceQualityName(null);
				} else{
					this.importer.setSourceQualityName(this.fileQuality.getText());
					this.importer.setSourcePairName("");
				}
				break;
		}
		this.importer.setAdvancedQC(this.advancedQC.isSelected());
		this.importer.stepFinished();
	}


	@Override
	public void abort(){
		// not needed
	}


	@Override
	public void itemStateChanged(@SuppressWarnings("unused") final ItemEvent event){
		// The dialog is notified before the widgets are reconfigured for the new type.
		this.importer.stepStateChanged();
		switch (this.importType.getSelectedIndex()){
			case 0:
				this.sourceChooser.setFilter(this.fastqFilter);
				this.qualityFileChooser.setFilter(this.fastqFilter);
				this.source.setText("FastQ:  ");
				this.quality.setText("Pair :    ");
				this.pairedCheckbox.setSelected(false);
				this.fileQuality.setEnabled(false);
				this.qualityFileChooser.setEnabled(false);
				this.pairedCheckbox.setVisible(true);
				this.pairedLabel.setVisible(true);
				this.fileQuality.setVisible(true);
				this.qualityFileChooser.setVisible(true);
				this.quality.setVisible(true);
				break;
			case 1:
				this.sourceChooser.setFilter(this.fastaFilter);
				this.qualityFileChooser.setFilter(this.qualityFilter);
				this.source.setText("FastA:  ");
				this.quality.setText("Quality:");
				this.pairedCheckbox.setVisible(true);
				this.pairedLabel.setVisible(true);
				this.fileQuality.setEnabled(true);
				this.qualityFileChooser.setEnabled(true);
				this.fileQuality.setVisible(true);
				this.qualityFileChooser.setVisible(true);
				this.quality.setVisible(true);
				break;
			case 2:
				// SFF has no second file, so the paired controls and the second field are hidden;
				// their text and enabled state are left as they were.
				this.sourceChooser.setFilter(this.sffFilter);
				this.source.setText("SFF:  ");
				this.quality.setVisible(false);
				this.pairedCheckbox.setVisible(false);
				this.fileQuality.setVisible(false);
				this.qualityFileChooser.setVisible(false);
				this.pairedCheckbox.setVisible(false);
				this.pairedLabel.setVisible(false);
				break;
		}
		// Every type change starts unpaired. setSelected fires no action event, so checkPairedEnd
		// does not run here. That is why each case sets the second field's state itself, and for
		// Fasta this matches the unpaired quality-file role.
		this.pairedCheckbox.setSelected(false);

	}


	@Override
	public boolean hasNext(){
		// This step is always followed by another.
		return true;
	}


	@Override
	public void activate(@SuppressWarnings("unused") final String error){
		// The error text is ignored; this step has nothing to show on error.
		this.activate();
		
	}

}
