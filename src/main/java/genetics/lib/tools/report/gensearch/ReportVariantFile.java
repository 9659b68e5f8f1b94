/*
 * Sorts the collected variants and writes them to a file. VCF output is chosen when the file name
 * ends in .vcf in any letter case, and the Gensearch variant format is used otherwise. The VCF
 * path takes species, reference version and scanner options from the Reporter base.
 */
package genetics.lib.tools.report.gensearch;

import genetics.lib.data.variants.VariantStored;
import genetics.lib.data.variants.gensearch.GensearchVariantsWriter;
import genetics.lib.data.variants.vcf.VCFWriter;
import genetics.lib.tools.Utils;
import genetics.lib.tools.report.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReportVariantFile extends Reporter {

    private final File output;
    private ArrayList<VariantStored> entries = new ArrayList<VariantStored>();

    public ReportVariantFile( final File output ) {
        this.output = output;     
               
    }

    @Override
    public void submit() {
        // Sorts the stored list in place, first by chromosome name as text and then by position;
        // text order puts "10" before "2".
        Collections.sort(entries, new Comparator<VariantStored>() {
        @Override
        public int compare(VariantStored o1, VariantStored o2) {
            if (o1.getChromosomeName().equals(o2.getChromosomeName()))
                return o1.getPosition() - o2.getPosition();
            else
                return o1.getChromosomeName().compareTo(o2.getChromosomeName());
            }
        });

        if (output.getName().toLowerCase().endsWith(".vcf")) {
            try {
                // getReferenceVersion supplies the species default when no version was set.
                VCFWriter writer = new VCFWriter(output, getSpecies(), getReferenceVersion(), getVariantScannerOptions(), new String[] {""});
                for (VariantStored variant : entries) {
                    writer.write(variant.getChromosomeName(), variant);
                }

                writer.close();
            } catch (IOException e) {
                Utils.logException(e);
            }
        } else
            try {
                GensearchVariantsWriter writer = new GensearchVariantsWriter(output);
                for (VariantStored variant : entries) {
                    // The Gensearch writer receives an empty chromosome argument for every
                    // variant.
                    writer.write("", variant);
                }

                writer.close();
            } catch (IOException e) {
                Utils.logException(e);
            }

    }

    @Override
    public void addEntry(VariantStored entry) {
        entries.add(entry);
    }

    @Override
    public void clearEntries() {
        entries.clear();
    }

}
