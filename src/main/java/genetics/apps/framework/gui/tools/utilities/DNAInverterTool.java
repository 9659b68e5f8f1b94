/*
 * Shows a dialog in which DNA typed into one text area appears in a second area as its reverse
 * complement. The dialog listens to the first area's document, so each insert, removal or
 * attribute change recomputes the whole result and posts it to the second area.
 */
package genetics.apps.framework.gui.tools.utilities;

import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.tools.Utils;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DNAInverterTool extends AbstractDialog implements DocumentListener {
	private JPanel content = new JPanel();
	private JTextArea original = new JTextArea();
	private JTextArea reversed = new JTextArea();

	public DNAInverterTool(JFrame root) {
		super(root, "DNA Inverter", DialogType.Framework);

		// Registering in the constructor makes the listener active before content() places the
		// areas, so no edit is missed.
		original.getDocument().addDocumentListener(this);
	}

	@Override
	protected void die() {

	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(400, 400);
	}

	@Override
	protected JComponent content() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Original")));
		content.add(original);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Reversed")));
		content.add(reversed);

		JButton close = new JButton(escape);
		close.setText("Close");
		close.setIcon(Icons.getCloseIcon());

		content.add(SwingTools.createRightAlignedLine(close));

		return content;
	}

	@Override
	public void changedUpdate(DocumentEvent event) {
		updateReverse();
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		updateReverse();

	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		updateReverse();

	}

	private void updateReverse() {
		// The whole text is recomputed on every change, not just the edited range, and
		// upper-casing means lower-case input reaches reverseComplement as capitals.
		final String dna = original.getText().toUpperCase();

		String reverseComplement = Utils.reverseComplement(dna);

		// Deferred to the event queue, so the second area changes only after the current document
		// notification has finished.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				reversed.setText(reverseComplement);
			}
		});

	}
}
