/*
 * Final import step: it lists the aligners the controller offers, lets the user pick one and the
 * references to align against, and on finish starts an alignment for each raw data entry the
 * dialog collected. activate rebuilds the aligner list each time the step is shown and filters it
 * for paired-end input. finish maps the chosen name back to the controller's aligner index. The
 * reference list reports changes through changed, which makes the dialog recheck isOk. Optional
 * variant scanning reuses the options stored for the first variant detector.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.gui.widgets.reference.ReferenceList;
import genetics.lib.data.interfaces.ChangeListener;
import genetics.lib.gui.SwingTools;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportAlignment extends JPanel implements ImportStep, ChangeListener<ReferenceList>, ItemListener
{
	private final ImportDialog importer;
	private final FrameWorkController controller;

	private ReferenceList	references;
	private JCheckBox		useScanner	= new JCheckBox();
	private JComboBox<String>	aligners	= new JComboBox<>();
	private JLabel	alignerLabel;

	public ImportAlignment(final ImportDialog importer, final FrameWorkController controller)
	{
		this.importer = importer;
		this.controller = controller;

		setupGUI();
	}

	private void setupGUI()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		references = new ReferenceList(controller);
		references.updateList(null);
		references.addListener(this);

		alignerLabel = SwingTools.newLabel("Aligner ", "Select aligner to be used", true);
		this.add(SwingTools.createLeftAlignedLine(alignerLabel, aligners));
		this.add(SwingTools.createLeftAlignedLine(SwingTools.newLabel("References", "Select reference to align against", true)));
		this.add(references);
		useScanner.setSelected(true);
		final JLabel variantScanLabel = new JLabel("Scan for variants");
		// The tooltip is built once at construction, so it shows the scanner options stored at
		// that moment.
		variantScanLabel.setToolTipText("Use last used options: " + ConfigOption.parseOptions(getScannerOptions()));
		this.add(SwingTools.createLeftAlignedLine(variantScanLabel, useScanner));
	}

	@Override
	public boolean isOk()
	{
		return references.canAlign();
	}

	@Override
	public void activate()
	{
		// Paired-end means a second source file name was set. In that case only aligners that
		// accept paired-end reads are offered, so combo indices can differ from controller
		// indices.
		final boolean pairedEnd = importer.getSourcePairName() != null && !importer.getSourcePairName().isEmpty();
		final List<String> alignerNames = new ArrayList<>();
		for (int i = 0; i < controller.getAligners(); i++)
		{
			final Aligner aligner = controller.getAligner(i);
			if (!pairedEnd || aligner.isPairedEndCompatible()) alignerNames.add(aligner.getName());
		}
		final String[] alignerNameArray = alignerNames.toArray(new String[0]);
		// The listener is detached while the model is swapped and reattached before the default is
		// selected, so only that selection updates the aligner tooltip.
		aligners.removeItemListener(this);
		aligners.setModel(new DefaultComboBoxModel<>(alignerNameArray));
		aligners.addItemListener(this);
		final String defaultAligner = controller.getProject().getDefaultAlignerName();
		for (int i = 0; i < alignerNameArray.length; i++)
		{
			if (defaultAligner.equals(alignerNameArray[i])) aligners.setSelectedIndex(i);
		}
		references.selectBestReferences();
	}

	private List<ConfigOption> getScannerOptions()
	{
		final String scannerName = controller.getVariantDetector(0).getName();
		return controller.getProject().getConfig(scannerName);
	}

	@Override
	public void finish()
	{
		final String alignerName = (String)aligners.getSelectedItem();
		// The combo may be filtered, so the name is searched among all controller aligners; if
		// none matches, index 0 is used.
		int alignerId = 0;
		for (int i = 0; i < controller.getAligners(); i++)
		{
			final Aligner aligner = controller.getAligner(i);
			if (aligner.getName().equals(alignerName))
			{
				alignerId = i;
				break;
			}
		}
		final List<ConfigOption> storedOptions = controller.getProject().getConfig(alignerName);
		List<ConfigOption> optionsScanner = null;
		if (useScanner.isSelected()) optionsScanner = getScannerOptions();
		for (final PatientRawData raw : importer.getRawDataEntries())
		{
			raw.setReferences(references.getReferences());
			List<ConfigOption> options = storedOptions;
			// When no options are stored for this aligner, options are computed per entry from its
			// read count, average read length and data type.
			if (storedOptions.isEmpty()) options = controller.getAligner(alignerId).getOptions(controller.getConfig().useAdvancedOptions(), references.getSelectedReferenceLength(), (int)raw.getReads(), raw.getAverageReadLength(), raw.getDataType(), controller.isUpdated());
			// optionsScanner stays null when scanning is off.
			controller.alignRead(alignerId, options, raw, 0, optionsScanner);
		}
		// This step has no next, so the dialog hides itself here.
		importer.stepFinished();
	}

	@Override
	public void abort()
	{
	}

	@Override
	public void changed(final ReferenceList list)
	{
		importer.stepStateChanged();
	}

	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public void activate(final String error)
	{
		activate();
	}

	@Override
	public void itemStateChanged(final ItemEvent event)
	{
		if (event.getSource() == aligners)
		{
			final String alignerName = (String)aligners.getSelectedItem();
			final List<ConfigOption> options = controller.getProject().getConfig(alignerName);
			alignerLabel.setToolTipText("Use last used options: " + ConfigOption.parseOptions(options));
		}
	}
}
