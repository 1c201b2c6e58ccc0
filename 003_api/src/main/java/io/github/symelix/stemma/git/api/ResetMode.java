package io.github.symelix.stemma.git.api;

/** What resetting the current branch to another commit does with the index and the working tree. */
public enum ResetMode {
    /** Moves the branch only; the index and the working tree keep their content, and the difference
     *  between the old and the new position shows as staged changes. */
    SOFT,
    /** Moves the branch and resets the index to the target commit; the working tree keeps its content,
     *  and the difference shows as unstaged changes. */
    MIXED,
    /** Moves the branch, resets the index and the working tree to the target commit, throwing the
     *  local changes away. */
    HARD
}
