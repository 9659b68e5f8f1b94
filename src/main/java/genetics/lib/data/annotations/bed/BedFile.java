/*
 * Loads BED-style text files into a list of element lists, one per track, paired by index with a
 * parallel list of track names. addSource reads lines in order. A track line closes the current
 * list if it holds anything, then sets the name and the color and score flags for what follows.
 * Each data line on the wanted chromosome becomes an AnnotationElement through readElement. The
 * accessors index both lists together, and close empties them and marks the collection not ready.
 */
package genetics.lib.data.annotations.bed;

import genetics.lib.data.annotations.AnnotationCollection;
import genetics.lib.data.annotations.AnnotationElement;
import genetics.lib.tools.Cache;
import genetics.lib.tools.Utils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class BedFile implements AnnotationCollection {
	private List<ArrayList<AnnotationElement>> collection;
	private List<String> names;
	private boolean valid = false;

	public BedFile() {
		collection = new ArrayList<ArrayList<AnnotationElement>>();
		names = new ArrayList<String>();
	}

	public void addSource(String filename, String chromosome, String name,
			int offset) {
		if (filename == null) {
			return;
		}
		if (name == null) {
			name = (new File(filename)).getName();
		}
		if (chromosome == null) {
			chromosome = "";
		}
		// Normalizes the filter so "Chr1", "chr1" and "1" all become "1"; data lines get the same
		// treatment before comparing, and an empty filter accepts every line.
		chromosome = chromosome.toLowerCase().replace("chr", "");
		try {
			ArrayList<AnnotationElement> elements = new ArrayList<AnnotationElement>();
			File temp = Cache.getLocalFile(filename, false, false, "");
			if (temp != null && temp.exists()) {
				BufferedReader in = new BufferedReader(new FileReader(temp));
				String line = "";
				boolean useColor = false;
				boolean useValue = false;
				while ((line = in.readLine()) != null) {
					String[] tokens = line.split("\t");
					// Matches "track" alone or followed by whitespace; the split below breaks only
					// on whitespace outside double quotes, so name="my genes" stays one token and
					// becomes my genes once the quotes are stripped.
					if (line.matches("track(\\s.*)?")) {
						tokens = line.split("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
						if (elements.size() > 0) {
							collection.add(elements);
							names.add(name);
							elements = new ArrayList<AnnotationElement>();
						}
						useColor = line.contains("itemRgb=On");
						useValue = line.contains("useScore=1");
						for (int i = 0; i < tokens.length; i++) {
							if (tokens[i].startsWith("name=")) {
								// A track line without name= keeps the previous name, so later
								// tracks inherit it.
								name = tokens[i].replaceAll("name=", "");
								name = name.replaceAll("\"", "");
							}
						}
						// a track line is a header, not an element
						continue;
					}
					tokens[0] = tokens[0].toLowerCase().replace("chr", "");
					if (tokens.length >= 3
							&& (chromosome.equals(tokens[0]) || chromosome
									.isEmpty())) {
						AnnotationElement element = readElement(offset,
								useColor, useValue, tokens);
						elements.add(element);
					}
				}

				in.close();
				// The last list is always added, even when empty, so a file with no matching lines
				// still yields one named collection; an exception drops only the list in progress
				// and keeps tracks flushed earlier.
				valid = true;
				collection.add(elements);
				names.add(name);
			}

		} catch (Exception e) {
			Utils.logException(e);
		}

	}

	/**
	 * Subtracts 1 and the offset from each coordinate: with offset 0, "chr1 100 200" gives start
	 * 99 and end 199. Optional columns are read only when present: name, score (0 if unparseable),
	 * strand ("-" means reverse), comma-separated RGB in the ninth column and blocks in the tenth
	 * to twelfth.
	 */
	public static AnnotationElement readElement(int offset,
			boolean useColor, boolean useValue, String[] tokens) {
		int start = Integer.parseInt(tokens[1]) - 1 - offset;
		// Recovers a third field such as "200 geneA" by splitting out end and name, building a
		// 4-entry array if needed and blanking any further columns.
		if (tokens[2].contains(" ")) {
			Utils.warning("Malformed bed file (replaced tab with space), trying to recover");
			String[] tokens2 = tokens[2].split(" ");
			if (tokens.length < 4) {
				String[] temp = new String[4];
				temp[0] = tokens[0];
				temp[1] = tokens[1];
				temp[2] = tokens2[0];
				temp[3] = tokens2[1];
				tokens = temp;
			} else {
				tokens[2] = tokens2[0];
				tokens[3] = tokens2[1];
				for (int i = 4; i < tokens.length; i++) {
					tokens[i] = "";
				}
			}
		}

		int end = Integer.parseInt(tokens[2]) - 1 - offset;
		AnnotationElement element = new AnnotationElement(start, end);
		element.setUseColor(useColor);
		element.setUseValue(useValue);
		if (tokens.length >= 4) {
			element.setName(tokens[3]);
		}
		if (tokens.length >= 5) {
			element.setValue(Utils.parseInt(tokens[4], 0));
		}

		if (tokens.length >= 6) {
			element.setReverse(tokens[5].equals("-"));
		}
		if (tokens.length >= 9) {
			String[] rgb = tokens[8].split(",");
			if (rgb.length == 3) {
				element.setColor(new Color(Utils.parseInt(rgb[0], 0), Utils
						.parseInt(rgb[1], 0), Utils.parseInt(rgb[2], 0)));
			}
		}

		if (tokens.length >= 12) {
			int blocks = Integer.parseInt(tokens[9]);
			String[] lengths = tokens[10].split(",");
			String[] starts = tokens[11].split(",");
			// Each block spans start-1-offset to start-1+length-offset; starts "0,50" with lengths
			// "10,20" and offset 0 give blocks -1..9 and 49..69.
			for (int i = 0; i < blocks; i++) {
				element.addBlock(
						Integer.parseInt(starts[i]) - 1 - offset,
						(Integer.parseInt(starts[i]) - 1 + Integer
								.parseInt(lengths[i])) - offset);
			}
		}
		return element;
	}

	@Override
	public boolean isReady() {
		return valid;
	}

	@Override
	public int getCollections() {
		return collection.size();
	}

	@Override
	public String getCollectionName(int index) {
		return names.get(index);
	}

	@Override
	public int getElements(int index) {
		return collection.get(index).size();
	}

	@Override
	public AnnotationElement getElement(int collection, int index) {
		return this.collection.get(collection).get(index);
	}

	@Override
	public String getName() {
		return "BED Annotation";
	}

	@Override
	public void close() {
		collection.clear();
		names.clear();
		valid = false;
	}

}
