/*
 * Checks that the keys "CAT" and "TCT" are stored as two separate HashMap entries.
 */
package genetics.tests.debug;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HashMapDebug {

	@Test
	public void testHashMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("CAT", "CAT");
		map.put("TCT", "TCT");
		Assert.assertEquals(2, map.size());
	}
}
