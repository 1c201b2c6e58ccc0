package io.github.symelix.stemma.git.api;

import java.util.Objects;

/**
 * One entry of a file's history — the commit plus the path the file carried at
 * that commit, which may differ from the queried path across renames.
 *
 * @param commit the commit
 * @param path   the file's path in this commit
 */
public record FileCommit(CommitInfo commit, String path) {

    /**
     * Both fields are required. path may differ from the queried path when history follows
     * renames.
     */
    public FileCommit {
        Objects.requireNonNull(commit, "commit");
        Objects.requireNonNull(path, "path");
    }
}
