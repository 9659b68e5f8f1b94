/*
 * Non-modal dialog that exports a range of a ReferenceAlignment to a file. The type combo box's
 * selected index drives everything: updateInterface() sets the description and chooser filter from
 * it, and the Export action uses it to pick the file extension and the exporter plugin, which is
 * handed to the controller. content() creates the chooser, the output field and both spinners, so
 * it must run before the Export action or updateInterface() can be used. Document events on the
 * output field enable Export only while a path is typed.
 */
package genetics.apps.framework.gui.tools.export;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.exporter.AlignmentExporter;
import genetics.apps.framework.data.external.exporter.ArtExporter;
import genetics.apps.framework.data.external.exporter.ConsesusExporter;
import genetics.apps.framework.data.external.exporter.FastqExporter;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractNonModalDialog;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AlignmentExportDialog extends AbstractNonModalDialog implements DocumentListener, ItemListener {

	
	/**
	 * Inside the anonymous action below, `this` is the action, so this reference supplies the
	 * dialog as the parent of the overwrite prompt.
	 */
	private final AlignmentExportDialog me = this;
	private final JComboBox type;
	private FileChooser chooser;
	private final JLabel description = new JLabel();
	private final AbstractAction export = new AbstractAction("Export") {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			String out = output.getText();
			// Appends the extension for the chosen type unless the path already ends with it, e.g.
			// "reads" with BAM selected becomes "reads.bam"; FASTQ accepts either ".fastq" or
			// ".fq".
			switch (type.getSelectedIndex()) {
			case 0: {
				if(!out.endsWith(".bam")) {
					out = out + ".bam";
				}
				break;
			}
			case 1: {
				if(!out.endsWith(".fastq") && !out.endsWith(".fq")) {
					out = out + ".fastq";
				}
				break;
			}
			case 2: {
				if(!out.endsWith(".fasta")) {
					out = out + ".fasta";
				}
				break;
			}
			case 3: {
				if(!out.endsWith(".txt")) {
					out = out + ".txt";
				}
				break;
			}
			default:
				break;
			}
			
			
			
			final File outFile = new File(out);
			
			// Only an explicit No aborts; closing the prompt returns CLOSED_OPTION, so the export
			// still proceeds.
			if(outFile.exists()) {
				final int result = JOptionPane.showConfirmDialog(me, "Do you really want to overwrite an existing alignment?", "Overwrite confirmation", JOptionPane.YES_NO_OPTION);
				if(result==JOptionPane.NO_OPTION) {
					return;					
				}
				
			}
			
			
			// The casts hold because both spinner models are built from int values in content().
			final int startPos = (Integer) start.getValue();
			final int stopPos = (Integer) stop.getValue();
			
			Utils.info("Export " + startPos + " to " + stopPos);
			
			FrameWorkPlugin export = null; 
			
			
			// Index order here must match the extension switch above and the combo box entries, or
			// the file gets the wrong ending for its exporter.
			switch (type.getSelectedIndex()) {
			case 0: {
				export = new AlignmentExporter(alignment,startPos,stopPos,outFile);
				break;
			}
			case 1: {
				export = new FastqExporter(alignment, startPos, stopPos, outFile);
				break;
			}
			case 2: {
				export = new ConsesusExporter(alignment, startPos, stopPos, outFile);
				break;
			}
			case 3: {
				export = new ArtExporter(alignment, startPos, stopPos, outFile);
				break;
			}
			default:
				break;
			}
			
			if(export!=null) {
				controller.runPlugin(export, false);

			}
			else {
				Utils.warning("The selected exporter type was not valid, AlignmentExport");
			}
		}
	};
	private JSpinner start;
	private JSpinner stop;
	private JTextField output;
	private final FrameWorkController controller;
	private final ReferenceAlignment alignment;
	
	public AlignmentExportDialog(JFrame root, FrameWorkController c, ReferenceAlignment alignment) {
		super(root, "Alignment exporter", 1);
		controller = c;
		this.alignment = alignment;
		type = new JComboBox(new String[] {"BAM","Fastq","Fasta Consensus"});
	}

	@Override
	protected void die() {
		
	}

	/**
	 * Looks the reference up by file name; a missing reference or a length of 0 returns
	 * Integer.MAX_VALUE, which content() treats as an unknown length.
	 */
	private int getReferenceLength(String referenceFile) {
		final FrameWorkReference ref = controller.getReferences().getReferenceByFile(referenceFile);
		if(ref!=null) {
			if(ref.getLength()==0) return Integer.MAX_VALUE;
			else {
				return ref.getLength();	
			}
		}
		else {
			return Integer.MAX_VALUE;
		}
		
		
	}
	
	@Override
	protected JPanel content() {
		final JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Export type: "), type));
		type.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		type.addItemListener(this);
		
		
		content.add(SwingTools.createLeftAlignedLine(description));
		
		
		output = new JTextField();
		output.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		output.getDocument().addDocumentListener(this);
		
		chooser = new FileChooser(output, new String[] {}, new File(controller.getProject().getDataFolder()));
		content.add(SwingTools.createLine(new JLabel("Output file"),output,chooser));
		
		
		
		
		// Upper spinner bound is reference length plus offset, e.g. length 1000 and offset 50 give
		// 1050; an unknown length (MAX_VALUE) plus a positive offset wraps to a negative number
		// and is replaced below.
		int max = Math.min(Integer.MAX_VALUE,getReferenceLength(alignment.getReference())+alignment.getReferenceOffset());
		// overflow when the reference length is unknown
		if(max<0) max = Integer.MAX_VALUE-1;
		
		start = new JSpinner(new SpinnerNumberModel(alignment.getReferenceOffset(), alignment.getReferenceOffset(), max, 1));
		start.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Start base"), start));
		
		// Stop starts at the upper bound, except when it is exactly MAX_VALUE (unknown length with
		// offset 0), where it starts at 0, which equals the minimum in that case.
		int stopStartValue = max;
		if(stopStartValue==Integer.MAX_VALUE) stopStartValue = 0;
		
		stop = new JSpinner(new SpinnerNumberModel(stopStartValue, alignment.getReferenceOffset(), max, 1));
		stop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("End base"), stop));
		
		
		content.add(Box.createVerticalGlue());
		
		JButton close = new JButton(escape);
		close.setText("Close");
		content.add(SwingTools.createRightAlignedLine(new JButton(export),close));
		
		// Export stays disabled until the document listener sees a non-empty path.
		export.setEnabled(false);
		updateInterface();
		
		return content;
	}

	/**
	 * Clears the output text on every type change so a path with the previous type's extension is
	 * not reused; if the field had text, the resulting remove event disables Export again.
	 */
	private void updateInterface() {
		String desc = "";
		String[] fileEnding = new String[] {};
		switch (type.getSelectedIndex()) {
		case 0:
			desc = "Export alignment as BAM file.";
			fileEnding = new String[] {".bam"};
			break;
		case 1:
			desc = "Export raw sequences as FASTQ file.";
			fileEnding = new String[] {".fastq",".fq"};
			break;
		case 2:
			desc="Export consensus reference";
			fileEnding = new String[] {".fasta"};
			break;
		default:
			break;
		}
		
		
		output.setText("");
		
		
		chooser.setFilter(fileEnding);
		description.setText(desc);
	}

	@Override
	protected void setupData() {
		
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(300,200);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		checkOutputFile();
		
	}

	/**
	 * Any non-empty text enables Export, including whitespace; the path is not checked for
	 * validity here.
	 */
	private void checkOutputFile() {
		export.setEnabled(!output.getText().isEmpty());
		
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		checkOutputFile();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		checkOutputFile();
	}

	/**
	 * A JComboBox fires one event for the deselected item and one for the selected item, so this
	 * runs twice per change; both runs give the same result.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		updateInterface();
		
	}
	
	

}
