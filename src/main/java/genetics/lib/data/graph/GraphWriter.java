/*
 * Receives graph nodes and edges for output; close, inherited from Closeable, ends the output.
 */
package genetics.lib.data.graph;

import java.awt.Color;
import java.io.Closeable;
import java.io.IOException;

public interface GraphWriter extends Closeable {
	
	void addNode(String id, String label, Color color) throws IOException;
	
	void addEdge(String left, String right) throws IOException;
}
