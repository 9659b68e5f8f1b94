/*
 * Writes a tab-separated table of genes affected in patients. The constructor writes a version
 * line and a patient line, each addGene call appends one gene line, and close flushes the shared
 * BufferedWriter.
 */
package genetics.lib.data.visactome;

import genetics.apps.framework.gui.tools.variants.alignment.genes.AffectedGene;
import genetics.lib.tools.variants.VariantTools;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class AffectedGenesWriter implements Closeable {

    private final BufferedWriter writer;
    private static final int VERSION = 2;

    public AffectedGenesWriter(File output, String patientId) throws IOException {
        writer = new BufferedWriter(new FileWriter(output));
        writeHeader(patientId);
    }

    private void writeHeader(String patientId) throws IOException {
        writer.write("#version=" + VERSION + "\n");
        writer.write("#patient=" + patientId + "\n");
    }

    public void addGene(AffectedGene gene) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(gene.getGene().getName() + "\t");
        // An id of -1 means there is none; the column is left empty but its tab is still written,
        // so the columns stay aligned.
        if (gene.getGene().getOmimId() != -1) {
            builder.append("" + gene.getGene().getOmimId());
        }
        builder.append("\t");
        // Each patient gets one column of type,name pairs joined by semicolons, with separators
        // only between items, e.g. t1,n1;t2,n2. A patient without consequences gives an empty
        // column.
        for (int patient = 0; patient < gene.getPatients(); patient++) {
            List<VariantTools.ConsequenceType> consequences = gene.getConsequences(patient);
            for (int i = 0; i < consequences.size(); i++) {
                VariantTools.ConsequenceType cons = consequences.get(i);
                builder.append(cons.type + "," + cons.getName());
                if (i != consequences.size() - 1) {
                    builder.append(";");
                }
            }
            if (patient != gene.getPatients() - 1) {
                builder.append("\t");
            }
        }
        writer.write(builder.toString() + "\n");

    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
