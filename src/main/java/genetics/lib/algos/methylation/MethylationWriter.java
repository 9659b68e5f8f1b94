/*
 * Writes methylation rows to a text file: a version header line, then one tab-separated line per
 * writeEntry call, in the column order MethylationReader parses. Output is buffered, so rows reach
 * the file only once close is called.
 */
package genetics.lib.algos.methylation;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MethylationWriter implements Closeable {
    private final BufferedWriter out;
    public final int FILE_VERSION = 1;

    public MethylationWriter(File file) throws IOException {
        out = new BufferedWriter(new FileWriter(file));
        out.write("#Version:1\n");
    }

    public void writeEntry(String regionName, String geneId, int start, int stop, long cpg, long meth, long normal,
                           long others, double avgMethylation, long[] binnedCount) throws IOException {
        out.write(regionName + "\t" + geneId);
        out.write("\t" + start + "\t" + stop);
        out.write("\t" + cpg + "\t" + meth + "\t" + normal + "\t" + others + "\t" + avgMethylation);
        // Every element of the array is written, so it needs exactly four elements to match the
        // four-bin layout the reader expects.
        for (int i = 0; i < binnedCount.length; i++) {
            out.write("\t" + binnedCount[i]);
        }
        out.write("\n");
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
