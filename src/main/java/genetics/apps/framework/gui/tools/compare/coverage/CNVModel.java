package genetics.apps.framework.gui.tools.compare.coverage;

import genetics.apps.framework.data.external.compare.coverage.CoverageRegion;
import genetics.lib.data.genes.Gene;
import genetics.lib.gui.tables.TableModel;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Colors;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Table for displaying the cross alignment CNV analysis results.
 */

@SuppressWarnings("serial")
public class CNVModel extends TableModel<CoverageRegion> {

	/** All elements set on this model */
	private List<CoverageRegion> regionsOriginal = Collections.emptyList();
	/** Elements to be displayed in this model */
	private List<CoverageRegion> regionsFiltered = Collections.emptyList();

	/** Formatter for the p-values */
	private final NumberFormat formatterPValue = new DecimalFormat("###.#####");
	/** Formatter the difference values */
	private final NumberFormat formatterFC = new DecimalFormat("###.###");
	/** Names for any columns in the current model*/
	private final String[] names;
	
	/** Column containing the chromosome */
	public static final int CHR = 0;
	/** Column containing the position */
	public static final int POS = 1;
	/** Column containing the length */
	public static final int LENGTH = 2;
	/** Column containing the difference */
	public static final int DIFF = 3;
	/** Column containing the minimum difference */
	public static final int MIN_DIFF = 4;
	/** Column containing the maximum difference */
	public static final int MAX_DIFF = 5;
	/** Column containing the pvalue */
	public static final int PVALUE = 6;
	/** Column containing the type */
	public static final int TYPE = 7;
	/** Column containing the affected genes */
	public static final int GENES = 8;
	/** Column containing information whether the region overlaps with an roi */
	public static final int ROI = 9;
	/** Column containing any roi name */
	public static final int ROI_NAME = 10;
	/** Column containing the fraction of the roi this region spans */
	public static final int ROI_LENGTH = 11;
	
	/**
	 * Creates a new model with the given default RoI display contents. 
	 * @param useRoI if set, the model will display information about roi's whenever those 
	 * 		are available. 
	 */
	public CNVModel(boolean useRoI) {
		// Only the RoI variant has a twelfth name. Without it, the ROI_LENGTH column (index 11) is
		// never shown.
		if (useRoI) {
			/* Contains both roi name and length */
			names = new String[] { "Chr.", "Pos", "Length", "FoldChange",
					"Min FoldChange", "Max FoldChange", "PValue", "Type",
					"Genes", "RoI", "Roi name", "RoI Length"};		
		} else {
			names = new String[] { "Chr.", "Pos", "Length", "FoldChange",
					"Min FoldChange", "Max FoldChange", "PValue", "Type",
					"Genes", "RoI", "Roi name"};
		}
	}

	@Override
	public int getRowCount() {
		return regionsFiltered.size();
	}

	/**
	 * Set the data to be displayed by this model
	 * @param regions regions to display
	 */
	public void setRegions(List<CoverageRegion> regions) {
		regionsOriginal = regions;		
		filterData();
	}

	@Override
	public Class<?> getColumnClass(int x) {
		// Each class returned here must match the object getValueAt returns for the same column.
		switch (x) {
		case CHR:
			return Chromosome.class;
		case POS:
		case LENGTH:
			return Integer.class;
		case DIFF:
		case PVALUE:
		case MAX_DIFF:
		case MIN_DIFF:
		case ROI_LENGTH:
			return Double.class;
		case TYPE:
			return CoverageRegion.Type.class;
		case GENES:
		case ROI:
		case ROI_NAME:
			return String.class;
		}
		return null;
	}

	
	/**
	 * Get the given coverage difference between two alignments.
	 * This difference is a relative change in coverage.
	 * @param diff value to convert
	 * @return converted difference
	 */
	private static double doubleGetDifference(double diff) {
		// Turns a coverage ratio into a signed relative change. Both branches give diff - 1, so
		// 0.5 becomes -0.5, 2.0 becomes 1.0 and 1.0 becomes 0.
		return diff < 1 ? -(1-diff) : diff - 1;
	}
	
	@Override
	public Object getValueAt(int y, int x) {
		CoverageRegion region = regionsFiltered.get(y);
		switch (x) {
		case CHR:
			return region.getChromosome();
		case POS:
			// The displayed position is the stored start plus one, so a start of 0 shows as 1.
			return region.getStart() + 1;
		case LENGTH:
			return region.getLength();
		case DIFF:
			return doubleGetDifference(region.getDifference());
		case MIN_DIFF:
			return doubleGetDifference(region.getMinDifference());
		case MAX_DIFF:
			return doubleGetDifference(region.getMaxDifference());
		case PVALUE:
			return region.getpValue();
		case TYPE:
			return region.getType();
		case GENES:
			// Each gene name gets a leading space. A region without genes yields an empty string.
			String temp = "";
			for (Gene gene : region.getAffectedGenes()) {
				temp += " " + gene.getName();
			}
			return temp;
		case ROI:
			return region.isOnRoI() ? "Yes" : "No";
		case ROI_NAME:
			return region.getRoIName();
		case ROI_LENGTH:
			// Fraction of the original region that this region spans, e.g. 250 / 1000 = 0.25. It
			// is shown as a percentage through isCellPercentage. This is double division, so an
			// original length of 0 yields Infinity or NaN rather than an exception.
			return (double)region.getLength() / region.getOriginalRegionLength();
		}
		return null;
	}
	
	@Override
	public String getDisplayedText(int x, int y, String original, Object value) {
		// Gene text is built from the region itself; the cell value is ignored.
		if (x == GENES) {
			CoverageRegion region = regionsFiltered.get(y);
			return VariantCellRendererUtils.getGeneText(region.getStart(), region.getStop(), region.getAffectedGenes(),null);
		} else if (x == PVALUE && value != null) {
			// A NaN p-value is shown blank. The tooltip for this column explains why.
			if (Double.isNaN((Double) value)) {
				return "";
			} else {
				return formatterPValue.format(value);
			}
		} else if ((x == DIFF || x == MAX_DIFF || x == MIN_DIFF) && value != null) {
			return formatterFC.format(value);
		}
		return original;
	}
	
	@Override
	public String getCellTooltip(int x, int y) {
		if (x == GENES) {
			CoverageRegion region = regionsFiltered.get(y);
			return VariantCellRendererUtils.getGeneTooltip(region.getStart(), region.getStop(), region.getAffectedGenes(),null);
		} else if (x == PVALUE) {
			CoverageRegion region = regionsFiltered.get(y);
			if (Double.isNaN(region.getpValue())) {
				return "Not enough samples to calculate PValue";
			} 
		} else if (x == DIFF) {
			CoverageRegion region = regionsFiltered.get(y);
			String tooltip = "<html>";
			tooltip +="Normalized reference coverage : "+ region.getAverageCoverageReference() +" <br>";
			tooltip +="Normalized test case coverage : "+ region.getAverageCoverageOther() +" <br>";			
			tooltip +="</html>";
			return tooltip;
		}
		return null;
	}

	@Override
	public String[] getColumnNames() {
		return names;
	}

	@Override
	public boolean isCellPercentage(int x, int y) {
		return x == ROI_LENGTH;
	}
	
	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public CoverageRegion getEntry(int y) {
		return regionsFiltered.get(y);
	}

	/** Chromosome to filter to */
	private Chromosome chromosome = null;
	/** Minimum position to filter to */
	private int minPos = 0;
	/** Maximum position to filter to */
	private int maxPos = Integer.MAX_VALUE;
	
	/**
	 * Sets the data of interest to the given chromosome
	 * @param chromosome chromosome for interest
	 * @param min minimum position to filter to
	 * @param max maximum position to filter to
	 */
	public void setRestrictions(Chromosome chromosome, int min, int max) {
		// Refiltering is skipped only when a non-null chromosome and both bounds are unchanged. A
		// null chromosome always refilters.
		if (chromosome != null && chromosome.equals(this.chromosome) && min == minPos && max == maxPos) {
			return; 
		}
		this.chromosome = chromosome;
		this.minPos = min;
		this.maxPos = max;
		filterData();
	}

	/**
	 * Reset the restrictions to display ALL results
	 */
	public void resetRestrictions() {
		this.chromosome = null;
		this.minPos = 0;
		this.maxPos = Integer.MAX_VALUE;
		filterData();
	}
	
	/**
	 * Filter all displayed data 
	 */
	private void filterData() {
		if (chromosome == null) {
			// With no chromosome restriction, the filtered list is the very list passed to
			// setRegions.
			regionsFiltered = regionsOriginal;
		} else {
			regionsFiltered = new ArrayList<CoverageRegion>();
			for (CoverageRegion region : regionsOriginal) {
				if (region.getChromosome().equals(chromosome) && region.isOverlapping(minPos, maxPos)) {
					regionsFiltered.add(region);
				}
			}
		}
		// Fired after every refilter so the table re-reads row count and values.
		fireTableDataChanged();
	}
	
	/** Color for heterozygous event */
	private static final Color HeterozygousColor  = Colors.createDarkerColor(Colors.ORANGE, .5);
	/** Color for homozygous event */
	private static final Color HomozygousColor  = Colors.createDarkerColor(Color.RED, .5);

	@Override
	public Color getCellTextColor(int x, int y, Object value) {
		if ((x == DIFF || x == MAX_DIFF || x == MIN_DIFF) && value != null) {
			CoverageRegion region = regionsFiltered.get(y);
			// Types not listed here leave the switch and fall through to the null return below.
			switch (region.getType()) {
			case HeteroZygoteDeletion:
				return HeterozygousColor;
			case HeteroZygoteDuplication:
				return HeterozygousColor;
			case HomozygoteDeletion:
				return HomozygousColor;
			case HomozygoteDuplication:
				return HomozygousColor;
			}
		} else if (x == PVALUE && value != null) {
			// The cast holds because getValueAt returns a Double for PVALUE.
			return Colors.getPvalueColor((Double) value);
		}
		
		return null;
	}
}
