/*
 * Builds one table row per distinct variant across a group of patients. For each patient, then
 * each alignment, every stored variant either joins an existing row that counts as the same
 * variant or starts a new row. The columns are seven fixed variant columns followed by one column
 * per patient. Fixed cells read from the row's representative variant, with the ID text reused
 * from KnownVariantsModel.getRS. Each patient cell shows that patient's frequency for the row.
 */
package genetics.apps.framework.gui.display.patient;

import genetics.lib.algos.variants.MergedComparedVariant;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Table model builder for public known variants of the patient group
 */
public class MergedKnownVariantsModel extends TableModel<MergedComparedVariant> {
	/**
	 * Header texts, tooltips and preferred widths are parallel arrays of length PAT_BASE plus the
	 * patient count, so they share one column index.
	 */
	private final String[] columns;
	private final String[] tooltips;
	private final int[] width;

	/**
	 * Holds one entry per distinct variant, in the order each was first seen; updateVariants
	 * rebuilds it.
	 */
	private final List<MergedComparedVariant> variants = new ArrayList<MergedComparedVariant>();

	private final KnownVariants knownVariants;
	private final String projectId;
	private final List<String> patientIds;
	private final static int CHR = 0;
	private final static int GENOMIC = 1;
	private final static int CODING = 2;
	private final static int GENE = 3;
	private final static int TYPE = 4;
	private final static int RS = 5;
	private final static int MAF = 6;
	/**
	 * Column PAT_BASE + i shows patientIds.get(i); with three patients the arrays have ten slots
	 * and the patient columns are 7, 8 and 9.
	 */
	private final static int PAT_BASE = 7;

	/**
	 * Constructor
	 * 
	 * @param variants
	 *            known variants resource
	 * @param patientIds
	 *            ids to use
	 * @param patientNames
	 *            patient names used as column headers
	 */
	public MergedKnownVariantsModel(final KnownVariants variants, final String projectId, final List<String> patientIds, final List<String> patientNames) {
		this.projectId = projectId;
		this.patientIds = patientIds;
		knownVariants = variants;
		// The arrays are sized from patientIds but filled from patientNames, so both lists must
		// have the same size and order; a longer name list would run past the arrays.
		columns = new String[PAT_BASE + patientIds.size()];
		tooltips = new String[columns.length];
		width = new int[columns.length];

		columns[CHR] = "Chr";
		tooltips[CHR] = "Chromosome";
		width[CHR] = 10;
		columns[GENOMIC] = "Genomic";
		tooltips[GENOMIC] = "Genomic HGVS name";
		width[GENOMIC] = 35;
		columns[CODING] = "Coding";
		tooltips[CODING] = "Coding HGVS name";
		width[CODING] = 30;
		columns[GENE] = "Gene";
		tooltips[GENE] = "Affected genes";
		width[GENE] = 30;
		columns[TYPE] = "Type";
		tooltips[TYPE] = "Variant type";
		width[TYPE] = 30;
		columns[RS] = "ID";
		tooltips[RS] = "Variant ID";
		width[RS] = 30;
		columns[MAF] = "MAF";
		tooltips[MAF] = "Minor allele frequency";
		width[MAF] = 20;

		// The post-increment in the header assignment moves to the next slot only after the
		// tooltip and width for the current slot are set.
		int index = PAT_BASE;
		for (final String patientName : patientNames) {
			tooltips[index] = patientName;
			width[index] = 20;
			columns[index++] = patientName;
		}
		// Rows are built here, so the model is already full when a table is created from it.
		updateVariants();
	}

	/**
	 * Update variants for the current set of patients
	 */
	public void updateVariants() {
		// Clearing first keeps repeated calls from adding the same rows twice.
		variants.clear();
		for (final String patientId : patientIds) {
			final List<String> alignmentIds = knownVariants.getAlignments(projectId, patientId);
			for (final String alignmentId : alignmentIds) {
				final List<VariantStored> list = knownVariants.getVariants(projectId, patientId, alignmentId);

				for (final VariantStored variant : list) {
					// A linear search over the rows built so far, so the total work grows with
					// rows times stored variants.
					MergedComparedVariant var = findVariant(variant);
					if (var == null) {
						var = new MergedComparedVariant();
						variants.add(var);
					}
					// Every stored variant, including the one that created the row, is added with
					// its project, patient and alignment, which lets getFrequency later answer per
					// patient.
					var.addVariant(variant, projectId, patientId, alignmentId);

				}
			}
		}

	}

	/**
	 * Returns the first row whose isSameVariant accepts the variant, or null when none does.
	 */
	private MergedComparedVariant findVariant(final VariantStored variant) {
		for (final MergedComparedVariant candidate : variants) {
			if (candidate.isSameVariant(variant)) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return columns;
	}

	@Override
	protected String[] getToolTips() {
		return tooltips;
	}

	@Override
	public int[] getPreferedSizes() {
		return width;
	}

	@Override
	public int getRowCount() {
		return variants.size();
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		switch (columnIndex) {
		case CHR:
			return Chromosome.class;
		case GENOMIC:
		case CODING:
		case GENE:
		case TYPE:
		case RS:
			return String.class;
		case MAF:
			return Double.class;
		default:
			// The default also covers the patient columns, whose values are strings.
			return String.class;
		}
	}

	@Override
	public Object getValueAt(final int y, final int x) {
		final MergedComparedVariant variant = variants.get(y);
		switch (x) {
		case CHR:
			return variant.getVariant().getChromosome();
		case GENOMIC:
			return variant.getVariant().getGenomicHGVS();
		case CODING:
			return variant.getVariant().getCodingHGVS();
		case GENE:
			return variant.getVariant().getGene();
		case TYPE:
			// A null type gives the text "Mixed", and getRowColor returns no colour for the same
			// rows.
			final VariantGensearch.MarkedType type = variant.getType();
			if (type != null) {
				return type.name;
			}
			return "Mixed";
		case RS:
			return KnownVariantsModel.getRS(knownVariants, variant.getVariant());
		case MAF:
			return variant.getMAF();
		default:
			// Maps the column back to a patient; with PAT_BASE 7, column 8 reads
			// patientIds.get(1).
			if (x >= PAT_BASE) {
				final int patientIndex = x - PAT_BASE;
				final String patientID = patientIds.get(patientIndex);
				final double frequency = variant.getFrequency(patientID);
				// A negative frequency is shown as an empty cell instead of a formatted number.
				if (frequency < 0) {
					return "";
				}
				return Utils.probabilityString(frequency);
			}
		}
		return null;
	}

	@Override
	public String getDisplayedText(final int x, final int y, final String original, final Object value) {
		// Only the shown text is blanked for a negative MAF; the cell value stays the Double.
		if (x == MAF) {
			if (((Double) value) < 0) {
				return "";
			}
		}
		return original;
	}

	@Override
	public Color getRowColor(final int y) {
		final MergedComparedVariant variant = variants.get(y);
		final VariantGensearch.MarkedType type = variant.getType();
		if (type != null) {
			return type.color;
		} else {
			return null;
		}
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public String getCellTooltip(final int x, final int y) {
		if (x == RS) {
			// The ID tooltip lists the local variants found for the row's representative variant.
			final VariantStored variant = variants.get(y).getVariant();
			final List<VariantStored> localVariants = VariantTools.getLocalVariantsFor(knownVariants, variant);
			return VariantCellRendererUtils.getKnownTooltip(localVariants);
		} else if (x == CODING || x == GENOMIC) {
			// The Genomic and Coding columns share one HTML tooltip that shows the genomic, coding
			// and protein HGVS names together.
			String tooltip = "<html>";
			final VariantStored variant = variants.get(y).getVariant();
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
