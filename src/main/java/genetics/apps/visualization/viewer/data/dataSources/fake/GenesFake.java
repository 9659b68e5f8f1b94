/*
 * Placeholder gene source tied to one chromosome. It holds no genes, so size is zero, lookups by
 * index, id, name, Entrez id or region return null, and both search URLs are empty strings. Detail
 * loading does no work, and loadGeneDetails still reports success. Only the chromosome, its
 * version and its species name come from real data, all read from the Chromosome passed to the
 * constructor.
 */
package genetics.apps.visualization.viewer.data.dataSources.fake;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.genome.Chromosome;

import java.util.ArrayList;

public class GenesFake implements Genes {

    /**
     * Only state; if it is null, getVersion and getSpecies throw NullPointerException.
     */
    private final Chromosome chromosome;

    public GenesFake(Chromosome chromosome){
        this.chromosome = chromosome;
    }

    @Override
    public Gene getGene(int index) {
        return null;
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public ArrayList<Gene> getAll() {
        // Null rather than an empty list, so callers must check before iterating.
        return null;
    }

    @Override
    public boolean loadGeneDetails(Gene gene) {
        // Reports success although no details are loaded.
        return true;
    }

    @Override
    public String getTranscriptSearchUrl() {
        return "";
    }

    @Override
    public ArrayList<Gene> getRegion(int start, int end) {
        return null;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String getName() {
        return "Fake Genes";
    }

    @Override
    public Gene getGeneById(String id) {
        return null;
    }

    @Override
    public String getGeneSearchUrl() {
        return "";
    }


    @Override
    public Chromosome getChromosome() {
        return chromosome;
    }


    @Override
    public int getVersion() {
        return chromosome.getVersion();
    }

    @Override
    public String getSpecies() {
        return  chromosome.getSpecies().getName();
    }

    @Override
    public Gene getGeneByName(String name){
        return null;
    }

    @Override
    public Gene getGeneByEntrezId(int id){
        return null;
    }

    @Override
    public void close() {

    }

    @Override
    public void loadAllGeneDetails() {

    }

    @Override
    public void loadAllGeneDetails(boolean fast) {

    }


}
