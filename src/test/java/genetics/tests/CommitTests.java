/*
 * Runs only the local test suite, leaving out every suite that reaches remote locations.
 */
package genetics.tests;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses(LocalTests.class)
public class CommitTests {
}
