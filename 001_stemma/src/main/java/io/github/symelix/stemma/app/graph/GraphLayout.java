package io.github.symelix.stemma.app.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns lanes to commits: when a commit arrives it takes the first lane
 * already waiting for it, when its parents appear the first takes over the
 * lane and the others fork off. Pure data, the painting is the canvas' problem.
 */
public final class GraphLayout {

  private GraphLayout() {}

  /** Id and parents of one commit, in the order of the history. */
  public record Node(String id, List<String> parents) {}

  /**
   * lin = lanes entering the row, lout = lanes leaving, col = the node,
   * targets = the lanes the parents continue in.
   */
  public record Row(int col, boolean fresh, List<String> lin, List<String> lout, List<Integer> targets) {}

  public static List<Row> layout(List<Node> nodes) {
    var lanes = new ArrayList<String>(); // index = lane, entry = waited id
    var rows = new ArrayList<Row>();
    for (Node c : nodes) {
      // The commit takes the first lane already waiting for its id.
      int col = lanes.indexOf(c.id());
      boolean fresh = col == -1;
      if (fresh) {
        // A new commit reuses the first free lane before the list grows.
        col = lanes.indexOf(null);
        if (col == -1) {
          col = lanes.size();
        }
        put(lanes, col, c.id());
      }
      // The snapshot is taken after a new commit is put in, so its own lane names it. The painter
      // skips the entering line for such lanes.
      var lin = new ArrayList<>(lanes);

      // Several lanes may wait for the same commit, all of them end in it.
      for (int j = 0; j < lanes.size(); j++) {
        if (c.id().equals(lanes.get(j))) {
          lanes.set(j, null);
        }
      }

      // First parent keeps the lane, the others want their own. A first
      // parent that a lane to the left already waits for joins it there,
      // so no two lanes wait for the same parent.
      var targets = new ArrayList<Integer>();
      for (int i = 0; i < c.parents().size(); i++) {
        String p = c.parents().get(i);
        int idx = lanes.indexOf(p);
        if (i == 0) {
          // A first parent already waited for to the left is joined there. One waited for to the
          // right is moved into col.
          if (idx != -1 && idx < col) {
            targets.add(idx);
          } else {
            if (idx != -1) {
              lanes.set(idx, null);
            }
            put(lanes, col, p);
            targets.add(col);
          }
        } else {
          // A later parent that some lane already waits for shares that lane.
          if (idx == -1) {
            idx = lanes.indexOf(null);
            if (idx == -1) {
              idx = lanes.size();
            }
            put(lanes, idx, p);
          }
          targets.add(idx);
        }
      }
      // Only trailing free lanes are dropped. Inner ones stay so the lanes to their right keep
      // their positions.
      while (!lanes.isEmpty() && lanes.get(lanes.size() - 1) == null) {
        lanes.remove(lanes.size() - 1);
      }
      rows.add(new Row(col, fresh, lin, new ArrayList<>(lanes), targets));
    }
    return rows;
  }

  private static void put(List<String> lanes, int idx, String v) {
    // Pads with free lanes up to idx.
    while (lanes.size() <= idx) {
      lanes.add(null);
    }
    lanes.set(idx, v);
  }
}
