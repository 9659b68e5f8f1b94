/*
 * A wizard dialog that shows the import steps as cards in a CardLayout and tracks the current one
 * by index. Each step's finish ends with a call to stepFinished. That call advances the index and
 * the card and activates the next step, or hides the dialog after a step with no next. Steps call
 * stepStateChanged when their isOk may have changed. The dialog also holds state passed between
 * steps, such as source and output file names, tag settings, sequence counts and the raw data
 * entries. Cancel and the window's close button run cleanup, which aborts all steps and deletes
 * generated and temporary files.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;

import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ImportDialog extends JDialog
{
	private List<ImportStep>	steps				= new ArrayList<>();
	private JPanel				content;
	private JPanel				mainContent;
	private CardLayout			layout;
	/**
	 * Index into steps of the card on show; it moves together with the CardLayout.
	 */
	private int					step				= 0;

	private String				sourceName			= null;
	private String				sourcePairName		= null;
	private String				sourceQualityName	= null;
	private String[]			outputNames;
	private String[]			outputFiles;
	private String[]			outputPairs;
	private String[]			tagsStart;
	private String[]			tagsEnd;
	private int					tagErrors;
	private boolean				bothTagsNeeded		= true;
	private boolean				forceTagRemoval		= true;
	private boolean				sourceErrors		= false;
	private long[]				sequences;
	private int					discarded;
	private RawMeta				meta;

	private JButton				nextButton;
	private JButton				previousButton;
	private FrameWorkController				controller;
	private boolean				advancedQC;

	private boolean				inputTemporary		= false;

	private boolean		alignSequences				= false;

	private SequencingType	dataType;
	private List<PatientRawData> rawDataEntries = new ArrayList<>();

	public void stepFinished()
	{
		stepFinished(null);
	}

	public void stepFinished(final String error)
	{
		// The step is advanced before the check, so step-1 is the one that just finished.
		step++;
		// A finished step with no next, such as ImportAlignment, hides the dialog instead of
		// showing another card.
		if (!steps.get(step - 1).hasNext())
		{
			setVisible(false);
			return;
		}
		layout.next(mainContent);
		// An error from the finished step goes to activate(String) so the next step can show it.
		if (error == null) steps.get(step).activate();
		else steps.get(step).activate(error);
		updateButtons();
	}

	private AbstractAction	next		= new AbstractAction("Next")
										{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Next only asks the current step to finish; the step itself calls stepFinished when
			// done.
			steps.get(step).finish();
		}
										};
	private AbstractAction	previous	= new AbstractAction("Previous")
										{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Going back aborts the current step and reactivates the previous one; the index is
			// clamped at 0.
			steps.get(step).abort();
			step = Math.max(0, step - 1);
			layout.previous(mainContent);
			steps.get(step).activate();
			updateButtons();
		}
										};
	private AbstractAction	cancel		= new AbstractAction("Cancel")
										{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			cleanup();
		}
										};

	private void cleanup()
	{
		setVisible(false);
		for (final ImportStep step : steps)
		{
			step.abort();
		}
		// Once the alignment step is the current one, output files are kept and nothing is
		// deleted.
		if (steps.get(step) instanceof ImportAlignment)
		{
			return;
		}
		if (outputFiles != null)
		{
			for (final String file : outputFiles)
			{
				// Outputs with the same name as the source are skipped, so the input itself is not
				// deleted here.
				if (!file.equals(sourceName)) FileTools.deleteFile(file);
			}
		}
		if (outputPairs != null)
		{
			for (final String file : outputPairs)
			{
				if (!file.equals(sourcePairName)) FileTools.deleteFile(file);
			}
		}
		// Temporary input files are deleted only in this case, including the pair and quality
		// files.
		if (isInputTemporary())
		{
			FileTools.deleteFile(sourceName);
			FileTools.deleteFile(sourcePairName);
			FileTools.deleteFile(sourceQualityName);
		}
	}

	private void updateButtons()
	{
		// With 6 steps (indices 0 to 5), Previous shows only for steps 1 to 4; on the last card it
		// is disabled and hidden.
		previous.setEnabled(step > 0 && step < steps.size() - 1);
		previousButton.setVisible(previous.isEnabled());
		next.setEnabled(step < steps.size() - 1 && steps.get(step).isOk());
		// A step with no next turns Next into Finish, enabled by isOk alone.
		if (!steps.get(step).hasNext())
		{
			next.setEnabled(steps.get(step).isOk());
			nextButton.setText("Finish");
		}
		else
		{
			nextButton.setText("Next");
		}
	}

	public ImportDialog(final Frame root, final FrameWorkController controller)
	{
		super(root);
		this.controller = controller;

		// The order here is the wizard order and also the card order in setupContent.
		steps.add(new ImportStart(this, controller));
		steps.add(new ImportQC(this, controller));
		steps.add(new ImportBarcodes(this, controller));
		steps.add(new ImportFilter(this));
		steps.add(new ImportSave(this, controller));
		steps.add(new ImportAlignment(this, controller));

		next.setEnabled(step < steps.size());
		setupContent();
		setSize(400, 500);
		setLocation(root.getX() + root.getWidth() / 2 - getWidth() / 2, root.getY() + root.getHeight() / 2 - getHeight() / 2);
		// The close button does nothing by itself; processWindowEvent routes closing to cleanup.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	}

	@Override
	protected void processWindowEvent(final WindowEvent e)
	{
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			cleanup();
		}
	}

	private void setupContent()
	{
		content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

		mainContent = new JPanel();
		layout = new CardLayout();
		mainContent.setLayout(layout);
		for (int i = 0; i < steps.size(); i++)
		{
			// Cards are named by index; navigation uses only next and previous.
			mainContent.add((JPanel)steps.get(i), "" + i);
		}

		content.add(mainContent);

		final JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));

		buttons.add(Box.createHorizontalGlue());

		previousButton = new JButton(previous);
		buttons.add(previousButton);
		nextButton = new JButton(next);
		buttons.add(nextButton);

		buttons.add(new JButton(cancel));

		content.add(buttons);
		setContentPane(content);

		// Sets the buttons for step 0 before the dialog is shown.
		updateButtons();

		setTitle("Raw data import");
	}

	public void stepStateChanged()
	{
		updateButtons();
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName(final String fileName)
	{
		sourceName = fileName;
	}

	public String getSourceQualityName()
	{
		return sourceQualityName;
	}

	public void setSourceQualityName(final String sourceQualityName)
	{
		this.sourceQualityName = sourceQualityName;
	}

	public boolean isPairedend()
	{
		// Paired-end means a second source file name is set and not empty.
		return sourcePairName != null && !sourcePairName.isEmpty();
	}

	public String getSourcePairName()
	{
		return sourcePairName;
	}

	public void setSourcePairName(final String sourcePairName)
	{
		this.sourcePairName = sourcePairName;
	}

	public void setOutput(final String[] files, final String[] pairs, final String[] names, final long[] sequences, final int discarded)
	{
		outputFiles = files;
		outputNames = names;
		outputPairs = pairs;
		this.sequences = sequences;
		this.discarded = discarded;
	}

	public String[] getOutputNames()
	{
		return outputNames;
	}

	public String[] getOutputFiles()
	{
		return outputFiles;
	}

	public String[] getOutputPairFiles()
	{
		return outputPairs;
	}

	public int getDiscarded()
	{
		return discarded;
	}

	public String[] getTagsStart()
	{
		return tagsStart;
	}

	public void setTagsStart(final String[] tagsStart)
	{
		this.tagsStart = tagsStart;
	}

	public String[] getTagsEnd()
	{
		return tagsEnd;
	}

	public void setTagsEnd(final String[] tagsEnd)
	{
		this.tagsEnd = tagsEnd;
	}

	public int getTagErrors()
	{
		return tagErrors;
	}

	public void setTagErrors(final int tagErrors)
	{
		this.tagErrors = tagErrors;
	}

	public void setBothTagsNeeded(final boolean bothTagsNeeded)
	{
		this.bothTagsNeeded = bothTagsNeeded;
	}

	public boolean isBothTagsNeeded()
	{
		return bothTagsNeeded;
	}

	public long[] getSequences()
	{
		return sequences;
	}

	public RawMeta getMeta()
	{
		return meta;
	}

	public void setMeta(final RawMeta meta)
	{
		this.meta = meta;
	}

	public boolean hasSourceErrors()
	{
		return sourceErrors;
	}

	public void setSourceErrors(final boolean sourceErrors)
	{
		this.sourceErrors = sourceErrors;
	}

	public boolean isForceTagRemoval()
	{
		return forceTagRemoval;
	}

	public void setForceTagRemoval(final boolean forceTagRemoval)
	{
		this.forceTagRemoval = forceTagRemoval;
	}

	// get the base or current output directory
	public String getOutputFolder()
	{
		// With an empty base directory the folder is empty; otherwise the base and the project
		// file name are joined, e.g. /data and run1 give /data/run1 with the Unix separator.
		if (controller.getProject().getBaseDirectory().isEmpty()) return "";
		return controller.getProject().getBaseDirectory() + File.separatorChar + controller.getProject().getFileName();
	}

	public boolean isAdvancedQC()
	{
		return advancedQC;
	}

	public void setAdvancedQC(final boolean advancedQC)
	{
		this.advancedQC = advancedQC;
	}

	public boolean isInputTemporary()
	{
		return inputTemporary;
	}

	public void setInputTemporary(final boolean inputTemporary)
	{
		this.inputTemporary = inputTemporary;
	}

	public SequencingType getDataType()
	{
		// An unset data type defaults to DNA.
		if (dataType == null) return SequencingType.DNA;
		return dataType;
	}

	public void setDataType(final SequencingType dataType)
	{
		this.dataType = dataType;
	}

	public List<PatientRawData> getRawDataEntries()
	{
		return rawDataEntries;
	}

	public void setRawDataEntries(final List<PatientRawData> rawDataEntries)
	{
		this.rawDataEntries = rawDataEntries;
	}

	public boolean isAlignSequences()
	{
		return alignSequences;
	}

	public void setAlignSequences(final boolean alignSequences)
	{
		this.alignSequences = alignSequences;
	}

}
