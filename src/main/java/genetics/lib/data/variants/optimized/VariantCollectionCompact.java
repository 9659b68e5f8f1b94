/*
 * Builds an in-memory, per-chromosome index of rs-numbered variants from a variant file, then
 * copies those rs identifiers onto other variants that match by chromosome, position and both
 * alleles. The constructor fixes which chromosome ids are kept. load fills each list and sorts it
 * by position. annotate binary-searches the sorted lists, so load has to finish before annotate
 * finds anything.
 */
package genetics.lib.data.variants.optimized;

import genetics.lib.data.variants.VariantReader;
import genetics.lib.data.variants.VariantsReaderFactory;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariantCollectionCompact {

    /**
     * Maps a chromosome id to its variants. Only ids given to the constructor get a list, and each
     * list is sorted by position once load ends.
     */
    private Map<Integer, List<BasicVariant>> variants = new HashMap<>();
    private final Human human = new Human();
    private final File file;
    /**
     * Orders variants by ascending position. The sort in load and the binary search in annotate
     * rely on this same ordering.
     */
    private Comparator<BasicVariant> positionComparator = new Comparator<BasicVariant>() {
        @Override
        public int compare(BasicVariant arg0, BasicVariant arg1) {
            return arg0.getPosition() - arg1.getPosition();
        }
    };

    public VariantCollectionCompact(File file, List<Chromosome> chromosomes) {
        this.file = file;
        for (Chromosome chromosome : chromosomes) {
            variants.put(chromosome.getId(), new ArrayList<BasicVariant>());
        }
    }

    public void load(ProgressListener<VariantCollectionCompact> listener) throws IOException {

        VariantReader reader = VariantsReaderFactory.createReader(file);
        int progressCounter = 0;
        while (reader.hasNext()) {
            VariantGensearch variant = reader.next();

            String idString = variant.getID();
            // Only identifiers starting with rs are indexed. For "rs123;rs456" the prefix and
            // everything from the first semicolon are dropped, leaving 123. A non-numeric
            // remainder makes parseInt throw out of load.
            if (idString != null && idString.startsWith("rs")) {
                idString = idString.substring(2);
                int tempIndex = idString.indexOf(';');
                if (tempIndex >= 0)
                    idString = idString.substring(0, tempIndex);
                int id = Integer.parseInt(idString);
                DBSnpVariant temp = new DBSnpVariant(variant.getPosition(), id, variant.getReality().getBytes(), variant.getReference().getBytes());


                int chrId = human.getChromosomeId(variant.getChromosomeName());

                // Variants on chromosomes not registered in the constructor have no list and are
                // dropped.
                List<BasicVariant> list = variants.get(chrId);
                if (list != null) list.add(temp);

            }

            // Progress is reported on the first record and then on every thousandth one, as the
            // reader's fraction scaled to a percentage.
            if (listener != null)
                if ((progressCounter++ % 1000) == 0)
                    listener.progressChanged(this, (int) (reader.getProgress() * 100));
        }
        for (List<BasicVariant> list : variants.values()) {
            Collections.sort(list, positionComparator);
        }
        reader.close();
    }

    public void annotate(Chromosome chromosome, List<VariantGensearch> toAnnotate) {
        int chrId = chromosome.getId();
        for (int i = 0; i < toAnnotate.size(); i++) {
            VariantGensearch variant = toAnnotate.get(i);
            int tempId = chrId;
            // A chromosome id of -1 means each variant's list is chosen from its own chromosome
            // name.
            if (chrId == -1) tempId = human.getChromosomeId(variant.getChromosomeName());
            List<BasicVariant> list = variants.get(tempId);
            if (list == null) continue;

            // This probe carries only the position, which is all the comparator reads.
            BasicVariant temp = new DBSnpVariant(variant.getPosition(), 0, null, null);
            int variantIndex = Collections.binarySearch(list, temp, positionComparator);


            // binarySearch returns one of possibly several entries at the same position, so the
            // alleles of every entry at that position are compared.
            if (variantIndex >= 0) {
                while (variantIndex > 0 && list.get(variantIndex - 1).getPosition() == temp.getPosition())
                    variantIndex--;
                for (; variantIndex < list.size() && list.get(variantIndex).getPosition() == temp.getPosition(); variantIndex++) {

                    BasicVariant candidate = list.get(variantIndex);

                    // Only the first entry whose observed and reference alleles both match
                    // supplies the rs identifier. If no entry at the position matches, the
                    // variant's identifier is left untouched.
                    if (VariantTools.isEqual(variant.getReality(), new String(list.get(variantIndex).getObserved())) &&
                            (VariantTools.isEqual(variant.getReference(), new String(list.get(variantIndex).getReference())))) {
                        variant.setID(candidate.getId());
                        break;
                    }
                }
            }

        }
        System.out.println("**** DONE *****");
    }

    public boolean isPresent(VariantGensearch variant) {
        return false;
    }

}
