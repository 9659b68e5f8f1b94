/*
 * Declares the class with no members.
 */
package genetics.lib.algos.alignment;

public class CommonAlgos
{
}
