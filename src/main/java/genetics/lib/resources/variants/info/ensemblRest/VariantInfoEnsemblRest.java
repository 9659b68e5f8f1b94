/*
 * Annotates one variant at a time from the Ensembl REST service when no other source has given it
 * an ID. getInformationSlow trims the alleles to Ensembl coordinates, asks for the known variants
 * in a window around them and keeps the one that rank scores highest. It then copies that
 * variant's ID and clinical significance, gets a frequency through getFrequency when none is set,
 * and gets predictions through setPredictions. RestClient parses each JSON reply into the private
 * classes.
 */
package genetics.lib.resources.variants.info.ensemblRest;

import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.ensembl.rest.EnsemblRest;
import genetics.lib.resources.ensembl.rest.RestClient;
import genetics.lib.resources.ensembl.rest.RestMirror;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.services.Biomart;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.VariantInfo;
import genetics.lib.resources.variants.info.ensembl.VariantInfoEnsembl;
import genetics.lib.tools.PileSet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.io.IOException;
import java.util.List;

/**
 * Fills ID, population frequency, clinical significance, SIFT and PolyPhen2 on a variant from the Ensembl REST
 * API: overlap/region lists the known variants around the position, variation/:id gives the minor allele
 * frequency of the matching one and vep/region the predictions for the variant's own allele.
 */
public class VariantInfoEnsemblRest implements VariantInfo {

	/**
	 * Appended as a query parameter to every request.
	 */
	private static final String JSON = "content-type=application/json";

	private final Chromosome chromosome;
	private final String speciesName;
	/**
	 * Positions whose remote query failed; they are not asked again.
	 */
	private final PileSet<Integer> failedCache = new PileSet<Integer>(200);

	// The classes below are filled by Gson, so their fields are named as the JSON keys.

	/** A feature of overlap/region?feature=variation; alleles[0] is the reference, "-" an empty allele. */
	private static class Feature {
		String id;
		int start;
		String[] alleles;
		String[] clinical_significance;
	}

	/** The variation/:id record. */
	private static class Variation {
		Double MAF;
		String minor_allele;
	}

	/** One vep/region result. */
	private static class VepResult {
		TranscriptConsequence[] transcript_consequences;
	}

	private static class TranscriptConsequence {
		Double sift_score;
		String sift_prediction;
		Double polyphen_score;
		String polyphen_prediction;
	}

	public VariantInfoEnsemblRest(Chromosome chromosome) {
		this.chromosome = chromosome;
		// Used only to build the details URL; the REST paths use the lowercased species name
		// instead.
		this.speciesName = Biomart.getSpeciesName(chromosome.getSpecies());
	}

	/**
	 * Errors are logged and the position is not asked again.
	 */
	@Override
	public void getInformationSlow(int position, VariantGensearch base, List<Transcript> transcripts) {
		// An ID source other than -1 means another source already annotated this variant.
		if (base == null || base.getIdSource() != -1 || failedCache.contains(position))
			return;
		// When there is no mirror for this species and assembly, nothing is set and the position
		// is not cached, so it is tried again later.
		RestMirror mirror = EnsemblRest.getMirrors(chromosome.getSpecies(), chromosome.getVersion());
		if (mirror == null)
			return;
		String url = mirror.getUrl();
		String species = chromosome.getSpecies().getName().toLowerCase();

		// The alleles without their shared leading bases, in 1-based coordinates as Ensembl uses them; an
		// insertion ends one base before it starts. For example, A>AC at 100 becomes -/C from 102 to 101.
		// A deletion's position is already that of its first deleted base (see VCFReader.getOffset).
		String reference = base.getReference();
		String reality = base.getReality();
		int shared = 0;
		// Counts the leading bases that both alleles share.
		while (shared < reference.length() && shared < reality.length() && reference.charAt(shared) == reality.charAt(shared))
			shared++;
		String ref = reference.substring(shared);
		String alt = reality.substring(shared);
		// For a substitution, G>T at 100 has no shared base, so start and end are both 101 and
		// margin is 0. For a deletion, AC>A at 100 gives ref C, an empty alt, start and end 101,
		// and margin 1.
		int start = position + 1 + (base.isDeletion() ? 0 : shared);
		int end = start + ref.length() - 1;
		// Indels can be placed anywhere in a repeat, so they match up to their length difference away.
		int margin = Math.abs(ref.length() - alt.length());

		try {
			// The window spans both coordinates because an insertion's end lies below its start.
			// For -/C from 102 to 101 with margin 1, the request covers 100-103.
			Feature[] features = RestClient.query(url + "overlap/region/" + species + "/" + chromosome.getName() + ":"
					+ (Math.min(start, end) - margin) + "-" + (Math.max(start, end) + margin) + "?feature=variation;" + JSON, Feature[].class);

			Feature best = null;
			// Starting at 0 means a feature ranked 0 is never taken; on a tie the earlier feature
			// wins.
			int bestRank = 0;
			for (Feature feature : features) {
				int rank = rank(feature, start, ref, alt, margin, base.getID());
				if (rank > bestRank) {
					best = feature;
					bestRank = rank;
				}
			}

			if (best != null) {
				base.setID(best.id);
				// Marks this source as the annotator, which makes later calls for this variant
				// return early.
				base.setIdSource(getId());
				ClinicalSignificance clinical = getClinicalSignificance(best.clinical_significance);
				// An UNTESTED value overwrites only an EMPTY significance.
				if (clinical != ClinicalSignificance.UNTESTED || base.getClinicalSignificance() == ClinicalSignificance.EMPTY)
					base.setClinicalSignificance(clinical);
				// The frequency is requested only when none is set, which saves one request.
				if (base.getPopulationFrequency() == -1)
					base.setPopulationFrequency(getFrequency(RestClient.query(url + "variation/" + species + "/" + best.id + "?" + JSON,
							Variation.class), best));

				// Asks VEP about the variant's own allele on strand 1, sending an empty alt as
				// '-'. This runs even when the variant already has predictions.
				setPredictions(RestClient.query(url + "vep/" + species + "/region/" + chromosome.getName() + ":" + start + "-" + end + ":1/"
						+ (alt.isEmpty() ? "-" : alt) + "?" + JSON, VepResult[].class), base);
			} else if (base.getID() == null) {
				// Lookups that end without an ID get SIFT 1.0 and PolyPhen2 1 with Unknown predictions.
				base.setSiftScore(1.0);
				base.setSiftPrediction(SIFT.Unknown);
				base.setPolyPhen2Score(1);
				base.setPolyPhen2Prediction(PolyPhen2.Unknown);
			}
		} catch (IOException e) {
			// The cache entry makes later calls for this position return at once.
			failedCache.add(position);
			Utils.logException(e);
		}
	}

	/**
	 * Ranks how well a known variant fits: 0 for no fit. Alleles that are equal beat indels of the same kind that
	 * only share their first base; then "rs" IDs beat others, then the exact position beats a shifted one. The
	 * reference of a substitution is not compared. A preset ID only accepts the feature with that ID.
	 */
	private static int rank(Feature feature, int start, String ref, String alt, int margin, String id) {
		// Rejects a feature that has no alt allele, that has a different ID when an ID is preset,
		// or that lies more than margin away. For a substitution the margin is 0, so only the
		// exact start passes.
		if (feature.alleles == null || feature.alleles.length < 2 || (id != null && !id.isEmpty() && !id.equals(feature.id))
				|| Math.abs(feature.start - start) > margin)
			return 0;
		boolean insertion = ref.isEmpty();
		boolean deletion = alt.isEmpty();
		String knownRef = feature.alleles[0];
		int fit = 0;
		// Each alt allele is tried, and the best fit across them is kept.
		for (int i = 1; i < feature.alleles.length; i++) {
			String knownAlt = feature.alleles[i];
			// Compare the inserted bases, the deleted bases or the substituted ones.
			String mine = alt;
			String known = knownAlt;
			if (insertion) {
				if (!knownRef.equals("-"))
					continue;
			} else if (deletion) {
				if (!knownAlt.equals("-"))
					continue;
				mine = ref;
				known = knownRef;
			} else if (knownRef.equals("-") || knownAlt.equals("-")) {
				continue;
			}
			// Once fit is 2 it stays 2, because the other branch only raises fit to 1.
			if (VariantTools.isEqual(mine, known))
				fit = 2;
			else if ((insertion || deletion) && VariantTools.isStartEqual(mine, known))
				fit = Math.max(fit, 1);
		}
		if (fit == 0)
			return 0;
		// fit times 4 outweighs the two bonuses, which add up to at most 3. An equal allele scores
		// 8 to 11 and a shared first base scores 4 to 7. For example, an equal rs feature at the
		// exact start scores 8 + 2 + 1 = 11.
		return fit * 4 + (feature.id.toLowerCase().startsWith("rs") ? 2 : 0) + (feature.start == start ? 1 : 0);
	}

	/**
	 * The frequency of the variant allele, or -1 when unknown: the minor allele frequency, or its complement
	 * when the reference is the minor allele.
	 */
	private static double getFrequency(Variation variation, Feature feature) {
		// A reply with no MAF means the frequency is unknown.
		if (variation.MAF == null)
			return -1;
		double frequency = variation.MAF;
		// alleles[0] exists because rank only accepts features with two or more alleles. For
		// example, MAF 0.2 with the reference as minor allele gives 0.8.
		if (feature.alleles[0].equals(variation.minor_allele))
			frequency = 1 - frequency;
		// Values above 0.001 are cut to 3 digits, as for BioMart.
		return frequency > 0.001 ? Utils.normalizeDouble(frequency, 3) : frequency;
	}

	/**
	 * Sets the worst SIFT and PolyPhen2 prediction and score over all transcripts, with score -1 when there is
	 * none.
	 */
	private void setPredictions(VepResult[] results, VariantGensearch base) {
		// Both predictions start at Unknown, so any real prediction replaces them through
		// getWorsePrediction.
		SIFT sift = SIFT.Unknown;
		PolyPhen2 polyPhen2 = PolyPhen2.Unknown;
		Double siftScore = null;
		Double polyPhen2Score = null;
		for (VepResult result : results) {
			if (result.transcript_consequences == null)
				continue;
			for (TranscriptConsequence consequence : result.transcript_consequences) {
				if (consequence.sift_score != null) {
					// The first score is taken as is; later ones are combined with
					// SIFT.getWorseScore.
					siftScore = siftScore == null ? consequence.sift_score : SIFT.getWorseScore(siftScore, consequence.sift_score);
					// "tolerated_low_confidence" counts as "tolerated"
					sift = SIFT.getWorsePrediction(sift,
							VariantInfoEnsembl.getSIFTPrediction(consequence.sift_prediction.replace("_low_confidence", "")));
				}
				if (consequence.polyphen_score != null) {
					polyPhen2Score = polyPhen2Score == null ? consequence.polyphen_score
							: PolyPhen2.getWorseScore(polyPhen2Score, consequence.polyphen_score);
					polyPhen2 = PolyPhen2.getWorsePrediction(polyPhen2,
							VariantInfoEnsembl.getPolyPhen2Prediction(consequence.polyphen_prediction.replace('_', ' ')));
				}
			}
		}
		// A score of -1 marks that no transcript had one, and the prediction source is set even
		// then.
		base.setSiftScore(siftScore == null ? -1 : siftScore);
		base.setSiftPrediction(sift);
		base.setPolyPhen2Score(polyPhen2Score == null ? -1 : polyPhen2Score);
		base.setPolyPhen2Prediction(polyPhen2);
		base.setPredictionSource(getId());
	}

	/**
	 * The worst of the terms, starting from UNTESTED. REST terms such as "likely benign" or "drug_response" are
	 * translated into the BioMart ones VariantInfoEnsembl knows.
	 */
	private static ClinicalSignificance getClinicalSignificance(String[] terms) {
		ClinicalSignificance worst = ClinicalSignificance.UNTESTED;
		if (terms == null)
			return worst;
		for (String term : terms) {
			String biomart;
			// Terms are lowercased with underscores read as spaces, so 'Likely_benign' and 'likely
			// benign' both map to 'probable-non-pathogenic'.
			switch (term.toLowerCase().replace('_', ' ')) {
			case "likely benign":
				biomart = "probable-non-pathogenic";
				break;
			case "likely pathogenic":
				biomart = "probable-pathogenic";
				break;
			case "drug response":
				biomart = "drug-response";
				break;
			case "risk factor":
				biomart = "risk_factor";
				break;
			case "uncertain significance":
				biomart = "unknown";
				break;
			case "not provided":
				biomart = "untested";
				break;
			default:
				// Other terms pass through lowercased with their underscores kept; for example,
				// 'Pathogenic' becomes 'pathogenic'.
				biomart = term.toLowerCase();
			}
			// Folding with getWorst from UNTESTED means an empty array also gives UNTESTED.
			worst = ClinicalSignificance.getWorst(worst, VariantInfoEnsembl.getClinicalSignificance(biomart));
		}
		return worst;
	}

	/**
	 * There is no local store, so nothing is found.
	 */
	@Override
	public boolean getInformationFast(int position, VariantGensearch variant, List<Transcript> transcripts) {
		return false;
	}

	@Override
	public String getDetailsUrl() {
		return VariantInfoEnsembl.createDetailsUrl(chromosome, speciesName);
	}

	@Override
	public String getName() {
		return "Ensembl";
	}

	@Override
	public byte getId() {
		// 0, 1 and 2 are Ensembl, Ensembl Somatic and dbNSFP.
		return 3;
	}

	@Override
	public boolean isReady() {
		// Always ready, because there is no local data to load.
		return true;
	}

	/**
	 * Nothing is held open between calls.
	 */
	@Override
	public void close() {
	}

}
