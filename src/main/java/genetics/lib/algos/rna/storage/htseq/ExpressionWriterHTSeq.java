/*
 * Collects the id and aligned-read count of each Gene-type region in memory and writes nothing
 * until close. At close the rows are sorted by id and written as tab-separated lines, followed by
 * five "__" summary rows with zero counts. The reader in this package stops at the first of those
 * rows. The output is therefore a two-column table that the reader can consume again.
 */
package genetics.lib.algos.rna.storage.htseq;

import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.data.ExpressedRegionAbstract;
import genetics.lib.algos.rna.storage.ExpressionWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.cojen.dirmi.io.BufferedOutputStream;

public class ExpressionWriterHTSeq implements ExpressionWriter {

    /**
     * Holds one output row, the region id and its count, until close.
     */
    private static class OutputValue {
        private final String id;
        private final int count;

        public OutputValue(String id, int count) {
            this.id = id;
            this.count = count;
        }

    }
    private final OutputStream out;
    private final List<OutputValue> values = new ArrayList<>();

    public ExpressionWriterHTSeq(File output) throws FileNotFoundException {
        this.out = new BufferedOutputStream(new FileOutputStream(output));
    }

    @Override
    public void addRegion(ExpressedRegionAbstract region) throws IOException {
        // Regions of any other type are dropped, so they never appear in the table.
        if(region.getType() == ExpressedRegion.ExpressedRegionType.Gene) {
            OutputValue temp = new OutputValue(region.getId(), region.getAlignedSequences());
            values.add(temp);
        }
    }

    @Override
    public void close() throws IOException {
        // String.compareTo gives ordinal ordering by character code, so for example "Z1" sorts
        // before "a1".
        Collections.sort(values, new Comparator<OutputValue>() {
            @Override
            public int compare(OutputValue o1, OutputValue o2) {
                return o1.id.compareTo(o2.id);
            }
        });
        for(OutputValue temp : values) {
            // getBytes without a charset uses the platform default encoding.
            out.write((temp.id + "\t" + temp.count + "\n").getBytes());
        }
        // The summary rows come after all gene rows, so a reader that stops at "__" still sees
        // every gene.
        out.write("__no_feature\t0\n".getBytes());
        out.write("__ambiguous\t0\n".getBytes());
        out.write("__too_low_aQual\t0\n".getBytes());
        out.write("__not_aligned\t0\n".getBytes());
        out.write("__alignment_not_unique\t0\n".getBytes());
        out.close();
    }

}
