package io.github.symelix.stemma.git.api;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * A lightweight, immutable snapshot of a commit that exposes no backend type.
 */
public record CommitInfo(String id, String summary, String authorName, String authorEmail,
                         Instant authorTime, List<String> parentIds) {

    public CommitInfo {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(summary, "summary");
        Objects.requireNonNull(authorName, "authorName");
        Objects.requireNonNull(authorEmail, "authorEmail");
        Objects.requireNonNull(authorTime, "authorTime");
        // Immutable copy. A null parentIds throws here. An empty list means no parents.
        parentIds = List.copyOf(parentIds);
    }

    /** Abbreviated id (7 chars) for display. */
    public String shortId() {
        // Ids of 7 chars or fewer are returned unchanged. A 40-char id yields its first 7.
        return id.length() > 7 ? id.substring(0, 7) : id;
    }

    /** True for a merge commit (two or more parents). */
    public boolean isMerge() {
        // Zero or one parent is not a merge.
        return parentIds.size() > 1;
    }
}
