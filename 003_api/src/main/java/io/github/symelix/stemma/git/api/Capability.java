package io.github.symelix.stemma.git.api;

/**
 * Features a backend may or may not provide; callers check them via
 * {@link GitBackend#supports(Capability)}.
 */
public enum Capability {
    /** Walking the log, reading commits and the current branch. */
    READ_HISTORY,
    /** Reporting working-tree / index state. */
    READ_STATUS,
    /** Producing textual diffs. */
    DIFF,
    /** Branch list and checkout. */
    BRANCHING,
    /** Merging a branch into the current one. */
    MERGE,
    /** Tag handling. */
    TAGS,
    /** Stash push/list/drop. */
    STASH,
    /** Additional stash options on top of {@link #STASH}. */
    STASH_OPTIONS,
    /** Reading and writing configuration. */
    CONFIG,
    /** Cloning remote repositories. */
    CLONE,
    /** Staging and unstaging changes. */
    STAGING,
    /** Creating or amending commits. */
    COMMIT,
    /** Network operations like fetch / push / pull. */
    REMOTE_OPERATIONS,
    /** Interactive rebase. */
    INTERACTIVE_REBASE,
    /** Linked worktrees. */
    WORKTREES,
    /** Git LFS support. */
    LFS,
    /** Submodule support. */
    SUBMODULES,
    /** Running hooks. */
    HOOKS,
    /** GPG commit signing. */
    GPG_SIGNING,
    /** SSH commit signing. */
    SSH_SIGNING
}
