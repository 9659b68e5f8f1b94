/*
 * Collects length, quality and trimming limits for the reads and then either copies the source
 * files unchanged or runs a preprocessing job that filters them. activate rebuilds the spinners
 * with ranges taken from the dialog's metadata and deletes earlier outputs of this step. finish
 * reads the spinner values, hides the form and shows the progress bar. When every limit is at its
 * default and no tags or source errors are present, a background thread copies the files and
 * reports them at once. Otherwise a PreprocessFastq job runs on its own thread, and its callbacks
 * pass the results back through setOutput and stepFinished.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.data.external.preprocess.PreprocessFastq;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.lib.gui.SwingTools;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

public class ImportFilter extends JPanel implements ImportStep, ProgressListener<FrameWorkPlugin> {
	private ImportDialog importer;
	private JSpinner maxSizeSpinner;
	private JSpinner minSizeSpinner;
	private JSpinner leftTrim;
	private JSpinner rightTrim;
	private JSpinner maxSizeTrim;
	private JSpinner minQuality;
	private JProgressBar progressBar;
	private JPanel mainContent = new JPanel();
	private JPanel progress = new JPanel();
	private PreprocessFastq process;
	
	/**
	 * isOk returns this. finish clears it when filtering starts, and only activate sets it again.
	 */
	private boolean ready = true;
	
	/**
	 * All spinners share one size so that the label, glue and spinner rows line up.
	 */
	private JSpinner createSpinner() {
		JSpinner s = new JSpinner();
		s.setMaximumSize(new Dimension(100,50));
		s.setPreferredSize(new Dimension(100,30));
		return s;
	}
	
	public ImportFilter(ImportDialog importer) {
		this.importer = importer;
		this.maxSizeSpinner = createSpinner();
		this.minSizeSpinner = createSpinner();
		this.minQuality = createSpinner();
		this.leftTrim = createSpinner();
		this.rightTrim = createSpinner();
		this.maxSizeTrim = createSpinner();
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		mainContent.setLayout(new BoxLayout(mainContent, BoxLayout.Y_AXIS));
		
		mainContent.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Filtering"))));
		mainContent.add(SwingTools.createLeftAlignedLine(SwingTools.italicJLabel(new JLabel("Properties after trimming"))));
		mainContent.add(SwingTools.createLine(new JLabel("Maximum length"),Box.createHorizontalGlue(), this.maxSizeSpinner));
		mainContent.add(SwingTools.createLine(new JLabel("Minimum length"),Box.createHorizontalGlue(), this.minSizeSpinner));
		mainContent.add(SwingTools.createLine(new JLabel("Minimum average quality (phred)"),Box.createHorizontalGlue(), this.minQuality));
		mainContent.add(SwingTools.createHorizontalSeparator());
		mainContent.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Trimming"))));
		mainContent.add(SwingTools.createLine(new JLabel("5' (Left length)"),Box.createHorizontalGlue(), leftTrim));
		mainContent.add(SwingTools.createLine(new JLabel("3' (Right length)"),Box.createHorizontalGlue(), rightTrim));
		mainContent.add(SwingTools.createLine(new JLabel("Trim if longer than"),Box.createHorizontalGlue(), maxSizeTrim));
		mainContent.add(Box.createVerticalGlue());
		
		progress.setLayout(new BoxLayout(progress, BoxLayout.Y_AXIS));
		progress.add(SwingTools.createLeftAlignedLine(new JLabel("Filtering entries")));
		this.progressBar = new JProgressBar(0,100);
		progress.add(progressBar);
		progress.setVisible(false);
		this.add(mainContent);
		this.add(progress);
	}
	
	@Override
	public boolean isOk() {
		return ready;
	}

	@Override
	public void activate() {
		this.ready = true;
		// Both maxima default to the longest read and the other fields default to 0, which are the
		// values isFilteringNecessary treats as "no change". For example, with a longest read of
		// 250 this spinner starts at 250 with a range of 0..250.
		maxSizeSpinner.setModel(new SpinnerNumberModel(importer.getMeta().getMaxLength(), 0, importer.getMeta().getMaxLength(), 1));
		minSizeSpinner.setModel(new SpinnerNumberModel(0, 0, importer.getMeta().getMaxLength(), 1));
		minQuality.setModel(new SpinnerNumberModel(0, 0, 50, 1));
		leftTrim.setModel(new SpinnerNumberModel(0, 0, importer.getMeta().getMaxLength(), 1));
		rightTrim.setModel(new SpinnerNumberModel(0, 0, importer.getMeta().getMaxLength(), 1));
		maxSizeTrim.setModel(new SpinnerNumberModel(importer.getMeta().getMaxLength(), 0, importer.getMeta().getMaxLength(), 1));
		progress.setVisible(false);
		mainContent.setVisible(true);
		// Files written by an earlier pass through this step are deleted when the step is
		// revisited. The source file is skipped because the copy path can report it as its own
		// output.
		if (importer.getOutputFiles() != null) {
			for (String temp : importer.getOutputFiles()) {
				if (!temp.equals(importer.getSourceName())) new File(temp).delete();
			}
		}
	}

	/**
	 * Returns true as soon as any one setting would change the data. For example, with a longest
	 * read of 250, setting only a minimum length of 20 gives true, while leaving every field at
	 * its default with no tags and no source errors gives false.
	 */
	private boolean isFilteringNecessary(int lengthMin, int lengthMax, int qualMin, int leftTrim, int rightTrim, int maxLengthTrim) {
		return ((importer.getTagsStart()!=null && importer.getTagsStart().length > 0) ||
				(importer.getTagsEnd()!=null && importer.getTagsEnd().length > 0)) ||
				lengthMin > 0 || lengthMax < importer.getMeta().getMaxLength() ||
				qualMin > 0 || leftTrim > 0 || rightTrim > 0 || 
				maxLengthTrim < importer.getMeta().getMaxLength() || importer.hasSourceErrors();
	}
	
	@Override
	public void finish() {
		// The spinner models built in activate hold Integer values, so these casts hold.
		int min = (Integer)minSizeSpinner.getValue();
		int max = (Integer)maxSizeSpinner.getValue();
		int minQ = (Integer)minQuality.getValue();
		int left = ((Integer)leftTrim.getValue()).intValue();
		int right = ((Integer)rightTrim.getValue()).intValue();
		int maxLengthTrim = ((Integer)maxSizeTrim.getValue()).intValue();
		this.mainContent.setVisible(false);
		this.progress.setVisible(true);
		// No setting changes the reads, so the files are only copied, or passed through as they
		// are.
		if (!isFilteringNecessary(min, max, minQ, left, right, maxLengthTrim)) {
			//No filtering wanted, just copy the file and call finish
			new Thread(new Runnable() {
				@Override
				public void run() {
					String read = importer.getSourceName();
					String pair = importer.getSourcePairName();
					String name = "Original";
					// With an empty output folder nothing is copied and the source files are
					// reported as "Original".
					if (!importer.getOutputFolder().isEmpty()) {
						try {
							// This body runs off the event thread, so progress bar updates are
							// posted with invokeLater.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									progressBar.setValue(1);
								}
							});
							// findUniqueFile picks a free name in the output folder, based on the
							// source file's name. read is switched to the copy only when copyFile
							// reports success.
							String destFile = FileTools.findUniqueFile(importer.getOutputFolder()+File.separatorChar, new File(read).getName());
							if (FileTools.copyFile(read, destFile)) {
								read = destFile;
							}
							if (pair != null && !pair.isEmpty()) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										progressBar.setValue(50);
									}
								});
								destFile = FileTools.findUniqueFile(importer.getOutputFolder()+File.separatorChar, new File(pair).getName());
								if (FileTools.copyFile(pair, destFile)) {
									pair = destFile;
									// For paired data the label becomes "Copy" only after the pair
									// copy succeeds. For single reads the else branch sets it
									// directly.
									name = "Copy";
								}
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										progressBar.setValue(1);
									}
								});
							} else name = "Copy";
						} catch (IOException e) {
							// On an IOException all three values go back to the source names and
							// "Original", so a half-finished copy is never reported.
							Utils.logException(e);
							read = importer.getSourceName();
							pair = importer.getSourcePairName();
							name = "Original";
						}
					}
					// One output set is reported, with the read count from the metadata and 0
					// discarded. pair stays null for single-end input.
					importer.setOutput(new String[] {read}, new String[] {pair}, new String[] {name}, new long[] {importer.getMeta().getReads()}, 0);
					importer.stepFinished();		
				}
			}).start();
			return;
		}
		//Now do the filtering
		this.ready = false;
		// The dialog is told the step is no longer ok while the job runs.
		this.importer.stepStateChanged();
		this.process = new PreprocessFastq(importer.getOutputFolder(), importer.getSourceName(), importer.getSourcePairName(), importer.getTagsStart(), importer.getTagsEnd(), importer.getTagErrors(), left, right, min, max, minQ, maxLengthTrim, importer.isBothTagsNeeded(), importer.isForceTagRemoval());
		// The listener is registered before the thread starts, so no progress or completion
		// callback can be missed.
		this.process.addJobProgressListener(this);
		Thread thread = new Thread(this.process, "Preprocessing thread");
		thread.start();
	}

	@Override
	public void abort() {
		// Only a running preprocessing job can be stopped here; the copy thread is not tracked.
		if (this.process != null) this.process.stopJob();
	}

	@Override
	public void jobFinished(FrameWorkPlugin source) {
		// One output per result index is collected. The pair array is created only for paired-end
		// data and is otherwise passed on as null.
		String[] outputs = new String[process.getResults()];
		String[] outputPairs = null;
		if (process.isPairedEnd()) outputPairs = new String[process.getResults()];
		long[] sequences = new long[process.getResults()];
		for (int i=0;i<outputs.length;i++) {
			outputs[i] = process.getResult(i);
			sequences[i] = process.getSequences(i);
			if (outputPairs != null) outputPairs[i] = process.getResultPair(i);
		}
		// When tags were used, each output is named "Tag n", counted from the start tags if there
		// are any and otherwise from the end tags. For example, three start tags give "Tag 1" to
		// "Tag 3". Without tags there is a single output named "Filtered".
		if (!(importer.getTagsStart()==null || importer.getTagsStart().length == 0) ||
				!(importer.getTagsEnd()==null || importer.getTagsEnd().length == 0)) {
			//Tags where searched for
			String[] names = new String[(importer.getTagsStart()!=null && importer.getTagsStart().length > 0) ? importer.getTagsStart().length : importer.getTagsEnd().length];
			for (int i=0;i<names.length;i++) {
				names[i] = "Tag "+(i+1);
			}
			importer.setOutput(outputs, outputPairs, names, sequences, process.getDiscarded());
		} else {
			importer.setOutput(outputs, outputPairs, new String[] {"Filtered"}, sequences, process.getDiscarded());
		}
		importer.stepFinished();
	}

	@Override
	public void jobFailed(FrameWorkPlugin source, String error) {
		importer.stepFinished(error);	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		// Progress values are applied directly to the 0..100 bar.
		progressBar.setValue(progress);
	}

	@Override
	public boolean hasNext() {
		return true;
	}

	@Override
	public void activate(String error) {
		// The error text is ignored; the step is reset as on a normal activation.
		activate();
	}
}
