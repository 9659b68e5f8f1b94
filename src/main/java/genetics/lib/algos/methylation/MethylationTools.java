/*
 * Computes per-read methylation calls by comparing one aligned read with the reference span it
 * maps to, and returns the counts in a MethylationInfoBean whose methods turn them into ratios.
 * Both sequences are reverse-complemented for reverse reads, or for reads of unknown mode when the
 * caller passes reverse, so CpG sites are always tested as C followed by G.
 */
package genetics.lib.algos.methylation;

import genetics.lib.data.alignments.AlignedRead;
import genetics.lib.data.reference.Reference;
import genetics.lib.tools.Utils;

public class MethylationTools {

    public static class MethylationInfoBean {
        public int methylated;
        public int CpGPlaces;
        public int nonCpGRefC;
        public int nonCpGMethylated;

        public double getMethylationPercentage() {
            double percentage = 0.0f;
            if (CpGPlaces > 0) {
                percentage = ((double) methylated) / ((double) CpGPlaces);
            }
            return percentage;
        }

        /**
         * Share of non-CpG reference Cs that the read shows as C; like the CpG ratio, it returns 0
         * when the denominator is 0.
         */
        public double getWrongMethylationPercentage() {
            double percentage = 0.0f;
            if (nonCpGRefC > 0) {
                percentage = ((double) nonCpGMethylated) / ((double) nonCpGRefC);
            }
            return percentage;
        }
    }

    public static MethylationInfoBean getMethylationStatus(Reference reference, AlignedRead read, boolean reverse) {
        // The reference span runs from the mapped start to the mapped stop inclusive, so its
        // length can match the aligned read sequence.
        String refSequence = reference.getRandomSequence(read.getMappedStart(), read.getMappedStop() + 1);
        String readSequence = new String(read.getAlignedSequenceArray());
        if ((read.getBisulfiteMode() == AlignedRead.BisulfiteMode.Reverse)
                || ((read.getBisulfiteMode() == AlignedRead.BisulfiteMode.Unknown) && (reverse))) {
            refSequence = Utils.reverseComplement(refSequence);
            readSequence = Utils.reverseComplement(readSequence);
        }

        int CpGPlaces = 0;
        int methylated = 0;
        int nonCpG = 0;
        int refNonCpgC = 0;
        // Counts are made only when both lengths agree; otherwise a message is printed and all
        // counts stay 0.
        if (refSequence.length() == readSequence.length()) {
            // The loop stops one base before the end because each step also looks at the next
            // base.
            for (int i = 0; i < refSequence.length() - 1; i++) {
                boolean refC = (refSequence.charAt(i) == 'C');
                boolean CpGReference = (refC) && (refSequence.charAt(i + 1) == 'G');
                // A site also counts as CpG when the reference C is followed by G in the read,
                // e.g. reference CA with read CG. Such a C is still counted among the non-CpG
                // reference Cs.
                boolean CpGRead = (CpGReference) || ((refC) && (readSequence.charAt(i + 1) == 'G'));
                if ((refC) && (!CpGReference)) {
                    refNonCpgC++;
                }
                if ((CpGReference) || (CpGRead)) {
                    CpGPlaces++;

                    if (readSequence.charAt(i) == 'C') {
                        methylated++;
                    }
                } else if ((refC) && (readSequence.charAt(i) == 'C')) {
                    nonCpG++;
                }
            }
        } else {
            System.out.println("ref length not equal read length " + refSequence.length() + " " + readSequence.length());
        }
        MethylationInfoBean status = new MethylationInfoBean();
        status.CpGPlaces = CpGPlaces;
        status.methylated = methylated;
        status.nonCpGMethylated = nonCpG;
        status.nonCpGRefC = refNonCpgC;
        return status;
    }
}
