/*
 * Decides whether a variant passes one user-configured condition made of a filter type, a
 * comparison operator and a typed value. setValue parses the text according to what the filter
 * type expects (integer, double, string tokens or phenotype IDs) and records in valueType which
 * kind it managed to parse; isValid and the compare helpers refuse to match when that kind does
 * not fit. isVariantValid dispatches on the type, reading measurements from the variant and, for
 * some types, context set earlier: regions of interest (cached per chromosome), known variants, an
 * optional gene and a lazily opened variants file. The type should be set before the value, since
 * setValue reads it to choose how to parse.
 */
package genetics.lib.tools.variants;

import genetics.apps.framework.data.internal.roi.RegionsOfInterest;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionOfInterest;
import genetics.lib.data.variants.KnownVariants;
import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.Variants;
import genetics.lib.gui.variants.VisualVariantFilter;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.phenotypes.PhenotypeTools;
import genetics.lib.resources.phenotypes.id.PhenotypeID;
import genetics.lib.resources.phenotypes.id.PhenotypeIDFactory;
import genetics.lib.resources.variants.data.ConsensusConsequence;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;

public class VariantFilter implements Cloneable {
	/**
	 * Tolerance used by compareDouble for EQUALS and NOT_EQUALS, so 0.1 and 0.10005 count as
	 * equal.
	 */
	private static final double DOUBLE_EQUALITY = 0.0001;
	private Chromosome chromosome;

	/**
	 * Each filter type carries a display name, a tooltip that may hold HTML, the kind of value it
	 * expects, which set of operator labels to show, and an importance number.
	 */
	public enum FilterType {
		Invalid("", "", FilterDataType.Other, FilterComparisonType.Numerical, 0),
		Position("Position", "Filters variants on their position", FilterDataType.Integer, FilterComparisonType.Numerical, 1),
		Frequency("Frequency",
				"<html>Filters variants on the frequency at which they are observed.<br>The notation 0.1 or 10 can be used to indicate 10%</html>",
				FilterDataType.Double, FilterComparisonType.Numerical, 2),
		Coverage("Coverage", "Filters variants on their total coverare, including non supporting reads", FilterDataType.Integer,
				FilterComparisonType.Numerical, 3),
		Reads("Reads", "Filters variants on the amount of supporting reads observed", FilterDataType.Integer,
				FilterComparisonType.Numerical, 4),
		MAF("MAF", "Filters variants on the frequency at which it was observed in the general population", FilterDataType.Double,
				FilterComparisonType.Numerical, 5),
		Prediction("Prediction", "Filters variants based on the prediction", FilterDataType.Other,
				FilterComparisonType.Consequence, 17),
		Genes("Genes count", "Filters variants on the amount of genes that are affected by it", FilterDataType.Integer,
				FilterComparisonType.Numerical, 6),
		GeneNames("Gene names", "Filters variants by the name of genes they affect", FilterDataType.String,
				FilterComparisonType.Logical, 15),
		Consequence("Type", "Filters variants on their predicted consequence", FilterDataType.Integer,
				FilterComparisonType.Consequence, 7),
		Known("Known", "Filters variants on their known status", FilterDataType.Other, FilterComparisonType.Consequence, 8),
		Known_type("Local type", "Locally known variant type", FilterDataType.Other, FilterComparisonType.Consequence, 16),
		Balance("Var. balance", "Filters variants on the balance of forward and backward reads at their position",
				FilterDataType.Double, FilterComparisonType.Numerical, 9),
		Balance_Pos("Pos. balance", "Filters variants on the balance of forward and backward reads at their position",
				FilterDataType.Double, FilterComparisonType.Numerical, 15),
		Quality("Quality",
				"<html>Filters variants on their quality.<br>Values below 1 are translated to percentages, above they are used as phred scores.</html>",
				FilterDataType.Double, FilterComparisonType.Numerical, 10),
		File("File", "Filters variants if they are present or not in a specified file containing variants", FilterDataType.File,
				FilterComparisonType.Logical, 11),
		ExonDistance("Exon distance", "Filters variants on their position to the closest exon", FilterDataType.Integer,
				FilterComparisonType.Numerical, 12),
		RoI("Region of interest", "Filters variants depending on if they are present or not on the defined RoIs", FilterDataType.Other,
				FilterComparisonType.Logical, 13),
		Phenotype("Phenotype", "Affected genes contain phenotype", FilterDataType.String, FilterComparisonType.Logical,
				15);

		private final String name;
		private final String description;
		private final int importance;
		private final FilterDataType dataType;
		private final FilterComparisonType comparison;

		private FilterType(String name, String description, FilterDataType dataType, FilterComparisonType comparison, int importance) {
			this.importance = importance;
			this.name = name;
			this.description = description;
			this.dataType = dataType;
			this.comparison = comparison;
		}

		public int getImportance() {
			return importance;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public FilterComparisonType getComparisonType() {
			return comparison;
		}

		/**
		 * Tries a case-insensitive match on the constant name, not the display name, so "maf"
		 * gives MAF but "Genes count" does not give Genes; then falls back to a numeric id. Null,
		 * empty or unmatched text gives Invalid.
		 */
		public static FilterType fromName(String name) {
			if (name == null || name.isEmpty()) {
				return Invalid;
			}
			for (FilterType type : FilterType.values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			// Numeric ids 1 to 12 match the importance numbers of the types declared with those
			// numbers, e.g. "5" gives MAF; every other number gives Invalid.
			int id = Utils.parseInt(name, -1);
			switch (id) {
			case 0:
				return Invalid;
			case 1:
				return Position;
			case 2:
				return Frequency;
			case 3:
				return Coverage;
			case 4:
				return Reads;
			case 5:
				return MAF;
			case 6:
				return Genes;
			case 7:
				return Consequence;
			case 8:
				return Known;
			case 9:
				return Balance;
			case 10:
				return Quality;
			case 11:
				return File;
			case 12:
				return ExonDistance;
			case 13:
				return Invalid;
			default:
				return Invalid;
			}
		}

		/**
		 * Gets the kind of value this filter type expects
		 * 
		 * @return the data type of the filter value
		 */
		public FilterDataType getType() {
			return dataType;

		}
	}

	public enum Comparison {
		Numerical, Consequence, OneElementContain, MultiElementContain
	}

	/**
	 * Regions of interest per chromosome for the RoI filter, fetched from roi on the first query
	 * for a chromosome and reused afterwards.
	 */
	private final Map<Chromosome, List<RegionOfInterest<? extends Region>>> roiCache = new HashMap<Chromosome, List<RegionOfInterest<? extends Region>>>();

	/**
	 * One operator carrying three labels, one per FilterComparisonType, chosen by
	 * getComparisonName; an empty label means the operator has no wording in that context.
	 */
	public enum Equality {
		EQUALS(0, "equals", "equals", "contains"), BIGGER(1, "bigger than", "worse than", ""), SMALLER(2, "smaller than", "better than",
				""), NOT_EQUALS(3, "not equals", "not equals",
						"does not contain"), INVALID(4, "", "", "");

		public int id;
		public final String numerical;
		public final String consequence;
		public final String logical;

		private Equality(int id, String nameNumerical, String nameConsequence, String nameLogical) {
			this.id = id;
			this.numerical = nameNumerical;
			this.consequence = nameConsequence;
			this.logical = nameLogical;
		}

		public String getNumericalName() {
			return numerical;
		}

		public String getLogicalName() {
			return logical;
		}

		public String getConsequenceName() {
			return consequence;
		}

		/**
		 * Linear search on id; an id that no constant has gives INVALID.
		 */
		public static Equality getNumerical(int id) {
			for (Equality eq : values()) {
				if (id == eq.id) {
					return eq;
				}
			}
			return INVALID;
		}

		/**
		 * Logical ids 0 and 1 map to the CONTAINS and DOES_NOT_CONTAIN aliases; any other id gives
		 * INVALID.
		 */
		public static Equality getLogical(int id) {
			switch (id) {
			case 0:
				return CONTAINS;
			case 1:
				return DOES_NOT_CONTAIN;
			default:
				return INVALID;
			}
		}
	}

	/**
	 * Logical filters reuse the numerical constants, so CONTAINS is the same object as EQUALS and
	 * DOES_NOT_CONTAIN is the same object as BIGGER, and the identity checks in isVariantValid
	 * depend on this.
	 */
	public static final Equality CONTAINS = Equality.EQUALS;
	public static final Equality DOES_NOT_CONTAIN = Equality.BIGGER;

	/**
	 * Describes both the kind of value a filter type expects and the kind the current value
	 * actually parsed to.
	 */
	private enum FilterDataType {
		Integer, Double, String, File, Other
	}

	public enum FilterComparisonType {
		Numerical, Consequence, Logical
	}

	/**
	 * Kind of value setValue or setInteger last produced; it starts as Other, so numeric filters
	 * stay invalid until a number is set.
	 */
	private FilterDataType valueType = FilterDataType.Other;
	private FilterType type = FilterType.Invalid;
	private Equality comparison = Equality.EQUALS;
	private String value = "";

	/**
	 * Filled only by setValue, and only when the filter type expects a String value.
	 */
	private String[] stringTokens = new String[0];
	private PhenotypeID[] phenotypeIDS = new PhenotypeID[0];
	private int intValue;
	private double doubleValue;
	/**
	 * Opened on the first File check by loadFile and closed and reset whenever setValue runs.
	 */
	private Variants variantsFile;
	private RegionsOfInterest roi;
	private Gene gene;
	private KnownVariants knownVariants;

	/**
	 * roi may be null, in which case the RoI filter passes every variant and exon distances use
	 * all transcripts.
	 */
	public VariantFilter(RegionsOfInterest roi, KnownVariants knownVariants, Chromosome chromosome) {
		this.roi = roi;
		this.chromosome = chromosome;
		this.knownVariants = knownVariants;
	}

	public VariantFilter(KnownVariants knownVariants, Chromosome chromosome) {
		this(null, knownVariants, chromosome);
	}

	public void setRoI(RegionsOfInterest roi) {
		this.roi = roi;
	}

	/**
	 * In the Comparator environment the types that read per-read measurements (balances, coverage,
	 * frequency, quality, reads) are not offered; RoI is refused only in the Viewer; every other
	 * combination is allowed.
	 */
	public static boolean isFilterAvailable(FilterType type, VisualVariantFilter.FilterEnvironment environment) {
		if (environment == VisualVariantFilter.FilterEnvironment.Comparator) {
			if (type == FilterType.Balance) {
				return false;
			}
			if (type == FilterType.Balance_Pos) {
				return false;
			}
			if (type == FilterType.Coverage) {
				return false;
			}
			if (type == FilterType.Frequency) {
				return false;
			}
			if (type == FilterType.Quality) {
				return false;
			}
			if (type == FilterType.Reads) {
				return false;
			}
		}
		if (type == FilterType.RoI) {
			return environment != VisualVariantFilter.FilterEnvironment.Viewer;
		}
		return true;
	}

	/**
	 * True for Position and the types that read read-level measurements.
	 */
	public boolean isBasicFilter() {
		switch (this.type) {
		case Position:
		case Frequency:
		case Coverage:
		case Reads:
		case Balance:
		case Balance_Pos:
		case Quality:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Integer types need an integer-parsed value, Double types accept a double- or integer-parsed
	 * one, and String, File and Other types pass whatever the value is.
	 */
	public boolean isValid() {
		FilterDataType required = type.getType();
		switch (required) {
		case Integer:
			return valueType == FilterDataType.Integer;
		case Double:
			return valueType == FilterDataType.Double || valueType == FilterDataType.Integer;
		case String:
		case Other:
		case File:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Only ExonDistance uses the gene set through setGene.
	 */
	public boolean needsGene() {
		if (type == FilterType.ExonDistance) {
			return true;
		}
		return false;
	}

	/**
	 * The chromosome parameter shadows the field, so the RoI check uses the argument, while
	 * loadFile still reads the field.
	 */
	public boolean isVariantValid(VariantGensearch var, Chromosome chromosome) {
		if (!isValid()) {
			return false;
		}

		switch (type) {
		case Position:
			// The entered position is lowered by one before comparing, so entering 100 with EQUALS
			// matches a variant whose getPosition() is 99.
			return compareInt(var.getPosition(), intValue - 1);
		case Frequency:
			return compareDouble(var.getFrequency(), doubleValue);
		case Coverage:
			return compareInt(var.getCoverage(0), intValue);
		case Reads:
			return compareInt(var.getReads(0), intValue);
		case Balance: {
			double balance = var.getBalance();
			return compareDouble(balance, doubleValue);
		}
		case Balance_Pos: {
			double balancePos = var.getPositionBalance();
			return compareDouble(balancePos, doubleValue);
		}
		case Quality:
			// Values above 1 are truncated to an int phred score and converted by
			// Utils.phredProbability, e.g. 20.7 is used as phred 20; values up to 1 are compared
			// as given.
			if (doubleValue > 1) {
				double compareValue = Utils.phredProbability((int) doubleValue);
				return compareDouble(var.getQuality(), compareValue);
			}
			return compareDouble(var.getQuality(), doubleValue);
		case MAF:
			// Variants whose known status is 0 pass the MAF filter whatever the threshold.
			if (var.getKnownStatus() == 0) {
				return true;
			}
			return compareDouble(var.getPopulationFrequency(), doubleValue);
		case Genes:
			return compareInt(var.getGenesCount(), intValue);
		case Consequence:
			// Because when selecting bigger, we want the evil to trigger
			if (var.getWorstConsequence() == null
					|| var.getWorstConsequence().getType() == VariantTools.ConsequenceType.UNCHECKED) {
				return true;
			}
			// Both sides are mirrored around NO_CONSEQUENCE.type + 1, so BIGGER passes when the
			// variant's type number is lower than the selected one; e.g. type 2 against selection
			// 5 compares N-1 with N-4 and passes.
			return compareInt(VariantTools.ConsequenceType.NO_CONSEQUENCE.type + 1 - var.getWorstConsequence().getType().type,
					VariantTools.ConsequenceType.NO_CONSEQUENCE.type + 1 - intValue);
		case Known:
			// Convert to more normal values so we can reverse order when we want to
			int variantValue = 0;// UNCHECKED
			// Codes match the labels of getConditions(Known): 0 Unchecked, 1 Locally known, 2
			// Known for a non-empty ID, 3 Unknown for an empty ID; a null ID keeps 0.
			if (var.isLocalyKnown()) {
				variantValue = 1;
			} else if (var.getID() != null) {
				if (var.getID().isEmpty()) {
					variantValue = 3;
				} else {
					variantValue = 2;
				}
			}

			// Unchecked variants are ignored when the selected value is above "Locally known"
			if (variantValue == 0 && intValue > 1) {
				// E.g. selecting Known (2) with any operator lets every unchecked variant through.
				return true;
			}
			return compareInt(variantValue, intValue);
		case Known_type:
			// Without known variants every variant passes; a variant that is not locally known
			// compares as NotMarked, and a local one takes the worst type among its stored
			// matches. intValue indexes MarkedType.values() and the severeness values are
			// compared.
			if (knownVariants == null) {
				return true;
			}
			VariantGensearch.MarkedType type = VariantGensearch.MarkedType.NotMarked;
			if (var.isLocalyKnown()) {
				List<VariantStored> localVariants = VariantTools.getLocalVariantsFor(knownVariants, var);
				type = VariantTools.getWorstType(localVariants);
			}
			VariantGensearch.MarkedType comparingType = VariantGensearch.MarkedType.values()[intValue];
			return compareInt(type.severeness, comparingType.severeness);
		case ExonDistance:
			if (gene != null) {
				// With a gene set, only that gene is measured and protein transcripts that are not
				// visible are left out.
				return checkExonDistance(var, gene, false);
			}
			// If no gene is set, check all genes of the variant
			for (int i = 0; i < var.getGenesCount(); i++) {
				// Without a gene, the variant passes if any affected gene has no transcripts or
				// passes the distance check; a variant with no genes fails.
				Gene gene = var.getGene(i);
				if (gene.getTranscripts() == 0) {
					return true;
				}
				if (checkExonDistance(var, gene, true)) {
					return true;
				}
			}
			return false;
		case Prediction: {
			// The selection index is reversed because getConditions(Prediction) lists names in
			// reverse ordinal order; e.g. with five constants, index 0 is ordinal 4.
			int predictionUser = ConsensusConsequence.values().length - 1 - intValue;
			// Special case because of UNCHECKED
			if (var.getPrediction() == ConsensusConsequence.Unchecked
					&& predictionUser != ConsensusConsequence.Unchecked.ordinal()) {
				return true;
			}
			int prediction = var.getPrediction().ordinal();
			return compareInt(prediction, predictionUser);
		}
		case File:
			// Only load file when necesairy
			loadFile();
			if (variantsFile == null) {
				return false;
			}
			// Only entries at exactly the variant's position are fetched, and a match needs equal
			// reference and equal reality alleles.
			List<VariantGensearch> vars = variantsFile.getRegion(var.getPosition(), var.getPosition());
			for (VariantGensearch variant : vars) {
				if (variant.getReference().equals(var.getReference()) && variant.getReality().equals(var.getReality())) {
					if (comparison == CONTAINS) {
						return true;
					} else if (comparison == DOES_NOT_CONTAIN) {
						return false;
					}
				}
			}
			if (comparison == CONTAINS) {
				return false;
			} else if (comparison == DOES_NOT_CONTAIN) {
				return true;
			}
			break;
		case Phenotype:
			// Phenotype leaves the switch and is evaluated after it.
			break;
		case GeneNames:
			// An empty value fails every variant; "*" asks only whether the variant touches any
			// gene.
			if (value.isEmpty()) {
				return false;
			}
			if (value.equals("*")) {
				if (var.getGenesCount() > 0) {
					return comparison == CONTAINS;
				} else {
					return comparison != CONTAINS;
				}
			}
			String[] tokens = stringTokens;
			boolean found = false;
			List<Gene> genes = var.getGenes();
			for (Gene gene : genes) {
				// Each gene name is lowercased and each token is searched as a substring, so the
				// token brca matches BRCA1 and BRCA2.
				String name = gene.getName().toLowerCase();
				for (int i = 0; i < tokens.length && !found; i++) {
					if (name.contains(tokens[i])) {
						found = true;
					}
				}
			}
			if (comparison == CONTAINS) {
				return found;
			}
			return !found;
		case RoI:
			// No regions, no chromosome or the fake chromosome lets every variant through.
			if (roi == null || chromosome == null || chromosome == Chromosome.FAKE_CHROMOSOME) {
				return true;
			}
			if (!roiCache.containsKey(chromosome)) {
				roiCache.put(chromosome, roi.getRegionsOnChromosome(chromosome));
			}
			List<RegionOfInterest<? extends Region>> regions = roiCache.get(chromosome);
			// A null region list counts as the position lying outside every region.
			if (regions != null) {
				for (RegionOfInterest<? extends Region> region : regions) {
					if (region.isPointInside(var.getPosition())) {
						// Contains is good
						if (comparison == CONTAINS) {
							return true;
						}
						// Contains is bad
						else {
							return false;
						}
					}
				}
			}
			if (comparison == CONTAINS) {
				return false;
			}
			return true;
		case Invalid:
			return true;
		default:
			return false;
		}

		// Phenotype filter
		if (phenotypeIDS.length == 0) {
			return false;
		}
		List<Gene> genes = var.getGenes();
		int distance = 0;
		// The variant's genes are passed through PhenotypeTools.getNeighbours with distance 0
		// before matching.
		genes = PhenotypeTools.getNeighbours(genes, distance);
		boolean found = false;
		for (PhenotypeID phenotypeID : phenotypeIDS) {
			// found becomes true when any gene is affected by any of the IDs; CONTAINS passes
			// then, and every other operator passes only when nothing is found.
			for (Gene gene : genes) {
				if (gene.isAffected(phenotypeID)) {
					found = true;
					break;
				}
			}
		}
		if (!found && comparison == CONTAINS) {
			return false;
		}
		if (found && comparison != CONTAINS) {
			return false;
		}
		return true;
	}

	/**
	 * Smallest distance from the position to the nearest boundary of any exon in the chosen
	 * transcripts, 0 when inside one; scanning a transcript stops once 0 is reached. E.g. exon
	 * 100–200 and position 95 give 5. With no transcripts the distance stays Integer.MAX_VALUE, so
	 * SMALLER fails and BIGGER passes.
	 */
	private boolean checkExonDistance(VariantGensearch var, Gene gene, boolean acceptInvisible) {
		int minDistance = Integer.MAX_VALUE;
		List<Transcript> transcripts = new ArrayList<Transcript>();
		if (roi != null) {
			// Default transcripts from the regions of interest take priority; only when there are
			// none are the gene's own transcripts used.
			transcripts = roi.getDefaultTranscript(gene);
		}
		// If no default transcripts, just all the ones
		if (transcripts.isEmpty()) {
			for (int i = 0; i < gene.getTranscripts(); i++) {
				Transcript transcript = gene.getTranscript(i);
				if ((acceptInvisible && transcript.getType() == Transcript.Type.Protein) || transcript.isVisible()) {
					transcripts.add(transcript);
				}
			}
		}
		for (Transcript transcript : transcripts) {
			for (int loop = 0; loop < transcript.getExons() && minDistance != 0; loop++) {
				Exon exon = transcript.getExon(loop);
				// Inside
				if (exon.getStart() <= var.getPosition() && var.getPosition() <= exon.getStop()) {
					minDistance = 0;
				} else {
					minDistance = Math.min(minDistance, Math.abs(exon.getStart() - var.getPosition()));
					minDistance = Math.min(minDistance, Math.abs(var.getPosition() - exon.getStop()));
				}
			}
		}
		return compareInt(minDistance, intValue);
	}

	/**
	 * Returns false unless the value parsed as a double, even for Double types whose value parsed
	 * as an integer.
	 */
	private boolean compareDouble(double variantValue, double filterValue) {
		if (valueType != FilterDataType.Double) {
			return false;
		}
		// Percentage
		if (filterValue > 1) {
			// Any threshold above 1 is read as a percentage, so 10 and 0.1 give the same result;
			// this also applies to Balance and MAF.
			filterValue /= 100;
		}
		switch (comparison) {
		case EQUALS:
			return Math.abs(variantValue - filterValue) < DOUBLE_EQUALITY;
		case BIGGER:
			return variantValue > filterValue;
		case SMALLER:
			return variantValue < filterValue;
		case NOT_EQUALS:
			return Math.abs(variantValue - filterValue) > DOUBLE_EQUALITY;
		case INVALID:
			break;
		}
		return false;
	}

	private boolean compareInt(int left, int right) {
		// Integer and Other value kinds are accepted, so a double-parsed value makes every integer
		// comparison fail.
		if (valueType != FilterDataType.Integer && valueType != FilterDataType.Other) {
			return false;
		}
		switch (comparison) {
		case EQUALS:
			return left == right;
		case BIGGER:
			return left > right;
		case SMALLER:
			return left < right;
		case NOT_EQUALS:
			return left != right;
		case INVALID:
			break;
		}
		return false;
	}

	public void setGene(Gene gene) {
		this.gene = gene;
	}

	public void setType(FilterType type) {
		this.type = type;
	}

	/**
	 * Also sets the text value to the number, so equals and getValue see it; the numbers index the
	 * label lists for Consequence, Known and Prediction.
	 */
	public void setInteger(int value) {
		intValue = value;
		this.value = value + "";
		valueType = FilterDataType.Integer;
	}

	/**
	 * Opens the file once; when opening throws, the error is logged and the field stays null, so
	 * the next check tries again.
	 */
	private void loadFile() {
		if (variantsFile == null) {
			try {
				variantsFile = Variants.createFromFile(value, chromosome, 0);
			} catch (UnsupportedDataTypeException e) {
				Utils.logException(e);
				variantsFile = null;
			}
			if (variantsFile != null) {
				variantsFile.load();
			}
		}
	}

	/**
	 * The stored text is trimmed but keeps any % sign or separators; those are removed only from
	 * the local copy used for parsing.
	 */
	public void setValue(String value) {
		this.value = value.trim();
		if (variantsFile != null) {
			variantsFile.close();
			variantsFile = null;
		}
		// Reset if not a valid file anymore
		if (getType() == FilterType.File) {
			variantsFile = null;
		}
		if (getType().getType() == FilterDataType.String) {
			// Tokens and phenotype IDs are taken from the argument as passed, before trimming.
			stringTokens = Utils.tokenizeWithQuotes(value);
			phenotypeIDS = PhenotypeIDFactory.getIds(value);
		}

		if (!value.isEmpty()) {
			value = value.replace("%", "").trim();
			if (type.getType() == FilterDataType.Integer) {
				try {
					// Forgiving
					value = value.replaceAll(",", "");
					value = value.replaceAll("'", "");
					intValue = Integer.parseInt(value);
					valueType = FilterDataType.Integer;
					return;
				} catch (NumberFormatException e) {
				}
			} else if (type.getType() == FilterDataType.Double) {
				try {
					// E.g. "10%" parses as 10.0, which compareDouble later turns into 0.1.
					doubleValue = Double.parseDouble(value);
					valueType = FilterDataType.Double;
					return;
				} catch (NumberFormatException e) {
				}
			}
		}
		// Reached on an empty value, a failed parse, or a type that is neither Integer nor Double,
		// which makes numeric filters invalid.
		valueType = FilterDataType.Other;
	}

	public FilterType getType() {
		return type;
	}

	public void setComparison(Equality comparison) {
		this.comparison = comparison;
	}

	public Equality getComparison() {
		return comparison;
	}

	public String getValue() {
		return value;
	}

	/**
	 * For list-based types intValue indexes the labels of getConditions, so Known with 2 shows
	 * "Known"; other types show the raw text.
	 */
	public String getUserValue() {
		if (getType() == FilterType.Consequence) {
			return getConditions(FilterType.Consequence)[intValue];
		} else if (getType() == FilterType.Known) {
			return getConditions(FilterType.Known)[intValue];
		} else if (getType() == FilterType.Prediction) {
			return getConditions(FilterType.Prediction)[intValue];
		} else {
			return value;
		}
	}

	/**
	 * Label lists shown for selection-based filters; their indices are the intValue codes
	 * isVariantValid expects. Prediction names run in reverse ordinal order, Consequence has one
	 * name per code from 0 to NO_CONSEQUENCE.type, and other types get an empty array.
	 */
	public static String[] getConditions(FilterType type) {
		if (type == FilterType.Known) {
			return new String[] { "Unchecked", "Locally known", "Known", "Unknown" };
		}
		if (type == FilterType.Known_type) {
			String[] names = new String[VariantGensearch.MarkedType.values().length];
			int index = 0;
			for (VariantGensearch.MarkedType markedType : VariantGensearch.MarkedType.values()) {
				names[index++] = markedType.name;
			}
			return names;
		}
		if (type == FilterType.Prediction) {
			ConsensusConsequence[] consequences = ConsensusConsequence.values();
			String[] consequenceName = new String[consequences.length];
			for (int i = 0; i < consequences.length; i++) {
				consequenceName[consequences.length - 1 - i] = consequences[i].name();
			}
			return consequenceName;
		}
		if (type == FilterType.Consequence) {
			String[] consequences = new String[VariantTools.ConsequenceType.NO_CONSEQUENCE.type + 1];
			for (int i = 0; i < consequences.length; i++) {
				consequences[i] = VariantTools.ConsequenceType.getConsequence(i).getName();
			}
			return consequences;
		}
		return new String[0];
	}

	public void setChromosome(Chromosome chromosome) {
		this.chromosome = chromosome;
	}

	public void setKnownVariants(KnownVariants known) {
		this.knownVariants = known;
	}

	/**
	 * Chooses the label set from the type's comparison kind, e.g. BIGGER on Consequence reads
	 * "worse than".
	 */
	public String getComparisonName() {
		Equality equality = getComparison();
		if (getType().getComparisonType() == FilterComparisonType.Numerical) {
			return equality.getNumericalName();
		} else if (getType().getComparisonType() == FilterComparisonType.Logical) {
			return equality.getLogicalName();
		} else if (getType().getComparisonType() == FilterComparisonType.Consequence) {
			return equality.getConsequenceName();
		}
		return "";
	}

	/**
	 * Shares the known variants, gene and region references. stringTokens and phenotypeIDS keep
	 * their initial empty values until setValue is called on the copy, and the file and region
	 * cache start unfilled.
	 */
	@Override
	public VariantFilter clone() {
		VariantFilter clone = new VariantFilter(knownVariants, chromosome);
		clone.valueType = this.valueType;
		clone.value = this.value;
		clone.type = this.type;
		clone.intValue = this.intValue;
		clone.gene = this.gene;
		clone.doubleValue = this.doubleValue;
		clone.comparison = this.comparison;
		clone.roi = this.roi;
		return clone;
	}

	/**
	 * Uses the same four fields as equals, so equal filters give equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comparison == null) ? 0 : comparison.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		result = prime * result + ((variantsFile == null) ? 0 : variantsFile.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		VariantFilter other = (VariantFilter) obj;
		if (comparison != other.comparison) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		if (value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!value.equals(other.value)) {
			return false;
		}
		if (variantsFile == null) {
			if (other.variantsFile != null) {
				return false;
			}
		} else if (!variantsFile.equals(other.variantsFile)) {
			return false;
		}
		return true;
	}

}
