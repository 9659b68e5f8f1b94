package genetics.lib.algos;

import genetics.lib.data.roi.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Used to contain, well, yes, Intervals. You can query the node to see if any of the intervals are
 * contained in the range specified.
 */
public class IntervalNode<G extends Region>
{
  /**
   * used to contain the intervals of this node
   */
  private SortedMap<G, List<G>> intervals;
  /**
   * the center of this interval node
   */
  private long                  center     = 0;
  /**
   * intervals to the left to be contained by this subnode
   */
  private IntervalNode<G>       leftNode   = null;
  /**
   * intervals to the right to be contained by this subnode
   */
  private IntervalNode<G>       rightNode  = null;

  /**
   * Creates an empty interval node.
   */
  public IntervalNode() {
    intervals = new TreeMap<G, List<G>>();
  }

  /**
   * Construct an interval node with a list of regions to add.
   * 
   * @param regions
   *          the regions
   */
  public IntervalNode(List<G> regions) {
    this();
    // An empty list leaves a node with center 0, no intervals and no children.
    if (regions.size() == 0) return;
    // establish the range of intervals to establish the midpoint
    intervals = new TreeMap<G, List<G>>();
    // The center is the median of all starts and stops. For example, [1,4] and [6,9] give sorted
    // points 1,4,6,9, and points[2] = 6.
    int[] points = new int[regions.size() * 2];
    G currentRegion;
    for (int i = 0; i < regions.size(); i++) {
      currentRegion = regions.get(i);
      points[i * 2] = currentRegion.getStart();
      points[i * 2 + 1] = currentRegion.getStop();
    }
    Arrays.sort(points);
    long median = points[points.length / 2];
    this.center = median;
    // establish the line segments to the left, right, and center
    List<G> leftIntervals = new ArrayList<G>();
    List<G> rightIntervals = new ArrayList<G>();
    List<G> posting;
    for (G interval : regions) {
      // Intervals ending before the center go left and those starting after it go right. Those
      // containing the center stay here, with equal keys sharing one list so duplicates are kept.
      if (interval.getStop() < median) {
        leftIntervals.add(interval);
      } else if (interval.getStart() > median) {
        rightIntervals.add(interval);
      } else {
        posting = intervals.get(interval);
        if (posting == null) {
          posting = new ArrayList<G>();
          intervals.put(interval, posting);
        }
        posting.add(interval);
      }
    }
    // Recursion ends: the median is an endpoint of some interval that contains it, so each child
    // gets strictly fewer intervals.
    if (leftIntervals.size() > 0) leftNode = new IntervalNode<G>(leftIntervals);
    if (rightIntervals.size() > 0) rightNode = new IntervalNode<G>(rightIntervals);
  }

  /**
   * Returns a List of all intervals in this and subnodes that contain this point.
   * 
   * @param point
   *          the point.
   * @return a list of all intervals in this and subnodes that contain this point.
   */
  public List<G> stab(int point) {
    List<G> result = new ArrayList<G>();
    // The early exit is only correct if G's ordering sorts by start position.
    for (Map.Entry<G, List<G>> entry : intervals.entrySet()) {
      if (entry.getKey().isPointInside(point)) {
        for (G value : entry.getValue()) {
          result.add(value);
        }
      } else if (entry.getKey().getStart() > point) break;
    }
    // Every interval kept here contains the center. A point equal to the center cannot be in
    // either child, since left intervals stop before it and right ones start after it.
    if (point < center && leftNode != null) {
      result.addAll(leftNode.stab(point));
    } else if (point > center && rightNode != null) {
      result.addAll(rightNode.stab(point));
    }
    return result;
  }

  /**
   * Returns a List of all intervals in this and subnodes that overlap [start, end].
   * 
   * @param start_pos
   *          the start position of the interval.
   * @param end_pos
   *          the end position of the interval.
   * @return a List of all intervals in this and subnodes that overlap [start, end].
   */
  public List<G> query(int start_pos, int end_pos) {
    List<G> result = new ArrayList<G>();
    for (Map.Entry<G, List<G>> entry : intervals.entrySet()) {
      if (entry.getKey().isOverlapping(start_pos, end_pos)) {
        for (G value : entry.getValue()) {
          result.add(value);
        }
      } else if (entry.getKey().getStart() > end_pos) break;
    }
    // Both children are searched when the range spans the center.
    if (start_pos < center && leftNode != null) {
      result.addAll(leftNode.query(start_pos, end_pos));
    }
    if (end_pos > center && rightNode != null) {
      result.addAll(rightNode.query(start_pos, end_pos));
    }
    return result;
  }

  /**
   * Returns the center point of this IntervalNode.
   * 
   * @return the center point of this IntervalNode.
   */
  public long getCenter() {
    return center;
  }

  /**
   * Set the center value of this IntervalNode.
   * 
   * @param center
   *          the center value of this IntervalNode.
   */
  public void setCenter(long center) {
    this.center = center;
  }

  /**
   * Returns the left IntervalNode of this IntervalNode.
   * 
   * @return the left IntervalNode of this IntervalNode.
   */
  public IntervalNode<G> getLeft() {
    return leftNode;
  }

  /**
   * Set the left IntervalNode of this IntervalNode.
   * 
   * @param left
   *          the left IntervalNode of this IntervalNode.
   */
  public void setLeft(IntervalNode<G> left) {
    this.leftNode = left;
  }

  /**
   * Returns the right IntervalNode of this IntervalNode.
   * 
   * @return the right IntervalNode of this IntervalNode.
   */
  public IntervalNode<G> getRight() {
    return rightNode;
  }

  /**
   * Set the right IntervalNode of this IntervalNode.
   * 
   * @param right
   *          the right IntervalNode of this IntervalNode.
   */
  public void setRight(IntervalNode<G> right) {
    this.rightNode = right;
  }

  /**
   * Returns the element at index size / 2, or 0 for an empty set.
   */
  private long getMedian(SortedSet<Integer> set) {
    int i = 0;
    int middle = set.size() / 2;
    for (Integer point : set) {
      if (i == middle) return point;
      i++;
    }
    return 0;
  }

  @Override
  public String toString() {
    // Output looks like "center: [start,stop]:{(start,stop,name)} " for each key.
    StringBuffer sb = new StringBuffer();
    sb.append(center + ": ");
    for (Map.Entry<G, List<G>> entry : intervals.entrySet()) {
      sb.append("[" + entry.getKey().getStart() + "," + entry.getKey().getStop() + "]:{");
      for (G interval : entry.getValue()) {
        sb.append("(" + interval.getStart() + "," + interval.getStop() + "," + interval.getName() + ")");
      }
      sb.append("} ");
    }
    return sb.toString();
  }
}
