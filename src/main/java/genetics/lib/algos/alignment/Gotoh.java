/*
 * Scores a local alignment with affine gaps. createMatrix fills S, H and V over sequence rows and
 * reference columns, clamping each cell at zero and recording the best cell; align may move that
 * cell to the bottom-right corner, and backtrack walks back from it while S is positive. The walk
 * yields a CIGAR of S, I, D, M and X with mismatch and indel counts. Gap values are added to
 * scores, so they act as penalties only when negative.
 */
package genetics.lib.algos.alignment;

/**
 * Gotoh affine gap alignment. This class does not handle skipping on left or right edge.
 */
public class Gotoh extends GotohBase
{
  public Gotoh(int gapExtension, int gapStart, int matchScore) {
    super(gapExtension, gapStart, matchScore);
  }

  /**
   * Score of a gap of length l, e.g. start -5 and extension -1 give -8 for l = 3.
   */
  private int g(int l) {
    return GAP_START + l * GAP_EXTENSION;
  }

  private GotohMatrix createMatrix(byte[] reference, int refStart, int refLength, byte[] sequence, int sequenceStart,
      int sequenceLength) {
    int[][] S = new int[sequenceLength + 1][refLength + 1];
    int[][] V = new int[sequenceLength + 1][refLength + 1];
    int[][] H = new int[sequenceLength + 1][refLength + 1];
    int sUpLeft = 0;
    int sUp = 0;
    int sLeft = 0;
    int v = 0;
    int best = Integer.MIN_VALUE;
    int bestX = 0;
    int bestY = 0;

    byte referenceATpos;
    byte sequenceAtPos;
    int h;
    int score;
    // Row 0 and column 0 stay zero, so an alignment may begin at any cell.
    for (int y = 1; y < sequenceLength + 1; y++) {
      sUpLeft = 0;
      sLeft = 0;
      v = 0;
      sequenceAtPos = sequence[sequenceStart + y - 1];
      for (int x = 1; x < refLength + 1; x++) {
        // GET THE VALUES FOR H //
        sUp = S[y - 1][x];
        h = Math.max(0, Math.max(sUp + GAP_START, H[y - 1][x] + GAP_EXTENSION));
        H[y][x] = h;
        // GET THE VALUES FOR V //
        int vl = Math.max(0, Math.max(sLeft + GAP_START, (v + GAP_EXTENSION)));
        V[y][x] = v = vl;
        // GET THE VALUES FOR S //
        score = sUpLeft;
        referenceATpos = reference[refStart + x - 1];
        if (referenceATpos == sequenceAtPos)
          score += MATCH_SCORE;
        else
          score -= MATCH_SCORE;
        score = Math.max(score, h);
        score = Math.max(0, Math.max(score, v));
        // PUT ALL THE VALUES INTO THE S MATRIX //
        S[y][x] = score;
        // S[y-1][x] becomes the diagonal neighbour for the next column.
        sUpLeft = sUp;
        sLeft = score;
        // Find the best position.
        if (score >= best) {
          bestX = x;
          bestY = y;
          best = score;
        }
      }
    }

    GotohMatrix matrix = new GotohMatrix();
    matrix.S = S;
    matrix.H = H;
    matrix.V = V;
    matrix.bestX = bestX;
    matrix.bestY = bestY;
    return matrix;
  }

  /**
   * One builder is reused by every backtrack, so an instance must not align from two threads at
   * once.
   */
  private final StringBuilder cigar = new StringBuilder();

  private SimpleAlignment backtrack(GotohMatrix container, byte[] reference, int refStart, byte[] sequence,
      int sequenceStart, int leftSkip, int rightSkip) {
    int[][] S = container.S;
    int[][] H = container.H;
    int[][] V = container.V;
    int x = container.bestX;
    int y = container.bestY;
    int mismatches = 0;
    int indels = 0;
    int skippedLeft = 0;
    int skippedRight = 0;

    // Create the cigar string
    cigar.setLength(0);
    // Sequence bases after bestY become clips, e.g. length 10 and bestY 8 give two S; they come
    // first because the string is reversed at the end.
    for (int i = 0; i < S.length - y - 1; i++) {
      cigar.append('S');
      skippedRight++;
    }
    // The walk stops at the first zero cell, which the zero border guarantees.
    while (S[y][x] > 0) {
      int score = S[y][x];
      // A score reached diagonally with a mismatch penalty is never taken as a gap.
      boolean mismatch = score == S[y - 1][x - 1] - MATCH_SCORE;
      if (!mismatch && score == H[y][x]) {
        y--;
        cigar.append('I');
        indels++;
      } else if (!mismatch && score == V[y][x]) {
        x--;
        cigar.append('D');
        indels++;
      } else {
        if (reference[refStart + x - 1] == sequence[sequenceStart + y - 1]) {
          cigar.append('M');
        } else {
          cigar.append('X');
          mismatches++; // Each of the detected mismatches.
        }
        x--;
        y--;
      }
    }
    // The y sequence bases left before the alignment start become leading clips.
    for (int i = 0; i < y; i++) {
      cigar.append('S');
      skippedLeft++;
    }
    SimpleAlignment alignment = new SimpleAlignment();
    alignment.cigar = cigar.reverse().toString();
    // x is now the column before the first aligned reference base, an offset from refStart.
    alignment.refStart = x;
    alignment.misMatches = mismatches;
    alignment.indels = indels;
    alignment.skippedLeft = skippedLeft;
    alignment.skippedRight = skippedRight;
    return alignment;
  }

  public SimpleAlignment align(byte[] referenceArray, int refStart, int refLength, byte[] sequenceArray,
      int sequenceStart, int sequenceLength, boolean fixRight, int skipDistance) {
    GotohMatrix container = createMatrix(referenceArray, refStart, refLength, sequenceArray, sequenceStart, sequenceLength);
    int leftSkip = skipDistance;
    int rightSkip = skipDistance;
    // fixRight anchors the alignment at the last base of both the reference window and the
    // sequence.
    if (fixRight) {
      container.bestX = refLength;
      container.bestY = sequenceLength;
      rightSkip = 0;
    }
    return backtrack(container, referenceArray, refStart, sequenceArray, sequenceStart, leftSkip,
        rightSkip);
  }

}
