/*
 * Writes variants as comma-separated rows, one per write call, below a header row written by the
 * constructor. Each field, the last one included, is followed by a comma, so both the header and
 * every row end with a separator before the newline. Numbers pass through one DecimalFormat using
 * root-locale symbols.
 */
package genetics.lib.data.variants.csv;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.Consequence;
import genetics.lib.tools.variants.HGVSDNA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Writes Variants to a CSV File
 */
public class VariantsCSVWriter implements VariantsWriter {
    private static final char SEPARATOR = ',';
    /**
     * Uses "." as the decimal point and at most three fraction digits, e.g. 0.12345 becomes
     * "0.123" and 1.0 becomes "1".
     */
    private final DecimalFormat dF = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
    /**
     * The header order must match the order of the writeData calls in write.
     */
    private final String[] titles = new String[]{"Chromosome", "Position", "Name", "HGVS_Coding", "HGVS_Protein", "Frequency", "Gene", "Prediction", "Type", "Known", "MAF"};
    private final OutputStreamWriter out;

    /**
     * Creates a new VariantsCSV file writer
     *
     * @param output file
     * @throws IOException if an error occurs opening the file
     */
    public VariantsCSVWriter(File output) throws IOException {
        // No charset is given, so the platform default encoding is used.
        this.out = new OutputStreamWriter(new FileOutputStream(output));
        for (String header : titles) {
            out.write(header);
            out.write(',');
        }
        out.write("\n");
    }

    private void writeData(String data) throws IOException {
        out.write(data);
        out.write(SEPARATOR);
    }

    /**
     * Joins gene names with single spaces; an empty list gives an empty field.
     */
    private String geneNames(List<Gene> genes) {
        String name = "";
        for (int i = 0; i < genes.size(); i++) {
            name += genes.get(i).getName();
            if (i != genes.size() - 1) {
                name += " ";
            }
        }
        return name;
    }

    @Override
    public void write(String chr, VariantGensearch variant) throws IOException {
        writeData(chr);
        // Stored positions are 0-based, so one is added for output.
        writeData((variant.getPosition() + 1) + "");
        writeData(HGVSDNA.getGenomicName(variant));
        writeData(variant.getCodingHGVS());
        writeData(variant.getProteinHGVS());
        writeData(dF.format(variant.getFrequency()));
        writeData(geneNames(variant.getGenes()));
        // The Prediction column is always written empty.
        writeData("");
        Consequence consequence = variant.getWorstConsequence();
        if (consequence != null) {
            writeData(consequence.getType().getName());
        } else {
            writeData("");
        }
        if (variant.getID() != null) {
            writeData(variant.getID());
        } else {
            writeData("");
        }
        // A negative population frequency, including NEGATIVE_INFINITY, is written as an empty
        // field.
        if (variant.getPopulationFrequency() >= 0) {
            writeData(dF.format(variant.getPopulationFrequency()));
        } else {
            writeData("");
        }
        out.write("\n");
    }

    /**
     * Closes the output stream
     *
     * @throws IOException if an error occurs closing the stream
     */
    @Override
    public void close() throws IOException {
        out.close();
    }
}
