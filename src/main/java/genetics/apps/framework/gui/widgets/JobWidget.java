package genetics.apps.framework.gui.widgets;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.interfaces.JobListener;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.gui.widgets.toolbar.LogViewer;
import genetics.apps.framework.interfaces.DataUpdatedListener;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.widgets.IconButton;
import genetics.lib.tools.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Widget for an active/finished process
 */
public class JobWidget extends JPanel implements JobListener
{

	private final FrameWorkController controller;
	private FrameWorkJob job;
	private JLabel statusLabel;
	private JProgressBar progressBar;
	private JButton pauseButton;
	private final ArrayList<DataUpdatedListener> listeners = new ArrayList<DataUpdatedListener>();
	private final JobWidget me = this;

	private String logData = "";

	/**
	 * Constructor for the job widget.
	 *
	 * @param job The job this widget represents
	 */
	public JobWidget(FrameWorkController controller, FrameWorkJob job)
	{
		this.job = job;
		this.controller = controller;
		// The widget registers for job events before its components exist. Every callback only
		// touches the components inside a runnable posted with invokeLater.
		job.addJobListener(this);
		setupContent();
	}

	/**
	 * Stops and removes the associated job. If the job is already gone, the
	 * listeners are informed that this widget can be removed.
	 */
	public void removeJob()
	{
		// This works in two steps. A live job is stopped, handed to the controller and dropped.
		// Once the job is null, which finish() also causes, the next call tells the listeners the
		// widget can go, and clears them so each is told only once.
		if (job != null)
		{
			job.stopJob();
			controller.removeJob(job);
			job = null;
		}
		else
		{
			// Seems this is dead, inform the listeners
			for (DataUpdatedListener listener : listeners)
			{
				// Listeners receive the widget itself, not the job, which is already null here.
				listener.dataUpdated(me);
			}
			listeners.clear();
		}
	}

	/**
	 * The Action to pause the job.
	 */
	private final AbstractAction pause = new AbstractAction("", Icons.getPauseIcon())
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// Any status other than these two leaves both the job and the icon unchanged.
			if (job.getStatus() == 0)
			{
				pauseButton.setIcon(Icons.getStartIcon());
				job.pauseJob();
			}
			else if (job.getStatus() == 1)
			{
				pauseButton.setIcon(Icons.getPauseIcon());
				job.resumeJob();
			}
		}
	};

	/**
	 * The Action to stop the job.
	 */
	private final AbstractAction stop = new AbstractAction("", Icons.getStopIcon())
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (job != null)
			{
				job.stopJob();
			}
		}
	};

	/**
	 * Action to show the associated log.
	 */
	private final AbstractAction log = new AbstractAction("", Icons.getLogIcon())
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			LogViewer logViewer = new LogViewer(controller.getGui(), logData);
			logViewer.showDialog();
		}
	};

	/**
	 * The Action to remove the job.
	 */
	private final AbstractAction remove = new AbstractAction("", Icons.getRemoveIcon())
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			removeJob();
		}
	};

	/**
	 * Sets up the content of this widget.
	 */
	private void setupContent()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		statusLabel = new JLabel("<html><b>Running</b> </html>");
		statusLabel.setToolTipText(job.getName());
		add(SwingTools.createLeftAlignedLine(statusLabel));

		String context = job.getJobContext();
		if (!context.isEmpty())
		{
			JLabel contextLabel = new JLabel(context);
			contextLabel.setFont(contextLabel.getFont().deriveFont(10.0f));
			add(SwingTools.createLeftAlignedLine(Box.createHorizontalStrut(5), contextLabel));
		}

		JLabel jobName = new JLabel(job.getName());
		jobName.setFont(jobName.getFont().deriveFont(11.0f));
		add(SwingTools.createLeftAlignedLine(jobName));

		progressBar = new JProgressBar(0, 100);
		progressBar.setIndeterminate(true);
		add(progressBar);

		pauseButton = new IconButton(pause, "Pause the job");
		JButton stopButton = new IconButton(stop, "Stop/Cancel the job");
		JButton removeButton = new IconButton(remove, "Remove the job from this list");
		JButton logButton = new IconButton(log, "Show the logfile of this job");
		// The log stays disabled until cleanUp, because logData is only filled in by finish().
		log.setEnabled(false);
		add(SwingTools.createLine(pauseButton, stopButton, Box.createHorizontalGlue(), logButton, removeButton));

		add(new JSeparator(JSeparator.HORIZONTAL));

		setMaximumSize(new Dimension(400, 100));
		setAlignmentX(Component.LEFT_ALIGNMENT);
	}

	@Override
	public void jobFinished(FrameWorkJob source)
	{
		// finish() runs on the calling thread before the UI update is posted, so the log is
		// already captured when cleanUp reads it. The elapsed time comes from the source because
		// the job field is null by then.
		finish();
		final long timeElapsed = source.getTimeElapsed();
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				String time = Utils.createTimeString(timeElapsed, true);
				statusLabel.setText("<html><b>Finished:</b> " + time + "</html>");
				cleanUp();
			}
		});
	}

	@Override
	public void jobFailed(FrameWorkJob source, final String error)
	{
		finish();
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				statusLabel.setText("<html><b>Error:</b> " + error + "</html>");
				cleanUp();
				// This must follow cleanUp. cleanUp leaves the bar full and determinate, and the
				// "Error" text is painted over that.
				progressBar.setStringPainted(true);
				progressBar.setString("Error");
			}
		});
	}

	/**
	 * Updates the status components to match a finished status (disable
	 * pause/stop actions).
	 */
	private void cleanUp()
	{
		progressBar.setValue(100);
		progressBar.setIndeterminate(false);
		pause.setEnabled(false);
		stop.setEnabled(false);
		log.setEnabled(!logData.isEmpty());
	}

	/**
	 * Performs general clean up after the job is finished
	 */
	private void finish()
	{
		if (job != null)
		{
			logData = job.getLog();
		}
		// After this, getJob() returns null and removeJob() takes its notify branch.
		job = null;
		System.gc();
	}

	@Override
	public void progressChanged(FrameWorkJob source, final int percent)
	{
		// The start time is read on the calling thread. Only the Swing updates are deferred to the
		// event thread.
		final long startTime = source.getStartTime();
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				progressBar.setValue(percent);
				progressBar.setIndeterminate(false);
				// At 0 or 1 percent no estimate is shown. This also keeps the division below from
				// dividing by zero.
				if (percent > 1)
				{
					long timePassed = System.currentTimeMillis() - startTime;
					progressBar.setToolTipText("Progress: " + percent + "% ( " + Utils.createTimeString(timePassed, false) + " )");
					// Linear estimate with integer division. For example, 10 000 ms at 20% gives
					// (10000 / 20) * 80 = 40 000 ms left.
					long left = (timePassed / percent) * (100 - percent);
					String time = "-" + Utils.createTimeString(left, false);
					// When 500 ms or less remain, the countdown is hidden and the bar goes back to
					// indeterminate.
					if (left <= 500)
					{
						time = "";
						//Should no update this often when
						//the estimated time is below this limit
						progressBar.setIndeterminate(true);
					}
					statusLabel.setText("<html><b>Running:</b> " + time + "</html>");
				}
				else
				{
					progressBar.setToolTipText(null);
				}
			}
		});
	}

	/**
	 * Retrieves the job for this widget, might be null if the job as finished
	 * or been removed.
	 *
	 * @return The job for this widget
	 */
	public FrameWorkJob getJob()
	{
		return job;
	}

	/**
	 * Adds a new change listener. This listener will be informed when this
	 * widget should (and can safely) be removed from the GUI.
	 *
	 * @param listener Listener to add.
	 */
	public void addChangeListener(DataUpdatedListener listener)
	{
		// Duplicates are not filtered, so a listener added twice is notified twice.
		listeners.add(listener);
	}
}
