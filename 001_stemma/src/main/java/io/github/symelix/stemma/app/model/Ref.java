package io.github.symelix.stemma.app.model;

/** A ref decoration on a commit: a branch, a remote-tracking branch, or a tag. */
public record Ref(String name, RefKind kind) {

    /**
     * These factories fix the kind; the name is stored as given.
     */
    public static Ref branch(String n) {
        return new Ref(n, RefKind.BRANCH);
    }

    public static Ref remote(String n) {
        return new Ref(n, RefKind.REMOTE);
    }

    public static Ref tag(String n) {
        return new Ref(n, RefKind.TAG);
    }
}
