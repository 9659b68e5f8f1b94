package genetics.lib.resources.variants.data;

import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.util.Arrays;

/**
 * This is a dumb class containing all of the basic information that is stored
 * by the variant. At this point no functions should do any type of
 * calculations. Those functions should be moved to the utils package. This
 * simply contains the basic informations and no extra trimmings.
 */
public class Variant implements Comparable<Variant>, Cloneable {

	/**
	 * reference starts as the same empty array as reality, so a new Variant is neither an
	 * insertion nor a deletion.
	 */
	private int position;
	private byte[] reality = new byte[0];
	// Nucleotides are kept as ASCII bytes
	private byte[] reference = reality;
	/*
	 * The prediction tools allows us to make out how much we should trust the
	 * results of a given variant. A higher value implies a greater probability
	 * of being pathogenic
	 */
	// sift and polyphen2: top 2 bits hold the prediction code, low 14 bits the score * 1000; -1 means unset
	public short sift = -1;
	/**
	 * Holds code 3 in the top bits, a short can go negative, which is why readers shift and then
	 * mask with 0x0003.
	 */
	public short polyphen2 = -1;
	/**
	 * Ordinal of ClinicalSignificance; -1 decodes to EMPTY.
	 */
	private short clinicalPrediction = -1;
	/*
	 * Population frequency, -1 if not set
	 */
	private double populationFrequency = -1;
	private byte predictionSource = -1;

	public Variant(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int pos) {
		position = pos;
	}

	/**
	 * Gets the nucleotide that this variant represents
	 * 
	 * @return the variant nucleotides
	 */
	public String getReality() {
		return new String(reality);
	}

	public byte[] getRawReality() {
		return reality;
	}

	public boolean isDeletion() {
		return reality.length < reference.length;
	}

	public boolean isInsertion() {
		return reality.length > reference.length;
	}

	/**
	 * Sets which nucleotides to position represents
	 * 
	 * @param reality
	 *            the variant nucleotides
	 */
	public void setReality(String reality) {
		this.reality = Utils.stringToBytesASCII(reality);
	}

	/**
	 * Gets the reference nucleotide that this variant represents Compared to
	 * reality. Reference is the default state, reality is the variant codon
	 * sequence
	 * 
	 * @return the reference nucleotides
	 */
	public String getReference() {
		return new String(reference);
	}

	/**
	 * Equal lengths give 1; otherwise 1 plus the length difference. For example, reference "ATG"
	 * and reality "A" give 1 + 2 = 3.
	 */
	public int getLength() {
		if (!isDeletion() && !isInsertion()) {
			return 1;
		} else {
			return 1 + Math.abs(getReality().length() - getReference().length());
		}
	}

	/**
	 * Sets which nucleotide to position to represents as a reference state
	 * 
	 * @param reference
	 *            the reference nucleotides
	 */
	public void setReference(String reference) {
		this.reference = Utils.stringToBytesASCII(reference);
	}

	public PolyPhen2 getPolyPhen2Prediction() {
		if (polyphen2 == -1) {
			return PolyPhen2.Unchecked;
		}
		// >> sign-extends a negative short, so the mask keeps only the two code bits.
		int code = (polyphen2 >> 14) & 0x0003;
		return PolyPhen2.fromCode(code);
	}

	public void setPolyPhen2Score(double score) {
		this.polyphen2 = compressScore(polyphen2, score);
	}

	public void setPolyPhen2Prediction(PolyPhen2 prediction) {
		this.polyphen2 = compressPrediction(polyphen2, prediction.getCode());
	}

	public double getPolyPhen2Score() {
		return getScore(polyphen2);
	}

	public void setClinicalSignificance(ClinicalSignificance clinical) {
		this.clinicalPrediction = (short) clinical.ordinal();
	}

	public ClinicalSignificance getClinicalSignificance() {
		return ClinicalSignificance.getById(clinicalPrediction);
	}

	public boolean hasClinicalSignificance() {
		// True from PROBABLE_NON_PATHOGENIC upward. Unset (-1) maps to EMPTY, whose level is -1,
		// so it gives false.
		return ClinicalSignificance.getById(clinicalPrediction).dangerLevel >= 1;
	}

	/**
	 * From unset (-1), the score bits start at 0, so afterwards the score reads as 0.0 rather than
	 * -1. For example, SIFT Deleterious (code 1) gives 16384.
	 */
	public static short compressPrediction(short base, int code) {
		if (base == -1) {
			base = 0;
		}
		// the top two bits contain the code
		return (short) ((base & 0x3FFF) | (code << 14));
	}

	private double getScore(short base) {
		if (base == -1) {
			return -1.0;
		}
		// the low 14 bits contain the score multiplied by 1000
		return (base & 0x3FFF) / 1000.0;
	}

	/**
	 * A score of -1 resets the whole word, clearing the prediction as well. Otherwise score*1000
	 * is truncated and must fit 14 bits (0..16383). For example, 0.034 with Deleterious already
	 * set gives 16384 | 34 = 16418.
	 */
	public static short compressScore(short base, double score) {
		if (base == -1) {
			base = 0;
		}
		// the low 14 bits contain the score multiplied by 1000
		if (score == -1) {
			base = -1;
			return base;
		}
		int score_int = (int) (score * 1000);
		base &= 0xC000;
		base |= score_int;
		return base;
	}

	public SIFT getSiftPrediction() {
		if (sift == -1) {
			return SIFT.Unchecked;
		}
		int code = (sift >> 14) & 0x0003;
		return SIFT.fromCode(code);
	}

	public void setSiftPrediction(SIFT prediction) {
		this.sift = compressPrediction(sift, prediction.getCode());
	}

	public void setSiftScore(double score) {
		this.sift = compressScore(sift, score);
	}

	public double getSiftScore() {
		return getScore(sift);
	}

	/**
	 * @return the prediction source, -1 if not set
	 */
	public byte getPredictionSource() {
		return predictionSource;
	}

	/**
	 * @param predictionSource
	 *            the prediction source
	 */
	public void setPredictionSource(byte predictionSource) {
		this.predictionSource = predictionSource;
	}

	/**
	 * @return the population frequency, -1 if not set
	 */
	public double getPopulationFrequency() {
		return populationFrequency;
	}

	/**
	 * @param frequency
	 *            the population frequency
	 */
	public void setPopulationFrequency(double frequency) {
		this.populationFrequency = frequency;
	}

	@Override
	public int compareTo(Variant o) {
		return position - o.position;
	}

	@Override
	public Variant clone() {
		// Only position, the allele arrays (shared, not copied) and the sift and polyphen2 words
		// are carried over. The other annotations stay unset.
		Variant clone = new Variant(position);
		clone.reality = reality;
		clone.reference = reference;
		clone.sift = sift;
		clone.polyphen2 = polyphen2;
		return clone;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof Variant) {
			Variant other = (Variant) obj;
			// A deletion matches only another deletion with an equal reality; reference is not
			// compared.
			if (other.isDeletion()) {
				if (!isDeletion()) {
					return false;
				}
				if (!VariantTools.isEqual(other.getReality(), getReality())) {
					return false;
				}
			} else if (other.isInsertion()) {
				if (!isInsertion()) {
					return false;
				}
				if (other.reality.length == 0 || this.reality.length == 0) {
					return false;
				}
				// TODO: Do proper checking...
				if (!VariantTools.isEqual(other.getReality().substring(1), this.getReality().substring(1))) {
					return false;
				}
			} else {
				if (!Arrays.equals(other.reality, this.reality)) {
					return false;
				}
			}
			if (other.getPosition() != this.getPosition()) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restores every annotation to its unset sentinel (-1). Position and alleles are kept.
	 */
	public void resetAnnotations() {
		sift = -1;
		polyphen2 = -1;
		clinicalPrediction = -1;
		populationFrequency = -1;
		predictionSource = -1;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		hash = hash + (31 * getPosition());
		hash = hash + (17 * reality.length);
		return hash;
	}

}
