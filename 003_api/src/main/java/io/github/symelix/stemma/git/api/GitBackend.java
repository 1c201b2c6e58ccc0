package io.github.symelix.stemma.git.api;

import java.nio.file.Path;
import java.util.Set;

/**
 * Factory for {@link GitRepository} instances, one implementation per Git engine.
 */
public interface GitBackend {

    /** Stable identifier of the backend. */
    String id();

    /** Human-readable name of the backend. */
    String displayName();

    /** The features this backend can deliver — see {@link Capability}. */
    Set<Capability> capabilities();

    /** True when the capability is present; convenience over {@link #capabilities()}. */
    default boolean supports(Capability capability) {
        // Goes through capabilities() on every call, so a backend only has to declare its set once
        // and every check stays consistent with it.
        return capabilities().contains(capability);
    }

    /** True when {@code path} holds a repository this backend can open. */
    boolean isRepository(Path path);

    /**
     * Opens an existing repository at {@code path}.
     *
     * @return a handle that must be {@link GitRepository#close() closed} when no longer used
     */
    GitRepository open(Path path);

    /**
     * Creates a new repository at {@code directory}.
     *
     * @return a handle that must be {@link GitRepository#close() closed} when no longer used
     */
    GitRepository init(Path directory, String defaultBranch);

    /**
     * Clones {@code url} into {@code target} and opens the result.
     */
    GitRepository cloneRepository(String url, Path target);

    /**
     * Applies the given configuration (network settings, default identity, extra config).
     */
    void configure(GitOptions options);
}
