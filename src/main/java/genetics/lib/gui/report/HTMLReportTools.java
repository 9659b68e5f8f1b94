/*
 * Lets the user save an HTML report as HTML, PDF or an image through a save dialog. PDF and image
 * targets are produced by writing the report to a temporary HTML file and running the external
 * converter command on it. CONVERTER is resolved once when the class loads: the bare command if
 * NativeApplication reports it available, otherwise a path under the tools folder's bin directory.
 * Saving runs on a new thread, which then asks whether to open the result in a browser.
 */
package genetics.lib.gui.report;

import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.lib.data.nat.NativeApplication;
import genetics.lib.gui.EndingFileFilter;
import genetics.lib.gui.FileChooser;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Utils;
import genetics.lib.tools.report.html.HTMLReport;

import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

/**
 * Tools to manage several reporting tasks
 */
public class HTMLReportTools {
	/**
	 * Endings are lower case because hasEnding lowercases the file name before matching.
	 */
	private final static String[] IMAGE_ENDINGS = { ".png", ".jpg", ".jpeg" };
	private final static String[] HTML_ENDINGS = { ".html", ".htm", ".xhtml" };
	private final static String[] PDF_ENDINGS = { ".pdf" };
	private static final String CONVERTER = buildConverterLocation();

	private static String buildConverterLocation() {
		String executable = "cutycapt";
		if (Utils.isWindows())
			executable += ".exe";
		if (!NativeApplication.isCommandAvailable(executable))
			executable = FrameWorkConfig.getToolsFolder() + "bin" + File.separatorChar + executable;
		return executable;
	}

	/**
	 * The match ignores case, so "Report.PDF" counts as a PDF ending.
	 */
	private static boolean hasEnding(String name, String[] endings) {
		name = name.toLowerCase();
		for (String ending : endings) {
			if (name.endsWith(ending))
				return true;
		}
		return false;
	}

	/**
	 * PDF and image output both depend on the same converter command.
	 */
	public static boolean isPDFAvailable() {
		return NativeApplication.isCommandAvailable(CONVERTER);
	}

	private static boolean isImageAvailable() {
		return NativeApplication.isCommandAvailable(CONVERTER);
	}

	private static void convertHtml2PDF(final JComponent parent, final String html, final String out) {
		// the same converter is used for PDF output
		convertHtml2Image(parent, html, out);
	}

	/**
	 * The converter runs in a separate thread that is joined at once, so this method returns only
	 * after the process has exited; the same command serves PDF and image targets, with the output
	 * named by out.
	 */
	private static void convertHtml2Image(final JComponent parent, final String html, final String out) {
		final ProgressMonitor pm = new ProgressMonitor(parent, "Export report", "", 0, 100);
		pm.setMillisToPopup(0);
		pm.setMillisToDecideToPopup(0);
		pm.setProgress(-1);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String input = html;
					if (Utils.isWindows())
						input = "///" + html;
					// Passing an argument array to exec avoids shell parsing, so paths containing
					// spaces stay single arguments.
					String[] command = { CONVERTER, "--url=file:" + input, "--out=" + out };
					Process p = Runtime.getRuntime().exec(command);
					System.out.println(String.join(" ", command));
					p.waitFor();
					pm.close();
				} catch (Exception e) {
					Utils.logException(e);
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void saveReport(final HTMLReport report, final JComponent parent) {
		saveReport(report, parent, new File(System.getProperty("user.home")));
	}

	/**
	 * A null folder falls back to the user's home directory, as the one-argument overload does.
	 */
	public static void saveReport(final HTMLReport report, final JComponent parent, File baseFolder) {
		if (baseFolder == null)
			baseFolder = new File(System.getProperty("user.home"));
		JFileChooser fc = new JFileChooser(baseFolder);
		// HTML endings are always offered; PDF and image endings only when the converter is
		// available.
		EndingFileFilter filters = FileChooser.getFilters(HTML_ENDINGS);
		if (isPDFAvailable())
			filters.addFilter(".pdf");
		if (isImageAvailable()) {
			for (String ending : IMAGE_ENDINGS) {
				filters.addFilter(ending);
			}
		}
		fc.setFileFilter(filters);
		int returnVal = fc.showSaveDialog(parent);
		File file = null;
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = fc.getSelectedFile();
			if (file == null)
				return;
			// Names without a known ending get ".html" appended, for example "summary" becomes
			// "summary.html".
			if (!hasEnding(file.getName(), PDF_ENDINGS) && !hasEnding(file.getName(), HTML_ENDINGS)
					&& !hasEnding(file.getName(), IMAGE_ENDINGS)) {
				file = new File(file.getAbsolutePath() + ".html");
			}
			if (!SwingTools.approveOverride(parent, file))
				return;

			final File reportFile = file;
			// The save runs on its own thread, so this method returns as soon as the thread is
			// started.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// perform save
					try {
						if (hasEnding(reportFile.getName(), PDF_ENDINGS)) {
							// The temporary file is deleted only after conversion, which is safe
							// because the convert call blocks until the converter exits.
							File temp = File.createTempFile("report", ".html");
							report.saveReport(temp);
							convertHtml2PDF(parent, temp.getAbsolutePath(), reportFile.getAbsolutePath());
							temp.delete();
						} else if (hasEnding(reportFile.getName(), IMAGE_ENDINGS)) {
							File temp = File.createTempFile("report", ".html");
							// The zoom of 250 is set only on the image path and is left on the
							// report object afterwards.
							report.setZoom(250);
							report.saveReport(temp);
							convertHtml2Image(parent, temp.getAbsolutePath(), reportFile.getAbsolutePath());
							temp.delete();
						} else {
							report.saveReport(reportFile);
						}
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
					// open report
					Object[] options = { "Yes", "No", "Cancel" };
					// Cancel is the default button; only "Yes" opens the report, while "No",
					// "Cancel" or closing the dialog do nothing.
					int answer = JOptionPane.showOptionDialog(parent, "Open report?", "Report visualization",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
							options[2]);
					if (answer == JOptionPane.YES_OPTION)
						SwingTools.openBrowser(reportFile.toURI().toString());
				}
			}).start();
		}
	}
}
