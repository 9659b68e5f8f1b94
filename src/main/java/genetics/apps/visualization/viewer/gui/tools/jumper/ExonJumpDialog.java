/*
 * Shows a dialog with a spinner of exon numbers for one transcript of the selected gene and moves
 * the viewer to the chosen exon. Every spinner change jumps at once through the same action as the
 * Jump button, and Cancel hides the dialog.
 */
package genetics.apps.visualization.viewer.gui.tools.jumper;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExonJumpDialog extends AbstractDialog implements ChangeListener {

	private ViewerController controller;
	/**
	 * A visible-transcript index, turned into the gene's own transcript index through
	 * getVisibleIndex wherever it is used.
	 */
	private int transcriptId;
	private SpinnerNumberModel model;

	public ExonJumpDialog(JFrame root, ViewerController controller, int transcript) {
		super(root, "Jump to exon", DialogType.Viewer);
		this.controller = controller;
		transcriptId = transcript;
	}

	private AbstractAction jump = new AbstractAction("Jump") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			Gene gene = controller.getSelectedGene();
			Transcript transcript = gene.getTranscript(gene.getVisibleIndex(transcriptId));
			
			// The spinner is 1-based, and reverse transcripts flip the count: with 10 exons,
			// number 1 gives index 0, then 10 - 0 - 1 = 9.
			int exonIndex = model.getNumber().intValue()-1;
			if (transcript.isReverse())
				exonIndex = transcript.getExons() - exonIndex-1;
			Exon e = transcript.getExon(exonIndex);
			// Reverse transcripts jump to the exon's stop, forward ones to its start.
			if (transcript.isReverse()) {
				controller.gotoBase(e.getStop());
			} else 
				controller.gotoBase(e.getStart());
		}
	};
	
	private AbstractAction cancel = new AbstractAction("Cancel") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			hideDialog();
		}
	};

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		Gene gene = controller.getSelectedGene();
		Transcript transcript = gene.getTranscript(gene.getVisibleIndex(transcriptId));

		// Starts at 1 and is limited to 1 through the transcript's exon count, matching the label
		// below.
		model =  new SpinnerNumberModel(1, 1, transcript.getExons(), 1);
		JSpinner spinner = new JSpinner(model);
		spinner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		spinner.addChangeListener(this);
		
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Transcript : "+transcript.getName())));
		content.add(SwingTools.createLine(new JLabel("Jump to exon number (1-"+transcript.getExons()+") :"), spinner));
		
		content.add(Box.createVerticalGlue());
		content.add(SwingTools.createRightAlignedLine(new JButton(jump), new JButton(cancel)));
		
		return content;
	}

	@Override
	protected void die() {
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(300, 120);
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Makes each spinner step move the viewer right away.
		jump.actionPerformed(null);
	}
	

}
