package io.github.symelix.stemma.git.api;

/**
 * What a file's changes are diffed against.
 *
 * <ul>
 *   <li>{@link WorkingTree}: all uncommitted changes, staged and unstaged.</li>
 *   <li>{@link Unstaged}: index → working tree.</li>
 *   <li>{@link Staged}: HEAD → index — what committing now would record.</li>
 *   <li>{@link OfCommit}: the commit's parent → the commit, i.e. what that
 *       commit introduced.</li>
 * </ul>
 */
public sealed interface DiffTarget {

    /** All uncommitted changes up to the working tree. */
    record WorkingTree() implements DiffTarget {}

    /** Index → working tree: the stageable remainder. */
    record Unstaged() implements DiffTarget {}

    /** HEAD → index: what would be recorded by a commit right now. */
    record Staged() implements DiffTarget {}

    /** Parent → commit: what the commit introduced. */
    record OfCommit(String commitId) implements DiffTarget {}
}
