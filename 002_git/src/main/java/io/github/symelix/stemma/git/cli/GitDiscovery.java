package io.github.symelix.stemma.git.cli;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery of system git installations: PATH first, then well-known locations of the
 * operating system.
 */
public final class GitDiscovery {

    private static final Logger LOG = LoggerFactory.getLogger(GitDiscovery.class);

    /** Time limit of a version query, a git process that does not respond fails the probing. */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(10);

    private final OperatingSystem os;
    private final Map<String, String> env;
    /**
     * Used only for the Nix profile directory on Linux.
     */
    private final Path home;
    /**
     * non-null overrides the locations derived from the operating system, keeping the
     * PATH scanning.
     */
    private final List<Path> wellKnownOverride;

    public GitDiscovery() {
        // Without user.home, the home falls back to the current directory ".".
        this(OperatingSystem.current(), System.getenv(),
            Path.of(System.getProperty("user.home", ".")), null);
    }

    GitDiscovery(OperatingSystem os, Map<String, String> env, Path home,
                 List<Path> wellKnownOverride) {
        this.os = os;
        this.env = env;
        this.home = home;
        this.wellKnownOverride = wellKnownOverride;
    }

    /** All installations found, in preference order (PATH first). */
    public List<GitInstallation> discover() {
        LOG.trace("> discover()");
        // Keyed by real path. Insertion order keeps PATH hits ahead of well-known ones.
        LinkedHashMap<Path, GitInstallation> found = new LinkedHashMap<>();
        for (Path directory : pathDirectories()) {
            probeInto(found, directory.resolve(os.executableName()), "PATH");
        }
        for (Path directory : wellKnownDirectories()) {
            probeInto(found, directory.resolve(os.executableName()), "Well-known location");
        }
        List<GitInstallation> discovered = List.copyOf(found.values());
        LOG.trace("< discover done");
        return discovered;
    }

    /** The first discovered installation that meets the minimum version. */
    public Optional<GitInstallation> findBest() {
        return discover().stream().filter(GitInstallation::isSupported).findFirst();
    }

    /**
     * Resolves a configured location, which can be either the path of the executable or
     * the directory of a git installation.
     *
     * <p>When location is a directory, the typical layouts of a git installation are tried
     * inside it ({@code cmd/} and {@code bin/} on Windows, {@code bin/} otherwise, then the
     * directory itself).</p>
     */
    public Optional<GitInstallation> resolve(Path location, String origin) {
        if (location == null) {
            return Optional.empty();
        }
        if (Files.isDirectory(location)) {
            for (String layout : layoutsInsideInstallation()) {
                Optional<GitInstallation> candidate = probe(location.resolve(layout), origin);
                if (candidate.isPresent()) {
                    return candidate;
                }
            }
            return Optional.empty();
        }
        return probe(location, origin);
    }

    /**
     * Checks whether the given path is a usable {@code git}. Returns empty if the path is not an
     * executable file or does not report a git version.
     */
    public Optional<GitInstallation> probe(Path executable, String origin) {
        // Missing or non-executable paths are rejected before any process is started.
        if (!Files.isRegularFile(executable) || !Files.isExecutable(executable)) {
            return Optional.empty();
        }
        if (isUnusableAppleShim(executable)) {
            return Optional.empty();
        }
        try {
            var result = new GitProcessRunner(executable)
                .execute(null, PROBE_TIMEOUT, "--version");
            if (!result.succeeded()) {
                return Optional.empty();
            }
            String firstLine = result.stdoutText().strip().lines().findFirst().orElse("");
            // Output that does not parse as a version yields empty, the same as a failed run.
            return GitVersion.parse(firstLine)
                .map(version -> new GitInstallation(
                    executable.toAbsolutePath().normalize(), version, firstLine, origin));
        } catch (RuntimeException e) {
            // A binary that does not respond to --version is the same as not being a valid git.
            LOG.debug("{} is not a usable git: {}", executable, e.getMessage());
            return Optional.empty();
        }
    }

    private List<String> layoutsInsideInstallation() {
        String exe = os.executableName();
        // The order matters because resolve() returns the first layout that probes successfully.
        return os == OperatingSystem.WINDOWS
            ? List.of("cmd/" + exe, "bin/" + exe, exe)
            : List.of("bin/" + exe, exe);
    }

    private List<Path> pathDirectories() {
        // Falls back to the spelling "Path". With neither, no PATH directory is scanned.
        String path = env.getOrDefault("PATH", env.getOrDefault("Path", ""));
        List<Path> directories = new ArrayList<>();
        // File.pathSeparator is ";" on Windows and ":" elsewhere.
        for (String entry : path.split(File.pathSeparator)) {
            if (!entry.isBlank()) {
                addIfValid(directories, entry.strip());
            }
        }
        return directories;
    }

    private List<Path> wellKnownDirectories() {
        if (wellKnownOverride != null) {
            return wellKnownOverride;
        }
        List<Path> dirs = new ArrayList<>();
        switch (os) {
            case LINUX -> {
                for (String p : List.of("/usr/bin", "/usr/local/bin", "/opt/git/bin",
                    "/snap/bin", "/run/current-system/sw/bin")) {
                    addIfValid(dirs, p);
                }
                // Added directly, since resolving a fixed relative name against the home path
                // needs no validity check.
                dirs.add(home.resolve(".nix-profile/bin"));
            }
            case MAC -> {
                // Homebrew and MacPorts installations come before the system /usr/bin/git.
                for (String p : List.of("/opt/homebrew/bin", "/usr/local/bin",
                    "/opt/local/bin", "/usr/bin")) {
                    addIfValid(dirs, p);
                }
            }
            case WINDOWS -> {
                for (String variable : List.of("ProgramFiles", "ProgramW6432", "ProgramFiles(x86)")) {
                    // These variables may name the same folder. Duplicates collapse in probeInto
                    // through the real path.
                    addWindowsRoot(dirs, env.get(variable), "Git");
                }
                addWindowsRoot(dirs, env.get("LOCALAPPDATA"), "Programs/Git");
                // Scoop installs to a different relative layout without the folder "Git".
                addWindowsRoot(dirs, env.get("USERPROFILE"), "scoop/apps/git/current");
            }
            default -> {
            }
        }
        return dirs;
    }

    /** Windows installers place git either on {@code cmd} (on the PATH) or on {@code bin}. */
    private static void addWindowsRoot(List<Path> dirs, String base, String relativeRoot) {
        if (base == null || base.isBlank()) {
            return;
        }
        try {
            Path root = Path.of(base).resolve(relativeRoot);
            dirs.add(root.resolve("cmd"));
            dirs.add(root.resolve("bin"));
        } catch (InvalidPathException ignored) {
            // A malformed environment variable must not break discovery.
        }
    }

    private static void addIfValid(List<Path> dirs, String directory) {
        try {
            dirs.add(Path.of(directory));
        } catch (InvalidPathException ignored) {
            // A malformed entry must not break discovery.
        }
    }

    private void probeInto(Map<Path, GitInstallation> found, Path executable, String origin) {
        // toRealPath resolves symlinks, so /usr/local/bin/git linked to a Cellar binary shares its
        // key. A path that cannot be resolved, such as a missing file, falls back to its
        // normalized absolute form.
        Path real = realPath(executable);
        if (found.containsKey(real)) {
            // The same executable reached under another name is probed only once,
            // the first one found wins.
            return;
        }
        // Only successful probes are recorded, so a failing path reached again is probed again.
        probe(executable, origin).ifPresent(installation -> found.put(real, installation));
    }

    private static Path realPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * On macOS {@code /usr/bin/git} is a shim of the Xcode command line tools. It is treated as
     * unusable when {@code xcode-select -p} fails or does not answer in time.
     */
    private boolean isUnusableAppleShim(Path executable) {
        if (os != OperatingSystem.MAC || !executable.equals(Path.of("/usr/bin/git"))) {
            return false;
        }
        try {
            Process xcselect = new ProcessBuilder("/usr/bin/xcode-select", "-p")
                .redirectErrorStream(true)
                .start();
            // Stdin is closed so xcode-select cannot wait for input. Output is drained so it
            // cannot block on a full pipe.
            xcselect.getOutputStream().close();
            xcselect.getInputStream().readAllBytes();
            // A run that does not finish within the limit, or exits non-zero, marks the shim as
            // unusable.
            return !xcselect.waitFor(PROBE_TIMEOUT.toSeconds(), TimeUnit.SECONDS)
                || xcselect.exitValue() != 0;
        } catch (IOException e) {
            // Failing to start xcode-select also counts as unusable.
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return true;
        }
    }
}
