/*
 * Fetches a URL through the shared cache into a new temporary file, reads the file back as text,
 * and parses the JSON into the requested class with Gson.
 */
package genetics.lib.resources.ensembl.rest;

import com.google.gson.Gson;

import genetics.lib.tools.Cache;
import genetics.lib.tools.FileTools;

import java.io.File;
import java.io.IOException;

public class RestClient {

	public static <E> E query(String url, Class<E> clazz) throws IOException {
		File temp = File.createTempFile("mapping", ".json");
		Cache.getFile(url, temp, null);
		String json = FileTools.readFileAsString(temp.getAbsolutePath());
		return new Gson().fromJson(json, clazz);
	}

}
