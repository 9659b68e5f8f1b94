/*
 * Adapts the affected-gene map to a sortable table: two text columns for chromosome and gene name,
 * then integer columns for variant counts. With at most one patient there is a single Variants
 * column; with several there is one column per patient plus a final count of affected patients.
 * Gene-name cells carry a tooltip listing the gene's interaction partners.
 */
package genetics.apps.framework.gui.tools.variants.alignment.genes;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.tables.TableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AffectedGenesModel extends TableModel<AffectedGene> {

	private List<AffectedGene> genes;

	private static final int CHROMOSOME_INDEX = 0;
	private static final int GENE_INDEX = 1;
	private static final int VARIANTS_INDEX = 2;

	private final String[] colums;
	private final String[] tooltips;

	public AffectedGenesModel(HashMap<String, AffectedGene> genes, List<Patient> patients) {
		this.genes = new ArrayList<AffectedGene>(genes.values());

		List<String> columnNames = new ArrayList<String>();
		List<String> tooltipsList = new ArrayList<String>();
		columnNames.add("Chr");
		tooltipsList.add("Chromosome name");

		columnNames.add("Gene");
		tooltipsList.add("Gene name");

		if (patients.size() <= 1) {
			columnNames.add("Variants");
			tooltipsList.add("Number of variants affecting that gene");
		} else {
			for (Patient patient : patients) {
				columnNames.add(patient.getName());
				tooltipsList.add("Number of variants affecting that gene on " + patient.getName());
			}
			columnNames.add("Total Patient");
			tooltipsList.add("Number of affected Patients");
		}

		colums = columnNames.toArray(new String[] {});
		tooltips = tooltipsList.toArray(new String[] {});
	}

	@Override
	public String[] getColumnNames() {
		return colums;
	}

	@Override
	public String[] getToolTips() {
		return tooltips;
	}

	@Override
	public int getColumnCount() {
		return colums.length;
	}

	@Override
	public int getRowCount() {
		return genes.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case CHROMOSOME_INDEX:
		case GENE_INDEX:
			return String.class;
		default:
			return Integer.class;
		}
	}

	@Override
	public Object getValueAt(int geneIndex, int valueIndex) {
		AffectedGene gene = genes.get(geneIndex);
		switch (valueIndex) {
		case CHROMOSOME_INDEX:
			return gene.chromosome;
		case GENE_INDEX:
			return gene.getGene().getName();
		default:
			// Columns from index 2 map to patient indices; with three patients, columns 2 to 4
			// give each patient's variant total, and column 5 gives 5-2=3, which is not below
			// getPatients() when that equals the patient count, so the affected-patient count is
			// returned.
			int patientIndex = valueIndex - VARIANTS_INDEX;
			if (patientIndex >= gene.getPatients()) {
				return gene.getAffectedPatients();
			}
			return gene.getVariants(patientIndex);
		}
	}

	@Override
	public AffectedGene getEntry(int index) {
		return genes.get(index);
	}

	@Override
	public String getCellTooltip(int x, int y) {
		if (x == GENE_INDEX) {
			AffectedGene gene = genes.get(y);
			// Genes without interactions get no tooltip rather than an empty string.
			if (gene.getGene().getInteractionsCount() <= 0) {
				return null;
			}
			// Names are joined with "; " after each one, the last included, e.g. "BRCA2; TP53; ".
			String tooltip = "";
			for (Gene geneInteraction : gene.getGene().getInteractions()) {
				tooltip += geneInteraction.getName() + "; ";
			}
			return tooltip;
		}
		return null;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

}
