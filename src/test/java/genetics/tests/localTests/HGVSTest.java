/*
 * Checks HGVS naming and parsing in HGVSDNA against hand-built and Ensembl-loaded genes. Each
 * variant gets a stored position plus reference and reality strings. It is passed to
 * getGenomicName, getCodingName, getVariantName or getSimpleVariantName, and the returned text is
 * compared with the expected name. createGene builds a two-transcript gene with fixed exon, UTR
 * and CDS bounds, so coding numbers can be traced by hand. The DMD and FKRP tests load real gene
 * models and check that parseHGVS turns a generated coding name back into its starting coordinate.
 * Other tests call the reference, reality and intron-offset extractors directly on strings.
 */
package genetics.tests.localTests;

import genetics.lib.data.genes.Exon;
import genetics.lib.data.genes.Gene;
import genetics.lib.data.genes.Transcript;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.tools.variants.HGVSDNA;

import java.util.Random;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HGVSTest {

    /**
     * Test the genomic HGVS naming for a simple
     * substitution mutation.
     */
    @Test
    public void genomicSubstitutionTest() {
        // Genomic names report the stored position plus one, so position 10 becomes g.11.
        VariantGensearch var = new VariantGensearch(10);
        var.setReference("A");
        var.setReality("C");
        Assert.assertTrue(HGVSDNA.getGenomicName(var).equals("g.11A>C"));
    }

    /**
     * Test the genomic HGVS naming for a simple replacement
     * mutation.
     */
    @Test
    public void genomicReplacementTest() {
        VariantGensearch var = new VariantGensearch(10);
        var.setReference("ATG");
        var.setReality("CGT");
        // A same-length multi-base change is named delins over position+1 to position+length, here
        // 11 to 13.
        Assert.assertTrue(HGVSDNA.getGenomicName(var).equals("g.11_13delinsCGT"));
    }

    /**
     * Test the genomic HGVS naming for a simple
     * insertion mutation.
     */
    @Test
    public void genomicInsertionTest() {
        VariantGensearch var = new VariantGensearch(10);
        var.setReference("A");
        var.setReality("AC");
        // The shared leading A is dropped from the reality, and the remaining C goes between 11
        // and 12, the base at position plus one and the base after it.
        Assert.assertTrue(HGVSDNA.getGenomicName(var).equals("g.11_12insC"));

        var = new VariantGensearch(110);
        var.setReference("A");
        var.setReality("AC");
        Assert.assertTrue(HGVSDNA.getGenomicName(var).equals("g.111_112insC"));

        var = new VariantGensearch(110);
        var.setReference("A");
        var.setReality("ACTG");
        // Everything after the shared first base is inserted, so a three-base tail gives insCTG.
        Assert.assertTrue(HGVSDNA.getGenomicName(var).equals("g.111_112insCTG"));
    }

    /**
     * Test genomic HGVS naming for a simple deletion mutation.
     */
    @Test
    public void genomicDeletionTest() {
        VariantGensearch var = new VariantGensearch(10);
        // The leading N is a shared anchor base, and only the A after it counts as deleted.
        var.setReference("NA");
        var.setReality("N");
        // The deleted base is numbered position plus one, giving g.11.
        assertEquals("g.11delA", HGVSDNA.getGenomicName(var));
        assertEquals("delA", HGVSDNA.getSimpleVariantName(var, false));
        // With the reverse flag the deleted base is complemented, so A is printed as T.
        assertEquals("delT", HGVSDNA.getSimpleVariantName(var, true));

        var = new VariantGensearch(10);
        var.setReference("NATG");
        var.setReality("N");
        // Three deleted bases after the anchor span 11 to 13.
        assertEquals("g.11_13delATG", HGVSDNA.getGenomicName(var));
    }

    /**
     * Dummy gene to use to test coding HGVS variants.
     *
     * @return dummy gene
     */
    private Gene createGene() {
        // Transcript 0 is forward with four exons: UTR5-only 100-110, then 120-300 coding from 150
        // with CDS indices 0 to 149, then 350-480 with CDS indices 150 to 249 and UTR3 from 450,
        // then UTR3-only 490-500.
        Gene gene = new Gene(null, null, "1", "Gene", 100, 500);
        Transcript trans1 = new Transcript(gene);
        trans1.setName("T1");
        trans1.setReverse(false);
        trans1.setStart(100);
        trans1.setStart(500);
        trans1.setType(Transcript.Type.Protein);
        Exon exStart = new Exon(100, 110);
        exStart.setUtr5Start(100);
        exStart.setUtr5Stop(110);
        trans1.addExon(exStart);
        Exon ex1 = new Exon(120, 300);
        ex1.setUtr5Start(120);
        ex1.setUtr5Stop(150);
        // CDS index 0 at genomic 150 puts c.1 at 150, so genomic 200 is index 50, named c.51.
        ex1.setCodingStart(150);
        ex1.setCodingStop(300);
        ex1.setCdsStart(0);
        ex1.setCdsStop(149);
        trans1.addExon(ex1);
        Exon ex2 = new Exon(350, 480);
        // CDS index 150 at genomic 350 makes 350 c.151 and 400 c.201.
        ex2.setCdsStart(150);
        ex2.setCdsStop(249);
        ex2.setCodingStart(350);
        ex2.setCodingStop(450);
        ex2.setUtr3Start(450);
        ex2.setUtr3Stop(480);
        trans1.addExon(ex2);
        Exon exEnd = new Exon(490, 500);
        exEnd.setUtr3Start(490);
        exEnd.setUtr3Stop(500);
        trans1.addExon(exEnd);
        gene.addTranscript(trans1);

        // Transcript 1 is on the reverse strand, with its UTR5 at the high end (490-500) and its
        // UTR3 at the low end (100-200).
        Transcript trans2 = new Transcript(gene);
        gene.addTranscript(trans2);
        trans2.setName("T1");
        trans2.setReverse(true);
        trans2.setStart(100);
        trans2.setStart(500);
        trans2.setType(Transcript.Type.Protein);
        Exon exReverse2 = new Exon(100, 400);
        exReverse2.setUtr3Start(100);
        exReverse2.setUtr3Stop(200);
        exReverse2.setCodingStart(200);
        exReverse2.setCodingStop(400);
        exReverse2.setCdsStart(50);
        exReverse2.setCdsStop(249);
        trans2.addExon(exReverse2);
        Exon exReverse1 = new Exon(450, 500);
        exReverse1.setUtr5Start(500);
        exReverse1.setUtr5Stop(490);
        exReverse1.setCodingStart(450);
        exReverse1.setCodingStop(490);
        exReverse1.setCdsStart(0);
        exReverse1.setCdsStop(49);
        trans2.addExon(exReverse1);
        return gene;
    }

    /**
     * Test if coding HGVS is handled correctly for a substitution mutation.
     */
    @Test
    public void codingSubstitution() {
        VariantGensearch var = new VariantGensearch(200);
        var.setReference("A");
        var.setReality("C");
        // 200 minus coding start 150 is CDS index 50, reported as c.51.
        assertEquals("c.51A>C", HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(400);
        var.setReference("A");
        var.setReality("C");
        assertEquals("c.201A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(350);
        var.setReference("A");
        var.setReality("C");
        assertEquals("c.151A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(340);
        var.setReference("A");
        var.setReality("C");
        // 340 lies 10 bases before exon 2 at 350, so it is named from exon 2's first coding base
        // c.151 with offset -10.
        assertEquals("c.151-10A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(310);
        var.setReference("A");
        var.setReality("C");
        // 310 is 10 bases past exon 1's end at 300 and is expected as c.151+10.
        assertEquals("c.151+10A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(140);
        var.setReference("A");
        var.setReality("C");
        // 140 lies 10 bases before the coding start at 150, so it gets a negative 5' UTR number.
        assertEquals("c.-10A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(149);
        var.setReference("A");
        var.setReality("C");
        assertEquals("c.-1A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(105);
        var.setReference("A");
        var.setReality("C");
        // Counting back from the coding start, the 30 UTR5 bases of exon 120-150 plus 105 through
        // 110 of the first exon give -36, and the intron bases in between are skipped.
        assertEquals("c.-36A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(460);
        var.setReference("A");
        var.setReality("C");
        // 460 is 10 bases past the UTR3 start at 450, named *11 after the stop.
        assertEquals("c.*11A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(495);
        var.setReference("A");
        var.setReality("C");
        // 495 lies in the UTR3-only last exon, so the count carries on from the UTR3 bases of exon
        // 350-480, skips the intron and gives *35.
        assertEquals("c.*35A>C",
                     HGVSDNA.getCodingName(var, createGene(), 0));
    }

    /**
     * Test if coding HGVS works with deletion mutations.
     */
    @Test
    public void codingDeletion() {
        // Reuses the codingSubstitution positions with a one-base deletion after an anchor N; each
        // expected number matches the substitution at the same position.
        VariantGensearch var = new VariantGensearch(200);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.51delA", HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(400);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.201delA",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(350);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.151delA",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(340);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.151-10delA",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(310);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.151+10delA",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(301);
        var.setReference("NAC");
        var.setReality("N");
        // The two bases after anchor 301 sit 1 and 2 past exon 1, so the range is written once
        // with intron offsets +1_2.
        assertEquals("c.151+1_2delAC",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(140);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.-10delA",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(460);
        var.setReference("NA");
        var.setReality("N");
        assertEquals("c.*11delA",
                     HGVSDNA.getCodingName(var, createGene(), 0));
    }

    /**
     * Test coding names of a substitution and a deletion on a reversed transcript.
     */
    @Test
    public void codingDeletionBug() {
        VariantGensearch var = new VariantGensearch(349);
        var.setReference("A");
        var.setReality("C");
        Gene gene = createGene();
        // Flipping transcript 0 to reverse makes coding numbers run from the high end, so 349,
        // just before exon 2, becomes the intronic c.251+1 and A>C is printed complemented as T>G.
        gene.getTranscript(0).setReverse(true);
        assertEquals("c.251+1T>G",
                     HGVSDNA.getCodingName(var, gene, 0));

        var = new VariantGensearch(348);
        var.setReference("NAC");
        var.setReality("N");
        gene.getTranscript(0).setReverse(true);
        // The deleted AC is reverse-complemented to GT; the same gene object stays reversed from
        // the previous case.
        assertEquals("c.251+1_2delGT",
                     HGVSDNA.getCodingName(var, gene, 0));
    }

    /**
     * Test if HGVS coding handles insertions correctly.
     */
    @Test
    public void codingInsertion() {
        VariantGensearch var = new VariantGensearch(200);
        var.setReference("A");
        var.setReality("ACT");
        // The insertion after c.51 is written between c.51 and c.52 and holds the bases after the
        // shared A.
        assertEquals("c.51_52insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(400);
        var.setReference("A");
        var.setReality("ACT");
        assertEquals("c.201_202insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(350);
        var.setReference("A");
        var.setReality("ACT");
        assertEquals("c.151_152insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(340);
        var.setReference("A");
        var.setReality("ACT");
        // For an intronic flank only the offset of the second base is written, so c.151-10 and the
        // base after it become c.151-10_11.
        assertEquals("c.151-10_11insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(310);
        var.setReference("A");
        var.setReality("ACT");
        assertEquals("c.151+10_11insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(140);
        var.setReference("A");
        var.setReality("ACT");
        assertEquals("c.-10_11insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
        var = new VariantGensearch(460);
        var.setReference("A");
        var.setReality("ACT");
        assertEquals("c.*11_12insCT",
                     HGVSDNA.getCodingName(var, createGene(), 0));
    }

    /**
     * Genomic names are parsed without a transcript: a prefix up to the colon and any change text
     * after the number are ignored, and the number is returned as written.
     */
    @Test
    public void testGlobalParsing() {
        assertEquals(0, HGVSDNA.parseHGVS("g.0", null));
        assertEquals(10, HGVSDNA.parseHGVS("g.10", null));
        assertEquals(12, HGVSDNA.parseHGVS("asdf:g.12", null));
        assertEquals(444, HGVSDNA.parseHGVS("asdf:g.444AC>TG", null));
        assertEquals(444, HGVSDNA.parseHGVS("asdf_1432:g.444AC>TG", null));
    }

    @Test
    public void testVariantName() {
        VariantGensearch var = new VariantGensearch(0);
        var.setReference("A");
        var.setReality("C");
        // Without a genomic prefix only the change part is produced.
        assertEquals("A>C", HGVSDNA.getVariantName(var, 0, false));

        // A variant with no reference or reality gives an empty name.
        var = new VariantGensearch(0);
        assertEquals("", HGVSDNA.getVariantName(var, 0, false));
    }

    @Test
    public void testVariantNameReverse() {
        VariantGensearch var = new VariantGensearch(0);
        var.setReference("A");
        var.setReality("C");
        // The reverse flag complements each base, so A>C becomes T>G.
        assertEquals("T>G", HGVSDNA.getVariantName(var, 0, true));

        var = new VariantGensearch(0);
        assertEquals("", HGVSDNA.getVariantName(var, 0, true));
    }

    @Test
    public void testTranscriptParsing() {
        Gene gene = createGene();
        Transcript transcript = gene.getTranscript(0);
        // This inverts codingSubstitution: c.11 maps to 150 + 11 - 1 = 160, and c.161 maps to 350
        // + 10 = 360.
        assertEquals(160, HGVSDNA.parseHGVS("c.11A>C", transcript));
        assertEquals(360, HGVSDNA.parseHGVS("c.161A>C", transcript));
        assertEquals(400, HGVSDNA.parseHGVS("c.201_202insCT", transcript));
        assertEquals(141, HGVSDNA.parseHGVS("c.-10_11delA", transcript));
        // c.*10 maps to 450 + 10 - 1 = 459, one below the 460 that was named *11.
        assertEquals(459, HGVSDNA.parseHGVS("c.*10_11insCT", transcript));

        transcript = gene.getTranscript(1);
        // On reverse transcript 1, coding positions count down from 490, so c.10 is 490 - 10 + 1 =
        // 481.
        assertEquals(481, HGVSDNA.parseHGVS("c.10A>C", transcript));
        assertEquals(509, HGVSDNA.parseHGVS("c.-10_11delA", transcript));
        // 3' UTR positions count down from 200, so c.*10 is 191.
        assertEquals(191, HGVSDNA.parseHGVS("c.*10_11insCT", transcript));
    }

    /**
     * One shared Human object supplies the default assembly version to every Ensembl-backed test.
     */
    private static final Human HUMAN = new Human();

    /**
     * Real life test for the "+1" problem on the coding level
     * using the DMD gene on the human reference genome.
     */
    @Test
    public void testDMD() {
        // Loads the DMD gene model on chromosome X. The gene is marked reverse before its details
        // are loaded, and transcript 0 must be the listed Ensembl transcript.
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "X", HUMAN.getDefaultVersion());
        Gene gene = new Gene(null, null, "ENSG00000198947", "DMD", 31132807,
                             33357557);
        gene.setReverse(true);
        genes.loadGeneDetails(gene);
        Assert.assertEquals("ENST00000357033", gene.getTranscript(0).getId());

        VariantGensearch var = new VariantGensearch(33229428);
        // A variant with no reference or reality gives only the position. On this reverse gene
        // 33229428 is c.1, and the next higher coordinate is upstream, c.-1.
        assertEquals("c.1", HGVSDNA.getCodingName(var, gene, 0));

        var = new VariantGensearch(33229429);
        assertEquals("c.-1", HGVSDNA.getCodingName(var, gene, 0));

        var = new VariantGensearch(31140034);
        assertEquals("c.*1", HGVSDNA.getCodingName(var, gene, 0));
        // Parsing the generated 3' UTR name must give back the original coordinate.
        assertEquals(var.getPosition(), HGVSDNA.parseHGVS(
                HGVSDNA.getCodingName(var, gene, 0), gene.getTranscript(0)));

        var = new VariantGensearch(33229397);
        System.out.println("Test");
        // Checks intron edges: the base just past exon 1 is c.31+1 and the base just before exon 2
        // is c.32-1.
        assertEquals("c.31+1",
                     HGVSDNA.getCodingName(var, gene, 0));

        var = new VariantGensearch(33038317);
        assertEquals("c.32-1", HGVSDNA.getCodingName(var, gene, 0));
    }

    /**
     * Real life test for the "+1" coding problem using
     * the DENND2A gene.
     */
    @Test
    @Ignore
    public void testDENND2A() {
        // Marked ignored, so it is skipped by default; it checks a deep intronic 5' UTR name on
        // transcript 1.
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "7", HUMAN.getDefaultVersion());
        Gene gene = new Gene(null, null, "ENSG00000146966", "DENND2A",
                             140218219, 140373792);
        gene.setReverse(true);
        genes.loadGeneDetails(gene);
        Assert.assertEquals("ENST00000275884", gene.getTranscript(0).getId());
        System.out.println(gene.getTranscript(4));

        VariantGensearch var = new VariantGensearch(140302143);
        assertEquals("c.-1-14564",
                     HGVSDNA.getCodingName(var, gene, 1));

    }

    /**
     * Test on the correctness of the /parsing/ of HGVS names against
     * coordinates. This test does a full correctness test
     * of both the generation and parsing.
     */
    @Test
    public void testDMDRandom() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "X", HUMAN.getDefaultVersion());
        int start = 31132807;
        int stop = 33357557;

        Gene gene = new Gene(null, null, "ENSG00000198947", "DMD", start,
                             stop);
        gene.setReverse(true);
        genes.loadGeneDetails(gene);

        // Unseeded, so each run samples different positions.
        Random rand = new Random();
        for (int i = 0; i < 100; i++) {
            // The product stays below stop - start and is truncated, so pos lies in [start, stop).
            int offset = (int) (rand.nextDouble() * (stop - start));
            int pos = start + offset;
            VariantGensearch var = new VariantGensearch(pos);
            String hgvsName = HGVSDNA.getCodingName(var, gene, 0);
            // Each generated coding name must parse back to the same coordinate on transcript 0.
            Assert.assertEquals(pos,
                                HGVSDNA.parseHGVS(hgvsName, gene.getTranscript(0)));
        }
    }

    /**
     * Real life test using FKRP gene on human reference genome data.
     */
    @Test
    public void testFKRP() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "19", HUMAN.getDefaultVersion());
        Gene gene = new Gene(null, null, "ENSG00000181027", "FKRP", 47249302,
                             47261831);
        // FKRP is loaded without setReverse, so its coding names count upward with the coordinate.
        genes.loadGeneDetails(gene);
        VariantGensearch var = new VariantGensearch(47258667);
        // A base in an intron of the 5' UTR is named from the nearest exon base plus an offset, as
        // in c.-39-1.
        assertEquals("c.-39-1", HGVSDNA.getCodingName(var, gene, 0));

        var = new VariantGensearch(47251921);
        assertEquals("c.-40", HGVSDNA.getCodingName(var, gene, 0));

        var = new VariantGensearch(47251344);
        assertEquals("c.-191",
                     HGVSDNA.getCodingName(var, gene, 0));



        // Parsing runs the other way: c.-252-1 is the base before the exon base numbered c.-252.
        assertEquals(47251282, HGVSDNA.parseHGVS("c.-252-1", gene.getTranscript(0)));
        assertEquals(47249414,
                     HGVSDNA.parseHGVS("c.-253+68", gene.getTranscript(0)));
    }

    /**
     * Test to see if the FKRP gene does not produce
     * a stack overflow.
     */
    @Test
    public void testStackOverflowError() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "19", HUMAN.getDefaultVersion());
        Gene gene = new Gene(null, null, "ENSG00000181027", "FKRP", 47249302,
                                47261831);
        genes.loadGeneDetails(gene);

        // The test passes only if this position is named and parsed back to itself without a stack
        // overflow.
        VariantGensearch var = new VariantGensearch(47252315);
        String hgvsName = HGVSDNA.getCodingName(var, gene, 0);
        assertEquals(47252315, HGVSDNA.parseHGVS(hgvsName, gene.getTranscript(0)));
    }

    /**
     * Full coordinate test of the FKRP gene, to check both the
     * HGVS naming and parsing of coding coordinates.
     */
    @Test
    public void testFKRPRandom() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "19", HUMAN.getDefaultVersion());
        int start = 47249302;
        int stop = 47261831;
        Gene gene = new Gene(null, null, "ENSG00000181027", "FKRP", start, stop);
        genes.loadGeneDetails(gene);

        // Seed 0 makes the 100 positions the same on every run.
        Random rand = new Random(0);
        for (int i = 0; i < 100; i++) {
            // 12491 + 38 equals stop - start (12529), so the offsets cover the whole gene span.
            int offset = (int) (rand.nextDouble() * (12491 + 38));
            int pos = start + offset;
            System.out.println("test " + pos);
            VariantGensearch var = new VariantGensearch(pos);
            String hgvsName = HGVSDNA.getCodingName(var, gene, 0);
            Assert.assertEquals(pos,
                         HGVSDNA.parseHGVS(hgvsName, gene.getTranscript(0)));
        }
    }

    /**
     * Test the intron number parser directly.
     */
    @Test
    public void testIntronParser() {
        // Forward strand: the signed offset after the anchor is returned as written, for plain, 5'
        // UTR, 3' UTR and range anchors.
        for (int i = -20; i < 20; i++) {
            if (i == 0)
                continue;
            String dir = (i < 0) ? "-" : "+";
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.100" + dir + Math.abs(i), false));

            assertEquals(i, HGVSDNA.getIntroCoordinates("c.-100" + dir + Math.abs(i), false));
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.*100" + dir + Math.abs(i), false));
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.20_23" + dir + Math.abs(i), false));
        }
        for (int i = -20; i < 20; i++) {
            if (i == 0)
                continue;
            // With reverse set the sign flips, so +k parses to -k and -k to +k.
            String dir = (i < 0) ? "+" : "-";
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.100" + dir + Math.abs(i), true));
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.-100" + dir + Math.abs(i), true));
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.*100" + dir + Math.abs(i), true));
            assertEquals(i, HGVSDNA.getIntroCoordinates("c.20_23" + dir + Math.abs(i), true));
        }
    }

    @Test
    public void storedVariantFail() {
        VariantGensearch variant = new VariantGensearch(100);
        // A variant with no reference or reality gives an empty simple name.
        assertEquals("", HGVSDNA.getSimpleVariantName(variant));
    }

    @Test
    public void testReverseSimpleNameInsertion() {
        VariantGensearch variant = new VariantGensearch(100);
        variant.setReference("");
        variant.setReality("A");
        // The reference may be empty or carry a shared leading base; both give only the inserted
        // base, complemented when reverse is set.
        assertEquals("insA", HGVSDNA.getSimpleVariantName(variant, false));
        assertEquals("insT", HGVSDNA.getSimpleVariantName(variant, true));

        variant.setReference("G");
        variant.setReality("GA");
        assertEquals("insA", HGVSDNA.getSimpleVariantName(variant, false));
        assertEquals("insT", HGVSDNA.getSimpleVariantName(variant, true));
    }

    /**
     * Tests that "erroneous" HGVS names are parsed to -1.
     */
    @Test
    public void testParsingErrors() {
        // Each malformed or incomplete name, including text with no coordinate type, parses to -1.
        assertEquals(-1, HGVSDNA.parseHGVS("", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("c", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("c.", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("c.A", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("g", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("g.", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("g.A", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("g.*aa", createGene().getTranscript(0)));
        assertEquals(-1, HGVSDNA.parseHGVS("asdfa", createGene().getTranscript(0)));
    }

    /**
     * Test that HGVS strings without an intron offset give 0.
     */
    @Test
    public void testIntronParserErrors() {
        assertEquals(0, HGVSDNA.getIntroCoordinates("", false));
        assertEquals(0, HGVSDNA.getIntroCoordinates("c.100", false));
        assertEquals(0, HGVSDNA.getIntroCoordinates("c.100_101", false));
        assertEquals(0, HGVSDNA.getIntroCoordinates("c.100A>G", false));
        // The leading minus of a 5' UTR anchor is not read as the offset; only the trailing -160
        // is.
        assertEquals(-160, HGVSDNA.getIntroCoordinates("c.-251-160", false));
    }

    /**
     * Test to check for stack overflow.
     */
    @Test
    public void potentialStackoverflow() {
        // Builds a three-exon transcript without asserting anything; the test passes if
        // construction and addExon return normally.
        Transcript transcript = new Transcript(null);
        transcript.setStart(100);
        transcript.setStop(150);
        Exon ex1 = new Exon(100, 110);
        ex1.setUtr5Start(100);
        ex1.setUtr5Stop(110);
        Exon ex2 = new Exon(120, 130);
        ex1.setUtr5Start(120);
        ex1.setUtr5Stop(130);
        Exon ex3 = new Exon(140, 150);
        ex1.setUtr5Start(140);
        ex1.setUtr5Stop(143);
        ex1.setCodingStart(144);
        ex1.setUtr5Stop(146);
        ex1.setUtr3Start(147);
        ex1.setUtr3Stop(150);
        transcript.addExon(ex1);
        transcript.addExon(ex2);
        transcript.addExon(ex3);
    }

    /**
     * Test the HGVS reference extractor.
     */
    @Test
    public void textExtractReference() {
        // The reference is the text before '>' with any position prefix skipped. An insertion has
        // no reference, and a deletion's reference is its deleted bases.
        assertEquals("T", HGVSDNA.getReference("T>C"));
        assertEquals("T", HGVSDNA.getReference("g.41223094T>C"));

        assertEquals("", HGVSDNA.getReference("g.41223094_41223094insC"));
        assertEquals("C", HGVSDNA.getReference("g.41223094_41223094delC"));
    }

    /**
     * Test the HGVS reality extractor.
     */
    @Test
    public void testExtractReality() {
        // The reality is the text after '>'. It is empty for a deletion and holds the inserted
        // bases for an insertion.
        assertEquals("C", HGVSDNA.getReality("T>C"));
        assertEquals("C", HGVSDNA.getReality("g.41223094T>C"));

        assertEquals("", HGVSDNA.getReality("T>"));
        assertEquals("", HGVSDNA.getReality("g.41223094_41223094delC"));
        assertEquals("C", HGVSDNA.getReality("g.41223094_41223094insC"));
    }
}
