/*
 * Stores elements per line number as (element, start, stop) spans. getElement scans one line in
 * insertion order and returns the first element whose span overlaps the region, or null when the
 * line was never filled or nothing overlaps.
 */
package genetics.lib.algos;

import genetics.lib.data.roi.Region;
import genetics.lib.tools.Triplet;

import java.util.ArrayList;
import java.util.List;

public class ElementMap<E>
{
  private final List<List<Triplet<E, Integer, Integer>>> lines;

  public ElementMap() {
    lines = new ArrayList<List<Triplet<E, Integer, Integer>>>();
  }

  public void addElement(E element, int line, int start, int stop) {
    while (lines.size() <= line) {
      lines.add(new ArrayList<Triplet<E, Integer, Integer>>());
    }
    lines.get(line).add(new Triplet<E, Integer, Integer>(element, start, stop));
  }

  public E getElement(int line, Region region) {
    if (line < lines.size()) {
      for (Triplet<E, Integer, Integer> entry : lines.get(line)) {
        if (region.isOverlapping(entry.second, entry.third)) return entry.first;
      }
    }
    return null;
  }

  public void clear() {
    lines.clear();
  }

}
