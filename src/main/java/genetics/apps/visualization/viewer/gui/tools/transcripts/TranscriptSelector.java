/*
 * Shows a dialog listing the transcripts of the controller's selected gene and lets the user
 * choose which ones are visible. content() builds one five-column row per transcript: a link, the
 * RefSeq name, the type with any status, the exon length and a visibility checkbox. Checkboxes are
 * appended to checkBoxes in transcript order, and Ok writes them back by that same index. Cancel
 * hides the dialog without touching the gene, and Select all and Unselect all change only the
 * checkboxes.
 */
package genetics.apps.visualization.viewer.gui.tools.transcripts;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.widgets.LinkButton;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TranscriptSelector extends AbstractDialog {

	private final ViewerController cont;
	/**
	 * Index i holds the checkbox for transcript i of the gene that content() listed.
	 */
	private final ArrayList<JCheckBox> checkBoxes = new ArrayList<JCheckBox>();
	
	private final AbstractAction apply = new AbstractAction("Ok") {
	
		@Override
		public void actionPerformed(ActionEvent arg0) {
			Gene gene = cont.getSelectedGene();
			boolean reselect = false;
			// Visibility is applied per transcript, and the loop notes whether the transcript
			// currently selected in the gene has just been hidden.
			for(int i = 0; i < gene.getTranscripts(); i++) {
				gene.getTranscript(i).setVisible(checkBoxes.get(i).isSelected());
				if (gene.getSelectedTranscript() == i && ! gene.getTranscript(i).isVisible()) {
					reselect = true;
				}
			}
			// When the selected transcript was hidden, the index from getVisibleIndex(0) becomes
			// the selection, but only when it is not negative; otherwise the selection is left as
			// it was.
			if (reselect) {
				int index = gene.getVisibleIndex(0);
				if (index >= 0) {
					gene.setSelectedTranscript(index);
				}
			}
			// The same, now-changed gene is handed back to selectGene so the controller acts on
			// the new visibility and selection.
			cont.selectGene(cont.getSelectedGene());
			hideDialog();
			
		}};
	private final AbstractAction selectAll = new AbstractAction("Select all") {
		@Override
		public void actionPerformed(ActionEvent event) {
			for(int i = 0; i < checkBoxes.size(); i++) {
				checkBoxes.get(i).setSelected(true);
			}
		}
	};
	
	private final AbstractAction unselectAll = new AbstractAction("Unselect all") {
		@Override
		public void actionPerformed(ActionEvent event) {
			for(int i = 0; i < checkBoxes.size(); i++) {
				checkBoxes.get(i).setSelected(false);
			}
		}
	};
		
	private final AbstractAction cancel = new AbstractAction("Cancel") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			hideDialog();
			
		}};
	
	public TranscriptSelector(JFrame root, ViewerController cont) {
		super(root, "Transcript selector", AbstractDialog.DialogType.Viewer);
		this.cont = cont;
	}

	@Override
	protected void die() {

	}

	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		content.add(SwingTools.createRightAlignedLine(new JButton(selectAll), new JButton(unselectAll)));
		
		content.add(SwingTools.createHorizontalSeparator());
		
		
		Gene gene = cont.getSelectedGene();
		
		JPanel headerPanel = new JPanel();
		// Zero rows with five columns lets the grid take any number of rows, and the header and
		// every transcript row use the same layout so their columns line up.
		headerPanel.setLayout(new GridLayout(0, 5));
		headerPanel.add(SwingTools.boldenJLabel(new JLabel("Name", JLabel.CENTER)));
		headerPanel.add(SwingTools.boldenJLabel(new JLabel("RefSeq", JLabel.CENTER)));
		headerPanel.add(SwingTools.boldenJLabel(new JLabel("Type", JLabel.CENTER)));
		headerPanel.add(SwingTools.boldenJLabel(new JLabel("Exon Length", JLabel.CENTER)));
		headerPanel.add(SwingTools.boldenJLabel(new JLabel("Visible", JLabel.CENTER)));
		
		
	
		// The height caps stop the vertical BoxLayout from stretching header and rows, and the
		// trailing glue takes up any extra space.
		headerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 16));
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		listPanel.add(headerPanel);
		
		for(int i = 0; i < gene.getTranscripts(); i++) {
			JPanel tempPanel = new JPanel();
			tempPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 50));
			tempPanel.setLayout(new GridLayout(0, 5));
			Transcript transcript = gene.getTranscript(i);
			
			LinkButton transcriptLink = new LinkButton();
			transcriptLink.setText(transcript.getName());
			// The link target is the gene source's search URL with the transcript id appended.
			transcriptLink.setLink(cont.getGenes().getGeneSearchUrl() + transcript.getId());
			transcriptLink.setHorizontalAlignment(JLabel.CENTER);
			
			tempPanel.add(transcriptLink);
		
			tempPanel.add(new JLabel(transcript.getRefSeqName(), JLabel.CENTER));
			String typeName = transcript.getType().getName();
			// Any status other than Known is appended in parentheses after the type name.
			if (transcript.getStatus() != Transcript.Status.Known) {
				typeName+=" (" + transcript.getStatus() +")";
			}
			tempPanel.add(new JLabel (typeName, JLabel.CENTER));
			tempPanel.add(new JLabel(""+transcript.getExonLength() + " bp", JLabel.CENTER));
			JCheckBox check = new JCheckBox();
			check.setHorizontalAlignment(JLabel.CENTER);
			// Each checkbox starts from the transcript's current visibility, so pressing Ok with
			// no changes writes the same values back.
			check.setSelected(transcript.isVisible());
			checkBoxes.add(check);
			
			tempPanel.add(check);
			
			listPanel.add(tempPanel);
		}
		
		listPanel.add(Box.createVerticalGlue());
		JScrollPane scrollPane = new JScrollPane(listPanel);
		content.add(scrollPane);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(new JButton(apply));
		buttonPanel.add(new JButton(cancel));
		
		content.add(Box.createVerticalGlue());
		content.add(buttonPanel);
		
		return content;
	}

	@Override
	protected Dimension getDialogSize() {
		// The dialog asks for a fixed 800 by 600 size.
		return new Dimension(800, 600);
	}

}
