package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.api.Capability;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitOptions;
import io.github.symelix.stemma.git.api.GitRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link GitBackend} based on the system {@code git} executable.
 */
public final class CliGitBackend implements GitBackend {

    private static final Logger LOG = LoggerFactory.getLogger(CliGitBackend.class);

    /** Identifier of this backend. */
    public static final String ID = "cli";

    /** Timeout of local operations (repository probing). */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(15);

    /**
     * Unmodifiable copy, so capabilities() can return it directly.
     */
    private static final Set<Capability> CAPABILITIES = Set.copyOf(EnumSet.of(
        Capability.READ_HISTORY, Capability.READ_STATUS, Capability.DIFF, Capability.STAGING,
        Capability.COMMIT, Capability.BRANCHING, Capability.MERGE, Capability.TAGS,
        Capability.STASH, Capability.STASH_OPTIONS, Capability.CONFIG, Capability.CLONE,
        Capability.REMOTE_OPERATIONS, Capability.HOOKS, Capability.GPG_SIGNING, Capability.SSH_SIGNING));

    private final GitInstallation installation;
    private final GitProcessRunner git;

    /**
     * Creates the backend guided by a discovered installation.
     *
     * @param installation the system git to execute, previously discovered and valid
     * @throws GitException if the installation does not meet {@link GitVersion#MINIMUM}
     */
    public CliGitBackend(GitInstallation installation) {
        this(installation, Map.of());
    }

    /**
     * Same as {@link #CliGitBackend(GitInstallation)} with environment variables added to every
     * executed process.
     */
    CliGitBackend(GitInstallation installation, Map<String, String> extraEnvironment) {
        // Checked before the process runner exists, so an unsupported git is never executed
        // through this backend.
        if (!installation.isSupported()) {
            throw new GitException("Git " + installation.version()
                + " (" + installation.executable() + ") is too old, version "
                + GitVersion.MINIMUM + " or newer is required");
        }
        this.installation = installation;
        this.git = new GitProcessRunner(installation.executable(), extraEnvironment);
    }

    /**
     * Number of git processes started since the JVM started. Lets a client verify that
     * some operations do not require the system git.
     */
    public static long processesStarted() {
        // A static counter that covers every backend instance, not only this one.
        return GitProcessRunner.STARTED.get();
    }

    /** The system git installation that powers this backend. */
    public GitInstallation installation() {
        return installation;
    }

    /** Updates the settings shared by all repositories opened by this backend. */
    public void configure(GitOptions options) {
        // Repositories opened here receive this same runner, so the new options reach them as
        // well.
        git.setOptions(options);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayName() {
        return "System git " + installation.version();
    }

    @Override
    public Set<Capability> capabilities() {
        return CAPABILITIES;
    }

    @Override
    public boolean isRepository(Path directory) {
        if (!Files.isDirectory(directory)) {
            return false;
        }
        // rev-parse --git-dir succeeds anywhere inside a repository, including subdirectories and
        // bare repositories. Any failed run means false.
        return git.execute(directory, PROBE_TIMEOUT, "rev-parse", "--git-dir").succeeded();
    }

    @Override
    public GitRepository open(Path directory) {
        LOG.trace("> open(directory={})", directory);
        if (!Files.isDirectory(directory)) {
            throw new GitException("Not a directory: " + directory);
        }
        // One call serves the normal case, load time is part of perceived startup.
        // stdout is --is-bare-repository, --absolute-git-dir and --show-toplevel,
        // one line each, in that order.
        var fast = git.execute(directory, PROBE_TIMEOUT,
            "rev-parse", "--is-bare-repository", "--absolute-git-dir", "--show-toplevel");
        if (fast.succeeded()) {
            List<String> lines = fast.stdoutText().strip().lines().toList();
            // A bare repository has no top level, so its output either fails or is not three lines
            // starting with false. Both cases take the slower path below.
            if (lines.size() == 3 && lines.get(0).strip().equals("false")) {
                // Normal repository with a working tree.
                GitRepository repo = new CliGitRepository(git,
                    Path.of(lines.get(2).strip()), Path.of(lines.get(1).strip()));
                LOG.trace("< open done");
                return repo;
            }
        }
        // Any other condition (bare repository, or a path not inside a git repository)
        // goes through the complete probing to get precise error messages.
        var probe = git.execute(directory, PROBE_TIMEOUT,
            "rev-parse", "--is-bare-repository", "--absolute-git-dir");
        if (!probe.succeeded()) {
            // Only the first stderr line is inspected. Dubious ownership means git refused the
            // path under its safe.directory rule, so the message says so instead of claiming it is
            // not a repository.
            String error = probe.stderr().strip().lines().findFirst().orElse("");
            throw new GitException(error.contains("dubious ownership")
                ? "Git refuses to open " + directory + ": " + error
                : "Not a git repository: " + directory);
        }
        List<String> lines = probe.stdoutText().strip().lines().toList();
        // Empty output counts as a non-bare repository.
        boolean bare = !lines.isEmpty() && lines.get(0).strip().equals("true");
        Path gitDir = Path.of(lines.get(1).strip());
        // In a bare repository the working tree is the repository folder itself.
        Path workTree;
        if (bare) {
            workTree = gitDir;
        } else {
            byte[] top = git.run(directory, "rev-parse", "--show-toplevel");
            workTree = Path.of(new String(top, StandardCharsets.UTF_8).strip());
        }
        var repo = new CliGitRepository(git, workTree, gitDir);
        LOG.trace("< open done");
        return repo;
    }

    @Override
    public GitRepository init(Path directory, String initialBranch) {
        LOG.trace("> init(directory={}, initialBranch={})", directory, initialBranch);
        // A .git entry, or a HEAD file as in a bare repository, marks an existing repository. init
        // refuses both.
        if (Files.exists(directory.resolve(".git")) || Files.exists(directory.resolve("HEAD"))) {
            throw new GitException("There already is a git repository in " + directory);
        }
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new GitException("Cannot create " + directory + ": " + e.getMessage(), e);
        }
        var result = git.execute(directory, PROBE_TIMEOUT,
            "init", "--initial-branch=" + initialBranch);
        if (!result.succeeded()) {
            throw new GitException(CliGitRepository.significantLines(result.stderr()));
        }
        // Reopened through open() so the paths come from the same probing as any other repository.
        var repo = open(directory);
        LOG.trace("< init done");
        return repo;
    }

    @Override
    public GitRepository cloneRepository(String url, Path directory) {
        LOG.trace("> cloneRepository(directory={})", directory);
        // A URL starting with "-" is rejected up front, in addition to the -- separator below.
        if (url == null || url.isBlank() || url.startsWith("-")) {
            throw new GitException("Not a valid repository URL: " + url);
        }
        // Recorded before anything is created, so a failed clone never deletes a directory that
        // was already there.
        boolean existed = Files.exists(directory);
        try {
            // toAbsolutePath comes first because a bare name such as "repo" has no parent, and
            // getParent() would return null.
            Files.createDirectories(directory.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new GitException("Cannot create " + directory.getParent()
                + ": " + e.getMessage(), e);
        }
        GitOptions options = git.options();
        // The repository does not exist yet, so credentials are looked up by URL only.
        var credentialEnvironment = options.credentialFor(null, url)
            .map(credential -> CredentialEnvironment.of(credential, options))
            .filter(env -> !env.environment().isEmpty());
        GitProcessRunner runner = credentialEnvironment
            .map(env -> git.with(env.environment(), env.configuration()))
            .orElse(git);
        // Runs in the parent directory because the target may not exist yet.
        var result = runner.execute(directory.toAbsolutePath().getParent(),
            GitProcessRunner.NETWORK_TIMEOUT,
            // `--` before the URL prevents it from being taken as another argument,
            // even deviously crafted ones.
            "clone", "--", url, directory.toAbsolutePath().toString());
        if (!result.succeeded()) {
            if (!existed) {
                // Remove what a failed clone left behind.
                deleteRecursively(directory);
            }
            throw new GitException(CliGitRepository.explainNetworkFailure(
                "Cannot clone " + url, result));
        }
        GitRepository repository = open(directory);
        LOG.trace("< cloneRepository done");
        return repository;
    }

    private static void deleteRecursively(Path directory) {
        try (Stream<Path> walk = Files.walk(directory)) {
            // Reverse order deletes children before their directories. Individual delete failures
            // are ignored.
            walk.sorted(Comparator.reverseOrder())
                .forEach(path -> path.toFile().delete());
        } catch (IOException ignored) {
            // Best-effort cleanup, the clone error is the one reported.
        }
    }

}
