/*
 * Gson target for one side of a mapping. Field names must match the JSON keys, and the getters
 * expose them under other names.
 */
package genetics.lib.resources.ensembl.rest.json;

public class Mapping {

	private String seqRegionName;
	private int strand;
	private String coordinateSystem;
	private String assembly;
	private int start;
	private int end;

	public String getChromosome() {
		return seqRegionName;
	}

	/**
	 * Strand -1 means reverse. Any other value, including 0 when the field is absent, reads as
	 * forward.
	 */
	public boolean isReverse() {
		return strand == -1;
	}

	public String getCoordinateSystem() {
		return coordinateSystem;
	}

	public String getVersion() {
		return assembly;
	}

	public int getStart() {
		return start;
	}

	public int getStop() {
		return end;
	}

}
