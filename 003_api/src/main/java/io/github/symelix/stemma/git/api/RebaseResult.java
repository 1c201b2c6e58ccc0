package io.github.symelix.stemma.git.api;

import java.util.List;

/** The outcome of a rebase. */
public record RebaseResult(RebaseResult.Status status, List<String> conflicts) {

    public enum Status {
        /** The branch was rewritten onto the given commit. */
        DONE,
        /** There was nothing to do, the branch already is on top of the given commit. */
        UP_TO_DATE,
        /** The rebase stopped on conflicts. */
        CONFLICTS
    }

    public RebaseResult {
        // Copies the list; a null list or element throws NullPointerException.
        conflicts = List.copyOf(conflicts);
    }

    public static RebaseResult of(Status status) {
        return new RebaseResult(status, List.of());
    }

    /**
     * Follows the status only, not the conflict list.
     */
    public boolean hasConflicts() {
        return status == Status.CONFLICTS;
    }
}
