/*
 * Shows the outcome of a raw-read import and lets the user assign each produced output to a
 * patient. The dialog calls activate with an error text, or without one, and in that case the
 * success view is built only when the importer reports output names. The success view fills
 * selection with one patient chooser per output, matched by index to the importer's output arrays.
 * finish walks those arrays by the same index to create PatientRawData entries, move the files
 * into patient folders and hand the entries back to the importer. The align checkbox decides
 * hasNext and is also stored as the project default.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.PatientCombobox;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class ImportSave extends JPanel implements ImportStep, ItemListener{
	private final ImportDialog							importer;

	private final FrameWorkController					controller;
	/**
	 * One chooser per output name, built in createSuccessUI. finish reads it by index, so a
	 * success view must have been built before finish runs.
	 */
	private PatientCombobox[]								selection;
	/**
	 * Holds one row per output. It is cleared and refilled on each success activation and emptied
	 * on error.
	 */
	private JPanel										list						= null;
	private final JLabel								discarded					= new JLabel();
	private final JLabel								sourceFiles					= new JLabel();
	private final JCheckBox								alignData					= new JCheckBox();

	private final JLabel								errorLabel					= new JLabel();

	public ImportSave(final ImportDialog importer, final FrameWorkController controller){
		this.importer = importer;
		this.controller = controller;
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.add(SwingTools.createLine(SwingTools.boldenJLabel(new JLabel("Save reads  ")), Box.createHorizontalGlue(),
				this.sourceFiles));
		this.add(SwingTools.createHorizontalSeparator());
		this.add(SwingTools.createLeftAlignedLine(this.errorLabel));
		this.add(SwingTools.createLeftAlignedLine(this.discarded));
		this.list = new JPanel();
		this.list.setLayout(new BoxLayout(this.list, BoxLayout.Y_AXIS));
		final JScrollPane scroll = new JScrollPane(this.list);
		this.add(scroll);
		this.alignData.addItemListener(this);
		this.add(SwingTools.createLeftAlignedLine(new JLabel("Align sequences"), this.alignData));
	}


	@Override
	public boolean isOk(){
		// A JLabel starts visible, so this step is not ok until createSuccessUI hides the error
		// label; createErrorUI shows it again.
		return !this.errorLabel.isVisible();
	}


	@Override
	public void activate(final String error){
		this.createErrorUI(error);
	}


	@Override
	public void activate(){
		// A null output-name array counts as a failed import even though no error message came
		// with it.
		if (this.importer.getOutputNames() != null){
			this.createSuccessUI();
		} else{
			this.createErrorUI("Unknown import error, check logfile");
		}
	}


	private void createErrorUI(final String error){
		this.errorLabel.setText(error);
		this.errorLabel.setVisible(true);

		// Removing the rows takes the old choosers off screen, but the selection array keeps its
		// previous contents.
		this.list.removeAll();
		this.discarded.setVisible(false);
		this.list.setVisible(false);
	}


	private void createSuccessUI(){
		this.errorLabel.setVisible(false);
		this.discarded.setVisible(true);
		this.list.setVisible(true);

		this.discarded.setText("Discarded reads: "
				+ NumberFormat.getInstance().format(this.importer.getDiscarded())
				+ " out of "
				+ NumberFormat.getInstance().format(this.importer.getMeta().getReads()));
		// highlight when more than 20% of the reads were discarded
		if (this.importer.getDiscarded() > this.importer.getMeta().getReads() * 0.20){
			// The test is strict: with 1,000 reads, 250 discarded is above 200 and turns red,
			// while exactly 200 stays black.
			this.discarded.setForeground(Color.red);
		} else{
			this.discarded.setForeground(Color.black);
		}

		String sourceName = new File(this.importer.getSourceName()).getName();
		if (this.importer.isPairedend()){
			sourceName += " & " + new File(this.importer.getSourcePairName()).getName();
		}

		this.sourceFiles.setToolTipText(sourceName);
		// The full names always go into the tooltip. A label longer than 20 characters, such as
		// two long file names joined by " & ", is replaced by a file count.
		if (sourceName.length() > 20){
			sourceName = this.importer.isPairedend() ? "2 files" : "1 file";
		}
		this.sourceFiles.setText(sourceName);

		final int patientCount = this.controller.getPatients().getPatients().size();
		final String[] names = this.importer.getOutputNames();
		this.selection = new PatientCombobox[names.length];
		this.list.removeAll();
		for (int i = 0; i < names.length; i++){
			final JLabel nameLabel = new JLabel(names[i]);
			// A tag tooltip is added only when a start tag exists at this index; the end-tag array
			// is then read at the same index.
			if (this.importer.getTagsStart() != null && this.importer.getTagsStart().length > i){
				nameLabel.setToolTipText("<html>Start tag: " + this.importer.getTagsStart()[i] + "<br>"
						+ "End tag: "
						+ this.importer.getTagsEnd()[i]
						+ "</html>");
			}
			final JLabel number = new JLabel(" ( " + NumberFormat.getInstance().format(this.importer.getSequences()[i])
					+ " )");
			// An output that received no sequences is flagged in red.
			if (this.importer.getSequences()[i] == 0){
				number.setForeground(Color.red);
			}
			
			// The output name is passed to the chooser only when the import produced several
			// outputs; a single output passes an empty string.
			selection[i] = new PatientCombobox(controller.getPatients().getPatients(), null, true, names.length > 1 ? names[i] : "");
			
			// Output i preselects the i-th existing patient while there are enough of them, and
			// later outputs default to a new patient. With 2 patients and 3 outputs, outputs 0 and
			// 1 get patients 0 and 1, and output 2 gets a new one.
			if (i < patientCount){
				selection[i].setSelectedIndex(i);
			} else{
				selection[i].selectNewPatient();
			}
			selection[i].setMaximumSize(new Dimension(200, 50));

			final JPanel line = SwingTools.createLine(nameLabel, number, Box.createHorizontalGlue(), selection[i]);
			this.list.add(line);
		}
		this.list.add(Box.createVerticalGlue());
		// The checkbox starts from the project's stored preference. Setting it fires
		// itemStateChanged when the state actually changes.
		this.alignData.setSelected(controller.getProject().getAlignAfterImport());
	}


	@Override
	public void finish(){
		final List<PatientRawData> entries = new ArrayList<PatientRawData>();
		for (int i = 0; i < this.selection.length; i++){
			Patient patient = this.selection[i].getSelectedPatient();
			// When no patient is chosen, the output is dropped: its file is deleted and no entry
			// is made.
			if (patient == null){
				new File(this.importer.getOutputFiles()[i]).delete();
			} else{
				// A chooser can return a patient that is not yet in the project, and it is then
				// created by name. If that fails, the output is skipped and its file stays where
				// it is.
				if (!this.controller.getPatients().getPatients().contains(patient)){
					patient = this.controller.getPatients().addPatient(patient.getName());
					if (patient == null){
						Utils.warning("Error: Could not create patient during import");
						continue;
					}
				}
				final PatientRawData entry = new PatientRawData(this.importer.getOutputNames()[i]);
				final String dataFolder = patient.getDataFolder();

				// The main output, and the pair output when there is one, is moved into the
				// patient's data folder. The stored path is wherever the file ended up.
				entry.setRawSourceFile(this.renameFileIfPossible(this.importer.getSourceName(),
						this.importer.getOutputFiles()[i], dataFolder));
				if (this.importer.getOutputPairFiles() != null){
					entry.setRawSourceFilePair(this.renameFileIfPossible(this.importer.getSourcePairName(),
							this.importer.getOutputPairFiles()[i], dataFolder));
				}
				entry.setReads(this.importer.getSequences()[i]);
				// Each entry records its own sequence count next to the total read count of the
				// whole import.
				entry.setOriginalReads(this.importer.getMeta().getReads());

				entry.setDataType(this.importer.getDataType());
				entry.setMediumReadLength((int) this.importer.getMeta().getMediumLength());
				entry.setMinReadLength(this.importer.getMeta().getMinLength());
				entry.setMaxReadLength(this.importer.getMeta().getMaxLength());

				if (this.importer.getTagsStart() != null && this.importer.getTagsStart().length > i){
					entry.setFirstTag(this.importer.getTagsStart()[i]);
					entry.setSecondTag(this.importer.getTagsEnd()[i]);
				}

				patient.addRead(entry);
				entries.add(entry);
			}
		}
		// The entries and the align flag are handed over before stepFinished, so they are in place
		// when the dialog is told the step is done. The project preference is saved afterwards.
		this.importer.setRawDataEntries(entries);
		this.importer.setAlignSequences(this.alignData.isSelected());

		this.importer.stepFinished();
		this.controller.getProject().setAlignAfterImport(this.alignData.isSelected());
	}


	/**
	 * Moves the imported file into the data folder unless it is the original source file
	 * 
	 * @return the new File location
	 */
	private String renameFileIfPossible(final String realSource, final String data, final String dataFolder){
		// When there is no source name, or the output path is the source itself, the file is not
		// moved and its path is returned unchanged.
		if (realSource != null && !realSource.equals(data)){
			new File(dataFolder).mkdirs();
			try{
				// Any file at the chosen destination is deleted before the rename. If the rename
				// fails or an IOException occurs, the output's original path is returned.
				final String dest = FileTools.findUniqueFile(dataFolder, new File(data).getName());
				new File(dest).delete();
				if (!FileTools.renameFile(data, dest)){
					return data;
				}
				return dest;
			} catch (final IOException e){
				Utils.logException(e);
				return data;
			}
		} else{
			return data;
		}
	}


	@Override
	public void abort(){
		// not needed
		return;
	}


	@Override
	public void itemStateChanged(@SuppressWarnings("unused") final ItemEvent event){
		// Toggling the align checkbox changes hasNext, so the dialog is notified.
		this.importer.stepStateChanged();
	}


	@Override
	public boolean hasNext(){
		// A further step follows only when alignment was requested.
		return this.alignData.isSelected();
	}

}
