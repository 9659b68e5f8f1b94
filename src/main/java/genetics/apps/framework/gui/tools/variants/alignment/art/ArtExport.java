/*
 * Shows a dialog that collects settings for rendering a set of variants into an image file, and
 * runs the export when the user saves. The constructor only stores the variant list, name, species
 * and species version. content() lays out the pre-built widgets in a form. The save action reads
 * those widgets when clicked, passes the values to an ArtExporter and writes to the file picked in
 * a chooser that filters for .png endings. Both success and an IOException end in a message dialog
 * shown over this dialog.
 */
package genetics.apps.framework.gui.tools.variants.alignment.art;

import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.art.ArtColorFactory;
import genetics.lib.tools.art.ArtColorFactory.ColorScheme;
import genetics.lib.tools.art.ArtDimensionFactory;
import genetics.lib.tools.art.ArtDimensionFactory.DimensionType;
import genetics.lib.tools.art.ArtExporter;
import genetics.lib.tools.art.ArtLayoutFactory;
import genetics.lib.tools.art.ArtLayoutFactory.LayoutType;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class ArtExport extends AbstractDialog {

	/**
	 * Stored as given and handed to the exporter on every save, together with the species and
	 * version.
	 */
	private final List<VariantGensearch> allVariants;
	private final String name;
	private final Species species;
	private final int speciesVersion;

	private JPanel content = new JPanel();

	/**
	 * Defaults to 3840 by 2160. The spinner models keep each side within 1..100000, so the Integer
	 * casts in the save action always see a value in that range.
	 */
	private JSpinner width = new JSpinner(new SpinnerNumberModel(3840, 1, 100000, 1));
	private JSpinner height = new JSpinner(new SpinnerNumberModel(2160, 1, 100000, 1));
	/**
	 * The combo lists every LayoutType constant in declaration order, so the first constant is
	 * selected initially.
	 */
	@SuppressWarnings("unchecked")
	private JComboBox<LayoutType> layout = new JComboBox<LayoutType>(ArtLayoutFactory.LayoutType.values());
	@SuppressWarnings("unchecked")
	private JComboBox<ColorScheme> colors = new JComboBox<ColorScheme>(ArtColorFactory.ColorScheme.values());
	@SuppressWarnings("unchecked")
	private JComboBox<DimensionType> dimension = new JComboBox<DimensionType>(ArtDimensionFactory.DimensionType.values());

	private final JCheckBox linkResolutions = new JCheckBox("Link dimensions");
	private final JCheckBox animate = new JCheckBox("Animated");

	public ArtExport(JFrame root, List<VariantGensearch> allVariants, String name, Species species, int speciesVersion) {
		super(root, "Art export", DialogType.Framework);
		this.allVariants = allVariants;
		this.name = name;
		this.species = species;
		this.speciesVersion = speciesVersion;
	}



	@Override
	protected void die() {

	}

	@Override
	protected JComponent content() {
		// Rows are stacked top to bottom in the order they are added. The vertical glue before the
		// button row pushes the buttons to the bottom when the dialog is taller than the form.
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel("Resolution"), linkResolutions));

		content.add(SwingTools.createLine(
				SwingTools.boldenJLabel("Width"), width,
				SwingTools.boldenJLabel("Width"), height));

		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel("Layout"), layout));

		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel("Colors"), colors));

		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel("Dimensions"), dimension));

		content.add(SwingTools.createHorizontalSeparator());

		content.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel("Animate"), animate));

		content.add(Box.createVerticalGlue());

		// The buttons take their labels and behaviour from the save action below and from the
		// inherited escape action.
		content.add(SwingTools.createRightAlignedLine(new JButton(save), new JButton(escape)));

		return content;
	}

	/**
	 * Because this is a field initializer, the action exists before content() wraps it in a
	 * button.
	 */
	private AbstractAction save = new AbstractAction("Save") {

		@Override
		public void actionPerformed(ActionEvent arg0) {


			JFileChooser fc = new JFileChooser();

			// The filter only affects which files the chooser lists. The selected file is used
			// exactly as returned, with no ending added.
			ArrayList<String> endings = new ArrayList<String>();
			endings.add(".png");

			EndingFileFilter filter = new EndingFileFilter(endings);
			fc.setFileFilter(filter);

			// Any result other than approve, such as cancel, leaves the method without exporting.
			int returnVal = fc.showOpenDialog(dialog);
			if(returnVal == JFileChooser.APPROVE_OPTION)
			{
				File file = fc.getSelectedFile();

				try {
					ArtExporter export = new ArtExporter();

					// Every setting is read at click time, so changes made after the dialog opened
					// are used. The name and the variants come from the constructor.
					export.setDimension((Integer)width.getValue(), (Integer)height.getValue());
					export.setLayout((LayoutType)layout.getSelectedItem());
					export.setColors((ColorScheme)colors.getSelectedItem());
					export.setName(name);
					export.setVariants(allVariants);
					export.setAnimated(animate.isSelected());

					// When triggered by the button, this runs on the Swing event thread, so the
					// dialog does not respond until the export returns.
					export.export(file, species, speciesVersion);

					JOptionPane.showMessageDialog(dialog, "Export finished");
				} catch (IOException e) {
					// Only IOException is caught. The user sees a generic message while the stack
					// trace goes to standard error.
					e.printStackTrace();
					JOptionPane.showMessageDialog(dialog,
							"Error during export",
							"Art export error",
							JOptionPane.ERROR_MESSAGE);
				}

			}
		}
	};
}
