/*
 * Reads the tab-separated .meth rows written by MethylationWriter back into MethylationStored
 * objects, skipping lines that start with '#', such as the version header. One record is always
 * read ahead: the constructor loads the first, next() hands it out and loads the following one,
 * and hasNext() only checks that the buffered record is not null.
 */
package genetics.lib.algos.methylation;

import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MethylationReader implements Closeable {
    private final BufferedReader in;
    private MethylationStored next = null;

    public MethylationReader(File input) throws IOException {
        in = new BufferedReader(new FileReader(input));
        next = loadNext();
    }

    /**
     * Each data line needs at least 13 tab-separated fields in writer order: name, gene id, start,
     * stop, CpG, methylated, unmethylated, non-CpG, average, then four bins. Numbers that fail to
     * parse become -1, the fallback passed to the Utils parsers. Returns null at the end of input.
     */
    private MethylationStored loadNext() throws IOException {
        String line = null;

        while ((line = in.readLine()) != null) {
            if (line.startsWith("#")) {
                continue;
            }
            String[] tokens = line.split("\t");

            MethylationStored stored = new MethylationStored();
            stored.setRegionName(tokens[0]);
            stored.setGeneId(tokens[1]);
            stored.setStart(Utils.parseInt(tokens[2], -1));
            stored.setStop(Utils.parseInt(tokens[3], -1));
            stored.setCpg(Utils.parseLong(tokens[4], -1));
            stored.setMeth(Utils.parseLong(tokens[5], -1));
            stored.setNormal(Utils.parseLong(tokens[6], -1));
            stored.setOthers(Utils.parseLong(tokens[7], -1));
            stored.setAvgMethylation(Utils.parseDouble(tokens[8], -1));
            long[] bins = new long[4];
            for (int i = 0; i < bins.length; i++) {
                bins[i] = Utils.parseLong(tokens[9 + i], -1);
            }
            stored.setBinnedCount(bins);
            return stored;
        }
        return null;
    }

    public MethylationStored next() throws IOException {
        MethylationStored temp = next;
        next = loadNext();
        return temp;
    }

    public boolean hasNext() {
        return (next != null);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
