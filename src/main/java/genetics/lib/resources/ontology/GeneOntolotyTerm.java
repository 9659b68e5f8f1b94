/*
 * The concrete element the reader creates for each line starting with a bracket.
 */
package genetics.lib.resources.ontology;

public class GeneOntolotyTerm extends GeneOntologyElement {

    public GeneOntolotyTerm() {
        super();
    }

}
