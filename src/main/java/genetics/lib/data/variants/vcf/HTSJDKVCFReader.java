/*
 * Adapts htsjdk's VCF reader to the variant stream. Each record is expanded into one
 * VariantGensearch per allele, and these are buffered so next hands them out one at a time.
 */
package genetics.lib.data.variants.vcf;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.resources.variants.data.VariantGensearch;

import htsjdk.samtools.util.CloseableIterator;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HTSJDKVCFReader implements VariantReader {

    private final VCFFileReader reader;
    private final CloseableIterator<VariantContext> iterator;
    private  List<VariantGensearch> next = new ArrayList<>();
    public HTSJDKVCFReader(File source) {
        // false means no index file is required to open the VCF.
        reader = new VCFFileReader(source, false);
        iterator = reader.iterator();
        next = readVariant();
    }

    private List<VariantGensearch> readVariant() {
        List<VariantGensearch> next = new ArrayList<>();
        if (iterator.hasNext()) {
            VariantContext original  = iterator.next();

            // getAlleles includes the reference allele, so each record yields one entry whose
            // reality equals its reference, plus one for each alternate allele.
            for (Allele allele:original.getAlleles()) {
                VariantGensearch variant = new VariantGensearch(original.getStart());
                variant.setID(original.getID());
                variant.setReference(original.getReference().getBaseString());
                variant.setReality(allele.getBaseString());
                next.add(variant);
            }
        }
        return next;
    }

    @Override
    public VariantGensearch next() {
        VariantGensearch temp = next.get(0);
        next.remove(0);
        // Refilling as soon as the buffer drains keeps hasNext accurate; calling next on an empty
        // buffer throws from get(0).
        if (next.size() == 0) next = readVariant();
        return temp;
    }

    @Override
    public boolean hasNext() {
        return next.size() != 0;
    }

    @Override
    public void close() throws IOException {
        iterator.close();
        reader.close();
    }

    @Override
    public double getProgress() {
        // Always 0, since no position in the file is tracked.
        return 0;
    }
}
