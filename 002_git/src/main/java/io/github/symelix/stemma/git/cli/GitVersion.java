/*
 * Reads a git version out of the first line of git --version and compares versions numerically.
 * parse drops an optional "git version " prefix and takes two or three dotted numbers from the
 * start, ignoring what follows, such as platform or vendor suffixes. isAtLeast orders versions by
 * major, then minor, then patch, and MINIMUM is the bar the system backend is checked against.
 */
package io.github.symelix.stemma.git.cli;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version a git executable reports, e.g. {@code git version 2.39.5},
 * {@code 2.45.1.windows.1} or {@code 2.39.3 (Apple Git-145)}.
 *
 * @param major first number
 * @param minor second number
 * @param patch third number, 0 when absent
 */
public record GitVersion(int major, int minor, int patch) {

    /** The oldest git the system backend works with. */
    public static final GitVersion MINIMUM = new GitVersion(2, 30, 0);

    /**
     * Major and minor are required and patch is optional, so "2.45.1.windows.1" yields 2, 45 and
     * 1, and the rest is left unmatched.
     */
    private static final Pattern NUMBERS = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    /** The version in the first line of {@code git --version}, or empty when it names none. */
    public static Optional<GitVersion> parse(String firstLine) {
        if (firstLine == null) {
            return Optional.empty();
        }
        String text = firstLine.strip();
        if (text.startsWith("git version ")) {
            text = text.substring("git version ".length());
        }
        Matcher m = NUMBERS.matcher(text);
        // lookingAt anchors at the start but not the end. Trailing text is therefore allowed,
        // while any other leading text gives an empty result.
        if (!m.lookingAt()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new GitVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    m.group(3) == null ? 0 : Integer.parseInt(m.group(3))));
        } catch (NumberFormatException e) {
            return Optional.empty(); // digits past the int range
        }
    }

    /** Whether this version is the given one or newer. */
    public boolean isAtLeast(GitVersion other) {
        // The first differing part decides. For example, 2.39.5 against 2.30.0 gives 39 > 30,
        // which is true, without looking at the patch.
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return patch >= other.patch;
    }

    @Override
    public String toString() {
        // Always three parts, so a parsed "2.30" prints as 2.30.0.
        return major + "." + minor + "." + patch;
    }
}
