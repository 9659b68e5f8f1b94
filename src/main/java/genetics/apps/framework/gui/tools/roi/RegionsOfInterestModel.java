/*
 * Serves the region groups of a RegionsOfInterest as table rows with six columns. Every value is
 * read from the regions object on demand and nothing is cached, so fireTableDataChanged after an
 * edit is enough to refresh the view. Only the Active and Name columns are editable, and their
 * writes go straight to the regions object. Inactive rows are drawn grey and invalid ones light
 * red.
 */
package genetics.apps.framework.gui.tools.roi;

import genetics.apps.framework.data.internal.roi.RegionGroupContainer;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class RegionsOfInterestModel extends TableModel<RegionGroupContainer> {

	private final RegionsOfInterest regions;

	public RegionsOfInterestModel(RegionsOfInterest regions) {
		this.regions = regions;
	}

	/**
	 * NAMES and SIZES are parallel arrays indexed by the column constants below.
	 */
	private static final String[] NAMES = { "Active", "Name", "Species", "Version", "Chr", "File" };

	private static final int[] SIZES = { 10, 35, 10, 7, 5, 40 };

	private String[] tooltips = null;

	public static final int ACTIVATED = 0;

	private static final int NAME = 1;

	private static final int SPECIES = 2;

	private static final int VERSION = 3;

	private static final int CHR = 4;

	private static final int FILE = 5;

	public int getRowCount() {
		return regions.getRegions();
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case ACTIVATED:
		case NAME:
			return true;
		default:
			return false;
		}
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
		case ACTIVATED:
			regions.setSourceIsActivated(rowIndex, (Boolean) aValue);
			break;
		case NAME:
			regions.setSourceName(rowIndex, (String) aValue);
			break;
		default:
			break;
		}
		// The regions object has already been updated at this point; the super call runs
		// afterwards.
		super.setValueAt(aValue, rowIndex, columnIndex);
	}

	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case ACTIVATED:
			return (Boolean.class);
		case NAME:
		case SPECIES:
		case VERSION:
		case FILE:
			return (String.class);
		case CHR:
			return (Chromosome.class);
		}
		return (Object.class);
	}

	@Override
	public Object getValueAt(int y, int x) {
		Chromosome chr = regions.getGroupChromosome(y);
		switch (x) {
		case ACTIVATED:
			return regions.isRegionActivated(y);
		case NAME:
			return regions.getRegionName(y);
		case SPECIES:
			if (chr == null) {
				return "";
			}
			return (chr.getSpecies().getName());
		case VERSION:
			if (chr == null) {
				return "";
			}
			return (chr.getVersionName());
		case CHR:
			if (chr == null) {
				// A row without a chromosome gets an empty Chromosome instead of null, so the cell
				// still matches the Chromosome column class.
				return (new Chromosome(""));
			}
			return (chr);
		case FILE:
			List<File> files = new ArrayList<File>();
			for (int i = 0; i < regions.getRegionSources(y); i++) {
				files.add(regions.getRegionFile(y, i));
			}
			// A row with exactly one source shows that file's path. Otherwise it shows the count,
			// for example "3", or "0" when there are no sources.
			if (files.size() == 1) {
				return (files.get(0).getAbsolutePath());
			}
			return ("" + files.size());
		}
		return ("");
	}

	@Override
	public String getCellTooltip(int x, int y) {
		String tooltip = null;
		switch (x) {
		case NAME:
			tooltip = "<html>";
			for (int i = 0; i < regions.getRegionSources(y); i++) {
				tooltip += regions.getSourceName(y, i) + "<br>";
			}
			tooltip += "</html>";
			break;
			
		case FILE:
			tooltip = "<html>";
			for (int i = 0; i < regions.getRegionSources(y); i++) {
				tooltip += regions.getRegionFile(y, i).getAbsolutePath() + "<br>";
			}
			tooltip += "</html>";
			break;
		default:
			break;
		}
		return (tooltip);
	}

	@Override
	public String[] getColumnNames() {
		return (NAMES);
	}

	@Override
	public int[] getPreferedSizes() {
		return (SIZES);
	}

	@Override
	public RegionGroupContainer getEntry(int row) {
		return null;
	}
	
	@Override
	protected String[] getToolTips() {
		return (tooltips);
	}
	
	@Override
	public Color getRowColor(int y) {
		// Inactive takes precedence: an inactive invalid row is grey, not red. Active, valid rows
		// return null.
		if (!regions.isRegionActivated(y)) {
			return (new Color(230, 230, 230));
		}
		if (!regions.isRegionValid(y)) {
			return (Colors.LIGHT_RED);
		}
		return null;
	}
	
	@Override
	public JComponent getCellComponent(int x, int y) {
		if (x == ACTIVATED) {
			// A new checkbox showing the current Active value is built on every call.
			JCheckBox box = new JCheckBox();
			box.setHorizontalAlignment(SwingConstants.CENTER);
			box.setSelected((Boolean) getValueAt(y, x));
			box.setOpaque(true);
			return (box);
		}
		return (null);
	}

	@Override
	public boolean isSortable() {
		return true;
	}
}
