package io.github.symelix.stemma.git.api;

import java.time.Instant;

/** A saved stash. The epoch time marks a stash whose date is unknown. */
public record StashInfo(int index, String message, String commitId, Instant time) {

    public StashInfo(int index, String message, String commitId) {
        // Instant.EPOCH stands for an unknown date.
        this(index, message, commitId, Instant.EPOCH);
    }
}
