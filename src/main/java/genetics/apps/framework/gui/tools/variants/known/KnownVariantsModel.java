/*
 * Read-only Swing table model listing merged known variants, one row per MergedVariant built from
 * a KnownVariants store by KnownVariantsDetector. The list is empty until reloadList runs, so the
 * table shows no rows before the first reload. Each column index constant selects a branch in
 * getColumnClass, getValueAt and getCellTooltip. Cells show short summaries such as counts,
 * "Multiple" or "Mixed", while tooltips list the full details. deleteVariant changes only the
 * store and leaves the displayed list alone, so a reloadList call is needed to drop the row.
 */
package genetics.apps.framework.gui.tools.variants.known;

import genetics.apps.framework.data.external.variant.KnownVariantsDetector;
import genetics.apps.framework.data.external.variant.MergedVariant;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.Icons;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Pair;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.Consequence;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.table.TableCellEditor;

public class KnownVariantsModel extends TableModel<MergedVariant> {

	/** Columns definitions */
	private final String[] colums = { "Validated", "Version", "Chr", "Gene", "HGVS", "Coding", "Phenotype", "Type", "Classification", "Date", "Project", "Patient" };
	
	/** Prefered size of each column */
	private final int[] preferedSizes= { 10, 10, 10, 80, 80, 100, 80, 80, 40, 80, 80, 80 };
	/** Tooltips explanation for columns if different from name */
	private final String[] tooltips = null;
	
	/** Current list of root variants */
	private final KnownVariants variants;
	/** Merged list of variants from all available alignments */
	private List<MergedVariant> list = new ArrayList<MergedVariant>();

	/** Index for filter */
	public static final int VALIDATED = 0;
	/** Index for Version */
	public static final int VERSION = 1;
	/** Index for Chromosome */
	public static final int CHR = 2;
	/** Index for Gene */
	public static final int GENE = 3;
	/** Index for Name */
	public static final int HGVS = 4;
	/** Index for HGVS_Gene */
	public static final int HGVS_GENE = 5;
	/** Index for Pheno */
	public static final int PHENO = 6;
	/** Index for Consequence */
	public static final int CONSEQUENCE = 7;
	/** Index for Type in list */
	public static final int TYPE = 8;
	/** Index for Date */
	public static final int DATE = 9;
	/** Index for Project */
	public static final int PROJECT = 10;
	/** Index for Patient */
	public static final int PATIENTS = 11;

	/** Create model for given entity
	 * @param variants Entity used for loading and storing list
	 */
	public KnownVariantsModel(KnownVariants variants) {
		this.variants = variants;
	}

	/** Remove a stored occurrence of a variant
	 * 
	 * @param index		Index of the variant in table
	 * @param subIndex	Index of the occurrence within the merged variant
	 */
	public void deleteVariant(int index, int subIndex) {
		// index is the table row and subIndex picks one occurrence inside it. The triplet holds
		// the project, patient and alignment ids, in that order.
		MergedVariant variant = list.get(index);
		Triplet<String, String, String> variantIndex = variant.getIndex(subIndex);
		String projectId = variantIndex.first;
		String patiendId = variantIndex.second;
		String alignmentId = variantIndex.third;
		// Removes the variant only from the single alignment of that occurrence. Other occurrences
		// of the merged variant stay stored.
		variants.removeVariants(projectId, patiendId, new String[]{alignmentId}, new VariantStored[]{variant.getVariant()});
	}

	/** Reload list of variants */
	public final void reloadList() {
		// Firing the change makes the table query the row count and values again for the new list.
		list = KnownVariantsDetector.loadData(variants);
		fireTableDataChanged();
	}

	@Override
	public String[] getColumnNames() {
		return colums;
	}

	@Override
	public int[] getPreferedSizes() {
		return preferedSizes;
	}
	
	@Override
	public int getColumnCount() {
		return colums.length;
	}

	@Override
	public int getRowCount() {
		return list.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case VALIDATED:
			return ImageIcon.class;
        case GENE:
		case VERSION:
		case CHR:
        case HGVS:
        case HGVS_GENE:
        case PHENO:
		case TYPE:
		case PROJECT:
		case PATIENTS:
            return String.class;
		case CONSEQUENCE:
			return Consequence.class;
		case DATE:
			// The raw save time is returned as a Long so it sorts numerically. getDisplayedText
			// turns it into a date string.
			return Long.class;
        }
		// Fallback for any index outside the defined columns.
		return String.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MergedVariant variant = list.get(rowIndex);
		switch (columnIndex) {
		case VALIDATED:
			// Any state other than Validated or Rejected gives null, which leaves the cell empty.
			if (variant.getValidationState() == ValidationState.Validated) {
				return Icons.getYes();
			} else if (variant.getValidationState() == ValidationState.Rejected) {
				return Icons.getNo();
			} else {
				return null;
			}
		case GENE:
			return variant.getGene();
		case VERSION:
			return variant.getReferenceVersion();
		case CHR:
			return variant.getChromosome();
		case HGVS:
			return variant.getName();
		case HGVS_GENE:
			return variant.getCodingHGVS();
		case PHENO:{
				String pheno = "";
				// Phenotypes are compared ignoring case and outer spaces. For example, "Epilepsy"
				// and " epilepsy" normalize to one entry, so the first raw phenotype is shown
				// instead of "Multiple".
				if (variant.getPhenotypes().size()>1) {
					Set<String> normalized = new HashSet<>();
					for (String phenotype: variant.getPhenotypes()) {
						normalized.add(phenotype.toLowerCase().trim());
					}
					if (normalized.size()>1) {
						return "Multiple";
					} else {
						return variant.getPhenotypes().get(0);
					}
				} else {
					// With zero phenotypes this yields "", and with one it yields that phenotype.
					for (String phenotype: variant.getPhenotypes()) {
						pheno += phenotype;
					}
				}
				return pheno;
			}
		case CONSEQUENCE: {
			return variant.getVariant().getWorstConsequence();
		}
		case TYPE:
			// An unmarked type with one occurrence reads "Undefined". With two or more occurrences
			// it reads "Mixed", and the tooltip breaks the types down.
			if (variant.getType() == VariantGensearch.MarkedType.NotMarked) {
				if (variant.getSize() == 1) {
					return "Undefined";
				} else {
					return "Mixed";
				}
			} else {
				return variant.getType().toString();
			}
		case DATE:
			return variant.getVariant().getSaveTime();
		case PROJECT:
			// With more than one project the cell shows the count as text, for example "3".
			// Otherwise it shows the first project's name.
			if (variant.getProjects()>1) {
				return ""+variant.getProjects();
			} else {
				return variant.getProjectName(0);
			}
		case PATIENTS:
			if (variant.getPatients().size()==1) {
				String firstName = variant.getPatients().get(0);
				// A single name that is empty or starts with "¶" is not shown; the cell reads "1"
				// instead.
				if (firstName.isEmpty() || firstName.startsWith("¶")) {
					return "1";
				} else {
					return firstName;
				}
			} else if (variant.getPatients().size()==0) {
				// With no patient names, the stored variant's count is used. For example, 1 gives
				// "1 Patient" and 4 gives "4 Patients".
				int count = variant.getVariant().getCount();
				return count+(count==1?" Patient":" Patients");
			} else {
				return ""+variant.getPatients().size();
			}
		}
		return null;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public TableCellEditor getCellEditor(int column) {
		return null;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}
	
	/** Gets variant on specified row
	 * @param index	Index of the row
	 * @return		Variant data
	 */
	public MergedVariant getVariantAt(int index) {
		return list.get(index);
	}
	
	@Override
	public String getCellTooltip(int x, int y) {
		// Stays null for columns without a case, so those cells get no tooltip.
		String tooltip = null;
		MergedVariant variant = list.get(y);
		switch (x) {
		case PHENO:
			if (variant.getPhenotypes().size()!=0) {
				tooltip = "<html>";
				for (String phenotype: variant.getPhenotypes()) {
					tooltip += phenotype+"<br>";
				}
				tooltip += "</html>";
			}
			break;
		case TYPE:
			if (variant.getType() == VariantGensearch.MarkedType.NotMarked) {
				// Counts how often each marked type occurs. Two of one type and one of another
				// give two lines, "name(2)" and "name(1)", in HashMap order, which is not fixed.
				Map<VariantGensearch.MarkedType, Integer> types = new HashMap<>();
				for (VariantGensearch.MarkedType type: variant.getTypes()) {
					Integer counter = types.get(type);
					if (counter == null) {
						counter = 0;
					}
					types.put(type, new Integer(counter.intValue()+1));
				}
				tooltip = "<html>";
				for (VariantGensearch.MarkedType type: types.keySet()) {
					tooltip += type.name+"("+types.get(type)+")<br>";
				}
				tooltip += "</html>";
			}
			break;
		case DATE:
			tooltip = "<html>";
			// Each reporter adds its own block. An empty name gives "Reported the " before the
			// date, and a date of zero or less is left out.
			for (Pair<String, Long> report: variant.getReporters()) {
				if (!report.a.isEmpty()) {
					tooltip += "Reported by "+report.a+", ";
				} else {
					tooltip += "Reported the ";
				}
				if (report.b > 0) {
					tooltip += Utils.getMilisecondDate(report.b)+"<br>";
				}
				tooltip += "<br>";
			}
			tooltip += "</html>";
			break;
		case PROJECT:
			if (variant.getProjects()>0) {
				tooltip = "<html>";
				for (int i=0; i<variant.getProjects(); i++) {
					tooltip += variant.getProjectName(i)+"<br>";
				}
				tooltip += "</html>";
			}
			break;
		case PATIENTS:
			if (variant.getPatients().size()>0) {
				tooltip = "<html>";
				Set<String> patients = new HashSet<>();
				for (String patient: variant.getPatients()) {
					// Names that are empty or start with "¶" are skipped. If every name is
					// skipped, the method returns null and no tooltip appears.
					if (patient.isEmpty() || patient.startsWith("¶")) {
					} else {
						patients.add(patient);
					}
				}
				if (patients.size() == 0) {
					return null;
				}
				for (String patient: patients) {
					tooltip += patient+"<br>";
				}
				tooltip += "</html>";
			}
			break;
		}
		return tooltip;
	}

	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		if (x == DATE) {
			if (value != null) {
				// value is the Long save time from getValueAt. Zero or a negative value displays
				// as blank.
				long date = (Long)value;
				if (date>0) {
					return Utils.getMilisecondDate(date);
				} else {
					return "";
				}
			} else {
				return original;
			}
		}
		return original;
	}
	
	@Override
	public Color getRowColor(int y) {
		MergedVariant variant = list.get(y);
		// Rows are tinted with the marked type's color. A null type returns null.
		if (variant.getType() != null) {
			return variant.getType().color;
		} else {
			return null;
		}
	}

	@Override
	protected String[] getToolTips() {
		return tooltips;
	}
}
