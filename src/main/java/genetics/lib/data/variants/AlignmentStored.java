/*
 * Carries four text fields of one stored alignment as a bean. Every field starts as an empty
 * string, so a getter returns null only after a setter was given null.
 */
package genetics.lib.data.variants;

/**
 * An alignment of a patient in the known variants (see KnownVariants.getAlignment)
 */
public class AlignmentStored {

	private String alignmentId = "";
	private String chromosome = "";
	private String species = "";
	private String version = "";

	public String getAlignmentId() {
		return alignmentId;
	}

	public void setAlignmentId(String alignmentId) {
		this.alignmentId = alignmentId;
	}

	public String getChromosome() {
		return chromosome;
	}

	public void setChromosome(String chromosome) {
		this.chromosome = chromosome;
	}

	public String getSpecies() {
		return species;
	}

	public void setSpecies(String species) {
		this.species = species;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
