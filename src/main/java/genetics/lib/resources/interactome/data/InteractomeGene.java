/*
 * An immutable gene record made of a name and an Entrez id, usable as a map or set key through
 * value equality.
 */
package genetics.lib.resources.interactome.data;

/**
 * A gene of an interactome. Readers create one instance per line, so equality is by value (name and Entrez id).
 */
public class InteractomeGene {

	private final String name;

	private final int entrezId;

	public InteractomeGene(String name, int entrezId) {
		this.name = name;
		this.entrezId = entrezId;
	}

	public String getGeneName() {
		return name;
	}

	public int getEntrezID() {
		return entrezId;
	}

	@Override
	public int hashCode() {
		// This hash agrees with equals. For example, id 10 with a null name hashes to 31 * 10 + 0
		// = 310.
		return 31 * entrezId + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InteractomeGene)) {
			return false;
		}
		InteractomeGene other = (InteractomeGene) obj;
		return entrezId == other.entrezId && (name == null ? other.name == null : name.equals(other.name));
	}

}
