/*
 * Renders each cell of the variants table as a coloured label. The model column decides how the
 * value is formatted, coloured and given a tooltip, using the good and bad colours and the
 * known-variant data from the controller. The row's variant decides the background colour. The
 * table's model must be a VariantsTableModel, and each numeric column must hold the Double or
 * Integer its case casts to.
 */
package genetics.apps.visualization.viewer.gui.tools.variants;

import genetics.apps.visualization.viewer.controller.ViewerController;
import genetics.apps.visualization.viewer.gui.tools.VariantPopup;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.gui.tables.variants.VariantCellRendererUtils;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.VariantTools;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellRenderer extends DefaultTableCellRenderer
{
	private ViewerController controller;

	private DecimalFormat formatNumber = new DecimalFormat("#.###");
	/**
	 * The percent pattern multiplies by 100 and keeps at most one decimal, so 0.1234 shows as
	 * 12.3% and 0.5 as 50%.
	 */
	private DecimalFormat formatPercentage = new DecimalFormat("##.#%");

	public CellRenderer( ViewerController controller )
	{
		this.controller = controller;
	}
	
	public Component getTableCellRendererComponent ( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col )
	{
		
		JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		// Null cells keep the superclass's default look and skip the variant lookup, so they get
		// no custom colours or background.
		if ( value == null )
			return c;
		// View indices are converted to model indices so that the variant and the column constants
		// stay correct after sorting or column reordering.
		row = table.convertRowIndexToModel(row);
		col = table.convertColumnIndexToModel(col);
		
		VariantGensearch variant = ((VariantsTableModel)table.getModel()).getVariant(row);
				
		c.setToolTipText( null );
		
		// The renderer reuses one label for every cell, so columns not handled below need these
		// defaults of black text, the raw text and no tooltip, or they would inherit values from
		// the previous cell.
		Color textColor = Color.black;
		String text = c.getText();
		String tooltip = null;
		
		switch (col)
		{
			case VariantsTableModel.QUALITY_INDEX: //qual
				tooltip = "Phred: " + Utils.phredQuality( (Double)value);
				// falls through to the percentage colouring
			case VariantsTableModel.BALANCE_INDEX:
			case VariantsTableModel.BALANCE_POS_INDEX:
				// A Double fraction between 0 and 1 is mapped in reverse onto 0 to 250, so 0.5
				// gives 125 and 1.0 gives 0. Values outside 0 to 1 fall outside that range.
				textColor = Colors.getQualityColor( controller.getConfig().getColorBad(), controller.getConfig().getColorGood(), (int)(250.0*(1.0 - (Double)value)), 250, 255 );
				text = formatPercentage.format(value);
				break;
			case VariantsTableModel.FREQUENCY_INDEX: // relat. freq
				// This uses the same scale as above with the good and bad colours swapped, so
				// frequency runs the opposite way along the colour scale.
				textColor = Colors.getQualityColor( controller.getConfig().getColorGood(), controller.getConfig().getColorBad(), (int)(250.0*(1.0 - (Double)value)), 250, 255 );
				text = formatPercentage.format(value);
				break;
			case VariantsTableModel.COVERAGE_INDEX:
				// Coverage below 15 turns the text bad, and so do fewer than 7 reads below; other
				// values stay black.
				if ( (Integer)value < 15 )
					textColor = controller.getConfig().getColorBad();
				break;
			case VariantsTableModel.READS_INDEX:
				if ( (Integer)value < 7 )
					textColor = controller.getConfig().getColorBad();
				break;
			case VariantsTableModel.GENES_INDEX:
				// The variant's single position is passed as both the start and the end of the
				// range.
				tooltip = VariantCellRendererUtils.getGeneTooltip( variant.getPosition(), variant.getPosition(), variant.getGenes(), variant.getWorstConsequence() );
				text = VariantCellRendererUtils.getGeneText( variant.getPosition(), variant.getPosition(), variant.getGenes(), variant.getWorstConsequence() );
				break;
			case VariantsTableModel.TYPE_INDEX: //Cons
				Consequence cons = variant.getWorstConsequence();
				if ( cons != null )
				{
					// The consequence type's numeric code is scaled against the NO_CONSEQUENCE
					// code as the maximum. With no worst consequence, the cell stays black and has
					// no tooltip.
					textColor = Colors.getQualityColor( controller.getConfig().getColorGood(), controller.getConfig().getColorBad(), 
							cons.getType().type, VariantTools.ConsequenceType.NO_CONSEQUENCE.type, 255 );
					tooltip = "<html>" + VariantTools.getConsequenceDescription( cons.getType() ) + "<br>" + VariantPopup.getCodonChangeHtml(cons) + "<html>";
				}
				break;
			case VariantsTableModel.KNOWN_INDEX: //Known
				if ( variant.isLocalyKnown() )
				{
					// Only locally known variants are coloured, with a darkened colour of the
					// worst marked type among the matching known variants and a tooltip listing
					// the local entries.
					VariantGensearch.MarkedType type = VariantTools.getWorstMarkedType( variant, controller.getKnownVariants() );
					textColor = type.color;
					textColor = Colors.createDarkerColor( type.color, 0.4 );
					List<VariantStored> localVariants = VariantTools.getLocalVariantsFor( controller.getKnownVariants(), variant );
					tooltip = VariantCellRendererUtils.getKnownTooltip( localVariants );
				}
				break;
			case VariantsTableModel.PREDICTION_INDEX: // Predict
				tooltip = VariantCellRendererUtils.getPredictionTooltip( variant, controller.getVariantInfo().getVariantSourceName( variant.getIdSource() ) );
				textColor = VariantCellRendererUtils.getPredictionColor( variant, controller.getConfig().getColorGood(), controller.getConfig().getColorBad() );
				break;
		}
		
		
		c.setForeground( textColor );
		c.setText(text);
		c.setToolTipText( tooltip );
		// Opaque must be set for the background colour below to be painted.
		c.setOpaque( true );
		
		c.setBackground( getBackgroundColor( variant, isSelected ) );
		
		return c;
	}

	/**
	 * Selection beats marking, and marking beats local knowledge; the relevant-phenotype grey or
	 * plain white stays only when none of these applies.
	 */
	public static Color getBackgroundColor( VariantGensearch variant, boolean isSelected )
	{
		Color backgroundColor = variant.hasRelevantPhenotype() ? Color.LIGHT_GRAY : Color.white;
		if ( isSelected )
			backgroundColor = Colors.LIGHT_BLUE;
		else if ( variant.isMarked() )
			backgroundColor = variant.getMarkedType().color;
		else if ( variant.isLocalyKnown() )
			backgroundColor = Colors.SANDY;
		return backgroundColor;
	}
}
