/*
 * Builds the HTML coverage page for a single transcript: patient info, an overview of
 * transcript-wide coverage figures, two exon graphs embedded as encoded images, then a per-exon
 * details table. getContent is the HTMLReport hook that joins these sections in a fixed order, and
 * every section reads the same TranscriptCoverage and minCoverage threshold given to the
 * constructor. getCoverageTable is static, so HtmlVariantReport can reuse it for its own coverage
 * sections and pass a required threshold that keeps only exons covered below it.
 */
package genetics.lib.tools.report.html;

import genetics.lib.tools.coverage.TranscriptCoverage;
import genetics.lib.tools.report.html.coverage.AverageCoverageModel;
import genetics.lib.tools.report.html.coverage.ExonCoverageGraph;
import genetics.lib.tools.report.html.coverage.MinCoverageGraph;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringEscapeUtils;

public class CoverageReport extends HTMLReport
{
	private static final String TITLE = "Coverage report";
	private final TranscriptCoverage coverage;
	private final ReportPatient patient;
	private final int minCoverage;

	private static final int COVERAGE_GRAPH_WIDTH = 800;
	private static final int AVERAGE_MAX_EXON_WIDTH = 100;
	private static final int MIN_MAX_EXON_WIDTH = 150;

	/**
	 * Shared by the overview and the static table; the percent pattern multiplies by 100, so
	 * 0.9512 prints as "95.12%" and 1.0 as "100%".
	 */
	private static final DecimalFormat DF = new DecimalFormat("##.##%");

	public CoverageReport(String institute, String projectName,	TranscriptCoverage coverage, ReportPatient patient,	int minCoverage)
	{
		super(TITLE, institute, projectName);
		this.coverage = coverage;
		this.patient = patient;
		this.minCoverage = minCoverage;
	}

	@Override
	protected String getContent()
	{
		StringBuilder html = new StringBuilder();
		html.append(createPatientInfo(patient));
		html.append(getOverview());

		html.append(getAverageCoverageGraph());
		html.append(getMinimalCoverageGraph());

		html.append(createSubtitle("Details"));
		// A required value of -1 lists every exon, and minCoverage decides which rows are marked
		// as bad coverage.
		html.append(getCoverageTable(coverage, -1, minCoverage));

		return html.toString();
	}

	private String getAverageCoverageGraph()
	{
		StringBuilder html = new StringBuilder();
		html.append(createSubtitle("Average exon coverage"));

		ExonCoverageGraph average = new ExonCoverageGraph(coverage, null, null);
		average.setMinCoverage(minCoverage);
		// Allows 100 px per exon up to an 800 px cap: 5 exons give 500 px and 12 exons give 800
		// px. The height is 70% of getGraphHeight.
		int width = Math.min(COVERAGE_GRAPH_WIDTH, coverage.getExons() * AVERAGE_MAX_EXON_WIDTH);
		html.append(getEncodedImage(average, width, (int)(getGraphHeight() * 0.7)));
		return html.toString();
	}

	private String getMinimalCoverageGraph()
	{
		StringBuilder html = new StringBuilder();
		html.append(createSubtitle("Minimum exon coverage"));

		MinCoverageGraph min = new MinCoverageGraph(coverage);
		min.setMinCoverage(minCoverage);
		min.setSizeFixed(false);

		// Allows 150 px per exon with the same 800 px cap: 5 exons give 750 px, and 6 exons would
		// give 900 px, so the cap applies.
		int width = Math.min(COVERAGE_GRAPH_WIDTH, coverage.getExons() * MIN_MAX_EXON_WIDTH);
		html.append(getEncodedImage(min, width, (int)(getGraphHeight() * 0.7)));
		return html.toString();
	}

	private String getOverview()
	{
		StringBuilder html = new StringBuilder();
		html.append(createSubtitle("Overview"));

		// String.valueOf turns a null name into the text "null" before escaping, so escapeHtml4 is
		// always passed a string.
		html.append("<b>Chromosome : </b>"+StringEscapeUtils.escapeHtml4(String.valueOf(coverage.getTranscript().getGene().getChromosome().getName()))+"<br>");
		html.append("<b>Gene : </b>"+StringEscapeUtils.escapeHtml4(String.valueOf(coverage.getTranscript().getGene().getName()))+"<br>");
		html.append("<b>Transcript : </b>"+StringEscapeUtils.escapeHtml4(String.valueOf(coverage.getTranscript().getName()))+"<br>");
		html.append("<b>Minimum coverage : </b>"+coverage.getMinCoverage()+"<br>");
		html.append("<b>Maximum coverage : </b>"+coverage.getMaxCoverage()+"<br>");
		html.append("<b>Average coverage : </b>"+coverage.getMediumCoverage()+"<br>");

		html.append("<b>Minimum coverage : </b>"+minCoverage+"<br>");

		html.append("\t\t<table>\n");
		html.append("\t\t<tr>");
		// The header row and the data row loop over the same level range, so each percentage sits
		// under its level value.
		for (int level = 0; level < coverage.getMinCoverageLevels(); level++){
			html.append("<th>" + coverage.getMinCoverageLevel(level) + "</th>");
		}
		html.append("</tr>\n");
		html.append("\t\t\t<tr>");
		for (int level = 0; level < coverage.getMinCoverageLevels(); level++){
			html.append("<td>" + DF.format(coverage.getMinTranscriptCoverage(level)) + "</td>");
		}
		html.append("</tr>\n");
		html.append("\t\t</table>\n");

		return html.toString();
	}

	/**
	 * Emits one row per exon, in transcript order. required -1 includes all exons; otherwise only
	 * exons whose minimum coverage is below required are listed. minCov drives the highlighting of
	 * each row.
	 */
	public static String getCoverageTable(TranscriptCoverage coverage, int required, int minCov)
	{
		StringBuilder html = new StringBuilder();

		html.append("\t\t<table>\n");
		html.append("\t\t<tr><th>Exon</th><th>Coding</th><th>Average</th><th>Minimum</th><th>Maximum</th><th>Balance</th>");

		for (int i = 0; i < coverage.getMinCoverageLevels(); i++){
			html.append("<th>" + coverage.getMinCoverageLevel(i) + "</th>");
		}
		html.append("</tr>\n");

		for (int i = 0; i < coverage.getExons(); i++)
		{
			int exon = i;

			// On a reverse transcript the exon index is mirrored: with 10 exons, i = 0 reads exon
			// 9. The label printed is still i + 1, so numbering follows the transcript direction.
			if (coverage.isReverse())
				exon = coverage.getExons() - i - 1;

			if (required == -1 || coverage.getMinExonCoverage(exon) < required)
			{
				String id = "";
				// A row that fails this check gets id="badCoverage" on the row and on every cell,
				// so the page style can highlight it.
				if (!coverage.hasMinCoverage(exon, minCov, 1.0))
				{
					id = "id=\"badCoverage\"";
				}

				html.append("\t\t\t<tr " + id + ">"
						+ "<td " + id + ">" + (i + 1) + "</td>"
						+ "<td " + id + ">" + (coverage.isCodingExon(exon) ? "Yes" : "No") + "</td>"
						+ "<td " + id + ">" + coverage.getMediumExonCoverage(exon) + "</td>"
						+ "<td " + id + ">" + coverage.getMinExonCoverage(exon) + "</td>"
						+ "<td " + id + ">" + coverage.getMaxExonCoverage(exon) + "</td>"
						+ "<td " + id + ">" + AverageCoverageModel.getBalanceString(
								coverage.getMediumExonCoverageForward(exon),
								coverage.getMediumExonCoverageBackward(exon)) + "</td>");

				// The array is indexed by level and is read for every level up to
				// getMinCoverageLevels.
				double[] minCoverage = coverage.getMinCoverageExon(exon);
				for (int level = 0; level < coverage.getMinCoverageLevels(); level++){
					html.append("<td " + id + ">" + DF.format(minCoverage[level]) + "</td>");
				}
			}
		}

		html.append("</tr>\n");
		html.append("\t\t</table>\n");
		return html.toString();
	}
}
