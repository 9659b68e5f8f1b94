/*
 * Tracks membership in a HashSet and insertion order in a deque that holds the same elements; both
 * change only under the instance lock.
 */
package genetics.lib.tools;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Set holding at most capacity elements. Adding to a full set evicts the oldest element.
 */
public class PileSet<T> {

	private final int capacity;
	private final ArrayDeque<T> order = new ArrayDeque<T>();
	private final Set<T> elements = new HashSet<T>();

	public PileSet(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Add an element; an element already present is left in place
	 */
	public synchronized void add(T element) {
		// Only new elements enter the deque, so re-adding does not refresh an element's age; with
		// capacity 2, adding x, y, z evicts x.
		if (elements.add(element)) {
			order.addLast(element);
			if (order.size() > capacity) {
				elements.remove(order.removeFirst());
			}
		}
	}

	public synchronized boolean contains(T element) {
		return elements.contains(element);
	}
}
