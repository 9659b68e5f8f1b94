package genetics.tests;

import genetics.tests.localAndHttp.GenesEnsemblTest;
import genetics.tests.localAndHttp.VariantInfoEnsemblTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * All tests that use local locations, but need to connect to Ensembl
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ GenesEnsemblTest.class, VariantInfoEnsemblTest.class })
public class EnsemblTests {
}
