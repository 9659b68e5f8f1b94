/*
 * Shows a dialog that moves the viewer to a position typed as a plain number or as HGVS text. Each
 * edit of the field or change of transcript reruns updateState, which parses the text, marks the
 * label red when parsing fails and enables Jump only for a usable position. A transcript box is
 * built only when the selected gene is valid and has transcripts. It lists the gene's visible
 * transcripts and is enabled only for c. and p. input, which depend on a transcript.
 */
package genetics.apps.visualization.viewer.gui.tools.jumper;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JumpDialog extends AbstractDialog implements DocumentListener, ItemListener {

	private JTextField position;
	private ViewerController controller;
	private JComboBox transcripts;
	private JLabel genomicLabel;

	public JumpDialog(JFrame root, ViewerController controller) {
		super(root, "Jump dialog", DialogType.Viewer);
		this.controller = controller;
	}

	@Override
	protected void die() {
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(250, 120);
	}
	
	@Override
	protected JPanel content() {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		position = new JTextField();
		position.getDocument().addDocumentListener(this);
		position.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		genomicLabel = new JLabel("HGVS position ");
		genomicLabel.setToolTipText("ex: g.11A>C or c.150+10A>C or p.20");
		content.add(SwingTools.createLine(genomicLabel, position));
		Gene gene = controller.getSelectedGene();
		if (gene.isValid() && gene.getTranscripts() > 0) {
			String[] names = new String[gene.getVisibleTranscripts()];
			int selected = 0;
			for (int i = 0; i < names.length; i++) {
				names[i] = gene.getTranscript(gene.getVisibleIndex(i)).getName();
				// Preselects the box entry whose transcript index matches the gene's selected
				// transcript; entry 0 if none matches.
				if (gene.getVisibleIndex(i) == gene.getSelectedTranscript()) selected = i; 
			}
			transcripts = new JComboBox(names);
			transcripts.setSelectedIndex(selected);
			transcripts.addItemListener(this);
			content.add(SwingTools.createLine(new JLabel("Transcript "), transcripts));
			transcripts.setEnabled(false);
		}
		content.add(Box.createVerticalGlue());
		
		content.add(SwingTools.createRightAlignedLine(new JButton(jump), new JButton(close)));
	
		// The field starts empty, so Jump begins disabled and the label red; after the first edit
		// updateState sets the colour.
		jump.setEnabled(false);
		genomicLabel.setForeground(Color.red);
		
		return content;
 	}
	
	/**
	 * Maps the box entry to the gene's transcript index through getVisibleIndex.
	 */
	private int getTranscriptIndex() {
		if (!controller.getSelectedGene().isValid() || transcripts == null) {
			return 0; // no transcript to choose from
		} else {
			return controller.getSelectedGene().getVisibleIndex(transcripts.getSelectedIndex());
		}
	}


	/**
	 * Returns a viewer position, or -1 for empty or unparsable text. A plain integer is returned
	 * unchanged; other text goes to HGVSDNA.parseHGVS with the chosen transcript, or with null
	 * when the gene has none.
	 */
	private int parsePosition(String hgvs, int transcriptIndex) {
		if (!hgvs.isEmpty()) {
			try {
				return Integer.parseInt(hgvs);
			} catch (NumberFormatException e) {
				// not an integer...
				Transcript transcript = null;
				if (controller.getSelectedGene().isValid() && controller.getSelectedGene().getTranscripts() > 0) {
					transcript = controller.getSelectedGene().getTranscript(transcriptIndex);
				} 
				// A protein position becomes a coding one by reading the digits after "p." and
				// multiplying by three: "p.20" and "p.20A" both become "c.60". When Utils.parseInt
				// yields its -1 default, as for "p.A", the result is -1.
				if (hgvs.startsWith("p.")) {
					int end = hgvs.length();
					for (int i = 2; i < hgvs.length(); i++) { 
						if (!Character.isDigit(hgvs.charAt(i))) {
							end = i;
							i = hgvs.length();
						}
					}
					int pos = Utils.parseInt(hgvs.substring(2, end), -1);
					if (pos == -1) {
						return -1;
					}
					hgvs = "c." + (pos * 3); 
				} 
				int pos = HGVSDNA.parseHGVS(hgvs, transcript);
				if (pos >= 0) {
					if (hgvs.startsWith("g")) {
						// g. positions are 1-based, the viewer's 0-based (c. ones are converted).
						return pos - 1;
					} else if ((transcript == null) && hgvs.startsWith("c.")) {
						return -1;
					} else {
						return pos;
					}
				} else {
					return -1;
				}
			}
		} else {
			return -1;
		}
	}

	private AbstractAction jump = new AbstractAction("Jump") {
		
		@Override
		public void actionPerformed(ActionEvent arg0) {
			String hgvs = position.getText();
			
			if (!hgvs.isEmpty()) {
				// A -1 result leaves the view where it is.
				int pos = parsePosition(hgvs, getTranscriptIndex());
				if (pos != -1) {
					controller.gotoBase(pos);
				} 
			}
		}
	};
	
	private AbstractAction close = new AbstractAction("Close") {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				hideDialog();
			}
		};


	/**
	 * Resets the box to disabled and the label to black, then sets them again from the parsed
	 * result, so empty text leaves Jump disabled with a black label.
	 */
	private void updateState() {
		boolean valid = false;
		if (transcripts != null)
			transcripts.setEnabled(false);
		genomicLabel.setForeground(Color.black);
		if (!position.getText().isEmpty()) {
			int pos = parsePosition(position.getText(), getTranscriptIndex());
			if (pos == -1) {
				genomicLabel.setForeground(Color.red);				
			}
			valid = pos != -1;
			if ((position.getText().startsWith("c.") || position.getText().startsWith("p."))  && transcripts != null) {
				transcripts.setEnabled(true);
			}
		} 
		jump.setEnabled(valid);
	}


	@Override
	public void changedUpdate(DocumentEvent arg0) {
		updateState();
	}

	@Override
	public void insertUpdate(DocumentEvent arg0) {
		updateState();
	}

	@Override
	public void removeUpdate(DocumentEvent arg0) {
		updateState();
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		updateState();
	}
	
	
}
