/*
 * Writes an undirected graph as GML text to a file. The constructor opens the file and writes the
 * opening "graph [" block, each addNode and addEdge call appends one bracketed record, and close
 * writes the final bracket and closes the file. All node and edge calls must therefore come after
 * construction and before close.
 */
package genetics.lib.data.graph;

import genetics.lib.gui.HtmlTools;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class GMLWriter implements GraphWriter {

	private final BufferedWriter writer;

	public GMLWriter(File file) throws IOException {
		writer = new BufferedWriter(new FileWriter(file));
		writeHeader();
	}

	private void writeHeader() throws IOException {
		writer.write("graph [\n");
		writer.write("comment \"GensearchNGS generated graph\"\n");
		writer.write("directed 0\n");
		writer.write("label \"GensearchNGS gene interaction graph\"\n");
	}

	@Override
	public void addNode(String id, String label, Color color) throws IOException {
		writer.write("node\n");
		writer.write("	[\n");
		// The id and label are written as quoted strings.
		writer.write("		id \"" + id + "\"\n");
		writer.write("		label \"" + label + "\"\n");
		if (color != null) {
			writer.write("		graphics [\n");
			// The graphics block opened on the line above is closed by the "]" at the end of this
			// same line, so the node record stays balanced.
			writer.write("		fill " + "\"" + HtmlTools.htmlColor(color) + "\"]\n");
		}
		writer.write("	]\n");

	}

	@Override
	public void addEdge(String left, String right) throws IOException {
		writer.write("edge\n");
		writer.write("	[\n");
		// Source and target are quoted like node ids, so they must equal the id strings given to
		// addNode.
		writer.write("		source \"" + left + "\"\n");
		writer.write("		target \"" + right + "\"\n");
		writer.write("	]\n");
	}

	@Override
	public void close() throws IOException {
		writer.write("]\n");
		writer.close();
	}

}
