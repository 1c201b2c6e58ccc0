/*
 * Implements the JGit-based backend, which opens, initializes and clones repositories and wraps
 * each JGit Repository in a JGitRepository. Each wrapper receives the supplier this::options,
 * which reads the volatile field on every call instead of holding a copy. configure stores the new
 * preferences and rewrites the process-wide default ProxySelector from their network settings. It
 * keeps the selector that was in place before the first change so SYSTEM mode can restore it.
 * Clone applies stored credentials through JGitCredentials and turns failures into readable text
 * through JGitErrors.
 */
package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.api.Capability;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitOptions;
import io.github.symelix.stemma.git.api.GitRepository;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in backend: an implementation over JGit.
 */
public final class JGitBackend implements GitBackend {

    private static final Logger LOG = LoggerFactory.getLogger(JGitBackend.class);

    public static final String ID = "jgit";

    /**
     * Set.copyOf returns an unmodifiable set, so capabilities() can hand out this shared instance
     * directly.
     */
    private static final Set<Capability> CAPABILITIES = Set.copyOf(EnumSet.of(
            Capability.READ_HISTORY, Capability.READ_STATUS, Capability.DIFF,
            Capability.STAGING, Capability.COMMIT, Capability.BRANCHING,
            Capability.MERGE, Capability.TAGS, Capability.STASH,
            Capability.CONFIG, Capability.CLONE, Capability.REMOTE_OPERATIONS));

    /** The default proxy selector, captured the first time proxy settings are applied. */
    private volatile ProxySelector originalProxySelector;

    /**
     * The current preferences; {@code GitOptions.none()} until {@link #configure configured}.
     */
    private volatile GitOptions options = GitOptions.none();

    /**
     * Backs the this::options supplier given to each JGitRepository, so every read sees the most
     * recently configured preferences.
     */
    private GitOptions options() {
        return options;
    }

    /** Stores fresh preferences and applies them to the process-global proxy selector. */
    @Override
    public void configure(GitOptions newOptions) {
        // A null argument falls back to GitOptions.none(), so the field is never null for later
        // reads.
        options = newOptions == null ? GitOptions.none() : newOptions;
        applyProxy(options.network());
    }

    /**
     * Drives the process-global, static {@link ProxySelector}. The selector in place
     * before the first call is kept so SYSTEM mode can hand it back.
     */
    private synchronized void applyProxy(GitOptions.Network network) {
        // This is captured only once, under the method's lock, so switching to NONE or MANUAL and
        // then back to SYSTEM restores the selector from before any change.
        if (originalProxySelector == null) {
            originalProxySelector = ProxySelector.getDefault();
        }
        switch (network.proxyMode()) {
            case SYSTEM ->
                    ProxySelector.setDefault(originalProxySelector);
            case NONE ->
                    ProxySelector.setDefault(new FixedProxySelector(null, ""));
            case MANUAL -> {
                // If the proxy URL yields no Proxy, MANUAL falls back to the original selector
                // rather than keeping whatever selector was installed before.
                Proxy proxy = FixedProxySelector.parse(network.proxyUrl());
                ProxySelector.setDefault(proxy == null
                        ? originalProxySelector
                        : new FixedProxySelector(proxy, network.noProxy()));
            }
            // Any other mode leaves the current default selector as it is.
            default -> {
            }
        }
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "Built-in (JGit)";
    }

    @Override
    public Set<Capability> capabilities() {
        return CAPABILITIES;
    }

    @Override
    public boolean isRepository(Path directory) {
        // findGitDir also searches parent directories, so a subdirectory of a work tree counts as
        // a repository here.
        return new FileRepositoryBuilder().findGitDir(directory.toFile()).getGitDir() != null;
    }

    @Override
    public GitRepository open(Path directory) {
        LOG.trace("> open(directory={})", directory);
        try {
            FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(directory.toFile());
            // When no repository is found, findGitDir leaves the git dir null, and this is
            // reported as a GitException instead of being built.
            if (builder.getGitDir() == null) {
                throw new GitException("Not a git repository: " + directory);
            }
            // readEnvironment applies git environment variables to the builder before build opens
            // the repository.
            Repository repository = builder.readEnvironment().build();
            GitRepository gitRepository = new JGitRepository(repository, this::options);
            LOG.trace("< open done");
            return gitRepository;
        } catch (IOException e) {
            throw new GitException("Cannot open repository " + directory + ": " + e.getMessage(), e);
        }
    }

    @Override
    public GitRepository init(Path directory, String initialBranch) {
        LOG.trace("> init(directory={}, initialBranch={})", directory, initialBranch);
        // Refuse to initialize over an existing repository.
        if (isRepositoryRoot(directory)) {
            throw new GitException("There already is a git repository in " + directory);
        }
        try {
            Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch(initialBranch).call();
            GitRepository gitRepository = new JGitRepository(git.getRepository(), this::options);
            LOG.trace("< init done");
            return gitRepository;
        } catch (GitAPIException | RuntimeException e) {
            throw new GitException("Cannot create a repository in " + directory + ": " + e.getMessage(), e);
        }
    }

    @Override
    public GitRepository cloneRepository(String url, Path directory) {
        LOG.trace("> cloneRepository(directory={})", directory);
        try {
            CloneCommand clone = Git.cloneRepository().setURI(url).setDirectory(directory.toFile());
            // The account id is null, so the credential is chosen by URL alone; a blank URL makes
            // apply do nothing.
            JGitCredentials.apply(clone, options, null, url);
            Git git = clone.call();
            GitRepository gitRepository = new JGitRepository(git.getRepository(), this::options);
            LOG.trace("< cloneRepository done");
            return gitRepository;
        } catch (GitAPIException | RuntimeException e) {
            // Turn authentication and not-found failures into a readable hint.
            throw new GitException("Cannot clone " + url + ": " + JGitErrors.explain(e), e);
        }
    }

    /** Unlike {@code isRepository}, only the directory itself counts, not something above. */
    private static boolean isRepositoryRoot(Path directory) {
        // A HEAD file directly inside the directory, as in a bare repository, also counts, so init
        // refuses those directories too.
        return Files.exists(directory.resolve(".git")) || Files.exists(directory.resolve("HEAD"));
    }
}
