/*
 * Checks that Cache.getLocalFile returns a local file for a remote image URL; any IOException
 * turns into a test failure.
 */
package genetics.tests.localAndHttp;

import genetics.lib.tools.Cache;

import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RemoteCacheTest {


    @Test
    public void testCache() {
        try {
            assertFalse(null == Cache.getLocalFile("http://www.data-host.example/forum/style_images/IS_White-906/logo4.gif", false, false, ""));
        } catch (IOException e) {
            fail();
        }
    }
}
