package genetics.lib.resources.variants.data;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Colors;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.Consequence;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A variant contains genetic information, including frequency, coverage as well as some annotation data like type and known status.
 * 
 */
public class VariantGensearch extends Variant {

	public static final int UNCHECKED = 0;
	public static final int KNOWN = 1;
	public static final int UNKNOWN = 2;

	public enum MarkedType {
		Mutation(Colors.ORANGE,"Pathogenic","PAT",3,7,5),
		Probable_Mutation(Colors.LIGHT_RED,"Likely pathogenic","LPAT",6,6,4),
		Other(Colors.VIOLET,"Uncertain","UV",4,4,3),
		Probale_Neutral(Colors.LIGHT_GREEN, "Likely benign", "LBEN", 7,3,2),
		Neutral(Colors.BLUEISH_GREEN,"Benign","BEN",1,2,1),
		UncertainImportant(new Color(0xFFC3F3), "Uncertain important", "UI", 9,5,6),
		False(new Color(0x85BFE6), "Artefact", "A", 2,1,7),
		FalseReference(Color.lightGray, "False reference", "FR", 5,0,8),
		Undefined(new Color(0x9485E2), "Undefined", "UD", 8,0,9),
		NotMarked(Color.white, "No type", "",0,7,0);

		public final Color color;
		public final String name;
		public final String shortName;
		public final int id;
		public final int severeness;
		public final int keyBinding;

		private MarkedType(Color color, String name, String shortName, int id, int severeness, int keyBinding) {
			assert keyBinding <= 9 && keyBinding >= 0;
			this.color = color;
			this.name = name;
			this.id = id;
			this.shortName = shortName;
			this.severeness = severeness;
			this.keyBinding = keyBinding;
		}
		
		@Override
		public String toString() {
			return name;
		}

	}

	private double frequency = 0;
	private final int[] coverage = { 0, 0 };
	private final int[] reads = { 0, 0 };
	private byte idSource = -1;
	private double quality = 0;
	private MarkedType markedType = MarkedType.NotMarked;
	private boolean calculated = false;
	private boolean localyKnown = false;
	private byte[] chromosome = null;
	private byte[] id = null;
	private Gene[] genes = null;
	private Consequence worstConsequence = null;
	private boolean hasRelevantPhenotype = false;
	private float score = 0;
	private String codingHGVS = null;
	private String proteinHGVS = null;

	public VariantGensearch(int position) {
		super(position);
	}

	/**
	 * Sets the frequency, clamped to the range 0 to 1.
	 * @param frequency
	 */
	public void setFrequency(double frequency) {
		this.frequency = Math.min(Math.max(0, frequency), 1);
	}

	public static final int DIRECTION_BOTH = 0;
	public static final int DIRECTION_FORWARD = 1;
	public static final int DIRECTION_REVERSE = 2;

	public void setCoverage(int direction, int coverage) {
		direction = Math.max(direction - 1, 0);
		this.coverage[direction] = coverage;
	}
	
	public void setReads(int direction, int reads) {
		direction = Math.max(direction - 1, 0);
		this.reads[direction] = reads;
	}

	/**
	 * The frequency of the SNV.
	 * @return
	 */
	public double getFrequency() {
		return frequency;
	}

	/**
	 * The coverage at the position of the SNV in a specific direction.
	 * @param direction
	 * @return
	 */
	public int getCoverage(int direction) {
		if (--direction == -1) {
			return coverage[0] + coverage[1];
		}
		return coverage[direction];
	}

	/**
	 * The coverage at the position of the SNV for both directions.
	 * @return
	 */
	public int getCoverage() {
		return getCoverage(0);
	}
	
	/**
	 * Balance between the forward and the reverse reads.
	 * @return Balance between 0 and 1
	 */
	public double getBalance() {
		int forward = getReads(1);
		int backward = getReads(2);
		if (forward == 0 || backward == 0) {
			return 0; 
		} else {
			return Math.min(forward, backward) / (double) Math.max(forward, backward);	
		}
	}
	
	/**
	 * Balance between the forward and the reverse direction at the position of the SNV.
	 * @return Balance between 0 and 1
	 */
	public double getPositionBalance() {
		int forward = getCoverage(1);
		int backward = getCoverage(2);
		if (forward == 0 || backward == 0) {
			return 0;
		} else {
			return Math.min(forward, backward) / (double) Math.max(forward, backward);	
		}
	}
	
	/**
	 * How often the variant base was found in this direction while using this variant 
	 * for mapping.
	 * @param direction
	 * @return The number of reads
	 */
	public int getReads(int direction) {
		if (--direction == -1) {
			return reads[0] + reads[1];
		}
		return reads[direction];
	}
	
	/**
	 * How often the variant base was found while using this variant for mapping.
	 * @return The number of reads
	 */
	public int getReads() {
		return getReads(0);
	}
	

	@Override
	public String toString() {
		return getPosition() + getReference() + ">" + getReality();
	}

	/**
	 * Returns current known status.
	 * @return 
	 */
	public int getKnownStatus() {
		if (!isLocalyKnown()) {
			if (id == null) {
				return UNCHECKED;
			} else if (id.length == 0) {
				return UNKNOWN;
			}
		}
		return KNOWN;
	}

	/**
	 * Returns the database ID.
	 * @return database ID while null for unchecked.
	 */
	public String getID() {
		if (id == null) {
			return null;
		} else {
			return new String(id);
		}
	}

	public void setID(String known) {
		if (known != null) {
			this.id = Utils.stringToBytesASCII(known);
		}
		else {
			this.id = null;
		}
	}

	public void setIdSource(byte source) {
		this.idSource = source;
	}

	public byte getIdSource() {
		return idSource;
	}
	
	/**
	 * @return The number of linked genes, or -1 if genes have not been checked.
	 */
	public int getGenesCount() {
		if (genes == null) {
			return -1;
		} else {
			return genes.length;
		}
	}

	/**
	 * Returns a list of all genes that have this variant.
	 * @return
	 */
	public List<Gene> getGenes() {
		if (genes == null) {
			return Collections.emptyList();
		} else {
			return Arrays.asList(genes);
		}
	}

	/**
	 * Returns whether or not this variant has been checked for genes or not.
	 * @return
	 */
	public boolean haveGenesBeenChecked() {
		return this.genes != null;
	}

	/**
	 * Sets the linked genes of this variant.
	 * @param genes
	 */
	public void setGenes(Gene[] genes) {
		this.genes = genes;
	}

	/**
	 * Returns a linked gene.
	 * @param id
	 * @return
	 */
	public Gene getGene(int id) {
		if ((this.genes == null) || (id > this.getGenesCount() - 1)) {
			return null;
		}
		return genes[id];
	}

	/**
	 * Returns whether this variant has been marked or not.
	 * @return
	 */
	public boolean isMarked() {
		return markedType != MarkedType.NotMarked;
	}

	/**
	 * Sets the marked status for this variant.
	 * @param selected
	 */
	public void setMarked(MarkedType selected) {
		this.markedType = selected;
	}

	/**
	 * Gets the MarkedType of this variant.
	 * @return
	 */
	public MarkedType getMarkedType() {
		return markedType;
	}

	/**
	 * Checks whether this variant was ever updated since it was created.
	 * @return
	 */
	public boolean isCacheNeeded() {
		return calculated;
	}

	/**
	 * Sets whether this variant was updated since it was created.
	 * @param calculated True, if it was updated.
	 */
	public void setCacheNeeded(boolean calculated) {
		this.calculated = calculated;
	}

	/**
	 * Checks whether this variant was found localy or not.
	 * @return
	 */
	public boolean isLocalyKnown() {
		return localyKnown;
	}

	/**
	 * Sets whether this variant was found localy or not.
	 * @param localyKnown
	 */
	public void setLocalyKnown(boolean localyKnown) {
		this.localyKnown = localyKnown;
	}

	public Consequence getWorstConsequence() {
		return worstConsequence;
	}

	/**
	 * Sets the worst consequence and moves its affected gene to the front of the gene list.
	 * @param worstConsequence
	 */
	public void setWorstConsequence(Consequence worstConsequence) {
		this.worstConsequence = worstConsequence;
		if ((worstConsequence != null) && (worstConsequence.getAffectedGene() != null)) {
			if (genes != null && genes.length > 0) {
				if (!genes[0].equals(worstConsequence.getAffectedGene())) {
					for (int i = 0; i < genes.length; i++) {
						if (genes[i].equals(worstConsequence.getAffectedGene())) {
							Gene temp = genes[0];
							genes[0] = genes[i];
							genes[i] = temp;
						}
					}
				}
			}
		}
	}

	public String getChromosomeName() {
		if (chromosome == null) {
			return "";
		} else {
			return new String(chromosome);
		}
	}

	public Chromosome getChromosome() {
		Species human = Species.getDefaultSpecies();
		int referenceVersion = human.getDefaultVersion();
		return human.getChromosome(getChromosomeName(), referenceVersion);
	}
	
	public void setChromosome(String chromosome) {
		this.chromosome = Utils.stringToBytesASCII(chromosome);
	}

	public double getQuality() {
		return quality;
	}

	public void setQuality(double quality) {
		this.quality = quality;
	}

	@Override
	public VariantGensearch clone() {
		VariantGensearch var = new VariantGensearch(getPosition());
		var.setPosition(getPosition());
		var.setFrequency(frequency);
		System.arraycopy(coverage, 0, var.coverage, 0, coverage.length);
		System.arraycopy(reads, 0, var.reads, 0, reads.length);
		var.setCacheNeeded(calculated);
		var.setGenes(genes);
		var.setReference(getReference());
		var.setReality(getReality());
		var.setID(getID());
		var.setQuality(quality);
		var.setLocalyKnown(localyKnown);
		var.setCacheNeeded(calculated);
		var.setMarked(markedType);
		var.setChromosome(getChromosomeName());
		var.setWorstConsequence(worstConsequence);
		var.setPolyPhen2Score(getPolyPhen2Score());
		var.setSiftScore(getSiftScore());
		var.setPopulationFrequency(getPopulationFrequency());
		return var;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof VariantGensearch)) {
			return false;
		}
		VariantGensearch other = (VariantGensearch) obj;
		if (!super.equals(obj)) {
			return false;
		}
		
		String chromosomeA = other.getChromosomeName();
		String chromosomeB = getChromosomeName();
		if (!chromosomeA.isEmpty() && 
				!chromosomeB.isEmpty() && 
				!chromosomeA.equals(chromosomeB)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		int hash = 1;
		hash += 31 * super.hashCode();
		// The chromosome is left out because equals treats an empty chromosome as matching any chromosome.
		return hash;
	}

	/**
	 * Are there any prediction data?
	 * @return True, if there is a expected prediction for this variant.
	 */
	public boolean hasPrediction() {
		return getSiftPrediction().isKnown() || getPolyPhen2Prediction().isKnown() || 
		(getClinicalSignificance() != ClinicalSignificance.EMPTY &&
		 getClinicalSignificance() != ClinicalSignificance.UNKNOWN &&
		 getClinicalSignificance() != ClinicalSignificance.UNTESTED);
	}

	public String getPredictionName() {
		String name = "";
		ConsensusConsequence consequence = getPrediction();
		if (hasPrediction()) {
			if (consequence == ConsensusConsequence.Basic) {
				name = "Basic";
			}
			else if (consequence == ConsensusConsequence.Important) {
				name = "Important";
			}
			else if (consequence == ConsensusConsequence.Pathogenic) {
				name = "Pathogenic";
			}
		} else if (consequence == ConsensusConsequence.Unchecked) {
			name = "?";
		}
			
		return name;
	}

	/**
	 * Gets a consensus prediction based on the predictions
	 * from SIFT, PolyPhen2 and clinical significance.
	 * @return The consensus prediction
	 */
	public ConsensusConsequence getPrediction() {
		return ConsensusConsequence.createConsensus(getID() != null, getSiftPrediction(),
				getPolyPhen2Prediction(), getClinicalSignificance());
	}
	
	/**
	 * Checks if there is a relevant phenotype connected to this variant.
	 * @return True is there is.
	 */
	public boolean hasRelevantPhenotype() {
		return hasRelevantPhenotype;
	}

	/**
	 * Sets if there is a relevant phenotype connected to this variant.
	 * @param relevantPhenotype True is there is.
	 */
	public void setHasRelevantPhenotype(boolean relevantPhenotype) {
		this.hasRelevantPhenotype = relevantPhenotype;
	}

	/**
	 * @return A normalized score (0-1) that shows how important this variant is for the patient.
	 */
	public float getScore() {
		return score;
	}
	
	/**
	 * Sets the score (0-1) that shows how important this variant is for the patient.
	 * @param score
	 */
	public void setScore(float score) {
		this.score = score;
	}
	
	/**
	 * If this variant has ever been checked for annotations 
	 * this method returns true. It will return true if there is no known
	 * information about the variants of course.
	 * @return
	 */
	public boolean isAnnotated() {
		return getID() != null && 
				(getID().isEmpty() || 
				getPopulationFrequency() != -1);
	}
	
	public String getCodingHGVS() {
		return (codingHGVS == null ? "" : codingHGVS);
	}
	
	public void setCodingHGVS(String codingHGVS) {
		if (codingHGVS != null && codingHGVS.isEmpty()) {
			this.codingHGVS = null;
		}
		this.codingHGVS = codingHGVS;
	}
	
	public String getProteinHGVS() {
		return (proteinHGVS == null ? "" : proteinHGVS);
	}
	
	public void setProteinHGVS(String proteinHGVS) {
		if (proteinHGVS != null && proteinHGVS.isEmpty()) {
			this.proteinHGVS = null;
		}
		this.proteinHGVS = proteinHGVS;
	}

	@Override
	public void resetAnnotations() {
		super.resetAnnotations();
		this.id = null;
	}
	
}
