package io.github.symelix.stemma.app.ai;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Finds CLIs the user installed outside the {@code PATH} the application inherited.
 *
 * <p>Besides the inherited {@code PATH}, it captures the {@code PATH} of the user's login shell and adds the usual install
 * directories.
 */
public final class ToolLookup {

    /** Markers around the printed {@code PATH} so whatever the rc files print before or after it can be discarded. */
    private static final String START = "__STEMMA_PATH_START__";
    private static final String END = "__STEMMA_PATH_END__";

    /** Supplies the login shell's {@code PATH}. */
    static Supplier<String> loginShellPath = ToolLookup::askLoginShell;

    /**
     * Two callers racing on an empty value may each run the shell; whichever result is stored last
     * stays.
     */
    private static volatile String cachedShellPath;

    private ToolLookup() {}

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /** Looks for {@code name} on the {@code PATH} the process inherited, without spawning anything. */
    public static Optional<Path> onPath(String name) {
        return onPath(name, System.getenv("PATH"), windows());
    }

    /**
     * Looks for {@code name} in the full {@link #searchPath() search path}: the inherited {@code PATH} first, then the login
     * shell's, then the usual install directories. This is what an availability check should use.
     */
    public static Optional<Path> find(String name) {
        // A tool on the inherited PATH is found without spawning the login shell at all.
        var direct = onPath(name);
        if (direct.isPresent()) {
            return direct;
        }
        return onPath(name, searchPath(), windows());
    }

    /**
     * The {@code PATH} stemma searches when it has to launch a CLI itself: the inherited {@code PATH} first, then the login
     * shell's, then the usual install directories.
     *
     * <p>The login shell's {@code PATH} is captured once and reused until {@link #forget()}.
     */
    public static String searchPath() {
        if (cachedShellPath == null) {
            // A failed capture stores "" rather than null, so the shell is not asked again until
            // forget().
            cachedShellPath = loginShellPath.get();
        }
        return join(System.getenv("PATH"), cachedShellPath, usualFolders(System.getProperty("user.home", "")));
    }

    /** Forgets the captured path, so a newly installed tool can be found without restarting the app. */
    static void forget() {
        cachedShellPath = null;
    }

    /** Joins {@code PATH} lists, dropping duplicates and blanks. */
    static String join(String... paths) {
        // Insertion order is kept, so the first occurrence of a directory sets its precedence.
        Set<String> folders = new LinkedHashSet<>();
        for (var p : paths) {
            if (p == null) {
                continue;
            }
            for (var dir : p.split(File.pathSeparator)) {
                if (!dir.isBlank()) {
                    folders.add(dir);
                }
            }
        }
        return String.join(File.pathSeparator, folders);
    }

    /** The usual install directories of the supported CLIs; none on Windows. */
    static String usualFolders(String home) {
        if (windows()) {
            return "";
        }
        return join(
                home + "/.local/bin",
                home + "/bin",
                home + "/.claude/local",
                home + "/.npm-global/bin",
                home + "/.cargo/bin",
                home + "/.bun/bin",
                home + "/.volta/bin",
                "/opt/homebrew/bin",
                "/opt/homebrew/sbin",
                "/usr/local/bin",
                "/usr/local/sbin",
                "/snap/bin");
    }

    /**
     * Looks for {@code name} in the given {@code PATH} value. Windows also tries the usual executable suffixes.
     */
    public static Optional<Path> onPath(String name, String path, boolean windows) {
        if (name == null || name.isBlank() || path == null) {
            return Optional.empty();
        }
        // POSIX checks the executable bit; Windows has none, so the suffixes decide there.
        var suffixes = windows ? new String[] {".exe", ".cmd", ".bat", ""} : new String[] {""};
        for (var dir : path.split(File.pathSeparator)) {
            if (dir.isBlank()) {
                continue;
            }
            for (var suffix : suffixes) {
                try {
                    var candidate = Path.of(dir).resolve(name + suffix);
                    if (Files.isRegularFile(candidate) && (windows || Files.isExecutable(candidate))) {
                        return Optional.of(candidate);
                    }
                } catch (RuntimeException ignored) {
                    // A PATH entry that is not a valid path simply is not a match.
                }
            }
        }
        return Optional.empty();
    }

    /** The slice of {@code output} between the {@link #START} and {@link #END} markers, stripped at both ends. */
    static String between(String output) {
        int a = output.indexOf(START);
        // Using lastIndexOf lets END text printed earlier by an rc file be ignored. With only
        // START present, b is -1 and the result is "". For example, "motd" + START + "/usr/bin" +
        // END + "bye" gives "/usr/bin".
        int b = output.lastIndexOf(END);
        if (a < 0 || b < a) {
            return "";
        }
        return output.substring(a + START.length(), b).strip();
    }

    private static String askLoginShell() {
        if (windows()) {
            return "";
        }
        // Trust SHELL only when it really is an executable: otherwise fall back to a shell that exists.
        String shell = System.getenv("SHELL");
        if (shell == null || shell.isBlank() || !Files.isExecutable(Path.of(shell))) {
            shell = Files.isExecutable(Path.of("/bin/zsh")) ? "/bin/zsh" : "/bin/sh";
        }
        try {
            // -i and -l make the shell read the login and interactive rc files where users extend
            // PATH. Stdin from /dev/null stops an interactive shell waiting for input. Discarded
            // stderr cannot fill an unread pipe.
            var process = new ProcessBuilder(shell, "-ilc", "printf '%s%s%s' '" + START + "' \"$PATH\" '" + END + "'")
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Stdout is drained while the shell runs; an unread pipe that fills would block the
            // shell until the timeout.
            var out = CompletableFuture.supplyAsync(() -> {
                try (InputStream in = process.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return "";
                }
            });
            // A slow or hanging shell is given up on after five seconds.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return "";
            }
            // After the process exits, the reader gets up to two more seconds to finish.
            return between(out.get(2, TimeUnit.SECONDS));
        } catch (IOException | ExecutionException | TimeoutException e) {
            return "";
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see the interruption.
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
