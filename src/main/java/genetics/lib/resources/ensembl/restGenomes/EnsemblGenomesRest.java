/*
 * Declares a class with no fields or methods.
 */
package genetics.lib.resources.ensembl.restGenomes;

public class EnsemblGenomesRest {

}
