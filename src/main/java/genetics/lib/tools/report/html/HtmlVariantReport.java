/*
 * Builds the HTML variant report for one set of stored variants. The constructor takes the variant
 * list, and setters supply the patient, comment, phenotype, reference, coverages, tool details,
 * required coverage and filters. getContent then joins the sections in a fixed order: patient
 * info, description, variant table, per-transcript coverage tables, data information, then
 * filters. Comment, phenotype, reference and coverages are used without null checks, so they must
 * be set before the report is rendered. Coverage tables come from CoverageReport.getCoverageTable,
 * so both reports share one table layout.
 */
package genetics.lib.tools.report.html;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.coverage.TranscriptCoverage;
import genetics.lib.tools.report.Reporter;
import genetics.lib.tools.variants.VariantFilter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class HtmlVariantReport  extends HTMLReport
{
	private static final String TITLE = "Variant report";

	private final List<VariantStored> entries;
	private List<TranscriptCoverage> coverages;
	private ReportPatient patient;
	private String comment;
	private String phenotype;
	
	private String reference;

	/**
	 * While the aligner name is null or empty, the whole data information section is left out.
	 */
	private String alignerName = null;
	private String alignerOptions = null;
	
	private String roiRestrictions = null;
	
	private String scannerName = null;
	private String scannerOptions = null;
	
	/**
	 * The default of -1 is passed to getCoverageTable and makes it list every exon.
	 */
	private int requiredCoverage = -1;

	/**
	 * Defaults to an empty list, and setFilters turns null into an empty list, so filters is never
	 * null and getFilterInfo can test isEmpty directly.
	 */
	private List<VariantFilter> filters = Collections.emptyList();

	public HtmlVariantReport(String institute, String projectName, List<VariantStored> entries)
	{
		super(TITLE, institute, projectName);
		this.entries = entries;	
	}
	
	public void setAlignerInfo(String aligner, String options)
	{
		this.alignerName = aligner;
		this.alignerOptions = options;
	}
	
	public void setScannerInfo(String name, String options, String roiRestrictions)
	{
		scannerName = name;
		scannerOptions = options;
		this.roiRestrictions = roiRestrictions;
	}
	
	public void setPatient(ReportPatient patient)
	{
		this.patient = patient;
	}

	public void setCoverages(List<TranscriptCoverage> coverages)
	{
		this.coverages = coverages;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setPhenotype(String phenotype)
	{
		this.phenotype = phenotype;
	}

	public void setReferenceVersion(String reference)
	{
		this.reference = reference;
	}

	@Override
	protected String getContent()
	{
		StringBuilder html = new StringBuilder();

		html.append(createPatientInfo(patient));

		html.append(getDescription());

		html.append(createVariantTable());

		html.append(getCoverage());

		html.append(getDataInfo());

		html.append(getFilterInfo());

		return html.toString();
	}

	private String getDataInfo()
	{
		StringBuilder html = new StringBuilder();

		// Scanner and RoI details sit inside this check, so they are shown only when an aligner
		// name is also set.
		if (alignerName != null && !alignerName.isEmpty())
		{
			html.append(createSubtitle("Data information"));

			html.append("<b>Aligner: </b>" + StringEscapeUtils.escapeHtml4(alignerName) + "<br>");
			
			if (this.alignerOptions != null && !this.alignerOptions.isEmpty())
				html.append("<b>Options: </b>" + StringEscapeUtils.escapeHtml4(alignerOptions) + "<br>");
			
			if (roiRestrictions != null && !roiRestrictions.isEmpty())
				html.append("<b>RoI restrictions: </b>" + StringEscapeUtils.escapeHtml4(this.roiRestrictions) + "<br>");
			
			if (scannerName != null && !scannerName.isEmpty())
			{
				html.append("<b>Scanner: </b>" + StringEscapeUtils.escapeHtml4(scannerName) + "<br>");
				
				if (scannerOptions != null && !scannerOptions.isEmpty())
					html.append("<b>Options: </b>" + StringEscapeUtils.escapeHtml4(scannerOptions) + "<br>");
			}
		}

		return html.toString();
	}

	private String getFilterInfo()
	{
		if (filters.isEmpty())
			return "";

		StringBuilder html = new StringBuilder();

		html.append("\t\t<h2>Filters</h2>\n");

		for (VariantFilter filter : filters)
		{
			// Invalid filters are skipped. If every filter is Invalid, the Filters heading is
			// still printed with no lines under it.
			if (filter.getType() != VariantFilter.FilterType.Invalid)
			{

				html.append(StringEscapeUtils.escapeHtml4(String.valueOf(filter.getType().getName())) + " "
						+ StringEscapeUtils.escapeHtml4(String.valueOf(filter.getComparisonName())) + " "
						+ StringEscapeUtils.escapeHtml4(String.valueOf(filter.getUserValue())) + "<br>");
			}
		}

		return html.toString();
	}

	private String getCoverage()
	{
		StringBuilder html = new StringBuilder();

		for (TranscriptCoverage coverage : coverages)
		{
			html.append(createSubtitle("Coverage: " + StringEscapeUtils.escapeHtml4(String.valueOf(coverage.getTranscript().getName()))));
			// Passes 0 as the highlight threshold, and requiredCoverage chooses which exons are
			// listed.
			html.append(CoverageReport.getCoverageTable(coverage, requiredCoverage, 0));
		}

		return html.toString();
	}

	private String getDescription()
	{
		StringBuilder html = new StringBuilder();

		// Both strings must be non-null. The Information heading appears only when at least one of
		// them is non-empty.
		if (!comment.isEmpty() || !phenotype.isEmpty())
		{
			html.append("\t\t<h2>Information</h2>\n");

			if (!phenotype.isEmpty())
				html.append("\t\t<b>Phenotype:</b> " + StringEscapeUtils.escapeHtml4(phenotype) + "<br>\n");

			if (!comment.isEmpty())
			{
				html.append("\t\t<b>Comment:</b><br>\n");
				// Escaping happens before newlines are replaced, so the added <br> tags stay as
				// markup; swapping the order would escape them into visible text.
				html.append("\t\t<div id=\"comment\">" + StringEscapeUtils.escapeHtml4(comment).replace("\n", "<br>") + "</div>\n");
			}
		}

		return html.toString();
	}

	private String createVariantTable()
	{
		StringBuilder html = new StringBuilder();
		html.append("\t\t<h2>Variants</h2>\n");

		// The reference must be set before rendering, since getReferenceVersion calls contains on
		// it.
		html.append("\t\t<b>Reference version:</b> " + StringEscapeUtils.escapeHtml4(getReferenceVersion(reference)) + "<br>\n");

		if (entries.size() > 0)
		{
			html.append("\t\t<table>\n");

			html.append("\t\t<tr><th style=\"width:25px\">V.</th>"
						+ "<th style=\"width:25px\">Chr.</th>"
						+ "<th>Coding</th>"
						+ "<th>Protein</th>"
						+ "<th>Gene</th>"
						+ "<th>Freq.</th>"
						+ "<th>Prediction</th>"
						+ "<th>Type</th>"
						+ "<th>Known</th>"
						+ "<th>MAF</th>"
						+ "<th>Zygosity</th></tr>\n");

			// Frequencies are formatted as percentages, so 0.5 prints as "50%".
			NumberFormat nf = new DecimalFormat("##.##%");

			for (VariantStored entry : entries)
			{
				String gene = entry.getGene();

				// The transcript, when there is one, is appended to the gene label, giving
				// "GENE-T1" from gene "GENE" and transcript "T1".
				if (!entry.getTranscript().isEmpty())
				gene += "-" + entry.getTranscript();

				String maf = "";

				// A negative population frequency counts as unknown and leaves the MAF cell empty.
				if (entry.getPopulationFrequency() >= 0)
					maf = "" + entry.getPopulationFrequency();

				String variantTD = "<td>";
				String variantMutationTD = "<td>";

				// Mutation and probable-mutation rows give every cell an id, and the type cell its
				// own id, so the page style can mark them.
				if (entry.getType() == VariantGensearch.MarkedType.Mutation)
				{
					variantTD = "<td id=\"mutation\">";
					variantMutationTD = "<td id=\"mutationName\">";
				}
				else if (entry.getType() == VariantGensearch.MarkedType.Probable_Mutation)
				{
					variantTD = "<td id=\"probMutation\">";
					variantMutationTD = "<td id=\"probMutationName\">";
				}

				String valid = getValidationSymbol(entry.getValidationState());

				html.append("\t\t\t<tr>" + variantTD + valid + "</td>"
							+ variantTD + StringEscapeUtils.escapeHtml4(String.valueOf(entry.getChromosomeName())) + "</td>"
							+ variantTD + StringEscapeUtils.escapeHtml4(String.valueOf(entry.getCodingHGVS().isEmpty() ? entry.getGenomicHGVS() : entry.getCodingHGVS())) + "</td>"
							+ variantTD + StringEscapeUtils.escapeHtml4(String.valueOf(entry.getProteinHGVS())) + "</td>"
							+ variantTD + StringEscapeUtils.escapeHtml4(gene) + "</td>"
							+ variantTD + nf.format(entry.getFrequency()) + "</td>"
							+ variantTD + getConsquenceName(entry) + "</td>"
							+ variantMutationTD + entry.getType().name + "</td>"
							+ variantTD + getKnownStatus(entry) + "</td>"
							+ variantTD + maf + "</td>"
							+ variantTD + entry.getZygosity().name + "</td>"
							+ "</tr>\n");
			}

			html.append("\t\t</table>\n");
		}
		else
			html.append("\t\t<div id=\"important\">No Variants have been identified.</div>\n");

		return html.toString();
	}

	/**
	 * Prints "-" when the variant has no worst consequence.
	 */
	private String getConsquenceName(VariantGensearch var)
	{
		if (var.getWorstConsequence() != null)
			return var.getWorstConsequence().getType().getName();

		return "-";
	}

	private String getKnownStatus(VariantStored var)
	{
		return Reporter.getKnownStatus(var);
	}

	private String getReferenceVersion(String reference)
	{
		String ref = "";

		// "19" or "37" is tested first, so "GRCh37" and "hg19" both map to hg19 and "hg18" maps to
		// hg18. Any other text is shown as given.
		if (reference.contains("19") || reference.contains("37"))
			ref = "hg19";
		else if (reference.contains("18") || reference.contains("37"))
			ref = "hg18";
		else
			ref = reference;

		return ref;
	}

	public void setRequiredCoverage(int coverage)
	{
		this.requiredCoverage = coverage;
	}
	
	public void setFilters(List<VariantFilter> filters)
	{
		// Null is replaced by an empty list, which keeps the filters field non-null.
		if (filters == null)
			filters = Collections.emptyList();
		
		this.filters = filters;
		
	}
}
