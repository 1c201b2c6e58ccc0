package io.github.symelix.stemma.app.git;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a repository's files and reports when something changed, so the pane
 * can refresh on its own. It <strong>never alters</strong> the repository: it
 * only reads the folder listing.
 *
 * <p>{@link #start()} registers each folder supplied by {@code directories.get()}
 * one by one, plus the Git directory and the folders under its {@code refs}.
 * When new folders appear, the listing is read again and the new ones are
 * registered too.
 *
 * <h2>Why the number of folders is limited</h2>
 *
 * On macOS the Java watch service polls each registered folder instead of
 * receiving events from the system, so the cost grows with the number of
 * folders watched.
 *
 * <h2>Limits</h2>
 *
 * <p>Up to 3000 watched folders on macOS, and 6000 elsewhere. If there are at
 * most 400 folders on macOS, the high sensitivity
 * ({@code SensitivityWatchEventModifier.HIGH}) is requested, as done in
 * {@link #modifiers(int)}. If it cannot be used, the watcher registers without
 * modifiers.
 */
public final class RepoWatcher implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(RepoWatcher.class);

    /** Pause after a change; collects a burst of changes in a single refresh. */
    static final long DEBOUNCE_MILLIS = 300;

    /** Most folders watched on macOS, where the service polls. */
    static final int MAX_POLLED_DIRECTORIES = 3000;

    /** Default ceiling of watched folders. */
    static final int MAX_DIRECTORIES = 6000;

    /**
     * Up to this many folders, macOS polls with
     * {@code SensitivityWatchEventModifier.HIGH}.
     */
    private static final int FAST_POLL_DIRECTORIES = 400;

    /**
     * Watched entries at the top of the Git directory. Only events on them matter;
     * object writes and reflog noise are skipped.
     */
    private static final Set<String> GIT_FILES = Set.of(
            "HEAD", "index", "MERGE_HEAD", "CHERRY_PICK_HEAD", "REVERT_HEAD",
            "REBASE_HEAD", "packed-refs", "rebase-merge", "rebase-apply",
            "sequencer", "stemma-sequence", "refs", "ORIG_HEAD");

    private final Path workTree;
    private final Path gitDir;

    /** Work-tree folders to watch, relative to {@link #workTree}. */
    private final Supplier<List<String>> directories;
    private final Runnable changed;
    private final Consumer<String> problem;
    private final int maxDirectories;

    /** Whether this machine scans for changes instead of receiving them. */
    private final boolean polling;

    /** Registered keys and the folder each one watches. */
    private final Map<WatchKey, Path> keys = new ConcurrentHashMap<>();

    /** Folders currently watched. */
    private final Set<Path> registered = ConcurrentHashMap.newKeySet();

    /**
     * A single daemon thread: refreshes run one at a time and never keep the JVM alive.
     */
    private final ScheduledExecutorService timer = java.util.concurrent.Executors
            .newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "repo-watcher-timer");
                t.setDaemon(true);
                return t;
            });

    private volatile WatchService service;
    private volatile Thread thread;
    private volatile boolean closed;

    /** Whether the folder registrations must be refreshed before the next notice. */
    private volatile boolean resync;

    /**
     * Read and written only inside synchronized schedule().
     */
    private ScheduledFuture<?> pending;

    public RepoWatcher(Path workTree, Supplier<List<String>> directories,
                       Runnable changed, Consumer<String> problem) {
        this(workTree, directories, changed, problem, MAX_DIRECTORIES);
    }

    /** With a custom ceiling on watched folders. */
    public RepoWatcher(Path workTree, Supplier<List<String>> directories,
                       Runnable changed, Consumer<String> problem, int maxDirectories) {
        // Normalized so that the startsWith checks against gitDir and the entries of the
        // registered set compare equal for the same folder.
        this.workTree = workTree.toAbsolutePath().normalize();
        this.gitDir = findGitDir(this.workTree);
        this.directories = directories;
        this.changed = changed;
        this.problem = problem;
        this.maxDirectories = maxDirectories;
        // The os.name check stands for "the watch service polls". Any name containing "mac" turns
        // on the lower 3000-folder ceiling and the high-sensitivity request.
        this.polling = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    }

    /**
     * Finds the Git directory, also in {@code .git} files for worktrees and submodules.
     */
    static Path findGitDir(Path workTree) {
        Path dot = workTree.resolve(".git");
        if (Files.isRegularFile(dot)) {
            try {
                for (String line : Files.readAllLines(dot)) {
                    if (line.startsWith("gitdir:")) {
                        // A relative gitdir resolves against the work tree, and an absolute one
                        // stays as is. Only the first "gitdir:" line is used.
                        return workTree.resolve(line.substring("gitdir:".length()).strip()).normalize();
                    }
                }
            } catch (IOException e) {
                LOG.debug("Cannot read {}: {}", dot, e.getMessage());
            }
        }
        // Returned even if it does not exist; registerGit checks that it is a folder before
        // watching it.
        return dot;
    }

    /**
     * Starts the thread that watches the folders.
     */
    public void start() {
        Thread t = new Thread(this::run, "repo-watcher");
        t.setDaemon(true);
        this.thread = t;
        t.start();
    }

    /** How many folders are being watched. */
    int watchedDirectories() {
        return registered.size();
    }

    // ───────────────────────────────────────── run
    private void run() {
        try {
            service = FileSystems.getDefault().newWatchService();
            List<String> listed = directories.get();
            // Too many folders to watch: give up instead of registering them all.
            if (listed.size() > (polling ? Math.min(MAX_POLLED_DIRECTORIES, maxDirectories) : maxDirectories)) {
                giveUp("this repository has " + listed.size()
                        + " folders, more than can be watched");
                return;
            }
            for (String directory : listed) {
                // An empty entry stands for the work tree root itself. The listing size is passed
                // on so that modifiers() can decide on high sensitivity.
                register(directory.isEmpty() ? workTree : workTree.resolve(directory), listed.size());
            }
            registerGit();
            LOG.debug("[{}] Watching {} folders for changes",
                    workTree.getFileName(), registered.size());
            loop();
        } catch (IOException e) {
            // No watch service on this machine: leave the pane without
            // auto-refreshing. Nothing else depends on it.
            giveUp(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } catch (ClosedWatchServiceException | InterruptedException ignored) {
            // Closed while registering or waiting: the thread stops quietly.
        } catch (RuntimeException e) {
            // Any other failure of the watch service: stop watching and tell the pane.
            giveUp(RealRepoController.message(e));
        }
    }

    /** Registers one folder, unless it is missing or already watched. */
    private void register(Path directory, int total) throws IOException {
        // add() both tests and claims the folder, so a second call for the same path does nothing.
        // Missing folders are skipped without error.
        if (!Files.isDirectory(directory) || !registered.add(directory)) {
            return;
        }
        WatchEvent.Kind<?>[] kinds = {StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
                StandardWatchEventKinds.ENTRY_MODIFY};
        try {
            WatchKey key = directory.register(service, kinds, modifiers(total));
            keys.put(key, directory);
        } catch (IOException | RuntimeException e) {
            // Unclaimed on failure so registered keeps matching keys and a later resync can try
            // the folder again.
            registered.remove(directory);
            throw e;
        }
    }

    /**
     * High sensitivity when polling few folders; no modifiers otherwise.
     */
    private WatchEvent.Modifier[] modifiers(int total) {
        // registerGit and fire pass 0 as the total, so when polling their folders always ask for
        // HIGH, since 0 is at most 400.
        if (!polling || total > FAST_POLL_DIRECTORIES) {
            return new WatchEvent.Modifier[0];
        }
        try {
            // Looked up by reflection because the class is JDK-internal. Where it is absent, the
            // watcher registers without modifiers instead of failing.
            Class<?> sensitivity =
                    Class.forName("com.sun.nio.file.SensitivityWatchEventModifier");
            return new WatchEvent.Modifier[]{
                    (WatchEvent.Modifier) sensitivity.getField("HIGH").get(null)};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The modifier is JDK-internal and may be missing.
            return new WatchEvent.Modifier[0];
        }
    }

    /** Registers the Git directory and the folders under {@code refs}. */
    private void registerGit() throws IOException {
        if (!Files.isDirectory(gitDir)) {
            return;
        }
        register(gitDir, 0);
        Path refs = gitDir.resolve("refs");
        if (!Files.isDirectory(refs)) {
            return;
        }
        // Files.walk includes refs itself and holds directory handles until the stream is closed.
        try (Stream<Path> walk = Files.walk(refs)) {
            // A plain for loop over an Iterable lets register's IOException propagate, which a
            // forEach lambda could not.
            for (Path p : (Iterable<Path>) walk.filter(Files::isDirectory)::iterator) {
                register(p, 0);
            }
        }
    }

    // ───────────────────────────────────────── watching loop
    private void loop() throws InterruptedException {
        while (!closed) {
            // Blocks until a key is signalled. close() makes it throw ClosedWatchServiceException,
            // which run() catches.
            WatchKey key = service.take();
            // Null once close() has cleared the map, so later events are not resolved against a
            // folder.
            Path directory = keys.get(key);
            boolean relevant = false;
            for (WatchEvent<?> event : key.pollEvents()) {
                if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                    // Some events were lost: something changed, but not what.
                    // The listing isn't reliable.
                    resync = true;
                    relevant = true;
                    continue;
                }
                Path name = (Path) event.context();
                if (directory != null && relevant(directory, name)) {
                    Path full = directory.resolve(name);
                    // A folder that was only modified tells nothing new: its
                    // entries report their own changes.
                    if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY && Files.isDirectory(full)) {
                        continue;
                    }
                    relevant = true;
                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                            && isUnderGitRefs(full) && Files.isDirectory(full)) {
                        // Branch names with slashes create new folders under refs,
                        // which need watching too.
                        resync = true;
                    } else if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                            && !directory.startsWith(gitDir) && Files.isDirectory(full)) {
                        // A new folder in the work tree: watch it too.
                        resync = true;
                    }
                }
            }
            // Without reset() the key reports no further events. False means the key is no longer
            // valid, usually because its folder was removed.
            if (!key.reset()) {
                // The folder is gone; keep watching the others.
                keys.remove(key);
                if (directory != null) {
                    registered.remove(directory);
                }
                // A vanished folder still counts as a change, so the pane refreshes.
                relevant = true;
            }
            if (relevant) {
                schedule();
            }
        }
    }

    private boolean isUnderGitRefs(Path path) {
        return path.startsWith(gitDir.resolve("refs"));
    }

    /**
     * Whether an event on this entry counts. Work files always count; the
     * Git directory only through the entries Stemma cares about.
     */
    boolean relevant(Path directory, Path name) {
        String file = name.toString();
        // Checked first, so index.lock and HEAD.lock are skipped even though index and HEAD
        // themselves count.
        if (file.endsWith(".lock")) {
            // Locks appear and disappear around every operation, including
            // Stemma's own: watching them would mean refreshing for nothing.
            return false;
        }
        // Only the top of the Git directory is filtered. Its only watched subfolders are those
        // under refs.
        if (directory.equals(gitDir)) {
            return GIT_FILES.contains(file);
        }
        if (directory.startsWith(gitDir)) {
            return true; // below refs: branches and tags
        }
        if (directory.equals(workTree) && file.equals(".git")) {
            // The work tree's own .git entry is followed through the Git directory.
            return false;
        }
        return true;
    }

    // ───────────────────────────────────────── debounce
    /**
     * Coalesces a burst of events in a single refresh after a quiet period.
     */
    private synchronized void schedule() {
        // The closed check avoids scheduling on a timer that close() has already shut down.
        if (closed) {
            return;
        }
        // cancel(false) does not interrupt a refresh already running. Events at 0, 100 and 250 ms
        // give one refresh at about 550 ms.
        if (pending != null) {
            pending.cancel(false);
        }
        pending = timer.schedule(this::fire, DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void fire() {
        if (closed) {
            return;
        }
        try {
            if (resync) {
                // Cleared before re-registering, so an overflow or a new folder seen meanwhile
                // sets it again for the next refresh.
                resync = false;
                // register skips folders already watched, so only new ones are added. This runs on
                // the timer thread.
                for (String directory : directories.get()) {
                    register(directory.isEmpty() ? workTree : workTree.resolve(directory), 0);
                }
                registerGit();
            }
        } catch (IOException | RuntimeException e) {
            // Registering failed: stop watching and release every registration.
            giveUp(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            return;
        }
        changed.run();
    }

    /** Stops watching and tells the pane why. */
    private void giveUp(String reason) {
        if (closed) {
            return;
        }
        LOG.info("[{}] Not watching the files: {}", workTree.getFileName(), reason);
        // Closed before reporting: closed is already true, so a second giveUp returns early and
        // the problem is reported once.
        close();
        problem.accept(reason);
    }

    // ───────────────────────────────────────── closing
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // shutdownNow drops a pending refresh. fire also checks closed in case one has already
        // started.
        timer.shutdownNow();
        try {
            WatchService s = service;
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            LOG.debug("Closing the watch service: {}", e.getMessage());
        }
        Thread t = thread;
        // Skipped when giveUp runs on the watching thread itself. That thread is about to return
        // and would only keep a stray interrupt flag.
        if (t != null && t != Thread.currentThread()) {
            // Wake the watching thread, unless closing from it.
            t.interrupt();
        }
        keys.clear();
        registered.clear();
    }
}
