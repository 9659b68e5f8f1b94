/*
 * Aligns a trace to a reference once, in the constructor, and keeps only a score and the two
 * printable rows; the getters and printAlignments just read these final fields. The constructor
 * passes both strings as ASCII bytes to the library aligner, then rebuilds the rows from its
 * result: padded heads, one column per cigar letter with a cursor in each string, then the
 * remaining tails.
 */
package genetics.lib.gensearch.sanger;

import genetics.lib.algos.alignment.SimpleAlignment;
import genetics.lib.tools.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Local alignment of a trace sequence against a reference, done by
 * {@link genetics.lib.algos.alignment.SmithWaterman}. The modified sequences are the two alignment rows: the
 * unaligned heads are kept and the shorter one is padded with leading spaces, gaps are '-', and the unaligned
 * tails follow.
 */
public class SmithWaterman {

    /** The weights of genetics.lib.algos.alignment.SmithWaterman, used to score its cigar. */
    private static final int MATCH_SCORE = 3;
    private static final int MISMATCH_SCORE = -3;
    private static final int INSERT_COST = 5;

    private final double score;
    private final String modifiedPatient;
    private final String modifiedReference;

    public SmithWaterman(String patientSeq, String reference) {
        SimpleAlignment alignment = genetics.lib.algos.alignment.SmithWaterman.align(Utils.stringToBytesASCII(reference), 0,
                reference.length(), Utils.stringToBytesASCII(patientSeq), 0, patientSeq.length(), false, 0);

        // p and r are cursors into the trace and the reference; they start after the unaligned
        // heads and only move forward as cigar letters consume characters.
        int p = alignment.skippedLeft;
        int r = alignment.refStart;
        // Padding the shorter head makes both aligned parts start at the same column: with p = 2
        // and r = 5, pad is 5, so the trace row gets 3 spaces plus 2 bases and the reference row
        // no spaces plus 5 bases.
        int pad = Math.max(p, r);
        StringBuilder patient = new StringBuilder(StringUtils.repeat(' ', pad - p)).append(patientSeq, 0, p);
        StringBuilder ref = new StringBuilder(StringUtils.repeat(' ', pad - r)).append(reference, 0, r);

        int total = 0;
        // Each letter is taken as one column; for example "MMXD" gives 3 + 3 - 3 - 5 = -2 and adds
        // four columns to each row.
        for (char op : alignment.cigar.toCharArray()) {
            switch (op) {
            case 'M':
            case 'X':
                total += op == 'M' ? MATCH_SCORE : MISMATCH_SCORE;
                patient.append(patientSeq.charAt(p++));
                ref.append(reference.charAt(r++));
                break;
            case 'I':
                total -= INSERT_COST;
                patient.append(patientSeq.charAt(p++));
                ref.append('-');
                break;
            case 'D':
                total -= INSERT_COST;
                patient.append('-');
                ref.append(reference.charAt(r++));
                break;
            default:
                // soft clips are the unaligned head and tail of the trace
            }
        }
        // Whatever the cigar did not consume is appended unaligned, so each row still holds its
        // whole input string in order.
        patient.append(patientSeq, p, patientSeq.length());
        ref.append(reference, r, reference.length());

        score = total;
        modifiedPatient = patient.toString();
        modifiedReference = ref.toString();
    }

    public double getAlignmentScore() {
        return score;
    }

    /**
     * Prints the two rows with a '|' under every identical base.
     */
    public void printAlignments() {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < Math.min(modifiedPatient.length(), modifiedReference.length()); i++) {
            char c = modifiedPatient.charAt(i);
            // Padding spaces and gap signs never get a mark, and only the common length is marked
            // because the tails can leave the rows uneven.
            marks.append(c != ' ' && c != '-' && c == modifiedReference.charAt(i) ? '|' : ' ');
        }
        System.out.println(modifiedPatient);
        System.out.println(marks);
        System.out.println(modifiedReference);
    }

    public String getModifiedPatientSequence() {
        return modifiedPatient;
    }

    public String getModifiedReferenceSequence() {
        return modifiedReference;
    }

}
