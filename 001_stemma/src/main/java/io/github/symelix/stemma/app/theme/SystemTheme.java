package io.github.symelix.stemma.app.theme;

import io.github.symelix.stemma.app.io.FileManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the operating system's appearance into a {@link Theme}, asking a different
 * native tool per OS.
 *
 * <p>Everything is best-effort. {@link #current()} is an {@code Optional} deliberately:
 * an older macOS, or a Linux with no portal and no GNOME schema, returns empty rather
 * than a guess, and the caller keeps whatever it had.
 */
public final class SystemTheme {

    /** Exit code and standard output of one command run. */
    record Result(int exit, String out) {}

    /** How a binary is actually invoked, isolated so tests stub the world it reads. */
    interface Runner {
        Optional<Result> run(List<String> command);
    }

    /**
     * Built at class load. A missing os.version becomes "", which macHasAppearance reads as too
     * old.
     */
    private static final SystemTheme SYSTEM =
            new SystemTheme(FileManager.Os.current(), System.getProperty("os.version", ""), SystemTheme::start);

    private final FileManager.Os os;
    private final String osVersion;
    private final Runner runner;

    /**
     * These are read without a lock. On first use two threads may both call update(), and each
     * does a full read.
     */
    private volatile boolean probed;
    private volatile Optional<Theme> last = Optional.empty();

    SystemTheme(final FileManager.Os os, final String osVersion, final Runner runner) {
        this.os = os;
        this.osVersion = osVersion;
        this.runner = runner;
    }

    /** Whether this machine answers the question at all. */
    public static boolean supported() {
        return SYSTEM.isSupported();
    }

    /** The appearance right now, or empty when the platform cannot say. */
    public static Optional<Theme> current() {
        return SYSTEM.get();
    }

    /** Re-reads the platform and reports whether the answer moved. */
    public static boolean refresh() {
        return SYSTEM.update();
    }

    /** Whether the cached read gave an appearance. */
    boolean isSupported() {
        return get().isPresent();
    }

    /** The cached answer, reading once on first use. */
    Optional<Theme> get() {
        if (!probed) {
            update();
        }
        return last;
    }

    /** Performs a fresh read, replaces the cache, and returns whether the appearance changed. */
    synchronized boolean update() {
        Optional<Theme> now = read();
        // Optional.equals compares contents, so empty followed by empty is no change.
        boolean changed = !now.equals(last);
        // last is written before the volatile probed flag. A reader that sees probed set therefore
        // also sees this answer.
        last = now;
        probed = true;
        return changed;
    }

    /** One read, using this machine's OS-specific tools. */
    Optional<Theme> read() {
        // This is a switch expression with no default, so every Os constant must be handled here
        // before it compiles.
        return switch (os) {
            case MAC -> mac();
            case WINDOWS -> windows();
            case LINUX -> linux();
        };
    }

    private Optional<Theme> mac() {
        if (!macHasAppearance(osVersion)) {
            return Optional.empty();
        }
        // A failed or timed-out run stays empty. A run that exits non-zero still counts as an
        // answer and gives LIGHT.
        return runner.run(List.of("defaults", "read", "-g", "AppleInterfaceStyle"))
                // The key is ABSENT in light mode, so a run that did not say "Dark" is still an answer.
                .map(r -> r.exit() == 0 && r.out().strip().equalsIgnoreCase("Dark") ? Theme.DARK : Theme.LIGHT);
    }

    private Optional<Theme> windows() {
        return runner.run(List.of(
                        "reg",
                        "query",
                        "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
                        "/v",
                        "AppsUseLightTheme"))
                .filter(r -> r.exit() == 0)
                .flatMap(r -> parseRegistry(r.out()));
    }

    private Optional<Theme> linux() {
        // The portal is asked first. gsettings is tried only when the portal gave no usable
        // answer.
        Optional<Theme> portal = runner.run(List.of(
                        "gdbus",
                        "call",
                        "--session",
                        "--dest",
                        "org.freedesktop.portal.Desktop",
                        "--object-path",
                        "/org/freedesktop/portal/desktop",
                        "--method",
                        "org.freedesktop.portal.Settings.Read",
                        "org.freedesktop.appearance",
                        "color-scheme"))
                .filter(r -> r.exit() == 0)
                .flatMap(r -> parsePortal(r.out()));
        if (portal.isPresent()) {
            return portal;
        }
        return runner.run(List.of("gsettings", "get", "org.gnome.desktop.interface", "color-scheme"))
                .filter(r -> r.exit() == 0)
                .flatMap(r -> parseGsettings(r.out()));
    }

    // --- Parsing, pure and OS-free so every OS can be exercised anywhere --------

    /** The appearance setting is read only from macOS 10.14 on. */
    static boolean macHasAppearance(final String version) {
        // "10.13.6" gives false, "10.14" gives true, and "11" gives true with minor taken as 0. ""
        // or "abc" throws NumberFormatException and gives false.
        String[] parts = version.split("\\.");
        try {
            int major = Integer.parseInt(parts[0].strip());
            int minor = parts.length > 1 ? Integer.parseInt(parts[1].strip()) : 0;
            return major > 10 || (major == 10 && minor >= 14);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Captures the hex digits after "0x" in the first REG_DWORD match.
     */
    private static final Pattern REG_DWORD = Pattern.compile("REG_DWORD\\s+0x([0-9a-fA-F]+)");

    /** {@code AppsUseLightTheme} is 0 for dark and anything else for light; no readable value is no answer. */
    static Optional<Theme> parseRegistry(final String out) {
        Matcher m = REG_DWORD.matcher(out);
        if (!m.find()) {
            return Optional.empty();
        }
        // "0x0" gives DARK, while "0x1" or any other non-zero value gives LIGHT.
        return Optional.of(Long.parseLong(m.group(1), 16) == 0 ? Theme.DARK : Theme.LIGHT);
    }

    /**
     * Only the first "uint32 N" in the output is read.
     */
    private static final Pattern PORTAL = Pattern.compile("uint32\\s+(\\d+)");

    /** The portal reports 1 for {@code prefer-dark}; any other value reads as light. */
    static Optional<Theme> parsePortal(final String out) {
        Matcher m = PORTAL.matcher(out);
        if (!m.find()) {
            return Optional.empty();
        }
        // This is a string compare, so "0" and "2" read as light.
        return Optional.of("1".equals(m.group(1)) ? Theme.DARK : Theme.LIGHT);
    }

    /**
     * GNOME's {@code prefer-dark} is dark; any other non-empty value, {@code default}
     * included, reads as light.
     */
    static Optional<Theme> parseGsettings(final String out) {
        // Surrounding whitespace and quotes are dropped, so "'prefer-dark'\n" becomes prefer-dark.
        // Output holding only quotes becomes empty and is no answer.
        String v = out.strip().replace("'", "").replace("\"", "");
        if (v.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(v.equals("prefer-dark") ? Theme.DARK : Theme.LIGHT);
    }

    // --- Process execution -------------------------------------------------------

    private static Optional<Result> start(final List<String> command) {
        try {
            // Standard error is discarded, so only stdout is ever read.
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Close stdin so a tool that reads it does not block.
            process.getOutputStream().close();

            // Give up after 3 seconds rather than hang on a stuck tool.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                // The timed-out tool is killed and the call reports no answer, not a partial one.
                process.destroyForcibly();
                return Optional.empty();
            }
            return Optional.of(new Result(process.exitValue(),
                    new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            return Optional.empty();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees it.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
