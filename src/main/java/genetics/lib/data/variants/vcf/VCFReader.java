/*
 * Parses a plain or compressed VCF text stream into VariantGensearch records, one for each
 * alternate allele of each data line. The constructor reads the header first, setting flags for
 * the INFO fields and calling tool found there. It then fills a lookahead buffer with the first
 * data line's variants, and next drains and refills that buffer line by line. The static
 * parseVariant does the per-line work, runs the field loaders the flags select, and ends with a
 * frequency fallback from reads and coverage.
 */
package genetics.lib.data.variants.vcf;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.compressed.CompressedFileInputStreamFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VCFReader implements VariantReader {

    private final BufferedReader reader;
    private String sourceName;
    private String fileFormat;
    private List<VariantGensearch> next = new ArrayList<>();
    /**
     * Set from INFO header lines. Only their combination matters, since readVariant passes their
     * OR as the single switch for setAdditionalInfo.
     */
    private boolean hasCoverage = false, hasFrequency = false, hasGensearchInfos = false, hasClinSig = false;
    /**
     * Set from the header's source line or tool lines; each one enables its own loader in
     * parseVariant.
     */
    private boolean fromVarscan2 = false, fromSamtools = false, fromGATK = false;
    private long read = 0;
    private long totalLength;

    public VCFReader(File source) throws IOException {
        this(createInputStream(source), source.length());
        // For compressed sources the progress denominator is eight times the file size, not the
        // compressed length.
        if (CompressedFileInputStreamFactory.isCompressedFile(source))
            totalLength *= 8;
    }

    public VCFReader(InputStream input, long size) throws IOException {
        reader = new BufferedReader(new InputStreamReader(input));
        this.totalLength = size;
        // The header has to be read first so the flags are set before the first data line is
        // parsed.
        readHeader();
        next = readVariant();
    }

    private static final InputStream createInputStream(File source) throws FileNotFoundException {
        if (CompressedFileInputStreamFactory.isCompressedFile(source))
            return CompressedFileInputStreamFactory.getStream(source);

        else return new FileInputStream(source);
    }


    /**
     * Parses header of the file and populates file metadata fields.
     *
     * @throws IOException
     */
    private final void readHeader() throws IOException {
        String line = null;
        while ((line = reader.readLine()) != null) {
            // The first line not starting with ## ends the header and is consumed without parsing,
            // as the #CHROM column line is.
            if (!line.startsWith("##")) break;
            if (line.startsWith("##source="))
                sourceName = line.substring("##source=".length());
            else if (line.startsWith("##fileformat="))
                fileFormat = line.substring("##fileformat=".length());
            else if (line.startsWith("##INFO=")) {
                if (line.contains("INFO=<ID=DP")) hasCoverage = true;
                else if (line.contains("INFO=<ID=AF")) hasFrequency = true;
                else if (line.contains("INFO=<ID=AFR")) hasGensearchInfos = true;
                else if (line.contains("INFO=<ID=CLNSIG")) hasClinSig = true;
            } else if (line.startsWith("##bcftools")) {
                fromSamtools = true;
            } else if (line.startsWith("##GATKCommandLine")) {
                fromGATK = true;
            }
        }
        // VarScan2 is detected only when the source value equals "VarScan2" exactly.
        fromVarscan2 = sourceName != null && sourceName.equals("VarScan2");

    }

    private List<VariantGensearch> readVariant() throws IOException {
        String line;
        List<VariantGensearch> vars;
        do {
            line = reader.readLine();
            read += (line == null) ? 0 : line.length() + 1;
            vars = parseVariant(line, hasCoverage || hasFrequency || hasGensearchInfos || hasClinSig, fromVarscan2, fromSamtools, fromGATK);
        } while (vars.isEmpty() && line != null);
        return vars;
    }

    public static List<VariantGensearch> parseVariant(String line, boolean parseGensearchInfos, boolean parseVarscan2Infos, boolean parseSamtoolsInfos, boolean parseGATKInfos) {
        // A null or empty line gives an immutable empty list.
        if (line == null || line.isEmpty()) return Collections.emptyList();
        List<VariantGensearch> vars = new ArrayList<>();
        // Any exception, such as too few columns or a non-numeric position, is printed. Variants
        // already built for earlier alternates of the line are still returned.
        try {
            String parts[] = line.split("\t");
            String reference = cleanId(parts[3]);
            // An ALT of "." becomes an empty reality. Comma-separated alternates each give their
            // own variant, and i tells per-allele lists such as AF and AD which entry to use.
            String realities[] = cleanId(parts[4]).split(",");
            for (int i = 0; i < realities.length; i++) {

                String reality = realities[i];
                // VCF positions are one-based. Subtracting 1 and adding getOffset moves indels
                // past their shared leading bases, so POS 100, REF "AT", ALT "A" gives 99 + 1 =
                // 100.
                int position = Integer.parseInt(parts[1]) - 1 + getOffset(reference, reality);

                VariantGensearch var = new VariantGensearch(position);
                // Lowercasing first means both "Chr1" and "chr1" become "1".
                var.setChromosome(parts[0].toLowerCase().replaceAll("chr", ""));

                if (!cleanId(parts[2]).isEmpty()) var.setID(cleanId(parts[2]));


                var.setReference(reference.toUpperCase());
                var.setReality(reality.toUpperCase());


                // A missing or unparsable quality (parseDouble falls back to -1) leaves quality
                // unset; otherwise the Phred score is converted to a probability.
                if (!(parts[5].isEmpty() || parts[5].equals("."))) {
                    double qualityPhred = Utils.parseDouble(parts[5], -1);
                    if (qualityPhred >= 0)
                        var.setQuality(Utils.slowPhredProbability(qualityPhred));
                }

                // An empty reality, as from ALT ".", is replaced by dashes matching the reference
                // length, so REF "AC" gives "--".
                if (var.getRawReality().length == 0) {
                    var.setReality(createFilledString(var.getReality(), var.getReference().length()));
                }


                if (parseGensearchInfos) {
                    if (parts.length >= 8) {
                        setAdditionalInfo(var, parts[7], i);
                    }
                }
                if (parseVarscan2Infos) {
                    if (parts.length >= 10) {
                        loadVarscan2Infos(var, parts[8], parts[9]);
                    }
                }

                if (parseSamtoolsInfos) {
                    if (parts.length >= 8) {
                        loadSamtoolsInfos(var, parts[7]);
                    }
                }
                if (parseGATKInfos) {
                    if (parts.length >= 10) {
                        loadGATKnfos(var, parts[8], parts[9], i);
                    }

                }

                // A frequency below 0.0001 in magnitude is recomputed as reads over coverage in
                // slot 0. The GATK loader sets frequency to 0, so GATK records with DP or AD
                // always take this path.
                if (Math.abs(var.getFrequency() - 0) < 0.0001) {
                    var.setFrequency(var.getReads(0) / (double) var.getCoverage(0));
                }


                vars.add(var);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vars;
    }


    /**
     * Pairs the colon-separated FORMAT keys with the first sample's values by index. SDP goes to
     * coverage slot 0 and AD to reads slot 0, with unparsable values read as 0.
     */
    private static void loadVarscan2Infos(VariantGensearch var, String desc, String info) {
        String[] variables = desc.split(":");
        String[] values = info.split(":");

        for (int i = 0; i < variables.length && i < values.length; i++) {
            if (variables[i].equals("SDP")) {
                var.setCoverage(0, Utils.parseInt(values[i], 0));
            } else if (variables[i].equals("AD")) {
                var.setReads(0, Utils.parseInt(values[i], 0));
            }
        }
    }

    /**
     * DP gives coverage. AD lists the reference depth and then the alternate depths, so index + 1
     * skips the reference: AD "10,5,3" with index 1 gives 3 reads.
     */
    private static void loadGATKnfos(VariantGensearch var, String desc, String info, int index) {
        String[] variables = desc.split(":");
        String[] values = info.split(":");

        for (int i = 0; i < variables.length && i < values.length; i++) {
            if (variables[i].equals("DP")) {
                var.setCoverage(0, Utils.parseInt(values[i], 0));
                var.setFrequency(0);
            } else if (variables[i].equals("AD")) {
                String parts[] = values[i].split(",");
                if (parts.length > (index + 1))
                    var.setReads(0, Utils.parseInt(parts[index + 1], 0));
                var.setFrequency(0);
            }

        }
    }

    /**
     * DP4 holds forward and reverse reference counts, then forward and reverse alternate counts.
     * DP4=3,4,5,6 gives coverage 8 and 10 and reads 5 and 6, in slots 1 and 2.
     */
    private static void loadSamtoolsInfos(VariantGensearch var, String info) {
        String[] infos = info.split(";");
        for (String attribute : infos) {
            String[] tokens = attribute.split("=");
            if (tokens.length == 2 && tokens[0].equals("DP4")) {
                String[] values = tokens[1].split(",");
                if (values.length == 4) {
                    int forwardRef = Utils.parseInt(values[0], 0);
                    int backwardRef = Utils.parseInt(values[1], 0);

                    int forwardAllele = Utils.parseInt(values[2], 0);
                    int backwardAllele = Utils.parseInt(values[3], 0);

                    var.setCoverage(1, forwardRef + forwardAllele);
                    var.setCoverage(2, backwardRef + backwardAllele);

                    var.setReads(1, forwardAllele);
                    var.setReads(2, backwardAllele);
                }
            }
        }


    }

    /**
     * Counts indices where both strings have the same character, up to the shorter length, and
     * subtracts one for insertions. REF "A" with ALT "AT" gives max(0, 1 - 1) = 0, and equal
     * lengths give 0.
     */
    public static int getOffset(String reference, String reality) {
        if (reference == null || reality == null) return 0;
        if (reference.length() == reality.length()) return 0;
        int offset = 0;
        for (int i = 0; i < reference.length() && i < reality.length(); i++) {
            if (reference.charAt(i) == reality.charAt(i)) offset++;
        }
        if (reference.length() < reality.length()) // insertion
            offset = Math.max(0, offset - 1);
        return offset;
    }

    /**
     * A lone "." is VCF's missing value and becomes an empty string.
     */
    private static String cleanId(String id) {
        if (id.equals(".")) return "";
        return id;
    }

    /**
     * Reads INFO key=value pairs into coverage, frequency, strand reads and clinical significance.
     * Each pair is parsed in its own try, so a bad value drops only that pair.
     */
    private static void setAdditionalInfo(VariantGensearch var, String info, int index) {
        String[] infos = info.split(";");

        for (String infoPart : infos) {
            try {
                if (infoPart.startsWith("DP=")) {
                    var.setCoverage(0, Integer.parseInt(infoPart.substring("DP=".length())));
                } else if (infoPart.startsWith("AF=")) {
                    String temp = infoPart.substring("AF=".length());
                    String frequencies[] = temp.split(",");
                    // AF lists one frequency per alternate, and index picks this variant's entry.
                    if (frequencies.length > index)
                        var.setFrequency(Double.parseDouble(frequencies[index]));
                } else if (infoPart.startsWith("AFR=")) {
                    var.setReads(1, Integer.parseInt(infoPart.substring("AFR=".length())));
                } else if (infoPart.startsWith("ARR=")) {
                    var.setReads(2, Integer.parseInt(infoPart.substring("ARR=".length())));
                } else if (infoPart.startsWith("CF=")) {
                    var.setCoverage(1, Integer.parseInt(infoPart.substring("CF=".length())));
                } else if (infoPart.startsWith("CR=")) {
                    var.setCoverage(2, Integer.parseInt(infoPart.substring("CR=".length())));
                } else if (infoPart.startsWith("CLNSIG=")) {
                    String clinsig = infoPart.substring("CLNSIG=".length());
                    ClinicalSignificance sig = parseClinsig(clinsig);
                    if (sig != ClinicalSignificance.EMPTY) var.setClinicalSignificance(sig);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reads still at zero are derived as coverage times frequency, truncated, so DP=20 with
        // AF=0.25 gives 5.
        if (var.getReads(0) == 0)
            var.setReads(0, (int) (var.getCoverage(0) * var.getFrequency()));
    }

    /**
     * A plain number maps directly. Otherwise the value is split on | and then on commas, and each
     * number is mapped and folded with getWorst starting from EMPTY, so "2|5,3" combines 2, 5 and
     * 3.
     */
    public static ClinicalSignificance parseClinsig(String clinsig) {
        ClinicalSignificance sig = ClinicalSignificance.EMPTY;

        int value = Utils.parseInt(clinsig, -1);

        if (value >= 0) sig = ClinicalSignificance.getByClinSig(Utils.parseInt(clinsig, -1));
        else {
            String[] parts = clinsig.split("\\|");
            for (String part : parts) {
                value = Utils.parseInt(part, -1);
                if (value >= 0)
                    sig = ClinicalSignificance.getWorst(sig, ClinicalSignificance.getByClinSig(value));
                else {
                    String[] parts2 = part.split(",");
                    for (String part2 : parts2) {
                        value = Utils.parseInt(part2, -1);
                        sig = ClinicalSignificance.getWorst(sig, ClinicalSignificance.getByClinSig(value));
                    }
                }
            }
        }
        return sig;
    }


    /**
     * Returns length dashes; base does not affect the result.
     */
    public static String createFilledString(String base, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append("-");
        }
        return builder.toString();
    }

    @Override
    public VariantGensearch next() {
        // Callers must check hasNext first, since get(0) on an empty buffer throws.
        VariantGensearch temp = next.get(0);
        next.remove(0);
        if (next.size() == 0) {
            try {
                // If refilling fails, the error is printed and the buffer stays empty, which ends
                // iteration.
                next = readVariant();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return temp;
    }

    @Override
    public boolean hasNext() {
        return next.size() != 0;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public double getProgress() {
        // The ratio of characters read to the given length; header lines are not counted.
        return read / (double) totalLength;
    }


}
