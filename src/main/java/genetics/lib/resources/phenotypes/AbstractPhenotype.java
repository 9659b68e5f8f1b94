/*
 * Base phenotype holding a name and its lowercase form, a depth, a root and the list of directly
 * related phenotypes. getAllParents walks that list recursively to collect ancestors.
 */
package genetics.lib.resources.phenotypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractPhenotype implements Phenotype {

	/**
	 * -1 until setDepth is called.
	 */
	private int depth = -1;
	private List<Phenotype> relations = new ArrayList<Phenotype>();
	private Phenotype root = null;

	private final String name;
	private final String lowercaseName;

	protected AbstractPhenotype(String name) {
		this.name = name;
		this.lowercaseName = name.toLowerCase();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLowercaseName() {
		return lowercaseName;
	}

	@Override
	public List<Phenotype> getRelations() {
		return relations;
	}

	/**
	 * @param relations
	 *            relations that replace the current ones
	 */
	public void setRelations(List<Phenotype> relations) {
		// Copies into the existing list rather than replacing it, so a list already returned by
		// getRelations sees the new contents.
		this.relations.clear();
		this.relations.addAll(relations); // add it to the list, same list may be referenced
	}

	@Override
	public Phenotype getRoot() {
		return root;
	}

	public void setRoot(Phenotype root) {
		this.root = root;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public void getAllParents(Set<Phenotype> set) {
		// The check stops the recursion once this node has already been added as another node's
		// relation. For A→B→C, A yields {B, C}, and A itself is never added.
		if (set.contains(this)) {
			return;
		}
		for (Phenotype element : relations) {
			element.getAllParents(set);
		}
		set.addAll(relations);
	}
}
