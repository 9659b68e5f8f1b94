/*
 * Immutable record linking one GO term id to a protein id and a gene name, taken from one
 * association line.
 */
package genetics.lib.resources.ontology;

public class GeneOntolgoyMapping {
    private final String goID;
    private final String geneName;
    private final String proteinId;

    /**
     * Note the argument order: GO id first, then protein id, then gene name.
     */
    public GeneOntolgoyMapping(String goID, String proteinId, String geneName) {
        this.goID = goID;
        this.geneName = geneName;
        this.proteinId = proteinId;
    }

    public String getGoID() {
        return goID;
    }

    public String getGeneName() {
        return geneName;
    }

    public String getProteinId() {
        return proteinId;
    }

    @Override
    public String toString() {
        return this.geneName + " " + this.goID;
    }
}
