package io.github.symelix.stemma.git.api;

/** The sequence of commits an operation is replaying, stopped on a conflict and awaiting {@code continue}
 *  or {@code abort}. */
public enum SequenceKind {
    /** Nothing is being replayed. */
    NONE,
    /**
     * A stopped sequence of cherry-picks.
     */
    CHERRY_PICK,
    /**
     * A stopped sequence of reverts.
     */
    REVERT
}
