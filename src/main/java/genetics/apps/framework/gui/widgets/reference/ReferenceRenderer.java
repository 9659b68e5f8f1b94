package genetics.apps.framework.gui.widgets.reference;

import genetics.apps.framework.data.internal.references.FrameWorkReference;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * ReferenceRenderer is a renderer for {@link FrameWorkReference}s. Unreadable
 * references are shown in red with a disabled selector.
 */
public class ReferenceRenderer extends DefaultListCellRenderer {

	private boolean[] selected;
	private boolean enable = true;

	/**
	 * Creates a new ReferenceRenderer.
	 * 
	 * @param selected
	 *            Boolean array containing which references are selected.
	 */
	public ReferenceRenderer(boolean[] selected) {
		this.selected = selected;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// A new panel is built on every call. It stays empty for null values, a missing selection
		// array, or an index past the array, such as references added after the table was built.
		JPanel content = new JPanel();
		if (selected != null && value != null && index < selected.length) {
			content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));
			FrameWorkReference ref = (FrameWorkReference) value;
			// This local shadows the array field.
			boolean selected = this.selected[index];

			// Put gene data in a label
			String gene = ref.getGene();
			// The literal text "null" is treated as no gene.
			if (gene.equals("null")) {
				gene = "";
			}
			String species = ref.getChromsome().getSpecies().getName();
			// For example, species S, version v, chromosome 1 and gene G give "S(v) chr1  -  G".
			// The version and gene parts are dropped when empty.
			String label = species;
			if (!ref.getVersion().isEmpty()) {
				label += "(" + ref.getVersion() + ")";
			}
			label += " chr" + ref.getChromosomeName();
			if(!gene.isEmpty()){
				label += "  -  " + gene;
			}
			JLabel name = new JLabel(label);
			boolean usable = ref.isUsable();
			if (!usable) {
				name.setForeground(Color.red);
				// The tooltip is set on the panel because CustomReferenceList reads it there.
				content.setToolTipText("Could not find reference file");
			} else {
				content.setToolTipText(ref.getAbsoluteFile());
			}
			content.add(name);
			content.add(Box.createHorizontalGlue());

			// Put check selector in the panel
			JCheckBox selector = new JCheckBox();
			selector.setSelected(selected);
			// The checkbox is only drawn. Clicks are handled by ReferenceList's mouse listener.
			selector.setEnabled(enable && usable);
			content.add(selector);
		}
		return content;
	}

	/**
	 * Sets the selected
	 * 
	 * @param selected
	 *            The new boolean array containing the selected references.
	 */
	public void setSelected(boolean[] selected) {
		// The array is kept by reference, not copied.
		this.selected = selected;
	}

	/**
	 * Sets enabled so users can change the selected references.
	 * 
	 * @param enable
	 *            true when enabled.
	 */
	public void setEnabled(boolean enable) {
		// This only records the flag used for the checkboxes. The component's own enabled state is
		// not changed.
		this.enable = enable;
	}

}
