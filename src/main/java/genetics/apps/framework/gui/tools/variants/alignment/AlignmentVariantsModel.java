package genetics.apps.framework.gui.tools.variants.alignment;

import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.Variants;
import genetics.lib.gui.HtmlTools;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.Variant;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model with variants from all alignments for a sample
 *
 */
public class AlignmentVariantsModel extends AbstractTableModel
{
	/**
	 * Table rows are all groups laid end to end in array order; row indexes map to a group and an
	 * offset by walking this array.
	 */
	private final Variants[] variants;
	private final int variantCount;
	private final KnownVariants localVariants;

	///Names of the columns in the table
	private final String[] colums = new String[] {"Chr", "Pos",    "Var",  "Quality", "Frequency", "Coverage", "Reads (Var)", "Var balance",
		"Pos balance", "Genes", "Type", "Known", "Prediction", "MAF", "Pertinence"};
	//Recommended default sizes for the columns
	private final int[] preferedSizes = new int[] {10,    20,      15,     18,        18,          20,           20,          20,                  20,          25,      35,     25,      20,      15,    15};
	///Tooltips for the columns
	private final String[] tooltips = new String[] {"On which chromosome this variant is", "At what position in the chromosome the variant can be found", "Variant shortname in the forward direction (+)", "Average quality of the bases supporting this variant", "Frequency of appearance", "Amount of reads mapped at this position", "Amount of reads supporting this variant", "Forward/backward balance of reads supporting the variant, 100% is the best value", "Forward/backward balance of all reads at this position, 100% is the best value", "Number of genes affected", "Predicted type", "Information about the known status", "Consequence prediction", "Minor allele frequency, frequency at which this variant can be found in the 1000 genomes project", "A score based on the likelyhood of this variant to be responsible for the patients phenotype(s)"};

	/** The index of the {@link Chromosome} column. */
	public static final int CHR_INDEX = 0;
	/** The index of the position column. */
	public static final int POS_INDEX = 1;
	/** The index of the name (HGVS) column. */
	public static final int NAME_INDEX = 2;
	/** The index of the quality column. */
	public static final int QUALITY_INDEX = 3;
	/** The index of the frequency column. */
	public static final int FREQUENCY_INDEX = 4;
	/** The index of the coverage column. */
	public static final int COVERAGE_INDEX = 5;
	/** The index of the reads column. */
	public static final int READS_INDEX = 6;
	/** The index of the balance column. */
	public static final int BALANCE_INDEX = 7;
	/** The index of the position-balance column. */
	public static final int POSITION_BALANCE_INDEX = 8;
	/** The index of the genes column. */
	public static final int GENES_INDEX = 9;
	/** The index of the type column. */
	public static final int TYPE_INDEX = 10;
	/** The index of the known column. */
	public static final int KNOWN_INDEX = 11;
	/** The index of the prediction column. */
	public static final int PREDICTION_INDEX = 12;
	/** The index of the Minor Allele Frequency column. */
	public static final int MAF_INDEX = 13;
	/** The index of the score column. */
	public static final int WOLF_SCORE = 14;

	/**
	 * Formats with up to five fraction digits, with no trailing zeros and no grouping, e.g.
	 * 0.0123456 becomes "0.01235" and 0.25 stays "0.25".
	 */
	private final NumberFormat formatter = new DecimalFormat("###.#####");

	public AlignmentVariantsModel(final Variants[] variants, final KnownVariants localVariants)
	{
		this.variants = variants;
		this.localVariants = localVariants;
		// The row count is the sum of the group counts. A null group adds nothing, and a null
		// array gives zero rows.
		int count = 0;
		if(variants != null)
		{
			for(final Variants variants_ : variants)
			{
				if(variants_ != null)
				{
					count += variants_.getCount();
				}
			}
		}
		variantCount = count;
		// Slot 11 is KNOWN_INDEX. Its plain tooltip is replaced by the HTML legend of marked
		// types.
		tooltips[KNOWN_INDEX] = getKnownTooltip();
	}

	/**
	 *
	 * @return A tooltip to be used for the Known column in this table
	 */
	public static String getKnownTooltip()
	{
		String tooltip = "<html>";
		tooltip += "Information about the known status<br><br>";
		// The legend follows the enum declaration order. Each type except NotMarked gets a
		// coloured square, its name and its key binding.
		for(final VariantGensearch.MarkedType type : VariantGensearch.MarkedType.values())
		{
			if(type != VariantGensearch.MarkedType.NotMarked)
			{
				tooltip += HtmlTools.createHtmlColoredText("&#x25A0;", type.color) + " " + type.name + " <u><i>" + type.keyBinding + "</i></u><br>";
			}
		}
		tooltip += "</html>";
		return tooltip;
	}

	/**
	 * @return The titel that should be used in the table header
	 */
	public String[] getColumnNames()
	{
		return colums;
	}
	/**
	 * @return The tooltip that should be used in the table header
	 */
	public String[] getToolTips()
	{
		return tooltips;
	}
	/**
	 * @return The recommended default size for the columns
	 */
	public int[] getPreferedSizes()
	{
		return preferedSizes;
	}
	@Override
	public int getColumnCount()
	{
		return colums.length;
	}

	@Override
	public int getRowCount()
	{
		return variantCount;
	}
	@Override
	public Class<?> getColumnClass(final int columnIndex)
	{
		// These classes must match what getValueAt returns for the same column. MAF is declared
		// String because it is returned as formatted text, so it sorts as text.
		switch(columnIndex)
		{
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
			case WOLF_SCORE:
				return Float.class;
			default:
				return null;
		}
	}
	@Override
	public Object getValueAt(final int varIndex, final int valueIndex)
	{
		final int variantsGroupIndex = getVariantsGroup(varIndex);
		final int variantIndexInGroup = getVariantsIndexInsideGroup(varIndex);
		final Variants group = variants[variantsGroupIndex];
		switch(valueIndex)
		{
			case CHR_INDEX:
				return group.getChromosome();
			case POS_INDEX:
				// The displayed position is the stored position plus one, e.g. a stored 99 shows
				// as 100.
				return group.getAll().get(variantIndexInGroup).getPosition() + 1;
			case NAME_INDEX:
				return HGVSDNA.getSimpleVariantName((Variant)group.getAll().get(variantIndexInGroup));
			case QUALITY_INDEX:
				return group.getAll().get(variantIndexInGroup).getQuality();
			case FREQUENCY_INDEX:
				return group.getAll().get(variantIndexInGroup).getFrequency();
			case COVERAGE_INDEX:
				return group.getAll().get(variantIndexInGroup).getCoverage(0);
			case READS_INDEX:
				return group.getAll().get(variantIndexInGroup).getReads(0);
			case BALANCE_INDEX:
				return group.getAll().get(variantIndexInGroup).getBalance();
			case POSITION_BALANCE_INDEX:
				return group.getAll().get(variantIndexInGroup).getPositionBalance();
			case GENES_INDEX:
				final VariantGensearch variant = group.getAll().get(variantIndexInGroup);
				String genes = "";
				// Gene names are joined by single spaces with no trailing space. A variant without
				// genes gives an empty string.
				for(int i = 0; i < variant.getGenesCount(); i++)
				{
					genes += variant.getGene(i).getName();
					if(i != variant.getGenesCount() - 1)
					{
						genes += " ";
					}
				}
				return genes;
			case TYPE_INDEX:
				return group.getAll().get(variantIndexInGroup).getWorstConsequence();
			case KNOWN_INDEX:
				return VariantTools.getIsVariantKnownString(group.getAll().get(variantIndexInGroup), localVariants);
			case PREDICTION_INDEX:
				final VariantGensearch var = group.getAll().get(variantIndexInGroup);
				return var.getPredictionName();
			case MAF_INDEX:
				final double maf = group.getAll().get(variantIndexInGroup).getPopulationFrequency();
				// A negative MAF is never shown as a number. Negative infinity shows as blank, and
				// any other negative value shows as "?".
				if(maf < 0)
				{
					if(maf == Double.NEGATIVE_INFINITY)
					{
						return "";
					}
					else
					{
						return "?";
					}
				}
				return formatter.format(maf);
			case WOLF_SCORE:
				return group.getAll().get(variantIndexInGroup).getScore();
			default:
				return null;
		}
	}
	/**
	 * Gives the group index for the given index in the total table model.
	 *
	 * @param variantIndex Index in the total table
	 * @return The index of the Variants list that belongs to the variant with given index
	 */
	public int getVariantsGroup(int variantIndex)
	{
		// Subtracts each group's count until the index goes negative. With counts [3, 5], index 4
		// gives 4-3=1, then 1-5=-4, so the result is group 1. An index at or past the total
		// returns -1.
		for(int i = 0; i < variants.length; i++)
		{
			variantIndex -= variants[i] == null ? 0 : variants[i].getCount();
			if(variantIndex < 0)
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * Gives the index inside the corresponding Variants object for the given total table index.
	 *
	 * @param variantIndex Index in the total table
	 * @return The index of the variant in the Variants list
	 */
	public int getVariantsIndexInsideGroup(int variantIndex)
	{
		// This uses the same walk as getVariantsGroup, then adds back the count of the group that
		// was hit. With counts [3, 5], index 4 gives -4+5=1. Past the total, it returns the index
		// minus the total.
		for(int i = 0; i < variants.length; i++)
		{
			variantIndex -= variants[i] == null ? 0 : variants[i].getCount();
			if(variantIndex < 0)
			{
				return variantIndex + variants[i].getCount();
			}
		}
		return variantIndex;
	}
	/**
	 * Get the variant at row# variantIndex
	 *
	 * @param variantIndex
	 * @return The variant
	 */
	public VariantGensearch getVariant(final int variantIndex)
	{
		// Both helpers walk the groups from the start, so each lookup costs time proportional to
		// the number of groups.
		final int variantsGroupIndex = getVariantsGroup(variantIndex);
		final int variantIndexInGroup = getVariantsIndexInsideGroup(variantIndex);
		final Variants group = variants[variantsGroupIndex];
		return group.getAll().get(variantIndexInGroup);
	}
	/**
	 * Get the Variants list/object at row# variantsGroupIndex out of all grouped variants
	 *
	 * @param variantsGroupIndex
	 * @return The Variants object that is listed at row# variantsGroupIndex
	 */
	public Variants getGroup(final int variantsGroupIndex)
	{
		return variants[variantsGroupIndex];
	}
	/**
	 *
	 * @param variantsGroupIndex
	 * @return The chromosome found at the gien row# variantsGroupIndex of the grouped variants
	 */
	public Chromosome getGroupChromosome(final int variantsGroupIndex)
	{
		return variants[variantsGroupIndex].getChromosome();
	}
	/**
	 *
	 * @return The amount of variant groups, each group is for one chromosome
	 */
	public int getGroups()
	{
		return variants.length;
	}
	/**
	 *
	 * @param variant
	 * @return The grouped/total list index for the given variant; if not found -1
	 */
	public int getVariantIndex(final VariantGensearch variant)
	{
		// This is a linear search by equals over model rows, and each getVariant call also walks
		// the groups. The result is a model index, not a view index.
		for(int i = 0; i < getRowCount(); i++)
		{
			final VariantGensearch temp = getVariant(i);
			if(temp.equals(variant))
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * This method creates and returns a new List instance out of all groups.
	 *
	 * @return A List with all variants from all rows after each other (from row#0 to last row)
	 */
	public List<VariantGensearch> getAllVariants()
	{
		// The list follows model row order, and any sorting in the table view is ignored.
		final List<VariantGensearch> variantsList = new ArrayList<>();
		for(final Variants list : variants)
		{
			if(list != null)
			{
				variantsList.addAll(list.getAll());
			}
		}
		return variantsList;
	}
}
