/*
 * Streams variants from a tab-separated table, keeping one line of lookahead. The constructor
 * parses the first line; each next call returns the buffered variant and parses the following
 * line, so hasNext only checks whether a variant is buffered. Progress divides the characters of
 * lines read after the first, without line breaks, by the size given to the constructor. Of the
 * two static line parsers, the reader itself uses parseLine.
 */
package genetics.lib.data.variants.ucsc;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Reads variants from tab-separated UCSC variant tables.
 */
public class UCSCVariants implements VariantReader {

    private final BufferedReader in;
    /**
     * Holds the parsed line that the next call will return; null means the input is exhausted.
     */
    private VariantGensearch next;
    private final long length;
    private long readBytes = 0;

    public UCSCVariants(InputStream input, long size) throws IOException {
        in = new BufferedReader(new InputStreamReader(input));
        this.length = size;
        String firstLine = in.readLine();
        next = firstLine == null ? null : parseLine(firstLine);

    }

    /**
     * Parses one tab-separated UCSC variant line. Insertions are shifted one base
     * to the left and padded with "N"; deletions get an "N" prefix on both alleles.
     *
     * @param line the line to parse
     * @throws NoSuchElementException if the line has too few columns
     */
    public static final VariantGensearch parseLine(String line) throws NoSuchElementException {
        // StringTokenizer skips empty fields, so a blank column shifts every later one. The
        // columns used are 1 (chromosome), 2 (position), 4 (identifier), 8 (reference) and 9
        // (alleles).
        StringTokenizer tokenizer = new StringTokenizer(line, "\t");
        tokenizer.nextToken();
        String chromosome = tokenizer.nextToken();
        String position = tokenizer.nextToken();
        tokenizer.nextToken();
        String id = tokenizer.nextToken();
        tokenizer.nextToken();
        tokenizer.nextToken();
        tokenizer.nextToken();
        String reference = tokenizer.nextToken();
        String realities = tokenizer.nextToken();

        // An insertion has "-" as its reference. Its position moves one base left, and both
        // alleles get an N anchor: reference "-" with alleles "-/AT" at 100 becomes reference "N",
        // reality "NAT" at 99.
        boolean insertion = reference.equals("-");

        VariantGensearch variant = new VariantGensearch(Integer.parseInt(position, 10) - (insertion ? 1 : 0));
        tokenizer = new StringTokenizer(realities, "/");
        while (tokenizer.hasMoreTokens()) {
            String reality = tokenizer.nextToken();
            if (reality.equals(reference)) continue;
            else {
                if (insertion) reality = "N" + reality;
                else if (reality.equals("-")) {
                    reality = "N";
                    reference = "N" + reference;
                }
                variant.setReality(reality);
                // Only the first allele that differs from the reference is kept.
                break; // can be multiple realities
            }
        }

        // Drops the first three characters, turning "chr7" into "7".
        chromosome = chromosome.substring(3);
        variant.setChromosome(chromosome);
        if (!id.isEmpty())
            variant.setID(id);
        if (insertion) reference = "N";

        variant.setReference(reference);
        return variant;
    }

    public static final VariantGensearch parseLineSplit(String line) {
        // The limit -1 keeps empty columns in place, so the indices stay fixed. Unlike parseLine,
        // no insertion or deletion anchoring is applied, and setReality is called for each
        // non-reference allele in turn.
        String[] tokens = line.split("\\t", -1);
        if (tokens.length < 10) {
            Utils.log("Not enough tokens " + tokens.length);
            return null;
        }
        VariantGensearch variant = new VariantGensearch(Integer.parseInt(tokens[2], 10));
        String chromosome = tokens[1].replace("chr", "");
        variant.setChromosome(chromosome);
        String id = tokens[4];
        if (!id.isEmpty()) variant.setID(id);
        String reference = tokens[8];
        variant.setReference(reference);
        String realities = tokens[9];
        for (String reality : realities.split("/", -1))
            if (!reality.equals(reference))
                variant.setReality(reality);
        return variant;
    }

    @Override
    public VariantGensearch next() {
        VariantGensearch temp = next;
        next = null;
        try {
            String line = in.readLine();
            if (line != null) {
                next = parseLine(line);
                readBytes += line.length();
            }

        } catch (IOException e) {
            // A read failure is only logged and next stays null, which ends iteration. Parse
            // errors are unchecked and reach the caller.
            Utils.logException(e);
        }

        return temp;
    }


    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public double getProgress() {
        return readBytes / (double) length;
    }
}
