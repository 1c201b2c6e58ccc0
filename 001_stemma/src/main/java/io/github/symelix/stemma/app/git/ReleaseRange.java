package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.Ref;
import io.github.symelix.stemma.app.model.RefKind;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The changes of a release from the commit list: everything that the tag makes reachable, minus everything that is
 * already reachable via the previous release. The previous release is the nearest commit with another tag, searched
 * breadth-first through all parents.
 */
public final class ReleaseRange {

    /**
     * @param tag         the tag this release is named after
     * @param previousTag the tag of the previous release, or null for the first one
     * @param commits     the changes of the release, in history order
     */
    public record Range(String tag, String previousTag, List<Commit> commits) {
    }

    private ReleaseRange() {
    }

    public static Optional<Range> forTag(List<Commit> history, String tag) {
        // Commits missing from the list are treated as unreachable in both searches.
        Map<String, Commit> byId = new HashMap<>();
        for (Commit c : history) {
            byId.put(c.id(), c);
        }
        // If several commits carry the tag, the first one in list order is used.
        Commit tip = history.stream().filter(c -> hasTag(c, tag)).findFirst().orElse(null);
        if (tip == null) {
            return Optional.empty();
        }
        // The previous release: the nearest tagged ancestor.
        String previousTag = null;
        Commit previous = null;
        Set<String> seen = new HashSet<>();
        // The search starts at the parents, so another tag on the tip itself is never taken as the
        // previous release.
        ArrayDeque<String> queue = new ArrayDeque<>(tip.parents());
        // Breadth-first search stops at the first tagged commit, so "nearest" means fewest parent
        // steps, not the newest date.
        while (!queue.isEmpty() && previous == null) {
            String id = queue.poll();
            Commit c = byId.get(id);
            if (c == null || !seen.add(id)) {
                continue;
            }
            // A tag with the same name as the release tag does not count as the previous release.
            Ref other = c.refs().stream()
                    .filter(r -> r.kind() == RefKind.TAG && !r.name().equals(tag)).findFirst().orElse(null);
            if (other != null) {
                previous = c;
                previousTag = other.name();
            } else {
                queue.addAll(c.parents());
            }
        }
        // Without a previous release, everything reachable from the tip belongs to this release.
        Set<String> before = previous == null ? Set.of() : ancestors(byId, previous);
        Set<String> inRelease = ancestors(byId, tip);
        inRelease.removeAll(before);
        List<Commit> commits = history.stream()
                .filter(c -> inRelease.contains(c.id()))
                .filter(c -> !c.isMerge() || !c.subject().startsWith("Merge"))
                .toList();
        return Optional.of(new Range(tag, previousTag, commits));
    }

    private static boolean hasTag(Commit c, String tag) {
        return c.refs().stream().anyMatch(r -> r.kind() == RefKind.TAG && r.name().equals(tag));
    }

    private static Set<String> ancestors(Map<String, Commit> byId, Commit start) {
        Set<String> result = new HashSet<>();
        ArrayDeque<String> todo = new ArrayDeque<>(List.of(start.id()));
        while (!todo.isEmpty()) {
            String id = todo.poll();
            Commit c = byId.get(id);
            // The start commit itself is included. add() returning false stops shared ancestors
            // from being walked twice.
            if (c != null && result.add(id)) {
                todo.addAll(c.parents());
            }
        }
        return result;
    }
}
