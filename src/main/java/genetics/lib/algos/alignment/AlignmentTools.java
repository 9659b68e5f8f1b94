/*
 * Prints a score matrix indexed [x][y]: sequence characters across the header and reference
 * characters down the rows, with row 0 left unlabelled for the zero border.
 */
package genetics.lib.algos.alignment;

public class AlignmentTools
{

  public static void printMatrix(int[][] matrix, byte[] reference, int refStart, byte[] sequence, int sequenceStart) {
    System.out.print("      ");
    for (int i = sequenceStart; i < sequenceStart + matrix.length - 1; i++) {
      System.out.print((char) sequence[i] + "  ");
    }
    System.out.println();
    for (int y = 0; y < matrix[0].length; y++) {
      if (y != 0)
        System.out.print(" " + (char) reference[refStart + y - 1]);
      else
        System.out.print("  ");
      for (int x = 0; x < matrix.length; x++) {
        // Single-digit non-negative values get an extra space so the columns line up.
        if (matrix[x][y] < 10 && matrix[x][y] >= 0) System.out.print(" ");
        System.out.print(matrix[x][y] + " ");
      }
      System.out.println();
    }

  }
}
