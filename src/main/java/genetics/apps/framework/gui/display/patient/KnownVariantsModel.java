package genetics.apps.framework.gui.display.patient;

import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.Icons;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.NumericalString;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Table model used to display known variants
 */
public class KnownVariantsModel extends TableModel<VariantStored> {
	private KnownVariants variants;
	private String projectId;
	private String patientId;
	/**
	 * vars and indexes are parallel lists: indexes.get(i) is the alignment id of vars.get(i). Both
	 * are rebuilt together by reloadVariants, and a table row number indexes both.
	 */
	private List<VariantStored> vars = new ArrayList<>();
	private final List<String> indexes = new ArrayList<>();
	/**
	 * header, tooltips and preferedSizes are indexed by the column constants below and must keep
	 * the same length and order.
	 */
	private final String[] header = new String[] { "V.", "S.", "Chr", "Genomic", "Coding", "Gene", "Type", "ID", "MAF" };
	private final String[] tooltips = new String[]{"Validated", "Sanger files", "Chromosome" , "Genomic coordinates" , "Coding coordinates" , "Gene" ,
												   "Type" , "Public identification" , "Minor allele frequency"};
	private final int[] preferedSizes = new int[]{5, 5, 13, 30, 35, 25, 25, 25, 15};

	/**
	 * Variant validation column index
	 */
	public static final int VALID = 0;

	/**
	 * Sanger file column index
	 */
	public static final int SANGER = 1;

	/**
	 * Chromosome column index
	 */
	public static final int CHR = 2;

	/**
	 * Genomic hgvs column index
	 */
	public static final int GENOMIC = 3;

	/**
	 * Coding hgvs column index
	 */
	public static final int CODING = 4;

	/**
	 * Gene name column index
	 */
	public static final int GENE = 5;

	/**
	 * Mutation type column index
	 */
	public static final int TYPE = 6;

	/**
	 * Public identification column index
	 */
	public static final int RS = 7;

	/**
	 * Minor allele frequency column index
	 */
	public static final int MAF = 8;

	/**
	 * Constructor
	 * 
	 * @param variants
	 *            known variants resource
	 */
	public KnownVariantsModel(final KnownVariants variants) {
		this.variants = variants;

	}

	@Override
	public int[] getPreferedSizes() {
		return preferedSizes;
	}

	@Override
	protected String[] getToolTips() {
		return tooltips;
	}

	/**
	 * @param variants
	 *            known variants resource
	 */
	public void setKnownVariants(final KnownVariants variants) {
		this.variants = variants;
	}

	/**
	 * delete variants related to this patient
	 * 
	 * @param rows
	 *            table rows to delete
	 */
	public void deleteVariants(final int[] rows) {
		// Row data is gathered before removal, since reloadVariants rebuilds both lists and shifts
		// every row index.
		final String[] alnIds = new String[rows.length];
		final VariantStored[] variantsToDelete = new VariantStored[rows.length];
		for (int i = 0; i < rows.length; i++) {
			alnIds[i] = indexes.get(rows[i]);
			variantsToDelete[i] = vars.get(rows[i]);
		}
		variants.removeVariants(projectId, patientId, alnIds, variantsToDelete);
		reloadVariants();
		fireTableDataChanged();
	}

	/**
	 * Set current Model patient
	 * 
	 * @param patientId
	 *            patient ID
	 */
	public void setPatient(final String projectId, final String patientId) {
		this.projectId = projectId;
		this.patientId = patientId;
		reloadVariants();
		fireTableDataChanged();
	}

	/**
	 * Rebuild variant list
	 */
	public void reloadVariants() {
		vars = new ArrayList<>();
		indexes.clear();
		// With no patient set, the table stays empty.
		if (patientId == null || patientId.isEmpty()) {
			// NOOP
		} else {
			// Rows are grouped by alignment, in the order the resource returns alignments and
			// their variants.
			final List<String> alignmentIds = variants.getAlignments(projectId, patientId);
			for (final String alignmentId : alignmentIds) {
				final List<VariantStored> list = variants.getVariants(projectId, patientId, alignmentId);
				for (int i = 0; i < list.size(); i++) {
					vars.add(list.get(i));
					indexes.add(alignmentId);
				}
			}
		}
	}

	@Override
	public String[] getColumnNames() {
		return header;
	}

	/**
	 * @param index
	 *            the variant index in the table
	 * @return the variant corresponding to this index
	 */
	public VariantStored getVariant(final int index) {
		return vars.get(index);
	}

	/**
	 * @param variant
	 *            variant index
	 * @return the corresponding alignment BAM alignment id
	 */
	public String getAlignmentId(final int variant) {
		return indexes.get(variant);
	}

	/**
	 * Change the validation state of the given variants
	 * 
	 * @param index
	 *            the variants table index list
	 * @param newState
	 *            the new validation state for the variants
	 */
	public void changeValidationState(final int index[], final ValidationState newState) {
		// Rows are read before variants.reload() because the row objects come from the previous
		// load. Each one is then looked up in the reloaded resource, and the change is applied to
		// that match before saving.
		final VariantStored[] variantsTemp = new VariantStored[index.length];
		final String[] alignmentIds = new String[index.length];
		for (int i = 0; i < index.length; i++) {
			variantsTemp[i] = vars.get(index[i]);
			alignmentIds[i] = indexes.get(index[i]);
		}
		variants.reload();
		for (int i = 0; i < index.length; i++) {
			variants.getMatchingVariant(projectId, patientId, alignmentIds[i], variantsTemp[i]).setValidated(newState);
		}
		saveChanges();
	}

	/**
	 * Change the mutation type of the given variants
	 * 
	 * @param index
	 *            the variant table index list
	 * @param type
	 *            the new mutation type
	 */
	public void changeType(final int index[], final VariantGensearch.MarkedType type) {
		final VariantStored[] variantsTemp = new VariantStored[index.length];
		final String[] alignmentIds = new String[index.length];
		for (int i = 0; i < index.length; i++) {
			variantsTemp[i] = vars.get(index[i]);
			alignmentIds[i] = indexes.get(index[i]);
		}
		variants.reload();
		for (int i = 0; i < index.length; i++) {
			variants.getMatchingVariant(projectId, patientId, alignmentIds[i], variantsTemp[i]).setType(type);
		}
		saveChanges();
	}

	/**
	 * Add a sanger file to the variant
	 * 
	 * @param index
	 *            variant table index
	 * @param dest
	 *            sanger file path
	 * @param reference
	 *            true if the sanger file is a reference, false if it is a patient
	 *            sample
	 */
	public void addSangerFile(final int index, final String dest, final boolean reference) {
		VariantStored variant = vars.get(index);
		final String alignmentId = indexes.get(index);
		variants.reload();
		variant = variants.getMatchingVariant(projectId, patientId, alignmentId, variant);
		variant.addSangerFile(dest, reference);
		saveChanges();
	}

	/**
	 * Remove the sanger files defined for the given variant
	 * 
	 * @param index
	 *            variant table index
	 */
	public void clearSangerFIles(final int index) {
		VariantStored variant = vars.get(index);
		final String alignmentId = indexes.get(index);
		variants.reload();
		variant = variants.getMatchingVariant(projectId, patientId, alignmentId, variant);
		variant.clearSangerFiles();
		saveChanges();
	}

	/**
	 * Save changed made to the variants to the disk
	 */
	public void saveChanges() {
		// After saving, the rows are rebuilt from the resource and the whole table is refreshed.
		// Row indexes held from before are no longer valid.
		variants.save();
		reloadVariants();
		fireTableDataChanged();
	}

	@Override
	public int getColumnCount() {
		return header.length;
	}

	@Override
	public int getRowCount() {
		return vars.size();
	}

	@Override
	public Object getValueAt(final int y, final int x) {
		final VariantStored variant = vars.get(y);
		switch (x) {
		case VALID:
			// Only Validated and Rejected get an icon; any other state leaves the cell blank.
			if (variant.getValidationState() == ValidationState.Validated) {
				return Icons.getYes();
			} else if (variant.getValidationState() == ValidationState.Rejected) {
				return Icons.getNo();
			} else {
				return null;
			}
		case SANGER:
			// The Sanger icon appears once at least one file is attached.
			return variant.getSangerFiles().size() > 0 ? Icons.getSanger() : null;
		case CHR:
			return new NumericalString(variant.getChromosomeName());

		case GENOMIC:
			return variant.getGenomicHGVS();

		case CODING:
			return variant.getCodingHGVS();
		case GENE:
			// With a transcript, the cell joins gene and transcript with a dash, e.g. "ABC1-T2".
			if (variant.getTranscript().isEmpty()) {
				return variant.getGene();
			} else {
				return variant.getGene() + "-" + variant.getTranscript();
			}
		case TYPE:
			return variant.getType().name;
		case RS:
			return getRS(variants, variant);
		case MAF:
			return variant.getPopulationFrequency();

		}
		return null;
	}

	/**
	 * @param variants
	 *            known variants resource
	 * @param variant
	 *            variant of interest
	 * @return public variant names associated to this variants, combined with local
	 *         ids
	 */
	public static String getRS(final KnownVariants variants, final VariantStored variant) {
		// Builds the ID cell from the stored custom name and a local count that is one less than
		// the size of the local list. With an empty local list the name is returned unchanged and
		// untrimmed.
		String name = variant.getCustomKnownName();
		final List<VariantStored> localVariants = VariantTools.getLocalVariantsFor(variants, variant);
		if (localVariants.size() > 0) {
			final int realCount = localVariants.size() - 1;
			// A missing or bare local marker becomes "Local (n)", or empty when n is 0. For
			// example, 3 local entries give "Local (2)".
			if (name.isEmpty() || name.equals("Local") || name.equals("Locally")) {
				if (realCount > 0) {
					name = "Local (" + realCount + ")";
				} else {
					name = "";
				}

			} else if (name.startsWith("Local")) {
				if (name.contains(";")) {
					if (realCount > 0) {
						// Keeps the text from the separator on. For example, "Local (5);rs12" with
						// 2 others becomes "Local (2);rs12".
						name = "Local (" + realCount + ")" + name.substring(name.indexOf(";"));
					} else {
						final int separatorIndex = name.indexOf(";");
						// Drops the marker only when at least two characters follow the separator,
						// so "Local (1);rs12" becomes "rs12". Shorter tails leave the name as it
						// is.
						if (separatorIndex < name.length() - 2) {
							name = name.substring(separatorIndex + 1);
						}
					}
				} else {
					if (realCount > 0) {
						name = "Local (" + realCount + ")";
					} else {
						final int parentIndex = name.indexOf(")");
						// Keeps what follows the closing parenthesis only if at least two
						// characters remain, so "Local (1) rs5" becomes "rs5" after the trim
						// below. Otherwise the name is cleared.
						if (parentIndex >= 0 && parentIndex < name.length() - 2) {
							name = name.substring(parentIndex + 1);
						} else {
							name = "";
						}
					}
				}
			} else {
				if (realCount > 0) {
					// A plain public name gets the local count prefixed, e.g. "rs12" becomes
					// "Local (2);rs12".
					name = "Local (" + realCount + ")" + ";" + name;
				}
			}
			name = name.trim();
		}
		return name;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
		case VALID:
		case SANGER:
			return ImageIcon.class;
		case CHR:
			return NumericalString.class;
		case GENOMIC:
		case CODING:
		case GENE:
		case TYPE:
		case RS:
			return String.class;
		case MAF:
			return Double.class;
		default:
			return String.class;
		}
	}

	@Override
	public Color getRowColor(final int y) {
		final VariantStored variant = vars.get(y);
		return variant.getType().color;
	}

	@Override
	public String getDisplayedText(final int x, final int y, final String original, final Object value) {
		// Negative MAF values are displayed as an empty cell.
		if (x == MAF) {
			if (value != null) {
				if (((Double) value) < 0) {
					return "";
				}
			}
		}
		return original;
	}

	@Override
	public String getCellTooltip(final int x, final int y) {
		if (x == RS) {
			final VariantStored variant = vars.get(y);
			final List<VariantStored> localVariants = VariantTools.getLocalVariantsFor(variants, variant);
			return VariantCellRendererUtils.getKnownTooltip(localVariants);
		} else if (x == CODING || x == GENOMIC) {
			String tooltip = "<html>";
			final VariantStored variant = vars.get(y);
			tooltip += "<table>";
			tooltip += "<tr><td><b>Genomic</b>:</td><td>" + variant.getGenomicHGVS() + "</td></tr><br>";
			tooltip += "<tr><td><b>Coding</b>:</td><td>" + variant.getCodingHGVS() + "</td></tr><br>";
			tooltip += "<tr><td><b>Protein</b>:</td><td>" + variant.getProteinHGVS() + "</td></tr><br>";
			tooltip += "</table>";
			tooltip += "</html>";

			return tooltip;
		} else {
			return null;
		}

	}

}
