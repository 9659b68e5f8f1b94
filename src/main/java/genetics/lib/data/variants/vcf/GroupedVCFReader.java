/*
 * Reads a gzip-compressed tar archive of VCF files as one variant stream. Each tar entry in turn
 * goes to a VCFReader that reads straight from the shared tar stream. hasNext moves on to the next
 * entry once the current one is drained. Progress combines the entry index with the current
 * reader's progress. For names not ending in .tar.gz no reader is created, and hasNext is false.
 */
package genetics.lib.data.variants.vcf;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class GroupedVCFReader implements VariantReader {
    private TarInputStream tis;
    private VCFReader reader;
    private int entries = 0;
    private int currentEntry = 0;

    public GroupedVCFReader(File file) throws FileNotFoundException, IOException {

        // The archive is read once only to count its entries for progress, then reopened so
        // reading starts at the first entry.
        if (file.getName().endsWith(".tar.gz")) {
            tis = new TarInputStream(new GZIPInputStream(new FileInputStream(file)));
            if (tis != null) {
                while (tis.getNextEntry() != null) entries++;
            }
            tis.close();
            tis = new TarInputStream(new GZIPInputStream(new FileInputStream(file)));
        }
        nextFile();
    }

    private boolean nextFile() throws IOException {
        if (tis != null) {
            TarEntry entry = tis.getNextEntry();
            if (entry != null) {
                currentEntry++;
                // The VCFReader consumes the entry's header from the tar stream in its
                // constructor, so entries are read strictly in sequence.
                reader = new VCFReader(tis, entry.getSize());
                return true;
            }
        }
        return false;
    }

    @Override
    public VariantGensearch next() {
        return reader.next();
    }

    @Override
    public boolean hasNext() {
        // Moves forward past entries that yield no variants.
        if (reader != null && reader.hasNext()) return true;
        try {
            while (nextFile()) {
                if (reader.hasNext()) return true;
            }
            return false;
        } catch (IOException e) {
            Utils.logException(e);
            return false;

        }
    }

    @Override
    public void close() throws IOException {
        // Closing the current reader also closes the tar stream beneath it, through its
        // BufferedReader.
        if (reader != null) reader.close();
        else if (tis != null) tis.close();
    }

    @Override
    public double getProgress() {
        double base = 0;
        // With 4 entries, halfway through the second entry gives 1/4 + 0.5/4 = 0.375.
        if (entries > 0) base = (currentEntry - 1.0) / (double) entries;
        return base + reader.getProgress() / (double) entries;
    }

}
