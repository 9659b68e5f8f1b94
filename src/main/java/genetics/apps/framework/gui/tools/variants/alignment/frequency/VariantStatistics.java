/*
 * Builds a statistics dialog for the variants currently visible in a table. It shows counts of
 * SNPs, deletions and insertions, a Ti/Tv ratio, and tabbed graphs of frequency, indel length,
 * coverage and per-chromosome B-allele frequency. The constructor walks every view row, maps it to
 * its model index and feeds that variant into a VariantStatsCalculator, so the filtering in effect
 * at construction decides what is counted. content() reads the finished totals and histograms from
 * the calculator. createBAFplot walks the table again to place each variant on the scatter plot
 * for its chromosome.
 */
package genetics.apps.framework.gui.tools.variants.alignment.frequency;

import genetics.apps.framework.gui.tools.variants.alignment.AlignmentVariantsModel;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.gui.graphs.LineGraph;
import genetics.lib.gui.graphs.LineGraph.BinningType;
import genetics.lib.gui.graphs.stats.Plot2D;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.report.html.RawQualityReport;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class VariantStatistics extends AbstractDialog {

	private final JPanel content = new JPanel();
	private final JTable variantTable;
	private final AlignmentVariantsModel variantModel;


	/**
	 * Filled once in the constructor and only read afterwards. content() relies on it already
	 * holding every visible row.
	 */
	private final VariantStatsCalculator stats = new VariantStatsCalculator();


	public VariantStatistics(JFrame root, JTable table, AlignmentVariantsModel model) {
		super(root, "Variant statistics", DialogType.Framework);

		this.variantTable = table;
		this.variantModel = model;

		// getRowCount counts view rows, so rows hidden by a filter are skipped.
		// convertRowIndexToModel is needed because view and model indices differ once the table is
		// sorted or filtered.
		for(int i=0; i<table.getRowCount(); i++) {
			int index = table.convertRowIndexToModel(i);
			stats.addVariant(variantModel.getVariant(index));
		}
	}

	@Override
	protected void die() {

	}

	@Override
	protected JPanel content() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		content.add(SwingTools.createLeftAlignedLine(
				new JLabel("SNPs: " + NumberFormat.getInstance().format(stats.getSNPs()))));

		content.add(SwingTools.createLeftAlignedLine(
				new JLabel("Del: " + NumberFormat.getInstance().format(stats.getDels()))));

		content.add(SwingTools.createLeftAlignedLine(
				new JLabel("Ins: " + NumberFormat.getInstance().format(stats.getIns()))));

		// Both counts are ints, so the casts keep the fraction. For example, 210 transitions and
		// 100 transversions make the label show 2.1.
		double tiTv = (double)stats.getTransistions() / (double)stats.getTransversions();

		DecimalFormat df = new DecimalFormat("0.###");
		JLabel tiTvLabel = new JLabel("Ti/Tv ratio: " + df.format(tiTv));
		tiTvLabel.setToolTipText(
				"<html>" +
						"Transitions: " + stats.getTransistions() + "<br>" +
						"Transversions: " + stats.getTransversions() + "<br>" +
						"Example Ti/Tv ratios: Human exome = 2.8, Human genome = 2.1" +
						"</html>");
		content.add(SwingTools.createLeftAlignedLine(tiTvLabel));

		// Frequency plot
		LineGraph frequencyGraph = new LineGraph();
		// The frequency histogram has 101 bins that the calculator fills in steps of 5, so only
		// every fifth bin can be non-zero.
		frequencyGraph.setZeroBased(true);
		frequencyGraph.setLeftRightPercentage(true);
		frequencyGraph.setHorizontalLabel("Frequency");
		frequencyGraph.setVerticalLabel("Variants");
		frequencyGraph.setBinningType(BinningType.Maximum);
		frequencyGraph.setDrawFiller(true);

		frequencyGraph.addDatagroup(
				RawQualityReport.intToDoubleArray(stats.getMismatches()), "All", Color.blue);

		LineGraph indelGraph = new LineGraph();
		indelGraph.setZeroBased(true);
		indelGraph.setLeftRightPercentage(false);
		indelGraph.setHorizontalLabel("Length");
		indelGraph.setVerticalLabel("Variants");
		indelGraph.setBinningType(BinningType.Maximum);
		indelGraph.setDrawFiller(true);
		indelGraph.setLogScale(true);
		// The value -50 matches the calculator's indel array, where index 50 stands for length
		// zero, with deletions below it and insertions above it.
		indelGraph.setHorizontalZero(-50);
		indelGraph.addDatagroup(
				RawQualityReport.intToDoubleArray(stats.getIndelLengths()), "All", Color.blue);

		LineGraph coverageGraph = new LineGraph();
		coverageGraph.setZeroBased(true);
		coverageGraph.setLeftRightPercentage(false);
		coverageGraph.setHorizontalLabel("Coverage");
		coverageGraph.setVerticalLabel("Variants");
		coverageGraph.setBinningType(BinningType.Maximum);
		coverageGraph.setDrawFiller(true);
		coverageGraph.setLogScale(true);
		coverageGraph.addDatagroup(
				RawQualityReport.intToDoubleArray(stats.getCoverages()), "All", Color.blue);
		// The coverage array has 3000 bins, and larger coverages are folded into the last bin. The
		// value passed here is the real maximum seen, which can exceed the last index, 2999.
		coverageGraph.setMaximumX(stats.getMaxCoverage());

		JTabbedPane tabs = new JTabbedPane();
		tabs.add(indelGraph, "Indel lengths");
		tabs.add(frequencyGraph, "Frequencies");
		tabs.add(coverageGraph, "Coverage");
		JPanel bafPlots = new JPanel();
		// The plots come out of a HashMap, so the panel order follows the map's iteration order
		// rather than chromosome order.
		for (Plot2D plot : createBAFplot()) {
			bafPlots.add(plot);
		}
		tabs.add(new JScrollPane(bafPlots), "B-allele frequency");

		content.add(tabs);

		content.add(SwingTools.createRightAlignedLine(new JButton(escape)));

		return content;
	}

	/**
	 * Makes two passes over the visible rows. The first finds the highest coverage. The second
	 * scales each variant's coverage by that maximum to shade its point, so coverage 30 against a
	 * maximum of 120 gives a quality of 0.25.
	 */
	private List<Plot2D> createBAFplot() {

		Map<Chromosome, Plot2D> plots = new HashMap<Chromosome, Plot2D>();

		int maxCoverage = 0;
		for(int i=0; i<variantTable.getRowCount(); i++) {

			int index = variantTable.convertRowIndexToModel(i);
			VariantGensearch variant = variantModel.getVariant(index);

			maxCoverage = Math.max(maxCoverage, variant.getCoverage());
		}

		for(int i=0; i<variantTable.getRowCount(); i++) {

			int index = variantTable.convertRowIndexToModel(i);
			VariantGensearch variant = variantModel.getVariant(index);
			// The chromosome comes from the variant's group in the model, not from the variant
			// itself.
			int group = variantModel.getVariantsGroup(index);

			Chromosome chromosome = variantModel.getGroupChromosome(group);

			double freq = variant.getFrequency();
			double coverageQual = (double)variant.getCoverage() / maxCoverage;

			// Plots are created lazily, one for each chromosome seen, with a fixed vertical range
			// of 0 to 1 for the frequencies.
			if(!plots.containsKey(chromosome)) {
				Plot2D plot = new Plot2D();
						plot.setPreferredSize(new Dimension(200, 200));
						plot.setMinimumSize(new Dimension(200, 200));
						plot.setMaxY(1.0);
						plot.setMinY(0.0);
						plot.setTitle(chromosome.getName());

				plots.put(chromosome, plot);
			}

			Plot2D plot = plots.get(chromosome);

			// The x value is the position plus one, so position 0 is drawn at 1. The colour is
			// chosen between blue and gray according to the coverage fraction.
			plot.addDataPoint(variant.getPosition() + 1, freq,
					Colors.getQualityColor(Color.blue, Color.gray, coverageQual, 200));
		}

		return new ArrayList<Plot2D>(plots.values());
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(400, 400);
	}
}
