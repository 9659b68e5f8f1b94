/*
 * Holds the scoring constants for the Gotoh aligners and the matrix bundle that carries S, H, V
 * and the start cell from the fill to the backtrack.
 */
package genetics.lib.algos.alignment;

public class GotohBase
{
  protected final int GAP_EXTENSION;
  protected final int GAP_START;
  protected final int MATCH_SCORE;

  public GotohBase(int gapExtension, int gapStart, int matchScore) {
    super();
    GAP_EXTENSION = gapExtension;
    GAP_START = gapStart;
    MATCH_SCORE = matchScore;
  }

  protected static class GotohMatrix
  {
    int[][] S, H, V;
    int bestX, bestY;
  }
}
