package io.github.symelix.stemma.git.api;

/** What a step of an interactive rebase does with its commit. */
public enum RebaseAction {
    /** Replays the commit as it is. */
    PICK,
    /** Replays the commit and lets the user rewrite its message. */
    REWORD,
    /** Folds the commit into the previous one; both messages are kept so the user can merge them. */
    SQUASH,
    /** Folds the commit into the previous one, keeping only the previous message. */
    FIXUP,
    /** Removes the commit from the rebased history. */
    DROP
}
