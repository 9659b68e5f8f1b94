/*
 * Tallies one alignment column: per base type and per strand it keeps a read count and a summed
 * quality, plus running coverage and maps of insertion strings and deletion lengths. Callers add
 * bases, qualities, insertions and deletions, then query counts, coverage and consensus calls. A
 * write with DIRECTION_BOTH goes into the forward arrays, while a read with DIRECTION_BOTH sums
 * forward and reverse, so both-strand totals come out right whichever direction was written. The
 * BASE_ constants index the arrays, and insertion counts are left out of coverage.
 */
package genetics.lib.data.alignments;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Quality {
    public static final int DIRECTION_BOTH = 0;
    public static final int DIRECTION_FORWARD = 1;
    public static final int DIRECTION_REVERSE = 2;

    public static final int BASE_A = 0; // A Adenine
    public static final int BASE_C = 1; // C Cytosine
    public static final int BASE_T = 2; // T Thymine
    public static final int BASE_G = 3; // G Guanine

    public static final int BASE_D = 4; // - Deletion

    public static final int BASE_N = 5; // N Unknown base
    public static final int BASE_I = 6; // Insertion

    /**
     * Array size covering every index from BASE_A (0) to BASE_I (6).
     */
    private static final int BASE_TYPES = 7;

    private final int[] basesForward;
    private final int[] basesBackward;
    private final double[] qualityForward;
    private final double[] qualityBackward;

    /**
     * Per-key tally of an insertion string or deletion length: summed quality, plus event counts
     * on each strand.
     */
    public class Feature {
        public double quality;
        public int backward;
        public int forward;
    }

    /**
     * These start as the shared immutable empty map and are swapped for a HashMap on the first
     * add.
     */
    private Map<String, Feature> inserts = Collections.emptyMap();
    private Map<Integer, Feature> deletions = Collections.emptyMap();

    /**
     * Running totals kept in step with the base counts, excluding BASE_I, so getCoverage does no
     * summing.
     */
    private int coverageForward;
    private int coverageBackward;

    public Quality() {
        basesForward = new int[BASE_TYPES];
        basesBackward = new int[BASE_TYPES];
        qualityForward = new double[BASE_TYPES];
        qualityBackward = new double[BASE_TYPES];
    }

    /**
     * Overwrites the stored sum, unlike addToQuality and addOneBase, which accumulate.
     */
    public void setQuality(double quality, int baseType, int direction) {
        if (direction == DIRECTION_BOTH || direction == DIRECTION_FORWARD) {
            qualityForward[baseType] = quality;
        } else {
            qualityBackward[baseType] = quality;
        }
    }

    public int getBase(int base, int direction) {
        if (direction == DIRECTION_BOTH) {
            return basesForward[base] + basesBackward[base];
        }

        if (direction == DIRECTION_FORWARD) {
            return basesForward[base];
        } else {
            return basesBackward[base];
        }
    }

    public void addToBase(int base, int direction, int bases) {
        if (direction == DIRECTION_BOTH || direction == DIRECTION_FORWARD) {
            basesForward[base] += bases;

            // Insertions lie between aligned bases, so they do not add depth; A, C, T, G, deletion
            // and N all count toward coverage.
            if (base < BASE_I)
                coverageForward += bases;
        } else {
            basesBackward[base] += bases;

            if (base < BASE_I)
                coverageBackward += bases;
        }
    }

    public void addToQuality(int base, int direction, double quality) {
        if (direction == DIRECTION_BOTH || direction == DIRECTION_FORWARD) {
            qualityForward[base] += quality;
        } else {
            qualityBackward[base] += quality;
        }
    }

    public void addOneBase(int base, int direction, double quality) {
        if (direction == DIRECTION_BOTH || direction == DIRECTION_FORWARD) {
            basesForward[base] += 1;
            if (base < BASE_I)
                coverageForward++;
            qualityForward[base] += quality;
        } else {
            basesBackward[base] += 1;
            if (base < BASE_I)
                coverageBackward++;
            qualityBackward[base] += quality;
        }
    }

    public double getQuality(int base, int direction) {
        if (direction == DIRECTION_BOTH) {
            return qualityForward[base] + qualityBackward[base];
        } else if (direction == DIRECTION_FORWARD) {
            return qualityForward[base];
        } else {
            return qualityBackward[base];
        }
    }

    public int getCoverage(int direction) {
        if (direction == DIRECTION_BOTH) {
            return coverageForward + coverageBackward;
        } else if (direction == DIRECTION_FORWARD) {
            return coverageForward;
        } else {
            return coverageBackward;
        }
    }

    public String getBestQualityBase() {
        return getBestQualityBase(DIRECTION_BOTH);
    }

    public String getBestQualityBase(int direction) {
        // A column with no coverage is shown as a blank.
        if (getCoverage(direction) == 0) {
            return " ";
        }

        int bestIndex = bestQualityType(direction);

        switch (bestIndex) {
            case BASE_A:
                return "A";
            case BASE_C:
                return "C";
            case BASE_T:
                return "T";
            case BASE_G:
                return "G";
            case BASE_D:
                return "-";
            // Reached only when no base type has a positive summed quality. A zero A quality gives
            // a blank; otherwise control falls through to the default N, as it also does when
            // BASE_N or BASE_I wins.
            case -1:
                if (getQuality(BASE_A, direction) == 0) {
                    return " ";
                }
            default:
                return "N";
        }
    }

    public double getBestQuality(int direction) {
        // Returns the summed quality of the highest-quality type, or 0 when no type is positive.
        int bestIndex = bestQualityType(direction);
        if (bestIndex == -1) {
            return 0;
        }
        return getQuality(bestIndex, direction);
    }

    public char getBestCoveredBase() {
        return getBestCoveredBase(Quality.DIRECTION_BOTH);
    }

    public void addInsert(String insert, double quality, boolean forward) {
        if (insert.isEmpty()) {
            return;
        }

        // The empty map from Collections rejects put, so a mutable map must replace it before the
        // first write.
        if (inserts.size() == 0) {
            inserts = new HashMap<>();
        }

        Feature value = inserts.get(insert);
        if (value == null) {
            value = new Feature();
        }

        if (forward) {
            value.forward++;
        } else {
            value.backward++;
        }
        value.quality += quality;

        // The put is what stores a newly created Feature; an existing one is updated in place.
        inserts.put(insert, value);
    }

    public void addDeletion(int length, double quality, boolean forward) {
        if (length == 0) {
            return;
        }

        if (deletions.size() == 0) {
            deletions = new HashMap<>();
        }

        Feature value = deletions.get(length);
        if (value == null) {
            value = new Feature();
        }

        if (forward) {
            value.forward++;
        } else {
            value.backward++;
        }
        value.quality += quality;

        deletions.put(length, value);
    }

    public Map<String, Feature> getInserts() {
        return inserts;
    }

    public Map<Integer, Feature> getDeletions() {
        return deletions;
    }

    /**
     * Counts deletion events of at least minLength on the chosen strand; a direction other than
     * the three constants adds nothing.
     */
    public int getDeletions(int minLength, int direction) {
        int total = 0;
        for (Integer key : deletions.keySet()) {
            Feature insert = deletions.get(key);

            if (key < minLength) {
                continue;
            }

            if (direction == DIRECTION_BOTH) {
                total += insert.forward + insert.backward;
            } else if (direction == DIRECTION_FORWARD) {
                total += insert.forward;
            } else if (direction == DIRECTION_REVERSE) {
                total += insert.backward;
            }
        }

        return total;
    }

    /**
     * Total insertion events over both strands, whatever the inserted string.
     */
    public int getInsertCount() {
        int total = 0;
        for (String key : inserts.keySet()) {
            Feature insert = inserts.get(key);
            total += insert.forward + insert.backward;
        }

        return total;
    }

    /**
     * A deletion wins only when it strictly outnumbers A, C, T, G and N, and N must strictly beat
     * the four bases. Then a single base with a strict majority is returned, a four-way tie gives
     * N, and two- or three-way ties give the matching IUPAC ambiguity code.
     */
    public char getBestCoveredBase(int direction) {
        if (getCoverage(direction) == 0) {
            return ' ';
        }

        if (getBase(BASE_D, direction) > getBase(BASE_A, direction)
                && getBase(BASE_D, direction) > getBase(BASE_C, direction)
                && getBase(BASE_D, direction) > getBase(BASE_T, direction)
                && getBase(BASE_D, direction) > getBase(BASE_G, direction)
                && getBase(BASE_D, direction) > getBase(BASE_N, direction)) {
            return '-';
        } else if (getBase(BASE_N, direction) > getBase(BASE_A, direction)
                && getBase(BASE_N, direction) > getBase(BASE_C, direction)
                && getBase(BASE_N, direction) > getBase(BASE_T, direction)
                && getBase(BASE_N, direction) > getBase(BASE_G, direction)) {
            return 'N';
        } else if (getBase(BASE_A, direction) > getBase(BASE_C, direction)
                && getBase(BASE_A, direction) > getBase(BASE_T, direction)
                && getBase(BASE_A, direction) > getBase(BASE_G, direction)) {
            return 'A';
        } else if (getBase(BASE_C, direction) > getBase(BASE_A, direction)
                && getBase(BASE_C, direction) > getBase(BASE_T, direction)
                && getBase(BASE_C, direction) > getBase(BASE_G, direction)) {
            return 'C';
        } else if (getBase(BASE_G, direction) > getBase(BASE_A, direction)
                && getBase(BASE_G, direction) > getBase(BASE_T, direction)
                && getBase(BASE_G, direction) > getBase(BASE_C, direction)) {
            return 'G';
        } else if (getBase(BASE_T, direction) > getBase(BASE_A, direction)
                && getBase(BASE_T, direction) > getBase(BASE_C, direction)
                && getBase(BASE_T, direction) > getBase(BASE_G, direction)) {
            return 'T';
        } else if (getBase(BASE_A, direction) == getBase(BASE_C, direction)
                && getBase(BASE_C, direction) == getBase(BASE_G, direction)
                && getBase(BASE_G, direction) == getBase(BASE_T, direction)) {
            return 'N';
        } else if (getBase(BASE_G, direction) == getBase(BASE_A, direction)
                && getBase(BASE_G, direction) > getBase(BASE_C, direction)
                && getBase(BASE_G, direction) > getBase(BASE_T, direction)) {
            // For example, A=5, G=5, C=2, T=1 fails every earlier test, since neither A nor G
            // beats the other, and lands here as R.
            return 'R';
        } else if (getBase(BASE_T, direction) == getBase(BASE_C, direction)
                && getBase(BASE_T, direction) > getBase(BASE_A, direction)
                && getBase(BASE_T, direction) > getBase(BASE_G, direction)) {
            return 'Y';
        } else if (getBase(BASE_G, direction) == getBase(BASE_T, direction)
                && getBase(BASE_T, direction) > getBase(BASE_A, direction)
                && getBase(BASE_T, direction) > getBase(BASE_C, direction)) {
            return 'K';
        } else if (getBase(BASE_A, direction) == getBase(BASE_C, direction)
                && getBase(BASE_C, direction) > getBase(BASE_T, direction)
                && getBase(BASE_C, direction) > getBase(BASE_G, direction)) {
            return 'M';
        } else if (getBase(BASE_G, direction) == getBase(BASE_C, direction)
                && getBase(BASE_C, direction) > getBase(BASE_T, direction)
                && getBase(BASE_C, direction) > getBase(BASE_A, direction)) {
            return 'S';
        } else if (getBase(BASE_A, direction) == getBase(BASE_T, direction)
                && getBase(BASE_T, direction) > getBase(BASE_C, direction)
                && getBase(BASE_T, direction) > getBase(BASE_G, direction)) {
            return 'W';
        } else if (getBase(BASE_G, direction) == getBase(BASE_T, direction)
                && getBase(BASE_T, direction) == getBase(BASE_C, direction)) {
            return 'B';
        } else if (getBase(BASE_G, direction) == getBase(BASE_A, direction)
                && getBase(BASE_A, direction) == getBase(BASE_T, direction)) {
            return 'D';
        } else if (getBase(BASE_A, direction) == getBase(BASE_C, direction)
                && getBase(BASE_C, direction) == getBase(BASE_T, direction)) {
            return 'H';
        } else if (getBase(BASE_G, direction) == getBase(BASE_C, direction)
                && getBase(BASE_C, direction) == getBase(BASE_A, direction)) {
            return 'V';
        }

        // Any tie pattern not matched above is called N.
        return 'N';
    }

    public int getBestCoverage(int direction) {
        // Starting at 0 means a column with all counts zero reports 0. Unlike getBestCoveredBase,
        // deletions, N and insertions all compete here.
        int best = 0;
        int bestIndex = -1;

        for (int loop = 0; loop < BASE_TYPES; loop++) {
            if (getBase(loop, direction) > best) {
                best = getBase(loop, direction);
                bestIndex = loop;
            }
        }

        if (bestIndex == -1) {
            return 0;
        }

        return getBase(bestIndex, direction);
    }

    /**
     * Returns -1 when no type has a positive summed quality. On equal sums the lower index wins,
     * because only strictly greater values replace the best.
     */
    private int bestQualityType(int direction) {
        double best = 0;
        int bestIndex = -1;

        for (int loop = 0; loop < BASE_TYPES; loop++) {
            if (getQuality(loop, direction) > best) {
                best = getQuality(loop, direction);
                bestIndex = loop;
            }
        }

        return bestIndex;
    }

    public double getTotalQuality() {
        double totalQ = 0;

        // Indices 0..5 cover A, C, T, G, deletion and N, so insertion quality is left out of the
        // total.
        for (int i = 0; i < 6; i++) {
            totalQ += qualityForward[i] + qualityBackward[i];
        }

        return totalQ;
    }

    public boolean hasInsert(int direction) {
        // True when insertion reads are more than a third of coverage. For example, coverage 9
        // with 4 insertions gives 9 < 12, so true; with 3 insertions it gives 9 < 9, so false.
        return getCoverage(direction) < 3 * getBase(Quality.BASE_I, direction);
    }
}
