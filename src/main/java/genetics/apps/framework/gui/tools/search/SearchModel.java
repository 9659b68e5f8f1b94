/*
 * A table model that shows PatientResult entries in six columns, built from a list that setResults
 * replaces as a whole. The column constants are positions into both COLUMNS and SIZES, and
 * getValueAt, getColumnClass, the tooltip and the text colour all switch on them.
 */
package genetics.apps.framework.gui.tools.search;

import genetics.apps.framework.gui.PatientTreeRenderer;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.search.PatientResult;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class SearchModel extends TableModel<PatientResult>{

	private static final String[]	COLUMNS = { "Gender", "Name","ID","Phenotype", "Variants", "Project" };
	/**
	 * Preferred widths, matched to COLUMNS by index.
	 */
	private static final int[]	SIZES = { 10, 60, 50,60, 20, 50 };

	private static final int GENDER = 0;
	private static final int NAME = 1;
	private static final int ID = 2;
	private static final int PHENOTYPE = 3;
	private static final int VARIANTS = 4;
	private static final int PROJECT = 5;
	
	/**
	 * Starts empty, so the table shows zero rows before the first search.
	 */
	private List<PatientResult> results = new ArrayList<PatientResult>();
	
	public SearchModel() {
	}

	public void setResults(List<PatientResult> results) {
		// The caller's list is kept as it is, and a data-changed event makes the table re-read
		// every row.
		this.results = results;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return results.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Declaring Integer and ImageIcon lets the table draw the gender icon as an image and sort
		// the variant counts as numbers rather than text.
		if (columnIndex == VARIANTS){
			return Integer.class;
		}
		if (columnIndex == GENDER){
			return ImageIcon.class;
		}
		return String.class;
	}
	
	@Override
	public Object getValueAt(int y, int x) {
		PatientResult result = results.get(y);
		switch (x){
			case GENDER:return result.getPatient().getGender().getIcon();
			case NAME:return result.getPatient().getName();
			case ID:return result.getPatient().getPatientId();
			case PHENOTYPE:return result.getPatient().getPhenotype();
			case VARIANTS:return result.getVariants();
			case PROJECT:return result.getProjectName();
		}
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return COLUMNS;
	}

	@Override
	public int[] getPreferedSizes() {
		return SIZES;
	}

	@Override
	public PatientResult getEntry(int y) {
		return results.get(y);
	}

	@Override
	public boolean isSortable() {
		return true;
	}
	
	@Override
	public String getCellTooltip(int x, int y) {
		// The project column shows getProjectName, while its tooltip shows the fuller getProject
		// value.
		if (x ==PROJECT){
			return results.get(y).getProject();
		}
		return null;
	}
	
	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		// Only the name column is coloured, and only for validated patients; null keeps the
		// default colour.
		if (x == NAME){
			PatientResult result = results.get(y);
			if (result.getPatient().getValidationStatus() == ValidationState.Validated){
				return PatientTreeRenderer.VALIDATED_COLOR;
			}
		}
		return null;
	}
}
