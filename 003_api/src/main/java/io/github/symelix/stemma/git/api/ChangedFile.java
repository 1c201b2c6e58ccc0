package io.github.symelix.stemma.git.api;

import java.util.Objects;

/**
 * One file touched by a commit.
 *
 * <p>Negative counts mark binary files, so callers can render a "binary" hint
 * instead of the numbers.
 */
public record ChangedFile(String path, Kind kind, int added, int deleted) {

    public enum Kind { ADDED, MODIFIED, DELETED }

    public ChangedFile {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(kind, "kind");
    }

    /**
     * Either count being negative marks the file binary. A zero count is an ordinary text change.
     */
    public boolean isBinary() {
        return added < 0 || deleted < 0;
    }
}
