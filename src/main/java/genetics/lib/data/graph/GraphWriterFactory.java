/*
 * Always returns a GMLWriter, which opens the file and writes its header immediately.
 */
package genetics.lib.data.graph;

import java.io.File;
import java.io.IOException;

public class GraphWriterFactory {

	public static GraphWriter createWriter(File file) throws IOException {
		return new GMLWriter(file);
	}
}
