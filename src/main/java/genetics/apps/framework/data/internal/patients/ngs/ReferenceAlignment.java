package genetics.apps.framework.data.internal.patients.ngs;

import genetics.apps.framework.data.internal.patients.FrameWorkBaseElement;
import genetics.apps.framework.data.internal.patients.Patient;
import genetics.apps.framework.data.internal.references.FrameWorkReference;
import genetics.lib.data.bamtools.BamTools;
import genetics.lib.data.reference.fasta.FastaIndexGenerator;
import genetics.lib.data.reference.fasta.FastaIndexReader;
import genetics.lib.gui.Icons;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

/**
 * Represents a phenotype data set with a reference alignment.
 * <p>
 * A phenotype consists of a path to a reference, to a sequence alignment, a uniqueness file (index for
 * the reference), a file with variants found in the phenotype, a coverage file and a name.
 * </p>
 * <p>
 * Optionally, details about
 * aligner, ROI restrictions, and similar data can be set.
 * </p><p>
 * If no uniqueness file is set, a default uniqueness file name is derived from the reference
 * when the reference is set.<br/>
 * Depending on th given reference, a chromosome is associated with this phenotype data set.<br/>
 * When clearing the variants file using {@link #setVariants(String)}, the total variants count will be
 * set to -1.
 * </p>
 * <p>
 * <strong>Changing</strong> any value reports the change via informChange<br/>
 * </p><p>
 * A phenotype data set can be <strong>duplicated</strong>.
 * </p><p>
 * Every phenotype contains a parent {@link RawDataAlignment}.
 * </p>
 */
public class ReferenceAlignment extends FrameWorkBaseElement implements Comparable<ReferenceAlignment> {
	/**
	 * Empty strings mean a path or name is not set, and -1 marks a count, coverage, time or
	 * methylation value that is not known yet.
	 */
	private String sequence = "";
	private int sequences = 0;
	private String variants = "";
	private int variantsCount = -1;
	private int knownVariants = -1;
	private List<String> knownPhenotypes = new ArrayList<String>();
	private String coverage = "";
	private String uniqueness = "";
	private String reference = "";

	private String metaSpecies = "";
	private String metaChromosome = "";
	private String metaVersion = "";
	private String gene = "";

	private String id = "";
	private String expressionAnalysis = "";
	private long missedExpressionReads = -1;
	private String options = "";
	private String variantOptions = "";
	private String variantRoIRestrictions = "";
	private String aligner = "";
	private int offset = 0;
	private int maxCoverage = -1, averageCoverage = -1;
	private long alignmentTime = -1;
	private int coverageMode = -1;
	private int medianCoverage = -1;

	private String methylationFile = "";
	private long cpgRef = -1, methCpG = -1, normCpG = -1, methOther = -1;
	private double avgMethylation = -1;
	private long[] binnedMethylationCount = new long[4];

	/**
	 * Creates an empty phenotype with name.
	 *
	 * @param name A name for this phenotype data set
	 */
	public ReferenceAlignment(String name) {
		super(name);
		// Every new instance gets a random id, so two data sets can end up with the same id. Use
		// setId to restore a stored one.
		this.id = createID();
	}

	/**
	 * Creates a duplicate of a phenotype data set
	 *
	 * @param base The data set to duplicate
	 */
	public ReferenceAlignment(ReferenceAlignment base) {
		// The duplicate is renamed and gets a fresh random id. Variants file, variant and
		// known-variant counts, RoI restrictions, missed expression reads and methylation data are
		// not copied and keep their defaults.
		this(base.getName() + " duplicate");
		sequence = base.sequence;
		sequences = base.sequences;
		// The list is copied, so later edits to either data set's phenotype list do not affect the
		// other.
		knownPhenotypes = new ArrayList<String>(base.knownPhenotypes);
		coverage = base.coverage;
		uniqueness = base.uniqueness;
		reference = base.reference;

		metaSpecies = base.metaSpecies;
		metaChromosome = base.metaChromosome;
		metaVersion = base.metaVersion;
		gene = base.gene;

		expressionAnalysis = base.expressionAnalysis;
		options = base.options;
		variantOptions = base.variantOptions;
		aligner = base.aligner;
		offset = base.offset;
		maxCoverage = base.maxCoverage;
		averageCoverage = base.averageCoverage;
		alignmentTime = base.alignmentTime;
		coverageMode = base.coverageMode;
		medianCoverage = base.medianCoverage;

		base.inheritListeners(this);
	}

	public ReferenceAlignment(FrameWorkReference ref) {
		this(ref.getBestName());
		setReference(ref.getAbsoluteFile());
		setReferenceChromosomeName(ref.getChromosomeName());
		setReferenceVersion(ref.getVersion());
		setReferenceOffset(ref.getOffset());
		setReferenceGene(ref.getGene());
		setReferenceSpecies(ref.getSpecies());
	}

	/**
	 * Creates a random id for the phenotype data set
	 *
	 * @return A string id of at most 6 digits
	 */
	private String createID() {
		// Math.random() is in [0,1), so the cast gives 0..999999. For example, 0.4567891 gives
		// "456789". There is no zero padding, so ids can be shorter than six digits.
		return "" + (int) (Math.random() * 1E06 % 1E06);
	}

	/**
	 * Returns the gene which is used as reference
	 *
	 * @return empty string if no gene is set
	 */
	public String getReferenceGene() {
		return gene;
	}

	public void setReferenceGene(String gene) {
		this.gene = gene;
		informChange();
	}

	/**
	 * Returns the alignment this phenotype is derived from
	 *
	 * @return null if alignment is not set
	 */
	public RawDataAlignment getRawAlignment() {
		// Returns null both when there is no parent and when the parent is another element type.
		if (getParent() instanceof RawDataAlignment)
			return ((RawDataAlignment) getParent());
		return null;
	}

	/**
	 * Returns the raw data this phenotype is derived from
	 *
	 * @return null if no parent alignment is set
	 */
	public PatientRawData getRead() {
		if (getRawAlignment() != null)
			return getRawAlignment().getRawData();
		return null;
	}

	/**
	 * Returns the phenotypes unique file
	 *
	 * @return empty string if no unique file is set
	 */
	public String getUniqueness() {
		return uniqueness;
	}

	public void setUniqueness(String uniqueness) {
		this.uniqueness = uniqueness;
		informChange();
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Deprecated
	public String getSequenceOld() {
		return this.sequence;
	}

	@Deprecated
	public void setSequenceOld(String sequence) {
		this.sequence = sequence;
		informChange();
	}

	/**
	 * Returns the variants file
	 *
	 * @return empty string if no variants file is set
	 */
	public String getVariants() {
		return this.variants;
	}

	/**
	 * Returns the reference file which was used for mapping
	 *
	 * @return empty string if not set
	 */
	public String getReference() {
		return this.reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
		// A default uniqueness name is built only when none is set and a parent raw data set
		// exists. For example, "/ref/chr1.fa" with average read length 100 gives
		// "/ref/chr1.fa.100.unq". The change is reported in both cases.
		if (uniqueness.isEmpty() && getRead() != null)
			uniqueness = reference + "." + getRead().getAverageReadLength() + ".unq";
		informChange();
	}

	/**
	 * Sets the variantcombiner results file, variants count, known variants count, and combination options
	 *
	 * @param file
	 * @param options
	 * @param count
	 * @param known
	 */
	public void setCombinedVariants(String file, String options, int count, int known) {
		this.variantOptions = options;
		this.variants = file;
		this.variantsCount = count;
		this.knownVariants = known;
		informChange();
	}

	/**
	 * Sets a variants file into the given reference alignment.
	 *
	 * @param path Absolute path to the file
	 * @param variantsCount Number of variants
	 * @param options The SNP finding options as string
	 * @param roiRestrict RoI restriction settings
	 */
	public void setVariants(String path, int variantsCount, String options, String roiRestrict) {
		this.variants = path;
		this.variantsCount = variantsCount;
		this.variantOptions = options;
		this.variantRoIRestrictions = roiRestrict;
		if (roiRestrict == null)
			roiRestrict = "";
		informChange();
	}

	/**
	 * Sets a variants file into the given reference alignment.
	 *
	 * @param variants
	 */
	public void setVariants(String variants) {
		this.variants = variants == null ? "" : variants;
		// Clearing the file also resets the count, known-variant count and options. Known
		// phenotypes and RoI restrictions are kept.
		if (variants == null || variants.isEmpty()) {
			variantsCount = -1;
			variantOptions = "";
			knownVariants = -1;
		}
		informChange();
	}

	/**
	 * Returns the coverage file
	 *
	 * @return empty string if not set
	 */
	public String getCoverage() {
		return this.coverage;
	}

	/**
	 * Sets the coverage file on this alignment
	 *
	 * @param coverage
	 * @param maxCoverage
	 * @param averageCoverage
	 * @param medianCoverage
	 * @param coverageMode
	 */
	public void setCoverage(String coverage, int maxCoverage, int averageCoverage, int medianCoverage, int coverageMode) {
		this.coverage = coverage;
		this.maxCoverage = maxCoverage;
		this.averageCoverage = averageCoverage;
		this.medianCoverage = medianCoverage;
		this.coverageMode = coverageMode;
		informChange();
	}

	/**
	 * Returns the chromosome string value of database chromosome
	 *
	 * @return empty string if not set
	 */
	public String getReferenceChromosomeName() {
		return this.metaChromosome;
	}

	public void setReferenceChromosomeName(String chromosomeName) {
		metaChromosome = chromosomeName;
		informChange();
	}

	/**
	 * Returns the phenotype reference's species name
	 *
	 * @return Empty string if not set
	 */
	public String getReferenceSpecies() {
		return this.metaSpecies;
	}

	/**
	 * Sets the species for the reference file
	 *
	 * @param metaSpecies
	 */
	public void setReferenceSpecies(String metaSpecies) {
		this.metaSpecies = metaSpecies;
		informChange();
	}

	/**
	 * Returns the chromosome of the reference which was used for alignment
	 * <p>
	 * Prerequisites for this to work are that a species is set in this alignment, and that a
	 * reference file was provided.<br/>
	 * If no chromosome name is set yet, it is detected from the reference and null is returned.
	 * </p>
	 *
	 * @return null if no chromosome name is set.
	 */
	public Chromosome getReferenceChromosome() {
		Species spec = getSpecies();
		// When no chromosome name is set, this call tries to detect it and always returns null. A
		// later call returns the chromosome once a name was found.
		if (getReferenceChromosomeName().isEmpty()) {
			// try to determine chromosome
			if (spec != null && reference != null && reference.isEmpty() == false) {
				try {
					// Creates the FASTA index file beside the reference if it is absent, so the
					// reader below has something to read.
					String index = FastaIndexGenerator.generateIndexIfNeeded(reference);
					FastaIndexReader fai = new FastaIndexReader(new File(index));
					// Only a single-sequence reference gives a chromosome name. With several
					// sequences the name stays empty, and every call tries detection again.
					if (fai.getSize() == 1) {
						metaChromosome = fai.getName(0);
						// An existing version is kept. Otherwise the species' default version is
						// used, so the lookup below has a version id.
						if (metaVersion == null || metaVersion.isEmpty())
							metaVersion = spec.getVersionName(spec.getDefaultVersion());
					}
				} catch (IOException e) {
					// An unreadable reference or index is logged only. The name stays empty.
					Utils.logException(e);
				}
			}
			return null;
		}
		if (spec == null)
			return null;
		// Resolves the chromosome by name within the stored version of the species.
		return spec.getChromosome(getReferenceChromosomeName(), spec.getVersionId(getReferenceVersion()));
	}

	/**
	 * Returns the species object associated with species string
	 * <p>
	 * This method returns the Species instance which matches the species string that was provided with the
	 * reference file.<br/>
	 * As no species is set by default, this method returns <code>null</code> in most cases.<br/>
	 * It is recommended to check results of this method for null.
	 * </p>
	 *
	 * @return null if no species is set.
	 */
	public Species getSpecies() {
		return Species.getSpecies(metaSpecies);
	}

	/**
	 * Returns this reference's offset
	 *
	 * @return 0 if not set
	 */
	public int getReferenceOffset() {
		return this.offset;
	}

	public void setReferenceOffset(int offset) {
		this.offset = offset;
		informChange();
	}

	/**
	 * Returns the reference's version
	 *
	 * @return Empty string if not set
	 */
	public String getReferenceVersion() {
		return this.metaVersion;
	}

	public void setReferenceVersion(String metaVersion) {
		this.metaVersion = metaVersion;
		informChange();
	}

	public int getMaxCoverage() {
		return maxCoverage;
	}

	public int getAverageCoverage() {
		return averageCoverage;
	}

	public int getCoverageMode() {
		return coverageMode;
	}

	public int getMedianCoverage() {
		return medianCoverage;
	}

	/**
	 * Returns whether the alignment file and reference file are available on this pc
	 *
	 * @return True if both files are available.
	 */
	public boolean isOpenPossible() {
		// Requires a parent raw alignment. Both the reference and that alignment's file must exist
		// locally.
		return new File(reference).exists() && new File(getRawAlignment().getAlignmentFile()).exists();
	}

	@Override
	public Icon getIcon() {
		if (variants.isEmpty())
			return Icons.getAlignmentIcon();
		return Icons.getAlignmentIconWithVariants();
	}

	@Deprecated
	public String getAlignerOld() {
		return aligner;
	}

	@Deprecated
	public void setAlignerOld(String aligner) {
		this.aligner = aligner;
		informChange();
	}

	public int getSequences() {
		return sequences;
	}

	public void setSequences(int sequences) {
		this.sequences = sequences;
		informChange();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		if (id == null || id.isEmpty())
			return;
		this.id = id;
		informChange();
	}

	@Deprecated
	public String getOptionsOld() {
		return options;
	}

	@Deprecated
	public void setOptionsOld(String options) {
		this.options = options;
		informChange();
	}

	public String getVariantOptions() {
		return variantOptions;
	}

	public void setVariantOptions(String options) {
		this.variantOptions = options;
		informChange();
	}

	public String getVariantRoIRestrictions() {
		// The field can hold null when a setter received null, so callers always get a string
		// here.
		if (variantRoIRestrictions == null)
			return "";
		return variantRoIRestrictions;
	}

	public String[] getVariantRoIRestrictionsArray() {
		// Splits on single spaces. For example, "chr1 chr2" gives ["chr1", "chr2"], and an empty
		// setting gives one empty element.
		return getVariantRoIRestrictions().split(" ");
	}

	public void setVariantRoIRestrictions(String variantRoIRestrictions) {
		this.variantRoIRestrictions = variantRoIRestrictions;
		informChange();
	}

	public int getVariantsCount() {
		return variantsCount;
	}

	public void setVariantsCount(int variantsCount) {
		this.variantsCount = variantsCount;
		informChange();
	}

	/**
	 * Returns the phenotype list
	 *
	 * @return A list with phenotype names, empty list if not set
	 */
	public List<String> getKnownPhenotypes() {
		// This is the stored list itself. Changing it alters this data set without a change being
		// reported.
		return knownPhenotypes;
	}

	public int getKnownVariants() {
		return knownVariants;
	}

	public String getExpressionAnalysis() {
		return expressionAnalysis;
	}

	public long getMissedExpressionReads() {
		return missedExpressionReads;
	}

	public void setExpressionAnalysis(String expressionAnalysis, long missedExpressionReads) {
		this.expressionAnalysis = expressionAnalysis;
		this.missedExpressionReads = missedExpressionReads;
		informChange();
	}

	@Deprecated
	public long getAlignmentTimeOld() {
		return alignmentTime;
	}

	@Deprecated
	public void setAlignmentTimeOld(long alignmentTime) {
		this.alignmentTime = alignmentTime;
		informChange();
	}

	/**
	 * Sets the known variants
	 *
	 * @param count
	 * @param phenotypes
	 */
	public void setKnownVariants(int count, List<String> phenotypes) {
		this.knownVariants = count;
		// Stores the caller's list without copying it.
		this.knownPhenotypes = phenotypes;
		informChange();
	}

	@Override
	protected List<String> getContentToDeleteList() {
		// Deletion covers exactly the files listed by getContent.
		return getContent();
	}

	@Override
	public List<String> getContent() {
		ArrayList<String> content = new ArrayList<String>();
		// Entries may be empty strings for unset files. The reference, uniqueness and methylation
		// files are never listed.
		content.add(sequence);
		String index = BamTools.findIndexFile(sequence);
		// An empty result means no index was found, and nothing is added.
		if (index.length() > 0)
			content.add(index);
		content.add(variants);
		content.add(coverage);
		content.add(expressionAnalysis);
		return content;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	/**
	 * Compares this alignment to another, based on chromosome id and then reference gene
	 *
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(ReferenceAlignment o) {
		// Ordering is by chromosome id, then by gene name. An alignment whose getReferenceChromosome
		// is null (no species, no chromosome name yet, or one detected on this very call) comes
		// first.
		int chromosome = Comparator.nullsFirst(Comparator.comparingInt(Chromosome::getId)).compare(getReferenceChromosome(), o.getReferenceChromosome());
		if (chromosome != 0)
			return chromosome;
		return getReferenceGene().compareTo(o.getReferenceGene());
	}

	/**
	 * Sets methylation data
	 *
	 * @param file
	 * @param cpgRef
	 * @param meth
	 * @param norm
	 * @param other
	 * @param avgMethylation
	 * @param binned array of four binned methylation counts
	 */
	public void setMethylation(String file, long cpgRef, long meth, long norm, long other, double avgMethylation, long[] binned) {
		// The length check only runs with assertions enabled. The array is stored without copying.
		assert (binned.length == 4);
		this.methylationFile = file;
		this.cpgRef = cpgRef;
		this.methCpG = meth;
		this.normCpG = norm;
		this.avgMethylation = avgMethylation;
		this.methOther = other;
		this.binnedMethylationCount = binned;
		informChange();
	}

	public String getMethylationFile() {
		return methylationFile;
	}

	public long getCpgRef() {
		return cpgRef;
	}

	public long getMethCpG() {
		return methCpG;
	}

	public long getNormCpG() {
		return normCpG;
	}

	public long getMethOther() {
		return methOther;
	}

	/**
	 * Returns the methylation average of all methylation sites
	 */
	public double getAverageMethylation() {
		return avgMethylation;
	}

	/**
	 * Returns the binned methylation elements.
	 *
	 * @return the binned methylation counts
	 */
	public long[] getBinnedMethylatedReads() {
		return binnedMethylationCount;
	}

	/**
	 * Returns italic if this ref.align. has no sequences
	 */
	@Override
	public boolean isItalic() {
		// A data set with no sequences is shown in italics.
		return sequences == 0;
	}

	/**
	 * Test whether a list of alignments have a common parent patient, or not
	 * <p>
	 * The method checks the list for patients, and if all alignments belong to the same patient, that
	 * patient is returned.
	 * </p>
	 *
	 * @param selected
	 * @return a common patient or <code>null</code> if there are different parents
	 */
	public static Patient getCommonPatient(List<ReferenceAlignment> selected) {
		// An empty list gives null. Every alignment must have a parent raw alignment with raw
		// data.
		Patient common = null;
		for (ReferenceAlignment aln : selected) {
			Patient p = aln.getRawAlignment().getRawData().getPatient();
			if (common == null)
				common = p;
			else if (common.equals(p) == false) {
				return null;
			}
		}
		return common;
	}
}
