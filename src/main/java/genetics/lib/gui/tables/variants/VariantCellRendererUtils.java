/*
 * Static builders of the html texts, tooltips and colors that the variant table cells show, taking
 * stored variants, genes, consequences and predictions as input. The tooltip builders open an html
 * string and add titled lines through appendLine, which skips empty values; VARIANT_SORTER fixes
 * the order of stored variants in the known-variant tooltip. Nothing is kept between calls.
 */
package genetics.lib.gui.tables.variants;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.HtmlTools;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.ConsensusConsequence;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Texts, tooltips and colors shared by the variant tables
 * 
 */
public class VariantCellRendererUtils {

	/**
	 * Orders stored variants by marked type (the worst, lowest ordinal first, as in
	 * VariantTools.getWorstType), then validation state, then save time (newest first).
	 */
	public static final Comparator<VariantStored> VARIANT_SORTER = new Comparator<VariantStored>() {
		@Override
		public int compare(VariantStored a, VariantStored b) {
			int result = a.getType().compareTo(b.getType());
			if (result == 0) {
				result = a.getValidationState().compareTo(b.getValidationState());
			}
			if (result == 0) {
				// The arguments are swapped so the newer save sorts first: save times 200 and 100
				// put the 200 one ahead.
				result = Long.compare(b.getSaveTime(), a.getSaveTime());
			}
			return result;
		}
	};

	/**
	 * Html entity shown in each type's color as a marker before the type name.
	 */
	private static final String SQUARE = "&#x25A0;";

	/**
	 * @param localVariants the locally stored versions of a variant
	 * @return html tooltip listing them, sorted with VARIANT_SORTER
	 */
	public static String getKnownTooltip(List<VariantStored> localVariants) {
		// Sorting a copy leaves the caller's list in its own order.
		List<VariantStored> sorted = new ArrayList<VariantStored>(localVariants);
		Collections.sort(sorted, VARIANT_SORTER);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		StringBuilder tooltip = new StringBuilder("<html>");
		for (VariantStored variant : sorted) {
			tooltip.append(HtmlTools.createHtmlColoredText(SQUARE, variant.getType().color)).append(" <b>").append(variant.getType().name).append("</b>");
			// An empty validation state name adds no parentheses.
			if (!variant.getValidationState().getName().isEmpty()) {
				tooltip.append(" (").append(variant.getValidationState().getName()).append(")");
			}
			tooltip.append("<br>");
			appendLine(tooltip, "Project", variant.getProjectName());
			appendLine(tooltip, "Patient", variant.getPatientName());
			appendLine(tooltip, "HGVS", variant.getGenomicHGVS());
			appendLine(tooltip, "Phenotype", variant.getPhenotype());
			appendLine(tooltip, "Comment", variant.getComment());
			// A save time of 0 or less counts as unknown and its line is left out.
			if (variant.getSaveTime() > 0) {
				appendLine(tooltip, "Saved", dateFormat.format(new Date(variant.getSaveTime())));
			}
			// The extra break leaves a blank line between variants.
			tooltip.append("<br>");
		}
		return tooltip.append("</html>").toString();
	}

	private static void appendLine(StringBuilder html, String title, String value) {
		// Null or empty values add nothing, not even the title, so absent fields leave no empty
		// lines.
		if (value != null && !value.isEmpty()) {
			html.append("<b>").append(title).append(":</b> ").append(value).append("<br>");
		}
	}

	/**
	 * @param start first position of the variant or region
	 * @param stop last position of the variant or region
	 * @param genes genes near or overlapping it
	 * @param worst worst consequence, may be null
	 * @return html tooltip describing every gene and where the region lies in it
	 */
	public static String getGeneTooltip(int start, int stop, List<Gene> genes, Consequence worst) {
		StringBuilder tooltip = new StringBuilder("<html>");
		if (genes.isEmpty()) {
			tooltip.append("No gene nearby");
		}
		for (Gene gene : genes) {
			tooltip.append("<b>").append(gene.getName()).append("</b>");
			// The id is added only when it is set and differs from the name.
			if (gene.getId() != null && !gene.getId().isEmpty() && !gene.getId().equals(gene.getName())) {
				tooltip.append(" (").append(gene.getId()).append(")");
			}
			tooltip.append(": ").append(getLocation(start, stop, gene)).append("<br>");
			// The consequence line appears only under the gene the worst consequence affects.
			if (worst != null && gene.equals(worst.getAffectedGene())) {
				tooltip.append("&nbsp;&nbsp;").append(worst.getType().getName()).append(": ")
						.append(VariantTools.getConsequenceDescription(worst.getType())).append("<br>");
			}
		}
		return tooltip.append("</html>").toString();
	}

	/**
	 * @return where the region lies relative to the gene, following its strand
	 */
	private static String getLocation(int start, int stop, Gene gene) {
		if (gene.isOverlapping(start, stop)) {
			return "inside";
		}
		// A region that neither overlaps nor ends before the gene is taken to lie after it; the
		// distance is measured between the nearest ends.
		boolean before = stop < gene.getStart();
		int distance = before ? gene.getStart() - stop : start - gene.getStop();
		// The strand flips the direction: for a gene at 1000 to 2000, a region 900 to 950 gives
		// before true and distance 50, so "50 bases upstream" on the forward strand and downstream
		// on the reverse one.
		return distance + " bases " + (before != gene.isReverse() ? "upstream" : "downstream");
	}

	/**
	 * @return html text naming the genes: the one of the worst consequence in bold, the ones not
	 *         overlapping the region in gray
	 */
	public static String getGeneText(int start, int stop, List<Gene> genes, Consequence worst) {
		StringBuilder text = new StringBuilder("<html>");
		for (int i = 0; i < genes.size(); i++) {
			Gene gene = genes.get(i);
			String name = gene.getName();
			if (worst != null && gene.equals(worst.getAffectedGene())) {
				name = "<b>" + name + "</b>";
			}
			if (!gene.isOverlapping(start, stop)) {
				// Gray wraps the already bolded name, so a worst-consequence gene that does not
				// overlap shows bold and gray.
				name = HtmlTools.createHtmlColoredText(name, Color.gray);
			}
			text.append(i > 0 ? ", " : "").append(name);
		}
		return text.append("</html>").toString();
	}

	/**
	 * @param sourceName name of the annotation source, may be empty
	 * @return html tooltip with the SIFT, PolyPhen2 and clinical significance predictions
	 */
	public static String getPredictionTooltip(VariantGensearch variant, String sourceName) {
		StringBuilder tooltip = new StringBuilder("<html>");
		if (sourceName != null && !sourceName.isEmpty()) {
			appendLine(tooltip, "Source", sourceName);
		}
		if (!variant.hasPrediction()) {
			// Without a prediction the text tells an unchecked variant from one checked without
			// result.
			tooltip.append(variant.getPrediction() == ConsensusConsequence.Unchecked ? "Not checked" : "No prediction available");
		} else {
			if (variant.getSiftPrediction().isKnown()) {
				// Only known predictions are listed; getScore appends the score in parentheses
				// unless it is negative, for example " (0.02)".
				appendLine(tooltip, "SIFT", variant.getSiftPrediction() + getScore(variant.getSiftScore()));
			}
			if (variant.getPolyPhen2Prediction().isKnown()) {
				appendLine(tooltip, "PolyPhen2", variant.getPolyPhen2Prediction() + getScore(variant.getPolyPhen2Score()));
			}
			ClinicalSignificance clinical = variant.getClinicalSignificance();
			appendLine(tooltip, "Clinical significance", clinical.name);
			appendLine(tooltip, "Consensus", variant.getPredictionName());
		}
		return tooltip.append("</html>").toString();
	}

	private static String getScore(double score) {
		return score < 0 ? "" : " (" + score + ")";
	}

	/**
	 * @return good for a benign consensus prediction, bad for a pathogenic one, a mix for an
	 *         important one and null (the default color) without prediction
	 */
	public static Color getPredictionColor(VariantGensearch variant, Color good, Color bad) {
		ConsensusConsequence prediction = variant.getPrediction();
		// No color for a missing prediction or one ranked below Basic.
		if (!variant.hasPrediction() || prediction.getImportance() < ConsensusConsequence.Basic.getImportance()) {
			return null;
		}
		int max = ConsensusConsequence.Pathogenic.getImportance() - ConsensusConsequence.Basic.getImportance();
		// The value passed is the distance from Pathogenic, 0 for a Pathogenic prediction and max
		// for a Basic one, which getQualityColor uses as the position between good and bad.
		return Colors.getQualityColor(good, bad, ConsensusConsequence.Pathogenic.getImportance() - prediction.getImportance(), max, 255);
	}
}
