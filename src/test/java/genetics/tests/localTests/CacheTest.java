package genetics.tests.localTests;

import genetics.lib.tools.Cache;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CacheTest {

    /**
     * The name must contain the second argument, and an empty first argument must still give a
     * non-empty name.
     */
    @Test
    public void testCacheName() {
        // general
        assertTrue(Cache.getCacheName("adsf", "EnsTest").contains("EnsTest"));
        // no url should be ok as well
        assertTrue(!Cache.getCacheName("", "a").isEmpty());
    }
}
