/*
 * Checks that the HPO phenotype provider attaches phenotypes to human genes loaded from Ensembl
 * annotations. Each test loads one HG19 chromosome, looks a gene up by name, lets the provider
 * annotate that gene, then expects a non-empty phenotype list and a match for one given phenotype
 * id.
 */
package genetics.tests.localAndHttp.services;

import genetics.lib.data.genes.Gene;
import genetics.lib.resources.geneinfo.ensembl.GenesEnsembl;
import genetics.lib.resources.genome.Species;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.phenotypes.Phenotype;
import genetics.lib.resources.phenotypes.PhenotypeProvider;
import genetics.lib.resources.phenotypes.PhenotypeProviderFactory;
import genetics.lib.resources.phenotypes.id.PhenotypeIDOMIM;
import genetics.lib.resources.phenotypes.id.PhenotypeIDOrpha;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TestCases for HPO/HBO services
 */
public class HBOTest {
    /**
     * Shared by both tests, both for loading genes and for building the provider.
     */
    private static final Species HUMAN = Species.getSpecies("human");

    @Test
    public void testBRCA1Phenotypes() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "17", Human.Version.HG19.id);
        genes.loadAllGeneDetails();

        // The query is in lower case, and the assertion below requires it to resolve to a gene.
        Gene brca1 = genes.getGeneByName("brca1");
        assertNotNull(brca1);
        PhenotypeProvider provider = PhenotypeProviderFactory.getPhenotypeProvider(PhenotypeProviderFactory.PhenotypeProvidertype.HPO, HUMAN, HUMAN.getDefaultVersion());
        // The annotations are read back from brca1 itself afterwards, so annotateGene has to store
        // its results on the gene object it is given.
        provider.annotateGene(brca1);
        assertTrue(brca1.getPhenotypes().size() > 0);

        for (Phenotype phenotype : brca1.getPhenotypes()) {
            System.out.println(phenotype.getName());
        }

        PhenotypeIDOrpha orpha = new PhenotypeIDOrpha(168829);
        assertTrue(brca1.isAffected(orpha));
    }

    @Test
    public void testZNF711Phenotypes() {
        GenesEnsembl genes = new GenesEnsembl(HUMAN, "X", Human.Version.HG19.id);
        genes.loadAllGeneDetails();

        Gene znf711 = genes.getGeneByName("ZNF711");
        assertNotNull(znf711);
        PhenotypeProvider provider = PhenotypeProviderFactory.getPhenotypeProvider(PhenotypeProviderFactory.PhenotypeProvidertype.HPO, HUMAN, HUMAN.getDefaultVersion());
        provider.annotateGene(znf711);
        assertTrue(znf711.getPhenotypes().size() > 0);

        for (Phenotype phenotype : znf711.getPhenotypes()) {
            System.out.println(phenotype.getName());
        }

        // isAffected is checked here with an OMIM id, where the first test used an Orpha id, so
        // both id kinds must match against the annotated phenotypes.
        PhenotypeIDOMIM orpha = new PhenotypeIDOMIM(300803);
        assertTrue(znf711.isAffected(orpha));
    }

}
