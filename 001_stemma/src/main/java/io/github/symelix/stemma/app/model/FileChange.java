package io.github.symelix.stemma.app.model;

/** A file touched by a commit or pending in the workspace. */
public record FileChange(char status, String path, boolean staged, int added, int deleted) {

    /** Unknown +/- counts. */
    public FileChange(char status, String path, boolean staged) {
        // A count of -1 marks it as unknown; CombinedChanges keeps it unknown or counts it as
        // zero.
        this(status, path, staged, -1, -1);
    }

    /** Unknown +/- counts, unstaged. */
    public FileChange(char status, String path) {
        this(status, path, false, -1, -1);
    }

    /** Path without directory components. */
    public String base() {
        // Without a '/', lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Directory part of the path, or empty for files at the repo root. */
    public String dir() {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    public FileChange withStaged(boolean s) {
        return new FileChange(status, path, s, added, deleted);
    }
}
