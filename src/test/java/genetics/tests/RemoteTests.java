package genetics.tests;

import genetics.tests.localAndHttp.BiomartTest;
import genetics.tests.localAndHttp.ConfigReaderHttpTest;
import genetics.tests.localAndHttp.ConsequencesTest;
import genetics.tests.localAndHttp.FileToolsTest;
import genetics.tests.localAndHttp.GenesEnsemblTest;
import genetics.tests.localAndHttp.ReferenceHttpTest;
import genetics.tests.localAndHttp.RemoteCacheTest;
import genetics.tests.localAndHttp.SequenceFileTest;
import genetics.tests.localAndHttp.UCSCGenesTest;
import genetics.tests.localAndHttp.VariantsInfoTest;
import genetics.tests.localTests.HGVSProteinFN1Test;
import genetics.tests.localTests.HGVSProteinSpink1Test;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Tests that use remote locations
 *
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ ConfigReaderHttpTest.class, ConsequencesTest.class, ReferenceHttpTest.class,
		RemoteCacheTest.class, UCSCGenesTest.class, SequenceFileTest.class, BiomartTest.class,
		VariantsInfoTest.class, HGVSProteinFN1Test.class, HGVSProteinSpink1Test.class, FileToolsTest.class,
		GenesEnsemblTest.class })
public class RemoteTests {
}
