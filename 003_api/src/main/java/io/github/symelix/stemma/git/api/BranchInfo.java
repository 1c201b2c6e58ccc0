package io.github.symelix.stemma.git.api;

import java.util.Objects;

/**
 * Snapshot of a branch (local or remote) and the commit it points to.
 *
 * @param name      short name, e.g. {@code main} or {@code origin/main}
 * @param fullName  full ref name, e.g. {@code refs/heads/main}
 * @param remote    true for remote-tracking branches
 * @param current   true if this branch is currently checked out
 * @param commitId  id of the tip commit
 */
public record BranchInfo(String name, String fullName, boolean remote, boolean current, String commitId) {

    /**
     * Name, full name and tip id must never be null, so a bad snapshot fails at construction
     * rather than later in display code.
     */
    public BranchInfo {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(fullName, "fullName");
        Objects.requireNonNull(commitId, "commitId");
    }
}
