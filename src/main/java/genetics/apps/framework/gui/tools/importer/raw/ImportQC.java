/*
 * Quality-control import step that converts non-FASTQ input to FASTQ when needed, runs quality
 * checkers over the reads and their pair file, and shows the statistics. activate resets the state
 * and takes one of three routes. SFF files, and files with a separate quality file, are converted
 * to one FASTQ file. Two FASTA files are each converted. Any other input goes straight to
 * checkQuality. Converter and checker jobs report through shared callbacks. When the conversions
 * end, finishedConverter points the dialog at the new FASTQ files and starts checking. When both
 * checker flags are set, finishedQC stores a RawMeta in the dialog and builds the result view.
 */
package genetics.apps.framework.gui.tools.importer.raw;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.external.quality.RawDataConverter;
import genetics.apps.framework.data.external.quality.RawDataReaderQualityChecker;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.jobs.FrameWorkJob;
import genetics.apps.framework.gui.tools.statistics.raw.ReadStatisticsAdvanced;
import genetics.lib.data.sequences.fastq.FastqWriter;
import genetics.lib.data.sequences.fastq.RawDataReader;
import genetics.lib.data.sequences.raw454.Raw454Reader;
import genetics.lib.data.sequences.sff.SFFReader;
import genetics.lib.gui.Icons;
import genetics.lib.gui.SwingTools;
import genetics.lib.gui.report.HTMLReportTools;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.tools.Utils;
import genetics.lib.tools.report.html.RawQualityReport;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;

public class ImportQC extends JPanel implements ImportStep, ProgressListener<FrameWorkPlugin> {
	private ImportDialog importer;
	private RawDataReaderQualityChecker checker;
	/**
	 * This flag is set from the job callbacks and read there to decide when both checks are done.
	 */
	private volatile boolean checkerFinished = false;
	private RawDataReaderQualityChecker checkerPair;
	/**
	 * Preset to true for single-end input, so that only the first checker gates finishedQC.
	 */
	private volatile boolean checkerPairFinished = false;
	private RawDataConverter converter;
	private RawDataConverter converterPair;
	private JProgressBar progress;
	/**
	 * Set only once finishedQC has built the result view. isOk depends on it.
	 */
	private boolean checked = false;
	private final FrameWorkController controller;
	/**
	 * Reference to the panel itself, used by the anonymous report action as the parent for saving
	 * the report.
	 */
	private ImportQC me = this;
	/**
	 * The last failure message. A non-empty value makes createAndFillUI show the failure text
	 * instead of statistics.
	 */
	private String error;
	/**
	 * Records that one of two converters has already finished, so that finishedConverter runs
	 * once, after the second.
	 */
	private volatile boolean pairConverted = false;
	
	public ImportQC(ImportDialog importer, FrameWorkController framework) {
		this.importer = importer;
		this.controller = framework;
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}
	private void setupContent() {
		this.add(SwingTools.createLeftAlignedLine(SwingTools.boldenJLabel(new JLabel("Quality Control"))));
		// The range is 0..200. Conversion progress fills 0..100, and the first checker's progress
		// is shifted up by 100 in progressChanged. The bar stays indeterminate until the first
		// report arrives.
		this.progress = new JProgressBar(0, 200); 
		this.progress.setIndeterminate(true);
		this.add(this.progress);
	}
	
	/**
	 * Builds an HTML quality report from both checkers, using the institute, author and project
	 * name from the controller. It is saved relative to the project's base directory.
	 */
	private AbstractAction report = new AbstractAction("Report", Icons.getHTML()) {
		@Override
		public void actionPerformed(ActionEvent arg0) {
			RawQualityReport report = new RawQualityReport(checker, checkerPair, controller.getConfig().getInstitute(), controller.getProject().getName());
			report.setAuthor(controller.getConfig().getName(), controller.getConfig().getEmail());
			HTMLReportTools.saveReport(report, me, new File(controller.getProject().getBaseDirectory()));
		}
	};
	
	@Override
	public boolean isOk() {
		return this.checked && checker != null && checker.getSequences() > 0 ;
	}
	
	private boolean isSFFFile(String fileName) {
		// Only the all-lowercase and all-uppercase extensions are recognised.
		return fileName.endsWith(".sff") || fileName.endsWith(".SFF");
	}
	
	@Override
	public void activate() {
		this.checked = false;   
		this.error = null;
		this.checker = null;
		this.converterPair = null;
		this.pairConverted = false;
		// The dialog is told at once, so it sees isOk as false while the new run is in progress.
		this.importer.stepStateChanged();
		// The panel is rebuilt, because finishedQC adds result rows to it on every run.
		this.removeAll();
		this.setupContent();
		if (importer.getSourceQualityName() != null || isSFFFile(this.importer.getSourceName())) {
			//Make it fastq and open that one
			String outputFile = RawDataConverter.generateFastqName(this.importer.getSourceName());
			FastqWriter writer = null;		
			try {
				writer = new FastqWriter(outputFile);
			} catch (IOException e) {
				Utils.logException(e);
				error = e.getMessage();
				finishedQC();
				return;
			}
			RawDataReader reader;
			if (isSFFFile(this.importer.getSourceName())) {
				reader = new SFFReader(new File(this.importer.getSourceName()));
			} else {
				reader = new Raw454Reader(this.importer.getSourceName(), this.importer.getSourceQualityName());
			}
			// Only converter is set on this route and converterPair stays null, so its completion
			// calls finishedConverter right away.
			this.converter = new RawDataConverter(reader, writer, new File[]{new File(outputFile)});
			this.converter.addJobProgressListener(this);
			FrameWorkJob job = new FrameWorkJob(converter);
			job.startJob();
		} else if (isFasta(importer.getSourceName()) && isFasta(importer.getSourcePairName())) {
			//Make two fastq files and open those
			this.pairConverted = false;
			// These readers get an empty quality file name.
			RawDataReader reader = new Raw454Reader(this.importer.getSourceName(), "");
			RawDataReader readerPair = new Raw454Reader(this.importer.getSourcePairName(), "");
			String outputFile = RawDataConverter.generateFastqName(this.importer.getSourceName());
			FastqWriter writer = null;
			try {
				writer = new FastqWriter(outputFile);
			} catch (IOException e) {
				Utils.logException(e);
				error = e.getMessage();
				finishedQC();
				return;
			}
			String outputFilePair = RawDataConverter.generateFastqName(this.importer.getSourcePairName());
			FastqWriter writerPair = null;
			try {
				writerPair = new FastqWriter(outputFilePair);
			} catch (IOException e) {
				Utils.logException(e);
				error = e.getMessage();
				finishedQC();
				return;
			}
			this.converter = new RawDataConverter(reader, writer, new File[]{new File(outputFile)});
			this.converter.addJobProgressListener(this);
			FrameWorkJob job = new FrameWorkJob(converter);
			this.converterPair = new RawDataConverter(readerPair, writerPair, new File[]{new File(outputFilePair)});
			this.converterPair.addJobProgressListener(this);
			FrameWorkJob jobPair = new FrameWorkJob(converterPair);
			// Both conversions run together, and whichever finishes second triggers
			// finishedConverter through pairConverted.
			jobPair.startJob();
			job.startJob();
		} else {
			checkQuality();
		}
	}
	
	private boolean isFasta(String file) {
		if (file == null) return false;
		file = file.toLowerCase();
		if (!file.endsWith(".fasta") && !file.endsWith(".fna")) return false;
		return true;
	}
	
	private void checkQuality() {
		this.checkerFinished = false;
		// The checker reads the current source name, which points to the converted FASTQ when a
		// conversion ran first.
		this.checker = new RawDataReaderQualityChecker(importer.getSourceName(), importer.isAdvancedQC());
		this.checker.addJobProgressListener(this);
		FrameWorkJob job = new FrameWorkJob(checker);
		job.startJob();
		if (importer.isPairedend()) {
			this.checkerPairFinished = false;
			this.checkerPair = new RawDataReaderQualityChecker(importer.getSourcePairName(), importer.isAdvancedQC());
			this.checkerPair.addJobProgressListener(this);
			FrameWorkJob jobPair = new FrameWorkJob(checkerPair);
			jobPair.startJob();
		} else {
			this.checkerPairFinished = true;
		}
	}

	@Override
	public void finish() {
		// All results were already handed to the dialog in finishedQC; this only ends the step.
		importer.stepFinished();
	}
	
	private void finishedConverter() {
		//Finished converting non fastq files to fastq
		importer.setSourceName(converter.getFastq());
		importer.setSourceQualityName(null);
		if (converterPair != null) importer.setSourcePairName(converterPair.getFastq());
		importer.setInputTemporary(true);
		checkQuality();
	}

	private void createAndFillUI() {
		// There are three outcomes. A valid checker with no error shows statistics. A checker that
		// exists but is invalid gives the "not a valid FASTQ" message. Anything else shows the
		// stored error.
		if (checker != null && checker.isValid() && (error==null || error.isEmpty())) {
			long sequences = checker.getSequences();
			//Add form fields
			String sequenceLabelString = "Total sequences: "+NumberFormat.getInstance().format(sequences);
			if (importer.isPairedend()) sequenceLabelString += " pairs";
			JLabel sequencesLabel = new JLabel(sequenceLabelString);
			if (sequences<=0) sequencesLabel.setForeground(Color.red);
			sequencesLabel.setToolTipText(error);
			// For paired data with unequal read counts, a warning is added, and its tooltip lists
			// both counts.
			if (importer.isPairedend() && checker.getSequences() != checkerPair.getSequences()) {
				JLabel warning = new JLabel("Warning: first and paired sequence count is not equal");
				warning.setForeground(Color.red);
				warning.setToolTipText("<html>First: "+NumberFormat.getInstance().format(checker.getSequences())+"<br>Pair: "+NumberFormat.getInstance().format(checkerPair.getSequences())+"</html>");
				add(SwingTools.createLeftAlignedLine(warning));
			}
			JButton reportButton = new JButton(this.report);
			reportButton.setVisible(checker.hasAdvancedStatistics());
			add(SwingTools.createLine(sequencesLabel, Box.createHorizontalGlue(), reportButton));
			int maxLength = checker.getMaxLength();
			int minLength = checker.getMinLength();
			double averageLength = checker.getMediumLength();
			if (importer.isPairedend()) {
				// The pair values are merged: the larger maximum, the smaller minimum, and the
				// plain mean of the two averages. For example, averages of 148 and 152 give 150.
				maxLength = Math.max(maxLength, checkerPair.getMaxLength());
				minLength = Math.min(minLength, checkerPair.getMinLength());
				averageLength = (averageLength+checkerPair.getMediumLength()) / 2;
			}
			add(SwingTools.createLeftAlignedLine(new JLabel("Max length: "+maxLength)));
			add(SwingTools.createLeftAlignedLine(new JLabel("Min length: "+minLength)));
			add(SwingTools.createLeftAlignedLine(new JLabel("Average length: "+averageLength)));
			// This note appears only when a conversion ran on this pass.
			if (this.converter != null) {
				if (this.converter.isValid()) {
					add(SwingTools.createLeftAlignedLine(new JLabel("A valid quality file was specified")));
				} else {
					add(SwingTools.createLeftAlignedLine(new JLabel("A problem while parsing was detected,")));
					add(SwingTools.createLeftAlignedLine(new JLabel("not all sequences might have been imported.")));
				}
			}
			
			// Each statistics pane is built from one checker, with the other passed as its
			// companion. Paired data gets "First" and "Pair" tabs.
			JTabbedPane tabs = ReadStatisticsAdvanced.createStatisticsPane(checker, checkerPair);
			if (importer.isPairedend()) {
				JTabbedPane tabsPaired = ReadStatisticsAdvanced.createStatisticsPane(checkerPair, checker);
				JTabbedPane pairs = new JTabbedPane();
				pairs.add(tabs, "First");
				pairs.add(tabsPaired, "Pair");
				add(pairs);
			} else {
				add(tabs);
			}
			if (checker.hasErrors() || importer.isPairedend() && checkerPair.hasErrors()) {
				add(SwingTools.createLeftAlignedLine(new JLabel("Errors where detected in the source file and partially corrected.")));
			}
		} else if (checker != null && (this.error==null || this.error.isEmpty())) {
			add(SwingTools.createLeftAlignedLine(new JLabel("The specified file is not a valid FASTQ file")));
		} else {
			add(SwingTools.createLeftAlignedLine(new JLabel("Import failed because:")));
			add(SwingTools.createLeftAlignedLine(new JLabel(error)));
		}
		revalidate();
	}

	private void finishedQC() {		
		// stepStateChanged is called here and again at the end. checked becomes true only between
		// the two calls, after the view exists.
		importer.stepStateChanged();
		progress.setVisible(false);
		RawMeta meta = new RawMeta();
		// If checking never started because of an early failure, an empty RawMeta is still stored
		// in the dialog.
		if (checker!=null) {
			meta.setReads(checker.getSequences());
			if (importer.isPairedend()) {
				meta.setMinLength(Math.min(checker.getMinLength(), checkerPair.getMinLength()));
				meta.setMaxLength(Math.max(checker.getMaxLength(), checkerPair.getMaxLength()));
				meta.setMediumLength((checker.getMediumLength()+checkerPair.getMediumLength()) / 2);
				importer.setSourceErrors(checker.hasErrors() || checkerPair.hasErrors());
			} else {
				meta.setMinLength(checker.getMinLength());
				meta.setMaxLength(checker.getMaxLength());
				meta.setMediumLength(checker.getMediumLength());
				importer.setSourceErrors(checker.hasErrors());
			}
		}
		importer.setMeta(meta);
		createAndFillUI();
		this.checked = true;
		importer.stepStateChanged();
	}
	
	@Override
	public synchronized void jobFinished(FrameWorkPlugin source) {
		if (source == converter || source == converterPair) {
			if ((converterPair==null) || pairConverted) finishedConverter();
			pairConverted = true;
		}
		else if (source == checker) this.checkerFinished = true;
		else if (source == checkerPair) this.checkerPairFinished = true;
		if (this.checkerFinished && this.checkerPairFinished) {
			finishedQC();
		}
	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		// The first checker's progress is moved into 100..200. Reports from the pair checker and
		// pair converter are ignored, so the bar follows the first file only.
		this.progress.setIndeterminate(false);
		if (source == checker) progress+=100;
		if (source == checkerPair || source == converterPair) return;
		this.progress.setValue(progress);
	}
	@Override
	public void abort() {
		if (this.converter != null) this.converter.stopJob();
		if (this.checker != null) this.checker.stopJob();
		if (this.checkerPair != null) this.checkerPair.stopJob();
	}
	@Override
	public void jobFailed(FrameWorkPlugin source, String error) {
		this.error=error;
		// A failed converter is handled like a finished one, so checking still runs. The stored
		// error then makes the final view show the failure text. A failed checker goes straight to
		// finishedQC.
		if (source == converter || source == converterPair) jobFinished(source);
		else if (source == checker || source == checkerPair) finishedQC();
	}

	@Override
	public boolean hasNext() {
		return true;
	}
	@Override
	public void activate(String error) {
		// The error text is ignored and the whole check runs again.
		this.activate();		
	}
}
