/*
 * JUnit suite that runs the grid manager tests, the trio analysis test and the BWA aligner tests
 * together in one run.
 */
package genetics.tests.localTests.framework;

import genetics.tests.localTests.framework.aligner.BWAAlignerTests;
import genetics.tests.localTests.framework.grid.GridManagerTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({GridManagerTest.class, TrioAnalysis.class, BWAAlignerTests.class })
public class FrameWorkTests {

}
