package genetics.lib.algos.alignment;

public class GotohFaster extends GotohBase
{

  public GotohFaster(int gapExtension, int gapStart, int matchScore) {
    super(gapExtension, gapStart, matchScore);
  }

  /**
   * Matrices are indexed [x][y], reference first. The first dimension is refLength + 1,
   * so every absolute reference column fits.
   */
  private GotohMatrix createMatrix(byte[] reference, int refStart, int refLength, byte[] sequence, int sequenceStart,
      int sequenceLength, int maxIndelLength) {
    int[][] S = new int[refLength + 1][sequenceLength + 1];
    int[][] V = new int[refLength + 1][sequenceLength + 1];
    int[][] H = new int[refLength + 1][sequenceLength + 1];
    for (int y = 1; y < sequenceLength + 1; y++) {
      // if the edit distance is small, then we can figure out a smarter range to calculate the
      // SVH matrixes
      int temp = sequenceLength - y;
      int x = Math.max(1, refLength - temp - maxIndelLength);
      // Same band as GotohFast: cells within maxIndelLength of the diagonal ending at the
      // bottom-right corner.
      int xEnd = Math.min(refLength + 1, Math.max(1, refLength - temp + maxIndelLength + 1));
      // Cells left of the band are never written and count as 0.
      int leftS = 0, leftV = 0, score;
      for (; x < xEnd; x++) {
        // GET THE VALUES FOR H //
        int h = Math.max(0, Math.max(S[x][y - 1] + GAP_START, H[x][y - 1] + GAP_EXTENSION));
        H[x][y] = h;
        // GET THE VALUES FOR V //
        leftV = Math.max(0, Math.max(leftS + GAP_START, (leftV + GAP_EXTENSION)));
        V[x][y] = leftV;
        // GET THE VALUES FOR S //
        score = S[x - 1][y - 1]; // up and to the left.
        if (reference[refStart + x - 1] == sequence[sequenceStart + y - 1])
          score += MATCH_SCORE;
        else
          score -= MATCH_SCORE;
        // The 0 clamp keeps this a local score.
        score = Math.max(score, h);
        score = Math.max(0, Math.max(score, leftV));
        // PUT ALL THE VALUES INTO THE S MATRIX //
        S[x][y] = score;
        leftS = score;
      }
    }
    GotohMatrix matrix = new GotohMatrix();
    matrix.S = S;
    matrix.H = H;
    matrix.V = V;
    return matrix;

  }

  private SimpleAlignment backtrack(GotohMatrix container, byte[] reference, int refStart, byte[] sequence,
      int sequenceStart, int leftSkip, int rightSkip) {
    int[][] S = container.S;
    int[][] H = container.H;
    int[][] V = container.V;
    int x = container.bestX;
    int y = container.bestY;
    int[][] path = new int[S.length][S[0].length];
    int mismatches = 0;
    int indels = 0;
    int skippedLeft = 0;
    int skippedRight = 0;
    int sequenceLength = S[0].length - 1;

    // Create the cigar string
    StringBuilder cigar = new StringBuilder();
    // S[0].length - 1 equals sequenceLength, the value bestY gets, so this adds no clips.
    for (int i = 0; i < S[0].length - y - 1; i++) {
      cigar.append('S');
      skippedRight++;
    }
    boolean correct = false;

    while (S[x][y] > 0) {
      int score = S[x][y];
      path[x][y] = 1;
      // Bases are compared at the current cell before stepping away from it.
      correct = reference[refStart + x - 1] == sequence[sequenceStart + y - 1];
      boolean match = false;
      // There is no mismatch guard here, so a diagonal score equal to H or V is read as a gap,
      // with H tested first.
      if (score == H[x][y]) {
        y--;
        cigar.append('I');
        indels++;
      } else if (score == V[x][y]) {
        x--;
        cigar.append('D');
        indels++;
      } else {
        x--;
        y--;
        if (correct) {
          cigar.append('M');
          match = true;
        } else {
          cigar.append('X');
        }
      }
      //Special mismatch counter. Only do this for valid skip range so that skipped edges don't increase the mismatch
      //count.
      if (!match && y - 1 > leftSkip && y - 1 <= sequenceLength - rightSkip) {
        mismatches ++;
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
      int sequenceStart, int sequenceLength, int skipDistance, int maxIndelLength) {
    GotohMatrix container = createMatrix(referenceArray, refStart, refLength, sequenceArray, sequenceStart, sequenceLength,
        maxIndelLength);
    int leftSkip = skipDistance;
    int rightSkip = 0;
    // The trace starts at the bottom-right corner, so the alignment ends on the last base of both
    // inputs.
    container.bestX = refLength;
    container.bestY = sequenceLength;
    return backtrack(container, referenceArray, refStart, sequenceArray, sequenceStart, leftSkip,
        rightSkip);
  }

}
