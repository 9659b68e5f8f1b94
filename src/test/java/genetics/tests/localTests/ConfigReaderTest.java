/*
 * Checks ConfigReader against a sample XML config: an existing file reads as valid, while a
 * missing path, a malformed name and null each give an invalid reader rather than an exception.
 */
package genetics.tests.localTests;

import genetics.lib.tools.ConfigReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tests for the config reader
 */
public class ConfigReaderTest {

    @Test
    public void constructorTest() {
        ConfigReader configReader = new ConfigReader("dataConfigs/elegansHttp.xml");
        assertTrue(configReader.isValid());
        // non existing
        configReader = new ConfigReader("dataConfigs/xxx.xml");
        assertFalse(configReader.isValid());
        // wrong name
        configReader = new ConfigReader("???");
        assertFalse(configReader.isValid());
        // null name
        configReader = new ConfigReader(null);
        assertFalse(configReader.isValid());
    }


    @Test
    public void typeParserTest() {
        ConfigReader configReader = new ConfigReader("dataConfigs/elegansHttp.xml");
        // getType returns the type stored for a named section; reference and sequence carry
        // different types in the same file.
        assertEquals("httpFasta", configReader.getType("reference"));
        assertEquals("httpBam", configReader.getType("sequence"));
    }

    @Test
    public void dataParserTest() {
        ConfigReader configReader = new ConfigReader("dataConfigs/elegansHttp.xml");
        // Values are looked up by section and key; a key that is not present yields an empty
        // string rather than null.
        assertEquals("http://data.example/user/genetics/c.elegans_chr2.fasta", configReader.getValue("reference", "source"));
        // non existing
        assertEquals("", configReader.getValue("reference", "doesNotExist"));
    }
}
