/*
 * Reads a BED file into BedRegionGroup objects at construction and serves them by index. loadFile
 * starts a new group at each track line, and also whenever the chromosome column changes between
 * consecutive data lines, so a track spanning two chromosomes becomes two groups named from the
 * same track line. initTrack then sizes each group to span its regions.
 */
package genetics.lib.data.annotations.bed;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BedRegionReader {
	private List<BedRegionGroup> regions;

	public BedRegionReader(File file) {
		try {
			regions = this.loadFile(file);
		} catch (IOException e) {
			e.printStackTrace();
			regions = new ArrayList<BedRegionGroup>();
		}
	}

	public int getRegions() {
		return regions.size();
	}

	public BedRegionGroup getRegion(int index) {
		return regions.get(index);
	}

	private List<BedRegionGroup> loadFile(File file) throws IOException {
		List<BedRegionGroup> regions = new ArrayList<BedRegionGroup>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = "";
		String trackLine = "";
		List<BedRegion> subRegions = new ArrayList<BedRegion>();
		Chromosome chromosome = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("track")) {
				if (subRegions.size() > 0) {
					regions.add(initTrack(trackLine, subRegions, chromosome));
				}
				trackLine = line;
				subRegions.clear();
				chromosome = null;
			} else if (trackLine.isEmpty() && line.startsWith("browser")) {
				continue;
			} else if (!line.isEmpty()) {
				BedRegion subRegion = readSubregion(line);
				if (subRegion != null) {
					Chromosome temp = getSubRegionChromosome(line);
					if (chromosome != null && !temp.equals(chromosome)) {
						regions.add(initTrack(trackLine, subRegions, chromosome));
						// Clearing is possible because initTrack added each region to the group
						// one by one.
						subRegions.clear();
						chromosome = temp;
						subRegions.add(subRegion);
					} else {
						subRegions.add(subRegion);
						chromosome = temp;
					}
				}
			}
		}
		if (subRegions.size() > 0) {
			regions.add(initTrack(trackLine, subRegions, chromosome));
		}
		reader.close();
		return regions;
	}

	private static Chromosome getSubRegionChromosome(String line) {
		line = line.replace("\t", " ");
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		String name = tokenizer.nextToken();
		return new Chromosome(name);
	}

	/**
	 * Splits on tabs and spaces, subtracts 1 from both coordinates and rejects a line whose start
	 * or stop ends up negative, such as a coordinate of 0; "chr2 1 50 exonA 300 -" gives start 0,
	 * stop 49, name exonA, score 300 and reverse strand.
	 */
	public static BedRegion readSubregion(String line) {
		line = line.replace("\t", " ");
		StringTokenizer tokenizer = new StringTokenizer(line, " ");
		String[] tokens = new String[tokenizer.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokenizer.nextToken();
		}
		if (tokens.length < 3)
			return null;
		int start = Utils.parseInt(tokens[1], -1) - 1;
		int stop = Utils.parseInt(tokens[2], -1) - 1;
		if (start < 0 || stop < 0)
			return null;
		String name = "";
		if (tokens.length >= 4) {
			name = tokens[3];
		}
		BedRegion region = new BedRegion(start, stop, name);

		if (tokens.length >= 5) {
			// The cast wraps values outside the short range; a result of -1 keeps the default
			// score 0.
			short score = (short) Utils.parseInt(tokens[4], -1);
			if (score != -1) {
				region.setScore(score);
			}
		}
		if (tokens.length >= 6) {
			region.setForward(tokens[5].equals("+"));
		}

		return region;
	}

	private BedRegionGroup initTrack(String line, List<BedRegion> subRegions,
			Chromosome chromosome) {
		String name = extractProperty("name", line);
		// Every caller passes a non-empty list, so these sentinels are always replaced by real
		// bounds.
		int start = Integer.MAX_VALUE;
		int stop = Integer.MIN_VALUE;
		for (BedRegion subRegion : subRegions) {
			start = Math.min(start, subRegion.getStart());
			stop = Math.max(stop, subRegion.getStop());
		}
		BedRegionGroup track = new BedRegionGroup(name, chromosome, null,
				start, stop);
		for (BedRegion subRegion : subRegions) {
			track.addSubregion(subRegion);
		}
		return track;
	}

	/**
	 * Splits on spaces and tabs outside double quotes and drops the quotes: track name="My set"
	 * gives the tokens track and name=My set.
	 */
	private List<String> tokenizeLine(String line) {
		List<String> tokens = new ArrayList<String>();
		String temp = "";
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if ((c == ' ' || c == '\t') && !quoted) {
				tokens.add(temp);
				temp = "";
			} else {
				temp += c;
			}
		}
		if (!temp.isEmpty()) {
			tokens.add(temp);
		}
		return tokens;
	}

	private String extractProperty(String name, String line) {
		List<String> tokens = tokenizeLine(line);
		String searchTerm = name + "=";
		for (String token : tokens) {
			if (token.startsWith(searchTerm)) {
				return token.replace(searchTerm, "");
			}
		}
		// A track line without name=, or the empty track line used for regions before any track,
		// gives a null group name.
		return null;
	}

}
