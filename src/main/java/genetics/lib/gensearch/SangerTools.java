/*
 * Opens outside views for a genomic position. One is a local chromatogram viewer given 25
 * reference bases on each side. The other is the Primer3Plus web form, given a longer excerpt
 * whose target region is marked with square brackets.
 */
package genetics.lib.gensearch;

import genetics.lib.data.reference.Reference;
import genetics.lib.gensearch.sanger.DNAViewer;
import genetics.lib.gui.SwingTools;
import genetics.lib.tools.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SangerTools {

    private static final int MARGIN = 25;
    private static final int MARGIN_PRIMER = 250;
    private static final int MARGIN_TARGET = 100;

    public static void openSanger(String file, int position, Reference ref) {
        String reference = ref.getRandomSequence(position - MARGIN, position + MARGIN);
        Utils.info("Open sanger with ref " + reference);
        new DNAViewer(file, reference);
    }

    /**
     * Opens all the primers for a certain reference and position
     *
     * @param ref
     * @param position
     */
    public static void openPrimers(Reference ref, int position) {
        // The excerpt spans 250 bases on each side of the position, clipped at 0 and at the
        // reference end; the reference is closed after reading, so it cannot be reused afterwards.
        int start = Math.max(0, position - MARGIN_PRIMER);
        int stop = Math.min(ref.getStart() + ref.getLength(), position + MARGIN_PRIMER);
        String reference = ref.getRandomSequence(start, stop);
        ref.close();

        String encoded = createPrimer3Target(reference, position, MARGIN_PRIMER, MARGIN_TARGET);
        try {
            // The template goes into a query parameter, so the bracketed sequence is URL-encoded
            // as UTF-8.
            encoded = URLEncoder.encode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Utils.logException(e);
        }
        String searchUrl = "http://primer3plus.com/cgi-bin/dev/primer3plus.cgi?SEQUENCE_TEMPLATE=" + encoded;

        SwingTools.openBrowser(searchUrl);
    }

    public static String createPrimer3Target(String ref, int position, int primerMargin, int targetMargin) {
        StringBuilder reference = new StringBuilder(ref);
        // to be placed at a position that is not in the margin at the start !
        int realRefPos = Math.min(position, primerMargin);
        // realRefPos is the position's index in the excerpt, which starts primerMargin bases
        // earlier unless clipped at zero. E.g. position 1000 with margins 250 and 100 gives index
        // 250 and '[' at 150. After the shift by one, ']' goes at 352, leaving 100 bases on each
        // side of the position.
        int startTarget = Math.max(0, realRefPos - targetMargin);
        if (startTarget >= 0) {
            reference.insert(startTarget, "[");
            realRefPos++;
        }
        int endTarget = Math.min(reference.length(), realRefPos + targetMargin + 1); // + 1, because 1 has been inserted before
        if (endTarget <= reference.length()) {
            reference.insert(endTarget, "]");
        }
        return reference.toString();
    }
}
