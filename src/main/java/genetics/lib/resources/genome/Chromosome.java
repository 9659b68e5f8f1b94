/*
 * Identifies a chromosome by species, number and reference version, or by free-text name when no
 * number is known. The number -1 marks a name-based chromosome and acts as a wildcard in equals,
 * as does version -1 and Species.UNKNOWN. Names for numbered chromosomes, NCBI names, version
 * names and ploidy are all delegated to the species.
 */
package genetics.lib.resources.genome;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.species.UnknownSpecies;
import genetics.lib.tools.Utils;

/**
 * Container for chromosome related information.
 * 
 */
public class Chromosome implements Comparable<Chromosome> {

	private final Species species;
	private final int number;
	private final int version;
	/**
	 * Null for numbered chromosomes, whose names come from the species instead.
	 */
	private String name = null;

	public static final Chromosome FAKE_CHROMOSOME = new Chromosome(new UnknownSpecies(), 0, 0);

	public Chromosome(Species species, int number, int version) {
		this.species = species;
		this.number = number;
		this.version = version;
	}

	public Chromosome(String name) {
		// Combines the unknown species with a -1 version, so this chromosome matches any version
		// and any species in equals.
		this(Species.UNKNOWN, -1, name);
	}

	public Chromosome(Species species, int version, String name) {
		this(species, -1, version);
		this.name = name;
	}

	public Species getSpecies() {
		return species;
	}

	public int getId() {
		return number;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		if (name != null) {
			return name;
		}
		// Numbered chromosomes get their name from the species' table.
		return species.getChromosomeName(number);
	}

	public String getNCBIName() {
		return species.getChromosomeNCBIName(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + number;
		result = prime * result + ((species == null) ? 0 : species.hashCode());
		result = prime * result + version;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Chromosome)) {
			return false;
		}
		Chromosome o = (Chromosome) obj;
		// Unequal numbers reject only when neither side is -1.
		if (number != o.number && o.number != -1 && number != -1) {
			return false;
		}
		// Once both sides are numbered, the numbers are known to be equal. Otherwise names are
		// compared through Utils.isSameChromosome.
		if ((o.number != -1 && number != -1) || Utils.isSameChromosome(o.getName(), getName())) {
			if (version != o.version && o.version != -1 && version != -1) {
				return false;
			} else if (o.species.getName().equals(species.getName()) || o.species == Species.UNKNOWN || species == Species.UNKNOWN) {
				return true;
			}
		} else {
			return false;
		}

		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Chromosome o) {
		// Compares by number when both are numbered or this one has no name. For example, 3
		// against 1 gives 2. Otherwise it compares by name text.
		if (number != -1 && o.number != -1 || name == null) {
			return number - o.number;
		} else {
			return name.compareTo(o.getName());
		}
	}

	public boolean isValid() {
		// False only for name-based chromosomes created with the number -1.
		return number != -1;
	}

	public String getVersionName() {
		return species.getVersionName(version);
	}

	public int getPloidy(Patient.Gender gender) {
		return species.getChromosomePloidy(gender, number);
	}

}
