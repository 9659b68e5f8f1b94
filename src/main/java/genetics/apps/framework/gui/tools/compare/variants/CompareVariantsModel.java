/*
 * Backs the comparison results table: each row is one aggregated variant, and rows are the
 * filtered variants of every comparator laid end to end in list order. getVariant,
 * getAgregatedVariant and getComparatorIndex map a row by subtracting each comparator's count in
 * turn, and the cell, colour and tooltip methods recompute their values from that row on every
 * call. setComparators fires a data change so the table reloads, while setKnownVariants and
 * setRoiGenes only store references read later by the Known and Genes columns. Coverage of -1 and
 * frequency of -1 or less appear as ? in cells, and coverage -1 as Unknown in tooltips.
 */
package genetics.apps.framework.gui.tools.compare.variants;

import genetics.apps.framework.data.external.compare.variants.AgregatedVariant;
import genetics.apps.framework.data.external.compare.variants.VariantComparator;
import genetics.apps.framework.data.external.compare.variants.VariantComparatorBase;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.gui.tools.variants.alignment.VariantCellRenderer;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CompareVariantsModel extends TableModel<AgregatedVariant> {

	/**
	 * Column names.
	 */
	private static final String[] NAMES = new String[] {"Chr", "Position", "Variant", "Genes", "Min Freq", "Max Freq", "Min Coverage",
			"Max Coverage", "Consequence", "Known", "Prediction", "MAF", "On RoI"};

	/**
	 * Tool tips for columns.
	 */
	private static final String[] TOOLTIPS = new String[] {"Chromosom", "Position", "HGVS Variant name", "Affected genes",
			"Minimum frequency observed", "Maximum frequency observed", "Minimum coverage observed", "Maximum coverage observed",
			"Worst possible consequence found", "Known", "Predicted consequence", "Frequency of the variant in the general population",
			"Variant is on a user defined region of interest",};

	/**
	 * Preferred colummn sizes.
	 */
	private static final int[] SIZE = new int[] {10, 30, 30, 50, 30, 30, 30, 30, 70, 60, 30, 30, 30,};

	/** The list of variants for each compare group. */
	private List<VariantComparator> comparators;

	/** List of genes as specified by user RoIs / by the gene selector */
	private List<Gene> roiGenes = new ArrayList<>();

	/** Known variants. */
	private KnownVariants knownVariants;

	/**
	 * Column indices into NAMES, TOOLTIPS and SIZE; all three arrays hold 13 entries in this
	 * order, so a new column needs an entry at the same index in each.
	 */
	public static final int CHROMOSOME = 0;
	public static final int POSITION = 1;
	public static final int NAME = 2;
	public static final int GENES = 3;
	public static final int FREQ_MIN = 4;
	public static final int FREQ_MAX = 5;
	public static final int COV_MIN = 6;
	public static final int COV_MAX = 7;
	public static final int TYPE = 8;
	public static final int KNOWN = 9;
	public static final int PREDICTION_INDEX = 10;
	public static final int MAF = 11;
	public static final int ROI = 12;

	/**
	 * Up to five decimals with no forced zeros, so 1.234567 shows as 1.23457; used only for the
	 * MAF column.
	 */
	NumberFormat formatter = new DecimalFormat("###.#####");

	/**
	 * Sets the comparators.
	 *
	 * @param comparators the comparators to set
	 */
	public void setComparators(List<VariantComparator> comparators) {
		this.comparators = comparators;
		// A full data change makes the table reread the row count and every cell.
		fireTableDataChanged();
	}

	/**
	 * Sets the local variants.
	 *
	 * @param knownVaritants set the known variants to set
	 */
	public void setKnownVariants(KnownVariants knownVaritants) {
		// Stored without a change event; while it is null the Known column reads Not checked.
		this.knownVariants = knownVaritants;
	}

	@Override
	public int getColumnCount() {
		return NAMES.length;
	}

	@Override
	public int getRowCount() {
		return getResultsSize(comparators);
	}

	/**
	 * Sums size() over the comparators; a null list gives 0 and null entries are skipped, so sizes
	 * 3, null and 5 give 8.
	 */
	public static int getResultsSize(List<? extends VariantComparatorBase> comparators) {
		if (comparators == null) { return 0; }
		int total = 0;
		for (VariantComparatorBase comparator : comparators) {
			if (comparator != null) {
				total += comparator.size();
			}
		}
		return total;
	}

	/**
	 * Walks the comparators, subtracting each filtered list size until the row fits: with filtered
	 * sizes 3 and 5, row 4 becomes index 1 of the second comparator. A row past the total returns
	 * null.
	 */
	public VariantGensearch getVariant(int y) {
		for (int i = 0; i < comparators.size(); i++) {
			int size = comparators.get(i).getFiltered().size();
			if (y < size)
				return comparators.get(i).getFiltered().get(y).getVariant();
			y = y - size;
		}
		return null;
	}

	/**
	 * Same row mapping as getVariant, returning the aggregated entry instead of its variant.
	 */
	public AgregatedVariant getAgregatedVariant(int index) {
		for (int i = 0; i < comparators.size(); i++) {
			int size = comparators.get(i).getFiltered().size();
			if (index < size)
				return comparators.get(i).getFiltered().get(index);
			index = index - size;
		}
		return null;
	}

	/**
	 * Returns the comparator a row falls in, counting with size(); a row beyond the total yields 0
	 * rather than an error.
	 */
	public static int getComparatorIndex(List<? extends VariantComparatorBase> comparators, int index) {
		for (int i = 0; i < comparators.size(); i++) {
			int size = comparators.get(i).size();
			if (index < size)
				return i;
			index = index - size;
		}
		return 0;
	}

	public Chromosome getChromosome(int index) {
		VariantComparator comparator = comparators.get(getComparatorIndex(comparators, index));
		// Taken from the comparator's first alignment, so all rows of one comparator report the
		// same chromosome and that comparator needs at least one alignment.
		return comparator.getAlignments().get(0).getReferenceChromosome();
	}

	@Override
	public Object getValueAt(int y, int x) {
		VariantGensearch var = getVariant(y);
		switch (x) {
			case CHROMOSOME:
				return getChromosome(y);
			case POSITION:
				// The shown position is one more than the stored one, so stored 99 displays as
				// 100.
				return var.getPosition() + 1;
			case NAME:// name
				return HGVSDNA.getSimpleVariantName(var);
			case GENES:
			{
				String genes = "";
				// Names are joined by a comma and space, with no trailing separator.
				for (int i = 0; i < var.getGenesCount(); i++) {
					genes += var.getGene(i).getName();
					if (i != var.getGenesCount() - 1) {
						genes += ", ";
					}
				}
				return genes;
			}
			case FREQ_MIN: {
				AgregatedVariant variant = getAgregatedVariant(y);
				// Starts at Double.MAX_VALUE, so a variant with no entries returns that value; an
				// entry of -1 pulls the minimum to -1, which getDisplayedText shows as ?.
				double freq = Double.MAX_VALUE;
				for (int i = 0; i < variant.getCount(); i++) {
					freq = Math.min(freq, variant.getFrequency(i));
				}
				return freq;
			}
			case FREQ_MAX: {
				AgregatedVariant variant = getAgregatedVariant(y);
				// Starts at 0, so the maximum is never negative.
				double freq = 0;
				for (int i = 0; i < variant.getCount(); i++) {
					freq = Math.max(freq, variant.getFrequency(i));
				}
				return freq;
			}
			case COV_MIN: {
				AgregatedVariant variant = getAgregatedVariant(y);
				// Starts at Integer.MAX_VALUE for the same empty case; a coverage of -1 pulls the
				// minimum to -1, shown as ?.
				int cov = Integer.MAX_VALUE;
				for (int i = 0; i < variant.getCount(); i++) {
					cov = Math.min(cov, variant.getCoverage(i));
				}
				return cov;
			}
			case COV_MAX: {
				AgregatedVariant variant = getAgregatedVariant(y);
				int cov = 0;
				for (int i = 0; i < variant.getCount(); i++) {
					cov = Math.max(cov, variant.getCoverage(i));
				}
				return cov;
			}
			case TYPE://Consequence
			{
				Consequence cons = var.getWorstConsequence();
				if (cons == null) {
					// A missing consequence becomes UNKNOWN, so this column, declared as
					// Consequence, never returns null here.
					cons = new Consequence(VariantTools.ConsequenceType.UNKNOWN, null);
				}
				return cons;
			}
			case KNOWN:// is known
				if (knownVariants == null)
					return "Not checked";
				else
					return VariantTools.getIsVariantKnownString(var, knownVariants);
			case PREDICTION_INDEX: // prediction
				return var.getPredictionName();
			case MAF: //Pop freq
			{
				double maf = var.getPopulationFrequency();
				// A negative population frequency shows as an empty cell.
				if (maf < 0)
					return "";
				return formatter.format(maf);
			}
			case ROI: {
				AgregatedVariant variant = getAgregatedVariant(y);
				if (variant.isOnRoi())
					return "Yes";
				return "No";
			}
		}
		return null;
	}

	@Override
	public Class<?> getColumnClass(int x) {
		// The Integer and Double classes let the table render and sort position, coverage and
		// frequency as numbers; any unlisted column falls back to String.
		switch (x) {
			case CHROMOSOME:
				return Chromosome.class;
			case POSITION:
			case COV_MIN:
			case COV_MAX:
				return Integer.class;
			case FREQ_MIN:
			case FREQ_MAX:
				return Double.class;
			case TYPE:
				return Consequence.class;
			case KNOWN:
			case MAF:
			case ROI:
			case NAME: // name
			case GENES:
			case PREDICTION_INDEX:
				return String.class;
		}
		return String.class;
	}

	@Override
	public String[] getColumnNames() {
		return NAMES;
	}

	@Override
	public int[] getPreferedSizes() {
		// Returns a copy so callers cannot alter the shared static sizes.
		return SIZE.clone();
	}

	@Override
	protected String[] getToolTips() {
		return TOOLTIPS;
	}

	@Override
	public boolean isCellPercentage(int x, int y) {
		switch (x) {
			case FREQ_MIN:
			case FREQ_MAX:
				return true;
		}
		return false;
	}



	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		// The value argument is not used; the minimum or maximum frequency is recomputed the same
		// way as in getValueAt and turned into a colour by VariantCellRenderer.
		if (x == FREQ_MIN || x == FREQ_MAX) {
			AgregatedVariant variant = getAgregatedVariant(y);
			double freq;
			if (x == FREQ_MIN) {
				freq = Double.MAX_VALUE;
				for (int i = 0; i < variant.getCount(); i++) {
					freq = Math.min(freq, variant.getFrequency(i));
				}
			} else {
				freq = 0;
				for (int i = 0; i < variant.getCount(); i++) {
					freq = Math.max(freq, variant.getFrequency(i));
				}
			}
			return VariantCellRenderer.getPercentageColor(freq);
		} else if (x == TYPE) {
			VariantGensearch var = getVariant(y);
			Consequence cons = var.getWorstConsequence();
			Color color = null;
			if (cons != null)
				color = Colors.getQualityColor(Color.green, Color.red, cons.getType().type, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, 255);
			return color;
		} else if (x == PREDICTION_INDEX) {
			VariantGensearch variant = getVariant(y);
			return VariantCellRendererUtils.getPredictionColor(variant, Color.green, Color.red);
		} else if (x == KNOWN) {
			VariantGensearch variant = getVariant(y);
			// Only locally known variants are coloured, using the colour of their worst marked
			// type darkened by factor 0.5.
			if (variant.isLocalyKnown()) {
				VariantGensearch.MarkedType type = VariantTools.getWorstMarkedType(variant, knownVariants);
				return Colors.createDarkerColor(type.color, 0.5);
			}
		}
		return null;
	}

	public List<VariantComparator> getComparators() {
		return comparators;
	}

	@Override
	public String getCellTooltip(int x, int y) {
		VariantGensearch var = getVariant(y);
		String tooltip;
		if (x == PREDICTION_INDEX) {
			// The prediction source name comes from the variant info of the comparator this row
			// belongs to.
			tooltip = VariantCellRendererUtils.getPredictionTooltip(var, comparators.get(getComparatorIndex(comparators, y)).getVariantInfo().getVariantSourceName(var.getIdSource()));
		} else if (x == GENES) {
			// The variant position is passed as both the start and the end of the range.
			tooltip = VariantCellRendererUtils.getGeneTooltip(var.getPosition(), var.getPosition(), var.getGenes(), var.getWorstConsequence());
		} else if (x == KNOWN && var.isLocalyKnown()) {
			List<VariantStored> localVariants = VariantTools.getLocalVariantsFor(knownVariants, var);
			tooltip = VariantCellRendererUtils.getKnownTooltip(localVariants);
		} else {
			tooltip = "<html>";
			if (var.getWorstConsequence() != null) {
				tooltip += VariantTools.getConsequenceDescription(var.getWorstConsequence().getType()) + "<br>";
			}
			tooltip += "<b>Frequency:</b><br>";
			List<ReferenceAlignment> alignments = comparators.get(getComparatorIndex(comparators, y)).getAlignments();
			AgregatedVariant agregatedVariant = getAgregatedVariant(y);
			// Entry i of the aggregated variant is read together with alignment i of the row's
			// comparator, giving one line per alignment with patient and alignment name, frequency
			// and coverage.
			for (int i = 0; i < alignments.size(); i++) {

				ReferenceAlignment alignment = alignments.get(i);
				Patient patient = alignment.getRawAlignment().getRawData().getPatient();
				String coverage = "" + agregatedVariant.getCoverage(i);
				if (agregatedVariant.getCoverage(i) == -1) {
					coverage = "Unknown";
				}
				tooltip += patient.getName() + "/" + alignment.getName() + " : <i>" + Utils.probabilityString(agregatedVariant.getFrequency(i))
						+ "</i>, Coverage: <i>" + coverage + "</i><br>";
			}
			tooltip += "</html>";
		}
		return tooltip;
	}

	public void setRoiGenes(List<Gene> genes) {
		// Read by getDisplayedText for the Genes column; no change event is fired here.
		this.roiGenes = genes;

	}

	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		if (x == GENES) {
			VariantGensearch var = getVariant(y);
			String text = "<html>";
			for (int i = 0; i < var.getGenesCount(); i++) {
				Gene gene = var.getGene(i);
				boolean isInsideGene = gene.contains(var.getPosition());
				// Names are bold when the gene is in roiGenes, matched with equals, and italic
				// when the variant position lies outside the gene; both can apply to the same
				// name.
				boolean isRoIGene = roiGenes.contains(gene);
				if (isRoIGene) {
					text += "<b>";
				}
				if (isInsideGene) {
					text += gene.getName();
				} else {
					text += "<i>" + gene.getName() + "</i>";
				}
				if (isRoIGene) {
					text += "</b>";
				}
				if (i < var.getGenesCount() - 1) {
					text += " ";
				}
			}
			text += "</html>";
			return text;
		} else if (x == COV_MAX || x == COV_MIN) {
			// value is the boxed Integer from getValueAt, so equals(-1) matches an unknown
			// coverage.
			if (value != null && value.equals(-1)) {
				return "?";
			}
		} else if (x == FREQ_MIN || x == FREQ_MAX) {				
			// Any frequency of -1 or below is shown as ?.
			if (value != null && -1 >= (Double)value) {
				return "?";
			}
		}
		return original;
	}

	@Override
	public AgregatedVariant getEntry(int index) {
		// Gives TableModel callers the row's aggregated variant, or null past the last row.
		return getAgregatedVariant(index);
	}

}
