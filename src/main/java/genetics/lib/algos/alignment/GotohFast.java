/*
 * Aligns a sequence whose end is anchored to the end of a reference window, scoring with affine
 * gaps. createMatrix fills only a band of cells near the diagonal that ends in the bottom-right
 * corner, and align always starts the backtrack there. The backtrack builds the CIGAR and counts
 * mismatches only inside the region not covered by the skip distance.
 */
package genetics.lib.algos.alignment;

public class GotohFast extends GotohBase
{
  public GotohFast(int gapExtension, int gapStart, int matchScore) {
    super(gapExtension, gapStart, matchScore);
  }

  private GotohMatrix createMatrix(byte[] reference, int refStart, int refLength, byte[] sequence, int sequenceStart,
      int sequenceLength, int maxIndelLength, int seedSize) {
    int[][] S = new int[sequenceLength + 1][refLength + 1];
    int[][] V = new int[sequenceLength + 1][refLength + 1];
    int[][] H = new int[sequenceLength + 1][refLength + 1];

    byte sequenceAtPos;
    for (int y = 1; y < sequenceLength + 1; y++) {
      // if the edit distance is small, then we can figure out a smarter range to calculate the
      // SVH matrixes
      int temp = sequenceLength - y;
      // Band for row y: columns within maxIndelLength of the diagonal ending at (refLength,
      // sequenceLength), e.g. refLength 100, sequenceLength 50, maxIndelLength 3 and y = 1 give
      // columns 48 to 54. Cells outside it stay zero.
      int x = Math.max(1, refLength - temp - maxIndelLength);
      int xEnd = Math.min(refLength + 1, Math.max(1, refLength - temp + maxIndelLength + 1));
      // The left neighbours restart at zero on each row, since the cell left of the band was never
      // filled.
      int leftScore = 0, leftV = 0, score;
      sequenceAtPos = sequence[sequenceStart + y - 1];
      for (; x < xEnd; x++) {
        // GET THE VALUES FOR H //
        int h = Math.max(0, Math.max(S[y - 1][x] + GAP_START, H[y - 1][x] + GAP_EXTENSION));
        // GET THE VALUES FOR V //
        leftV = Math.max(0, Math.max(leftScore + GAP_START, (leftV + GAP_EXTENSION)));
        // GET THE VALUES FOR S //
        score = S[y - 1][x - 1]; // up and to the left.
        if (reference[refStart + x - 1] == sequenceAtPos)
          score += MATCH_SCORE;
        else
          score -= MATCH_SCORE;
        // No explicit zero clamp is needed: h and leftV are never negative, so score is not
        // either.
        score = Math.max(h, Math.max(score, leftV));
        // PUT ALL THE VALUES INTO THE S MATRIX //
        H[y][x] = h;
        S[y][x] = score;
        V[y][x] = leftV;
        leftScore = score;
      }
    }
    GotohMatrix matrix = new GotohMatrix();
    matrix.S = S;
    matrix.H = H;
    matrix.V = V;
    return matrix;
  }

  /**
   * This builder is shared by all calls on an instance, so concurrent aligns must not use one
   * instance.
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
    int sequenceLength = S.length - 1;

    // Create the cigar string
    cigar.setLength(0);
    for (int i = 0; i < S.length - y - 1; i++) {
      cigar.append('S');
      skippedRight++;
    }
    while (S[y][x] > 0) {
      int score = S[y][x];
      boolean match = false;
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
          match = true;
        } else {
          cigar.append('X');
        }
        x--;
        y--;
      }
      if (!match && y - 1 > leftSkip && y - 1 <= sequenceLength - rightSkip) {
        mismatches++;// Incriment this last since its the previous one that was the mismatch.
      }
    }
    for (int i = 0; i < y; i++) {
      cigar.append('S');
      skippedLeft++;
    }
    SimpleAlignment alignment = new SimpleAlignment();
    alignment.cigar = cigar.reverse().toString();
    alignment.refStart = x;
    alignment.misMatches = mismatches;
    alignment.indels = indels;
    alignment.skippedLeft = skippedLeft;
    alignment.skippedRight = skippedRight;

    return alignment;
  }

  public SimpleAlignment align(byte[] referenceArray, int refStart, int refLength, byte[] sequenceArray,
      int sequenceStart, int sequenceLength, int skipDistance, int maxIndelLength, int seedSize) {
    GotohMatrix container = createMatrix(referenceArray, refStart, refLength, sequenceArray, sequenceStart, sequenceLength,
        maxIndelLength, seedSize);
    int leftSkip = skipDistance;
    int rightSkip = 0;
    // Starting at the last cell forces the end of the sequence to align to the end of the
    // reference window, so no right edge is clipped.
    container.bestX = refLength;
    container.bestY = sequenceLength;
    return backtrack(container, referenceArray, refStart, sequenceArray, sequenceStart, leftSkip,
        rightSkip);

  }
  
}
