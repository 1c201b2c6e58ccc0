package io.github.symelix.stemma.app.model;

import java.util.List;

/** A stash entry: its label, the changed files and when it was made. */
public record Stash(String label, List<FileChange> files, String when) {
    /**
     * For stashes without a time; when becomes an empty string.
     */
    public Stash(String label, List<FileChange> files) { this(label, files, ""); }
}
