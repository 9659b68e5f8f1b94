/*
 * Checks variants from a file against the reads of each reference alignment. analyze first loads
 * the file once per chromosome of the first alignment's species and genome version. Then, for each
 * alignment, it opens the reference sequence and the BAM, takes the variants on that alignment's
 * chromosome, and keeps the ones checkVariant could measure. Progress and completion go to the
 * listener, and getVariants exposes the collected result list.
 */
package genetics.apps.framework.gui.tools.variants.verifier;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.alignments.Quality;
import genetics.lib.data.alignments.bam.SequenceBAM;
import genetics.lib.data.alignments.filters.Filter;
import genetics.lib.data.alignments.filters.FilterQualityMinimum;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.variants.Variants;
import genetics.lib.interfaces.ProgressListener;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.Utils;
import genetics.lib.tools.variants.VariantTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.UnsupportedDataTypeException;

public class Verifier {
    private final List<ReferenceAlignment> alignments;
    private final File source;
    /**
     * Collects only measured variants. Variant objects are shared through the per-chromosome map,
     * so when two alignments have the same chromosome, the later one overwrites the counts,
     * appends a second checked alignment, and adds the same object to this list again.
     */
    private final List<VerifiedVariant> result;
    private final ProgressListener<Verifier> listener;

    public Verifier(List<ReferenceAlignment> alignments, File source, ProgressListener<Verifier> listener) {
        this.alignments = alignments;
        this.source = source;
        this.listener = listener;
        result = new ArrayList<>();
    }

    public void analyze() throws IOException {
        Map<Chromosome, List<VerifiedVariant>> variants = loadGensearchVariants(source);
        // Reporting 0 before the loop lets the dialog show its progress bar while the first
        // alignment is processed.
        listener.progressChanged(this, 0);
        int index = 0;
        for (ReferenceAlignment alignment : alignments) {
            FastaRandomAccess fasta = new FastaRandomAccess(alignment.getReferenceOffset());
            fasta.setup(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getReferenceGene());
            SequenceBAM bam = new SequenceBAM(alignment.getRawAlignment().getAlignmentFile(), null,
                    alignment.getReferenceChromosomeName(), alignment.getReferenceGene(), alignment.getReferenceOffset());
            // Reads below quality 1 are filtered out, so they count towards neither coverage nor
            // supporting reads.
            bam.setFilters(new Filter[]{new FilterQualityMinimum(1)});
            // Relies on the map holding a list for the alignment's chromosome;
            // loadGensearchVariants fills every index of the species, using an empty list when a
            // load fails.
            List<VerifiedVariant> chrVariants = variants.get(alignment.getReferenceChromosome());
            for (VerifiedVariant var : chrVariants) {
                if (checkVariant(alignment, fasta, bam, var)) {
                    result.add(var);
                }
            }
            bam.close();
            fasta.close();
            // The pre-increment counts the finished alignment, so 4 alignments report 25, 50, 75
            // and 100.
            listener.progressChanged(this, (int) (((double)++index / alignments.size()) * 100));
        }
        // Called only after every alignment has been processed. An IOException raised earlier
        // leaves the method before this call.
        listener.jobFinished(this);
    }

    private boolean checkVariant(ReferenceAlignment alignment, FastaRandomAccess fasta, SequenceBAM bam, VerifiedVariant variant) {
        // Returns true only when counts were recorded; false means the variant is left out of the
        // result.
        VariantGensearch var = variant.getVariant();
        // Only single-base substitutions can be verified
        if (var.getReference().length() != var.getReality().length()
                || var.getReference().length() != 1
                || var.getReality().equals("-")
                || var.getReference().equals("-")) {
            return false;
        }
        // Reads the one-base window starting at the variant position and compares it with the
        // file's reference base; on a mismatch the variant is reported and skipped.
        String reference = fasta.getRandomSequence(var.getPosition(), var.getPosition() + 1);
        if (!reference.equals(var.getReference())) {
            System.out.println("Wrong reference " + reference + " " + var + " " + alignment.getName());
            return false;
        }
        bam.loadRegion(var.getPosition(), var.getPosition() + 1);
        List<Quality> quality = bam.getRegionQuality();
        // The region holds a single position, so index 0 gives the counts for the variant base.
        // The alternative base's count becomes the supporting reads and the total depth becomes
        // the coverage.
        Quality q = quality.get(0);
        int type = VariantTools.getBaseType(var.getReality().charAt(0));
        variant.setSupportingReads(q.getBase(type, 0));
        variant.setCoverage(q.getCoverage(0));
        variant.setChecked(alignment);
        return true;
    }

    /**
     * Reads the whole file for one chromosome with the given offset, and wraps each variant with
     * that chromosome attached.
     */
    private List<VerifiedVariant> loadVariants(File file, Chromosome chr, int offset) throws UnsupportedDataTypeException {
        Variants reader = Variants.createFromFile(file.getAbsolutePath(), chr, offset);
        reader.load();
        List<VerifiedVariant> variants = new ArrayList<>();
        for (VariantGensearch variant : reader.getAll()) {
            VerifiedVariant candidate = new VerifiedVariant();
            candidate.setVariant(variant);
            candidate.setChromosome(chr);
            variants.add(candidate);
        }
        reader.close();
        return variants;
    }

    /**
     * Species and version come from the first alignment, so an empty alignment list throws here.
     * Chromosome indexes 0 to getChromosomes() minus 1 are each loaded with a new read of the
     * file. A format the reader rejects is logged and stored as an empty list, so analyze still
     * finds an entry.
     */
    private Map<Chromosome, List<VerifiedVariant>> loadGensearchVariants(File file) {
        Chromosome chromosome = alignments.get(0).getReferenceChromosome();
        Species species = chromosome.getSpecies();
        int referenceVersion = chromosome.getVersion();
        Map<Chromosome, List<VerifiedVariant>> variants = new HashMap<>();
        for (int i = 0; i < species.getChromosomes(); i++) {
            Chromosome chr = new Chromosome(species, i, referenceVersion);
            try {
                variants.put(chr, loadVariants(file, chr, 0));
            } catch (UnsupportedDataTypeException e) {
                Utils.logException(e);
                variants.put(chr, new ArrayList<VerifiedVariant>());
            }
        }
        return variants;
    }

    private Map<String, List<VerifiedVariant>> getVariantList(File file, Chromosome chr, int offset) {
        return null;
    }

    /**
     * Returns the live result list itself, which the table model reads directly for every row.
     */
    public List<VerifiedVariant> getVariants() {
        return result;
    }
}
