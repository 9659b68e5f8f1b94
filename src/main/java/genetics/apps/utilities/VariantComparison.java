/*
 * Holds an entry point whose main method has an empty body.
 */
package genetics.apps.utilities;

public class VariantComparison {
	public static void main(String[] args) {
	}
}
