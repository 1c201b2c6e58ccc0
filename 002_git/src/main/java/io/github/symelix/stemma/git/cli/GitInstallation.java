package io.github.symelix.stemma.git.cli;

import java.nio.file.Path;
import java.util.Objects;

/**
 * System {@code git} executable that was found, or had been configured explicitly, together with
 * the version it reports.
 *
 * @param executable    absolute path of the executable, the {@code git} that will be executed.
 * @param version       parsed version.
 * @param versionOutput first line of {@code git --version}, as the system git gives it.
 * @param origin        description of where this installation came from (PATH ...), for diagnostics.
 */
public record GitInstallation(
    Path executable,
    GitVersion version,
    String versionOutput,
    String origin) {

    /**
     * Every component is required. A null throws NullPointerException naming that component.
     */
    public GitInstallation {
        Objects.requireNonNull(executable, "executable");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(versionOutput, "versionOutput");
        Objects.requireNonNull(origin, "origin");
    }

    /** Whether it meets the {@linkplain GitVersion#MINIMUM minimum version requirement}. */
    public boolean isSupported() {
        // CliGitBackend refuses to be built from an installation for which this returns false.
        return version.isAtLeast(GitVersion.MINIMUM);
    }

    /** Human readable description of the installation. */
    public String label() {
        return "git " + version + "  —  " + executable + "  (" + origin + ")";
    }
}
