/*
 * Holds one reference sequence: species, version and chromosome name, an optional gene with its
 * id, the start offset and length, and the FASTA file. The file is stored as given and resolved
 * against baseFolder on every read, so getAbsoluteFile, getRelativeFile and isUsable always follow
 * the current base folder. rebase first pins the file to its absolute path, so changing the base
 * folder keeps pointing at the same file. getChromsome looks the chromosome up through Species on
 * each call, and equalsLogical compares references by that chromosome, the gene and the offset.
 */
package genetics.apps.framework.data.internal.references;

import genetics.lib.resources.genome.Chromosome;
import genetics.lib.resources.genome.Species;
import genetics.lib.tools.Utils;

import java.io.File;

/**
 * A reference sequence of the project: a FASTA file holding a whole chromosome or a gene region
 * starting at an offset, with its species, version and chromosome names.
 * <p>
 * The file is kept relative to the base folder of the project when it lies below it, so
 * projects can be moved. Every new reference gets a random id, which patients use to name their
 * references; setId restores a stored one.
 * </p>
 */
public class FrameWorkReference implements Cloneable {

	/**
	 * Prefix for relative file names; only rebase replaces it after construction.
	 */
	private String baseFolder;
	private String species = "";
	private String version = "";
	private String chromosome = "";
	private String file = "";
	/**
	 * Chosen in the constructor and kept unless setId gets a non-empty value; a clone carries the
	 * same id as its source.
	 */
	private String id;
	private int offset = 0;
	private String gene = "";
	private String geneId = "";
	/**
	 * -1 marks an unknown length until setLength is called.
	 */
	private int length = -1;

	/**
	 * @param baseFolder the folder relative files are resolved against, with a trailing
	 *            separator, or an empty string
	 */
	public FrameWorkReference(String baseFolder) {
		this.baseFolder = baseFolder;
		// Math.random() * 1E06 lies in [0, 1E06), so the modulo leaves it unchanged and the cast
		// gives a whole number from 0 to 999999; e.g. 0.4237 gives "423700".
		this.id = "" + (int) (Math.random() * 1E06 % 1E06);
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

	public String getChromosomeName() {
		return chromosome;
	}

	public void setChromosome(String chromosome) {
		this.chromosome = chromosome;
	}

	/**
	 * Returns the chromosome of the species with the stored chromosome name and version. An
	 * unknown chromosome name gives id -1.
	 */
	public Chromosome getChromsome() {
		Species spec = Species.getSpecies(species);
		// The version string is first turned into the species' version id, which the chromosome
		// lookup takes together with the name.
		return spec.getChromosome(chromosome, spec.getVersionId(version));
	}

	/**
	 * Sets the FASTA file, absolute or relative to the base folder
	 */
	public void setFile(String file) {
		this.file = file;
	}

	public String getAbsoluteFile() {
		// Resolved again on each call, so a new file or base folder takes effect at once.
		return Utils.toAbsolute(baseFolder, file);
	}

	/**
	 * Returns the file relative to the base folder, or the absolute file if it is outside of it
	 */
	public String getRelativeFile() {
		return Utils.toRelativeLocation(baseFolder, getAbsoluteFile());
	}

	/**
	 * Moves this reference to another base folder, keeping its file
	 */
	public void rebase(String baseFolder) {
		// The file is made absolute against the old base folder before the folder changes; in the
		// other order a relative file would be resolved against the new folder and point
		// elsewhere.
		file = getAbsoluteFile();
		this.baseFolder = baseFolder;
	}

	public String getId() {
		return id;
	}

	/**
	 * An empty id keeps the current one
	 */
	public void setId(String id) {
		if (id != null && !id.isEmpty()) {
			this.id = id;
		}
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * @return the gene name, empty for a whole chromosome
	 */
	public String getGene() {
		return gene;
	}

	public void setGene(String gene) {
		this.gene = gene;
	}

	public String getGeneId() {
		return geneId;
	}

	public void setGeneId(String geneId) {
		this.geneId = geneId;
	}

	/**
	 * @return the sequence length, -1 if unknown
	 */
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Returns a display name: "chr1" for chromosome "1" or "chr1", "GENE_chr1" for a gene reference
	 */
	public String getBestName() {
		// Only a missing "chr" prefix is added, so "X" and "chrX" both give "chrX"; gene "BRCA1"
		// on chromosome "17" gives "BRCA1_chr17".
		String name = chromosome.startsWith("chr") ? chromosome : "chr" + chromosome;
		if (gene.isEmpty()) {
			return name;
		}
		return gene + "_" + name;
	}

	/**
	 * Returns whether the reference file can be read
	 */
	public boolean isUsable() {
		File reference = new File(getAbsoluteFile());
		// isFile rejects folders and missing paths, so a reference pointing at a directory is not
		// usable.
		return reference.isFile() && reference.canRead();
	}

	/**
	 * Returns whether both references describe the same sequence: same chromosome, gene and
	 * offset, whatever their files and ids.
	 */
	public boolean equalsLogical(FrameWorkReference other) {
		// The chromosome comes from getChromsome, so the version takes part in the comparison;
		// file, id, gene id and length are ignored.
		return getChromsome().equals(other.getChromsome()) && gene.equals(other.gene)
				&& offset == other.offset;
	}

	@Override
	public FrameWorkReference clone() {
		try {
			// Fields are copied one by one; they are all strings or ints, so the clone shares
			// nothing mutable with its source.
			return (FrameWorkReference) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable.
			throw new AssertionError(e);
		}
	}
}
