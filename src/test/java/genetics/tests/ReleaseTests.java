/*
 * Wraps the release configuration tests in a suite of their own, separate from the other suites.
 */
package genetics.tests;

import genetics.tests.release.ConfigurationTests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ ConfigurationTests.class })
public class ReleaseTests {
}
