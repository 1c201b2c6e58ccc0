package io.github.symelix.stemma.git.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A handle on one Git repository, covering the operations the Stemma UI needs.
 *
 * <p>Implementations are <em>not</em> required to be thread-safe; consumers
 * should treat any instance as owned by a single thread at a time.
 */
public interface GitRepository extends AutoCloseable {

    /** Default number of diff context lines. */
    int DEFAULT_CONTEXT = 3;

    /** Path of the working tree this handle was opened at. */
    Path workTree();

    /** Short name of the currently checked-out branch, or empty when HEAD is detached. */
    Optional<String> currentBranch();

    /** All local and remote-tracking branches. */
    List<BranchInfo> branches();

    /** First {@code maxCount} commits walked from HEAD. */
    List<CommitInfo> log(int maxCount);

    /** Commits for the History view, at most {@code max}. */
    List<CommitInfo> history(int max);

    /** Per-commit line counts, at most {@code max} entries. */
    List<CommitStat> commitStats(int max);

    /** Status entries of the index and the working tree. */
    List<StatusEntry> status();

    /** All tags. */
    List<TagInfo> tags();

    /** Local stashes. */
    List<StashInfo> stashes();

    /** Configured remotes. */
    List<RemoteInfo> remotes();

    /** Directories under which working-tree changes can occur, for a filesystem watch. */
    List<String> watchableDirectories();

    /**
     * Ahead/behind tracking counts for the current branch, or empty.
     */
    Optional<TrackingInfo> tracking();

    /** Full details of a commit: header fields, message body and touched files. */
    CommitDetails commitDetails(String commitId);

    /** The diff of one path against the chosen side. */
    FileDiff diff(DiffTarget target, String path);

    /** As {@link #diff(DiffTarget, String)}, with explicit context lines; by default the
     *  context lines are ignored. */
    default FileDiff diff(DiffTarget target, String path, int contextLines) {
        // The default drops contextLines. A backend that does not override this returns whatever
        // the two-argument diff produces, whether the caller asked for 0 or 10 lines. Override it
        // to honour the count; DEFAULT_CONTEXT is the value callers use when they have no
        // preference.
        return diff(target, path);
    }

    /** True while a merge is in progress. */
    boolean mergeInProgress();

    /** A configuration value, or empty. */
    Optional<String> config(String key);

    /** Stages the given paths. */
    void stage(Collection<String> paths);

    /** Unstages the given paths. */
    void unstage(Collection<String> paths);

    /** Untracks the given paths without touching the working tree. */
    void untrack(Collection<String> paths);

    /**
     * Commits the currently staged changes.
     *
     * @param message the full commit message
     * @param amend   when true, replaces HEAD instead of adding a new commit
     * @return the id of the created commit
     */
    String commit(String message, boolean amend);

    /** Creates a commit without changes and returns its id. */
    String commitEmpty(String message);

    /**
     * Discards working-tree changes of the given paths.
     */
    void discard(Collection<String> paths);

    /**
     * Resets the current branch to {@code commitId}.
     *
     * @param mode what happens to index and working tree
     */
    void reset(String commitId, ResetMode mode);

    /**
     * Takes a backup of {@code ref} under the given label.
     *
     * @param ref   full ref name to protect, e.g. {@code refs/heads/main}
     * @param label identifier for the backup
     * @return the backup
     */
    BackupInfo createBackup(String ref, String label);

    /**
     * The backups taken for a ref by {@link #createBackup(String, String)}.
     *
     * @param ref full ref name, e.g. {@code refs/heads/main}
     */
    List<BackupInfo> backups(String ref);

    /**
     * Removes a backup.
     */
    void deleteBackup(String label);

    /**
     * Stashes local changes, optionally including untracked files.
     *
     * @param message stash message
     */
    default void stashPush(String message, boolean includeUntracked) {
        // Passes includeUntracked as the first StashOptions argument, false as the second and an
        // empty list as the third. Backends only need to implement the options form.
        stashPush(message, new StashOptions(includeUntracked, false, List.of()));
    }

    /**
     * Stashes local changes with detailed options.
     *
     * @param message stash message
     * @param options what to stash
     */
    void stashPush(String message, StashOptions options);

    /**
     * Restores a stash without removing it.
     *
     * @param index stash index, 0 = newest
     */
    void stashApply(int index);

    /** Creates a branch from a stash. */
    void stashBranch(int index, String branch);

    /**
     * Full details of a stash.
     *
     * @param index stash index, 0 = newest
     */
    StashDetails stashDetails(int index);

    /**
     * Restores a stash and removes it.
     *
     * @param index stash index, 0 = newest
     */
    void stashPop(int index);

    /**
     * Removes a stash without applying it.
     *
     * @param index stash index, 0 = newest
     */
    void stashDrop(int index);

    /** Creates a branch at {@code startPoint} and optionally switches to it. */
    void createBranch(String name, String startPoint, boolean checkout);

    /** Deletes a local branch; {@code force} deletes it even when not fully merged. */
    void deleteBranch(String name, boolean force);

    /** Renames a local branch. */
    void renameBranch(String oldName, String newName);

    /** Deletes a branch on a remote. */
    void deleteRemoteBranch(String remote, String branch);

    /** Switches to an existing local branch. */
    void checkout(String branch);

    /**
     * Checks a remote branch out as a new local branch.
     *
     * @return the name of the created local branch
     */
    String checkoutRemoteBranch(String remote, String branch);

    /**
     * Merges {@code branch} into the current branch.
     *
     * @param branch  the branch to merge in
     * @param mode    how diverging histories are joined
     * @param message merge commit message
     */
    MergeResult merge(String branch, MergeMode mode, String message);

    /**
     * Aborts an in-progress merge.
     */
    void abortMerge();

    /** The root commit reachable from HEAD, or empty. */
    Optional<String> rootCommitId();

    /**
     * Runs {@code reads} so that they see a consistent view of the repository.
     *
     * <p>The default is a simple pass-through.
     */
    default <T> T consistentReads(Supplier<T> reads) {
        // A plain pass-through that takes no snapshot, lock or retry, so reads inside the supplier
        // may see changes made between them. Backends able to pin a consistent view override this.
        // The supplier runs exactly once on the calling thread, and its result or exception passes
        // straight through.
        return reads.get();
    }

    /** True while a rebase is in progress. */
    boolean rebaseInProgress();

    /** Commits HEAD has that {@code upstream} lacks ({@code upstream..HEAD}). */
    List<CommitInfo> commitsAhead(String upstream);

    /** Commits in {@code from..to}. */
    List<CommitInfo> commitsBetween(String from, String to);

    /** Rebases HEAD onto {@code onto}. */
    RebaseResult rebase(String onto);

    /** Interactive rebase onto {@code onto} following {@code steps}. */
    RebaseResult rebaseInteractive(String onto, List<RebaseStep> steps);

    /** Continues a stopped rebase. */
    RebaseResult rebaseContinue();

    /** Skips the conflicting commit and continues with the rest. */
    RebaseResult rebaseSkip();

    /** Aborts the rebase. */
    void rebaseAbort();

    /** The multi-commit sequence in progress in this repository. */
    SequenceKind sequenceInProgress();

    /** Cherry-picks {@code commitIds} onto the current branch. {@code noCommit} applies without
     *  committing; {@code signOff} adds a Signed-off-by trailer; {@code mainline} selects the
     *  parent merge commits are diffed against. */
    SequenceResult cherryPick(List<String> commitIds, boolean noCommit, boolean signOff,
                              int mainline);

    /** Reverts {@code commitIds} on the current branch. */
    SequenceResult revert(List<String> commitIds, boolean noCommit, int mainline);

    /** Continues a stopped cherry-pick/revert sequence. */
    SequenceResult sequenceContinue();

    /** Skips the conflicting commit of a stopped sequence and continues. */
    SequenceResult sequenceSkip();

    /** Aborts the sequence in progress. */
    void sequenceAbort();

    /** Writes {@code treeish} as an archive to {@code target} in the given format. */
    int archive(String treeish, Path target, String format);

    /** The file's content at {@code commitId}, or empty when it did not exist there. */
    Optional<byte[]> fileAtCommit(String commitId, String path);

    /** Per-line annotation of {@code path} at {@code commitId}. */
    List<BlameLine> blame(String commitId, String path, BlameOptions options);

    /** Commits touching {@code path}; with {@code follow}, across renames. */
    List<FileCommit> fileHistory(String path, boolean follow, int max);

    /** All paths tracked at {@code commitId}. */
    List<String> filesAt(String commitId);

    /** The versions of a conflicted file. */
    ConflictVersions conflictVersions(String path);

    /** Stages the given hunks of {@code path} only, as the diff with {@code contextLines} shows them. */
    void stageHunks(String path, Set<String> hunkIds, int contextLines);

    /** Unstages the given hunks of {@code path}, as the diff with {@code contextLines} shows them. */
    void unstageHunks(String path, Set<String> hunkIds, int contextLines);

    /** Stages the given changed lines of {@code path} only. */
    void stageLines(String path, Set<String> lineIds);

    /** Unstages the given changed lines of {@code path}. */
    void unstageLines(String path, Set<String> lineIds);

    /** Removes the given changed lines from the working tree. */
    void discardLines(String path, Set<String> lineIds);

    /** Squashes the {@code count} most recent commits into one and returns the new HEAD id. */
    String squashLast(int count, String message);

    /** Creates a tag named {@code name} at {@code target} with {@code message}. */
    void createTag(String name, String target, String message);

    /** Deletes a local tag. */
    void deleteTag(String name);

    /** Fetches from {@code remote}; with {@code prune}, stale remote-tracking branches are removed. */
    void fetch(String remote, boolean prune);

    /**
     * Pulls into the current branch.
     */
    MergeResult pull();

    /** Pushes {@code branch} to {@code remote} without forcing. */
    default void push(String remote, String branch, boolean setUpstream) {
        // Never forces. Rewriting remote history needs the four-argument form with an explicit
        // PushForce.
        push(remote, branch, setUpstream, PushForce.NONE);
    }

    /** Pushes {@code branch} to {@code remote}, optionally setting the upstream, with the given
     *  force mode. */
    void push(String remote, String branch, boolean setUpstream, PushForce force);

    /** Pushes {@code tag} to {@code remote}. */
    void pushTag(String remote, String tag);

    /**
     * Pushes the local tags to {@code remote}.
     */
    void pushTags(String remote);

    /** The tag names that exist on {@code remote}. */
    Set<String> remoteTags(String remote);

    /** Deletes a tag from {@code remote}. */
    void deleteRemoteTag(String remote, String tag);

    /**
     * Writes a configuration value.
     */
    void setConfig(String key, String value);

    /**
     * Removes a configuration value.
     */
    void unsetConfig(String key);

    /** Adds a remote. */
    void addRemote(String name, String url);

    /** Changes the URL of an existing remote. */
    void setRemoteUrl(String name, String url);

    /** Renames a remote. */
    void renameRemote(String oldName, String newName);

    /** Removes a remote. */
    void removeRemote(String name);

    /**
     * Redeclared without "throws Exception", so try-with-resources needs no catch for checked
     * exceptions. Handles from open, init and cloneRepository are released this way.
     */
    @Override
    void close();
}
