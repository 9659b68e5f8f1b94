/*
 * Streams gene-to-term associations from a tab-separated file. Like the ontology reader, it keeps
 * one record read ahead so hasNext needs no I/O.
 */
package genetics.lib.resources.ontology;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;

public class GeneOntologyMappingReader implements Closeable {

    private final BufferedReader reader;
    private GeneOntolgoyMapping next;

    public GeneOntologyMappingReader(String source) throws IOException {
        this.reader = new BufferedReader(new FileReader(source));
        next = readNext();
    }

    private GeneOntolgoyMapping readNext() throws IOException {
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Skips empty lines and lines starting with '!'.
            if (!line.isEmpty() && line.charAt(0) != '!') {
                // parse line
                String[] tokens = line.split("\t");
                // Column 1 becomes the protein id, column 2 the gene name and column 4 the GO id;
                // a line with fewer than five columns throws.
                return new GeneOntolgoyMapping(tokens[4], tokens[1], tokens[2]);
            }
        }
        return null;
    }

    public boolean hasNext() {
        return next != null;
    }

    public GeneOntolgoyMapping next() throws IOException {
        GeneOntolgoyMapping temp = next;
        next = readNext();
        return temp;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
