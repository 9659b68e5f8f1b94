/*
 * Debug run that fetches one web address through the local cache, with both flags set to false.
 */
package genetics.apps.utilities.debug;

import genetics.lib.tools.Cache;

import java.io.IOException;

public class WebTest {

	public static void main(String[] args) throws IOException {
		Cache.getLocalFile("http://www.vendor.example/www/", false, false, "Test");
	}
}
