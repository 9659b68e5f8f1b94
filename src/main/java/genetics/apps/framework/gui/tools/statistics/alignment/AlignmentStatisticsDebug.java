/*
 * A dialog that shows summary statistics for one or more reference alignments and fills them in on
 * request. content() builds a column of empty value labels. The Calculate action creates an
 * AlignmentStatisticsGenerator over the alignments, registers the dialog as its progress listener
 * and runs it on a new thread. progressChanged moves the bar, and jobFinished copies the
 * generator's results into the labels on the Swing event thread. The generator field is shared
 * between the action and the callbacks, so jobFinished relies on Calculate having created the
 * generator first.
 */
package genetics.apps.framework.gui.tools.statistics.alignment;

import genetics.apps.framework.data.external.statistics.AlignmentStatisticsGenerator;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.dialog.AbstractDialog;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class AlignmentStatisticsDebug extends AbstractDialog implements ProgressListener<FrameWorkPlugin> {
	private final JPanel content = new JPanel();
	private AlignmentStatisticsGenerator generator;
	private final List<ReferenceAlignment> alignments;
	/**
	 * Alias of the dialog for use inside the anonymous action, where plain "this" would refer to
	 * the action itself.
	 */
	private final AlignmentStatisticsDebug me = this;

	/**
	 * Value labels start empty; only jobFinished gives them text, so they stay blank until a
	 * calculation completes.
	 */
	private final JLabel alignerNames = new JLabel();
	private final JLabel maxScore = new JLabel();
	private final JLabel thirdQuartile = new JLabel();
	private final JLabel averageScore = new JLabel();
	private final JLabel medianScore = new JLabel();
	private final JLabel secondQuartile = new JLabel();
	private final JLabel minScore = new JLabel();
	private final JLabel totalSequences = new JLabel();
	private final JLabel totalDuplicatesSequences = new JLabel();
	private final JLabel averageSkipped = new JLabel();
	private final JLabel averageMatched = new JLabel();
	private final JLabel averageMismatches = new JLabel();
	private final JLabel paired = new JLabel();
	private final JLabel pairedSameChr = new JLabel();
	private final JLabel simulatedTotal = new JLabel();
	private final JLabel simulatedMatch = new JLabel();
	private final JLabel simulatedMismatch = new JLabel();
	private final JLabel simulatedDuplicateMismatch = new JLabel();

	private final JProgressBar progress = new JProgressBar(0, 100);

	/**
	 * A single alignment is wrapped in a one-element list so the rest of the class handles both
	 * constructors the same way; the title carries that alignment's name.
	 */
	public AlignmentStatisticsDebug(JFrame root, ReferenceAlignment alignment) {
		super(root, "Alignment statistics " + alignment.getName(), DialogType.Framework);
		this.alignments = new ArrayList<ReferenceAlignment>();
		alignments.add(alignment);
	}

	/**
	 * The list is stored as passed, not copied, so changes the caller makes before Calculate is
	 * pressed are included in the run.
	 */
	public AlignmentStatisticsDebug(JFrame root, List<ReferenceAlignment> alignments) {
		super(root, "Alignment statistics", DialogType.Framework);
		this.alignments = alignments;
	}

	@Override
	protected void die() {
	}

	@Override
	protected JPanel content() {
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		// The read/alignment header line is shown only when exactly one alignment is inspected;
		// with several, only the aligner names identify them.
		if (alignments.size() == 1) {
			ReferenceAlignment alignment = alignments.get(0);
			content.add(SwingTools.createLeftAlignedLine(new JLabel("Alignment " + alignment.getRead().getName() + "/" + alignment.getName())));			
		}
		// A set keeps each aligner name once, so three alignments from two aligners list two
		// names; HashSet iteration gives no fixed order for them.
		Set<String> names = new HashSet<String>();
		for (ReferenceAlignment alignment : alignments) {
			names.add(alignment.getRawAlignment().getAlignerName());
		}
		// Each name is followed by a space, so the joined text ends with a trailing space.
		String namesString = "";
		for (String name : names) {
			namesString += name + " ";
		}
		alignerNames.setText(namesString);
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Aligners "), alignerNames));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Total sequences "), totalSequences));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Total duplicates "), totalDuplicatesSequences));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Average score "), averageScore));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Maximum score "), maxScore));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Third score "), thirdQuartile));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Median score "), medianScore));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Second score "), secondQuartile));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Minimal score "), minScore));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Average skipped "), averageSkipped));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Average matched "), averageMatched));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Average mismatches "), averageMismatches));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Paired "), paired));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Paired on same chr. "), pairedSameChr));
		content.add(SwingTools.createHorizontalSeparator());
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Total simulated "), simulatedTotal));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Simulated matches "), simulatedMatch));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Simulated mismatches "), simulatedMismatch));
		content.add(SwingTools.createLeftAlignedLine(new JLabel("Mismatches marked dup "), simulatedDuplicateMismatch));
		// The bar sits below the statistics, and the vertical glue after it pushes the button row
		// to the bottom of the dialog.
		content.add(progress);
		content.add(Box.createVerticalGlue());
		content.add(SwingTools.createRightAlignedLine(new JButton(calculate), new JButton(escape)));
		return content;
	}

	@Override
	protected Dimension getDialogSize() {
		return new Dimension(400, 400);
	}

	/**
	 * Every press builds a fresh generator and replaces the field, so jobFinished reads whichever
	 * generator was created most recently.
	 */
	private final AbstractAction calculate = new AbstractAction("Calculate") {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			generator = new AlignmentStatisticsGenerator(alignments);
			// The listener is registered before the thread starts, so no progress or finish
			// callback can be issued before the dialog is listening.
			generator.addJobProgressListener(me);
			Thread thread = new Thread(generator);
			thread.start();
		}
	};

	@Override
	public void jobFinished(FrameWorkPlugin source) {
		// The generator runs on its own thread, so the label updates are queued onto the Swing
		// event thread rather than made from the calling thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				totalSequences.setText(generator.getTotalSequences() + "");
				totalDuplicatesSequences.setText(generator.getDuplicateAlignments() + "");
				averageScore.setText(Utils.probabilityString(generator.getAverageScore()));
				minScore.setText(Utils.probabilityString(generator.getMinScore()));
				// The tooltip on the minimum score shows where that lowest-scoring alignment was
				// found.
				minScore.setToolTipText(generator.getMinimalScoreLocation() + "");
				maxScore.setText(Utils.probabilityString(generator.getMaxScore()));
				medianScore.setText(Utils.probabilityString(generator.getMedianScore()));
				thirdQuartile.setText(Utils.probabilityString(generator.getThirdQuartile()));
				secondQuartile.setText(Utils.probabilityString(generator.getSecondQuartile()));
				averageSkipped.setText(Utils.probabilityString(generator.getSkippedPercentage()));
				averageMatched.setText(Utils.probabilityString(generator.getAverageMatches()));
				averageMismatches.setText(Utils.probabilityString(generator.getAverageMismatches()));
				// Shows the paired count followed by its share of all sequences; for example, 30
				// paired out of 120 gives the fraction 0.25 to probabilityString.
				paired.setText(generator.getPaired() + " " + Utils.probabilityString(generator.getPaired() / (double) generator.getTotalSequences()));
				pairedSameChr.setText(generator.getPairedSameChr() + " " + Utils.probabilityString(generator.getPairedSameChr() / (double) generator.getTotalSequences()));
				// The simulated total is the sum of the three simulated counters, and each share
				// below is taken against this sum; for example, 80 matches, 15 mismatches and 5
				// duplicated mismatches give a total of 100 and a match share of 0.8.
				int totalSimulated = generator.getSimulatedMatch() + generator.getSimulatedMismatch() + generator.getDuplicatedMismatches();
				simulatedTotal.setText(totalSimulated + "");
				simulatedMatch.setText(generator.getSimulatedMatch() + " (" + Utils.probabilityString(generator.getSimulatedMatch() / (double) totalSimulated) + ")");
				simulatedMismatch.setText(generator.getSimulatedMismatch() + " (" + Utils.probabilityString(generator.getSimulatedMismatch() / (double) totalSimulated) + ")");
				simulatedDuplicateMismatch.setText(generator.getDuplicatedMismatches() + " (" + Utils.probabilityString(generator.getDuplicatedMismatches() / (double) totalSimulated) + ")");
				// Only the simulated lines get a copy action, so their "count (share)" text can be
				// pasted elsewhere.
				addCopyAction(simulatedTotal);
				addCopyAction(simulatedMatch);
				addCopyAction(simulatedMismatch);
				addCopyAction(simulatedDuplicateMismatch);
			}
		});
	}

	@Override
	public void jobFailed(FrameWorkPlugin source, String error) {
	}

	/**
	 * Attaches a mouse listener that reacts only to a press, placing the label's text at that
	 * moment on the system clipboard; all other mouse events do nothing.
	 */
	private void addCopyAction(final JLabel label) {
		label.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				StringSelection string = new StringSelection(label.getText());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, null);
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		// The parameter shadows the field, so "this.progress" is required to reach the bar.
		this.progress.setValue(progress);
	}
}
