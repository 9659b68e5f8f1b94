/*
 * Holds one gene ontology term: its id, its name with a cached lowercase copy, its namespace, the
 * raw is_a ids and the resolved parent terms. A later pass sets the root, depth and gene count.
 * Parent terms are added to the list that getRelations returns, and getAllParents walks that list
 * recursively to gather every ancestor.
 */
package genetics.lib.resources.ontology;

import genetics.lib.resources.annnotations.DirectedAcyclicGraphAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A term of the gene ontology, filled in by the OBO reader. Depth -1 and a null root mean those values have not
 * been set yet.
 */
public abstract class GeneOntologyElement implements DirectedAcyclicGraphAnnotation<GeneOntologyElement> {

    public enum Namespace {
        BiologicalProcess("biological_process"), MolecularFunction("molecular_function"), CellularComponent("cellular_component"), Unknown(
                "unknown");

        private final String name;

        private Namespace(String name) {
            this.name = name;
        }

        /**
         * @param name
         *            the OBO namespace, e.g. biological_process
         * @return the matching namespace, or Unknown
         */
        public static Namespace getByName(String name) {
            // Linear search over the constants with a case-sensitive equals; a null or unlisted
            // name gives Unknown.
            for (Namespace namespace : values()) {
                if (namespace.name.equals(name)) {
                    return namespace;
                }
            }
            return Unknown;
        }
    }

    private String id;
    private String name;
    private String lowercaseName;
    private Namespace namespace = Namespace.Unknown;

    /**
     * The is_a ids as read from the file, resolved into relations once all terms are known.
     */
    private List<String> relationIds = new ArrayList<String>();
    /**
     * The list is final and returned live, so resolution adds parents through getRelations.
     */
    private final List<GeneOntologyElement> relations = new ArrayList<GeneOntologyElement>();
    private GeneOntologyElement root = null;
    private int depth = -1;
    private int totalAffected;

    @Override
    public String getID() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The name must not be null. The lowercase copy is made once here, so searches do not
        // lowercase on every compare.
        this.lowercaseName = name.toLowerCase();
    }

    @Override
    public String getLowercaseName() {
        return lowercaseName;
    }

    @Override
    public String getURL() {
        return "http://amigo.geneontology.org/amigo/term/" + id;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public List<String> getRelationIds() {
        return relationIds;
    }

    public void setRelationIds(List<String> relationIds) {
        // Stores the caller's list itself, not a copy.
        this.relationIds = relationIds;
    }

    @Override
    public List<GeneOntologyElement> getRelations() {
        return relations;
    }

    @Override
    public GeneOntologyElement getRoot() {
        return root;
    }

    public void setRoot(GeneOntologyElement root) {
        this.root = root;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * @return the number of distinct genes annotated with this term
     */
    public int getTotalAffected() {
        return totalAffected;
    }

    public void setTotalAffected(int totalAffected) {
        this.totalAffected = totalAffected;
    }

    @Override
    public void getAllParents(Set<GeneOntologyElement> set) {
        // Returns early if this term was already collected, so shared ancestors are walked only once.
        if (set.contains(this)) {
            return;
        }
        for (GeneOntologyElement element : relations) {
            element.getAllParents(set);
        }
        // Parents are added after the recursion, so each one enters the set after its own
        // ancestors, and the term itself never does. For example, if C is_a B and B is_a A,
        // C.getAllParents leaves {A, B}.
        set.addAll(relations);
    }

}
