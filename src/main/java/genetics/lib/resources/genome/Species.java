package genetics.lib.resources.genome;

import genetics.apps.framework.data.internal.patients.Patient;
import genetics.lib.resources.genome.species.EColi;
import genetics.lib.resources.genome.species.Elegans;
import genetics.lib.resources.genome.species.Human;
import genetics.lib.resources.genome.species.Mouse;
import genetics.lib.resources.genome.species.StaphylococcusAgnetis;
import genetics.lib.resources.genome.species.UnknownSpecies;
import genetics.lib.tools.Utils;

/**
 * Base type for organism definitions. Shared instances are looked up through the fixed SPECIES
 * table.
 */
public abstract class Species {

	public static final Species UNKNOWN = new UnknownSpecies();

	/**
	 * Order matters. getSpecies(String) returns entries by index 0 to 4, and index 0 is the
	 * default and the fallback.
	 */
	private static final Species[] SPECIES = new Species[] { new Human(), new Elegans(), new EColi(), new Mouse(),
			new StaphylococcusAgnetis() };

	//General denominator for chromosome like "Totally invalid chromosome"
	public static final String INVALID_CHROMSOME = "Invalid";

	/**
	 * @return The id used for organism type
	 */
	public abstract int getId();

	/**
	 * @return The organism name
	 */
	public abstract String getName();

	/**
	 * @return The maximum number of chromsomes contained
	 */
	public abstract int getChromosomes();

	/**
	 * @param id
	 * @return The name of chromosome id
	 */
	public abstract String getChromosomeName(int id);

	/**
	 * @param chromosome
	 * @return The NCBI name for this chromosome
	 */
	public abstract String getChromosomeNCBIName(Chromosome chromosome);

	/**
	 * @param input
	 * @return The internal id for the chromosome name input.
	 */
	public abstract int getChromosomeId(String input);

	/**
	 * @return The number of known reference versions
	 */
	public abstract int getVersions();

	/**
	 * @return The default reference version
	 */
	public abstract int getDefaultVersion();

	/**
	 * @param id
	 * @return The name of the version id
	 */
	public abstract String getVersionName(int id);

	/**
	 * Get id for reference version name
	 * 
	 * @param input
	 * @return Id of version
	 */
	public abstract int getVersionId(String input);

	/**
	 * @param gender
	 * @param chromosome
	 * @return The amount of times a chromosome is contained in the genome for the given gender
	 */
	public abstract int getChromosomePloidy(Patient.Gender gender, int chromosome);

	/**
	 * @param versionID
	 * @param chromosomeID
	 * @return The length of the given chromosome in the given version
	 */
	public abstract int getChromosomeLength(int versionID, int chromosomeID);

	/**
	 * @param name
	 * @param version
	 * @return The chromosome with the given name and given version.
	 */
	public Chromosome getChromosome(String name, int version) {
		// The number comes from the subclass's getChromosomeId, so an unrecognised name gets
		// whatever id that method returns.
		return new Chromosome(this, getChromosomeId(name), version);
	}

	/**
	 * @param index
	 * @param version
	 * @return chromosome
	 */
	public Chromosome getChromosome(int index, int version) {
		return new Chromosome(this, index, version);
	}

	/**
	 * Shortcut for getChromosome with the default version
	 * 
	 * @param index
	 * @return chromosome
	 */
	public Chromosome getChromosome(int index) {
		return getChromosome(index, getDefaultVersion());
	}

	/**
	 * Get a species by internal id.
	 * 
	 * @param id
	 * @return species
	 */
	public static Species getSpecies(int id) {
		for (Species candidate : SPECIES) {
			if (candidate.getId() == id) {
				return candidate;
			}
		}
		// Unknown ids fall back to the first entry.
		return SPECIES[0];
	}

	/**
	 * @return All species definitions.
	 */
	public static Species[] getAllSpecies() {
		// The copy stops callers from replacing or reordering entries in the shared table. The
		// Species objects themselves are still shared.
		return SPECIES.clone();
	}

	/**
	 * @return The number of known species.
	 */
	public static int getSpeciesCount() {
		return SPECIES.length;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Get a species from its name
	 * 
	 * @param name
	 * @return species
	 */
	public static Species getSpecies(String name) {
		if (name != null) {
			// Matching is case-insensitive, by substring, and checked in this order, so "Homo
			// sapiens" gives Human. Null or unmatched names return a new Human, which equals
			// SPECIES[0] because equals compares ids.
			name = name.toLowerCase();
			if (name.contains("human") || name.contains("sapiens")) {
				return SPECIES[0];
			} else if (name.contains("elegans")) {
				return SPECIES[1];
			} else if (name.contains("ecoli")) {
				return SPECIES[2];
			} else if (name.contains("mouse")) {
				return SPECIES[3];
			} else if (name.contains("staphylococcus")) {
				return SPECIES[4];
			} else if (name.contains("unknown")) {
				return UNKNOWN;
			}
		}
		return new Human();
	}

	/**
	 * @return Default species.
	 */
	public static Species getDefaultSpecies() {
		return SPECIES[0];
	}

	/**
	 * Parses the given input as a NCBI chromosome identifier. Returns null if not successful.
	 * 
	 * @param name
	 * @return chromosome
	 */
	public static Chromosome getChromosomeNCBI(String name) {
		// name must not be null.
		int pos = name.indexOf(".");
		if (pos >= 0 && name.startsWith("NC_")) {
			//NC_456.x
			String ncbiID = name.substring(0, name.indexOf("."));
			Species human = getSpecies("Human");
			// The digits after "NC_" minus one give a human HG19 chromosome index. NC_000001.10
			// parses to 1 and returns index 0. Any NC_ accession maps to Human.
			int id = Utils.parseInt(ncbiID.substring(3), -1);
			if (id >= 0) {
				return human.getChromosome(id - 1, Human.Version.HG19.id);
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Species) {
			Species other = (Species) obj;
			//Just always return equals for unknown species
			if (other.getId() == UNKNOWN.getId() || getId() == UNKNOWN.getId()) {
				return true;
			}
			return other.getId() == getId();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash is the species id, matching the id comparison in equals for known species.
		return getId();
	}

}
