/*
 * Looks up a called variant in Ensembl through a BioMart query and copies the matching record's
 * SIFT, PolyPhen2, clinical significance, frequency and ID onto the caller's VariantGensearch.
 * getInformation builds an XML query for a small window around the position and runs it through
 * Biomart, either remotely or on local data. It parses each TSV line into a VariantEnsembl, merges
 * rows that share an ID, then picks the best match with findVariant. The columns the query
 * requests are read by index in parseVarianLine, so the two must change together. Remote failures
 * are remembered per position in a bounded set, and later remote calls for that position return at
 * once.
 */
package genetics.lib.resources.variants.info.ensembl;

import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.services.Biomart;
import genetics.lib.resources.services.BiomartMirrorManager;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.VariantInfo;
import genetics.lib.tools.PileSet;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariantInfoEnsembl implements VariantInfo {
    private final Chromosome chromosome;
    private final String speciesName;
    /**
     * Time of the last query that returned a file. It stays -1 until then, which keeps the gap to
     * the current time far above MAX_RETRY_TIME, so no retry happens before a first success.
     */
    private long lastSuccessfulConnection = -1;
    /**
     * Window in milliseconds after a success during which a failed remote query is retried once.
     */
    private static final int MAX_RETRY_TIME = 1000;
    /**
     * Positions, taken after the insertion shift in getInformation, whose remote lookup failed or
     * gave no file; remote lookups skip them. Created with 200 as its size argument.
     */
    private final PileSet<Integer> failedCache;

    public VariantInfoEnsembl(Chromosome chromosome) {
        failedCache = new PileSet<Integer>(200);
        this.chromosome = chromosome;
        this.speciesName = Biomart.getSpeciesName(chromosome.getSpecies());
    }

    @Override
    public void getInformationSlow(int position, VariantGensearch base,
                                   List<Transcript> transcripts) throws IOException {
        getInformation(position, base, transcripts, false);
    }

    /**
     * Dataset name is the BioMart species name plus "_snp"; the somatic subclass appends "_som" to
     * it.
     */
    protected String getDataSetName() {
        return speciesName + "_snp";
    }

    /**
     * Fills base from Ensembl unless base is null or already has an ID source other than -1. With
     * local true, query failures are swallowed and nothing is cached; with local false, an
     * IOException is rethrown after the position is cached.
     */
    public void getInformation(int position, VariantGensearch base,
                               List<Transcript> transcripts, boolean local) throws IOException {

        if (base == null || base.getIdSource() != -1) return;
        // When reality is longer than reference, the lookup position moves one base right: ref A
        // and reality ATG at 100 query position 101.
        if (base.getReference().length() < base.getReality().length())
            position++;

        if (!local && failedCache.contains(position)) return;

        // SNVs query a one-base window; insertions and deletions widen it by their length.
        int length = 1;
        if (base.isInsertion() || base.isDeletion())
            length = base.getLength();
        String query = getVariantInfoQuery(position, length);

        File result = null;
        try {
            result = Biomart.makeBioMartQuery(chromosome.getSpecies(), query, true, false,
                    chromosome.getVersion(), local, "EnsVar");
        } catch (IOException e) {
            // A local failure falls through with result null and returns below without caching.
            if (!local) {
                // The query is retried once, and only if the previous successful query was under a
                // second ago; a second failure is cached and rethrown.
                if (System.currentTimeMillis() - lastSuccessfulConnection < MAX_RETRY_TIME) {
                    Utils.warning("Retry connection to biomart");
                    try {
                        result = Biomart.makeBioMartQuery(chromosome.getSpecies(), query, true, false,
                                chromosome.getVersion(), local, "EnsVar");
                    } catch (IOException e2) {
                        Utils.warning("Biomart could not be contacted");
                        failedCache.add(position);
                        throw e2;
                    }
                } else {
                    failedCache.add(position);
                    throw e;
                }
            }
        }
        // With no file there is nothing to parse; a remote miss is cached the same way as a
        // failure.
        if (result == null){
            if (!local) {
                failedCache.add(position);
            }
            return;
        }
        // Starts the retry window for the next failure.
        lastSuccessfulConnection = System.currentTimeMillis();

        InputStreamReader reader = new InputStreamReader(new FileInputStream(result));
        BufferedReader in = new BufferedReader(reader);
        String line = "";
        List<VariantEnsembl> ensembl = new ArrayList<VariantEnsembl>();
        // Lines that parseVarianLine rejects are dropped: too few or too many columns, a strand
        // other than 1 or 0, or HGMD rows.
        while ((line = in.readLine()) != null) {
            VariantEnsembl remote = parseVarianLine(chromosome, line, transcripts);
            if (remote != null) {
                ensembl.add(remote);
            }
        }
        in.close();
        // Rows sharing an ID are merged, so findVariant sees one record per ID.
        ensembl = simplifyVariantList(ensembl);

        VariantGensearch var = base;
        VariantEnsembl remote = findVariant(chromosome, ensembl, var);
        if (remote != null) {
            // Predictions are copied from any match, even when the ID below is not taken.
            var.setSiftScore(remote.getSiftScore());
            var.setSiftPrediction(remote.getSiftPrediction());
            var.setPolyPhen2Score(remote.getPolyPhen2Score());
            var.setPolyPhen2Prediction(remote.getPolyPhen2Prediction());
            var.setPredictionSource(getId());
            // The remote ID is taken when base has none, when the remote clinical significance
            // ranks higher, when the IDs already agree, or when base has no frequency yet (-1).
            if (var.getID() == null || var.getID().isEmpty() ||
                    var.getClinicalSignificance().clinsig < remote.getClinicalSignificance().clinsig || var.getID().equals(remote.getID())
                    || var.getPopulationFrequency() == -1) {
                var.setID(remote.getID());
                var.setIdSource(getId());
                // An UNTESTED remote value replaces only an EMPTY one, so a known significance is
                // not overwritten with UNTESTED.
                if (remote.getClinicalSignificance() != ClinicalSignificance.UNTESTED
                        || var.getClinicalSignificance() == ClinicalSignificance.EMPTY)
                    var.setClinicalSignificance(remote.getClinicalSignificance());

                if (var.getPopulationFrequency() == -1) {
                    var.setPopulationFrequency(remote.getPopulationFrequency());
                    // Negative infinity marks a frequency that was looked up but absent, distinct
                    // from the -1 this method treats as unset.
                    if (var.getPopulationFrequency() == -1)
                        var.setPopulationFrequency(Double.NEGATIVE_INFINITY);
                }
            }
        }

        // After a remote lookup that found no ID, SIFT and PolyPhen2 are set to Unknown with score
        // 1, so the variant still carries values.
        if (!local && base.getID() == null) {
            base.setSiftScore(1.0);
            base.setSiftPrediction(SIFT.Unknown);
            base.setPolyPhen2Score(1);
            base.setPolyPhen2Prediction(PolyPhen2.Unknown);
        }
    }

    /**
     * Builds the URL-encoded BioMart XML and returns null if encoding fails. The window runs from
     * position - length to position + 1: position 100 with length 1 gives start 99 and end 101.
     */
    private String getVariantInfoQuery(int position, int length) {
        String query = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE Query>"
                + "<Query  virtualSchemaName = \"default\" "
                + "formatter = \"TSV\" header = \"0\" uniqueRows = \"1\" "
                + "count = \"\" datasetConfigVersion = \"0.6\" "
                + ">"
                + "<Dataset name = \"" + getDataSetName() + "\" interface = \"default\" >";
        // Mirrors at version 78 or later name the coordinate filters start and end instead of
        // chrom_start and chrom_end.
        if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion()) >= 78) {
            query += "<Filter name = \"end\" value = \"" + (position + 1) + "\"/>";
            query += "<Filter name = \"start\" value = \"" + (position + 1 - length - 1) + "\"/>";
        } else {
            query += "<Filter name = \"chrom_end\" value = \"" + (position + 1) + "\"/>";
            query += "<Filter name = \"chrom_start\" value = \"" + (position + 1 - length - 1) + "\"/>";
        }
        query += "<Filter name = \"chr_name\" value = \"" + chromosome.getName() + "\"/>";
        // The attribute order fixes the TSV columns parseVarianLine reads: 0 start, 1 ID, 2
        // alleles, 3 strand, 4 frequency, then PolyPhen2 score and prediction, SIFT score and
        // prediction, and clinical significance.
        query += "<Attribute name = \"chrom_start\" />";
        query += "<Attribute name = \"refsnp_id\" />";
        query += "<Attribute name = \"allele\" />";
        query += "<Attribute name = \"chrom_strand\" />";
        query += "<Attribute name = \"minor_allele_freq\" />";
        // Prediction columns are requested only for versions at or above HG19's id. Without them a
        // row has five columns and parses with Unknown predictions.
        if (chromosome.getVersion() >= Human.Version.HG19.id) {
            query += "<Attribute name = \"polyphen_score\" />";
            query += "<Attribute name = \"polyphen_prediction\" />";
            query += "<Attribute name = \"sift_score\" />";
            query += "<Attribute name = \"sift_prediction\" />";
            // Without this column a row has nine fields, which parseVarianLine still accepts.
            if (clinicalPredictionPresent())
                query += "<Attribute name = \"clinical_significance\" />";
        }
        query += "</Dataset>"
                + "</Query>";
        try {
            query = URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            Utils.logException(e);
            query = null;
        }
        return query;
    }

    /**
     * Merges rows by ID into the first row seen for that ID, which is changed in place. Null
     * entries are skipped, and the returned order follows the HashMap, not the input.
     */
    public static List<VariantEnsembl> simplifyVariantList(List<VariantEnsembl> list) {
        Map<String, VariantEnsembl> variantMap = new HashMap<String, VariantEnsembl>();
        for (VariantEnsembl variant : list) {
            if (variant != null) {
                if (variantMap.containsKey(variant.getID())) {
                    VariantEnsembl base = variantMap.get(variant.getID());

                    // A score from a row with a real prediction is combined with the kept score
                    // only if that one is real too; otherwise it replaces it. For example, a kept
                    // Unknown row meeting a Deleterious row with score 0.02 ends with 0.02.
                    if (variant.getSiftPrediction() != SIFT.Unchecked && variant.getSiftPrediction() != SIFT.Unknown) {
                        if (base.getSiftPrediction() != SIFT.Unknown && base.getSiftPrediction() != SIFT.Unchecked) {
                            base.setSiftScore(SIFT.getWorseScore(base.getSiftScore(), variant.getSiftScore()));
                        } else {
                            base.setSiftScore(variant.getSiftScore());
                        }
                    }
                    // The prediction is combined even when the new row's is Unknown or Unchecked;
                    // getWorsePrediction decides the result.
                    base.setSiftPrediction(SIFT.getWorsePrediction(base.getSiftPrediction(), variant.getSiftPrediction()));

                    if (variant.getPolyPhen2Prediction() != PolyPhen2.Unchecked && variant.getPolyPhen2Prediction() != PolyPhen2.Unknown) {
                        if (base.getPolyPhen2Prediction() != PolyPhen2.Unchecked && base.getPolyPhen2Prediction() != PolyPhen2.Unknown) {
                            base.setPolyPhen2Score(PolyPhen2.getWorseScore(base.getPolyPhen2Score(), variant.getPolyPhen2Score()));
                        } else {
                            base.setPolyPhen2Score(variant.getPolyPhen2Score());
                        }
                    }
                    base.setPolyPhen2Prediction(PolyPhen2.getWorsePrediction(base.getPolyPhen2Prediction(),
                            variant.getPolyPhen2Prediction()));

                    base.setClinicalSignificance(ClinicalSignificance.getWorst(base.getClinicalSignificance(), variant.getClinicalSignificance()));

                    // The larger frequency is kept, so a parsed -1 never overrides a real value.
                    base.setPopulationFrequency(Math.max(base.getPopulationFrequency(), variant.getPopulationFrequency()));
                } else
                    variantMap.put(variant.getID(), variant);
            }
        }
        return new ArrayList<VariantEnsembl>(variantMap.values());
    }

    /**
     * Turns one TSV row into a VariantEnsembl. Returns null for rows with fewer than 4 or with 12
     * or more columns, a strand other than 1 or 0, or an HGMD_MUTATION allele. Rows with no slash
     * in the allele keep null alleles.
     */
    public static VariantEnsembl parseVarianLine(Chromosome chromosome, String line,
                                                 List<Transcript> transcripts) {
        VariantEnsembl variant = new VariantEnsembl();
        variant.setLine(line);
        // The -1 limit keeps trailing empty columns, so a row with blank prediction fields still
        // counts nine or ten columns.
        String[] tokens = line.split("\t", -1);
        if (tokens.length >= 12) return null;
        if (tokens.length >= 4) {
            variant.setID(tokens[1]);
            if (tokens[3].equals("1")) {
                variant.setForward(true);
            } else if (tokens[3].equals("0")) {
                variant.setForward(false);
            } else {
                return null;
            }
            // Position is one less than column 0; an unparsable value gives -2.
            int pos = Utils.parseInt(tokens[0], -1) - 1;
            variant.setPosition(pos);
            String allele = tokens[2];
            //reference
            if (allele.contains("/")) {
                String ref = allele.substring(0, allele.indexOf("/"));
                String var;
                //real variant
                int countSlashes = 0;
                for (char c : allele.toCharArray()) {
                    if (c == '/')
                        countSlashes++;
                }
                // With one slash the alleles split directly: "A/G" gives reference A and reality
                // G.
                if (countSlashes == 1) {
                    var = allele.substring(allele.indexOf("/") + 1);
                } else if (countSlashes == 2) {
                    // Display the complex degenerates as simple degenerates if possible
                    String var1 = allele.substring(allele.indexOf("/") + 1, allele.lastIndexOf("/"));
                    String var2 = allele.substring(allele.lastIndexOf("/") + 1);
                    // Two single-base alternatives are OR-ed as base IDs into one degenerate base,
                    // so A/C/G gives the code covering C and G. Longer alternatives keep only the
                    // first.
                    if (var1.length() == var2.length() && var1.length() == 1) {
                        int baseID = VariantTools.getBaseId(var1.charAt(0)) | VariantTools.getBaseId(var2.charAt(0));
                        var = "" + VariantTools.getBaseById(baseID);
                    } else {
                        var = var1;
                    }
                } else {
                    // Three or more alternatives become N repeated to the reference length.
                    var = Utils.fillString('N', ref.length());
                }
                // For indels the dash side is padded to the other side's length: "AT/-" becomes
                // reference AT and reality "--".
                if (ref.length() != var.length()) {
                    if (ref.contains("-"))
                        ref = Utils.fillString('-', var.length());
                    else if (var.contains("-"))
                        var = Utils.fillString('-', ref.length());
                }
                // Insertions are rewritten with an N in front: "-/AT" is first padded to "--",
                // then gives reference N and reality NAT.
                if (ref.contains("-")) {
                    ref = "N";
                    var = ref + var;
                }
                variant.setReality(var);
                variant.setReference(ref);
            } else if (allele.equals("HGMD_MUTATION"))
                return null;
            // Frequency and prediction fields exist only when the query asked for them, which
            // gives nine or more columns.
            if (tokens.length >= 9) {
                //frequency
                double popFreq = Utils.parseDouble(tokens[4], -1);
                // Frequencies above 0.001 go through Utils.normalizeDouble with 3; smaller ones,
                // and the -1 for a blank field, stay as parsed.
                if (popFreq > 0.001)
                    popFreq = Utils.normalizeDouble(popFreq, 3);
                variant.setPopulationFrequency(popFreq);
                //polyPhen2
                variant.setPolyPhen2Score(Utils.parseDouble(tokens[5], -1));
                variant.setPolyPhen2Prediction(getPolyPhen2Prediction(tokens[6]));
                //SIFT
                variant.setSiftScore(Utils.parseDouble(tokens[7], -1));
                variant.setSiftPrediction(getSIFTPrediction(tokens[8]));
                //Clinical significance
                if (tokens.length >= 10)
                    variant.setClinicalSignificance(getWorstClinicalSignificance(tokens[9]));
            } else {
                variant.setPolyPhen2Prediction(PolyPhen2.Unknown);
                variant.setSiftPrediction(SIFT.Unknown);
            }
            // On version 78+ mirrors an insertion moves one more base left: a row starting at 101
            // ends at 99.
            if (BiomartMirrorManager.getVersion(chromosome.getSpecies(),chromosome.getVersion()) >= 78 && variant.isInsertion())
                variant.setPosition(pos - 1);
        } else
            return null;
        return variant;
    }

    /**
     * Folds a comma-separated list with getWorst, starting from UNTESTED; unrecognized terms count
     * as EMPTY.
     */
    private static ClinicalSignificance getWorstClinicalSignificance(String type) {
        ClinicalSignificance worst = ClinicalSignificance.UNTESTED;
        String[] tokens = type.split(",");
        for (String token : tokens) {
            ClinicalSignificance temp = getClinicalSignificance(token);
            worst = ClinicalSignificance.getWorst(worst, temp);
        }
        return worst;
    }

    /**
     * Maps one Ensembl term by exact match. Non-pathogenic and benign both map to BENIGN, other
     * and risk_factor to OTHER, and anything else to EMPTY.
     */
    public static ClinicalSignificance getClinicalSignificance(String type) {
        if (type.equals("unknown")) return ClinicalSignificance.UNKNOWN;

        if (type.equals("untested")) return ClinicalSignificance.UNTESTED;

        if (type.equals("non-pathogenic") || type.equals("benign")) return ClinicalSignificance.BENIGN;

        if (type.equals("pathogenic")) return ClinicalSignificance.PATHOGENIC;

        if (type.equals("probable-pathogenic")) return ClinicalSignificance.PROBABLE_PATHOGENIC;

        if (type.equals("other") || type.equals("risk_factor")) return ClinicalSignificance.OTHER;

        if (type.equals("probable-non-pathogenic")) return ClinicalSignificance.PROBABLE_NON_PATHOGENIC;

        if (type.equals("drug-response")) return ClinicalSignificance.DRUGRESPONSE;

        if (type.equals("histocompatibility")) return ClinicalSignificance.HISTOCOMPATIBILITY;

        return ClinicalSignificance.EMPTY;
    }

    /**
     * Exact lower-case matches only; any other text, including a blank field, gives Unknown.
     */
    public static PolyPhen2 getPolyPhen2Prediction(String type) {
        if (type.equals("probably damaging")) {
            return PolyPhen2.Probably_damaging;
        } else if (type.equals("possibly damaging")) {
            return PolyPhen2.Possibly_damaging;
        } else if (type.equals("benign")) {
            return PolyPhen2.Benign;
        } else return PolyPhen2.Unknown;
    }

    /**
     * Same rule as PolyPhen2: only tolerated and deleterious are recognized.
     */
    public static SIFT getSIFTPrediction(String type) {
        if (type.equals("tolerated")) {
            return SIFT.Tolerated;
        } else if (type.equals("deleterious")) {
            return SIFT.Deleterious;
        } else return SIFT.Unknown;
    }

    /**
     * Accepts an exact position, or, for insertions and deletions, any position within the allele
     * length difference: base at 100 with ref A and reality ATT accepts 98 to 102.
     */
    private static boolean isPositionCorrect(VariantGensearch base, int position) {
        if (base.getPosition() == position) return true;
        int posDistance = Math.abs(base.getPosition() - position);
        int varLength = Math.abs(base.getReference().length() - base.getReality().length());
        if ((base.isDeletion() || base.isInsertion()) && posDistance <= varLength)
            return true;
        else return false;
    }

    /**
     * Returns an rs-prefixed matching row (any case) as soon as a branch allows it, otherwise the
     * candidate kept last. Rows without parsed alleles are skipped with a warning. Because the
     * list comes from simplifyVariantList, which non-rs row wins depends on HashMap order.
     */
    public static VariantEnsembl findVariant(Chromosome chromosome, List<VariantEnsembl> variants, VariantGensearch base) {
        VariantEnsembl best = null;
        for (VariantEnsembl var : variants) {
            if (var.getReality() == null || var.getReference() == null) {
                Utils.warning("Not correct variant: " + var);
                continue;
            }
            if (!isPositionCorrect(base, var.getPosition())) continue;
            if (VariantTools.isEqual(base.getReality(), var.getReality()) &&
                    VariantTools.isEqual(base.getReference(), var.getReference())) {
                // For non-indels the first rs row returns at once. Indels instead prefer a row
                // exactly at base's position, replacing a candidate that is off-position.
                if (!base.isInsertion() && !base.isDeletion()) {
                    if (var.getID().toLowerCase().startsWith("rs")) {
                        return var;
                    }
                    best = var;
                } else if (best == null || best.getPosition() != base.getPosition()
                        && var.getPosition() == base.getPosition()) {
                    best = var;
                }
            } else if (base.getReality().length() > base.getReference().length()) {
                String reality = base.getReality().substring(base.getReference().length());
                if (VariantTools.isEqual(reality, var.getReality()) && var.getReference().startsWith("-")) {
                    // An rs row returns early here only when it sits exactly at base's position.
                    if (var.getPosition() == base.getPosition()) {
                        if (var.getID().toLowerCase().startsWith("rs")) {
                            return var;
                        }
                    }
                    if (best == null || (best.getPosition() != base.getPosition() && var.getPosition() == base.getPosition())) {
                        best = var;
                    }
                }
            } else if (base.getReality().length() != var.getReality().length() ||
                    base.getReference().length() != var.getReference().length()) {
                // For the remaining length mismatches, the first base of both of base's alleles is
                // dropped before a start-of-string comparison with the row.
                String tempRef = base.getReference().substring(1);
                String tempReality = base.getReality().substring(1);
                if (VariantTools.isStartEqual(tempReality, var.getReality()) &&
                        VariantTools.isStartEqual(tempRef, var.getReference())) {
                    if (var.getID().toLowerCase().startsWith("rs")) {
                        return var;
                    }
                    best = var;

                }
            }
        }
        return best;
    }

    /**
     * The URL ends in v= so the caller can append a variant ID.
     */
    public static String createDetailsUrl(Chromosome chromosome, String ensemblSpeciesName) {
        String baseUrl = BiomartMirrorManager.getEnsemblWebsite(chromosome.getSpecies(), chromosome.getVersion());
        return baseUrl + "/" + ensemblSpeciesName + "/Variation/Summary?v=";
    }

    @Override
    public String getDetailsUrl() {
        return createDetailsUrl(chromosome, speciesName);
    }

    @Override
    public String getName() {
        return "Ensembl";
    }

    @Override
    public boolean isReady() {
        return true;
    }


    @Override
    public boolean getInformationFast(int position, VariantGensearch base, List<Transcript> transcripts) {
        try {
            getInformation(position, base, transcripts, true);
        } catch (IOException e) {
            Utils.logException(e);
        }
        return false;
    }

    /**
     * Source ID written as prediction and ID source. getInformation skips variants whose ID source
     * is already set to something other than -1.
     */
    @Override
    public byte getId() {
        return 0;
    }

    @Override
    public void close() {

    }

    /**
     * Controls whether the query requests the clinical_significance column.
     */
    protected boolean clinicalPredictionPresent() {
        return true;
    }

}
