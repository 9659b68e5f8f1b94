/*
 * Table model with one row per GeneStatistic: chromosome, name, variant and patient counts, a
 * patient share, then one count column per MarkedType and a final "Mixed" column. setGenes swaps
 * in a new list and patient total and fires a full data change. Cell tooltips in the type columns
 * give the gene's patient count and share for that type.
 */
package genetics.apps.framework.gui.tools.variants.known;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.variants.data.VariantGensearch.MarkedType;
import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class KnownStatisticsModel extends TableModel<GeneStatistic>{

	private final String[] columns;
	private final String[] tooltips;
	private List<GeneStatistic> genes= new ArrayList<GeneStatistic>();
	private int totalPatients= 0;
	
	public static final int CHR = 0;
	public static final int NAME = 1;
	public static final int COUNT = 2;
	public static final int PATIENTS = 3;
	public static final int PATIENTS_PERC = 4;
	/**
	 * Type columns start here, in MarkedType.values() order, followed by Mixed.
	 */
	public static final int TYPES_START = 5;
	
	public KnownStatisticsModel() {
		// Five fixed columns, one per MarkedType and one for Mixed: with 4 types there are 10
		// columns.
		columns= new String[TYPES_START + MarkedType.values().length+1];
		tooltips = new String[columns.length];
		
		columns[CHR]="Chr.";
		tooltips[CHR]="Chromosome";

		columns[NAME]="Gene";
		tooltips[NAME]="Affected gene";
		
		columns[COUNT] = "Variants";
		tooltips[COUNT]="Number of different variants on this gene";
		
		columns[PATIENTS] = "Patients";
		tooltips[PATIENTS]="Number of affected patients on this gene";
		
		columns[PATIENTS_PERC] = "% Patients";
		tooltips[PATIENTS_PERC]="Overall percentage of patients being affected";
		
		for(int i=0; i<MarkedType.values().length; i++) {
			columns[TYPES_START+i]= MarkedType.values()[i].name;
			tooltips[TYPES_START+i]="Number of variants of type "+MarkedType.values()[i].name;
		}
		columns[TYPES_START + MarkedType.values().length] = "Mixed";
		tooltips[TYPES_START + MarkedType.values().length] = "Number of variants having more than one type";
	}

	@Override
	public int getRowCount() {
		return this.genes.size();
	}
	
	/**
	 * The caller's list is kept as is, not copied.
	 */
	public void setGenes(List<GeneStatistic> genes, int totalPatients) {
		this.genes= genes;
		this.totalPatients= totalPatients;
		fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex) {
		case CHR:
		case NAME:
			return (String.class);
		case COUNT:
		case PATIENTS:
			return (Integer.class);
		case PATIENTS_PERC:
			return Double.class;
		default: 
			return Integer.class;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		GeneStatistic gene = this.genes.get(rowIndex);
		
		switch(columnIndex) {
		case CHR:
			return gene.getChromosome();
		case NAME:
			return gene.getName();
		case COUNT:
			return gene.getVariants();
		case PATIENTS:
			return gene.getPatients();
		case PATIENTS_PERC: 
			// A fraction from 0 to 1 that isCellPercentage marks for percent display; a zero total
			// gives 0.0 instead of dividing.
			if(totalPatients > 0)
				return gene.getPatients()/(double)totalPatients;
			else
				return 0.0;
		default:
			// For the Mixed column the type is null, for which GeneStatistic keeps no count, so
			// the cell shows 0.
			if(columnIndex >= TYPES_START) {
				MarkedType type = getColumnType(columnIndex);
				return gene.getVariants(type);
			}
			else
				return null;
		}
	}

	/**
	 * Maps a column to its MarkedType; any index past the types, such as Mixed, gives null.
	 */
	private MarkedType getColumnType(int x) {
		int index = x - TYPES_START;
		MarkedType type = null;
		if (index < MarkedType.values().length)
			type = MarkedType.values()[index];
		return type;
	}
	
	@Override
	public String getCellTooltip(int x, int y) {
		// With 3 of 12 patients the tooltip reads "Patients 3" followed by the share 0.25 as
		// probabilityString formats it.
		if(x >= TYPES_START) {
			MarkedType type = getColumnType(x);
			GeneStatistic gene = this.genes.get(y);
			int patients = gene.getPatients(type);
			String tooltip = "Patients "+patients;
			if(this.totalPatients > 0) {
				tooltip+=", "+Utils.probabilityString(patients/(double)this.totalPatients);	
			}
			return tooltip;
		}
		return null;
	}

	@Override
	public boolean isCellPercentage(int x, int y) {
		return x == PATIENTS_PERC;
	}

	@Override
	public String[] getColumnNames() {
		return this.columns;
	}

	@Override
	protected String[] getToolTips() {
		return this.tooltips;
	}

	@Override
	public boolean isSortable() {
		return true;
	}
	
	

}
