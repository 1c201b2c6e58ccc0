/*
 * Sorts the running system into three families from os.name, with LINUX for anything unrecognised,
 * and names the git executable for each family.
 */
package io.github.symelix.stemma.git.cli;

import java.util.Locale;

/** The operating system families that decide where git is looked for and what it is called. */
public enum OperatingSystem {
    WINDOWS,
    MAC,
    LINUX;

    /** The system this program runs on, from {@code os.name}; anything unknown counts as Linux. */
    public static OperatingSystem current() {
        // A missing property gives an empty name, which falls through to LINUX. Locale.ROOT keeps
        // the lowercasing independent of the default locale.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        return name.startsWith("mac") || name.contains("darwin") ? MAC : LINUX;
    }

    /** The file name of the git executable on this system. */
    public String executableName() {
        return this == WINDOWS ? "git.exe" : "git";
    }
}
