/*
 * Turns each tab-separated data row of an Alamut export into a VariantGensearch. The constructor
 * first reads the header line, recording the column of each known field and the widest such
 * column, and derives a layout version from how the header starts. It then reads one row ahead, so
 * hasNext answers from that buffered variant and next hands it out while reading the following
 * one. Data rows too short to hold every recorded column are skipped.
 */
package genetics.lib.data.variants.alamut;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads Alamut's TSV output
 */
public class AlamutReader implements VariantReader {
    /**
     * The one reader shared by header parsing and row reading, released by close.
     */
    private final BufferedReader input;
    /**
     * Look-ahead variant; null means the input is exhausted.
     */
    private VariantGensearch next = null;

    /**
     * The two layouts differ in the third header column, "pos" versus "inputPos".
     */
    private static final String HEADER_143 = "#id\tchrom\tpos";
    private static final String HEADER_144 = "#id\tchrom\tinputPos";
    /**
     * 143 or 144 for a recognised header, -1 otherwise; it is only compared with 144 when handling
     * deletions.
     */
    private int version = 0;

    /**
     * Left at 0 when the header has no such column, so the first field of each row is read
     * instead.
     */
    private int hgvsIndex;
    private int delIndex;
    private int insIndex;
    private int clinvarIndex;
    /**
     * -1 marks a column absent from the header; quality, frequency and id are read only when their
     * index is not -1.
     */
    private int qualityIndex = -1;
    private int coverageIndex;
    private int frequencyIndex = -1;
    /**
     * maf1k and mafExacEnd bound a half-open range of population frequency columns; with both at
     * -1 the range is empty.
     */
    private int maf1k = -1;
    private int mafExacEnd = -1;
    private int idIndex = -1;

    /**
     * Starts at 2 so that POS_INDEX is always covered. A data row with no more than highestIndex
     * fields is skipped by readVariant.
     */
    private int highestIndex = 2;

    /**
     * Chromosome and position are read from fixed columns rather than from header names.
     */
    private static final int CHR_INDEX = 1;
    private static final int POS_INDEX = 2;

    /**
     * Opens a new AlamutReader
     *
     * @param file to read
     * @throws IOException if an error occurs
     */
    public AlamutReader(File file) throws IOException {
        input = new BufferedReader(new FileReader(file));
        // The header must be parsed before any row, because readVariant relies on the indices and
        // highestIndex it sets.
        version = readHeader();
        next = readVariant();
    }

    /**
     * Opens a new AlamutReader
     *
     * @param file the name of the file
     * @throws IOException if an error occurs
     */
    public AlamutReader(String file) throws IOException {
        this(new File(file));
    }

    /**
     * Consumes the first line; some names must match exactly ignoring case, others only as a
     * prefix, and a repeated name keeps its last column.
     */
    private int readHeader() throws IOException {
        String header = input.readLine();
        String[] parts = header.split("\t");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase("gNomen")) {
                hgvsIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].equalsIgnoreCase("delNucs")) {
                delIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].equalsIgnoreCase("insNucs")) {
                insIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].equalsIgnoreCase("clinVarClinSignifs")) {
                clinvarIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].equalsIgnoreCase("DP")) {
                coverageIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].startsWith("GT (")) {
                frequencyIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].startsWith("1000g_AF")) {
                maf1k = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].startsWith("exacOTHHmz")) {
                mafExacEnd = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].startsWith("rsId")) {
                idIndex = i;
                highestIndex = Math.max(i, highestIndex);
            } else if (parts[i].startsWith("Quality (VCF)")) {
                qualityIndex = i;
                highestIndex = Math.max(i, highestIndex);
            }
        }
        // The version comes from the same header line that gave the column indices.
        return getVersion(header);
    }

    /**
     * A header starting "#id\tchrom\tinputPos" yields 144; any header matching neither prefix
     * yields -1.
     */
    private static int getVersion(String header) {
        if (header.startsWith(HEADER_143)) {
            return 143;
        } else if (header.startsWith(HEADER_144)) {
            return 144;
        }
        return -1;
    }

    private VariantGensearch readVariant() throws IOException {
        String line = input.readLine();
        // The -1 limit keeps trailing empty fields, so a row ending in tabs still counts all its
        // columns; with highestIndex 40 a row needs at least 41 fields.
        while (line != null && line.split("\t", -1).length <= highestIndex) {
            line = input.readLine();
        }
        VariantGensearch variant = null;
        if (line != null) {
            String[] parts = line.split("\t", -1);
            // Position
            variant = new VariantGensearch(Utils.parseInt(parts[POS_INDEX], -1) - 1);
            // id
            String id = idIndex != -1 ? parts[idIndex] : "";
            // A "." id is stored as the empty string.
            if (id.equals(".")) {
                id = "";
            }
            variant.setID(id);
            // Chromosome
            variant.setChromosome(parts[CHR_INDEX]);
            //Type

            String hgvs = parts[hgvsIndex];
            String ref = null;
            String allele = null;
            // Order matters: "dup" is tested before "ins" and "ins" before "del", so a name
            // containing "delins" takes the insertion branch. Both dup and ins use an "N" anchor,
            // e.g. insNucs "AG" gives ref "N" and allele "NAG".
            if (hgvs.contains("dup")) {
                String insertion = parts[insIndex];
                ref = "N";
                allele = ref + insertion;
            } else if (hgvs.contains("ins")) {
                String insertion = parts[insIndex];
                ref = "N";
                allele = ref + insertion;
            } else  if (hgvs.contains("del")) {
                String deletion = parts[delIndex];
                // delNucs "CT" gives ref "NCT" and allele "N".
                ref = "N" + deletion;
                allele = "N";
                // For the 144 layout the deletion's position is moved one base right of the value
                // from the position column minus one.
                if (version >= 144) {
                    variant.setPosition(variant.getPosition() + 1);
                }
            } else {
                // Names without dup, ins or del are handed to HGVSDNA for their reference and
                // alternate bases.
                ref = HGVSDNA.getReference(hgvs);
                allele = HGVSDNA.getReality(hgvs);
            }
            //Reference
            variant.setReference(ref);
            //Allele
            variant.setReality(allele);
            //ClinVar
            String clinvar = parts[clinvarIndex];
            // An empty ClinVar cell leaves the significance unset.
            if (!clinvar.isEmpty()) {
                ClinicalSignificance worst = ClinicalSignificance.EMPTY;
                // Several names are separated by "|"; starting from EMPTY,
                // ClinicalSignificance.getWorst folds them into one value.
                for (String clin : clinvar.split("\\|")) {
                    ClinicalSignificance temp = parseClinvar(clin);
                    // Names that map to UNKNOWN, including "VUS", are printed to standard output.
                    if (temp == ClinicalSignificance.UNKNOWN) {
                        System.out.println(clin);
                    }
                    worst = ClinicalSignificance.getWorst(worst, temp);
                }
                variant.setClinicalSignificance(worst);
            }

            //Coverage
            int coverage = Utils.parseInt(parts[coverageIndex], -1);
            // An unparsable DP cell gives -1, and then no coverage is set; coverage is always
            // stored for sample 0.
            if (coverage >= 0) {
                variant.setCoverage(0, coverage);
            }
            //Allele Frequency
            if (frequencyIndex != -1) {
                // Genotype "0/1" gives 0.5 and "1/1" gives 1; any other value leaves the frequency
                // unset.
                if (parts[frequencyIndex].equals("0/1")) {
                    variant.setFrequency(0.5);
                } else if (parts[frequencyIndex].equals("1/1")) {
                    variant.setFrequency(1);
                }
            }
            //Population Frequency, take the highest of 1k and exac
            double maf = -1;
            // Takes the maximum over columns from maf1k up to but not including mafExacEnd;
            // unparsable cells count as -1.
            for (int i = maf1k; i < mafExacEnd; i++) {
                maf = Math.max(maf, Utils.parseDouble(parts[i], -1));
            }
            // When no column held a value, NEGATIVE_INFINITY is stored instead of -1.
            if (maf != -1) {
                variant.setPopulationFrequency(maf);
            } else {
                variant.setPopulationFrequency(Double.NEGATIVE_INFINITY);
            }
            // Quality
            if (qualityIndex != -1) {
                // The quality cell is read as an integer, 0 if unparsable, and turned into a
                // probability by Utils.phredProbability.
                variant.setQuality(Utils.phredProbability(Utils.parseInt(parts[qualityIndex], 0)));
            }
        }

        return variant;
    }


    /**
     * Maps a single ClinVar significance name to a ClinicalSignificance.
     * A variant may list several names; the caller keeps the worst of them.
     */
    public static ClinicalSignificance parseClinvar(String name) {
        // Matching ignores case; "Risk factor" and conflicting interpretations map to OTHER, "Not
        // provided" to EMPTY, and "VUS" or any unrecognised name to UNKNOWN.
        if (name.equalsIgnoreCase("Benign")) {
            return ClinicalSignificance.BENIGN;
        } else if (name.equalsIgnoreCase("Pathogenic")) {
            return ClinicalSignificance.PATHOGENIC;
        } else if (name.equalsIgnoreCase("Likely benign")) {
            return ClinicalSignificance.PROBABLE_NON_PATHOGENIC;
        } else if (name.equalsIgnoreCase("Likely pathogenic")) {
            return ClinicalSignificance.PROBABLE_PATHOGENIC;
        } else if (name.equalsIgnoreCase("Risk factor")) {
            return ClinicalSignificance.OTHER;
        } else if (name.equalsIgnoreCase("Conflicting interpretations of pathogenicity")) {
            return ClinicalSignificance.OTHER;
        } else if (name.equalsIgnoreCase("Not provided")) {
            return ClinicalSignificance.EMPTY;
        } else if (name.equalsIgnoreCase("VUS")) {
            return ClinicalSignificance.UNKNOWN;
        } else {
            return ClinicalSignificance.UNKNOWN;
        }
    }

    @Override
    public VariantGensearch next() throws IOException {
        // Returns the buffered variant, or null once the input is exhausted, then reads ahead.
        VariantGensearch temp = next;
        next = readVariant();
        return temp;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public double getProgress() {
        // Progress is not tracked and is always reported as 0.
        return 0;
    }

    /**
     * Finds out if a file could be an Alamut Variants output file
     *
     * @param file input file
     * @return true if it could be false if it could not
     */
    public static boolean supportsFile(File file) throws IOException {
        return supportsFile(file.getAbsolutePath());
    }

    /**
     * Finds out if a file could be an Alamut file
     *
     * @param file input file
     * @return true if it could be false if it could not
     */
    public static boolean supportsFile(String file) throws IOException {
        // Only the first line is read; it counts as Alamut output when it starts with one of the
        // two header prefixes.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = reader.readLine();
        reader.close();
        if (line != null && (getVersion(line) > 0)) {
            return true;
        } else {
            return false;
        }
    }
}
