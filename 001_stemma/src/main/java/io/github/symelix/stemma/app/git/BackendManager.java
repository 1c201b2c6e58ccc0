package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.config.BackendSettings;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.cli.CliGitBackend;
import io.github.symelix.stemma.git.cli.GitDiscovery;
import io.github.symelix.stemma.git.cli.GitInstallation;

import java.util.Optional;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

/**
 * Decides which {@link GitBackend} the UI talks to and builds it from the
 * current {@link BackendSettings}.
 */
public final class BackendManager {

    private final GitDiscovery discovery;
    private final Supplier<GitBackend> builtIn;

    public BackendManager(GitDiscovery discovery) {
        // The default built-in backend is the first GitBackend provider that ServiceLoader finds
        // on the classpath.
        this(discovery, BackendManager::loadBuiltIn);
    }

    /** Test seam: supplies the backend for the built-in mode. */
    BackendManager(GitDiscovery discovery, Supplier<GitBackend> builtIn) {
        this.discovery = discovery;
        this.builtIn = builtIn;
    }

    /** The discovery used to find git installations. */
    public GitDiscovery discovery() {
        return discovery;
    }

    /**
     * Creates the backend for the given settings. Fails with
     * {@link GitException} when the CLI mode is selected but no usable
     * installation exists — callers decide whether to fall back to the
     * built-in backend.
     */
    public GitBackend create(BackendSettings settings) {
        // This switch expression has no default, so adding a mode fails to compile until it is
        // handled here.
        return switch (settings.mode()) {
            case BUILT_IN -> builtIn.get();
            case SYSTEM_GIT -> new CliGitBackend(findInstallation(settings));
        };
    }

    /** The backend the screen starts with, plus a warning for the banner
     * when a configured CLI installation could not be used. */
    public record Choice(GitBackend backend, Optional<String> warning) {}

    /**
     * Like {@link #create(BackendSettings)}, but never leaves the screen
     * without a working backend: if the configured CLI installation can
     * not be used, fall back to the built-in one and report why.
     */
    public Choice createOrFallback(BackendSettings settings) {
        try {
            return new Choice(create(settings), Optional.empty());
        } catch (GitException e) {
            LoggerFactory.getLogger(BackendManager.class)
                    .warn("Falling back to the built-in Git: {}", e.getMessage());
            return new Choice(builtIn.get(), Optional.of(
                    e.getMessage() + " — using the built-in Git (JGit) instead."));
        }
    }

    private GitInstallation findInstallation(BackendSettings settings) {
        // A configured path takes precedence. If nothing usable is found there, this throws
        // instead of searching the computer with findBest().
        if (settings.configuredGitPath().isPresent()) {
            return discovery.resolve(settings.configuredGitPath().get(), "Configured")
                    .orElseThrow(() -> new GitException(
                            "No git installation found at " + settings.configuredGitPath().get()));
        }
        return discovery.findBest()
                .orElseThrow(() -> new GitException(
                        "No suitable git installation (version 2.30 or newer) found on this computer"));
    }

    private static GitBackend loadBuiltIn() {
        // When several providers are present, the first one in ServiceLoader order is used.
        return ServiceLoader.load(GitBackend.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No built-in Git backend on the classpath"));
    }
}
