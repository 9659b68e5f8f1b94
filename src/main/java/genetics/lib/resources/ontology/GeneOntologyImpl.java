/*
 * Loads the gene ontology term graph and a species' gene-to-term association file, then attaches
 * terms to genes. The constructor picks the association file for one of three species. It builds
 * the term graph with parent links, roots and depths, and counts the distinct gene names
 * associated with each term. annotateGenes matches each association to a gene, by gene name for
 * mouse and by Swiss-Prot protein id otherwise, and adds the term to that gene. mergeLists is a
 * standalone helper that ranks annotations by the share of input lists containing them.
 */
package genetics.lib.resources.ontology;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.annnotations.GeneAnnotation;
import genetics.lib.resources.geneinfo.GenesGenome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Triplet;
import genetics.lib.tools.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneOntologyImpl implements GeneOntology {

    public static final String ONLINE_RESOURCE_BASE = "http://geneontology.org/ontology/";
    private static final String ONLINE_RESOURCE = ONLINE_RESOURCE_BASE + "go-basic.obo";


    public static final String MAPPING_BASE = "http://geneontology.org/gene-associations/";
    private static final String HUMAN_MAPPING = MAPPING_BASE + "gene_association.goa_ref_human.gz";
    private static final String MOUSE_MAPPING = MAPPING_BASE + "gene_association.mgi.gz";
    private static final String ELEGANS_MAPPING = MAPPING_BASE + "gene_association.wb.gz";

    /**
     * Maps a term id to its term. It is filled from ontologies in the constructor and resolves
     * each association's GO id.
     */
    private final Map<String, GeneOntologyElement> ontologyMap = new HashMap<String, GeneOntologyElement>();
    /**
     * Maps a GO id to the distinct gene names associated with it; the size of that set becomes the
     * term's total-affected count.
     */
    private final Map<String, Set<String>> totalConnections = new HashMap<String, Set<String>>();
    private final List<GeneOntologyElement> ontologies;
    private final List<GeneOntolgoyMapping> mappings;
    private final Species species;


    public GeneOntologyImpl(Species species) throws IOException {
        this.species = species;
        String mappingUrl = "";
        // For any other species mappingUrl stays empty and the instance holds no terms or
        // associations, so annotateGenes attaches nothing.
        if (species.equals(Species.getSpecies("Human"))) {
            mappingUrl = HUMAN_MAPPING;
        } else if (species.equals(Species.getSpecies("Mouse"))) {
            mappingUrl = MOUSE_MAPPING;
        } else if (species.equals(Species.getSpecies("Elegans"))) {
            mappingUrl = ELEGANS_MAPPING;
        }

        if (!mappingUrl.isEmpty()) {
            ontologies = buildGeneOntology();
            mappings = getMappings(mappingUrl);
        } else {
            ontologies = Collections.emptyList();
            mappings = Collections.emptyList();
        }
        for (GeneOntologyElement element : ontologies) {
            ontologyMap.put(element.getID(), element);
        }

        // The set holds names, so repeated associations of one gene name with the same term count
        // once.
        for (GeneOntolgoyMapping mapping : mappings) {
            Set<String> set = totalConnections.get(mapping.getGoID());
            if (set == null) {
                set = new HashSet<String>();
                totalConnections.put(mapping.getGoID(), set);
            }
            set.add(mapping.getGeneName());
        }


    }

    /**
     * Builds the graph in two passes. First every element is read into a map by id, then each is_a
     * id is resolved to its element object. An id that cannot be resolved is warned about and the
     * cached file is deleted, so the next load downloads it again. Roots and depths are computed
     * only after all links exist, because both walk the parent links.
     */
    private static List<GeneOntologyElement> buildGeneOntology() throws IOException {
        File file = Cache.getLocalFile(ONLINE_RESOURCE, true, false, "GO");
        GeneOntolgoyReader reader = new GeneOntolgoyReader(file.getAbsolutePath());

        Map<String, GeneOntologyElement> ontologyMap = new HashMap<String, GeneOntologyElement>();

        while (reader.hasNext()) {
            GeneOntologyElement element = reader.next();
            ontologyMap.put(element.getID(), element);
        }
        reader.close();

        List<GeneOntologyElement> entries = new ArrayList<GeneOntologyElement>();
        for (GeneOntologyElement element : ontologyMap.values()) {
            List<GeneOntologyElement> relations = element.getRelations();
            for (String isA : element.getRelationIds()) {
                GeneOntologyElement temp = ontologyMap.get(isA);
                if (temp != null) {
                    relations.add(temp);
                } else {
                    Utils.warning(isA + " is a null ontology");
                    Cache.deleteCache(ONLINE_RESOURCE, "GO");
                }
            }
            element.setRelationIds(null);
            entries.add(element);
        }

        for (GeneOntologyElement entry : entries) {
            List<GeneOntologyElement> roots = getRoot(entry);
            // A term whose parents lead to several distinct roots, or to none, is warned about and
            // gets no root.
            if (roots.size() == 1) {
                entry.setRoot(roots.get(0));
            } else {
                Utils.warning("Entry " + entry.getID() + " has incorrect root count: " + roots.size());
            }
            entry.setDepth(getDepth(entry));
        }
        return entries;
    }

    /**
     * Reads every association line from the cached download into memory.
     */
    private static List<GeneOntolgoyMapping> getMappings(String mappingUrl) throws IOException {
        File mapping = Cache.getLocalFile(mappingUrl, true, false, "GO");
        GeneOntologyMappingReader reader = new GeneOntologyMappingReader(mapping.getAbsolutePath());
        List<GeneOntolgoyMapping> mappings = new ArrayList<GeneOntolgoyMapping>();
        while (reader.hasNext()) {
            mappings.add(reader.next());
        }
        reader.close();
        return mappings;
    }


    @Override
    public void annotateGenes(List<Gene> genes) {
        long start = System.currentTimeMillis();
        // If two genes share a key, the later one in the list replaces the earlier in the map.
        Map<String, Gene> proteinToGene = new HashMap<String, Gene>();
        boolean isMouse = species.equals(Species.getSpecies("Mouse"));
        for (Gene gene : genes) {
            if (isMouse) {
                proteinToGene.put(gene.getName(), gene);
            } else {
                proteinToGene.put(gene.getUniProtSwissProtID(), gene);
            }
        }
        int counter = 0;
        int noGO = 0;
        int noProt = 0;

        for (GeneOntolgoyMapping mapping : mappings) {
            GeneOntologyElement element = ontologyMap.get(mapping.getGoID());
            if (element != null) {
                Set<String> connectionSet = totalConnections.get(mapping.getGoID());
                // Example: if three distinct gene names are associated with this term,
                // total-affected is 3, however many of them match a gene in this list.
                int total = connectionSet != null ? connectionSet.size() : 0;
                element.setTotalAffected(total);

                String key = mapping.getProteinId();
                if (isMouse) {
                    key = mapping.getGeneName();
                }
                // Associations whose key matches no gene are counted in noProt and skipped.
                Gene gene = proteinToGene.get(key);
                if (gene != null) {
                    counter++;
                    gene.addOntology(element);
                } else {
                    noProt++;
                }
            } else {
                System.out.println("Did not find GO term " + mapping.getGoID());
            }
        }

        System.out.println("Annotated " + counter + " " + noGO + " " + noProt + " genes with GO in " + (System.currentTimeMillis() - start) + " ms");
    }


    /**
     * Counts how often each distinct annotation occurs across all the lists and divides that by
     * the number of lists to get its share. Example: with 4 lists and an annotation in 3 of them,
     * first is 0.75 and second is 3. An annotation repeated within one list counts each time. The
     * result is sorted by share, highest first, with ties ordered by annotation id. An empty input
     * yields an empty list without dividing.
     */
    public static List<Triplet<Double, Integer, GeneAnnotation>> mergeLists(List<List<? extends GeneAnnotation>> all) {

        Map<GeneAnnotation, Triplet<Double, Integer, GeneAnnotation>> mergedSet = new HashMap<GeneAnnotation, Triplet<Double, Integer, GeneAnnotation>>();

        for (List<? extends GeneAnnotation> annotations : all) {
            for (GeneAnnotation annotation : annotations) {
                if (!mergedSet.containsKey(annotation)) {
                    Triplet<Double, Integer, GeneAnnotation> entry = new Triplet<Double, Integer, GeneAnnotation>(0.0, 0, annotation);
                    mergedSet.put(annotation, entry);
                }
                Triplet<Double, Integer, GeneAnnotation> entry = mergedSet.get(annotation);
                entry.second++;
            }
        }

        List<Triplet<Double, Integer, GeneAnnotation>> merged = new ArrayList<Triplet<Double, Integer, GeneAnnotation>>();
        for (Triplet<Double, Integer, GeneAnnotation> entry : mergedSet.values()) {
            entry.first = (double) entry.second / all.size();
            merged.add(entry);
        }
        Collections.sort(merged, new Comparator<Triplet<Double, Integer, GeneAnnotation>>() {
            @Override
            public int compare(Triplet<Double, Integer, GeneAnnotation> o1, Triplet<Double, Integer, GeneAnnotation> o2) {
                if (o1.first.doubleValue() == o2.first.doubleValue()) {
                    return o1.third.getID().compareTo(o2.third.getID());
                }
                return Double.compare(o2.first, o1.first);
            }
        });
        return merged;
    }

    /**
     * Collects the roots reached by following parent links upward; a term with no parents is its
     * own root. A shared ancestor is walked once per path to it, and the set removes the duplicate
     * roots.
     */
    private static List<GeneOntologyElement> getRoot(GeneOntologyElement ontology) {

        if (ontology.getRelations().size() == 0) {
            return Arrays.asList(ontology);
        }
        Set<GeneOntologyElement> elements = new HashSet<GeneOntologyElement>();
        for (GeneOntologyElement ont : ontology.getRelations()) {
            elements.addAll(getRoot(ont));
        }
        return new ArrayList<GeneOntologyElement>(elements);

    }

    /**
     * Depth is the length of the shortest parent path to a parentless term. A stored depth of zero
     * or more is reused; otherwise the depth is computed recursively, and only the caller stores
     * the result. Example: parents at depths 2 and 4 give depth 3.
     */
    private static int getDepth(GeneOntologyElement ontology) {
        if (ontology.getDepth() >= 0) {
            return ontology.getDepth();
        }
        if (ontology.getRelations().size() == 0) {
            return 0;
        }

        int min = Integer.MAX_VALUE;
        for (GeneOntologyElement element : ontology.getRelations()) {
            min = Math.min(min, getDepth(element) + 1);
        }
        return min;
    }

    /**
     * Times four steps: loading the human genes, building the ontology, annotating the genes, and
     * reloading the genes with their details.
     */
    public static void main(String[] args) throws IOException {

        long start = System.currentTimeMillis();
        Species human = Species.getSpecies("Human");
        GenesGenome genes = GenesGenome.getSpeciesGenes(Species.getSpecies("Human"), Human.Version.HG19.id);

        System.out.println("Created genes in " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        GeneOntologyImpl ontology = new GeneOntologyImpl(human);
        System.out.println("Loaded ontology " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        ontology.annotateGenes(genes.getAll());
        System.out.println("Annotated in " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        genes = GenesGenome.getSpeciesGenes(Species.getSpecies("Human"), Human.Version.HG19.id);
        System.out.println("Recreated genes in " + (System.currentTimeMillis() - start));

        start = System.currentTimeMillis();

        genes.loadDetails();

        System.out.println("Fully loaded in " + (System.currentTimeMillis() - start));

    }

}
