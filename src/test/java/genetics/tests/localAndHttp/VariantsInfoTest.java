/*
 * Runs variant annotation lookups end to end and checks what they write back. Each test builds a
 * VariantGensearch at a fixed position with a reference allele and an observed allele. It then
 * hands the variant either to a VariantInfoManager through checkVariantSlow or straight to a
 * source's getInformationSlow. The assertions read fields the lookup filled into that same object:
 * the rs identifier, PolyPhen2 and SIFT calls and scores, clinical significance and population
 * frequency. Every lookup is scoped by a Chromosome built from a Human and the HG19 version id,
 * and tests share no state.
 */
package genetics.tests.localAndHttp;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.variants.data.ClinicalSignificance;
import genetics.lib.resources.variants.data.PolyPhen2;
import genetics.lib.resources.variants.data.SIFT;
import genetics.lib.resources.variants.data.VariantGensearch;
import genetics.lib.resources.variants.info.ensembl.VariantInfoEnsemblSomatic;
import genetics.lib.resources.variants.info.ensemblRest.VariantInfoEnsemblRest;
import genetics.lib.resources.variants.store.VariantInfoManager;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Holds no fields, so each test builds its own manager or source, and the tests can run in any
 * order.
 */
public class VariantsInfoTest {
    /**
     * Returns a single-base substitution, G read as A at 25304056. somanticTest and
     * variantInfoStoreTest both feed it to chromosome 19 lookups and expect the same identifier,
     * so the direct source and the manager must agree on it.
     */
    private VariantGensearch getSomaticVariant(){
        int pos = 25304056;
        String reference = "G";
        String read = "A";
        VariantGensearch variant =
                new VariantGensearch(25304056);
        variant.setReality("A");
        variant.setReference("G");
        return variant;
    }
    /**
     * Builds a deletion written with a shared leading base: reference NG becomes N, so the one
     * base after the anchor at 86364706 is removed.
     */
    private VariantGensearch getDeletion(){
        int pos = 86364706;
        String reference = "NG";
        String read = "N";
        VariantGensearch variant =
                new VariantGensearch(86364706);
        variant.setReality("N");
        variant.setReference("NG");
        return variant;
    }
    /**
     * Builds a large insertion: the read keeps the anchor base C and appends 18 more bases, 19
     * characters in all, against a one-base reference.
     */
    private VariantGensearch getCrazyIndel(){
        int pos = 29885566;
        String reference = "C";
        String read = "CAAGTCCCCTGAGAAGGCC";
        VariantGensearch variant =
                new VariantGensearch(29885566);
        variant.setReality("CAAGTCCCCTGAGAAGGCC");
        variant.setReference("C");
        return variant;
    }
    /**
     * Builds the smallest insertion form, T read as TA, one base added after the anchor.
     */
    private VariantGensearch getSmallInsertion(){
        int pos = 15694163;
        String reference = "T";
        String read = "TA";
        VariantGensearch variant =
                new VariantGensearch(15694163);
        variant.setReality("TA");
        variant.setReference("T");
        return variant;
    }
    /**
     * Builds an insertion of four bases after the anchor T, giving TTAAT.
     */
    private VariantGensearch getQuadInsertion(){
        int pos = 15378824;
        String reference = "T";
        String read = "TTAAT";
        VariantGensearch variant =
                new VariantGensearch(15378824);
        variant.setReality("TTAAT");
        variant.setReference("T");
        return variant;
    }
    /**
     * Builds a two-base insertion, C read as CAC. Only the ignored testDoubleInsertionWrong uses
     * it.
     */
    private VariantGensearch getDoubleInsertionWrong(){
        int pos = 10808775;
        String reference = "C";
        String read = "CAC";
        VariantGensearch variant =
                new VariantGensearch(10808775);
        variant.setReality("CAC");
        variant.setReference("C");
        return variant;
    }

    /**
     * Builds a T to C substitution at 1551926 for testWrongPrediction, which checks both
     * prediction calls and the PolyPhen2 score.
     */
    private VariantGensearch getWronglyPredicted(){
        int pos = 1551926;
        String reference = "T";
        String read = "C";
        VariantGensearch variant =
                new VariantGensearch(1551926);
        variant.setReality("C");
        variant.setReference("T");
        return variant;
    }
    /**
     * Builds a T to C substitution at 147207677. Both testPrediction, through the manager, and
     * testREST, through the source directly, use it with matching prediction and score assertions.
     */
    private VariantGensearch getWronglyPredicted2(){
        int pos = 147207677;
        String reference = "T";
        String read = "C";
        VariantGensearch variant =
                new VariantGensearch(147207677);
        variant.setReality("C");
        variant.setReference("T");
        return variant;
    }

    @Test
    public void somanticTest() throws IOException {
        // Queries the source class directly and skips the manager, so this test covers that source
        // on its own.
        VariantInfoEnsemblSomatic source = new VariantInfoEnsemblSomatic(
                new Chromosome(new Human(), 19, Human.Version.HG19.id));
        VariantGensearch variant =
                getSomaticVariant();
        // The call's result is ignored; the asserts below read the variant object, so the lookup
        // must fill the variant passed in. The third argument is passed as null.
        source.getInformationSlow(variant.getPosition(), variant, null);

        Assert.assertEquals("rs145289852", variant.getID());
        // With a delta of 0.01, any score from 0.985 to 1.005 passes.
        Assert.assertEquals(0.995, variant.getPolyPhen2Score(), 0.01);
    }

    @Test
    public void variantInfoStoreTest(){
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 19, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getSomaticVariant();
        // checkVariantSlow also updates the variant in place; only the identifier is checked here.
        manager.checkVariantSlow(variant);
        Assert.assertEquals("rs145289852", variant.getID());
    }

    @Test
    public void testBigIndel(){
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 21, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getCrazyIndel();
        // Only the identifier is asserted, so this checks that an 18-base insertion is matched at
        // all.
        manager.checkVariantSlow(variant);
        Assert.assertEquals("rs147489453", variant.getID());
    }

    @Test public void smallIndel(){
        final String id = "rs369379841";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 1, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getSmallInsertion();
        manager.checkVariantSlow(variant);
        Assert.assertEquals("rs369379841", variant.getID());
    }
    @Test public void smallDeletion(){
        final String id = "rs56274257";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 1, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getDeletion();
        manager.checkVariantSlow(variant);
        Assert.assertEquals("rs56274257", variant.getID());
    }
    @Test @Ignore public void testBigNotEqualInsertion(){
        final String id = "rs57516013";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 1, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getQuadInsertion();
        manager.checkVariantSlow(variant);
        Assert.assertEquals(id, variant.getID());
    }
    @Test @Ignore public void testDoubleInsertionWrong(){
        final String id = "";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 1, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getDoubleInsertionWrong();
        manager.checkVariantSlow(variant);
        // assertEquals compares exact strings, so only an ID equal to the id constant above
        // passes.
        Assert.assertEquals(id, variant.getID());
    }

    @Test public void testWrongPrediction(){
        final String id = "rs7418389";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 0, Human.Version.HG19.id)
        );
        VariantGensearch variant =
                getWronglyPredicted();
        manager.checkVariantSlow(variant);
        Assert.assertEquals(id, variant.getID());
        Assert.assertEquals(PolyPhen2.Benign, variant.getPolyPhen2Prediction());
        Assert.assertEquals(SIFT.Tolerated, variant.getSiftPrediction());
        // Passes only when the score lies within 0.01 of zero on either side. For example, 0.005
        // passes and 0.02 fails.
        Assert.assertFalse(Math.abs(0 - variant.getPolyPhen2Score()) > 0.01);
    }

    @Test public void testIndelDisplacement(){
        final String id = "rs45533739";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 0, Human.Version.HG19.id)
        );
        // Reference CAGAAG read as C removes the five bases after the anchor C at 201341180.
        VariantGensearch variant = new VariantGensearch(201341180);
        variant.setReference("CAGAAG");
        variant.setReality("C");
        manager.checkVariantSlow(variant);
        Assert.assertEquals(id, variant.getID());
    }

    @Test public void testIndelIssue(){
        final String id = "";
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(new Human(), 4, Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(77745852);
        variant.setReference("C");
        variant.setReality("CA");
        manager.checkVariantSlow(variant);
        // The expected ID here is the constant declared at the top of the test, compared exactly.
        Assert.assertEquals(id, variant.getID());
    }

    @Test public void testPrediction(){
        //rs17107315
        final String id = "rs17107315";
        Human human = new Human();
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(human, human.getChromosomeId("chr5"), Human.Version.HG19.id)
        );
        VariantGensearch variant = getWronglyPredicted2();
        manager.checkVariantSlow(variant);
        Assert.assertEquals(id, variant.getID());
        Assert.assertEquals(PolyPhen2.Benign, variant.getPolyPhen2Prediction());
        Assert.assertEquals(SIFT.Tolerated, variant.getSiftPrediction());
        // A delta of 0.01 around 0.013 accepts scores from 0.003 to 0.023. The SIFT check below
        // only sets a lower bound of 0.76.
        Assert.assertEquals(0.013, variant.getPolyPhen2Score(), 0.01);
        Assert.assertTrue(0.76 <= variant.getSiftScore());
        // Clinical significance is expected as OTHER; testREST expects the same for this variant
        // from the direct source.
        Assert.assertEquals(ClinicalSignificance.OTHER, variant.getClinicalSignificance());
    }

    @Test public void testWronglyUnknownSNP(){
        final String id = "rs11903960";
        Human human = new Human();
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(human, human.getChromosomeId("chr2"), Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(71743375);
        variant.setReference("T");
        variant.setReality("C");
        manager.checkVariantSlow(variant);
        Assert.assertEquals(id, variant.getID());
    }

    @Test public void testIndelWithAlternatives(){
        final String id = "rs79799565";
        Human human = new Human();
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(human, human.getChromosomeId("chr2"), Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(179578138);
        variant.setReference("A");
        variant.setReality("AC");
        manager.checkVariantSlow(variant);
        // The insertion A read as AC at 179578138 is checked here through the manager.
        // testIndelWithAlternativesRest checks the same variant through the source directly.
        Assert.assertEquals(id, variant.getID());
    }
    @Test public void mafIssue(){
        final String id = "rs1801058";
        Human human = new Human();
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(human, human.getChromosomeId("chr4"), Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(3039149);
        variant.setReference("T");
        variant.setReality("C");
        manager.checkVariantSlow(variant);
        // Only the identifier is asserted for this substitution on chromosome 4.
        Assert.assertEquals(id, variant.getID());
    }

    //REST API
    @Test
    public void testREST(){
        //rs17107315
        final String id = "rs17107315";
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr5"), Human.Version.HG19.id)
        );
        VariantGensearch variant = getWronglyPredicted2();
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals(id, variant.getID());
        Assert.assertEquals(ClinicalSignificance.OTHER, variant.getClinicalSignificance());
        // The tight delta of 0.0005 accepts frequencies from 0.0055 to 0.0065 only.
        Assert.assertEquals(0.006, variant.getPopulationFrequency(), 0.0005);
        Assert.assertEquals(PolyPhen2.Benign, variant.getPolyPhen2Prediction());
        Assert.assertEquals(SIFT.Tolerated, variant.getSiftPrediction());
        Assert.assertEquals(0.013, variant.getPolyPhen2Score(), 0.01);
        Assert.assertTrue(0.76 <= variant.getSiftScore());
    }
    @Test
    public void testRESTKielBasic(){
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr2"), Human.Version.HG19.id)
        );
        // Reference A read as AA adds one base. The next block reuses the same source at the same
        // position with AAA.
        VariantGensearch variant = new VariantGensearch(58453842);
        variant.setReference("A");
        variant.setReality("AA");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals("rs372101290",variant.getID());
        Assert.assertEquals(0.26, variant.getPopulationFrequency(), 0.01);

        // A fresh variant object is made, so nothing from the first lookup carries over. Both the
        // one-base and two-base insertions must resolve to rs372101290 with a frequency between
        // 0.25 and 0.27.
        variant = new VariantGensearch(58453842);
        variant.setReference("A");
        variant.setReality("AAA");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals("rs372101290", variant.getID());
        Assert.assertEquals(0.26, variant.getPopulationFrequency(), 0.01);

        variant = new VariantGensearch(215657182);
        variant.setReference("A");
        // The read is set to the empty string against the one-base reference A. The lookup must
        // still return rs56130510 and a frequency of 0.43 to 0.45.
        variant.setReality("");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals("rs56130510",variant.getID());
        Assert.assertEquals(0.44, variant.getPopulationFrequency(), 0.01);
    }
    @Test
    public void testRESTKielNotExisting(){
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr2"), Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(58453842);
        variant.setReference("A");
        variant.setReality("AA");
        // The ID is set before the lookup. The test checks that it is still the same afterwards
        // and that the frequency comes back as -1, within 0.01.
        variant.setID("rs370498731");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals("rs370498731",variant.getID());
        Assert.assertEquals(-1, variant.getPopulationFrequency(), 0.01);
    }
    @Test
    public void testRESTKielWrongReference(){
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr11"), Human.Version.HG19.id)
        );
        String id = "rs659243";
        VariantGensearch variant = new VariantGensearch(108183166);
        variant.setReference("A");
        variant.setReality("G");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals(id,variant.getID());
        // The expected frequency is 1 within 0.01, so values from 0.99 to 1.01 pass.
        Assert.assertEquals(1, variant.getPopulationFrequency(), 0.01);
    }
    @Test public void testIndelWithAlternativesRest(){
        final String id = "rs79799565";
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr2"), Human.Version.HG19.id)
        );
        // This is the same variant as testIndelWithAlternatives, so the manager and the direct
        // source are expected to give the same rs79799565.
        VariantGensearch variant = new VariantGensearch(179578138);
        variant.setReference("A");
        variant.setReality("AC");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals(id, variant.getID());
    }
    @Test
    public void alternativesIssue(){
        final String id = "rs1799966";
        Human human = new Human();
        VariantInfoManager manager = new VariantInfoManager(
                new Chromosome(human, human.getChromosomeId("chr17"), Human.Version.HG19.id)
        );
        // The manager's result for this T to C substitution on chromosome 17 is compared with
        // alternativesIssueRest, which queries the source directly.
        VariantGensearch variant = new VariantGensearch(41223093);
        variant.setReference("T");
        variant.setReality("C");
        manager.checkVariantSlow(variant);
        Assert.assertEquals(id, variant.getID());
    }
    @Test
    public void alternativesIssueRest(){
        final String id = "rs1799966";
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr17"), Human.Version.HG19.id)
        );
        // This is the same variant as alternativesIssue, checked through the source directly for
        // the same identifier.
        VariantGensearch variant = new VariantGensearch(41223093);
        variant.setReference("T");
        variant.setReality("C");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals(id, variant.getID());
    }
    @Test
    public void clinVarIssue(){
        final String id = "rs28997576";
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr2"), Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(215617177);
        variant.setReference("C");
        variant.setReality("G");
        source.getInformationSlow(variant.getPosition(), variant, null);
        Assert.assertEquals(id, variant.getID());
        // Besides the identifier, this checks that the clinical significance read for this
        // substitution is OTHER.
        Assert.assertEquals(ClinicalSignificance.OTHER, variant.getClinicalSignificance());
    }
    @Test
    public void clinPredictionIssue(){
        //chr13:32897461
        Human human = new Human();
        VariantInfoEnsemblRest source = new VariantInfoEnsemblRest(
                new Chromosome(human, human.getChromosomeId("chr13"), Human.Version.HG19.id)
        );
        VariantGensearch variant = new VariantGensearch(32897461);
        variant.setReference("T");
        variant.setReality("C");
        source.getInformationSlow(variant.getPosition(), variant, null);
        // Prints the public sift and polyphen2 fields without asserting anything, so this test
        // fails only if the lookup throws.
        System.out.println(variant.sift);
        System.out.println(variant.polyphen2);
    }
}
