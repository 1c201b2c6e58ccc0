package io.github.symelix.stemma.git.api;

/**
 * The three versions of a conflicted file, each {@code null} when that side
 * has no content for the path.
 *
 * @param path   the conflicted path
 * @param base   the common ancestor's content, or null
 * @param ours   the current branch's content, or null when it deleted the path
 * @param theirs the incoming branch's content, or null when it deleted the path
 */
public record ConflictVersions(String path, byte[] base, byte[] ours, byte[] theirs) {

    /** True when any side looks binary. */
    public boolean binary() {
        // A missing side counts as empty content, so a deleted side never makes the file binary by
        // itself.
        return UnifiedDiffs.looksBinary(orEmpty(base))
                || UnifiedDiffs.looksBinary(orEmpty(ours))
                || UnifiedDiffs.looksBinary(orEmpty(theirs));
    }

    /** True when exactly one side deleted the file — the "modify vs delete" conflict. */
    public boolean deletedOnOneSide() {
        // Only ours and theirs are compared; base plays no part. Both null or both present gives
        // false.
        return (ours == null) != (theirs == null);
    }

    private static byte[] orEmpty(byte[] bytes) {
        return bytes == null ? new byte[0] : bytes;
    }
}
