/*
 * Exercises the RNA expression helpers on real gene annotations for human chromosome 19 and mouse
 * chromosome 1, on a chromosome 19 BAM alignment, and on small hand-built genes and exon lists
 * whose merged shape can be checked by hand. Most tests follow one chain: pick a chromosome, build
 * a gene source for it, call loadAllGeneDetails before any query, then pass the genes to a
 * Transcriptomics method and assert on what comes back. The annotation and alignment tests depend
 * on that gene data and the BAM file being available, while the merging and median tests need no
 * outside data.
 */
package genetics.tests.localAndHttp.rna;

import genetics.lib.algos.rna.Transcriptomics;
import genetics.lib.algos.rna.data.ExpressedGene;
import genetics.lib.algos.rna.data.ExpressedRegion;
import genetics.lib.algos.rna.storage.ExpressionReader;
import genetics.lib.algos.rna.storage.ExpressionReaderFactory;
import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.data.roi.Region;
import genetics.lib.data.roi.RegionGroup;
import genetics.lib.resources.geneinfo.Genes;
import genetics.lib.resources.geneinfo.GenesFactory;
import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TranscriptomicsTest {
    /**
     * Alignment read by both testGeneExpression and testAnalysisSaving; the relative path resolves
     * against the directory the tests run in.
     */
    private static final File BAM_GALAXY = new File("data/rna/chr19tophat2GalaxyTutorial.bam");

    @Test
    public void testProteinCodingTranscriptsListCreation() {
        Species human = new Human();
        final Chromosome chromosome = human.getChromosome("19", human.getDefaultVersion());
        Genes genes = GenesFactory.createGeneSource(chromosome);
        // Details must be loaded before getCodingTranscripts walks the genes; each transcript it
        // returns must code for RNA and lie on the requested chromosome.
        genes.loadAllGeneDetails();
        List<Transcript> transcripts = Transcriptomics.getCodingTranscripts(genes);
        assertTrue(transcripts.size() > 0);
        for (Transcript transcript : transcripts) {
            assertTrue(transcript.codesForRNA());
            assertEquals(chromosome, transcript.getGene().getChromosome());
        }
        System.out.println(transcripts.size());
    }

    @Test
    public void testGeneGrouping() {
        Species human = new Human();
        final Chromosome chromosome = human.getChromosome("19", human.getDefaultVersion());
        Genes genes = GenesFactory.createGeneSource(chromosome);
        genes.loadAllGeneDetails();
        List<Transcript> transcripts = Transcriptomics.getCodingTranscripts(genes);
        assertTrue(transcripts.size() > 0);
        // Groups the coding transcripts under their gene, so each key must equal getGene() of
        // every transcript in its list.
        Map<Gene, List<Transcript>> map = Transcriptomics.getCodingGenes(transcripts);
        assertTrue(map.size() > 0);
        for (Gene key : map.keySet()) {
            List<Transcript> transcriptsForGene = map.get(key);
            for (Transcript transcript : transcriptsForGene) {
                assertEquals(key, transcript.getGene());
                assertTrue(transcript.codesForRNA());
            }
        }
    }

    @Test
    public void testTranscriptMerging() {
        Species human = new Human();
        final Chromosome chromosome = human.getChromosome("19", human.getDefaultVersion());

        // The gene spans 100 to 200, but transcript c reaches 210, and the test expects the merged
        // result to follow the exons, not the gene bounds.
        Gene gene = new Gene(null, chromosome, "id", "TestGene", 100, 200);
        List<Transcript> transcripts = new ArrayList<>();

        Transcript a = new Transcript(gene);
        a.addExon(new Exon(100, 110));
        a.addExon(new Exon(120, 130));
        a.addExon(new Exon(180, 200));
        transcripts.add(a);

        Transcript b = new Transcript(gene);
        b.addExon(new Exon(110, 125));
        b.addExon(new Exon(140, 145));
        transcripts.add(b);

        Transcript c = new Transcript(gene);
        c.addExon(new Exon(145, 150));
        c.addExon(new Exon(120, 125));
        c.addExon(new Exon(178, 185));
        c.addExon(new Exon(199, 210));
        transcripts.add(c);
        // Merging every exon of the three transcripts, whatever their input order: 100-110 and
        // 110-125 touch and join 120-130 and 120-125 into 100-130; 140-145 and 145-150 touch to
        // form 140-150; 178-185, 180-200 and 199-210 chain to 178-210. That gives three subregions
        // spanning 100 to 210, and shows that a shared end coordinate counts as overlap.
        RegionGroup<Region> grouped = Transcriptomics.createExpressedGene(gene, transcripts);
        assertNotNull(grouped);
        assertEquals(100, grouped.getStart());
        assertEquals(210, grouped.getStop());
        assertEquals(3, grouped.getSubregionCount());
    }

    @Test
    public void testExonMerging() {
        List<Exon> exons = new ArrayList<>();
        exons.add(new Exon(10, 20));
        exons.add(new Exon(40, 60));
        exons.add(new Exon(8, 25));
        exons.add(new Exon(55, 70));

        // Input is unsorted and 10-20 lies inside 8-25: 8-25 absorbs 10-20, and 40-60 overlaps
        // 55-70 to give 40-70, so two regions remain.
        List<Region> regions = Transcriptomics.mergeExonList(exons);
        assertNotNull(regions);
        assertEquals(2, regions.size());
    }

    @Test
    public void testGeneExpression() {
        Species human = Species.getSpecies("Human");
        // Counts reads from the BAM over the genes of human chromosome 19; at least one gene must
        // have a nonzero aligned count, not merely appear in the list.
        List<ExpressedGene> expressed = Transcriptomics.getGeneExpression(human.getChromosome("19", human.getDefaultVersion()), BAM_GALAXY);
        assertTrue(expressed.size() > 0);
        System.out.println("testGeneExpression " + expressed.size());
        boolean foundSequences = false;
        for (ExpressedGene gene : expressed) {
            if (gene.getAlignedSequences() > 0) {
                foundSequences = true;
                System.out.println(gene.getName() + " " + gene.getAlignedSequences());
            }
        }
        assertTrue(foundSequences);
    }

    @Test
    public void testAnalysisSaving() throws IOException {
        Species human = Species.getSpecies("Human");
        final Chromosome chromosome = human.getChromosome("19", human.getDefaultVersion());
        Genes genes = GenesFactory.createGeneSource(chromosome);
        genes.loadAllGeneDetails();
        File temp = File.createTempFile("expression", "test.gz");
        // Writes the analysis of the BAM over the loaded genes into the temporary gzip file, which
        // is read back below in the same test.
        Transcriptomics.analyzeAlignment(genes, BAM_GALAXY, temp);

        // read it again
        List<ExpressedRegion> expressed = new ArrayList<>();
        // The reader is bound to the same chromosome that produced the file; hasNext and next
        // drain it, and close is called once the loop ends.
        ExpressionReader reader = ExpressionReaderFactory.createReader(temp, chromosome, 10000L, null);
        while (reader.hasNext()) {
            expressed.add(reader.next());
        }
        reader.close();
        assertTrue(expressed.size() > 0);
    }

    @Test
    public void testMedian() {
        List<Integer> values = new ArrayList<>();
        // Expected medians: an empty list gives 0, one value is returned as itself, and for 3 and
        // 5 the mean of the two middle values, 4, comes back as an int.
        assertEquals(0, Transcriptomics.getMedianInteger(values));
        values.add(3);
        assertEquals(3, Transcriptomics.getMedianInteger(values));
        values.add(5);
        assertEquals(4, Transcriptomics.getMedianInteger(values));
    }

    @Test
    public void testMouseDesmin() {
        Mouse mouse = new Mouse();
        // The chromosome is built directly with the MM9 version id instead of taking the species
        // default as the human tests do.
        final Chromosome chromosome = new Chromosome(mouse, mouse.getChromosomeId("1"), Mouse.Version.MM9.id);
        Genes genes = GenesFactory.createGeneSource(chromosome);
        genes.loadAllGeneDetails();
        List<ExpressedGene> expressedGenes = Transcriptomics.getCodingGenesRegions(genes);
        boolean foundDes = false;
        for (ExpressedGene gene : expressedGenes) {
            // The name is compared in lower case, so a gene named Des or DES also counts.
            if (gene.getName().toLowerCase().equals("des")) {
                foundDes = true;
            }
            System.out.println(gene.getId());
        }
        assertTrue(foundDes);
    }

    @Test
    public void testMouseMissing() {
        Mouse mouse = new Mouse();
        final Chromosome chromosome = new Chromosome(mouse, mouse.getChromosomeId("1"), Mouse.Version.MM9.id);
        Genes genes = GenesFactory.createGeneSource(chromosome);
        genes.loadAllGeneDetails();
        List<ExpressedGene> expressedGenes = Transcriptomics.getCodingGenesRegions(genes);
        boolean foundGene = false;
        for (ExpressedGene gene : expressedGenes) {
            // Looks the gene up by its exact id string rather than by name.
            if (gene.getId().equals("ENSMUSG00000070103")) {
                foundGene = true;
            }
        }
        assertTrue(foundGene);
    }
}
