package genetics.tests.jobs.analysis.variants;

import static genetics.tests.jobs.framework.Framework.find;
import static genetics.tests.jobs.framework.Framework.run;
import static genetics.tests.jobs.framework.Framework.showing;
import static genetics.tests.jobs.framework.Framework.waitFor;
import static org.junit.Assert.assertEquals;

import genetics.lib.gensearch.sanger.DNAViewer;

import java.awt.Window;

import javax.swing.JLabel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The Sanger trace viewer opened from a patient's stored call by AnalysisJobsTest's sangerTrace,
 * then resized.
 */
public class SangerPartsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(120);
	private final AnalysisJobsTest job = new AnalysisJobsTest();

	@After
	public void stop() throws Exception {
		job.stop();
	}

	/** Height of the shown chromatogram. */
	private static int plotHeight(Window viewer) {
		return find(viewer, JLabel.class, l -> l.getIcon() != null).getIcon().getIconHeight();
	}

	@Test
	public void traceFollowsWindowSize() throws Exception {
		job.folder = folder;
		job.sangerTrace();
		DNAViewer viewer = showing(DNAViewer.class);
		// The plot is the window's height less 150 px for the controls: 180 of 330 at first.
		assertEquals(180, plotHeight(viewer));
		run(() -> viewer.setSize(850, 700));
		waitFor("the plot to follow the window", () -> plotHeight(viewer) != 180);
		assertEquals(700 - 150, plotHeight(viewer));
	}
}
