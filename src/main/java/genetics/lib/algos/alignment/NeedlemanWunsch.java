package genetics.lib.algos.alignment;

import genetics.lib.tools.Utils;

public class NeedlemanWunsch {
    private final static int MATCH_SCORE = 1;
    private final static int MISMATCH_COST = -1;
    /**
     * Subtracted rather than added, so each gap step lowers the score by 1, the same rate used for
     * the matrix borders.
     */
    private final static int INSERT_COST = 1;

    /**
     * Passes the matrix from the fill step to backtrack, together with the cell where the walk
     * starts.
     */
    private static class MatrixContainer {
        int[][] matrix;
        int bestX;
        int bestY;
    }

    /**
     * Row x stands for the first x reference bytes and column y for the first y sequence bytes, so
     * each cell holds the best score for aligning those two prefixes.
     */
    private static MatrixContainer getScoreMatrix(byte[] reference, byte[] sequence) {
        int[][] matrix = new int[reference.length +1][sequence.length +1];

        // Init matrix with deletions
        for (int x = 1; x < matrix.length; x++) {
            // Aligning x reference bytes against an empty sequence needs x deletions at -1 each.
            matrix[x][0] = -1 * x;
        }

        // Init matrix with insertion
        for (int y = 1; y < matrix[0].length; y++) {
            matrix[0][y] = -1 * y;
        }

        // Each cell takes the best of three earlier cells. For "A" against "A", cell [1][1] is
        // max(-1-1, -1-1, 0+1) = 1.
        for (int x = 1; x < matrix.length; x++) {
            for (int y = 1; y < matrix[0].length; y++) {
                // fill with deletion
                int score = matrix[x-1][y] - INSERT_COST;
                // insertion
                score = Math.max(score, matrix[x][y-1] - INSERT_COST);
                // evaluate if there is a match
                boolean match = reference[x-1] == sequence[y-1];
                // diag
                score = Math.max(score, matrix[x-1][y-1] + (match ? MATCH_SCORE : MISMATCH_COST));

                // set
                matrix[x][y] = score;
            }
        }

        MatrixContainer container = new MatrixContainer();
        // A global alignment must end after both inputs, so the walk starts in the last row and
        // column.
        container.bestX = matrix.length-1;
        container.bestY = matrix[0].length-1;
        container.matrix = matrix;

        return container;
    }

    private static SimpleAlignment backtrack(MatrixContainer container, byte[] reference, byte[] sequence) {
        int[][] matrix = container.matrix;
        int bestX = container.bestX;
        int bestY = container.bestY;

        StringBuilder cigar = new StringBuilder();
        // The walk stops at the origin cell, so both inputs are covered from their first position.
        while (bestX > 0 || bestY > 0) {
            // On the first row or column a missing neighbour is set to Integer.MIN_VALUE, so that
            // move can never match the score check.
            int up = bestY > 0 ? matrix[bestX][bestY-1] : Integer.MIN_VALUE;
            int upLeft = (bestX > 0 && bestY > 0) ? matrix[bestX-1][bestY-1] : Integer.MIN_VALUE;
            int score = matrix[bestX][bestY];

            boolean correct = bestX > 0 && bestY > 0 && reference[bestX-1] == sequence[bestY-1];

            // diag is correct
            if (score - (correct ? MATCH_SCORE : MISMATCH_COST) == upLeft) {
                bestX--;
                bestY--;

                if (correct) {
                    cigar.append('M');
                } else {
                    cigar.append('X');
                }
            // up is correct
            } else if (score + INSERT_COST == up) {
                bestY--;
                cigar.append('I');
            // otherwise must be left
            } else {
                cigar.append('D');
                bestX--;
            }
        }

        SimpleAlignment alignment = new SimpleAlignment();
        // Letters are collected from the end backwards, so reversing puts them in start-to-end
        // order.
        alignment.cigar = cigar.reverse().toString();
        return alignment;
    }

    public static SimpleAlignment align(String reference, String sequence) {
        byte[] referenceArray = Utils.stringToBytesASCII(reference);
        byte[] sequenceArray = Utils.stringToBytesASCII(sequence);

        MatrixContainer container = getScoreMatrix(referenceArray, sequenceArray);
        int[][] matrix = container.matrix;
        int bestX = container.bestX;
        int bestY = container.bestY;

        System.out.println("Best at " + bestX + "/" + bestY + " = " + matrix[bestX][bestY]);

        SimpleAlignment alignment = backtrack(container, referenceArray, sequenceArray);

        System.out.println(alignment.cigar);

        return alignment;
    }
}
