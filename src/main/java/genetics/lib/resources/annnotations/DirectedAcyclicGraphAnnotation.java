/*
 * Gene annotation that also sits in a directed acyclic graph of terms.
 */
package genetics.lib.resources.annnotations;

import java.util.List;
import java.util.Set;

public interface DirectedAcyclicGraphAnnotation<E> extends GeneAnnotation {

	List<E> getRelations();

	E getRoot();

	int getDepth();

	void getAllParents(Set<E> termsInStack);
}
