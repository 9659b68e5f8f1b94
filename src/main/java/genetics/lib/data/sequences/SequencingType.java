/*
 * Lists sequence kinds, each with a display name, a numeric id and an icon; toString() returns the
 * display name so lists show it.
 */
package genetics.lib.data.sequences;

import genetics.lib.gui.Icons;

import javax.swing.ImageIcon;

public enum SequencingType
{
	DNA("DNA", 0, Icons.getDNAReadIcon()),
	RNA("RNA", 1, Icons.getRNAReadIcon()),
	DNA_Meth("Methylated DNA", 2, Icons.getDNAMethReadIcon()),
	Protein("Protein", 3, Icons.getDNAReadIcon()),
	UNKOWN("Unknown", 99, Icons.getDNAReadIcon());

	public final ImageIcon icon;
	public final String name;
	public final int id;

	SequencingType(String name, int id, ImageIcon icon) {
		this.name = name;
		this.id = id;
		this.icon = icon;
	}

	/**
	 * Searches values() in order; an unmatched id gives DNA rather than UNKOWN, so 99 gives UNKOWN
	 * but 5 gives DNA.
	 */
	public static SequencingType getById(int id)
	{
		for (SequencingType t : values())
			if (t.id == id)
				return t;
		return SequencingType.DNA;
	}

	@Override
	public String toString() {
		return name;
	}

}
