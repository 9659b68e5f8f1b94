package genetics.apps.framework.gui.tools.compare.coverage;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.compare.CoverageComparatorPlugin;
import genetics.apps.framework.data.external.compare.coverage.CoverageComparator;
import genetics.apps.framework.data.internal.interfaces.JobListener;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.gui.dialog.AbstractNonModalDialog;

import java.awt.CardLayout;
import java.awt.Dimension;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Wizard that controls the CNV window
 */

@SuppressWarnings("serial")
public class CompareCoverageWizard extends AbstractNonModalDialog implements JobListener {
	
	/** Title of the CNV analysis window */
	public static String TITLE = "Copy number variation analysis";
	/** Controller controlling all model interactions */
	private final FrameWorkController controller;
	/** Self reference */
	private final CompareCoverageWizard me = this;
	/** Plugin performing the cnv analysis */
	private CoverageComparatorPlugin plugin;
	/** Layout controlling the current page shown */
	private CardLayout layout;
	/** Content of the cnv analysis window */
	private JPanel content;
	
	/** Base alignment set, used in the comparison */
	private ReferenceAlignment[] base;	
	/** Other alignment sets, used in the comparison */
	private ReferenceAlignment[] others;

	/** Result page */
	private CoverageComparisonResult result;
	/** Progressbar to display while analysis occurs */ 
	private JProgressBar progress;
	
	/**
	 * Creates a new cnv analysis window.<br>
	 * The window is a non blocking dialog.
	 * @param root frame to which this window is attached
	 * @param controller controller controlling all model interactions
	 */
	public CompareCoverageWizard(JFrame root,FrameWorkController controller) {
		super(root,TITLE, 1);
		this.controller = controller;
	}
	
	@Override
	protected void die() {
		
	}

	/**
	 * Creates a new progress page and returns it
	 * @return progress page
	 */
	private JPanel getProgressPage() {
		// Creates a new bar each call. startComparison uses the progress field, so content() must
		// run before any comparison starts.
		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		progress = new JProgressBar(0,100);		
		content.add(Box.createVerticalGlue());
		content.add(progress);
		content.add(Box.createVerticalGlue());
		return content;
	}
	
	@Override
	protected JPanel content() {
		content = new JPanel();
		layout = new CardLayout();
		content.setLayout(layout);
		CoverageCompareStart start = new CoverageCompareStart(controller,this);
		content.add(start,"start");
		content.add(getProgressPage(),"progress");
		result = new CoverageComparisonResult(this,controller);
		content.add(result,"result");
		
		// The dialog always opens on the start page.
		layout.first(content);
		
		return content;
	}

	@Override
	protected void setupData() {
		
	}

	/**
	 * Callback from the start page signalling the user wishes to perform 
	 * a cross alignment comparison and specifying all parameters for this analysis.
	 * This callback will start the plugin.
	 * 
	 * @param base base set of alignments to compare
	 * @param others other set of alignments to compare
	 * @param minDifference minimal difference
	 * @param minLength minimum length
	 * @param normalizer type to be used for normalization
	 * @param merge whether or not to merge the other samples into one pseudo test case
	 * @param onlyRoI only search for differences on regions of interest
	 * @param fullRegions whether sub regions of the regions of interest are included
	 */
	public void startComparison(ReferenceAlignment[] base,ReferenceAlignment[] others,double minDifference,int minLength,CoverageComparator.Normalizer normalizer,boolean merge,boolean onlyRoI,boolean fullRegions) {
		this.base = base;	
		this.others = others;
		// Reset so a repeated run does not begin at the previous run's value.
		progress.setValue(0);
		// Moves from the start card to the progress card.
		layout.next(content);
		plugin = new CoverageComparatorPlugin(base,others,merge,controller.getRegionsOfInterest(),onlyRoI,fullRegions);
		plugin.setMinimumDifference(minDifference);
		plugin.setMinimumRegionLength(minLength);
		plugin.setNormalizer(normalizer);
		FrameWorkJob job = new FrameWorkJob(plugin);
		// Registers the wizard so progressChanged and jobFinished are called for this job.
		job.addJobListener(me);
		job.startJob();
	}
	
	/**
	 * Callback from the result page to specify the user wants to return to the start page.
	 */
	public void back() {
		// Returns to the start card and restores the dialog title to TITLE.
		layout.first(content);	
		setTitle(TITLE);
	}
	
	@Override
	public void jobFinished(FrameWorkJob job) {
		// An invalid result is never passed to the result page. The error is shown and the dialog
		// is closed through the escape action.
		if (!plugin.isValid()) {
			JOptionPane.showMessageDialog(this, "<html>There was an error while performing CNV analysis.<br>The most common error is a lack of available memory.<br>Consult your the GensearchNGS logfile for more details.</html>", "Access error",JOptionPane.ERROR_MESSAGE);
			escape.actionPerformed(null);
			return;
		}
		result.setup(plugin.getResult(),plugin.getMergedAlignments(),plugin.getMergedReferences(),plugin.getNormalizer(),plugin.isMerged(),plugin.getOnlyRoI());
		// Moves from the progress card to the result card.
		layout.next(content);
	}

	@Override
	public void jobFailed(FrameWorkJob job,String error) {

	}

	@Override
	public void progressChanged(FrameWorkJob job, int percent) {
		// Percent is expected in 0..100, the range the bar was created with.
		progress.setValue(percent);
	}
	
	@Override
	protected Dimension getDialogSize() {
		return new Dimension(600,500);
	}

	/**
	 * Gets the {@link AbstractAction} used to escape the current dialog.
	 * @return escape dialog {@link AbstractAction}
	 */
	public AbstractAction getCloseAction() {
		return escape;
	}
}
