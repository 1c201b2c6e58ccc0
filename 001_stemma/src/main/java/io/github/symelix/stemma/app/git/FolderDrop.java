package io.github.symelix.stemma.app.git;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What it means to drop a folder on Stemma's window: open a repository,
 * offer to start one, or refuse with an explanation.
 */
public final class FolderDrop {

    private FolderDrop() {}

    public enum Kind {
        /** A working copy: open it. */
        REPOSITORY,
        /** A plain folder: offer to start a repository in it. */
        NEW_REPOSITORY,
        /** Refused: the message explains why. */
        REFUSED
    }

    /**
     * @param path    the directory that is meant — never the {@code .git}
     *                folder itself, but the repository it belongs to
     * @param message why the drop means something other than what was
     *                dropped, or why it is refused (empty otherwise)
     */
    public record Decision(Kind kind, Path path, String message) {}

    /**
     * @param home the user's home folder — never offered as a new
     *             repository and not searched above
     */
    public static Decision classify(Path dropped, Path home) {
        // The path is normalized so that ".." segments cannot defeat the comparison with the home
        // folder below.
        Path dir = dropped.toAbsolutePath().normalize();
        if (!Files.exists(dir)) {
            return refused(dir, dir.getFileName() + " does not exist (any more).");
        }
        if (!Files.isDirectory(dir)) {
            return refused(dir, dir.getFileName() + " is a file."
                    + " Drop a folder to add it to the library.");
        }
        // A dropped .git folder stands for the repository it belongs to.
        if (dir.getFileName() != null
                && dir.getFileName().toString().equals(".git") && dir.getParent() != null) {
            return new Decision(Kind.REPOSITORY, dir.getParent(), "");
        }
        // Files.exists accepts a .git file as well as a .git folder.
        if (hasGit(dir)) {
            return new Decision(Kind.REPOSITORY, dir, "");
        }
        // A bare repository has no working tree to show.
        if (isBare(dir)) {
            return refused(dir, dir.getFileName()
                    + " is a bare repository: it has no working tree to show."
                    + " Clone it, or open a clone of it.");
        }
        // Look for an enclosing repository, stopping at the home folder
        // and before the disk root.
        Path root = home == null ? null : home.toAbsolutePath().normalize();
        // The home folder and the disk root themselves are never tested. A repository located
        // exactly there is not found from a subfolder.
        for (Path p = dir.getParent(); p != null && !p.equals(root)
                && p.getParent() != null; p = p.getParent()) {
            if (hasGit(p)) {
                return new Decision(Kind.REPOSITORY, p, dir.getFileName()
                        + " is inside the repository " + p.getFileName()
                        + ", which was opened.");
            }
        }
        // Never offer a new repository in a disk root or the home folder.
        if (dir.getParent() == null || dir.equals(root)) {
            return refused(dir, "Stemma will not start a repository in "
                    + (dir.getParent() == null ? "the root of a disk" : "your home folder")
                    + ". Drop a project folder instead.");
        }
        return new Decision(Kind.NEW_REPOSITORY, dir, "");
    }

    private static Decision refused(Path dir, String message) {
        return new Decision(Kind.REFUSED, dir, message);
    }

    static boolean hasGit(Path dir) {
        return Files.exists(dir.resolve(".git"));
    }

    /** HEAD, objects and refs without the .git indirection: close enough. */
    static boolean isBare(Path dir) {
        return Files.isRegularFile(dir.resolve("HEAD"))
                && Files.isDirectory(dir.resolve("objects"))
                && Files.isDirectory(dir.resolve("refs"));
    }
}
