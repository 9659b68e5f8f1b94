/*
 * Computes a local alignment between slices of two byte arrays. getScoreMatrix scores
 * reference[refStart, refStart+refLength) against sequence[sequenceStart,
 * sequenceStart+sequenceLength), keeps every cell at 0 or above, and records the highest-scoring
 * cell. backtrack walks back from that cell until it reaches a zero cell, or from the bottom-right
 * cell when align is called with fixRight. Sequence positions outside the aligned part become S
 * letters, and the walk counts indels and steps that are not matches. The returned refStart is an
 * offset within the reference slice.
 */
package genetics.lib.algos.alignment;

public class SmithWaterman {
    /**
     * A match scores +3, a mismatch -3, and each gap step costs 5.
     */
    private final static int MATCH_SCORE = 3;
    private final static int MISMATCH_SCORE = -3;
    private final static int INSERT_COST = 5;

    /**
     * Row 0 and column 0 keep Java's default 0, so an alignment may begin at any position of
     * either slice.
     */
    private static MatrixContainer getScoreMatrix(byte[] reference, int refStart, int refLength, byte[] sequence, int sequenceStart, int sequenceLength) {
        int[][] scoreMatrix = new int[refLength + 1][sequenceLength + 1];

        int bestScore = 0;
        int bestX = 0;
        int bestY = 0;
        for (int y = 1; y < scoreMatrix[0].length; y++) {
            for (int x = 1; x < scoreMatrix.length; x++) {
                // The next step floors the score at 0, so no cell is negative and a poor stretch
                // restarts the alignment instead of dragging it down.
                int score = 0;

                // left for deletion
                score = Math.max(0, scoreMatrix[x-1][y] - INSERT_COST);
                // top for insertion
                score = Math.max(score, scoreMatrix[x][y-1] - INSERT_COST);
                // evaluate if there is a match
                boolean match = reference[refStart+x-1] == sequence[sequenceStart+y-1];
                // diag for match/missmatch
                score = Math.max(score, scoreMatrix[x-1][y-1] + (match ? MATCH_SCORE : MISMATCH_SCORE));

                // populate him in-place
                scoreMatrix[x][y] = score;
                // With >=, a tie goes to the cell visited later. The outer loop runs over y, so
                // among equal scores the largest y wins, and for the same y the largest x.
                if (score >= bestScore) {
                    bestScore = score;
                    bestX = x;
                    bestY = y;
                }
            }
        }

        MatrixContainer container = new MatrixContainer();
        container.bestX = bestX;
        container.bestY = bestY;
        container.matrix = scoreMatrix;

        return container;
    }

    /**
     * Traces the alignment back from the best score position.
     *
     * @param container matrix, best score coordinates
     */
    private static SimpleAlignment backtrack(MatrixContainer container, byte[] reference, int refStart, byte[] sequence, int sequenceStart, int leftSkip, int rightSkip) {
        int[][] matrix = container.matrix;
        int x = container.bestX;
        int y = container.bestY;

        int mismatches = 0;
        int indels = 0;
        int skippedLeft = 0;
        int skippedRight = 0;
        // The number of columns minus 1, which is the length of the sequence slice.
        int sequenceLength = matrix[0].length-1;

        StringBuilder cigar = new StringBuilder();
        //add end to cigar
        for (int i = 0; i < matrix[0].length-y-1; i++) {
            cigar.append('S');
            skippedRight++;
        }
        // A positive cell always has x and y of at least 1, because row 0 and column 0 are 0, so
        // the neighbour lookups stay in range. If the start cell is 0, which fixRight can cause,
        // no letters are aligned.
        while (matrix[x][y] > 0) {
            int up = matrix[x][y-1];
            int upLeft = matrix[x-1][y-1];
            int score = matrix[x][y];

            boolean correct = reference[refStart+x-1] == sequence[sequenceStart+y-1];

            boolean match = false;
            // diag is correct
            if (score - (correct ? MATCH_SCORE : MISMATCH_SCORE) == upLeft) {
                x--;
                y--;

                if (correct) {
                    cigar.append('M');
                    match = true;
                } else {
                    cigar.append('X');
                }
                // up is correct
            } else if (score + INSERT_COST == up) {
                y--;
                cigar.append('I');
                indels++;
                // otherwise must be left
            } else {
                x--;
                cigar.append('D');
                indels++;
            }

            // Evaluate mismatches not skipped regions
            if (!match && y-1 > leftSkip && y-1 <= sequenceLength-rightSkip) {
                mismatches++;
            }
        }

        //finish cigar
        for (int i = 0; i < y; i++) {
            cigar.append('S');
            skippedLeft++;
        }

        SimpleAlignment alignment = new SimpleAlignment();
        alignment.cigar = cigar.reverse().toString();
        // x is the number of reference slice bytes before the first aligned one, not an absolute
        // array index.
        alignment.refStart = x;
        alignment.misMatches = mismatches;
        alignment.indels = indels;
        alignment.skippedLeft = skippedLeft;
        alignment.skippedRight = skippedRight;
        return alignment;
    }

    public static SimpleAlignment align(byte[] referenceArray, int refStart, int refLength, byte[] sequenceArray, int sequenceStart, int sequenceLength, boolean fixRight, int skipDistance) {
        MatrixContainer container = getScoreMatrix(referenceArray, refStart, refLength, sequenceArray, sequenceStart, sequenceLength);

        int leftSkip = skipDistance;
        int rightSkip = skipDistance;

        // The best cell is replaced by the bottom-right one, so the alignment must reach the end
        // of both slices. rightSkip becomes 0 so no right-hand window is left out of the mismatch
        // count.
        if (fixRight) {
            container.bestX = refLength;
            container.bestY = sequenceLength;
            rightSkip = 0;
        }

        return backtrack(container, referenceArray, refStart, sequenceArray, sequenceStart, leftSkip, rightSkip);
    }
}
