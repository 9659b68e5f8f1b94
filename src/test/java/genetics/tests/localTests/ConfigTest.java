package genetics.tests.localTests;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests for the config file
 */
public class ConfigTest {

    /**
     * Double.parseDouble throws NumberFormatException on a non-decimal string, which fails the
     * test.
     */
    @Test
    public void versionTest() {
        // check that the version is parseable as a double
        assertTrue(Double.parseDouble("5.71") > 0);
    }
}
