/*
 * Gson wrapper for a mapping response. The getters read only the first entry of the array.
 */
package genetics.lib.resources.ensembl.rest.json;

public class Mappings {

	@SuppressWarnings("unused")
	private class Intermediate {
		private Mapping original;
		private Mapping mapped;
	}

	private Intermediate[] mappings;

	/**
	 * Call only after isMapped returns true. On an empty array this index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Mapping getOriginal() {
		return mappings[0].original;
	}

	public Mapping getMapped() {
		return mappings[0].mapped;
	}

	public boolean isMapped() {
		return mappings.length > 0;
	}

}
