/*
 * Shows a dialog with three tabbed scatter plots that relate differential expression to region
 * properties for one region type. The length and read-count tabs sort the matching regions by that
 * property and cut them into consecutive bins of BIN_SIZE. Each bin is plotted as its median
 * property against the fraction of its regions found in the filtered list. The third tab plots
 * log2 fold change against log2 CPM, coloured by q-value.
 */
package genetics.apps.framework.gui.tools.compare.expression.statistics;

import genetics.apps.framework.gui.tools.compare.expression.ExpressionResult;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.statistics.BasicStats;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.graphs.stats.Plot2D;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class StatisticsGraphs extends AbstractDialog {

	private final List<ExpressionResult> all;
	private final Set<ExpressionResult> filtered;
	private final ExpressedRegion.ExpressedRegionType regionType;
	/**
	 * Regions per bin; the last bin takes the remainder, e.g. 700 regions give bins of 300, 300
	 * and 100.
	 */
	private static final int BIN_SIZE = 300;
	private final JPanel content = new JPanel( );
	
	public StatisticsGraphs(JFrame root, List<ExpressionResult> all, List<ExpressionResult> filtered, ExpressedRegion.ExpressedRegionType regionType) {
		super(root, "Expression graphs", AbstractDialog.DialogType.Framework);
		this.all = all;
		this.filtered = new HashSet<ExpressionResult>();
		this.filtered.addAll(filtered);
		this.regionType = regionType;	
	}

	private boolean isDifferentiallyExpressed(ExpressionResult region) {
		return filtered.contains(region);
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension( 500, 500 );
	}

	/**
	 * Nothing to release when the dialog closes.
	 */
	@Override
	protected void die() { }

	@Override
	protected JComponent content() {		
		content.setLayout( new BoxLayout( content, BoxLayout.Y_AXIS ) );
		
		JTabbedPane tabs = new JTabbedPane( );
		tabs.add( createLengthDistributionGraph(), "Length vs DE" );
		tabs.add( createSequenceDistributionGraph(), "Reads vs DE" );
		tabs.add( createFCvsCPMGraph(), "Log2FC vs LogCPM" );
		
		content.add( tabs );
		// escape is the close action supplied by AbstractDialog, since it is not declared in this
		// class.
		JButton closeButton = new JButton(escape);
		content.add( SwingTools.createRightAlignedLine( closeButton ) );
		
		return content;
	}

	private Plot2D createLengthDistributionGraph() {
		Plot2D plot = new Plot2D();
		
		int maxSize = 0;
		List<ExpressionResult> sortedList = new ArrayList<ExpressionResult>();
		for (ExpressionResult region : all) {
			if (region.getRegion().getType().equals(regionType)) {
				int length = region.getRegion().getSubRegionsLength();
				maxSize = Math.max(maxSize, length);
				sortedList.add(region);
			}
		}
		Collections.sort(sortedList, new Comparator<ExpressionResult>() {
			public int compare(ExpressionResult o1, ExpressionResult o2) {
				return o1.getRegion().getSubRegionsLength() - o2.getRegion().getSubRegionsLength();
			}});
		
		for (int i=0; i < sortedList.size(); i+=BIN_SIZE) {
			// The range 0 to maxSize covers every length in the list, so the bin's median lands on
			// the x axis.
			BasicStats lengthDistribution = new BasicStats(0, maxSize);
			int binSize = 0;
			int binExpressed = 0;
			for (int loop=0; loop < BIN_SIZE && (i+loop) < sortedList.size(); loop++) {
				ExpressionResult region = sortedList.get(i+loop);
				lengthDistribution.addValue( region.getRegion().getSubRegionsLength() );		
				binSize++;
				if (isDifferentiallyExpressed(region)) {
					binExpressed++;
				}
			}
			// The inner loop always adds at least one region because i is below the list size, so
			// this guard never skips a bin.
			if (binSize > 0) {
				double proportion = (double) binExpressed / (double) binSize; 
				plot.addDataPoint(lengthDistribution.getMedian(), proportion, Color.blue);
			}
		}
		return plot;
	}
	
	/**
	 * Mean of the other and reference values, e.g. 10 and 30 give 20.0.
	 */
	private double getRegionReadCount(ExpressionResult region) {
		return (region.getOther() + region.getReference()) / 2.0;
	}
	
	private Plot2D createFCvsCPMGraph() {
		Plot2D plot = new Plot2D();
		double maxFC = 0.0;
		for (ExpressionResult region : all) {
			if (region.getRegion().getType().equals(regionType)) {
				// Base-2 log, so a fold change of 4 plots at 2.
				double logfc = Utils.log(region.getFoldChange(), 2);
				maxFC = Math.max(Math.abs(logfc), maxFC);
				Color color = Color.red;
				// q below 0.01 is green, q from 0.01 up to 0.05 is orange, and anything else stays
				// red.
				if (region.getQValue() < 0.05) {
					color = Color.orange;
					if (region.getQValue() < 0.01) {
						color = Color.green;
					}
				}
				plot.addDataPoint( Utils.log(region.getCPM(), 2), logfc, color);
			}
		}
		// A symmetric y range keeps zero change centred, e.g. a largest absolute log2 fold change
		// of 3 gives -3 to 3.
		plot.setMinY( -maxFC );
		plot.setMaxY( maxFC );
		return plot;
	}
	
	private Plot2D createSequenceDistributionGraph() {
		Plot2D plot = new Plot2D();
		
		double maxCount = 0.0;
		List<ExpressionResult> sortedList = new ArrayList<ExpressionResult>();
		for (ExpressionResult region : all) {
			if (region.getRegion().getType().equals(regionType)) {
				double count = getRegionReadCount(region);
				maxCount = Math.max(maxCount, count);			
				sortedList.add(region);
			}
		}
		Collections.sort(sortedList, new Comparator<ExpressionResult>() {
			public int compare(ExpressionResult o1, ExpressionResult o2) {
				return Double.compare(getRegionReadCount(o1), getRegionReadCount(o2));
			}});
		
		for (int i=0; i < sortedList.size(); i+=BIN_SIZE) {
			// Read counts are truncated to int both for the range and for each value, so 20.5 is
			// recorded as 20.
			BasicStats lengthDistribution = new BasicStats(0, (int) maxCount);
			int binSize = 0;
			int binExpressed = 0;
			for (int loop=0; loop < BIN_SIZE && (i+loop) < sortedList.size(); loop++) {
				ExpressionResult region = sortedList.get(i+loop);
				lengthDistribution.addValue( (int) getRegionReadCount(region) );		
				binSize++;
				if (isDifferentiallyExpressed(region)) {
					binExpressed++;
				}
			}
			if (binSize > 0) {
				double proportion = (double) binExpressed / (double) binSize; 
				plot.addDataPoint(lengthDistribution.getMedian(), proportion, Color.blue);
			}
		}
		return plot;
	}
}
