/*
 * Presents a list of variants as a fourteen-column table, one row per variant. The JTable calls
 * getRowCount and getValueAt, which read each cell from the variant on demand. The name and known
 * columns also depend on the reverse flag and the known variants source, set through their
 * setters. setVariants must be called before the table queries the model, and it replaces the
 * whole list. The frequency column is coloured by a percentage-based colour.
 */
package genetics.lib.gui.variants.list;

import genetics.lib.data.variants.KnownVariants;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.util.List;

/**
 * Combines a list of variants and converts them into a table
 *
 */
public class VariantsModel extends TableModel<VariantGensearch> {

	/**
	 * COLUMNS, PREFERED_SIZES and TOOLTIPS are parallel arrays of fourteen entries each, and
	 * position i in all three describes column i.
	 */
	public static final String[] COLUMNS = new String[]{"Chr", "Pos", "Var", "Quality", "Frequency", "Coverage", "Reads (Var)", "Var balance", "Pos balance", "Genes", "Type", "Known", "Prediction", "MAF"};
	public static final int[] PREFERED_SIZES = new int[]{10, 20, 15, 18, 18, 20, 20, 20, 20, 25, 35, 25, 20, 15};
	public static final String[] TOOLTIPS = new String[]{
		"On which chromosome this variant is",
		"At what position in the chromosome the variant can be found",
		"Variant shortname in the forward direction (+)",
		"Average quality of the bases supporting this variant",
		"Frequency of appearance",
		"Amount of reads mapped at this position",
		"Amount of reads supporting this variant",
		"Forward/backward balance of reads supporting the variant, 100% is the best value",
		"Forward/backward balance of all reads at this position, 100% is the best value",
		"Number of genes affected",
		"Predicted type",
		"Information about the known status",
		"Consequence prediction",
		"Minor allele frequency, frequency at which this variant can be found in the 1000 genomes project"
	};
	/**
	 * These indexes must match the order of COLUMNS, because getColumnClass, getValueAt and the
	 * colouring switches use them to pick a column.
	 */
	public static final int CHR_INDEX = 0;
	public static final int POS_INDEX = 1;
	public static final int NAME_INDEX = 2;
	public static final int QUALITY_INDEX = 3;
	public static final int FREQUENCY_INDEX = 4;
	public static final int COVERAGE_INDEX = 5;
	public static final int READS_INDEX = 6;
	public static final int BALANCE_INDEX = 7;
	public static final int POSITION_BALANCE_INDEX = 8;
	public static final int GENES_INDEX = 9;
	public static final int TYPE_INDEX = 10;
	public static final int KNOWN_INDEX = 11;
	public static final int PREDICTION_INDEX = 12;
	public static final int MAF_INDEX = 13;
	// The data to show
	private List<VariantGensearch> variants;
	/**
	 * Passed as-is to VariantTools when the known column is read, so it takes effect on the next
	 * redraw.
	 */
	private KnownVariants knownVariants;
	// Is the gene displayed as reverse, only applied to the name not the position
	private boolean reverse = false;

	/**
	 * Set the current variants list
	 *
	 * @param variants new list
	 */
	public void setVariants(List<VariantGensearch> variants) {
		// The list is held by reference, not copied, and the event makes the table re-read every
		// row.
		this.variants = variants;
		fireTableDataChanged();
	}

	/**
	 * Is the strand negative
	 *
	 * @param reverse true if the strand is negative and the variant name should
	 * be converted
	 */
	public void setReverse(boolean reverse) {
		// Only the name column reads this flag, each time its cell is requested. No table event is
		// fired here.
		this.reverse = reverse;
	}

	/**
	 * Set the known variants that will be used for checking if the variant is
	 * known
	 *
	 * @param knownVariants known variants source
	 */
	public void setKnownVariants(KnownVariants knownVariants) {
		this.knownVariants = knownVariants;
	}

	@Override
	public int getRowCount() {
		// Throws if setVariants has not been called yet, since variants starts out null.
		return variants.size();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The JTable uses these classes to choose renderers and sorting, so each one must match
		// the type getValueAt returns for that column.
		switch (columnIndex) {
			case CHR_INDEX:
				return Chromosome.class;
			case POS_INDEX:
				return Integer.class;
			case NAME_INDEX:
				return String.class;
			case QUALITY_INDEX:
				return Double.class;
			case FREQUENCY_INDEX:
				return Double.class;
			case COVERAGE_INDEX:
				return Integer.class;
			case READS_INDEX:
				return Integer.class;
			case BALANCE_INDEX:
				return Double.class;
			case POSITION_BALANCE_INDEX:
				return Double.class;
			case GENES_INDEX:
				return String.class;
			case TYPE_INDEX:
				return String.class;
			case KNOWN_INDEX:
				return String.class;
			case PREDICTION_INDEX:
				return String.class;
			case MAF_INDEX:
				return String.class;
			default:
				return null;
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		VariantGensearch variant = variants.get(rowIndex);

		switch (columnIndex) {
			case CHR_INDEX:
				return variant.getChromosome();
			case POS_INDEX:
				// Positions are stored 0-based and shown 1-based, so a stored 99 is displayed as
				// 100.
				return variant.getPosition() + 1;
			case NAME_INDEX:
				return HGVSDNA.getSimpleVariantName(variant, reverse);
			case QUALITY_INDEX:
				return variant.getQuality();
			case FREQUENCY_INDEX:
				return variant.getFrequency();
			case COVERAGE_INDEX:
				// Coverage and reads are both taken from index 0 of the variant.
				return variant.getCoverage(0);
			case READS_INDEX:
				return variant.getReads(0);
			case BALANCE_INDEX:
				return variant.getBalance();
			case POSITION_BALANCE_INDEX:
				return variant.getPositionBalance();
			case GENES_INDEX:
				// Gene names are joined with single spaces and no trailing space, for example "A B
				// C". A variant with no genes gives an empty string.
				String genes = "";
				for (int i = 0; i < variant.getGenesCount(); i++) {
					genes += variant.getGene(i).getName();
					if (i != variant.getGenesCount() - 1) {
						genes += " ";
					}
				}
				return genes;
			case TYPE_INDEX:
				return variant.getWorstConsequence();
			case KNOWN_INDEX:
				return VariantTools.getIsVariantKnownString(variant, knownVariants);
			case PREDICTION_INDEX:
				return variant.getPredictionName();
			case MAF_INDEX:
				return variant.getPopulationFrequency();

			default:
				return null;
		}
	}

	@Override
	public String[] getColumnNames() {
		return COLUMNS;
	}

	@Override
	public String[] getToolTips() {
		return TOOLTIPS;
	}

	@Override
	public int[] getPreferedSizes() {
		return PREFERED_SIZES;
	}

	@Override
	public Color getRowColor(int y) {
		return null;
	}

	@Override
	public boolean isCellPercentage(int x, int y) {
		// These three columns are flagged as percentages, matching the Double columns whose
		// tooltips describe frequencies or balances.
		return x == FREQUENCY_INDEX || x == BALANCE_INDEX || x == POSITION_BALANCE_INDEX;
	}

	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		return original;
	}

	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		switch (x) {
			case FREQUENCY_INDEX:
				// The cast relies on the frequency column holding a Double, as getColumnClass
				// declares.
				return getPercentageColor((Double) value);
		}
		return null;
	}

	/**
	 * Get a color for a generic percentage variable
	 *
	 * @param value percenage to display
	 * @return color
	 */
	public static Color getPercentageColor(double value) {
		// The percentage is inverted and scaled to 0..250, so 1.0 gives 0, 0.5 gives 125 and 0.0
		// gives 250.
		return Colors.getQualityColor(Color.red, Color.green, (int) ((1 - value) * 250), 250, 255);
	}
}
