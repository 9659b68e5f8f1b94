/*
 * Shows the variant count and variant file path of a patient entry, and lets the user edit that
 * path. The panel only reads or writes data when exactly one entry is set; with zero or several,
 * the fields keep whatever they last showed. Typing in the path field calls the document listener
 * methods, which report to the listener given at construction while the text differs from the
 * stored path. A change on an attached entry reloads both fields through updateContent. The Edit
 * action switches the path field and chooser between read-only and editable.
 */
package genetics.apps.framework.gui.display.variants;

import genetics.apps.framework.data.internal.interfaces.PatientDataChangedListener;
import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.ngs.VariantsInfoEntry;
import genetics.apps.framework.gui.display.MainViewInterface;
import genetics.apps.framework.gui.tools.variants.raw.RawVariantsDialog;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.IconButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * {@link MainViewInterface} to allow editing and setting the locations of variant files.
 */

@SuppressWarnings("serial")
public class VariantsDisplay extends JPanel implements MainViewInterface<VariantsInfoEntry>, DocumentListener, PatientDataChangedListener {
	
	private DataUpdatedListener main;
	private JLabel variantsCount = new JLabel();
	private JTextField variants = new JTextField();
	private FileChooser variantChooser;
	private JPanel variantsEdit;
	private boolean editing = false;
	/**
	 * Never null: setDataEntry replaces a null list with an empty one.
	 */
	private List<VariantsInfoEntry> entries = Collections.emptyList();
	
	private AbstractAction variantsDisplay = new AbstractAction("List",Icons.getVariantsIcon()) {

		@Override
		public void actionPerformed(ActionEvent event) {
			new RawVariantsDialog();
		}
	};
	
	private AbstractAction edit = new AbstractAction("Edit",Icons.getEdit()) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Toggles between read-only and edit mode. The chooser is then shown or hidden and the
			// text field enabled or disabled to match.
			editing = !editing;
			variantChooser.setVisible(editing);
			variants.setEnabled(editing);
		}
		
	};
	
	public VariantsDisplay(DataUpdatedListener main) {
		this.main = main;
		
		// general info panel
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		// edit button
		add(SwingTools.createRightAlignedLine(new IconButton(edit,"Edit the file locations")));
		add(SwingTools.createHorizontalSeparator());
		// variants display info
		add(SwingTools.createLine(SwingTools.boldenJLabel("Variants : "),variantsCount,Box.createHorizontalGlue(),new JButton(variantsDisplay)));
		// edit variants location
		Dimension textSize = new Dimension(Integer.MAX_VALUE,50);
		variants.setMaximumSize(textSize);
		
		variantChooser = new FileChooser(variants, new String[]{".var",".vcf",".vcf.gz"});
		variantsEdit = SwingTools.createLeftAlignedLine(variants, variantChooser);
		add(variantsEdit);
		add(SwingTools.createHorizontalSeparator());
		add(Box.createVerticalGlue());
		// The first call is where the document listener gets attached, and only if an entry is
		// already present.
		updateContent();
	}

	private void updateContent() {
		variantChooser.setVisible(editing);
		variants.setEnabled(editing);
		
		// With zero or several entries, nothing is reloaded and the fields keep their previous
		// text.
		if (entries.size() == 1) {
			VariantsInfoEntry	entry = entries.get(0);
			variantsCount.setText(String.valueOf(entry.getVariantsCount()));
			// The listeners are detached around setText so that loading the stored path does not
			// count as a user edit. Remove-then-add also keeps each listener registered only once
			// across repeated calls.
			variants.getDocument().removeDocumentListener(this);
			entry.removeChangeListener(this);
			variants.setText(entry.getVariantsFile());
			entry.addChangeListener(this);
			variants.getDocument().addDocumentListener(this); 
		}
	}
	
	@Override
	public boolean isSaveNeeded() {
		if (entries.size() == 1) {
			VariantsInfoEntry entry = entries.get(0);
			// A save is needed whenever the field text differs from the stored path, even if the
			// user typed it back.
			return !variants.getText().equals(entry.getVariantsFile());
		}
		return false;
	}

	@Override
	public void save() {
		if (entries.size() == 1) {
			VariantsInfoEntry entry = entries.get(0);
			// Only the path is replaced; the stored count is passed back unchanged.
			entry.setVariantsFile(variants.getText(), entry.getVariantsCount());
		}
	}

	@Override
	public void setDataEntry(List<VariantsInfoEntry> newEntries) {
		// Old entries are detached first, so they no longer refresh this panel after the swap.
		for (VariantsInfoEntry entry : entries) {
			entry.removeChangeListener(this);
		}
		if (newEntries == null) {
			newEntries = Collections.emptyList();
		}
		entries = newEntries;
		for (VariantsInfoEntry entry : entries) {
			entry.addChangeListener(this);
		}
		updateContent();
	}

	
	private void triggerUpdate() {
		// The listener is notified only while the text differs, so loading the stored path
		// triggers nothing.
		if (isSaveNeeded()) {
			main.dataUpdated(this);
		}
	}
	
	@Override
	public void changedUpdate(DocumentEvent event) {
		triggerUpdate();
	}

	@Override
	public void insertUpdate(DocumentEvent event) {
		triggerUpdate();
	}

	@Override
	public void removeUpdate(DocumentEvent event) {
		triggerUpdate();
	}

	@Override
	public void dataChanged(FrameWorkBaseElement source, DefaultMutableTreeNode child,int type, int reason) {
		// Reloading overwrites any unsaved text in the path field with the entry's stored path.
		updateContent();
	}

}
