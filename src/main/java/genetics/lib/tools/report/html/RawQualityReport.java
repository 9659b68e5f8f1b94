/*
 * Builds the HTML body of a raw sequencing data quality report from one
 * RawDataReaderQualityChecker and an optional paired one. It also exposes static builders for line
 * graphs and a Swing KMer list that can be used on their own. getContent writes patient info, then
 * a data summary and the graph chapters for the first checker, then the same for the pair when one
 * is present. Each graph is a LineGraph passed to getEncodedImage at the report's graph width and
 * height. setOriginalReads has to be called before the content is generated, or the unfiltered and
 * filtered lines are left out.
 */
package genetics.lib.tools.report.html;

import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;
import genetics.apps.framework.data.internal.interfaces.tasks.QualityChecker;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.graphs.LineGraph;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RawQualityReport extends HTMLReport {

	private static final String TITLE = "Raw data quality report";
	final RawDataReaderQualityChecker checker;
	final RawDataReaderQualityChecker checkerPair;
	final Patient patient;
	/**
	 * Unfiltered read count. While it stays -1, the check in createDataReport fails for any
	 * non-negative sequence count, so the filter lines are skipped.
	 */
	private long originalReads = -1;
	
	public RawQualityReport(RawDataReaderQualityChecker checker, RawDataReaderQualityChecker checkerPair, Patient patient, String institute, String projectName) {
		super(TITLE,institute,projectName);
		this.checker = checker;
		this.checkerPair = checkerPair;
		this.patient = patient;
	}	
	
	public RawQualityReport(RawDataReaderQualityChecker checker, RawDataReaderQualityChecker checkerPair, String institute, String projectName) {
		this(checker,checkerPair,null,institute,projectName);
	}
	
	@Override
	protected String getContent() {
		StringBuilder html = new StringBuilder();
		
		html.append(createPatientInfo(patient));
		
		
		// The pair is passed as the other checker so both length graphs share one x range.
		html.append(createDataReport(checker,false));
		html.append(createGraphics(checker, checkerPair, false));
		
		if (checkerPair!=null) {
			html.append(createDataReport(checkerPair,true));
			// The arguments are swapped so the pair's chapter plots its own data while the length
			// axis still scales to the longer of the two files.
			html.append(createGraphics(checkerPair,checker, true));
		}
		
		return html.toString();
	}
	
	private String createGraphics(final RawDataReaderQualityChecker checker, final RawDataReaderQualityChecker other, boolean pair)  {
		StringBuilder html = new StringBuilder();
		
		// Taking the larger maximum length of both files gives the length graphs of both files the
		// same x axis; for example, maxima of 150 and 151 both plot up to 151. other is null for
		// unpaired data.
		int maxLength= checker.getMaxLength();
		if (other!=null) 
			maxLength = Math.max(maxLength, other.getMaxLength());
		
		html.append(createSubtitle("Length distribution"+(pair ? ", pair" : "")));
		html.append(getEncodedImage(createLengthGraph(checker,maxLength),getGraphWidth(),getGraphHeight()));
		

		html.append(createSubtitle("Quality"+(pair ? ", pair" : "")));
		html.append(getEncodedImage(createQualityGraph(checker), getGraphWidth(), getGraphHeight()));
		
		html.append(createSubtitle("GC content"+(pair ? ", pair" : "")));
		html.append(getEncodedImage(createGCContentGraph(checker), getGraphWidth(), getGraphHeight()));
		
		html.append(createSubtitle("Bases"+(pair ? ", pair" : "")));
		html.append(getEncodedImage(createBaseDistributionGraph(checker), getGraphWidth(), getGraphHeight()));
		
		html.append(createSubtitle("Quality per base"+(pair ? ", pair" : "")));
		html.append(getEncodedImage(createQualityDistributionGraph(checker), getGraphWidth(), getGraphHeight()));
		
		html.append(createSubtitle("KMer overrepresentation"+(pair ? ", pair" : "")));
		html.append(getKmerChapter(checker));
		
		return html.toString();
	}
	
	private String createDataReport(final RawDataReaderQualityChecker checker, boolean paired) {
		StringBuilder html = new StringBuilder();
		html.append(createSubtitle("Data"+(paired ? " pair" : "")));
		html.append("<b>Sequences : </b>"+NumberFormat.getInstance().format(checker.getSequences())+"<br>");
		// The filter lines appear only when an original count was set that is at least the kept
		// count. For example, 1,000,000 original and 900,000 kept gives 1 - 0.9 = 0.1 as the
		// filtered fraction, formatted by Utils.probabilityString.
		if (originalReads>=checker.getSequences()) {
			html.append("<b>Unfilterd sequences : </b>"+originalReads+"<br>");
			html.append("<b>Filtered sequences : </b>"+Utils.probabilityString(1-(double)checker.getSequences()/(double)originalReads)+"<br>");
		}
		html.append("<b>File : </b><i>"+checker.getRawDataFile().getAbsolutePath()+"</i><br>");		

		return html.toString();
	}
	
	/**
	 * Starting and ending KMers get separate sections, each KMer shown through its toString on its
	 * own line, with a fixed sentence in place of the list when an array is empty.
	 */
	private String getKmerChapter(final RawDataReaderQualityChecker checker) {
		StringBuilder html = new StringBuilder();
		if (checker.getStartingKMers().length==0) 
			html.append("No KMmers were overrepresented at the beginning of the reads<br>");
		else {
			html.append("The following KMers where overrepresented at the beginning of the reads<br>");
			for (RawDataReaderQualityChecker.KMer kmer : checker.getStartingKMers()) {
				html.append(kmer.toString()+"<br>");
			}
		}
		
		if (checker.getEndingKMers().length==0) 
			html.append("No KMers were overrepresented at the end of the reads<br>");
		else {
			html.append("The following KMers where overrepresented at the end of the reads<br>");
			for (RawDataReaderQualityChecker.KMer kmer : checker.getEndingKMers()) {
				html.append(kmer.toString()+"<br>");
			}
		}
			
		return html.toString();
	}
	
	/**
	 * Only affects the output if it is called before getContent builds the data sections.
	 */
	public void setOriginalReads(long reads) {
		this.originalReads = reads;
	}
	
	/**
	 * Plots one point per entry of the length distribution, smoothed with a window of 2, and cuts
	 * the x axis at max so the graphs of paired files line up.
	 */
	public static LineGraph createLengthGraph(final RawDataReaderQualityChecker checker,int max) {
		final LineGraph lenghtGraph = new LineGraph();
		lenghtGraph.setWindowSize(2);
		
		final int[] baseLengths = checker.getSequenceLengthDistribution();	
		
		
		final double[] convertedLengths = intToDoubleArray(baseLengths);
		lenghtGraph.addDatagroup(convertedLengths, "Raw data", Color.blue);
		lenghtGraph.setHorizontalLabel("Length");
		lenghtGraph.setVerticalLabel("Amount");
		lenghtGraph.setMaximumX(max);
		
		return lenghtGraph;
	}
	
	public static LineGraph createGCContentGraph(final RawDataReaderQualityChecker checker) {
		final LineGraph gcGraph = new LineGraph();
		// Smoothing depends on the longest read: a maximum length of 100 gives a window of 2, and
		// 40 gives 6.
		gcGraph.setWindowSize(calculateWindowSizeForPercentage(checker.getMaxLength()));
		gcGraph.setZeroBased(true);
		
		final int[] gcContent = checker.getGCContentDistribution();
		final double[] data = intToDoubleArray(gcContent);
	
		gcGraph.addDatagroup(data, "Raw data", Color.blue);
		gcGraph.setHorizontalLabel("GC content(%)");
		gcGraph.setVerticalLabel("Amount");
		
		return gcGraph;
	}
	
	public static LineGraph createBaseDistributionGraph(final RawDataReaderQualityChecker checker) {
		final LineGraph baseGraph = new LineGraph();
		// Each base series is a fraction per position, so the y axis is capped at 1.0.
		baseGraph.setMaximumY(1.0);
		baseGraph.setDrawFiller(false);
		baseGraph.setZeroBased(true);
		baseGraph.drawMouseTooltip(true);
		
		baseGraph.addDatagroup(checker.getADistrbution(), "A", Colors.BASE_A);
		baseGraph.addDatagroup(checker.getCDistrbution(), "C", Colors.BASE_C);
		baseGraph.addDatagroup(checker.getTDistrbution(), "T", Colors.BASE_T);
		baseGraph.addDatagroup(checker.getGDistrbution(), "G", Colors.BASE_G);
		
		
		baseGraph.setHorizontalLabel("Base position");
		baseGraph.setMaximumY(1.0);
		baseGraph.setVerticalLabel("Base type amount (%)");
		
		return baseGraph;
	}
	
	public static LineGraph createQualityDistributionGraph(final RawDataReaderQualityChecker checker) {
		final LineGraph baseGraph = new LineGraph();
		// The y axis is capped at phred 40, and the series is smoothed by read length in the same
		// way as the GC graph.
		baseGraph.setMaximumY(40);
		baseGraph.setWindowSize(calculateWindowSizeForPercentage(checker.getMaxLength()));
		
		baseGraph.addDatagroup(checker.getQualityDistributionPerBase(), "Raw data", Color.blue);
		
		
		baseGraph.setHorizontalLabel("Base position");
		baseGraph.setVerticalLabel("Base quality(phred)");
		
		return baseGraph;
	}
	
	public static LineGraph createQualityGraph(final RawDataReaderQualityChecker checker) {
		final LineGraph qualGraph = new LineGraph();
		qualGraph.setZeroBased(true);
		// The x axis of the quality histogram stops at phred 40.
		qualGraph.setMaximumX(40);
		
		final int[] qualContent = checker.getQualityDistribution();
		final double[] data = intToDoubleArray(qualContent);
	
		qualGraph.addDatagroup(data, "Raw data", Color.blue);
		qualGraph.setHorizontalLabel("Base quality (phred)");
		qualGraph.setVerticalLabel("Amount");
		
		return qualGraph;
	}
	
	/**
	 * Builds a vertical BoxLayout panel in a scroll pane with a bold heading for the sequence
	 * start and for the sequence end. Under each heading it shows either the overrepresented KMers
	 * or a line saying none were found.
	 */
	public static Component createKMerList(final QualityChecker checker) {
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		
		RawDataReaderQualityChecker.KMer[] kmersStart = checker.getStartingKMers();
		String kmerInfo = " (length 5)";

		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Sequence start:"))));
		
		if (kmersStart.length>0) {
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Overrepresented KMers" + kmerInfo + ":")));
			for (int i = 0; i < kmersStart.length; i++) {
				content.add(SwingTools.createLeftAlignedLine(new JLabel(kmersStart[i].toString())));
			}
		} else {
			content.add(SwingTools.createLeftAlignedLine(new JLabel("No overrepresented KMers" + kmerInfo + " were found.")));
		}
		
		RawDataReaderQualityChecker.KMer[] kmersEnd = checker.getEndingKMers();
		
		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Sequence end:"))));
		
		if (kmersEnd.length>0) {
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Overrepresented KMers" + kmerInfo + ":")));
			for (int i = 0; i < kmersEnd.length; i++) {
				content.add(SwingTools.createLeftAlignedLine(new JLabel(kmersEnd[i].toString())));
			}
		} else {
			content.add(SwingTools.createLeftAlignedLine(new JLabel("No overrepresented KMers" + kmerInfo + " were found.")));
		}
		
		return new JScrollPane(content);
	}
	
	/**
	 * The N content histogram is drawn on a log scale, and no axis labels are set here.
	 */
	public static LineGraph createNContentGraph(final RawDataReaderQualityChecker checker) {
		final LineGraph nGraph = new LineGraph();
		nGraph.setZeroBased(true);
		
		final int[] nContent = checker.getNContentDistribution();
		final double[] data = intToDoubleArray(nContent);
	
		nGraph.addDatagroup(data, "Raw data", Color.blue);
		nGraph.setLogScale(true);
		
		return nGraph;
	}
	
	// longer reads give a finer resolution, so they need less smoothing
	private static int calculateWindowSizeForPercentage(final int resolution) {
		// For example, a maximum length of 250 gives 1, 150 gives 2 and 75 gives 4.
		if (resolution>=200) return 1;
		else if (resolution>=100) return 2;
		else if (resolution>=50) return 4;
		else return 6;
	}
	
	public static double[] intToDoubleArray(final int[] array) {
		//check for null array
		if (array==null)
			return null;
		
		// Each int widens to a double exactly, giving the double arrays that addDatagroup is fed
		// in this class.
		final double[] doubleArray = new double[array.length];
		for (int i=0;i<array.length;i++) {
			doubleArray[i] = array[i];
		}
		
		return doubleArray;
	}

}
