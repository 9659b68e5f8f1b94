/*
 * Imports an external SAM or BAM file as new raw data for a patient. runJob either converts SAM to
 * BAM, or, when a project base directory is set, copies a BAM with its index into the patient's
 * data folder. It then takes the aligner name from the BAM and calls addReferences, which counts
 * reads per selected reference and attaches one ReferenceAlignment per reference. The raw data is
 * added to the patient only when counting succeeds. Progress from BamTools arrives through
 * setProgressChanged.
 */
package genetics.apps.framework.data.external.importer;

import genetics.apps.framework.controller.FrameWorkController;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.PatientRawData;
import genetics.apps.framework.data.internal.patients.ngs.RawDataAlignment;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.apps.framework.data.internal.references.ReferenceManagerXML;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.interfaces.BasicProgressListener;
import genetics.lib.data.sequences.SequencingType;
import genetics.lib.tools.FileTools;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BAMImporter extends AbstractJob implements BasicProgressListener {
	private final Patient patient;
	private final String name;
	/**
	 * Reference ids looked up in referenceManager; one ReferenceAlignment is created per id.
	 */
	private final int[] reference;
	/**
	 * Not final: it is replaced by the copied path when a BAM is copied into the data folder.
	 */
	private String file;
	private final String variants;
	private final FrameWorkController controller;
	private final ReferenceManagerXML referenceManager;
	private RawDataAlignment alignment;
	private final SequencingType type;

	public BAMImporter(Patient patient, SequencingType type, String name, int[] references, String file, String variants, FrameWorkController controller, ReferenceManagerXML referenceManager) {
		this.patient = patient;
		this.name = name;
		this.reference = references;
		this.file = file;
		this.controller = controller;
		this.variants = variants;
		this.type = type;
		this.referenceManager = referenceManager;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		setProgress(0);
		appendLog("Import alignment: "+file);

		Patient pat = patient;

		final PatientRawData read = new PatientRawData(name);
		read.setImported(true);
		read.setDataType(type);

		String finalFile = "";
		// Any path not ending in .sam, in any letter case, is treated as a BAM.
		if (file.toLowerCase().endsWith(".sam")) {
			appendLog("Convert sam to bam");

			String unsorted = file.replace(".sam", ".unsorted.bam");
			// Outside a project (no controller or an empty base directory) the BAM is written next
			// to the SAM, e.g. x.sam becomes x.unsorted.bam and then x.bam.
			if ((controller != null) && !controller.getProject().getBaseDirectory().isEmpty()) {
				// in a project -> write the output into the patient's data folder
				String temp = pat.getDataFolder() + new File(file).getName();
				try {
					unsorted = FileTools.findUniqueFile(temp, ".unsorted.bam");
				} catch (IOException e) {
					Utils.logException(e);
				}
			}
			final String bam = unsorted.replace(".unsorted.bam", ".bam");
			try {
				appendLog("Start conversion");
				// convertSamToBam reports progress back through this listener. A positive result
				// counts bad entries, which are logged but tolerated. A negative one means there
				// is no valid header and aborts the import.
				int errors = BamTools.convertSamToBam(new File(file), new File(bam), this);
				if (errors>0) {
					appendLog("Errors have been detected in "+errors+" entries");
				}
				if (errors<0) {
					appendLog("The SAM file does not have a valid header, failed to import.");
					failed("Invalid SAM file");
					return;
				}
				appendLog("Finished conversion");

				finalFile = bam;
			} catch (Exception e) {
				appendLog("There was an error while converting to bam, see log.txt");
				Utils.logException(e);
				failed("Too many errors");
				return;
			}
		} else {
			// import bam file
			appendLog("Import bam");

			if ((controller != null) && (!controller.getProject().getBaseDirectory().isEmpty())) {
				// copy file into the base directory
				appendLog("Copy bam file to local directory "+controller.getProject().getBaseDirectory());
				// Looked up before the copy so that an existing index of the source can be copied
				// along instead of rebuilt.
				String index = BamTools.findIndexFile(file);

				// Strips the extension so findUniqueFile can append ".bam" to a free name in the
				// patient's data folder.
				String renamed = file.replace(".bam", "");
				renamed = renamed.replace(".BAM", "");
				String temp = patient.getDataFolder() + new File(renamed).getName();
				new File(patient.getDataFolder()).mkdirs();
				String f = null;
				try {
					f = FileTools.findUniqueFile(temp, ".bam");
				} catch (IOException e) {
					Utils.logException(e);
				}
				if (new File(index).exists()) {
					appendLog("Copy index");
					FileTools.copyFile(index, f + ".bai");
				} else {
					appendLog("Create index");
					BamTools.createIndex(new File(file), new File(f + ".bai"));
				}
				// If the copy fails, the partly created copy and index are removed and the
				// original path is used.
				if (FileTools.copyFile(file, f)) {
					appendLog("Use copied file");
					file = f;
				} else {
					// warning
					appendLog("Could not move BAM file, use originial");
					new File(f).delete();
					new File(f + ".bai").delete();
				}
			} else {
				String index = BamTools.findIndexFile(file);

				//  try to create index
				if (!new File(index).exists()) {
					try {
						if (!BamTools.createIndex(new File(file), new File(file+".bai"))) {
							failed("Could not create index");
							return;
						}
					} catch (Exception e) {
						Utils.logException(e);
						failed("Could not create index");
						return;
					}
				}
			}
			finalFile = file;
		}

		alignment = new RawDataAlignment ("Alignment");
		String alignerName = "External aligner";
		// The aligner name comes from the BAM when one is present. A read error or an empty name
		// keeps the default "External aligner".
		try {
			String bamAlignerName = BamTools.getAlignerName(finalFile);
			if (!bamAlignerName.isEmpty()) {
				alignerName = bamAlignerName;
			}
		} catch (Exception e) {
			Utils.logException(e);
		}
		alignment.setAlignerName(alignerName);
		alignment.setAlignmentFile(finalFile);

		read.addRawDataAlignment(alignment);

		int totalReads = addReferences(pat, alignment, finalFile);

		// addReferences returns -1 on a counting error, so only a non-negative total lets the raw
		// data be attached to the patient.
		if (totalReads>=0) {
			// add read
			read.setReads(totalReads);
			pat.addRead(read);

			// inherit refresh listeners to new alignment
			pat.inheritListeners(alignment);

			finished();
		} else {
			failed("Error during import");
		}
	}

	/**
	 * Creates one ReferenceAlignment per reference id, counts the reads in each reference's
	 * chromosome, gene, offset and length, and returns their sum; e.g. counts of 120 and 80 give
	 * 200. Any exception returns -1 at once, and none of the alignments built so far are added to
	 * rawAlignment.
	 */
	public int addReferences(Patient pat, RawDataAlignment rawAlignment, String alignmentFile) {
		int totalReads = 0;
		
		// start importing bams
		appendLog("Import bam for "+reference.length+" references");

		// index bam
		if (BamTools.findIndexFile(alignmentFile).isEmpty()) {
			BamTools.createIndex(new File(alignmentFile), new File(alignmentFile + ".bai"));
		}

		List<ReferenceAlignment> alignments = new ArrayList<ReferenceAlignment>();
		for (int refId : reference) {
			// lookup reference
			final FrameWorkReference ref = referenceManager.getReference(refId);

			// create alignment
			final ReferenceAlignment alignment = new ReferenceAlignment(ref);
			alignment.setSequences(0);

			// set variants (if any)
			if (variants != null && !variants.isEmpty()) {
				alignment.setVariants(variants);
			}

			appendLog("Count sequences");
			try {
				// count reads in reference
				Utils.info("Count in "+alignmentFile);
				int sequences = 0;
				// A missing file or an empty alignment path yields zero reads instead of an error.
				if (!alignmentFile.isEmpty() && new File(alignmentFile).exists()) {
					sequences = BamTools.countSequences(alignmentFile, ref.getChromosomeName(), ref.getGene(), ref.getOffset(), ref.getLength());
				}
				totalReads += sequences;
				alignment.setSequences(sequences);

				alignments.add(alignment);

				// add reference to raw data
				if ((rawAlignment.getRawData() != null) && rawAlignment.getRawData().isImported()) {
					rawAlignment.getRawData().addReference(ref.getId());
				}

				// inherit refresh listeners to new alignment
				pat.inheritListeners(alignment);

				appendLog("Added alignment to "+pat.getName());
			} catch (Exception e) {
				appendLog(e.getMessage());
				Utils.logException(e);
				return -1;
			}
		}
		
		// Alignments are attached together only after every reference has been counted.
		rawAlignment.addAlignments(alignments);
		return totalReads;
	}

	@Override
	public String getName() {
		return "Alignment importer";
	}

	@Override
	public void setProgressChanged(double progress) {
		// Progress arrives as a fraction and is scaled to percent, e.g. 0.42 gives 42.
		setProgress((int)(progress*100));
	}

	/**
	 * Null until runJob reaches the alignment creation step. It is set even if counting later
	 * fails.
	 */
	public RawDataAlignment getAlignment() {
		return alignment;
	}

	@Override
	public String getContextName() {
		return patient.getName();
	}
}
