package genetics.lib.gui.widgets;

import genetics.lib.data.sequences.SequencingType;

import javax.swing.ImageIcon;

/**
 * A selector for the sequencing data type
 *
 */
public class DataTypeSelector extends IconCombobox<SequencingType> {

	/**
	 * Default constructor
	 */
	public DataTypeSelector() {
		// Both getTypes calls return the same order, so each icon lines up with its type by index.
		super(getTypes(), getIcons(getTypes()));
	}

	/**
	 * Get the enum values to display
	 *
	 * @return values
	 */
	private static SequencingType[] getTypes() {
		// This order is the order shown in the combobox.
		return new SequencingType[]{SequencingType.DNA, SequencingType.DNA_Meth, SequencingType.RNA};
	}

	/**
	 * Get the icons for each entry of the combobox
	 *
	 * @param types types to generate icons for
	 * @return the correspinding icon
	 */
	private static ImageIcon[] getIcons(SequencingType[] types) {
		ImageIcon[] icons = new ImageIcon[types.length];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = types[i].icon;
		}
		return icons;
	}
}
