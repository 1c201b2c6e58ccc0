package io.github.symelix.stemma.git.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Puts a commit list into an order where every parent comes after its children.
 */
public final class HistoryOrder {

    private HistoryOrder() {
    }

    /**
     * Returns the commits with every parent below its children. Already-ordered lists are returned
     * as they are; repaired lists keep the input's relative order where no parent/child constraint
     * applies. Parents that are not in the list are ignored.
     */
    public static List<CommitInfo> parentsAfterChildren(List<CommitInfo> commits) {
        Map<String, Integer> position = new HashMap<>();
        for (int i = 0; i < commits.size(); i++) {
            // With duplicate ids the later position wins.
            position.put(commits.get(i).id(), i);
        }

        // If no parent sits above its child, the input list itself is returned, not a copy.
        boolean ordered = true;
        for (int i = 0; i < commits.size() && ordered; i++) {
            for (String parent : commits.get(i).parentIds()) {
                Integer p = position.get(parent);
                // Example: for [P, C] where C's parent is P, p=0 < i=1, so the list is repaired to
                // [C, P].
                if (p != null && p < i) {
                    ordered = false;
                    break;
                }
            }
        }
        if (ordered) {
            return commits;
        }

        // Kahn's algorithm, children first: a commit becomes emittable once every child in the list has been emitted.

        int[] childrenLeft = new int[commits.size()];
        for (CommitInfo c : commits) {
            // distinct, so a parent listed twice counts once, matching the single decrement when
            // the child is emitted.
            for (String parent : c.parentIds().stream().distinct().toList()) {
                Integer p = position.get(parent);
                if (p != null) {
                    childrenLeft[p]++;
                }
            }
        }
        // A min-heap of input indices. Among ready commits the earliest in the input goes first,
        // which keeps the input order wherever no parent/child constraint applies.
        PriorityQueue<Integer> ready = new PriorityQueue<>();
        for (int i = 0; i < commits.size(); i++) {
            if (childrenLeft[i] == 0) {
                ready.add(i);
            }
        }

        List<CommitInfo> result = new ArrayList<>(commits.size());
        while (!ready.isEmpty()) {
            int i = ready.poll();
            CommitInfo c = commits.get(i);
            result.add(c);
            for (String parent : c.parentIds().stream().distinct().toList()) {
                Integer p = position.get(parent);
                // A parent becomes ready only once its last child in the list has been emitted.
                if (p != null && --childrenLeft[p] == 0) {
                    ready.add(p);
                }
            }
        }
        // A cycle leaves commits undrained: return the input rather than an incomplete order.
        return result.size() == commits.size() ? result : commits;
    }
}
