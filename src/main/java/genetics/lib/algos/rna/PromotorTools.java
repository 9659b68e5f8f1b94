/*
 * Cuts a window around a transcript's coding start out of a reference sequence and writes these
 * windows to FASTA. exportPromotor pairs each gene with the alignment at the same index and opens
 * that alignment's reference. It then calls the getPromotor chain, which goes from the gene to its
 * selected transcript and from there to the coordinate window. Reverse-strand windows are mirrored
 * and reverse complemented, so the result reads in transcript direction.
 */
package genetics.lib.algos.rna;

import genetics.apps.framework.data.internal.patients.ngs.ReferenceAlignment;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.reference.fasta.FastaRandomAccess;
import genetics.lib.data.reference.fasta.FastaWriter;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PromotorTools {
    private static int DOWNSTREAM_MARGIN = 2000; //downstream from CDS means basically upstream from gene start :)
    private static int UPSTREAM_MARGIN = 500; //upstream from CDS means downstream into coding region

    public static void exportPromotor(File output, List<ReferenceAlignment> alignments, List<Gene> genes) throws IOException {
        FastaWriter writer = new FastaWriter(output, true);

        // Genes and alignments are matched by index, so alignments must hold at least as many
        // entries as genes.
        for (int i = 0; i < genes.size(); i++) {
            Gene gene = genes.get(i);
            ReferenceAlignment alignment = alignments.get(i);

            FastaRandomAccess reference = new FastaRandomAccess(alignment.getReferenceOffset());
            reference.setup(alignment.getReference(), alignment.getReferenceChromosomeName(), alignment.getReferenceGene());

            String promotor = getPromotor(reference, gene);
            writer.addSequence(gene.getChromosome() + "_" + gene.getName() + " " + gene.getId(), promotor);
        }

        writer.close();
    }

    public static String getPromotor(FastaRandomAccess reference, Gene gene) {
        return getPromotor(reference, gene, DOWNSTREAM_MARGIN, UPSTREAM_MARGIN);
    }

    public static String getPromotor(FastaRandomAccess reference, Gene gene, int downstreamMargin, int upstreamMargin) {
        Transcript transcript = gene.getTranscript(gene.getSelectedTranscript());
        return getPromotor(reference, transcript, downstreamMargin, upstreamMargin);
    }

    public static String getPromotor(FastaRandomAccess reference, Transcript transcript, int downstreamMargin, int upstreamMargin) {
        int codingStart = getCodingStart(transcript);

        if (codingStart == -1) {
            codingStart = transcript.getStart();
            Utils.warning("Could not find coding start, fall back to transcript start for " + transcript.getName() + " " + transcript.getType());
        }

        // With a coding start of 10000 and the default margins, a forward transcript yields 8000
        // to 10500 and a reverse one 9500 to 12000, so the downstream margin lies on the 5' side
        // in both cases.
        int start = codingStart - downstreamMargin;
        int stop = codingStart + upstreamMargin;

        if (transcript.isReverse()) {
            start = codingStart - upstreamMargin;
            stop = codingStart + downstreamMargin;
        }

        String promotor = reference.getRandomSequence(start, stop);

        if (transcript.isReverse()) {
            return Utils.reverseComplement(promotor);
        } else {
            return promotor;
        }
    }

    /**
     * Forward transcripts are scanned from the first exon, and the method returns the coding start
     * of the first exon whose start differs from it. Reverse transcripts are scanned from the last
     * exon, and the method returns a coding stop chosen the same way. It returns -1 when no exon
     * qualifies, and the caller replaces that with the transcript start.
     */
    private static int getCodingStart(Transcript transcript) {
        if (transcript.isReverse()) {
            for (int i = transcript.getExons() - 1; i >= 0; i--) {
                Exon exon = transcript.getExon(i);
                if (exon.getStop() != exon.getCodingStop()) {
                    return exon.getCodingStop();
                }
            }
            return -1;
        } else {
            for (int i = 0; i < transcript.getExons(); i++) {
                Exon exon = transcript.getExon(i);
                if (exon.getStart() != exon.getCodingStart()) {
                    return exon.getCodingStart();
                }
            }
            return -1;
        }
    }
}
