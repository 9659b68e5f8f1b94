/*
 * Empty JUnit test class in the data-source test package, with no test methods.
 */
package genetics.tests.localTests.datasources;

public class SequenceBaseTest {
}
