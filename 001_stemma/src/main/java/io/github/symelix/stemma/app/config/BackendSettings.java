package io.github.symelix.stemma.app.config;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * The Git backend Stemma works with. {@code gitPath} may be {@code null}
 * when no path to {@code git} is configured.
 */
public record BackendSettings(BackendMode mode, Path gitPath) {

    public BackendSettings {
        // Only the mode is required; a null gitPath is allowed and comes back as an empty Optional
        // from configuredGitPath.
        Objects.requireNonNull(mode, "mode");
    }

    /** The built-in default: built-in backend, no custom git path. */
    public static BackendSettings defaults() {
        return new BackendSettings(BackendMode.BUILT_IN, null);
    }

    /** The configured git path, if any. */
    public Optional<Path> configuredGitPath() {
        return Optional.ofNullable(gitPath);
    }

}
