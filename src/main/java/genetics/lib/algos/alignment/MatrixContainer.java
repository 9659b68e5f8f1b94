/*
 * Bundles one score matrix with the coordinates of its best cell.
 */
package genetics.lib.algos.alignment;

public class MatrixContainer
{
  int[][] matrix;
  int     bestX, bestY;
}
