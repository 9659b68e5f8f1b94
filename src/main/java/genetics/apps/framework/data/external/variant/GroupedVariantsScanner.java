package genetics.apps.framework.data.external.variant;

import genetics.apps.framework.data.external.importer.BAMImporter;
import genetics.apps.framework.data.internal.config.ConfigOption;
import genetics.apps.framework.data.internal.config.FrameWorkConfig;
import genetics.apps.framework.data.internal.interfaces.FrameWorkPlugin;
import genetics.apps.framework.data.internal.interfaces.tasks.Aligner;
import genetics.apps.framework.data.internal.interfaces.tasks.VariantScanner;
import genetics.apps.framework.data.internal.jobs.AbstractJob;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.apps.gnaty.GNATYTools;
import genetics.apps.gnaty.caller.SequentialVariantCaller;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-alone class to group variant scanner and known variants scanning.
 *
 */
public class GroupedVariantsScanner extends AbstractJob implements ProgressListener<FrameWorkPlugin> {

	/**
	 * Public link to the clinvar database for different versions.
	 */
	private static final String CLINVAR_HG19 = "ftp://ftp.ncbi.nlm.nih.gov/snp/organisms/human_9606_b142_GRCh37p13/VCF/clinvar-latest.vcf.gz";
	private static final String CLINVAR_HG38 = "ftp://ftp.ncbi.nlm.nih.gov/snp/organisms/human_9606_b142_GRCh38/VCF/clinical_vcf_set/clinvar-latest.vcf.gz";

	/**
	 * Selected list of alignments.
	 */
	private List<ReferenceAlignment> alignments;

	/**
	 * Options specific to this scanner.
	 */
	private final List<ConfigOption> options;

	/**
	 * Selected ROIs for the scan.
	 */
	private final RegionsOfInterest rois;

	/**
	 * KnownVariants to be used to find known variants.
	 */
	private final KnownVariants knownVariants;
	/**
	 * Required job that is currently running.
	 */
	private FrameWorkPlugin currentJob = null;
	
	/**
	 * Used in the ProgressListener to overall progress of the whole set of
	 * variants.
	 */
	private int progress = 0;
	
	/**
	 * Part of the variants progress (Use to add up the progress for the
	 * different variants)
	 */
	private double progressPart = 1;

	/**
	 * Aligned linked, if instance was created from an Aligner source.
	 */
	private Aligner aligner;

	/**
	 * Importer linked, if instance was created from an BAMImporter source.
	 */
	private BAMImporter importer;

	/**
	 * if true, the known variants detector will produce full annotations
	 */
	private final boolean annotate;

	/**
	 * Initial constructor.
	 * 
	 * @param rois
	 *            selected ROIs
	 * @param knownVariants
	 *            list of know variants to check against.
	 * @param scanner
	 *            scanner type (currently unused).
	 * @param options
	 *            list of options that additionnal jobs.
	 */
	public GroupedVariantsScanner(RegionsOfInterest rois, KnownVariants knownVariants, int scanner,
			List<ConfigOption> options) {
		// The options list must be non-null, because the annotation flag is read from it here,
		// once, at construction.
		this.options = options;
		this.rois = rois;
		this.knownVariants = knownVariants;
		this.annotate = getAnnotatationOption(options);
	}

	/**
	 * Creates VariantScanner from an aligned job.
	 * 
	 * @param rois
	 *            selected ROIs
	 * @param knownVariants
	 *            list of know variants to check against.
	 * @param aligner
	 *            aligner job that will provide the data to analyse.
	 * @param scanner
	 *            scanner type (currently unused).
	 * @param options
	 *            list of options that additionnal jobs.
	 */
	public GroupedVariantsScanner(RegionsOfInterest rois, KnownVariants knownVariants, Aligner aligner, int scanner,
			List<ConfigOption> options) {
		// The aligner, importer and list constructors all delegate here and then set their one
		// source. Only the list constructor fills alignments before runJob.
		this(rois, knownVariants, scanner, options);
		this.aligner = aligner;
	}

	/**
	 * Creates VariantScanner from an bam import job.
	 * 
	 * @param rois
	 *            selected ROIs
	 * @param knownVariants
	 *            list of know variants to check against.
	 * @param importer
	 *            import that will provide the data to analyse.
	 * @param scanner
	 *            scanner type (currently unused).
	 * @param options
	 *            list of options that additionnal jobs.
	 */
	public GroupedVariantsScanner(RegionsOfInterest rois, KnownVariants knownVariants, BAMImporter importer, int scanner,
			List<ConfigOption> options) {
		this(rois, knownVariants, scanner, options);
		this.importer = importer;
	}

	/**
	 * Creates VariantScanner from a list of reference alignments.
	 * 
	 * @param rois
	 *            selected ROIs
	 * @param knownVariants
	 *            list of know variants to check against.
	 * @param alignments
	 *            alignments that will provide the data to analyse.
	 * @param scanner
	 *            scanner type (currently unused).
	 * @param options
	 *            list of options that additionnal jobs.
	 */
	public GroupedVariantsScanner(RegionsOfInterest rois, KnownVariants knownVariants, List<ReferenceAlignment> alignments,int scanner,
			List<ConfigOption> options) {
		this(rois, knownVariants, scanner, options);
		this.alignments = alignments;
	}

	/**
	 * Looks for the annotation option inside the list of options passed, and
	 * return its value
	 * 
	 * @param options
	 *            list of options to search in
	 * @return boolean value of the option
	 */
	private boolean getAnnotatationOption(List<ConfigOption> options) {
		// The first "-ann" option wins, and its value must be a Boolean or the cast throws.
		// Without that option, full annotation stays off.
		for (ConfigOption o : options) {
			if (o.getOption().equals("-ann")) {
				return (Boolean) o.getValue();
			}
		}
		return false;
	}

	@Override
	public boolean isAvailable(FrameWorkConfig config) {
		return true;
	}

	@Override
	public void runJob() {
		setProgress(0);
		KnownVariantsDetector detector = new KnownVariantsDetector(knownVariants);
		detector.setFullAnnotation(annotate);
		double index = 0;
		// The aligner and importer are asked for alignments only when the job runs. Alignments
		// they produce after construction are therefore used, and a missing result fails the whole
		// job.
		if (aligner != null) {
			if (aligner.getAlignment() == null) {
				failed("No alignments found");
				return;
			}
			alignments = aligner.getAlignment().getAlignments();
		}
		if (importer != null) {
			if (importer.getAlignment() == null) {
				failed("No alignments found");
				return;
			}
			alignments = importer.getAlignment().getAlignments();
		}
		// This is each alignment's share of the overall progress. For example, 4 alignments give
		// 0.25, so a sub-job at 100 adds 25 points. An empty list gives positive infinity here,
		// but neither loop then runs.
		progressPart = 1.0 / alignments.size();
		Map<ReferenceAlignment, RegionGroup<Region>> roiMap = new HashMap<>();
		Map<ReferenceAlignment, String> roiNames = new HashMap<>();
		// Regions and name lists are built for every alignment before any caller starts.
		for (ReferenceAlignment align : alignments) {
			RegionGroup<Region> regions = GNATYTools.loadRoiRegions(rois, align.getReferenceChromosome());
			roiMap.put(align, regions);
			List<String> names = rois.getRegionNamesOnChromosome(align.getReferenceChromosome());
			// Names are joined with single spaces and no trailing separator. For example, "A" and
			// "B" give "A B", and no names give "".
			String roiRestriction = "";
			for (int i = 0; i < names.size(); i++) {
				roiRestriction += names.get(i);
				if (i != names.size() - 1) {
					roiRestriction += " ";
				}
			}
			roiNames.put(align, roiRestriction);
		}
		for (ReferenceAlignment align : alignments) {
			VariantScanner var = new SequentialVariantCaller(align, roiMap.get(align), roiNames.get(align));
			var.setOptions(options);
			var.setSequencingType(align.getRawAlignment().getRawData().getDataType());
			var.addJobProgressListener(this);
			// The sub-job is recorded before it runs, so pause, stop and resume reach whichever
			// job is active.
			currentJob = var;
			var.run();
			// When stopped, the interrupted caller's log and results are not recorded on the
			// alignment.
			if(stop) {
				break;
			}
			appendLog(var.getLog());
			String fail = var.getFailMessage();
			if (fail != null) {
				// On a caller failure, the alignment's variant data is reset to empty values and
				// the remaining alignments are not scanned.
				align.setVariants("", 0, "", "");
				failed(fail);
				return;
			}
			align.setVariants(var.getResultFile(), var.getVariantsCount(), var.getOptionsString(),
					var.getRoIRestrictions());
			// only performs known variants scan if there are any variants
			if (var.getVariantsCount() > 0) {
				// scan for known variants
				currentJob = detector;
				detector.setAlignmment(align);
				// One detector is reused for every alignment, so sources from the previous
				// alignment must be dropped before new ones are added.
				detector.cleanAnnotationSources();
				Species human = Species.getSpecies("Human");
				if (align.getSpecies().equals(human)) {
					File source = null;
					try {
						// Only human HG19 and HG38 references get the ClinVar source. Other
						// versions and download errors leave the detector with no extra source,
						// and the scan continues.
						if (human.getVersionId(align.getReferenceVersion()) == Human.Version.HG19.id) {
							source = Cache.getLocalFile(CLINVAR_HG19, true, false, false, "ClinVarVCF");
						} else if (human.getVersionId(align.getReferenceVersion()) == Human.Version.HG38.id) {
							source = Cache.getLocalFile(CLINVAR_HG38, true, false, false, "ClinVarVCF");
						}
					} catch (IOException e) {
						Utils.logException(e);
					}
					if (source != null) {
						detector.addAnnotationSource(source.getAbsolutePath());
					}
				}
				currentJob.addJobProgressListener(this);
				try {
					// Detector exceptions are only logged. They do not fail the grouped job, and
					// later alignments are still scanned.
					currentJob.run();
				} catch (Exception e) {
					Utils.logException(e);
				}
			}
			index++;
			appendLog(currentJob.getLog());
			// This is the progress base after each finished alignment. For example, 2 of 4 gives
			// 50, to which progressChanged adds the running sub-job's share.
			this.progress = (int) (index / alignments.size() * 100);
			if (stop) {
				break;
			}
		}
		finished();
	}

	@Override
	public String getName() {
		return "Variant scanner";
	}

	@Override
	public void jobFinished(FrameWorkPlugin source) {
	}

	@Override
	public void jobFailed(FrameWorkPlugin source, String error) {
	}

	@Override
	public void progressChanged(FrameWorkPlugin source, int progress) {
		// Both the caller and the detector report 0-100 into the same slice. For example, base 50,
		// share 0.25 and sub-progress 40 give 60.
		setProgress((int) (this.progress + progressPart * progress));
	}
	
	@Override
	public void pauseJob() {
		if (currentJob != null) {
			currentJob.pauseJob();
		}
	}

	@Override
	public void stopJob() {
		// The active sub-job is stopped too. runJob checks stop only after that sub-job returns.
		super.stopJob();
		if (currentJob != null) {
			currentJob.stopJob();
		}
	}

	@Override
	public void resumeJob() {
		if (currentJob != null) {
			currentJob.resumeJob();
		}
	}

	@Override
	public String getContextName() {
		// The context name is the patient shared by all alignments, or empty when there is none.
		// A scan chained after an aligner or importer has no alignments until it runs.
		if (alignments == null) {
			return "";
		}
		Patient patient = ReferenceAlignment.getCommonPatient(alignments);
		if (patient != null) {
			return patient.getName();
		}
		return "";
	}
}
