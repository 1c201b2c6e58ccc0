package io.github.symelix.stemma.app.model;

/** The kind of a ref decoration on a commit. */
public enum RefKind {
    /**
     * Adding a constant breaks every switch over RefKind that has no default.
     */
    BRANCH,
    REMOTE,
    TAG
}
