package genetics.apps.gnaty.caller;

import genetics.lib.data.variants.writer.VariantsWriter;
import genetics.lib.resources.variants.data.VariantGensearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class collects variants written concurrently by callers working on
 * different chromosomes and writes them per contig, in the given contig
 * order, when it is closed.
 *
 */
public class MultithreadedWriter implements VariantsWriter {

    /**
     * All writes are held in memory until close, then passed on in contig order rather than
     * arrival order.
     */
    private final VariantsWriter writer;
    private final Map<String, List<VariantGensearch>> variants = new HashMap<>();
    private final List<String> contigs;


    public MultithreadedWriter(VariantsWriter writer, List<String> contigs) {
        this.writer = writer;
        this.contigs = contigs;
        for(String contig : contigs){
            variants.put(contig, new ArrayList<VariantGensearch>());
        }
    }

    @Override
    public synchronized void write(String chr, VariantGensearch variant) throws IOException {
        // chr must be one of the constructor's contigs; any other name gets null from the map and
        // throws NullPointerException.
        variants.get(chr).add(variant);
    }

    @Override
    public void close() throws IOException {
        // close is not synchronized, so every write call must have returned before this runs.
        for(String contig : contigs){
            for(VariantGensearch variant : variants.get(contig)){
                writer.write(contig, variant);
            }
        }
        writer.close();
    }

}
