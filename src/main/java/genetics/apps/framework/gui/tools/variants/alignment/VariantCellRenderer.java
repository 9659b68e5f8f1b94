/*
 * Decorates each cell of the alignment variant table. Every call maps the view column and row to
 * model indices, fetches the variant from the shared AlignmentVariantsModel where needed, and sets
 * the text colour, tooltip and formatted text for that column. It then paints the background from
 * the selection state or the variant's marked, locally known or phenotype status. The model, the
 * known variants and the regions of interest given to the constructor feed both steps.
 */
package genetics.apps.framework.gui.tools.variants.alignment;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.visualization.viewer.gui.tools.VariantPopup;
import genetics.apps.visualization.viewer.gui.tools.reporting.VariantReport;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.enums.ValidationState;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for the alignment variant table
 *
 */
public class VariantCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Formats fractions as percentages with at most one decimal, e.g. 0.873 becomes "87.3%".
	 */
	private final DecimalFormat formatPercentage = new DecimalFormat("##.#%");
	private final AlignmentVariantsModel model;
	private final KnownVariants knownVariants;
	private final RegionsOfInterest roi;

	public VariantCellRenderer(final AlignmentVariantsModel model, final KnownVariants knownVariants, final RegionsOfInterest roi)
	{
		this.model = model;
		this.knownVariants = knownVariants;
		this.roi = roi;
	}
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, int col)
	{
		final JLabel c = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		col = table.convertColumnIndexToModel(col);//important, the renderer is found for the column of the model and not for the view
		// Color the text
		Color textColor = Color.BLACK;
		// Starts from the text the default renderer produced, so columns without a case below keep
		// the plain value text.
		String text = c.getText();
		String tooltip = null;

		switch (col)
		{
			case AlignmentVariantsModel.NAME_INDEX: {//name
				// The view row must be converted because sorting or filtering can reorder rows,
				// while getVariant expects a model row index.
				final VariantGensearch variant = model.getVariant(table.convertRowIndexToModel(row));
				//determine which gene is affected
				final Gene variantGene = VariantReport.getGene(roi, variant, null);
				//ensure the variant lies within 1000 bases of a valid protein-coding gene
				if(variantGene != null
					&& variantGene.getStart() - 1000 <= variant.getPosition() && variantGene.getStop() + 1000 >= variant.getPosition() && variantGene.isValid()
					&& variantGene.getTranscript(variantGene.getSelectedTranscript()).getType() == Transcript.Type.Protein)
				{
					// Computed only when the nearby, valid, protein-coding gene checks pass;
					// otherwise the tooltip stays null.
					final String codingName = HGVSDNA.getCodingName(variant, variantGene, variantGene.getSelectedTranscript());
					if(!codingName.isEmpty())
					{
						tooltip = "Coding: " + codingName;
					}
				}
				break;
			}
			case AlignmentVariantsModel.QUALITY_INDEX: {//quality, falls through to the percentage formatting
				if(value != null)
				{
					// Quality cells get this Phred tooltip and then continue into the percentage
					// colouring and formatting below.
					tooltip = "Phred: " + Utils.phredQuality((Double)value);
				}
			}
			case AlignmentVariantsModel.BALANCE_INDEX:
			case AlignmentVariantsModel.POSITION_BALANCE_INDEX: {
				if(value != null)
				{
					// With getPercentageColor, a value of 0.9 maps to (1 - 0.9) * 250 = 25 on the
					// 0..250 scale, close to the green end.
					textColor = getPercentageColor((Double)value);
					text = formatPercentage.format(value);
				}
			}
				break;
			case AlignmentVariantsModel.FREQUENCY_INDEX: {//frequency
				if(value != null)
				{
					// The value is inverted before colouring, so a frequency of 0.9 is coloured as
					// 0.1, toward red, while 0.1 is coloured as 0.9.
					textColor = getPercentageColor(1 - (Double)value);
					text = formatPercentage.format(value);
				}
			}
			break;
			case AlignmentVariantsModel.COVERAGE_INDEX:
				// Coverage of 14 reads or fewer is shown in red; 15 and above keeps the default
				// black.
				if(value != null && (Integer)value < 15)
					{
						textColor = Color.RED;
					}
				break;
			case AlignmentVariantsModel.READS_INDEX:
				// Fewer than 7 supporting reads are shown in red.
				if(value != null && (Integer)value < 7)
					{
						textColor = Color.RED;
					}
				break;
			case AlignmentVariantsModel.GENES_INDEX: {
				final VariantGensearch variant = model.getVariant(table.convertRowIndexToModel(row));
				tooltip = VariantCellRendererUtils.getGeneTooltip(variant.getPosition(), variant.getPosition(), variant.getGenes(), variant.getWorstConsequence());
				text = VariantCellRendererUtils.getGeneText(variant.getPosition(), variant.getPosition(), variant.getGenes(), variant.getWorstConsequence());
				break;
			}
			case AlignmentVariantsModel.TYPE_INDEX: {
				final Consequence cons = model.getVariant(table.convertRowIndexToModel(row)).getWorstConsequence();
				if(cons != null)
				{
					// Colours the text by where the consequence type lies between 0 and the type
					// value of NO_CONSEQUENCE.
					textColor = Colors.getQualityColor(Color.GREEN, Color.RED, cons.getType().type, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, 255);
					tooltip = "<html>" + VariantTools.getConsequenceDescription(cons.getType()) + "<br>" + VariantPopup.getCodonChangeHtml(cons) + "<html>";
				}
				break;
			}
			case AlignmentVariantsModel.KNOWN_INDEX: {
				final int modelIndex = table.convertRowIndexToModel(row);
				final VariantGensearch variant = model.getVariant(modelIndex);
				// Only locally known variants get the marked-type colour, the known tooltip and
				// the possible underline.
				if(variant.isLocalyKnown())
				{
					final VariantGensearch.MarkedType type = VariantTools.getWorstMarkedType(variant, knownVariants);
					textColor = Colors.createDarkerColor(type.color, .5);
					final List<VariantStored> localVariants = VariantTools.getLocalVariantsFor(knownVariants, variant);
					tooltip = VariantCellRendererUtils.getKnownTooltip(localVariants);
					boolean validated = false;
					// A single stored entry in the Validated state is enough to underline the
					// cell.
					for(final VariantStored stored : localVariants)
					{
						if(stored.getValidationState() == ValidationState.Validated)
						{
							validated = true;
							break;
						}
					}
					if(validated)
					{
						final Font font = c.getFont();
						@SuppressWarnings("unchecked")
						final Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>)font.getAttributes();
						attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
						c.setFont(font.deriveFont(attributes));
					}
				}
				break;
			}
			case AlignmentVariantsModel.PREDICTION_INDEX: {
				final VariantGensearch variant = model.getVariant(table.convertRowIndexToModel(row));
				tooltip = VariantCellRendererUtils.getPredictionTooltip(variant, "");
				textColor = VariantCellRendererUtils.getPredictionColor(variant, Color.GREEN, Color.RED);
				break;
			}
			default:
				break;
		}
		// Set for every cell, so a reused label never carries over the previous cell's colour,
		// tooltip or text.
		c.setForeground(textColor);
		c.setToolTipText(tooltip);
		c.setText(text);

		// Color the background
		c.setOpaque(true);
		// The label is made opaque so that the background colour chosen below is actually painted.
		Color backgroundColor = Color.WHITE;
		if(isSelected)
		{
			backgroundColor = Colors.LIGHT_BLUE;
		}
		else
		{
			// Background priority is marked type first, then locally known, then relevant
			// phenotype; a variant matching none stays white.
			final VariantGensearch variant = model.getVariant(table.convertRowIndexToModel(row));
			if(variant.isMarked())
			{
				backgroundColor = variant.getMarkedType().color;
			}
			else if(variant.isLocalyKnown())
			{
				backgroundColor = Colors.SANDY;
			}
			else if(variant.hasRelevantPhenotype())
			{
				backgroundColor = Colors.PHENOTYPE;
			}
		}
		c.setBackground(backgroundColor);
		return c;
	}
	/**
	 *
	 * @param perc
	 * @return Returns a color that is more red if perc is lower and more green if perc closer to 1 or 1 exactly
	 */
	public static Color getPercentageColor(final double perc)
	{
		// Maps perc 1 to 0 and perc 0 to 250 on the quality scale, e.g. perc 0.8 gives (1 - 0.8) *
		// 250 = 50.
		return Colors.getQualityColor(Color.RED, Color.GREEN, (int)((1 - perc) * 250), 250, 255);
	}
}
