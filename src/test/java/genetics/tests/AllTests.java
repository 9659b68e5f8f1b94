package genetics.tests;

import genetics.tests.localTests.framework.FrameWorkTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the local tests first, followed by the local-http tests and the http
 * tests, ending with the framework tests
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ LocalTests.class, EnsemblTests.class, RemoteTests.class, FrameWorkTests.class })
public class AllTests {
}
