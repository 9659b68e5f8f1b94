/*
 * Runs Apache Commons Math's chi-square independence test on a fixed 2x2 count table and prints
 * the resulting p-value.
 */
package genetics.apps.utilities;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.math3.stat.inference.ChiSquareTest;

public class Debug {
	public static void main(String[] args) throws FileNotFoundException, IOException {
		ChiSquareTest test = new ChiSquareTest();
		
		// The table compares rows {9,1} and {5,5}.
		System.out.println(test.chiSquareTest(new long[][]{{9,1},{5,5}}));
	}
}
