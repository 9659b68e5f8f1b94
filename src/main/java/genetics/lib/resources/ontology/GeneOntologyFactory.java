/*
 * Caches one ontology for the most recently requested species and rebuilds it whenever a different
 * species is asked for. If loading fails, a no-op ontology is cached instead.
 */
package genetics.lib.resources.ontology;

import genetics.lib.resources.genome.Species;

import java.io.IOException;

public class GeneOntologyFactory {

    private static GeneOntology ontology = null;
    private static Species currentSpecies = Species.UNKNOWN;

    /**
     * Synchronized so that concurrent callers cannot build two ontologies at once.
     */
    public synchronized static GeneOntology getGeneOntology(Species species) {
        if (ontology == null || !currentSpecies.equals(species)) {
            try {
                ontology = new GeneOntologyImpl(species);
            } catch (IOException e) {
                e.printStackTrace();
                ontology = new GeneOntologyFake();
            }
            currentSpecies = species;
        }
        return ontology;
    }

}
