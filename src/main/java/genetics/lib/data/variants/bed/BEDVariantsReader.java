package genetics.lib.data.variants.bed;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.vcf.VCFReader;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads BED files
 */
public class BEDVariantsReader implements VariantReader {
    private VariantGensearch next = null;
    private BufferedReader reader;

    /**
     * Opens a new BEDVariantReader
     *
     * @param file to read
     * @throws IOException if an error occurs
     */
    public BEDVariantsReader(File file) throws IOException {
        // Lines are skipped only until the first "chr" line that parses. After that, every line is
        // parsed as data.
        reader = new BufferedReader(new FileReader(file));
        String line = null;
        while (next == null && (line = reader.readLine()) != null) {
            if (line.startsWith("chr")) {
                next = parseVariant(line);
            }
        }
    }

    /**
     * Parses a BED formatted line to a Variant
     *
     * @param line BED formatted line
     * @return variant
     */
    public static VariantGensearch parseVariant(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }
        // Needs at least four columns: chromosome, start, end, name.
        String[] parts = line.split("\\t", -1);
        if (parts.length < 4) {
            return null;
        }
        int position = Utils.parseInt(parts[1], -1);
        int positionEnd = Utils.parseInt(parts[2], -1);
        if (position <= -1) {
            return null;
        }
        if (positionEnd <= -1) {
            return null;
        }
        // For example, a start of 100 is stored as position 99.
        VariantGensearch variant = new VariantGensearch(position - 1);
        // Removes every occurrence of "chr", so "chr1" becomes "1".
        variant.setChromosome(parts[0].replaceAll("chr", ""));
        String name = toHGVS(parts[3]);
        if (name == null) {
            return null;
        }
        //VariantsGensearch needs to be given reference and reality nucleotides
        variant.setReference(HGVSDNA.getReference(name));
        variant.setReality(HGVSDNA.getReality(name));
        //However instead of generating a huge library to support all possible variant names, we will do the lazy approach
        if (variant.getReference().isEmpty() && variant.getReality().isEmpty()) {
            //The case of dels, fill the reference area with N of the length
            if (name.contains("del")) {
                StringBuilder reference = new StringBuilder();
                // The reference length is end minus start. For example, start 100 and end 103 give
                // "NNN".
                for (int i = 0; i < positionEnd - position; i++) {
                    reference.append("N");
                }
                variant.setReference(reference.toString());
            } else if (name.contains("dup")) {
                //The case of dups, fill the reality area with N of the length
                StringBuilder reality = new StringBuilder();
                // The dup length includes both ends. For example, start 100 and end 103 give
                // reality "NNNN" with reference "N".
                for (int i = 0; i < positionEnd - position + 1; i++) {
                    reality.append("N");
                }
                variant.setReference("N");
                variant.setReality(reality.toString());
            } else if (name.contains("inv")) {
                //Inversions, fill both reference and reality with N of the length
                StringBuilder tmp = new StringBuilder();
                for (int i = 0; i < positionEnd - position; i++) {
                    tmp.append("N");
                }
                variant.setReference(tmp.toString());
                variant.setReality(tmp.toString());
            }
        }
        if (variant.getReality().isEmpty()) {
            // An empty reality is replaced by createFilledString, which is given the reference
            // length.
            variant.setReality(VCFReader.createFilledString(variant.getReality(), variant.getReference().length()));
        }
        return variant;
    }

    /**
     * Extracts the HGVS part after the gene name and removes parentheses
     *
     * @param name BED name column
     * @return HGVS name or null if none is found
     */
    public static String toHGVS(String name) {
        if (name == null) {
            return null;
        }
        // Splits at the first colon. For example, "GENE:c.(10_12)del" becomes "c.10_12del".
        int geneEnd = name.indexOf(':');
        if (geneEnd == -1)
            return null;
        String converted = name.substring(geneEnd + 1);

        if (converted.isEmpty()) {
            return null;
        }
        converted = converted.replaceAll("\\(", "");
        converted = converted.replaceAll("\\)", "");

        return converted;
    }

    private VariantGensearch readVariant() throws IOException {
        String line;
        VariantGensearch variant = null;
        while (variant == null && (line = reader.readLine()) != null) {
            variant = parseVariant(line);
        }
        return variant;
    }

    @Override
    public VariantGensearch next() {
        VariantGensearch temp = next;
        try {
            // A read failure is logged and ends iteration instead of propagating.
            next = readVariant();
        } catch (IOException e) {
            Utils.logException(e);
            next = null;
        }
        return temp;
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public double getProgress() {
        return 0;
    }
}
