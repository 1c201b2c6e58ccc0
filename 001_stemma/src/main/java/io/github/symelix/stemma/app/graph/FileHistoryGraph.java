package io.github.symelix.stemma.app.graph;

import io.github.symelix.stemma.app.model.Commit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reduces a history to the kept commits. A kept commit's parents are the
 * nearest kept ancestors, looking through every commit that is not kept.
 */
public final class FileHistoryGraph {

  // Upper bound on the commits one walk visits.
  private static final int SEEN_LIMIT = 50000;

  private FileHistoryGraph() {}

  /** parents(commit) mapped per kept commit, in first parent order. */
  public static Map<String, List<String>> parents(List<Commit> all, Set<String> keep) {
    Map<String, Commit> byId = new HashMap<>();
    for (Commit c : all) {
      byId.put(c.id(), c);
    }
    // Memo by parent id: a parent shared by several kept commits is walked only once.
    Map<String, List<String>> memo = new HashMap<>();
    Map<String, List<String>> result = new LinkedHashMap<>();
    for (Commit c : all) {
      if (!keep.contains(c.id())) { // only kept commits get an entry
        continue;
      }
      // Two parents can reach the same kept ancestor. The set keeps it once, in first parent
      // order.
      var parents = new LinkedHashSet<String>();
      for (String p : c.parents()) {
        parents.addAll(memo.computeIfAbsent(p, id -> nearest(id, byId, keep)));
      }
      result.put(c.id(), new ArrayList<>(parents));
    }
    return result;
  }

  /** The kept commits reached from start through commits that are not kept. */
  private static List<String> nearest(String start, Map<String, Commit> byId, Set<String> keep) {
    var found = new LinkedHashSet<String>();
    var stack = new ArrayDeque<String>();
    var seen = new HashSet<String>();
    stack.push(start);
    // The limit applies to each walk. Once it is reached, only the kept commits found so far are
    // returned.
    while (!stack.isEmpty() && seen.size() < SEEN_LIMIT) {
      String id = stack.pop();
      // Merges make diamonds, so the same commit can be pushed more than once.
      if (!seen.add(id)) {
        continue;
      }
      // The walk stops at a kept commit and does not look past it.
      if (keep.contains(id)) {
        found.add(id);
        continue;
      }
      Commit c = byId.get(id);
      if (c == null) {
        continue; // past the end of the range
      }
      // Push in reverse so the walk follows first parents first.
      List<String> parents = c.parents();
      for (int i = parents.size() - 1; i >= 0; i--) {
        stack.push(parents.get(i));
      }
    }
    return new ArrayList<>(found);
  }
}
