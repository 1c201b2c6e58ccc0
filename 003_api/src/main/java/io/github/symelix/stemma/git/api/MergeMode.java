package io.github.symelix.stemma.git.api;

/** The shape a merge applies: fast-forward when possible, always a commit, or squashed. */
public enum MergeMode {
    DEFAULT,
    /**
     * Creates a merge commit even when a fast-forward is possible.
     */
    NO_FAST_FORWARD,
    SQUASH
}
