package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.git.api.CommitDetails;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.FileDiff;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.gitflow.GitFlow;
import io.github.symelix.stemma.gitflow.GitFlowConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a repository into a snapshot and keeps the work off the
 * UI thread.
 *
 * <p>Operations on the same repository are queued: only one runs
 * at a time.
 */
public final class RepositoryService implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(RepositoryService.class);

    /** How many commits are loaded per repository. */
    public static final int HISTORY_LIMIT = 1000;

    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
    private final Map<Path, ReentrantLock> locks = new ConcurrentHashMap<>();
    /**
     * Volatile so a backend chosen on one thread is seen by the worker threads. An operation
     * already running keeps the repository it opened.
     */
    private volatile GitBackend backend;

    public RepositoryService(GitBackend backend) {
        this.backend = backend;
    }

    /** The backend in use: everything read from the repository goes through it. */
    public GitBackend backend() {
        return backend;
    }

    /**
     * Chooses the backend used from now on; each later operation opens the
     * repository with it.
     */
    public void setBackend(GitBackend backend) {
        LOG.info("Git backend: {}", backend.displayName());
        this.backend = backend;
    }

    /** Reads everything the pane needs from the repository, blocking. */
    public RepositorySnapshot load(Path directory) {
        return inRepository(directory, RepositoryService::snapshot);
    }

    /** Like {@link #load(Path)}, with the reading off the calling thread. */
    public CompletableFuture<RepositorySnapshot> loadAsync(Path directory) {
        return submit(directory, RepositoryService::snapshot);
    }

    /**
     * A lighter {@link #load}: status, remotes, tracking and the latest commit,
     * without branches, history, tags, stashes or GitFlow.
     */
    public CompletableFuture<RepositorySnapshot> summaryAsync(Path directory) {
        // The summary always reports no detached commit id and no GitFlow, even when HEAD is
        // detached.
        return submit(directory, repo -> repo.consistentReads(() -> new RepositorySnapshot(
                repo.workTree(), repo.currentBranch(), List.of(), repo.log(1),
                repo.status(), List.of(), List.of(), repo.remotes(), repo.tracking(),
                repo.mergeInProgress(), repo.rebaseInProgress(), "", Optional.empty(),
                repo.sequenceInProgress())));
    }

    static RepositorySnapshot snapshot(GitRepository repo) {
        // All reads in one consistent view, so a concurrent change cannot
        // mix states in the same snapshot.
        return repo.consistentReads(() -> readSnapshot(repo));
    }

    private static RepositorySnapshot readSnapshot(GitRepository repo) {
        GitFlow flow = new GitFlow(repo);
        return new RepositorySnapshot(
                repo.workTree(),
                repo.currentBranch(),
                repo.branches(),
                repo.history(HISTORY_LIMIT),
                repo.status(),
                repo.tags(),
                repo.stashes(),
                repo.remotes(),
                repo.tracking(),
                repo.mergeInProgress(),
                repo.rebaseInProgress(),
                repo.currentBranch().isPresent() ? ""
                        : repo.log(1).stream().map(c -> c.id()).findFirst().orElse(""),
                flow.isInitialized() ? Optional.of(flow.config()) : Optional.empty(),
                repo.sequenceInProgress());
    }

    /** Runs an operation on the repository, serialized per repository. */
    public <T> CompletableFuture<T> submit(Path directory, Function<GitRepository, T> operation) {
        // Each call gets its own virtual thread, and one waiting on the lock just parks.
        return CompletableFuture.supplyAsync(() -> inRepository(directory, operation), executor);
    }

    private <T> T inRepository(Path directory, Function<GitRepository, T> operation) {
        // Normalized so that different spellings of the same folder share a lock. backend.open
        // still receives the path as given.
        Path key = directory.toAbsolutePath().normalize();
        // One lock per normalized path, created on first use and never removed.
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        // The lock is held around opening, the operation and closing, so operations on one
        // repository never overlap. Those on different repositories run in parallel.
        lock.lock();
        LOG.trace("> operation on {} ({})", key, backend.id());
        try (GitRepository repo = backend.open(directory)) {
            return operation.apply(repo);
        } finally {
            LOG.trace("< operation on {} done", key);
            lock.unlock();
        }
    }

    /**
     * The details of one commit, read off the calling thread.
     */
    public CompletableFuture<CommitDetails> commitDetails(Path directory, String commitId) {
        return submit(directory, repo -> repo.commitDetails(commitId));
    }

    /**
     * The diff of one file for the given target.
     */
    public CompletableFuture<FileDiff> diff(Path directory, DiffTarget target, String path) {
        return submit(directory, repo -> repo.diff(target, path));
    }

    /** Initializes a new repository, then loads it. */
    public CompletableFuture<RepositorySnapshot> initAsync(Path directory, String initialBranch) {
        return initAsync(directory, initialBranch, false);
    }

    /**
     * Like {@link #initAsync(Path, String)}; with {@code gitFlow}, GitFlow is
     * initialized with its defaults and an initial commit.
     */
    public CompletableFuture<RepositorySnapshot> initAsync(Path directory, String initialBranch,
                                                           boolean gitFlow) {
        // Init and clone run without the per-repository lock.
        return CompletableFuture.supplyAsync(() -> {
            try (GitRepository repo = backend.init(directory, initialBranch)) {
                if (gitFlow) {
                    new GitFlow(repo).initializeNew(GitFlowConfig.defaults(initialBranch), "Initial commit");
                }
                return snapshot(repo);
            }
        }, executor);
    }

    /** Clones into {@code directory}, then loads the result. */
    public CompletableFuture<RepositorySnapshot> cloneAsync(String url, Path directory) {
        return CompletableFuture.supplyAsync(() -> {
            try (GitRepository repo = backend.cloneRepository(url, directory)) {
                return snapshot(repo);
            }
        }, executor);
    }

    @Override
    public void close() {
        // Closing the executor waits for submitted operations to finish.
        executor.close();
    }
}
