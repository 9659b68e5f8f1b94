/*
 * Exposes the per-subregion results of a RoiStatisticsGatherer as table rows, one row per
 * subregion in the gatherer's flat subregion order. Seven fixed columns (RoI name, subregion name,
 * chromosome, start, stop, average, median) are followed by one fraction column per entry of
 * TranscriptCoverage.MIN_COVERAGE_LEVELS, each headed by that level's value. The table has no rows
 * until setGatherer is called. setGatherer and setMinLevel both fire a data-changed event, so
 * cells, row colors and tooltips are redrawn.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.lib.gui.tables.TableModel;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Colors;
import genetics.lib.tools.coverage.TranscriptCoverage;

import java.awt.Color;

/**
 * Model for the roi detail statistics
 *   
 */
public class RoiDetailStatisticsModel extends TableModel<DetailRegion> {
	
	private RoiStatisticsGatherer gatherer;	
	private final String[] columns;
	private static final int ROI=0;
	private static final int NAME=1;
	private static final int CHR=2;
	
	private static final int START=3;
	private static final int STOP=4;
	
	private static final int AVERAGE=5;
	private static final int MEDIAN=6;

	/**
	 * Index into MIN_COVERAGE_LEVELS used for row coloring and tooltips; -1 turns both off.
	 */
	private int minLevel=-1;
	
	public RoiDetailStatisticsModel(){
		super();
		columns=new String[7+TranscriptCoverage.MIN_COVERAGE_LEVELS.length];
		columns[ROI]="RoI";
		columns[NAME]="Name";
		columns[CHR]="Chr";
		
		columns[START]="Start";
		columns[STOP]="Stop";
		columns[AVERAGE]="Average";
		columns[MEDIAN]="Median";

		for (int level=0;level<TranscriptCoverage.MIN_COVERAGE_LEVELS.length;level++){
			// The header is the threshold value itself, so column 7+level shows the fraction of
			// bases at or above that level.
			columns[7+level]=""+TranscriptCoverage.MIN_COVERAGE_LEVELS[level];
		}

	}
	@Override
	public int getRowCount() {
		if (gatherer == null){
			return 0;
		}
		return gatherer.getRoiSubregions();
	}
	
	public void setMinLevel(int minLevel){
		this.minLevel=minLevel;
		this.fireTableDataChanged();
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex){
		case ROI:
			return String.class;
		case NAME:
			return String.class;
			
		case CHR:
			return Chromosome.class;
		case START:
			return Integer.class;
		case STOP:
			return Integer.class;
		case AVERAGE:
			return Integer.class;
		case MEDIAN:
			return Integer.class;
		}
		return Double.class;		
	}

	@Override
	public Object getValueAt(int y, int x) {
		switch(x){
		case ROI:
			return gatherer.getSubRegionRoiName(y);
		case NAME:
			return gatherer.getRoISubregion(y).getName();
			
		case CHR:
			return gatherer.getSubregionChromosome(y);
			
		case START:
			return gatherer.getRoISubregion(y).getStart();
		case STOP:
			return gatherer.getRoISubregion(y).getStop();			
		case AVERAGE:
			return gatherer.getRoiSubregionAverage(y);
			
		case MEDIAN:
			return gatherer.getRoiSubregionMedian(y);

			

		default:
			// Fraction columns start right after MEDIAN, so column x maps to level x-7; e.g.
			// column 9 reads level 2.
			return gatherer.getRoiSubRegionMinCoverage(y, x-MEDIAN-1);
		}
	}

	
	@Override
	public String[] getColumnNames() {
		return columns;
	}

	public void setGatherer(RoiStatisticsGatherer gathererRoI) {
		this.gatherer = gathererRoI;
		this.fireTableDataChanged();
	}
	
	public boolean isCellPercentage(int x,int y){
		return (x>MEDIAN);
	}
	
	@Override
	public boolean isSortable(){
		return true;
	}

	
	@Override
	public String getCellTooltip(int x, int y){
		if (minLevel==-1){return null;}
		String tooltip="Coverage not suffcient at "+TranscriptCoverage.MIN_COVERAGE_LEVELS[minLevel];
		// Uses the same scan as getRowColor: there is no tooltip when any level from minLevel on
		// has a fraction of 1, otherwise the message names the threshold at minLevel.
		for (int level=0;level<TranscriptCoverage.MIN_COVERAGE_LEVELS.length;level++){
			if (level>=minLevel){
				if (gatherer.getRoiSubRegionMinCoverage(y, level)>=1){
					return null;
				}
			}
			if (level==minLevel-1){ //cell one before the threshold
				if (gatherer.getRoiSubRegionMinCoverage(y, level)>=1){
					tooltip="Coverage not suffcient at "+TranscriptCoverage.MIN_COVERAGE_LEVELS[minLevel];
				}
			}
		}
		return tooltip;
	}
	
	@Override
	public Color getRowColor(int y){
		if (minLevel==-1) return null;
		Color background=Colors.LIGHT_RED;
		// Levels are scanned upward. A fraction of 1 at minLevel-1 turns the row orange, while a
		// fraction of 1 at any level from minLevel on gives no color. E.g. with minLevel 2, level
		// 1 at 1.0 and level 2 at 0.9 gives orange, and level 1 at 0.9 gives light red.
		for (int level=0;level<TranscriptCoverage.MIN_COVERAGE_LEVELS.length;level++){
			if (level>=minLevel){
				if (gatherer.getRoiSubRegionMinCoverage(y, level)>=1){
					return null;
				}
			}
			if (level==minLevel-1){ //cell one before the threshold
				if (gatherer.getRoiSubRegionMinCoverage(y, level)>=1){
					background=Colors.ORANGE;
				}
			}
		}
		return background;
	}
	
	@Override
	public DetailRegion getEntry(int y) {
		return gatherer.getRoISubregion(y);
	}

}
