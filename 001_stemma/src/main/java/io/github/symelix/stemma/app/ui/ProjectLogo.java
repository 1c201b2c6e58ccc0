package io.github.symelix.stemma.app.ui;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Finds a repository's logo.
 *
 * <p>A logo can be named explicitly with the git config {@code stemma.logo},
 * storing a work-tree-relative path (or an absolute one). Absent that, the
 * working tree is searched for images with a logo-ish name in the folders where
 * projects usually put them, then - as a last resort, and with modest limits -
 * anywhere under it.
 */
public final class ProjectLogo {

    /** Supported image formats, preferred first. */
    static final List<String> EXTENSIONS = List.of("png", "jpg", "jpeg", "gif", "bmp");

    /** Where projects usually keep their logo, most likely first. */
    private static final List<String> FOLDERS = List.of(
            "", "logo", "logos", "img", "img/logo", "images", "images/logo", "image",
            "assets", "assets/logo", "assets/img", "assets/images",
            "resources", "src/main/resources",
            "docs", "doc", "docs/images", "docs/img",
            "website", "website/assets", "site", ".github", "art", "artwork",
            "branding", "design", "design/logo", "static", "public", "media");

    /** Never descended into: build output, vendored code and history are not logos. */
    private static final Set<String> SKIPPED = Set.of(
            ".git", "node_modules", "target", "build", "dist", "out", "vendor",
            ".gradle", ".idea", "__pycache__", "venv", ".venv", ".svn", ".hg",
            "bin", "obj", "Pods", "bower_components");

    /** Bounds the last-resort whole-tree scan. */
    private static final int MAX_DEPTH = 6;
    /**
     * Caps each folder listing in the usual-folder search. In the whole-tree walk it caps the
     * combined count of folders and files visited.
     */
    private static final int MAX_ENTRIES = 5_000;
    /** Anything bigger than this is not a logo. */
    private static final long MAX_BYTES = 5_000_000L;

    private ProjectLogo() {
    }

    /** Whether {@code file} could be a logo this app can draw. */
    public static boolean supported(Path file) {
        // The match ignores case, so "Logo.PNG" counts. A name without a dot has the extension ""
        // and is never supported.
        return EXTENSIONS.contains(extension(file.getFileName().toString()));
    }

    /**
     * The repository's logo, if it has a usable one.
     *
     * @param workTree      the work tree
     * @param repositoryName its name, used to recognise {@code name-logo.png} and friends
     * @param configured    the literal value of {@code stemma.logo}, or {@code null}
     */
    public static Optional<Path> find(Path workTree, String repositoryName, String configured) {
        // Without an existing work tree there is nothing to search, and the configuration is not
        // consulted either.
        if (workTree == null || !Files.isDirectory(workTree)) {
            return Optional.empty();
        }
        Optional<Path> chosen = resolve(workTree, configured);
        if (chosen.isPresent()) {
            return chosen;
        }
        List<String> names = names(repositoryName);
        Optional<Path> usual = inUsualFolders(workTree, names);
        // A configured logo wins outright. The whole-tree walk runs only when no usual folder
        // holds a match, so its depth ranks never compete with folder ranks.
        return usual.isPresent() ? usual : anywhere(workTree, names);
    }

    /**
     * The image an explicit {@code stemma.logo} points at. A path that does not
     * lead to a usable image yields nothing rather than an exception. Relative
     * paths are taken relative to the work tree.
     */
    public static Optional<Path> resolve(Path workTree, String configured) {
        if (configured == null || configured.isBlank()) {
            return Optional.empty();
        }
        try {
            // An invalid path string throws InvalidPathException here, which the catch below turns
            // into "no configuration".
            Path file = Path.of(configured.strip());
            if (!file.isAbsolute()) {
                // For example, "docs/../art/logo.png" becomes <workTree>/art/logo.png. Absolute
                // paths are used as given, even outside the work tree.
                file = workTree.resolve(file).normalize();
            }
            return usable(file) ? Optional.of(file) : Optional.empty();
        } catch (RuntimeException e) {
            // An unparseable path is treated as no configuration.
            return Optional.empty();
        }
    }

    /** Names a logo file can have, most likely first, for comparison in lower case. */
    static List<String> names(String repositoryName) {
        List<String> names = new ArrayList<>(List.of("logo"));
        // Locale.ROOT keeps lower-casing independent of the user's locale.
        String n = repositoryName == null ? "" : repositoryName.strip().toLowerCase(Locale.ROOT);
        if (!n.isEmpty()) {
            // For "Stemma" the order is logo, stemma-logo, stemma_logo, logo-stemma, logo_stemma,
            // stemma. A bare repository name ranks last.
            names.addAll(List.of(n + "-logo", n + "_logo", "logo-" + n, "logo_" + n, n));
        }
        return names;
    }

    /** A candidate and its ranks, lower is better: name first, then folder, then format. */
    private record Hit(Path file, int name, int folder, int extension) {
    }

    private static Optional<Path> inUsualFolders(Path workTree, List<String> names) {
        List<Hit> hits = new ArrayList<>();
        for (int f = 0; f < FOLDERS.size(); f++) {
            // The empty entry stands for the work tree itself, which gets folder rank 0.
            Path dir = FOLDERS.get(f).isEmpty() ? workTree : workTree.resolve(FOLDERS.get(f));
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Listing is lazy and cut off at MAX_ENTRIES, so a huge folder is only partly
                // examined.
                for (Path file : (Iterable<Path>) files.limit(MAX_ENTRIES)::iterator) {
                    Hit hit = hit(file, names, f);
                    if (hit != null) {
                        hits.add(hit);
                    }
                }
            } catch (IOException e) {
                // An unreadable folder is simply not where the logo is.
            }
        }
        return best(hits);
    }

    /** A file is a logo if it is named like one and usable. Format decides only between equals. */
    private static Hit hit(Path file, List<String> names, int folder) {
        String fileName = file.getFileName().toString();
        String ext = extension(fileName);
        int extRank = EXTENSIONS.indexOf(ext);
        if (extRank < 0) {
            return null;
        }
        // Strips the dot and extension before comparing. "Stemma-Logo.PNG" gives "stemma-logo".
        // The extension is known to be non-empty here, so the arithmetic stays in range.
        int nameRank = names.indexOf(fileName.substring(0, fileName.length() - ext.length() - 1)
                .toLowerCase(Locale.ROOT));
        // The name is checked first; usable() touches the file system and runs only for files
        // named like a logo.
        if (nameRank < 0 || !usable(file)) {
            return null;
        }
        return new Hit(file, nameRank, folder, extRank);
    }

    private static Optional<Path> best(List<Hit> hits) {
        return hits.stream()
                .min(Comparator.comparingInt(Hit::name)
                        .thenComparingInt(Hit::folder)
                        .thenComparingInt(Hit::extension)
                        .thenComparing(h -> h.file().toString()))
                .map(Hit::file);
    }

    /**
     * The whole-tree fallback: the best-named file wins, then the one nearest to
     * the root, then its format. Folder rank becomes the file's depth.
     */
    private static Optional<Path> anywhere(Path workTree, List<String> names) {
        List<Hit> hits = new ArrayList<>();
        // A one-element array so the anonymous visitor can increment the counter.
        int[] seen = {0};
        try {
            // With no options, symbolic links are not followed. Entries at depth 6 are still
            // visited as files but never descended into.
            Files.walkFileTree(workTree, Set.of(), MAX_DEPTH, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root is neither skipped nor counted. Skipped names match at any depth,
                    // so "docs/build" is also left out.
                    if (!dir.equals(workTree)
                            && (SKIPPED.contains(dir.getFileName().toString()) || ++seen[0] > MAX_ENTRIES)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Past the cap the walk stops entirely; hits already gathered still compete in
                    // best().
                    if (++seen[0] > MAX_ENTRIES) {
                        return FileVisitResult.TERMINATE;
                    }
                    // The depth is the number of path components: "logo.png" is 1 and
                    // "a/b/logo.png" is 3.
                    Hit hit = ProjectLogo.hit(file, names, workTree.relativize(file).getNameCount());
                    if (hit != null) {
                        hits.add(hit);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    // Unreadable entries are passed over instead of aborting the walk.
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Whatever was found so far is still the best answer available.
        }
        return best(hits);
    }

    /** A regular, non-empty file of a supported format no larger than {@link #MAX_BYTES}. */
    private static boolean usable(Path file) {
        try {
            // Empty files and files over 5,000,000 bytes are rejected. A directory named like an
            // image fails the regular-file test.
            return Files.isRegularFile(file)
                    && supported(file)
                    && Files.size(file) > 0
                    && Files.size(file) <= MAX_BYTES;
        } catch (IOException e) {
            // A file that vanishes or cannot be read between the checks counts as unusable.
            return false;
        }
    }

    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Only the last dot counts: "logo.min.png" gives "png".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The form in which {@code file} is stored as {@code stemma.logo}: relative to
     * the work tree with forward slashes when inside it, absolute otherwise.
     */
    public static String stored(Path workTree, Path file) {
        // startsWith compares whole path components, so /work/repo2 is not inside /work/repo.
        // Inside the tree, /work/repo/docs/logo.png is stored as "docs/logo.png".
        Path abs = file.toAbsolutePath().normalize();
        Path root = workTree.toAbsolutePath().normalize();
        return abs.startsWith(root)
                ? root.relativize(abs).toString().replace('\\', '/')
                : abs.toString();
    }
}
