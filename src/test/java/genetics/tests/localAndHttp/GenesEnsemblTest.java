/*
 * Exercises GenesEnsembl against live Ensembl data for human and mouse chromosomes. Each test
 * builds its own source from a species, a chromosome name and usually a genome version. It then
 * looks genes up by id or name, loads transcript details for one gene or for all genes, or queries
 * a position range. Tests that check transcripts first call loadGeneDetails or loadAllGeneDetails.
 * One test checks only that the Biomart service reports itself up.
 */
package genetics.tests.localAndHttp;

import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkHistoryChart;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;

import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;
import genetics.lib.resources.services.Biomart;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * These junit-benchmarks annotations set the charts drawn for this class: a vertical axis from 0
 * to 0.01, chart file prefixes, and a history of at most 10 runs.
 */
@AxisRange(min = 0, max = 0.01)
@BenchmarkMethodChart(filePrefix = "ensembl-genes")
@BenchmarkHistoryChart(filePrefix = "ensembl-genes-history", maxRuns = 10)
public class GenesEnsemblTest {

    /**
     * Shared by several tests; others create a fresh Human instead, and both forms are accepted by
     * the constructors.
     */
    private static final Human HUMAN = new Human();

    @Test
    public void testLoading() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "21", HUMAN.getDefaultVersion());
        // getSpecies returns a dataset string, not the Human object passed to the constructor.
        assertEquals("hsapiens_gene_ensembl", genes.getSpecies());
        assertEquals("21", genes.getChromosome().getName());
        assertEquals(HUMAN.getDefaultVersion(), genes.getVersion());
        assertTrue(genes.getSize() > 0);
        // This Gene is built outside the source, with null first arguments and positions 0 and 1.
        // loadGeneDetails still fills in its transcripts: 7 are expected, and the name stays
        // CHODL.
        Gene gene = new Gene(null, null, "ENSG00000154645", "CHODL", 0, 1);
        genes.loadGeneDetails(gene);
        assertEquals(7, gene.getTranscripts());
        assertEquals("CHODL", gene.getName());
    }

    @Test
    public void testGRCH38() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "13", Human.Version.HG38.id);

        // Details for every gene are loaded before the lookup, so the gene returned by getGene
        // already has transcripts.
        genes.loadAllGeneDetails();

        Gene rpl37p21 = genes.getGene("ENSG00000236433");
        assertNotNull(rpl37p21);

        // gene should only appear once in list
        int counter = 0;
        Gene temp = null;
        // Counting id matches in getAll proves the id is listed exactly once and that the listed
        // gene equals the one getGene returned.
        for (Gene gene : genes.getAll()) {
            if (gene.getId().equals("ENSG00000236433")) {
                counter++;

                assertTrue(gene.getTranscripts() > 0);

                temp = gene;
            }
        }
        assertEquals(1, counter);
        assertNotNull(temp);
        assertEquals(rpl37p21, temp);

        assertTrue(temp.getTranscripts() > 0);
        assertTrue(rpl37p21.getTranscripts() > 0);
    }

    @Test
    public void testGRCH38EmptyGene() {
        // Same check as the chromosome 13 test, on chromosome 17 with the HG38 version and a
        // different gene id.
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "17", Human.Version.HG38.id);

        genes.loadAllGeneDetails();

        Gene requestedGene = genes.getGene("ENSG00000278794");
        assertNotNull(requestedGene);

        // gene should only appear once in list
        int counter = 0;
        Gene temp = null;
        for (Gene gene : genes.getAll()) {
            if (gene.getId().equals("ENSG00000278794")) {
                counter++;

                assertTrue(gene.getTranscripts() > 0);

                temp = gene;
            }
        }
        assertEquals(1, counter);
        assertNotNull(temp);
        assertEquals(requestedGene, temp);

        assertTrue(temp.getTranscripts() > 0);
        assertTrue(requestedGene.getTranscripts() > 0);
    }

    @Test
    public void testGRCH37EmptyGene() {
        // Repeats the chromosome 17 check on the HG19 version, which needs its own gene id.
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "17", Human.Version.HG19.id);

        genes.loadAllGeneDetails();

        Gene requestedGene = genes.getGene("ENSG00000272920");
        assertNotNull(requestedGene);

        // gene should only appear once in list
        int counter = 0;
        Gene temp = null;
        for (Gene gene : genes.getAll()) {
            if (gene.getId().equals("ENSG00000272920")) {
                counter++;

                assertTrue(gene.getTranscripts() > 0);

                temp = gene;
            }
        }
        assertEquals(1, counter);
        assertNotNull(temp);
        assertEquals(requestedGene, temp);

        assertTrue(temp.getTranscripts() > 0);
        assertTrue(requestedGene.getTranscripts() > 0);
    }

    @Test
    public void testBiomartStatus() {
        assertTrue(Biomart.isUp());
    }

    @Test
    public void bug() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "X", HUMAN.getDefaultVersion());
        // A one-position window, with start equal to end, must still return exactly one gene on
        // chromosome X.
        List<Gene> geneList = genes.getRegion(8499953, 8499953);
        assertEquals(1, geneList.size());
    }

    @Test
    public void smallTests() {
        // The gene search URL comes from a static method, so no gene source is built; the test
        // only requires it to be non-null.
        assertNotNull(GenesEnsembl.getGeneSearchUrlStatic(Species.getDefaultSpecies(), Species.getDefaultSpecies().getDefaultVersion()));
    }

    @Test
    public void ensemblGenes() {
        // An unknown chromosome name gives an empty source rather than an exception; this
        // constructor takes no version argument.
        GenesEnsembl genes = new GenesEnsembl(new Human(), "chr200");
        assertEquals(0, genes.getSize());

        genes = new GenesEnsembl(new Human(), "21");
        assertTrue(genes.getSize() > 0);
    }

    @Test
    public void testIndexing() {
        GenesEnsembl genes = new GenesEnsembl(new Human(), "X");
        final String xgId = "ENSG00000124343";
        boolean found = false;
        // The loop skips every gene until the one with this id, loads its details, checks it, then
        // breaks.
        for (Gene gene : genes.getAll()) {
            if (gene.getId().equals(xgId)) {
                genes.loadGeneDetails(gene);
                found = true;
            } else {
                continue;
            }

            assertEquals(6, gene.getTranscripts());

            // The assertions encode that of 6 transcripts only 0, 1 and 5 are visible. So visible
            // slot 0 maps to transcript 0, slot 1 to 1, slot 2 to 5, and getVisibleTranscripts
            // returns 3.
            assertEquals(0, gene.getVisibleIndex(0));

            assertEquals(1, gene.getVisibleIndex(1));

            assertEquals(5, gene.getVisibleIndex(2));

            assertEquals(3, gene.getVisibleTranscripts());
            break;
        }

        assertTrue(found);
    }

    @Test
    public void testMouseGenes() {
        Mouse mouse = new Mouse();
        Chromosome chromosome = mouse.getChromosome("1", mouse.getDefaultVersion());

        // The factory picks the Genes implementation from the chromosome alone; the caller sees
        // only the Genes interface.
        Genes genes = GenesFactory.createGeneSource(chromosome);
        genes.loadAllGeneDetails();
        assertTrue(genes.getAll().size() > 0);
    }

    @Test
    public void testMouseDesminGene() {
        Mouse mouse = new Mouse();
        Chromosome chromosome = mouse.getChromosome("1", Mouse.Version.MM10.id);

        GenesEnsembl genes = new GenesEnsembl(chromosome);

        // getGene finds the gene before any details are loaded; loadGeneDetails is what supplies
        // its transcripts.
        Gene des = genes.getGene("ENSMUSG00000026208");
        assertNotNull(des);
        System.out.println(des.getName());
        genes.loadGeneDetails(des);
        assertTrue(des.getTranscripts() > 0);

        boolean rna = false;
        // Passes if any one transcript codes for RNA.
        for (int i = 0; i < des.getTranscripts(); i++) {
            Transcript transcript = des.getTranscript(i);
            if (transcript.codesForRNA()) {
                rna = true;
            }
        }
        assertTrue(rna);

        List<Gene> geneList = genes.getAll();
        boolean foundId = false;
        boolean foundName = false;
        // Id and name are checked independently, so the name match may come from a different list
        // entry than the id match.
        for (Gene gene : geneList) {
            if (gene.getId().equals("ENSMUSG00000026208")) {
                foundId = true;
            }
            if (gene.getName().equals("Des")) {
                foundName = true;
            }
        }
        assertTrue("Did not find DES ensembl id", foundId);
        assertTrue("Did not find DES gene name", foundName);
    }

    @Test
    public void testNTRK1() {
        Mouse mouse = new Mouse();
        Chromosome chromosome = mouse.getChromosome("1", Mouse.Version.MM10.id);

        GenesEnsembl genes = new GenesEnsembl(chromosome);
        genes.close();
    }

    @Test
    public void testADORA3() {
        // The name is given here with a chr prefix, unlike the bare names used in other tests.
        GenesEnsembl genes = new GenesEnsembl(new Human(), "chr1");
        genes.loadAllGeneDetails(false);

        Gene ADORA3 = genes.getGeneByName("ADORA3");
        assertNotNull(ADORA3);

        for (int i = 0; i < ADORA3.getTranscripts(); i++) {
            // After loading all details, no transcript of the gene may keep the Unchecked type.
            assertFalse(ADORA3.getTranscript(i).getType() == Transcript.Type.Unchecked);
        }
    }

    @Test
    public void testABCC8() {
        GenesEnsembl genes = new GenesEnsembl(new Human(), "chr11");
        genes.loadAllGeneDetails(false);

        Gene ABCC8 = genes.getGeneByName("ABCC8");
        assertNotNull(ABCC8);

        for (int i = 0; i < ABCC8.getTranscripts(); i++) {
            assertFalse(ABCC8.getTranscript(i).getType() == Transcript.Type.Unchecked);
        }
    }

}
