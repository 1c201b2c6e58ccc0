package io.github.symelix.stemma.app.model;

/** A repository entry in the library. */
public record LibraryEntry(
        String id,
        String name,
        String path,
        String branch,
        int ahead,
        int behind,
        int changes,
        String time,
        String lang,
        String remotes,
        boolean real) {

    /** An entry with {@code real} set to false. */
    public LibraryEntry(String id, String name, String path, String branch, int ahead, int behind,
            int changes, String time, String lang, String remotes) {
        // real is always false here.
        this(id, name, path, branch, ahead, behind, changes, time, lang, remotes, false);
    }

    /** A freshly created repository entry with all-zero sync status. */
    public static LibraryEntry created(String id, String name, String path, String branch, boolean fresh) {
        // fresh sets remotes to "none", otherwise "origin"; the time and language are fixed, and
        // real stays false.
        return new LibraryEntry(id, name, path, branch, 0, 0, 0, "Just now", "Java", fresh ? "none" : "origin");
    }
}
