package io.github.symelix.stemma.git.api;

import java.util.List;

/** The outcome of a sequence of cherry-picks or reverts. */
public record SequenceResult(SequenceResult.Status status, List<String> conflicts, int applied, int skipped,
                             int remaining) {

    public enum Status {
        /** Every commit of the sequence was replayed. */
        DONE,
        /** The sequence stopped on conflicts. */
        CONFLICTS
    }

    /**
     * Copies the list; a null list or element throws NullPointerException.
     */
    public SequenceResult {
        conflicts = List.copyOf(conflicts);
    }

    /**
     * Follows the status only, not the conflict list.
     */
    public boolean hasConflicts() {
        return status == Status.CONFLICTS;
    }
}
