/*
 * Records one path with its change kind and whether that change is staged.
 */
package io.github.symelix.stemma.git.api;

import java.util.Objects;

/** The status of one path. */
public record StatusEntry(String path, StatusEntry.Kind kind, boolean staged) {

    public enum Kind {
        ADDED,
        MODIFIED,
        DELETED,
        UNTRACKED,
        CONFLICTED
    }

    /**
     * Fails fast on a null path or kind; staged is a primitive and needs no check.
     */
    public StatusEntry {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(kind, "kind");
    }
}
