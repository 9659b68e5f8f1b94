/*
 * Reads a two-column, tab-separated count table and turns each row whose id is found in the gene
 * catalogue into a Gene-type ExpressedRegion on the given chromosome. One region is always read
 * ahead into the next field: the constructor fills it, hasNext tests it, and next hands it out and
 * reads the following one. Reading stops for good at end of file, at the first line starting with
 * "__", or at the first line without exactly two fields. Rows with ids the catalogue does not know
 * are skipped. Callers must call close to release the file.
 */
package genetics.lib.algos.rna.storage.htseq;

import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.storage.ExpressionReader;
import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ExpressionReaderHTseq implements ExpressionReader {

    private final BufferedReader reader;
    private final Chromosome chromosome;
    private final long totalReads;
    private final Genes genes;
    /**
     * Look-ahead region; null once any stop condition has been hit.
     */
    private ExpressedRegion next;

    public ExpressionReaderHTseq(File input, Chromosome chromosome, long totalReads, Genes genes) throws IOException {
        this.reader = new BufferedReader(new FileReader(input));
        this.chromosome = chromosome;
        this.totalReads = totalReads;
        this.genes = genes;
        next = readExpression();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    /**
     * Loops only to skip rows whose id has no gene; every other path returns, either a region or
     * null to end the stream.
     */
    private ExpressedRegion readExpression() throws IOException {
        while(true) {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            else if (line.startsWith("__")) {
                return null;
            }
            String[] parts = line.split("\t");
            if (parts.length != 2) {
                return null;
            }
            String id = parts[0];
            Gene gene = genes.getGeneById(id);
            if (gene != null) {
                // Coordinates, name and length come from the catalogue gene; the file row supplies
                // only the id and the count.
                ExpressedRegion region = new ExpressedRegion(ExpressedRegion.ExpressedRegionType.Gene, chromosome, gene.getName(), gene.getStart(), gene.getStop(), totalReads);
                region.setId(id);
                region.setAlignedSequences(Utils.parseInt(parts[1], 0));
                region.setSubRegionsLength(gene.getLength());
                region.setProbableMismatch(-1);
                // A row carries a single count, so the exclusive count is set equal to the aligned
                // count.
                region.setExclusiveSequences(region.getAlignedSequences());
                return region;
            }
        }
    }

    @Override
    public ExpressedRegion next() throws IOException {
        // Returns the buffered region and advances; once the stream has ended this returns null
        // rather than throwing.
        ExpressedRegion temp = next;
        next = readExpression();
        return temp;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }


}
