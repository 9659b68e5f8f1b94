/*
 * Shows one JobWidget per visible job in a vertical, top-aligned, scrollable list. Job events from
 * the controller and removal requests from widgets update the widgets list under its lock. They
 * then hand the Swing changes to the event thread with invokeLater. closeAll works on a copy of
 * that list to stop every job still listed.
 */
package genetics.apps.framework.gui;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.FrameWorkJobListener;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.gui.widgets.JobWidget;
import genetics.apps.framework.interfaces.DataUpdatedListener;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The job panel: shows a {@link JobWidget} for every visible job of the controller. A widget is
 * dropped when its job is removed from the controller or when the widget asks for it.
 */
public class StatusPanel extends JPanel implements FrameWorkJobListener, DataUpdatedListener<JobWidget> {

	private final FrameWorkController controller;
	private final JPanel jobs = new JPanel();
	/**
	 * Jobs arrive from any thread, the panel is changed on the event thread only.
	 */
	private final List<JobWidget> widgets = new ArrayList<JobWidget>();

	public StatusPanel(FrameWorkController controller) {
		this.controller = controller;
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Jobs"));
		jobs.setLayout(new BoxLayout(jobs, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		// Placed at NORTH of a border layout, so the widgets keep their preferred height and stack
		// at the top instead of stretching over the scroll pane.
		top.add(jobs, BorderLayout.NORTH);
		add(new JScrollPane(top), BorderLayout.CENTER);
		// Registered only after the panel is fully built, so no job event reaches a half-built
		// panel.
		controller.addJobListener(this);
	}

	/**
	 * The widget registers on the job at once, before the job is started, so no event is missed.
	 */
	@Override
	public void jobAdded(FrameWorkJob job) {
		if (!job.isVisible()) {
			// Hidden jobs get no widget, so a later jobRemoved for them finds nothing to remove.
			return;
		}
		final JobWidget widget = new JobWidget(controller, job);
		widget.addChangeListener(this);
		synchronized (widgets) {
			// Listed at once, so a jobRemoved arriving right afterwards finds the widget even
			// before it is on screen.
			widgets.add(widget);
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				jobs.add(widget);
				jobs.revalidate();
				jobs.repaint();
			}
		});
	}

	@Override
	public void jobRemoved(FrameWorkJob job) {
		synchronized (widgets) {
			for (JobWidget widget : widgets) {
				if (widget.getJob() == job) {
					// Called while holding the lock, which is reentrant; the return leaves the
					// loop at once, so the list is not iterated after it changes.
					removeWidget(widget);
					return;
				}
			}
		}
	}

	/**
	 * Called by a widget whose job is gone
	 */
	@Override
	public void dataUpdated(JobWidget widget) {
		removeWidget(widget);
	}

	private void removeWidget(final JobWidget widget) {
		synchronized (widgets) {
			widgets.remove(widget);
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// invokeLater runs its tasks in order, so this removal always runs after the add
				// queued by jobAdded.
				jobs.remove(widget);
				jobs.revalidate();
				jobs.repaint();
			}
		});
	}

	/**
	 * Stops all jobs that are still running, e.g. when the framework is closed
	 */
	public void closeAll() {
		List<JobWidget> all;
		synchronized (widgets) {
			// A copy is taken so stopJob runs outside the lock, and widgets removed meanwhile do
			// not disturb the loop.
			all = new ArrayList<JobWidget>(widgets);
		}
		for (JobWidget widget : all) {
			FrameWorkJob job = widget.getJob();
			// Widgets without a job are skipped.
			if (job != null) {
				job.stopJob();
			}
		}
	}
}
