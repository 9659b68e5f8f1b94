/*
 * Shows a combo box whose renderer places beside each entry the icon at the same position in the
 * icons array; the two arrays are matched only by index.
 */
package genetics.lib.gui.widgets;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * A combobox showing an icon next to each value
 * 
 */
public class IconCombobox<T> extends JComboBox<T> {

	/**
	 * @param values the entries
	 * @param icons the icon of each entry, at the same index
	 */
	public IconCombobox(final T[] values, final ImageIcon[] icons) {
		super(values);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The index is -1 for the closed box, so the icon is found by value
				int i = Arrays.asList(values).indexOf(value);
				if (i >= 0) {
					// icons needs an entry for every index of values, or this line throws.
					label.setIcon(icons[i]);
				}
				return label;
			}
		});
	}
}
