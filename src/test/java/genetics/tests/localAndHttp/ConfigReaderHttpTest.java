/*
 * Loads a configuration from an HTTP URL and checks that its "genes" source has type "biomart", so
 * it needs network access.
 */
package genetics.tests.localAndHttp;

import genetics.lib.tools.ConfigReader;

import org.junit.Assert;
import org.junit.Test;

public class ConfigReaderHttpTest {

	@Test
	public void testHttpLoading() {
		ConfigReader reader = new ConfigReader("http://www.genomedata.example/gensearchngs/data/elegansHttp.xml");
		Assert.assertEquals("biomart", reader.getType("genes"));
	}
}
