package io.github.symelix.stemma.git.api;

/** Whether and how a push may overwrite the remote ref. */
public enum PushForce {
    /** A non-fast-forward update is left to the server, which refuses it. */
    NONE,
    /** With-lease: the forced update is refused if the server ref moved since the last fetch. */
    LEASE,
    /** The remote ref is overwritten as requested, without check. */
    FORCE
}
