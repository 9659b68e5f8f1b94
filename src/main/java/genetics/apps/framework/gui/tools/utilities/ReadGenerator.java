/*
 * Dialog that collects settings for simulating sequencing reads from a chosen reference and hands
 * them to a ReadGeneratorWorker, which runs through the controller. content() builds the patient
 * box, the output file fields, the spinners, the ROI checkbox and the reference list. The create
 * action only reads these widgets, so content() must have run before it fires. Empty pair or VCF
 * fields become null, which makes the worker skip paired output or variant writing. The checkbox
 * decides whether the controller's regions of interest are passed on or null.
 */
package genetics.apps.framework.gui.tools.utilities;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.gui.tools.importer.alignment.ReferenceList;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.widgets.PatientCombobox;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class ReadGenerator extends AbstractDialog {
	private final JPanel content = new JPanel();
	private PatientCombobox patient;
	private ReferenceList references;
	private JList list;
	private final JTextField output = new JTextField();
	private final JTextField outputPair = new JTextField();
	private final JTextField vcfOutput = new JTextField();
	/**
	 * Number of reads, from 1 to one billion, default 100000, in steps of 1. The model yields
	 * Integer values, which the cast in create relies on.
	 */
	private final JSpinner amount = new JSpinner(new SpinnerNumberModel(100000, 1, 1000000000, 1));
	/**
	 * Read length in bases, from 20 to 10000, default 150.
	 */
	private final JSpinner length = new JSpinner(new SpinnerNumberModel(150, 20, 10000, 1));
	/**
	 * Chance per base of an error, from 0 to 1 in steps of 0.001, default 0.04. The worker also
	 * caps each read's errors at this fraction of its length.
	 */
	private final JSpinner errors = new JSpinner(new SpinnerNumberModel(0.04, 0.000, 1, 0.001));
	/**
	 * Chance that an error becomes an insertion or deletion instead of a substitution, default 0,
	 * so reads have only substitutions unless raised.
	 */
	private final JSpinner indels = new JSpinner(new SpinnerNumberModel(0.0, 0.000, 1, 0.001));
	private final JCheckBox limitToRoi = new JCheckBox();

	private final FrameWorkController controller;
	private final AbstractAction create = new AbstractAction("Create") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing without a selected row, since getSelectedIndex gives -1 otherwise. The list is built
			// from controller.getReferences(), so row and reference indices match.
			if (list.getSelectedIndex() < 0) {
				return;
			}
			FrameWorkReference reference = controller.getReferences().getReference(list.getSelectedIndex());

			// The main output field is always turned into a File, even when it is empty, while
			// blank pair and VCF fields map to null.
			ReadGeneratorWorker generator = new ReadGeneratorWorker(patient.getSelectedPatient(), new File(reference.
					getAbsoluteFile()),
					reference.getChromsome(), reference.getGene(),
					new File(output.getText()),
					outputPair.getText().isEmpty() ? null : new File(outputPair.getText()),
					vcfOutput.getText().isEmpty() ? null : new File(vcfOutput.getText()),
					(Integer) amount.getValue(),
					(Integer) length.getValue(),
					(Double) errors.getValue(),
					(Double) indels.getValue(),
					limitToRoi.isSelected() ? controller.getRegionsOfInterest() : null);

			controller.runPlugin(generator, false);
		}

	};

	public ReadGenerator(FrameWorkController controller, JFrame root) {
		super(root, "", DialogType.Framework);

		this.controller = controller;
	}

	@Override
	protected void die() {

	}

	@Override
	protected JComponent content() {
		// Built here rather than in the constructor, so it uses the patients and selected entry
		// the controller holds when the content is made.
		patient = new PatientCombobox(controller.getPatients().getPatients(), controller.getSelectedEntry(), false, null);

		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Patient"), patient));
		// Each chooser writes into its text field, starts in the project folder and filters by the
		// given extension.
		content.add(SwingTools.createLine(new JLabel("Output: "), output, new FileChooser(output,
				new String[] { ".fastq" },
				new File(controller.getProject().getFolder()))));
		content.add(SwingTools.createLine(new JLabel("Pair: "), outputPair, new FileChooser(outputPair,
				new String[] { ".fastq" },
				new File(controller.getProject().getFolder()))));
		content.add(SwingTools.createLine(new JLabel("VCF: "), vcfOutput, new FileChooser(vcfOutput,
				new String[] { ".vcf" },
				new File(controller.getProject().getFolder()))));
		content.add(SwingTools.createLine(new JLabel("Reads:       "), amount));
		content.add(SwingTools.createLine(new JLabel("Length:      "), length));
		content.add(SwingTools.createLine(new JLabel("SNPs: "), errors));
		content.add(SwingTools.createLine(new JLabel("Indels: "), indels));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Limit to ROIs:"), limitToRoi));
		references = new ReferenceList(controller.getReferences());
		list = new JList(references);
		content.add(new JScrollPane(list));
		// escape comes from the parent dialog, so both the Close button and any escape binding
		// there share one action.
		content.add(SwingTools.createRightAlignedLine(new JButton(create), new JButton(escape)));

		return content;
	}

}
