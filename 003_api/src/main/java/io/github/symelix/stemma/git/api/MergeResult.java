package io.github.symelix.stemma.git.api;

import java.util.List;

/** The outcome of a merge. */
public record MergeResult(MergeResult.Status status, List<String> conflicts) {

    public enum Status {
        /** Nothing to do: <tt>HEAD</tt> already contains the merged branch. */
        ALREADY_UP_TO_DATE,
        /** <tt>HEAD</tt> was fast-forwarded to the merged branch. */
        FAST_FORWARD,
        /** A merge commit was created. */
        MERGED,
        /** The merge stopped on conflicts. */
        CONFLICTING
    }

    public MergeResult {
        // Copies the list, so later changes by the caller do not show; a null list or element
        // throws NullPointerException.
        conflicts = List.copyOf(conflicts);
    }

    public static MergeResult of(Status status) {
        return new MergeResult(status, List.of());
    }

    /**
     * Follows the status only, not whether the list is empty.
     */
    public boolean hasConflicts() {
        return status == Status.CONFLICTING;
    }
}
