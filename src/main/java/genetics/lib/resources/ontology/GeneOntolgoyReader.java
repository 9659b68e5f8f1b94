/*
 * Streams ontology elements from a stanza-based text file, keeping one element read ahead so
 * hasNext needs no I/O. The constructor reads the first element, and each next returns the
 * buffered element and reads the following one.
 */
package genetics.lib.resources.ontology;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;

public class GeneOntolgoyReader implements Closeable {
    private final BufferedReader reader;
    private GeneOntologyElement nextElement = null;

    public GeneOntolgoyReader(String source) throws IOException {
        this.reader = new BufferedReader(new FileReader(source));
        this.nextElement = this.readNext();
    }

    /**
     * A line starting with '[' begins a new element, and id, name, namespace and is_a lines fill
     * it in. Lines before the first bracket are skipped, and the element is returned at the next
     * empty line. At end of file this returns null, which ends iteration.
     */
    private GeneOntologyElement readNext() throws IOException {

        String line = null;
        GeneOntologyElement element = null;
        while ((line = reader.readLine()) != null) {

            if (line.startsWith("[")) {
                element = new GeneOntolotyTerm();
            } else if (element != null) {
                if (line.startsWith("id: ")) {
                    element.setId(line.substring(4));
                } else if (line.startsWith("name: ")) {
                    element.setName(line.substring(6));
                } else if (line.startsWith("namespace: ")) {
                    // A namespace name that maps to Unknown is printed.
                    element.setNamespace(GeneOntologyElement.Namespace.getByName(line.substring(11)));
                    if (element.getNamespace() == GeneOntologyElement.Namespace.Unknown) {
                        System.out.println(line);
                    }
                } else if (line.startsWith("is_a: ")) {
                    // Takes the parent id from column 6 up to the next space, so the line needs a
                    // space after the id.
                    String otherId = line.substring(6, line.indexOf(' ', 6));
                    element.getRelationIds().add(otherId);
                }
            }
            if (line.isEmpty() && element != null) {
                return element;
            }
        }
        return null;
    }

    public boolean hasNext() {
        return this.nextElement != null;
    }

    public GeneOntologyElement next() throws IOException {
        GeneOntologyElement next = this.nextElement;
        this.nextElement = this.readNext();
        return next;
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }
}
