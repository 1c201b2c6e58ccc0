/*
 * Implements the GitRepository operations on one JGit Repository and the Git porcelain object
 * built around it. Reads cover branches, history, status, tags, stashes, diffs and blame. Writes
 * cover staging, commits, resets, stashes, branches, merges, rebases and tags, plus backups kept
 * as hidden refs under refs/stemma/. Fetch and push talk to remotes, and remotes can be added,
 * renamed and removed. Commands that create commits or open connections run inside withOptions,
 * which puts the configured overrides and a fallback identity on the repository configuration and
 * then restores its earlier text. Interactive rebases keep reworded messages in a properties file
 * in the Git directory so that later continue and skip calls can apply them again, and cherry-pick
 * and revert are driven by a Sequencer that calls back into the inner JGitSequenceEngine.
 */
package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.api.BackupInfo;
import io.github.symelix.stemma.git.api.BlameLine;
import io.github.symelix.stemma.git.api.BlameOptions;
import io.github.symelix.stemma.git.api.BranchInfo;
import io.github.symelix.stemma.git.api.CommitDetails;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.ConflictVersions;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.FileCommit;
import io.github.symelix.stemma.git.api.FileDiff;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitOptions;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.HistoryOrder;
import io.github.symelix.stemma.git.api.MergeMode;
import io.github.symelix.stemma.git.api.MergeResult;
import io.github.symelix.stemma.git.api.PushForce;
import io.github.symelix.stemma.git.api.RebaseAction;
import io.github.symelix.stemma.git.api.RebaseResult;
import io.github.symelix.stemma.git.api.RebaseStep;
import io.github.symelix.stemma.git.api.RemoteInfo;
import io.github.symelix.stemma.git.api.ResetMode;
import io.github.symelix.stemma.git.api.SequenceKind;
import io.github.symelix.stemma.git.api.SquashMessages;
import io.github.symelix.stemma.git.api.StashDetails;
import io.github.symelix.stemma.git.api.StashInfo;
import io.github.symelix.stemma.git.api.StashOptions;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.TagInfo;
import io.github.symelix.stemma.git.api.TrackingInfo;
import io.github.symelix.stemma.git.sequence.SequenceEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.BlameCommand;
import org.eclipse.jgit.api.CherryPickCommand;
import org.eclipse.jgit.api.CherryPickResult;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.StashCreateCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TagCommand;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.eclipse.jgit.api.errors.UnsupportedSigningFormatException;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.DiffConfig;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RebaseTodoLine;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefRename;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.FollowFilter;
import org.eclipse.jgit.revwalk.RenameCallback;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefLeaseSpec;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Backed by JGit. */
final class JGitRepository implements GitRepository {

    /**
     * Trace messages mark entry with a leading '>' and completion with a leading '<'. A method
     * that throws logs its entry line but no completion line.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JGitRepository.class);

    /**
     * This is the open JGit repository behind every call here. The git field wraps the same
     * instance, and close releases both.
     */
    private final Repository repository;
    private final Git git;
    /**
     * The options are read afresh on each use, in withOptions, secure and
     * defaultIdentityAvailable, so settings changed while this object is alive apply from the next
     * call on.
     */
    private final Supplier<GitOptions> options;

    /**
     * The repository is owned from here on: close shuts it together with the Git wrapper created
     * in this constructor.
     */
    JGitRepository(Repository repository, Supplier<GitOptions> options) {
        this.repository = repository;
        this.git = new Git(repository);
        this.options = options;
    }

    /**
     * Runs {@code action} with the configured options set in the repository configuration, plus the
     * fallback identity when no complete identity is configured. The previous configuration is restored
     * afterwards, whether the action succeeds or fails.
     */
    private <T> T withOptions(Action<T> action) throws IOException, GitAPIException {
        GitOptions opts = options.get();
        // The effective config is copied into a LinkedHashMap so the fallback identity can be
        // added to the copy. The overrides are then applied in insertion order.
        Map<String, String> overrides = new LinkedHashMap<>(opts.effectiveConfig());
        GitOptions.Identity fallback = opts.defaultIdentity();
        // The fallback identity is added only when neither the configuration nor the environment
        // gives a full identity. putIfAbsent keeps any user.name or user.email already in the
        // effective config. Example: the effective config holds user.name=A and no email is
        // configured anywhere, so the overrides end with user.name=A and the fallback's email.
        if (fallback != null && fallback.isComplete() && !identityConfigured()) {
            overrides.putIfAbsent("user.name", fallback.name());
            overrides.putIfAbsent("user.email", fallback.email());
        }
        // When there is nothing to override, the action runs on the configuration as it is, with
        // no snapshot and no restore.
        if (overrides.isEmpty()) {
            return action.run();
        }
        StoredConfig config = repository.getConfig();
        // The text snapshot is taken before any override is set. Loading it back with fromText
        // rebuilds the configuration as a whole, so keys that the overrides added disappear again
        // as well.
        String snapshot = config.toText();
        try {
            for (Map.Entry<String, String> e : overrides.entrySet()) {
                // ConfigKey.parse splits the dotted key into the section, subsection and name that
                // setString needs.
                ConfigKey k = ConfigKey.parse(e.getKey());
                config.setString(k.section(), k.subsection(), k.name(), e.getValue());
            }
            return action.run();
        } finally {
            try {
                // This runs in finally, so a failing action also gets the earlier configuration
                // back. If the restore itself fails, its IOException replaces whatever the action
                // threw.
                config.fromText(snapshot);
            } catch (org.eclipse.jgit.errors.ConfigInvalidException e) {
                throw new IOException("Cannot restore the Git configuration: " + e.getMessage(), e);
            }
        }
    }

    /** Sets up the authentication of a network command against the given remote. */
    private void secure(org.eclipse.jgit.api.TransportCommand<?, ?> command, String remote) {
        Config config = repository.getConfig();
        // pushurl is looked up first, and url only when pushurl is absent. With neither configured
        // the value stays null and is passed on as is.
        String url = config.getString("remote", remote, "pushurl");
        if (url == null) {
            url = config.getString("remote", remote, "url");
        }
        // JGitCredentials.apply receives the options, the stemma.account value from the repository
        // configuration (null when unset) and the URL found above.
        JGitCredentials.apply(command, options.get(), config.getString("stemma", null, "account"), url);
    }

    /** Whether the fallback identity is present, so that it may be set for a commit. */
    private boolean defaultIdentityAvailable() {
        // Only the options are consulted, not the repository. Combined with identityConfigured,
        // this decides whether a commit can get an author at all.
        GitOptions.Identity fallback = options.get().defaultIdentity();
        return fallback != null && fallback.isComplete();
    }

    /** Whether a complete author identity can be resolved without the fallback identity. */
    private boolean identityConfigured() {
        Config config = repository.getConfig();
        // The name and the email are checked separately. A name in the configuration plus an email
        // only in the author environment variable, read through JGit's SystemReader, still counts
        // as configured.
        boolean name = config.getString("user", null, "name") != null
                || org.eclipse.jgit.util.SystemReader.getInstance()
                        .getenv(Constants.GIT_AUTHOR_NAME_KEY) != null;
        boolean email = config.getString("user", null, "email") != null
                || org.eclipse.jgit.util.SystemReader.getInstance()
                        .getenv(Constants.GIT_AUTHOR_EMAIL_KEY) != null;
        // Both halves are required. A name alone returns false, which lets withOptions add the
        // fallback's missing half.
        return name && email;
    }

    @Override
    public Path workTree() {
        // A bare repository has no work tree, so its Git directory stands in for it. safeResolve
        // and deleteAndPruneEmptyParents then confine paths to that directory.
        if (repository.isBare()) {
            return repository.getDirectory().toPath();
        }
        return repository.getWorkTree().toPath();
    }

    @Override
    public Optional<String> currentBranch() {
        try {
            // getBranch gives the short branch name, or the commit id when HEAD is detached. The
            // symbolic check below turns the detached case into empty.
            String branch = repository.getBranch();
            Ref head = repository.exactRef(Constants.HEAD);
            // A missing HEAD, or a HEAD that holds an id directly, means there is no current
            // branch. An unborn branch still has a symbolic HEAD, so its name is returned even
            // before the first commit.
            if (head == null || !head.isSymbolic()) {
                return Optional.empty();
            }
            return Optional.ofNullable(branch);
        } catch (IOException e) {
            throw new GitException("Cannot read current branch: " + e.getMessage(), e);
        }
    }

    @Override
    public List<BranchInfo> branches() {
        try {
            // This is the full ref name of the current branch. When HEAD is detached it is an
            // empty string, which matches no ref, so no branch gets marked as current.
            String current = currentBranch()
                    .map(b -> Constants.R_HEADS + b)
                    .orElse("");
            List<BranchInfo> result = new ArrayList<>();
            // ListMode.ALL returns local refs/heads and remote-tracking refs/remotes together in
            // one list.
            for (Ref ref : git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call()) {
                String fullName = ref.getName();
                boolean remote = fullName.startsWith(Constants.R_REMOTES);
                // The symbolic refs/remotes/<remote>/HEAD is skipped, because it only points at
                // another remote branch that is listed anyway.
                if (remote && fullName.endsWith("/HEAD")) {
                    continue;
                }
                ObjectId target = ref.getObjectId();
                // A ref without an object id has no target to report, so it is left out of the
                // result.
                if (target == null) {
                    continue;
                }
                result.add(new BranchInfo(Repository.shortenRefName(fullName), fullName, remote,
                        fullName.equals(current), target.name()));
            }
            // Local branches come first, since false sorts before true, and each group is ordered
            // by short name. For example, main comes before origin/main.
            result.sort(Comparator.comparing(BranchInfo::remote)
                    .thenComparing(BranchInfo::name));
            return result;
        } catch (GitAPIException e) {
            throw new GitException("Cannot list branches: " + e.getMessage(), e);
        }
    }

    @Override
    public List<CommitInfo> log(int maxCount) {
        try {
            // An unborn HEAD gives an empty list instead of letting git.log fail for lack of a
            // start commit.
            if (repository.resolve(Constants.HEAD) == null) {
                return List.of();
            }
            List<CommitInfo> result = new ArrayList<>();
            // git.log starts from HEAD only. History, by contrast, walks every branch, remote
            // branch and tag.
            for (RevCommit commit : git.log().setMaxCount(maxCount).call()) {
                result.add(info(commit));
            }
            return result;
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot read history: " + e.getMessage(), e);
        }
    }

    @Override
    public List<CommitInfo> history(int maxCount) {
        try (RevWalk walk = new RevWalk(repository)) {
            // Sorting by newest commit time makes the first maxCount commits yielded the most
            // recent ones across all starting points.
            walk.sort(org.eclipse.jgit.revwalk.RevSort.COMMIT_TIME_DESC);
            boolean any = false;
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(
                    Constants.R_HEADS, Constants.R_REMOTES, Constants.R_TAGS)) {
                // Annotated tags are peeled to the object they point at. Only commits become
                // starting points, so a tag on a tree or a blob is skipped.
                Ref peeled = repository.getRefDatabase().peel(ref);
                ObjectId id = peeled.getPeeledObjectId() != null ? peeled.getPeeledObjectId() : ref.getObjectId();
                if (id != null && walk.parseAny(id) instanceof RevCommit commit) {
                    walk.markStart(commit);
                    any = true;
                }
            }
            // HEAD is added as well, which covers a detached HEAD that no branch or tag points to.
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head != null) {
                walk.markStart(walk.parseCommit(head));
                any = true;
            }
            List<CommitInfo> result = new ArrayList<>();
            // With no starting point at all, as in an empty repository, the walk is never
            // iterated.
            if (!any) {
                return result;
            }
            for (RevCommit commit : walk) {
                // The cap is checked before each add, so the result holds at most maxCount
                // commits. A maxCount of zero or below gives an empty list.
                if (result.size() >= maxCount) {
                    break;
                }
                result.add(info(commit));
            }
            // The list in commit-time order is handed to HistoryOrder.parentsAfterChildren, which
            // decides the final order.
            return HistoryOrder.parentsAfterChildren(result);
        } catch (IOException e) {
            throw new GitException("Cannot read history: " + e.getMessage(), e);
        }
    }

    /**
     * Every history listing here uses this mapper. It takes the full id, the first line of the
     * message, the author's name, email and time, and the parent ids in parent order, so a merge
     * lists its first parent first.
     */
    private static CommitInfo info(RevCommit commit) {
        PersonIdent author = commit.getAuthorIdent();
        return new CommitInfo(commit.getId().name(), commit.getShortMessage(),
                author.getName(), author.getEmailAddress(), author.getWhenAsInstant(),
                java.util.Arrays.stream(commit.getParents()).map(p -> p.getId().name()).toList());
    }

    @Override
    public List<StatusEntry> status() {
        try {
            // Staged kinds come from comparing HEAD with the index (added, changed, removed).
            // Unstaged kinds come from comparing the index with the work tree (modified, missing).
            // Untracked and conflicting paths are added to both groups.
            Status status = git.status().call();
            List<StatusEntry> result = new ArrayList<>();
            add(result, status.getAdded(), StatusEntry.Kind.ADDED, true);
            add(result, status.getChanged(), StatusEntry.Kind.MODIFIED, true);
            add(result, status.getRemoved(), StatusEntry.Kind.DELETED, true);
            // One path can appear twice, once staged and once not. For example, a file changed in
            // the index and then changed again on disk yields a staged MODIFIED entry and an
            // unstaged MODIFIED entry.
            add(result, status.getModified(), StatusEntry.Kind.MODIFIED, false);
            add(result, status.getMissing(), StatusEntry.Kind.DELETED, false);
            add(result, status.getUntracked(), StatusEntry.Kind.UNTRACKED, false);
            add(result, status.getConflicting(), StatusEntry.Kind.CONFLICTED, false);
            // Entries are sorted by path, and for the same path the unstaged entry (false) comes
            // before the staged one (true).
            result.sort(Comparator.comparing(StatusEntry::path)
                    .thenComparing(StatusEntry::staged));
            return result;
        } catch (GitAPIException e) {
            throw new GitException("Cannot read status: " + e.getMessage(), e);
        }
    }

    /**
     * Each path in the set becomes one entry, all with the same kind and staged flag.
     */
    private static void add(List<StatusEntry> target, Set<String> paths,
            StatusEntry.Kind kind, boolean staged) {
        for (String path : paths) {
            target.add(new StatusEntry(path, kind, staged));
        }
    }

    @Override
    public List<TagInfo> tags() {
        try (RevWalk walk = new RevWalk(repository)) {
            List<TagInfo> result = new ArrayList<>();
            // peel resolves an annotated tag to its target. A lightweight tag has no peeled id, so
            // its own object id is the target commit.
            for (Ref ref : git.tagList().call()) {
                Ref peeled = repository.getRefDatabase().peel(ref);
                boolean annotated = peeled.getPeeledObjectId() != null;
                ObjectId target = annotated ? peeled.getPeeledObjectId() : ref.getObjectId();
                String message = "";
                if (annotated) {
                    // For an annotated tag the ref's own id is the tag object. It is parsed to
                    // read the message, which is stripped of surrounding whitespace.
                    RevTag tag = walk.parseTag(ref.getObjectId());
                    message = tag.getFullMessage().strip();
                }
                result.add(new TagInfo(Repository.shortenRefName(ref.getName()),
                        target.name(), annotated, message));
            }
            // Tags are sorted as plain strings, so v10 comes before v2.
            result.sort(Comparator.comparing(TagInfo::name));
            return result;
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot list tags: " + e.getMessage(), e);
        }
    }

    @Override
    public List<StashInfo> stashes() {
        try {
            List<StashInfo> result = new ArrayList<>();
            int index = 0;
            // The index follows the order stashList returns, newest first. It is the same n that
            // stash@{n} uses in stashApply, stashPop and stashDrop.
            for (RevCommit commit : git.stashList().call()) {
                result.add(new StashInfo(index++, commit.getShortMessage(), commit.getId().name(),
                        commit.getCommitterIdent().getWhenAsInstant()));
            }
            return result;
        } catch (GitAPIException e) {
            throw new GitException("Cannot list stashes: " + e.getMessage(), e);
        }
    }

    @Override
    public List<RemoteInfo> remotes() {
        List<RemoteInfo> result = new ArrayList<>();
        // The TreeSet sorts remotes by name. A remote with no url entry reports an empty string
        // instead of null.
        for (String name : new TreeSet<>(repository.getRemoteNames())) {
            String url = repository.getConfig().getString("remote", name, "url");
            result.add(new RemoteInfo(name, url == null ? "" : url));
        }
        return result;
    }

    @Override
    public Optional<TrackingInfo> tracking() {
        try {
            Optional<String> branch = currentBranch();
            if (branch.isEmpty()) {
                return Optional.empty();
            }
            // BranchTrackingStatus.of returns null when the branch has no usable upstream, and
            // that becomes empty here.
            BranchTrackingStatus status = BranchTrackingStatus.of(repository, branch.get());
            if (status == null) {
                return Optional.empty();
            }
            // The upstream is shortened, so refs/remotes/origin/main becomes origin/main. pull
            // later resolves this short name again, and upstreamRemote matches it against remote
            // names.
            return Optional.of(new TrackingInfo(Repository.shortenRefName(status.getRemoteTrackingBranch()),
                    status.getAheadCount(), status.getBehindCount()));
        } catch (IOException e) {
            throw new GitException("Cannot read tracking information: " + e.getMessage(), e);
        }
    }

    @Override
    public CommitDetails commitDetails(String commitId) {
        try (RevWalk walk = new RevWalk(repository)) {
            // resolveCommit turns any revision expression into an id. Unknown or malformed
            // revisions are reported as GitException.
            RevCommit commit = walk.parseCommit(resolveCommit(commitId));
            String full = commit.getFullMessage();
            // The body is everything after the first blank line, stripped. A message without a
            // blank line has an empty body. Example: "Fix\n\nDetails\n" gives the body "Details".
            int blank = full.indexOf("\n\n");
            String body = blank < 0 ? "" : full.substring(blank + 2).strip();
            // The list of changed files comes from JGitDiffs.changedFiles for this commit.
            return new CommitDetails(info(commit), body, JGitDiffs.changedFiles(repository, commit));
        } catch (IOException e) {
            throw new GitException("Cannot read commit " + commitId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public FileDiff diff(DiffTarget target, String path) {
        try {
            // This overload leaves the amount of context to JGitDiffs. The next overload passes
            // contextLines through.
            return JGitDiffs.diff(repository, target, path);
        } catch (IOException e) {
            throw new GitException("Cannot compute diff of " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public FileDiff diff(DiffTarget target, String path, int contextLines) {
        try {
            // Same delegation as the overload above, with an explicit number of context lines.
            return JGitDiffs.diff(repository, target, path, contextLines);
        } catch (IOException e) {
            throw new GitException("Cannot compute diff of " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean mergeInProgress() {
        // MERGING_RESOLVED counts as well: the merge is still pending after its conflicts are
        // staged, until the merge commit is made.
        RepositoryState state = repository.getRepositoryState();
        return state == RepositoryState.MERGING || state == RepositoryState.MERGING_RESOLVED;
    }

    @Override
    public Optional<String> config(String key) {
        // A single value is read from the repository configuration. An unset key gives empty.
        ConfigKey k = ConfigKey.parse(key);
        return Optional.ofNullable(repository.getConfig()
                .getString(k.section(), k.subsection(), k.name()));
    }

    @Override
    public void stage(java.util.Collection<String> paths) {
        LOG.trace("> stage(paths={})", paths);
        try {
            for (String path : paths) {
                // Each path gets its own command. A path still on disk is added; a path gone from
                // disk is removed from the index only, which stages its deletion. safeResolve
                // refuses a path outside the work tree, or the root itself, before either step.
                if (Files.exists(safeResolve(path))) {
                    git.add().addFilepattern(path).call();
                } else {
                    git.rm().setCached(true).addFilepattern(path).call();
                }
            }
        } catch (GitAPIException e) {
            throw new GitException("Cannot stage: " + e.getMessage(), e);
        }
        LOG.trace("< stage done");
    }

    @Override
    public void untrack(java.util.Collection<String> paths) {
        LOG.trace("> untrack(paths={})", paths);
        // An empty collection returns early, because rm needs at least one pattern.
        if (paths.isEmpty()) {
            return;
        }
        try {
            RmCommand command = git.rm().setCached(true);
            for (String path : paths) {
                // Every path is checked before the single rm call, so one bad path stops the whole
                // batch before the index changes.
                safeResolve(path);
                command.addFilepattern(path);
            }
            // A single cached rm covers all the paths. The files stay on disk, and only the index
            // forgets them.
            command.call();
        } catch (GitAPIException e) {
            throw new GitException("Cannot stop tracking: " + e.getMessage(), e);
        }
        LOG.trace("< untrack done");
    }

    @Override
    public void unstage(java.util.Collection<String> paths) {
        LOG.trace("> unstage(paths={})", paths);
        try {
            // Without a HEAD commit there is no version to go back to, so unstaging removes the
            // path from the index. Otherwise the index entry is reset to HEAD's version.
            boolean unborn = repository.resolve(Constants.HEAD) == null;
            for (String path : paths) {
                if (unborn) {
                    git.rm().setCached(true).addFilepattern(path).call();
                } else {
                    git.reset().addPath(path).call();
                }
            }
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot unstage: " + e.getMessage(), e);
        }
        LOG.trace("< unstage done");
    }

    @Override
    public String commit(String message, boolean amend) {
        LOG.trace("> commit(amend={})", amend);
        // A null or blank message is refused before any other check.
        if (message == null || message.isBlank()) {
            throw new GitException("The commit message is empty");
        }
        // Amending and concluding a merge may commit with nothing newly staged. A plain commit
        // needs at least one staged entry from status().
        if (!amend && !mergeInProgress()
                && status().stream().noneMatch(StatusEntry::staged)) {
            throw new GitException("Nothing to commit: no changes are staged");
        }
        // allowEmpty is false here, so createCommit permits an empty commit only when amending.
        String commitId = createCommit(message, amend, false);
        LOG.trace("< commit done");
        return commitId;
    }

    @Override
    public String commitEmpty(String message) {
        LOG.trace("> commitEmpty(…)");
        // Unlike commit, this skips the staged-changes check and passes allowEmpty. The new commit
        // may therefore record the same tree as its parent.
        if (message == null || message.isBlank()) {
            throw new GitException("The commit message is empty");
        }
        String commitId = createCommit(message, false, true);
        LOG.trace("< commitEmpty done");
        return commitId;
    }

    private String createCommit(String message, boolean amend, boolean allowEmpty) {
        // Refuse clearly instead of letting the identity be guessed.
        if (!identityConfigured() && !defaultIdentityAvailable()) {
            throw new GitException(
                    "Author identity unknown: set user.name and user.email in the Stemma settings or in your Git configuration");
        }
        try {
            // The commit runs inside withOptions, so configured overrides and the fallback
            // identity are in place while JGit builds the author and committer. Amending forces
            // allowEmpty, so rewording the last commit with an unchanged tree succeeds.
            RevCommit commit = withOptions(() -> git.commit().setMessage(message)
                    .setAmend(amend).setAllowEmpty(allowEmpty || amend).call());
            return commit.getId().name();
        } catch (UnsupportedSigningFormatException e) {
            // Signing is a configuration option, not a defect of the working tree : say what is
            // going on and how it is settled, instead of reporting a broken repository.
            throw new GitException("The built-in Git (JGit) cannot create this kind of commit signature ("
                    + e.getMessage() + "). Switch to system git in the Git settings, or turn off "
                    + "commit.gpgsign.", e);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Commit failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void discard(java.util.Collection<String> paths) {
        LOG.trace("> discard(paths={})", paths);
        try {
            // Status is read once, before any path is handled, and every path is classified by
            // that single snapshot.
            Status status = git.status().call();
            for (String path : paths) {
                Path file = safeResolve(path);
                // An untracked file is deleted, and any directories left empty above it are
                // removed, up to the work tree root.
                if (status.getUntracked().contains(path)) {
                    deleteAndPruneEmptyParents(file);
                } else if (status.getAdded().contains(path)) {
                    git.rm().setCached(true).addFilepattern(path).call();
                    deleteAndPruneEmptyParents(file);
                } else if (status.getModified().contains(path)
                        || status.getMissing().contains(path)
                        || status.getChanged().contains(path)
                        || status.getRemoved().contains(path)
                        || status.getConflicting().contains(path)) {
                    // Any other tracked change, staged or not, is replaced by HEAD's version in
                    // both the index and the work tree. A path found in none of the sets is left
                    // alone.
                    git.checkout().setStartPoint("HEAD").addPath(path).call();
                }
            }
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot discard changes: " + e.getMessage(), e);
        }
        LOG.trace("< discard done");
    }

    /**
     * The directories of the working tree worth watching, the top level ({@code ""}) included. Ignored
     * directories are left out, unless they hold tracked files.
     */
    @Override
    public List<String> watchableDirectories() {
        List<String> directories = new ArrayList<>();
        // The root is added first. The empty string sorts before every other path, so it stays
        // first after sorting.
        directories.add("");
        try (TreeWalk walk = new TreeWalk(repository)) {
            DirCache index = repository.readDirCache();
            // Only the work tree is walked, one level at a time. A directory is entered only after
            // it has been accepted, so nothing below a refused directory is visited.
            walk.addTree(new org.eclipse.jgit.treewalk.FileTreeIterator(repository));
            walk.setRecursive(false);
            while (walk.next()) {
                if (!walk.isSubtree()) {
                    continue;
                }
                // An ignored directory is worth watching as soon as it carries something tracked.
                org.eclipse.jgit.treewalk.WorkingTreeIterator here =
                        walk.getTree(0, org.eclipse.jgit.treewalk.WorkingTreeIterator.class);
                // getEntriesWithin looks up the index entries under that directory. One tracked
                // file is enough to keep an ignored directory: for example, an ignored build
                // directory holding one committed file is listed and entered.
                if (!here.isEntryIgnored() || index.getEntriesWithin(walk.getPathString()).length > 0) {
                    directories.add(walk.getPathString());
                    walk.enterSubtree();
                }
            }
        } catch (IOException e) {
            throw new GitException("Cannot list the directories: " + e.getMessage(), e);
        }
        // Lexicographic order puts every parent directory before its children.
        java.util.Collections.sort(directories);
        return directories;
    }

    @Override
    public void reset(String target, ResetMode mode) {
        LOG.trace("> reset(target={}, mode={})", target, mode);
        try {
            // The ^{commit} suffix peels tags to their commit, and it fails to resolve anything
            // that is not a commit, such as a tree id.
            ObjectId id = repository.resolve(target + "^{commit}");
            if (id == null) {
                throw new GitException("Cannot reset: " + target + " is not a commit");
            }
            // The switch expression has no default, so a new ResetMode constant fails to compile
            // until it is mapped here.
            ResetCommand.ResetType type = switch (mode) {
                case SOFT -> ResetCommand.ResetType.SOFT;
                case MIXED -> ResetCommand.ResetType.MIXED;
                case HARD -> ResetCommand.ResetType.HARD;
            };
            // The resolved id is passed instead of the text, so the reset goes to exactly the
            // commit checked above.
            git.reset().setMode(type).setRef(id.name()).call();
        } catch (IOException | GitAPIException | RuntimeException e) {
            // RuntimeException is caught to wrap JGit's unchecked errors. A GitException, itself
            // unchecked, is rethrown unchanged so its message survives.
            if (e instanceof GitException ge) {
                throw ge;
            }
            throw new GitException("Cannot reset: " + e.getMessage(), e);
        }
        LOG.trace("< reset done");
    }

    /** Namespace of the hidden references that keep the backups of the working directory. */
    private static final String BACKUP_NAMESPACE = "refs/stemma/";

    /**
     * Times are formatted in UTC to the millisecond. Names in one kind therefore sort by string in
     * time order, and backups taken a millisecond apart get distinct names.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

    /** A lowercase word, used as a component of the backup's reference name. */
    private static void checkBackupKind(String kind) {
        // A kind must start with a lowercase letter, followed only by lowercase letters, digits
        // and dashes. This keeps it to a single ref path component. For example, pre-reset is
        // accepted, while Pre or a/b is refused.
        if (kind == null || !kind.matches("[a-z][a-z0-9-]*")) {
            throw new GitException("Invalid kind of backup: " + kind);
        }
    }

    @Override
    public BackupInfo createBackup(String kind, String message) {
        LOG.trace("> createBackup(kind={})", kind);
        checkBackupKind(kind);
        // The identity is checked here because the backup commit takes its author and committer
        // from the repository configuration, which must give them.
        if (!identityConfigured() && !defaultIdentityAvailable()) {
            throw new GitException(
                    "Author identity unknown: set user.name and user.email in the Stemma settings or in your Git configuration");
        }
        try {
            // The working directory is saved as a child of HEAD, so a repository without any
            // commit cannot be backed up.
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                throw new GitException("Cannot make a backup: the repository has no commit yet");
            }
            try (ObjectInserter inserter = repository.newObjectInserter();
                    TreeWalk walk = new TreeWalk(repository)) {
                // The snapshot is built in a separate in-core index. The repository's own index,
                // and so its staging, is left untouched.
                DirCache cache = DirCache.newInCore();
                DirCacheBuilder builder = cache.builder();
                // Two trees are walked side by side: the work tree at position tree and the real
                // index at position index. The index serves only to tell whether an ignored entry
                // is tracked.
                int tree = walk.addTree(new org.eclipse.jgit.treewalk.FileTreeIterator(repository));
                int index = walk.addTree(new DirCacheIterator(repository.readDirCache()));
                walk.setRecursive(true);
                // Untracked files are saved as well; ignored ones are not, unless the index tracks them.
                walk.setFilter(new org.eclipse.jgit.treewalk.filter.TreeFilter() {
                    @Override
                    public boolean include(TreeWalk w) throws IOException {
                        // An entry is included when the index has it, or when the work tree does
                        // not ignore it. Directories pass the same test, so an ignored directory
                        // without tracked entries is skipped as a whole.
                        return w.getTree(index, DirCacheIterator.class) != null
                                || !w.getTree(tree, org.eclipse.jgit.treewalk.WorkingTreeIterator.class).isEntryIgnored();
                    }

                    @Override
                    public boolean shouldBeRecursive() {
                        return false;
                    }

                    @Override
                    public org.eclipse.jgit.treewalk.filter.TreeFilter clone() {
                        // The filter holds only two fixed positions and no walk state, so a single
                        // instance can be shared instead of copied.
                        return this;
                    }
                });
                while (walk.next()) {
                    org.eclipse.jgit.treewalk.WorkingTreeIterator file =
                            walk.getTree(tree, org.eclipse.jgit.treewalk.WorkingTreeIterator.class);
                    // A tracked file deleted from disk has nothing to save.
                    if (file == null) {
                        continue;
                    }
                    org.eclipse.jgit.lib.FileMode mode = file.getEntryFileMode();
                    // Gitlinks (submodules) have no blob to save here, and tree entries are not
                    // files, so both are skipped.
                    if (mode == org.eclipse.jgit.lib.FileMode.GITLINK
                            || mode == org.eclipse.jgit.lib.FileMode.TREE) {
                        continue;
                    }
                    // Each entry records the mode, size and modification time of the file, as a
                    // real index entry would, and its content is stored as a new blob.
                    DirCacheEntry entry = new DirCacheEntry(walk.getRawPath());
                    entry.setFileMode(mode);
                    entry.setLength(file.getEntryLength());
                    entry.setLastModified(file.getEntryLastModifiedInstant());
                    try (java.io.InputStream in = file.openEntryStream()) {
                        // getEntryContentLength is the length after content filtering, which
                        // matches the bytes that openEntryStream delivers.
                        entry.setObjectId(inserter.insert(
                                org.eclipse.jgit.lib.Constants.OBJ_BLOB, file.getEntryContentLength(), in));
                    }
                    builder.add(entry);
                }
                // finish commits the collected entries into the in-core index. writeTree then
                // turns that index into tree objects through the same inserter.
                builder.finish();
                org.eclipse.jgit.lib.CommitBuilder commit = new org.eclipse.jgit.lib.CommitBuilder();
                commit.setTreeId(cache.writeTree(inserter));
                commit.setParentId(head);
                org.eclipse.jgit.lib.PersonIdent who = new org.eclipse.jgit.lib.PersonIdent(repository);
                commit.setAuthor(who);
                commit.setCommitter(who);
                // A blank or null message falls back to the fixed text. A given message is
                // stripped and ends with exactly one newline.
                commit.setMessage(message == null || message.isBlank()
                        ? "Stemma backup" : message.strip() + "\n");
                ObjectId id = inserter.insert(commit);
                // flush makes the blobs, trees and commit readable before any ref points at them.
                inserter.flush();
                // One reference per backup, named after the instant it is taken : none is ever overwritten.
                String ref = BACKUP_NAMESPACE + kind + "/" + BACKUP_TIME.format(who.getWhenAsInstant());
                // On a name clash, suffixes -2, -3 and so on are tried until a free name is found.
                // Example: a second backup in the same millisecond gets the name ending in -2.
                for (int n = 2; repository.exactRef(ref) != null; n++) {
                    ref = BACKUP_NAMESPACE + kind + "/" + BACKUP_TIME.format(who.getWhenAsInstant()) + "-" + n;
                }
                RefUpdate update = repository.updateRef(ref);
                update.setNewObjectId(id);
                update.setRefLogMessage("backup: " + kind, false);
                // Only NEW is accepted as success. Any other result is reported with the ref name
                // and the result.
                RefUpdate.Result result = update.update();
                if (result != RefUpdate.Result.NEW) {
                    throw new GitException("Cannot save the backup as " + ref + ": " + result);
                }
                LOG.trace("< createBackup done");
                // The reported time is cut to whole seconds, the precision a commit stores, so it
                // equals what backups reads back from the commit.
                return new BackupInfo(ref, id.name(), head.name(),
                        who.getWhenAsInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS),
                        commit.getMessage().lines().findFirst().orElse(""));
            }
        } catch (IOException | RuntimeException e) {
            if (e instanceof GitException ge) {
                throw ge;
            }
            throw new GitException("Cannot make a backup: " + e.getMessage(), e);
        }
    }

    @Override
    public List<BackupInfo> backups(String kind) {
        checkBackupKind(kind);
        // Only refs under refs/stemma/<kind>/ are read, and the kind check keeps <kind> to one
        // path component.
        try (RevWalk walk = new RevWalk(repository)) {
            List<BackupInfo> found = new ArrayList<>();
            for (Ref ref : repository.getRefDatabase()
                    .getRefsByPrefix(BACKUP_NAMESPACE + kind + "/")) {
                RevCommit commit = walk.parseCommit(ref.getObjectId());
                // A backup's parent is the HEAD it was taken on. A commit without parents gives an
                // empty string.
                found.add(new BackupInfo(ref.getName(), commit.name(),
                        commit.getParentCount() > 0 ? commit.getParent(0).name() : "",
                        commit.getCommitterIdent().getWhenAsInstant(), commit.getShortMessage()));
            }
            // Backups are listed newest first. With equal seconds, reverse ref order puts the name
            // ending in -2 ahead of the name without a suffix, and a later millisecond in the name
            // ahead of an earlier one.
            found.sort(Comparator.comparing(BackupInfo::created).reversed()
                    .thenComparing(BackupInfo::ref, Comparator.reverseOrder()));
            return found;
        } catch (IOException e) {
            throw new GitException("Cannot read the backups: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteBackup(String ref) {
        LOG.trace("> deleteBackup(ref={})", ref);
        // Only names inside the backup namespace are accepted, and any '..' is refused, so no
        // branch or tag can be deleted through this method.
        if (ref == null || !ref.startsWith(BACKUP_NAMESPACE) || ref.contains("..")) {
            throw new GitException("Not a backup: " + ref);
        }
        try {
            RefUpdate update = repository.updateRef(ref);
            // Forcing makes the deletion independent of the ref's current value.
            update.setForceUpdate(true);
            update.delete();
        } catch (IOException e) {
            throw new GitException("Cannot delete the backup: " + e.getMessage(), e);
        }
        LOG.trace("< deleteBackup done");
    }

    @Override
    public void stashPush(String message, StashOptions options) {
        LOG.trace("> stashPush(options={})", options);
        if (options.needsOptions()) {
            // JGit cannot stash only some files or keep the staged changes.
            throw new GitException("Stashing only some files, or keeping the staged changes, needs the system Git (Settings → Git)");
        }
        boolean includeUntracked = options.includeUntracked();
        // When untracked files are excluded, untracked entries alone do not count as changes. When
        // they are included, any status entry counts.
        boolean hasChanges = status().stream()
                .anyMatch(e -> includeUntracked || e.kind() != StatusEntry.Kind.UNTRACKED);
        if (!hasChanges) {
            throw new GitException("No local changes to stash");
        }
        try {
            StashCreateCommand create = git.stashCreate().setIncludeUntracked(includeUntracked);
            if (message != null && !message.isBlank()) {
                create.setWorkingDirectoryMessage(message);
            }
            // The stash runs under withOptions, because creating a stash writes commits that need
            // an identity.
            RevCommit stash = withOptions(create::call);
            // JGit returns null when it found nothing to stash, and that is reported the same way
            // as the check above.
            if (stash == null) {
                throw new GitException("No local changes to stash");
            }
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot stash: " + e.getMessage(), e);
        }
        LOG.trace("< stashPush done");
    }

    @Override
    public void stashApply(int index) {
        LOG.trace("> stashApply(index={})", index);
        // The stash is kept : applying it does not lose anything, dropping it may.
        try {
            // The stash is addressed as stash@{n}, where index 0 is the newest stash.
            git.stashApply().setStashRef("stash@{" + index + "}").call();
        } catch (GitAPIException e) {
            throw new GitException("Cannot apply the stash (it stays on the stash): " + e.getMessage(), e);
        }
        LOG.trace("< stashApply done");
    }

    @Override
    public void stashBranch(int index, String branch) {
        LOG.trace("> stashBranch(index={}, branch={})", index, branch);
        try {
            // stashCommit throws when the index is past the end, before any branch is made.
            RevCommit stash = stashCommit(index);
            if (stash.getParentCount() == 0) {
                throw new GitException("Stash " + index + " has no commit to start a branch from");
            }
            // The branch starts at the stash's first parent, the commit the stash was taken on,
            // and it is checked out, so the changes are applied where they were made.
            createBranch(branch, stash.getParent(0).getId().name(), true);
            // A failure here leaves the branch where it should be, and the stash where it was : the
            // user is told, and decides instead of losing work.
            git.stashApply().setStashRef("stash@{" + index + "}").call();
            // The stash is dropped only after the apply call returned without an exception.
            git.stashDrop().setStashRef(index).call();
        } catch (GitAPIException e) {
            // This catch takes only GitAPIException. A GitException thrown by stashCommit or
            // createBranch passes through with its own message.
            throw new GitException("The branch " + branch
                    + " was made, but the stash could not be applied to it (the stash stays): "
                    + e.getMessage(), e);
        }
        LOG.trace("< stashBranch done");
    }

    /** The commit of the stash at {@code index}, first stash being the most recent. */
    private RevCommit stashCommit(int index) throws GitAPIException {
        // The list is counted from 0 and the commit at position index is returned. A negative or
        // too-large index matches nothing and throws.
        int i = 0;
        for (RevCommit commit : git.stashList().call()) {
            if (i++ == index) {
                return commit;
            }
        }
        throw new GitException("There is no stash " + index);
    }

    @Override
    public StashDetails stashDetails(int index) {
        try {
            RevCommit stash = stashCommit(index);
            // The third parent, when present, holds the untracked files.
            String untracked = stash.getParentCount() >= 3 ? stash.getParent(2).getId().name() : "";
            // The files of the stash commit and, when present, of its untracked-files commit are
            // both read through commitDetails.
            return new StashDetails(
                    stash.getId().name(),
                    untracked,
                    commitDetails(stash.getId().name()).files(),
                    untracked.isEmpty() ? List.of() : commitDetails(untracked).files());
        } catch (GitAPIException e) {
            throw new GitException("Cannot read the stash: " + e.getMessage(), e);
        }
    }

    @Override
    public void stashPop(int index) {
        LOG.trace("> stashPop(index={})", index);
        // If applying fails, the stash is not dropped and nothing is lost.
        try {
            git.stashApply().setStashRef("stash@{" + index + "}").call();
            // Dropping by the same index after the apply targets the same stash, because applying
            // does not shift the list.
            git.stashDrop().setStashRef(index).call();
        } catch (GitAPIException e) {
            throw new GitException("Cannot apply the stash (it stays on the stash): " + e.getMessage(), e);
        }
        LOG.trace("< stashPop done");
    }

    @Override
    public void stashDrop(int index) {
        LOG.trace("> stashDrop(index={})", index);
        try {
            // Dropping stash n shifts the later entries down by one, so stash n+1 becomes stash n.
            git.stashDrop().setStashRef(index).call();
        } catch (GitAPIException e) {
            throw new GitException("Cannot drop the stash: " + e.getMessage(), e);
        }
        LOG.trace("< stashDrop done");
    }

    @Override
    public void checkout(String branch) {
        LOG.trace("> checkout(branch={})", branch);
        try {
            // Only local branches are accepted. A tag, commit id or remote branch name is refused
            // here instead of detaching HEAD.
            if (repository.findRef(Constants.R_HEADS + branch) == null) {
                throw new GitException("Unknown branch: " + branch);
            }
            git.checkout().setName(branch).call();
        } catch (CheckoutConflictException e) {
            throw new GitException("Cannot switch to " + branch
                    + ": your local changes to these files would be overwritten: "
                    + String.join(", ", e.getConflictingPaths()), e);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot switch to " + branch + ": " + e.getMessage(), e);
        }
        LOG.trace("< checkout done");
    }

    @Override
    public String checkoutRemoteBranch(String remote, String branch) {
        LOG.trace("> checkoutRemoteBranch(remote={}, branch={})", remote, branch);
        // This is the full remote-tracking ref. For example, remote origin and branch feature give
        // refs/remotes/origin/feature.
        String tracking = Constants.R_REMOTES + remote + "/" + branch;
        try {
            // A local branch of the same name does not need a copy : it is simply checked out.
            if (repository.findRef(Constants.R_HEADS + branch) != null) {
                checkout(branch);
                LOG.trace("< checkoutRemoteBranch done");
                return branch;
            }
            if (repository.findRef(tracking) == null) {
                throw new GitException("Unknown remote branch: " + remote + "/" + branch);
            }
            // The local branch is named after the remote one, without the remote's name.
            git.checkout().setCreateBranch(true).setName(branch).setStartPoint(tracking)
                    .setUpstreamMode(org.eclipse.jgit.api.CreateBranchCommand
                            .SetupUpstreamMode.TRACK).call();
            LOG.trace("< checkoutRemoteBranch done");
            return branch;
        } catch (CheckoutConflictException e) {
            throw new GitException("Cannot switch to " + branch
                    + ": your local changes to these files would be overwritten: "
                    + String.join(", ", e.getConflictingPaths()), e);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot check out " + remote + "/" + branch
                    + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void createBranch(String name, String startPoint, boolean checkout) {
        LOG.trace("> createBranch(name={}, startPoint={}, checkout={})", name, startPoint, checkout);
        // The name is validated before any lookup, so a malformed name never reaches JGit.
        requireValidName(Constants.R_HEADS, name, "branch");
        try {
            if (repository.findRef(Constants.R_HEADS + name) != null) {
                throw new GitException("Branch already exists: " + name);
            }
            CreateBranchCommand create = git.branchCreate().setName(name);
            // A null start point means HEAD, which must exist. An explicit start point is resolved
            // by JGit itself.
            if (startPoint != null) {
                create.setStartPoint(startPoint);
            } else if (repository.resolve(Constants.HEAD) == null) {
                throw new GitException("Cannot create a branch before the first commit");
            }
            create.call();
            // The switch goes through checkout(name), which reports its own failures as
            // GitException.
            if (checkout) {
                checkout(name);
            }
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot create branch " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< createBranch done");
    }

    @Override
    public void renameBranch(String oldName, String newName) {
        LOG.trace("> renameBranch(oldName={}, newName={})", oldName, newName);
        // Only the new name is validated. The old one just has to exist as a local branch.
        requireValidName(Constants.R_HEADS, newName, "branch");
        try {
            if (repository.findRef(Constants.R_HEADS + oldName) == null) {
                throw new GitException("Unknown branch: " + oldName);
            }
            if (repository.findRef(Constants.R_HEADS + newName) != null) {
                throw new GitException("Branch already exists: " + newName);
            }
            git.branchRename().setOldName(oldName).setNewName(newName).call();
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot rename branch " + oldName + ": " + e.getMessage(), e);
        }
        LOG.trace("< renameBranch done");
    }

    @Override
    public void deleteRemoteBranch(String remote, String branch) {
        // A null remote falls back, through pushRefs, to the branch's configured remote, then
        // origin, then the only remote.
        LOG.trace("> deleteRemoteBranch(remote={}, branch={})", remote, branch);
        // An empty source deletes the branch on the remote.
        pushRefs(remote, "the deletion of branch " + branch, push -> push
                .setRefSpecs(new RefSpec(":" + Constants.R_HEADS + branch)));
        LOG.trace("< deleteRemoteBranch done");
    }

    @Override
    public void deleteBranch(String name, boolean force) {
        LOG.trace("> deleteBranch(name={}, force={})", name, force);
        try {
            if (repository.findRef(Constants.R_HEADS + name) == null) {
                throw new GitException("Unknown branch: " + name);
            }
            // The current branch is refused here, with advice, before JGit is asked to delete it.
            if (currentBranch().filter(name::equals).isPresent()) {
                throw new GitException("Cannot delete the current branch " + name + ": switch to another branch first");
            }
            // Without force, JGit refuses a branch whose commits are not merged. That refusal
            // arrives as the NotMergedException handled below.
            git.branchDelete().setBranchNames(name).setForce(force).call();
        } catch (NotMergedException e) {
            throw new GitException("Branch " + name
                    + " is not fully merged. Delete it anyway only if you are sure its commits are not needed.", e);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot delete branch " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< deleteBranch done");
    }

    @Override
    public MergeResult merge(String branch, MergeMode mode, String message) {
        LOG.trace("> merge(branch={}, mode={})", branch, mode);
        // SQUASH takes its own path and ends in one ordinary commit. Every other mode goes through
        // JGit's merge command.
        if (mode == MergeMode.SQUASH) {
            MergeResult squashed = squashMerge(branch, message);
            LOG.trace("< merge done");
            return squashed;
        }
        try {
            Ref ref = repository.findRef(branch);
            // A ref is preferred when one matches the name, so including it lets JGit name the
            // branch in its merge message. Otherwise any revision, such as a commit id, is
            // resolved to an id.
            ObjectId target = ref != null ? ref.getObjectId() : repository.resolve(branch);
            if (target == null) {
                throw new GitException("Unknown branch: " + branch);
            }
            // NO_FAST_FORWARD always records a merge commit. Every other non-squash mode uses FF,
            // which fast-forwards when possible and otherwise creates a merge commit.
            MergeCommand merge = git.merge()
                    .setCommit(true)
                    .setFastForward(mode == MergeMode.NO_FAST_FORWARD
                            ? MergeCommand.FastForwardMode.NO_FF
                            : MergeCommand.FastForwardMode.FF);
            if (ref != null) {
                merge.include(ref);
            } else {
                merge.include(target);
            }
            if (message != null && !message.isBlank()) {
                merge.setMessage(message);
            }
            // The merge runs under withOptions, because a merge commit needs an author and a
            // committer.
            org.eclipse.jgit.api.MergeResult result = withOptions(merge::call);
            LOG.trace("< merge done");
            return switch (result.getMergeStatus()) {
                case ALREADY_UP_TO_DATE -> MergeResult.of(MergeResult.Status.ALREADY_UP_TO_DATE);
                case FAST_FORWARD -> MergeResult.of(MergeResult.Status.FAST_FORWARD);
                // Every merged outcome, committed or not, is reported as MERGED.
                case MERGED,
                        MERGED_SQUASHED,
                        MERGED_NOT_COMMITTED,
                        MERGED_SQUASHED_NOT_COMMITTED -> MergeResult.of(MergeResult.Status.MERGED);
                // Conflicted paths are returned sorted. The repository is left in the merging
                // state, to be concluded by commit or ended with abortMerge.
                case CONFLICTING -> new MergeResult(MergeResult.Status.CONFLICTING,
                        result.getConflicts().keySet().stream().sorted().toList());
                // Any other status becomes an error that names the status, plus the failing paths
                // when JGit supplies them.
                default -> throw new GitException("Cannot merge " + branch + ": " + result.getMergeStatus()
                        + (result.getFailingPaths() == null ? "" : " " + result.getFailingPaths().keySet()));
            };
        } catch (CheckoutConflictException e) {
            throw new GitException("Cannot merge " + branch + ": local changes would be overwritten: "
                    + String.join(", ", e.getConflictingPaths()), e);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot merge " + branch + ": " + e.getMessage(), e);
        }
    }

    /** Merges the branch as a single change, committed as one ordinary commit. */
    private MergeResult squashMerge(String branch, String message) {
        // A squash refuses to start during a merge or with any tracked change. The later rollBack,
        // a hard reset, therefore only ever undoes what the squash itself brought in.
        if (mergeInProgress()) {
            throw new GitException("A merge is in progress: finish or abort it first");
        }
        // Untracked files count for nothing : committing leaves them where they are.
        if (status().stream().anyMatch(e -> e.kind() != StatusEntry.Kind.UNTRACKED)) {
            throw new GitException("There are uncommitted changes: commit or stash them before a squash merge");
        }
        try (RevWalk walk = new RevWalk(repository)) {
            Ref ref = repository.findRef(branch);
            ObjectId target = ref != null ? ref.getObjectId() : repository.resolve(branch);
            // HEAD is resolved before the merge, so the conflict and failure paths can return
            // exactly to this commit.
            ObjectId before = repository.resolve(Constants.HEAD);
            if (target == null) {
                throw new GitException("Unknown branch: " + branch);
            }
            if (before == null) {
                throw new GitException("Cannot squash-merge into a branch without commits");
            }
            // Collected before the merge, for the default commit message.
            List<String> summaries = summariesBetween(walk, before, target);
            org.eclipse.jgit.api.MergeResult result;
            try {
                // setCommit(false) leaves the squashed changes staged without committing. The
                // single commit is made by commit() below.
                result = withOptions(() -> git.merge().setSquash(true).setCommit(false).include(target).call());
            } catch (CheckoutConflictException e) {
                throw new GitException("Cannot merge " + branch + ": local changes would be overwritten: "
                        + String.join(", ", e.getConflictingPaths()), e);
            }
            // JGit reports up to date when the branch is already contained in HEAD.
            if (result.getMergeStatus() == org.eclipse.jgit.api.MergeResult.MergeStatus.ALREADY_UP_TO_DATE) {
                return MergeResult.of(MergeResult.Status.ALREADY_UP_TO_DATE);
            }
            if (result.getMergeStatus() == org.eclipse.jgit.api.MergeResult.MergeStatus.CONFLICTING) {
                // A squash merge leaves no MERGE_HEAD to finish it later : the conflict is rolled back.
                List<String> conflicts = result.getConflicts().keySet().stream().sorted().toList();
                rollBack(before);
                return new MergeResult(MergeResult.Status.CONFLICTING, conflicts);
            }
            // Any other unsuccessful status is also undone before it is reported.
            if (!result.getMergeStatus().isSuccessful()) {
                rollBack(before);
                throw new GitException("Cannot squash-merge " + branch + ": " + result.getMergeStatus());
            }
            // A successful merge does not mean that files were modified : merging a branch reachable
            // from HEAD leaves the tree untouched, hence nothing staged.
            if (status().stream().noneMatch(StatusEntry::staged)) {
                // Drop the SQUASH_MSG written for a commit that will not happen.
                repository.writeSquashCommitMsg(null);
                return MergeResult.of(MergeResult.Status.ALREADY_UP_TO_DATE);
            }
            // A given message wins. Otherwise SquashMessages.forMerge builds one from the branch
            // name and the summaries, oldest first.
            String text = message != null && !message.isBlank()
                    ? message : SquashMessages.forMerge(branch, summaries);
            try {
                // commit() checks again that something is staged and that an identity is known,
                // and applies withOptions through createCommit.
                commit(text, false);
            } catch (GitException e) {
                // A rejected commit must not leave the working tree carrying a change it does not want.
                rollBack(before);
                throw e;
            }
            // The squash message file is cleared after a successful commit too, so it is not left
            // behind for a later commit.
            repository.writeSquashCommitMsg(null);
            return MergeResult.of(MergeResult.Status.MERGED);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot squash-merge " + branch + ": " + e.getMessage(), e);
        }
    }

    /** Returns to {@code head}, working tree included, and drops the message the merge prepared. */
    private void rollBack(ObjectId head) {
        try {
            // The hard reset restores both the index and the work tree to head. It is only reached
            // from squashMerge, after its checks that no tracked change was uncommitted.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(head.name()).call();
            repository.writeSquashCommitMsg(null);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot undo the merge: " + e.getMessage(), e);
        }
    }

    /** {@code base}..{@code tip}, oldest first, as their messages' first lines. */
    private static List<String> summariesBetween(RevWalk walk, ObjectId base, ObjectId tip)
            throws IOException {
        // reset clears the marks of earlier use on this RevWalk before the new start and exclusion
        // are set.
        walk.reset();
        walk.markStart(walk.parseCommit(tip));
        // Commits reachable from base are excluded, which leaves what tip adds. Example: with base
        // at C2 and tip at C4 built on it, the walk yields C3 and C4.
        walk.markUninteresting(walk.parseCommit(base));
        walk.sort(RevSort.COMMIT_TIME_DESC);
        // Adding REVERSE flips the newest-first time order, so the oldest commit comes first.
        walk.sort(RevSort.REVERSE, true);
        List<String> summaries = new ArrayList<>();
        for (RevCommit c : walk) {
            summaries.add(c.getShortMessage());
        }
        return summaries;
    }

    @Override
    public Optional<String> rootCommitId() {
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                return Optional.empty();
            }
            walk.markStart(walk.parseCommit(head));
            // NO_MERGES only hides merges from the loop; their parents are still walked. A root
            // commit has no parents, so it is never hidden.
            walk.setRevFilter(org.eclipse.jgit.revwalk.filter.RevFilter.NO_MERGES);
            String smallest = null;
            for (RevCommit c : walk) {
                // Among the parentless commits reachable from HEAD, the lexicographically smallest
                // id wins. A history with several roots therefore still gives one stable answer,
                // for example an id starting 1a over one starting 9f.
                if (c.getParentCount() == 0 && (smallest == null || c.getId().name().compareTo(smallest) < 0)) {
                    smallest = c.getId().name();
                }
            }
            return Optional.ofNullable(smallest);
        } catch (IOException e) {
            throw new GitException("Cannot find the first commit: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean rebaseInProgress() {
        // isRebasing is true for every rebasing state, interactive or not.
        return repository.getRepositoryState().isRebasing();
    }

    @Override
    public List<CommitInfo> commitsAhead(String upstream) {
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId base = repository.resolve(upstream);
            // An unknown upstream throws, while an unborn HEAD simply returns an empty list.
            if (base == null) {
                throw new GitException("Unknown branch or commit: " + upstream);
            }
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                return List.of();
            }
            walk.markStart(walk.parseCommit(head));
            walk.markUninteresting(walk.parseCommit(base));
            // Merge commits are left out. rebaseInteractive checks each step against this list, so
            // a merge commit cannot be part of a plan.
            walk.setRevFilter(org.eclipse.jgit.revwalk.filter.RevFilter.NO_MERGES);
            // Oldest first, as the todo list is : the plan starts with what happens first.
            walk.sort(org.eclipse.jgit.revwalk.RevSort.TOPO);
            walk.sort(org.eclipse.jgit.revwalk.RevSort.REVERSE, true);
            List<CommitInfo> result = new ArrayList<>();
            for (RevCommit c : walk) {
                result.add(info(c));
            }
            return result;
        } catch (IOException e) {
            throw new GitException("Cannot list the commits: " + e.getMessage(), e);
        }
    }

    @Override
    public List<io.github.symelix.stemma.git.api.CommitStat> commitStats(int maxCount) {
        // The DiffFormatter writes to a null stream. It is only used to scan trees and build edit
        // lists, never to print a patch.
        try (RevWalk walk = new RevWalk(repository);
                org.eclipse.jgit.diff.DiffFormatter df =
                        new org.eclipse.jgit.diff.DiffFormatter(org.eclipse.jgit.util.io.NullOutputStream.INSTANCE)) {
            ObjectId head = repository.resolve(Constants.HEAD);
            List<io.github.symelix.stemma.git.api.CommitStat> result = new ArrayList<>();
            if (head == null) {
                return result;
            }
            df.setRepository(repository);
            // With rename detection off, a renamed file counts as one deletion plus one addition.
            df.setDetectRenames(false);
            walk.markStart(walk.parseCommit(head));
            // The walk starts at HEAD in JGit's default order. At most maxCount commits are kept,
            // with the cap checked before each add.
            for (RevCommit c : walk) {
                if (result.size() >= maxCount) {
                    break;
                }
                List<io.github.symelix.stemma.git.api.CommitStat.FileStat> files = new ArrayList<>();
                // Merge commits get no file statistics.
                if (c.getParentCount() <= 1) {
                    // A root commit is compared with no tree at all, so every line of every file
                    // counts as added.
                    RevCommit parent = c.getParentCount() == 1 ? walk.parseCommit(c.getParent(0)) : null;
                    for (org.eclipse.jgit.diff.DiffEntry e : df.scan(parent == null ? null : parent.getTree(), c.getTree())) {
                        int added = 0;
                        int deleted = 0;
                        org.eclipse.jgit.patch.FileHeader header = df.toFileHeader(e);
                        // Binary files are still listed, with 0 added and 0 deleted lines.
                        if (header.getPatchType() != org.eclipse.jgit.patch.FileHeader.PatchType.BINARY) {
                            for (org.eclipse.jgit.diff.Edit edit : header.toEditList()) {
                                added += edit.getEndB() - edit.getBeginB();
                                deleted += edit.getEndA() - edit.getBeginA();
                            }
                        }
                        // A deleted file is named by its old path, because its new path is
                        // /dev/null.
                        files.add(new io.github.symelix.stemma.git.api.CommitStat.FileStat(
                                e.getChangeType() == org.eclipse.jgit.diff.DiffEntry.ChangeType.DELETE
                                        ? e.getOldPath() : e.getNewPath(),
                                added, deleted));
                    }
                }
                result.add(new io.github.symelix.stemma.git.api.CommitStat(info(c), files));
            }
            return result;
        } catch (IOException e) {
            throw new GitException("Cannot read the statistics: " + e.getMessage(), e);
        }
    }

    @Override
    public List<CommitInfo> commitsBetween(String base, String tip) {
        try (RevWalk walk = new RevWalk(repository)) {
            // Both ends must resolve, and the result is oldest first and without merges, as in
            // commitsAhead, but with a caller-chosen tip instead of HEAD.
            ObjectId b = repository.resolve(base);
            ObjectId t = repository.resolve(tip);
            if (b == null) {
                throw new GitException("Unknown branch or commit: " + base);
            }
            if (t == null) {
                throw new GitException("Unknown branch or commit: " + tip);
            }
            walk.markStart(walk.parseCommit(t));
            walk.markUninteresting(walk.parseCommit(b));
            walk.setRevFilter(org.eclipse.jgit.revwalk.filter.RevFilter.NO_MERGES);
            // Oldest first.
            walk.sort(org.eclipse.jgit.revwalk.RevSort.TOPO);
            walk.sort(org.eclipse.jgit.revwalk.RevSort.REVERSE, true);
            List<CommitInfo> result = new ArrayList<>();
            for (RevCommit c : walk) {
                result.add(info(c));
            }
            return result;
        } catch (IOException e) {
            throw new GitException("Cannot list the commits: " + e.getMessage(), e);
        }
    }

    /** Refuses what would leave a rebase ambiguous, in the words the user needs to fix it. */
    private void requireRebasable(String onto) {
        // The checks run in this order, and the first failing precondition is the one reported.
        if (rebaseInProgress()) {
            throw new GitException("A rebase is already in progress: continue it or abort it first");
        }
        if (mergeInProgress()) {
            throw new GitException("A merge is in progress: finish or abort it first");
        }
        if (currentBranch().isEmpty()) {
            throw new GitException("HEAD is detached: check out a branch before rebasing");
        }
        // Untracked files are left where they are by a rebase.
        if (status().stream().anyMatch(e -> e.kind() != StatusEntry.Kind.UNTRACKED)) {
            throw new GitException("There are uncommitted changes: commit or stash them before rebasing");
        }
        try {
            // A name that resolves to nothing is refused before the rebase writes anything.
            if (repository.resolve(onto) == null) {
                throw new GitException("Unknown branch or commit: " + onto);
            }
        } catch (IOException e) {
            throw new GitException("Unknown branch or commit: " + onto, e);
        }
    }

    @Override
    public RebaseResult rebase(String onto) {
        LOG.trace("> rebase(onto={})", onto);
        requireRebasable(onto);
        try {
            // JGit rebases the current branch onto the given upstream under withOptions, since
            // every replayed commit needs a committer.
            org.eclipse.jgit.api.RebaseResult result = withOptions(() -> git.rebase().setUpstream(onto).call());
            // mapRebase also deletes the saved rewords file once the rebase has finished.
            RebaseResult mapped = mapRebase(result);
            LOG.trace("< rebase done");
            return mapped;
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot rebase: " + e.getMessage(), e);
        }
    }

    @Override
    public RebaseResult rebaseInteractive(String onto, List<RebaseStep> steps) {
        LOG.trace("> rebaseInteractive(onto={}, steps={})", onto, steps);
        requireRebasable(onto);
        // Checked before anything is written.
        List<String> planned = commitsAhead(onto).stream().map(CommitInfo::id).toList();
        List<RebaseStep> kept = steps.stream().filter(s -> s.action() != RebaseAction.DROP).toList();
        for (RebaseStep step : steps) {
            // Every step, dropped or not, must name a commit returned by commitsAhead, using the
            // full id as listed there.
            if (!planned.contains(step.commitId())) {
                throw new GitException("The commit " + step.commitId() + " is not part of this branch since " + onto);
            }
        }
        if (kept.isEmpty()) {
            throw new GitException("Keep at least one commit: dropping all of them would only move the branch");
        }
        // Example: the steps [DROP a, SQUASH b, PICK c] leave SQUASH b in front and are refused.
        if (kept.get(0).action() == RebaseAction.SQUASH
                || kept.get(0).action() == RebaseAction.FIXUP) {
            // There is no earlier commit to fold the first one into.
            throw new GitException("The first commit cannot be squashed into an earlier one");
        }
        // This maps a hash of each reworded commit's original message to its new message.
        Properties rewords = new Properties();
        try {
            // Remembered, so that resolving the conflicts of what follows does not lose them.
            for (RebaseStep step : kept) {
                if (step.action() == RebaseAction.REWORD
                        && step.message() != null && !step.message().isBlank()) {
                    // The key is messageKey of the original full message, because the commit's id
                    // changes once the commits before it are rewritten. A blank new message is not
                    // recorded, so that commit keeps its text.
                    rewords.setProperty(messageKey(repository.parseCommit(
                            ObjectId.fromString(step.commitId())).getFullMessage()), step.message());
                }
            }
            // The rewords are saved to the Git directory before the rebase starts. A rebase that
            // stops for conflicts can then reload them in rebaseOperation.
            saveRewords(rewords);
            org.eclipse.jgit.api.RebaseResult result = withOptions(() ->
                    git.rebase().setUpstream(onto)
                            .runInteractively(new StemmaRebaseHandler(true, kept, rewords))
                            .call());
            RebaseResult mapped = mapRebase(result);
            LOG.trace("< rebaseInteractive done");
            return mapped;
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot rebase: " + e.getMessage(), e);
        }
    }

    @Override
    public RebaseResult rebaseContinue() {
        LOG.trace("> rebaseContinue()");
        RebaseResult mapped = rebaseOperation(RebaseCommand.Operation.CONTINUE, "Cannot continue the rebase");
        LOG.trace("< rebaseContinue done");
        return mapped;
    }

    @Override
    public RebaseResult rebaseSkip() {
        LOG.trace("> rebaseSkip()");
        RebaseResult mapped = rebaseOperation(RebaseCommand.Operation.SKIP, "Cannot skip the commit");
        LOG.trace("< rebaseSkip done");
        return mapped;
    }

    @Override
    public void rebaseAbort() {
        LOG.trace("> rebaseAbort()");
        if (!rebaseInProgress()) {
            throw new GitException("No rebase in progress");
        }
        try {
            git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
            // The rewords file is removed only after JGit's abort has returned without an
            // exception.
            Files.deleteIfExists(rewordsFile());
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot abort the rebase: " + e.getMessage(), e);
        }
        LOG.trace("< rebaseAbort done");
    }

    private RebaseResult rebaseOperation(RebaseCommand.Operation operation, String what) {
        if (!rebaseInProgress()) {
            throw new GitException("No rebase in progress");
        }
        try {
            // The new messages of reworded commits are read back from the Git directory.
            Properties rewords = loadRewords();
            return mapRebase(withOptions(() -> git.rebase().setOperation(operation)
                    .runInteractively(new StemmaRebaseHandler(false, List.of(), rewords), true)
                    .call()));
        } catch (org.eclipse.jgit.api.errors.UnmergedPathsException e) {
            // Continuing while paths are still unmerged is reported as a CONFLICTS result with
            // those paths, instead of as an error.
            return new RebaseResult(RebaseResult.Status.CONFLICTS, conflictedPaths());
        } catch (IOException | GitAPIException e) {
            throw new GitException(what + ": " + e.getMessage(), e);
        }
    }

    private RebaseResult mapRebase(org.eclipse.jgit.api.RebaseResult result) throws IOException {
        return switch (result.getStatus()) {
            // Every finished outcome deletes the rewords file, since there is nothing left to
            // reword.
            case OK, FAST_FORWARD, NOTHING_TO_COMMIT -> {
                Files.deleteIfExists(rewordsFile());
                yield RebaseResult.of(RebaseResult.Status.DONE);
            }
            case UP_TO_DATE -> RebaseResult.of(RebaseResult.Status.UP_TO_DATE);
            // A stopped or edited step leaves the rebase unfinished, like a conflict.
            case STOPPED, CONFLICTS, EDIT ->
                new RebaseResult(RebaseResult.Status.CONFLICTS, conflictedPaths());
            // Any other status is an error that lists the failing paths when JGit gives them.
            default -> throw new GitException("Cannot rebase: " + result.getStatus()
                    + (result.getFailingPaths() == null ? "" : " " + result.getFailingPaths().keySet()));
        };
    }

    private List<String> conflictedPaths() {
        // Only conflicted entries are kept, returned sorted and without duplicates.
        return status().stream()
                .filter(e -> e.kind() == StatusEntry.Kind.CONFLICTED)
                .map(StatusEntry::path)
                .distinct()
                .sorted()
                .toList();
    }

    /** Kept in .git, where a side file belongs : never seen, never committed, gone with the repository. */
    private Path rewordsFile() {
        // The file name is fixed per Git directory, so only one set of rewords exists at a time.
        return repository.getDirectory().toPath().resolve("stemma-rebase-messages.properties");
    }

    private void saveRewords(Properties rewords) throws IOException {
        try (OutputStream out = Files.newOutputStream(rewordsFile())) {
            // Properties escapes line breaks and special characters in keys and values, so
            // multi-line messages survive the round trip through store and load.
            rewords.store(out, null);
        }
    }

    private Properties loadRewords() throws IOException {
        Properties p = new Properties();
        // A missing file gives an empty set, and modifyCommitMessage then keeps every message as
        // it is.
        if (Files.isRegularFile(rewordsFile())) {
            try (InputStream in = Files.newInputStream(rewordsFile())) {
                p.load(in);
            }
        }
        return p;
    }

    /**
     * A commit message, reduced to a key that survives the commit being rewritten.
     *
     * <p>The commit id cannot serve : a replayed commit gets a new id, and nothing ties it to the
     * planned one but its message.
     */
    private static String messageKey(String message) {
        try {
            // The key is the SHA-256 of the stripped message in UTF-8, written as 64 lowercase hex
            // digits. Because of the strip, a message with or without a trailing newline gives the
            // same key.
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(message.strip().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return java.util.HexFormat.of().formatHex(hash);
        } catch (java.security.NoSuchAlgorithmException e) {
            // SHA-256 is among the algorithms every Java platform must provide, so its absence is
            // turned into an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the rebase todo list by the steps the user arranged, and gives the reworded commits
     * their new messages.
     */
    private static final class StemmaRebaseHandler implements RebaseCommand.InteractiveHandler {

        /**
         * This is true only for the run that starts an interactive rebase, and false when a
         * stopped rebase is resumed.
         */
        private final boolean replaceTodo;
        private final List<RebaseStep> steps;
        /**
         * These are shared with the caller, and modifyCommitMessage reads them for each commit
         * whose message JGit offers.
         */
        private final Properties rewords;

        StemmaRebaseHandler(boolean replaceTodo, List<RebaseStep> steps, Properties rewords) {
            this.replaceTodo = replaceTodo;
            this.steps = steps;
            this.rewords = rewords;
        }

        @Override
        public void prepareSteps(List<RebaseTodoLine> todo) {
            if (!replaceTodo) {
                // A resumed rebase asks nothing : the plan written at its start is still the plan.
                return;
            }
            List<RebaseTodoLine> replaced = new ArrayList<>();
            for (RebaseStep step : steps) {
                // The todo lines hold abbreviated ids : matched by prefix. An unknown id matches
                // nothing, and ends as a refusal rather than as the wrong commit.
                RebaseTodoLine original = todo.stream()
                        .filter(l -> l.getCommit() != null
                                && l.getCommit().prefixCompare(ObjectId.fromString(step.commitId())) == 0)
                        .findFirst()
                        .orElseThrow(() -> new GitException("The commit " + step.commitId()
                                + " is not part of the rebase"));
                RebaseTodoLine.Action action = switch (step.action()) {
                    case PICK -> RebaseTodoLine.Action.PICK;
                    case REWORD -> RebaseTodoLine.Action.REWORD;
                    case SQUASH -> RebaseTodoLine.Action.SQUASH;
                    case FIXUP -> RebaseTodoLine.Action.FIXUP;
                    // DROP cannot occur here, because rebaseInteractive removed those steps before
                    // building this handler.
                    case DROP -> throw new IllegalStateException("dropped steps are filtered out");
                };
                // The commit and short message come from the original line. Only the action and
                // the position change.
                replaced.add(new RebaseTodoLine(action, original.getCommit(), original.getShortMessage()));
            }
            todo.clear();
            todo.addAll(replaced);
        }

        @Override
        public String modifyCommitMessage(String commit) {
            // Reworded commits get the message they were given; any other message is left as it is.
            String replacement = rewords.getProperty(messageKey(commit));
            // The lookup uses the same key as the save did, so a message matches when it equals
            // the original after stripping.
            return replacement != null ? replacement : commit;
        }
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceKind sequenceInProgress() {
        // Each call builds a fresh Sequencer over this repository and a new engine. No sequencer
        // object is kept in a field.
        return sequencer().inProgress();
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult cherryPick(List<String> commitIds,
            boolean recordOrigin, boolean noCommit, int mainline) {
        LOG.trace("> cherryPick(commitIds={}, recordOrigin={}, noCommit={}, mainline={})",
                commitIds, recordOrigin, noCommit, mainline);
        // Delegates to Sequencer.start with the CHERRY_PICK kind and the caller's options.
        var started = sequencer().start(io.github.symelix.stemma.git.api.SequenceKind.CHERRY_PICK,
                commitIds, recordOrigin, noCommit, mainline);
        LOG.trace("< cherryPick done");
        return started;
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult revert(List<String> commitIds,
            boolean noCommit, int mainline) {
        LOG.trace("> revert(commitIds={}, noCommit={}, mainline={})", commitIds, noCommit, mainline);
        // A revert always passes false for recordOrigin.
        var started = sequencer().start(io.github.symelix.stemma.git.api.SequenceKind.REVERT,
                commitIds, false, noCommit, mainline);
        LOG.trace("< revert done");
        return started;
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult sequenceContinue() {
        LOG.trace("> sequenceContinue()");
        var next = sequencer().next();
        LOG.trace("< sequenceContinue done");
        return next;
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult sequenceSkip() {
        LOG.trace("> sequenceSkip()");
        var skipped = sequencer().skip();
        LOG.trace("< sequenceSkip done");
        return skipped;
    }

    @Override
    public void sequenceAbort() {
        LOG.trace("> sequenceAbort()");
        sequencer().abort();
        LOG.trace("< sequenceAbort done");
    }

    private io.github.symelix.stemma.git.sequence.Sequencer sequencer() {
        // The engine is an inner class, so it shares this object's repository, git and options.
        return new io.github.symelix.stemma.git.sequence.Sequencer(this, new JGitSequenceEngine());
    }

    /** JGit's side of the {@link SequenceEngine} contract. */
    private final class JGitSequenceEngine implements SequenceEngine {
        @Override
        public Path gitDir() {
            // Gives the Git directory, which for a bare repository is the repository itself.
            return repository.getDirectory().toPath();
        }

        @Override
        public String head() {
            try {
                ObjectId id = repository.resolve(Constants.HEAD);
                // An unborn HEAD gives null instead of an error.
                return id == null ? null : id.name();
            } catch (IOException e) {
                throw new GitException("Cannot read HEAD: " + e.getMessage(), e);
            }
        }

        @Override
        public SequenceEngine.Meta meta(String commit) {
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit c = walk.parseCommit(resolveCommit(commit));
                PersonIdent a = c.getAuthorIdent();
                int offset = a.getTimeZoneOffset();
                // JGit gives the zone offset in minutes, and it is written as +HHMM or -HHMM.
                // Example: -330 gives 5 hours and 30 minutes, written -0530; 60 is written +0100.
                String zone = String.format("%s%02d%02d", offset < 0 ? "-" : "+",
                        Math.abs(offset) / 60, Math.abs(offset) % 60);
                // The author time is carried as whole epoch seconds, next to that zone.
                return new SequenceEngine.Meta(
                        c.getId().name(), c.getParentCount(), c.getFullMessage(),
                        new SequenceEngine.Author(a.getName(), a.getEmailAddress(),
                                a.getWhenAsInstant().getEpochSecond(), zone));
            } catch (IOException e) {
                throw new GitException("Cannot read commit " + commit + ": " + e.getMessage(), e);
            }
        }

        @Override
        public boolean apply(SequenceKind kind, String commit, int mainline) {
            // Returns true when the change applied cleanly and false on conflicts. Local changes
            // that would be overwritten throw instead.
            try {
                ObjectId id = resolveCommit(commit);
                if (kind == SequenceKind.REVERT) {
                    return revertNoCommit(id, mainline);
                }
                // The cherry-pick runs without committing. The commit is made separately through
                // commit(message, author).
                CherryPickCommand pick = git.cherryPick().include(id).setNoCommit(true);
                // A mainline of 0 or below leaves the parent unset. For a merge commit, 1 names
                // the first parent.
                if (mainline > 0) {
                    pick.setMainlineParentNumber(mainline);
                }
                CherryPickResult result = withOptions(pick::call);
                // There is no default branch: the switch covers the three statuses JGit defines
                // for a cherry-pick.
                return switch (result.getStatus()) {
                    case OK -> true;
                    case CONFLICTING -> false;
                    // The id in the message is cut to at most 7 characters, so a full 40-character
                    // id shows only its first 7.
                    case FAILED -> throw new GitException("Cannot cherry-pick "
                            + commit.substring(0, Math.min(7, commit.length()))
                            + ": local changes would be overwritten ("
                            + String.join(", ", result.getFailingPaths().keySet()) + ")");
                };
            } catch (IOException | GitAPIException e) {
                throw new GitException("Cannot apply " + commit + ": " + e.getMessage(), e);
            }
        }

        /** Reverts without committing, as a merge of HEAD and the commit's parent over the commit itself. */
        private boolean revertNoCommit(ObjectId id, int mainline) throws IOException {
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit head = walk.parseCommit(repository.resolve(Constants.HEAD));
                RevCommit target = walk.parseCommit(id);
                // For a merge commit, mainline counts from 1, so mainline 1 picks parent index 0.
                // A commit with one parent always uses that parent.
                RevCommit parent = walk.parseCommit(
                        target.getParent(target.getParentCount() > 1 ? mainline - 1 : 0));
                // The recursive strategy's merger is cast to ResolveMerger so that a base and a
                // working tree iterator can be set on it.
                org.eclipse.jgit.merge.ResolveMerger merger =
                        (org.eclipse.jgit.merge.ResolveMerger)
                                org.eclipse.jgit.merge.MergeStrategy.RECURSIVE.newMerger(repository);
                // Given the work tree, the merger can see local changes and report the files it
                // would overwrite as failing paths.
                merger.setWorkingTreeIterator(new org.eclipse.jgit.treewalk.FileTreeIterator(repository));
                // The commit is taken out of HEAD : its own tree is the base, its parent the other side.
                merger.setBase(target.getTree());
                // These names label the three sides in conflict markers. The reverted commit
                // appears under its 7-character abbreviation.
                merger.setCommitNames(new String[] {"BASE", "HEAD", "Reverted commit " + target.abbreviate(7).name()});
                // HEAD's side keeps the later work, and the parent's side undoes exactly what the
                // commit changed. Example: if the commit added a line, the base has it, the parent
                // lacks it and HEAD still has it, so the merge removes it.
                if (!merger.merge(head, parent)) {
                    // Failing paths mean local files block the merge, which is an error. Content
                    // conflicts return false instead.
                    if (merger.getFailingPaths() != null && !merger.getFailingPaths().isEmpty()) {
                        throw new GitException("Cannot revert " + target.abbreviate(7).name()
                                + ": local changes would be overwritten ("
                                + String.join(", ", merger.getFailingPaths().keySet()) + ")");
                    }
                    return false; // real conflicts, also in the working tree
                }
                // The merged tree is checked out when it differs from HEAD.
                if (!merger.getResultTreeId().equals(head.getTree().getId())) {
                    org.eclipse.jgit.dircache.DirCacheCheckout checkout =
                            new org.eclipse.jgit.dircache.DirCacheCheckout(repository,
                                    head.getTree(), repository.lockDirCache(), merger.getResultTreeId());
                    // setFailOnConflict makes the checkout throw rather than overwrite files that
                    // differ in the work tree.
                    checkout.setFailOnConflict(true);
                    checkout.checkout();
                }
                return true;
            }
        }

        @Override
        public String commit(String message, SequenceEngine.Author author) {
            if (!identityConfigured() && !defaultIdentityAvailable()) {
                throw new GitException("Author identity unknown: set user.name and user.email "
                        + "in the Stemma settings or in your Git configuration");
            }
            try {
                // allowEmpty false makes a step that leaves the tree unchanged fail instead of
                // recording an empty commit.
                CommitCommand commit = git.commit().setMessage(message).setAllowEmpty(false);
                if (author != null) {
                    // The zone is written +HHMM or -HHMM.
                    String z = author.zone();
                    // The zone is parsed back to minutes, the reverse of meta. Example: -0530
                    // gives (5*60+30)*-1 = -330 minutes, passed on as -19800 seconds.
                    int minutes = (Integer.parseInt(z.substring(1, 3)) * 60
                            + Integer.parseInt(z.substring(3, 5))) * (z.startsWith("-") ? -1 : 1);
                    // The original author, time and zone are kept. The committer comes from the
                    // configuration or the fallback identity under withOptions.
                    commit.setAuthor(new PersonIdent(author.name(), author.email(),
                            Instant.ofEpochSecond(author.time()),
                            java.time.ZoneOffset.ofTotalSeconds(minutes * 60)));
                }
                // Returns the full id of the new commit.
                return withOptions(commit::call).getId().name();
            } catch (IOException | GitAPIException | RuntimeException e) {
                // A GitException already carries its explanation.
                if (e instanceof GitException ge) {
                    throw ge;
                }
                throw new GitException("Commit failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void resetHard(String commit) {
            try {
                // The commit text is handed straight to JGit, which resolves it.
                git.reset().setMode(ResetCommand.ResetType.HARD).setRef(commit).call();
            } catch (GitAPIException e) {
                throw new GitException("Cannot go back to " + commit + ": " + e.getMessage(), e);
            }
        }

        @Override
        public void clearMarkers() {
            try {
                // Writing null deletes the CHERRY_PICK_HEAD, REVERT_HEAD and MERGE_MSG files.
                repository.writeCherryPickHead(null);
                repository.writeRevertHead(null);
                repository.writeMergeCommitMsg(null);
            } catch (IOException ignored) {
                // Best effort.
            }
        }
    }

    @Override
    public int archive(String commitId, Path target, String topFolder) {
        LOG.trace("> archive(commitId={}, target={}, topFolder={})", commitId, target, topFolder);
        // Committed content only: no attributes and no line-ending conversion are applied.
        int files = 0;
        // Files.newOutputStream creates the zip at target, or truncates an existing file. Both the
        // walk and the zip stream are closed when the method ends.
        try (RevWalk walk = new RevWalk(repository);
                ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            RevCommit commit = walk.parseCommit(resolveCommit(commitId));
            // A blank or null top folder gives no prefix. Otherwise the name is stripped, trailing
            // slashes are removed and one slash is added, so " proj// " becomes "proj/".
            String prefix = topFolder == null || topFolder.isBlank() ? "" : topFolder.strip().replaceAll("/+$", "") + "/";
            // Reproducible archives: the commit date as the entry timestamps.
            long time = commit.getCommitterIdent().getWhen().getTime();
            try (TreeWalk tree = new TreeWalk(repository)) {
                tree.addTree(commit.getTree());
                tree.setRecursive(true);
                // A recursive walk yields files and gitlinks only. Directories are implied by the
                // entry paths.
                while (tree.next()) {
                    if (tree.getFileMode(0) == FileMode.GITLINK) {
                        // A submodule has no content of its own: nothing to archive.
                        continue;
                    }
                    ZipEntry entry = new ZipEntry(prefix + tree.getPathString());
                    entry.setTime(time);
                    zip.putNextEntry(entry);
                    // Each blob is read whole into memory before it is written to the entry.
                    zip.write(repository.open(tree.getObjectId(0), Constants.OBJ_BLOB).getBytes());
                    zip.closeEntry();
                    files++;
                }
            }
        } catch (IOException e) {
            throw new GitException("Cannot write the archive " + target + ": " + e.getMessage(), e);
        }
        LOG.trace("< archive done");
        // The count covers the file entries written, with submodules excluded.
        return files;
    }

    @Override
    public List<String> filesAt(String commitId) {
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(resolveCommit(commitId));
            List<String> paths = new ArrayList<>();
            try (TreeWalk tree = new TreeWalk(repository)) {
                tree.addTree(commit.getTree());
                tree.setRecursive(true);
                while (tree.next()) {
                    // Submodules are listed as themselves.
                    paths.add(tree.getPathString());
                }
            }
            // The paths are sorted as Java strings before they are returned.
            Collections.sort(paths);
            return paths;
        } catch (IOException e) {
            throw new GitException("Cannot list the files of " + commitId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<byte[]> fileAtCommit(String commitId, String path) {
        safeResolve(path); // the path comes from the caller: it must stay inside the repository
        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(resolveCommit(commitId));
            // forPath returns null when the path is not in that tree. A path naming a directory
            // also gives empty.
            try (TreeWalk tree = TreeWalk.forPath(repository, path, commit.getTree())) {
                if (tree == null || tree.isSubtree()) {
                    return Optional.empty();
                }
                // The bytes are the committed content as stored, with no filters applied.
                return Optional.of(repository.open(tree.getObjectId(0), Constants.OBJ_BLOB).getBytes());
            }
        } catch (IOException e) {
            throw new GitException("Cannot read " + path + " in " + commitId + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<BlameLine> blame(String commitId, String path, BlameOptions options) {
        safeResolve(path);
        try {
            ObjectId start = resolveCommit(commitId);
            // The file may not exist at this revision (deleted since): say so plainly instead of
            // whatever the blame machinery would blurt out.
            if (fileAtCommit(commitId, path).isEmpty()) {
                throw new GitException("The file " + path + " is not in " + commitId);
            }
            // Renames are followed, so lines written under an older file name are attributed to
            // the commit that wrote them.
            BlameCommand command = git.blame().setFilePath(path).setStartCommit(start)
                    .setFollowFileRenames(true);
            if (options.ignoreWhitespace()) {
                // Re-indentation and whitespace cleanups stop being blamed : the blame points at the
                // change that wrote the text, not at the one that re-indented it.
                command.setTextComparator(org.eclipse.jgit.diff.RawTextComparator.WS_IGNORE_ALL);
            }
            List<ObjectId> ignored = new ArrayList<>();
            // Each revision is peeled to a commit. Revisions that cannot be resolved are skipped.
            for (String revision : options.ignoreRevisions()) {
                try {
                    ObjectId id = repository.resolve(revision + "^{commit}");
                    if (id != null) {
                        ignored.add(id);
                    }
                } catch (IOException | RuntimeException e) {
                    // A revision that cannot be resolved is simply not ignored.
                }
            }
            if (!ignored.isEmpty()) {
                command.setIgnoreRevs(ignored);
            }
            // call returns null when the file cannot be blamed at that revision, and that is
            // reported like a missing file.
            BlameResult result = command.call();
            if (result == null) {
                throw new GitException("The file " + path + " is not in " + commitId);
            }
            // computeAll finishes the attribution for every line before the per-line lookups
            // below.
            result.computeAll();
            RawText contents = result.getResultContents();
            List<BlameLine> lines = new ArrayList<>(contents.size());
            for (int i = 0; i < contents.size(); i++) {
                RevCommit source = result.getSourceCommit(i);
                PersonIdent author = result.getSourceAuthor(i);
                lines.add(new BlameLine(i + 1,
                        source == null ? commitId : source.getId().name(),
                        result.getSourceLine(i) + 1,
                        result.getSourcePath(i),
                        author == null ? "" : author.getName(),
                        author == null ? "" : author.getEmailAddress(),
                        author == null ? Instant.EPOCH : author.getWhenAsInstant(),
                        source == null ? "" : source.getShortMessage(),
                        contents.getString(i)));
            }
            return lines;
        } catch (GitAPIException | IOException e) {
            throw new GitException("Cannot blame " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<FileCommit> fileHistory(String path, boolean follow, int maxCount) {
        safeResolve(path);
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId head = repository.resolve(Constants.HEAD);
            if (head == null) {
                return List.of();
            }
            // The names the file had, newest first, added as renames are found.
            List<String> names = new ArrayList<>(List.of(path));
            if (follow) {
                // FollowFilter tracks one path and switches to the old name when it detects a
                // rename, reading the rename settings from the diff configuration.
                FollowFilter filter = FollowFilter.create(
                        path, repository.getConfig().get(DiffConfig.KEY));
                filter.setRenameCallback(new RenameCallback() {
                    @Override
                    public void renamed(DiffEntry entry) {
                        // Each rename found adds the older name at the end, so names runs from
                        // newest to oldest.
                        names.add(entry.getOldPath());
                    }
                });
                walk.setTreeFilter(filter);
            } else {
                // Without follow, a commit is kept only when it changes that path compared with
                // its parents (ANY_DIFF).
                walk.setTreeFilter(org.eclipse.jgit.treewalk.filter.AndTreeFilter.create(
                        org.eclipse.jgit.treewalk.filter.PathFilterGroup.createFromStrings(path),
                        org.eclipse.jgit.treewalk.filter.TreeFilter.ANY_DIFF));
            }
            walk.markStart(walk.parseCommit(head));
            // Collected first : the rename callback fills the names during the walk.
            List<RevCommit> commits = new ArrayList<>();
            for (RevCommit commit : walk) {
                commits.add(commit);
                // The cap is tested after each add, and the walk stops as soon as it is reached.
                if (commits.size() >= maxCount) {
                    break;
                }
            }
            List<FileCommit> result = new ArrayList<>();
            int name = 0;
            // Example: the names [b.txt, a.txt] after a rename from a.txt. Commits, newest first,
            // are reported under b.txt until one has a.txt but not b.txt, and from then on under
            // a.txt; the index never moves back.
            for (RevCommit commit : commits) {
                // Move to the older name once the commit lacks the current one but has the older one.
                while (name + 1 < names.size()
                        && !has(commit, names.get(name))
                        && has(commit, names.get(name + 1))) {
                    name++;
                }
                result.add(new FileCommit(info(commit), names.get(name)));
            }
            return result;
        } catch (IOException e) {
            throw new GitException("Cannot read the history of " + path + ": " + e.getMessage(), e);
        }
    }

    private boolean has(RevCommit commit, String path) throws IOException {
        // True when the commit's tree holds the path, whether as a file or as a directory.
        try (TreeWalk tree = TreeWalk.forPath(repository, path, commit.getTree())) {
            return tree != null;
        }
    }

    @Override
    public ConflictVersions conflictVersions(String path) {
        safeResolve(path);
        try {
            DirCache cache = repository.readDirCache();
            // The array is indexed by stage number: 1 is the base, 2 ours, 3 theirs. Slot 0 stays
            // unused, because stage 0 marks a resolved entry.
            byte[][] stages = new byte[4][];
            boolean conflicted = false;
            // Every index entry is scanned. A missing stage stays null, for example the base when
            // both sides added the file.
            for (int i = 0; i < cache.getEntryCount(); i++) {
                DirCacheEntry entry = cache.getEntry(i);
                int stage = entry.getStage();
                if (stage > 0 && entry.getPathString().equals(path)) {
                    conflicted = true;
                    stages[stage] = repository.open(entry.getObjectId(), Constants.OBJ_BLOB).getBytes();
                }
            }
            if (!conflicted) {
                throw new GitException(path + " has no merge conflict");
            }
            return new ConflictVersions(path, stages[1], stages[2], stages[3]);
        } catch (IOException e) {
            throw new GitException("Cannot read the conflict in " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void stageHunks(String path, Set<String> hunkKeys, int contextLines) {
        LOG.trace("> stageHunks(path={}, hunkKeys={})", path, hunkKeys);
        // The path is checked to lie inside the work tree, then JGitHunks stages the chosen hunks.
        // Hunk keys are read with the same number of context lines that produced them.
        safeResolve(path);
        try {
            JGitHunks.stage(repository, path, hunkKeys, contextLines);
        } catch (IOException e) {
            throw new GitException("Cannot stage the hunks of " + path + ": " + e.getMessage(), e);
        }
        LOG.trace("< stageHunks done");
    }

    @Override
    public void unstageHunks(String path, Set<String> hunkKeys, int contextLines) {
        LOG.trace("> unstageHunks(path={}, hunkKeys={})", path, hunkKeys);
        // Same check and delegation as stageHunks, taking the chosen hunks back out of the index.
        safeResolve(path);
        try {
            JGitHunks.unstage(repository, path, hunkKeys, contextLines);
        } catch (IOException e) {
            throw new GitException("Cannot unstage the hunks of " + path + ": " + e.getMessage(), e);
        }
        LOG.trace("< unstageHunks done");
    }

    @Override
    public void stageLines(String path, Set<String> lineKeys) {
        LOG.trace("> stageLines(path={}, lineKeys={})", path, lineKeys);
        // Line-level staging goes to JGitHunks with the selected line keys, and needs no context
        // size.
        safeResolve(path);
        try {
            JGitHunks.stageLines(repository, path, lineKeys);
        } catch (IOException e) {
            throw new GitException("Cannot stage the lines of " + path + ": " + e.getMessage(), e);
        }
        LOG.trace("< stageLines done");
    }

    @Override
    public void unstageLines(String path, Set<String> lineKeys) {
        LOG.trace("> unstageLines(path={}, lineKeys={})", path, lineKeys);
        // Line-level unstaging mirrors stageLines, delegated to JGitHunks.
        safeResolve(path);
        try {
            JGitHunks.unstageLines(repository, path, lineKeys);
        } catch (IOException e) {
            throw new GitException("Cannot unstage the lines of " + path + ": " + e.getMessage(), e);
        }
        LOG.trace("< unstageLines done");
    }

    @Override
    public void discardLines(String path, Set<String> lineKeys) {
        LOG.trace("> discardLines(path={}, lineKeys={})", path, lineKeys);
        // The discarded lines are handled by JGitHunks; only the path check and the error wrapping
        // happen here.
        safeResolve(path);
        try {
            JGitHunks.discardLines(repository, path, lineKeys);
        } catch (IOException e) {
            throw new GitException("Cannot discard the lines of " + path + ": " + e.getMessage(), e);
        }
        LOG.trace("< discardLines done");
    }

    @Override
    public String squashLast(int count, String message) {
        LOG.trace("> squashLast(count={})", count);
        // Fewer than two commits leave nothing to combine.
        if (count < 2) {
            throw new GitException("Choose at least two commits to squash");
        }
        if (mergeInProgress()) {
            throw new GitException("A merge is in progress: finish or abort it first");
        }
        // Staged changes are refused because the soft reset below keeps the index, and they would
        // end up in the squashed commit.
        if (status().stream().anyMatch(StatusEntry::staged)) {
            throw new GitException("Changes are staged: commit or unstage them before squashing");
        }
        // One extra commit, to check that the squashed commits have a parent to rest on.
        List<CommitInfo> top = log(count + 1);
        // log returns newest first, so count 3 asks for 4 commits. Getting 3 or fewer means the
        // oldest of the three would be the root.
        if (top.size() <= count) {
            throw new GitException("Cannot squash the first commit of the repository into nothing: choose fewer commits");
        }
        List<CommitInfo> range = top.subList(0, count);
        // Only the count newest commits are checked for merges. The extra parent commit may itself
        // be a merge.
        if (range.stream().anyMatch(CommitInfo::isMerge)) {
            throw new GitException("Merge commits cannot be squashed");
        }
        // A given message wins. Otherwise the summaries are reversed to oldest first, and
        // SquashMessages.combined builds the message from them.
        String text = message != null && !message.isBlank()
                ? message
                : SquashMessages.combined(range.stream().map(CommitInfo::summary).toList().reversed());
        try {
            ObjectId before = repository.resolve(Constants.HEAD);
            // --soft : the working tree does not move, the resulting commit records the same thing.
            git.reset().setMode(ResetCommand.ResetType.SOFT).setRef("HEAD~" + count).call();
            try {
                // commit() sees the staged difference and makes the single commit. If the squashed
                // commits cancel out, leaving the same tree as HEAD~count, nothing is staged and
                // the commit is refused, which triggers the reset back.
                String commitId = commit(text, false);
                LOG.trace("< squashLast done");
                return commitId;
            } catch (GitException e) {
                // Back to the original commits if the new one cannot be made.
                git.reset().setMode(ResetCommand.ResetType.SOFT).setRef(before.name()).call();
                throw e;
            }
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot squash: " + e.getMessage(), e);
        }
    }

    @Override
    public void abortMerge() {
        LOG.trace("> abortMerge()");
        if (!mergeInProgress()) {
            throw new GitException("No merge in progress");
        }
        try {
            // The hard reset to HEAD drops the merge's changes in the index and the work tree, and
            // any other uncommitted tracked edits with them.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            // MERGE_MSG and MERGE_HEAD are deleted, so the repository leaves the merging state.
            repository.writeMergeCommitMsg(null);
            repository.writeMergeHeads(null);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot abort the merge: " + e.getMessage(), e);
        }
        LOG.trace("< abortMerge done");
    }

    @Override
    public void createTag(String name, String commitId, String message) {
        LOG.trace("> createTag(name={}, commitId={})", name, commitId);
        requireValidName(Constants.R_TAGS, name, "tag");
        try (RevWalk walk = new RevWalk(repository)) {
            if (repository.findRef(Constants.R_TAGS + name) != null) {
                throw new GitException("Tag already exists: " + name);
            }
            // A null commit id means HEAD. parseAny gives the object so setObjectId can point the
            // tag at it.
            RevObject target = walk.parseAny(commitId == null ? resolveCommit(Constants.HEAD)
                    : resolveCommit(commitId));
            // A non-blank message makes an annotated tag; otherwise the tag is lightweight.
            // Signing is always off.
            boolean annotated = message != null && !message.isBlank();
            TagCommand tag = git.tag().setName(name).setObjectId(target).setAnnotated(annotated)
                    .setSigned(false);
            if (annotated) {
                tag.setMessage(message);
            }
            // The tag is created under withOptions, which supplies the tagger identity for
            // annotated tags.
            withOptions(tag::call);
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot create tag " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< createTag done");
    }

    @Override
    public void deleteTag(String name) {
        LOG.trace("> deleteTag(name={})", name);
        try {
            if (repository.findRef(Constants.R_TAGS + name) == null) {
                throw new GitException("Unknown tag: " + name);
            }
            git.tagDelete().setTags(name).call();
        } catch (IOException | GitAPIException e) {
            throw new GitException("Cannot delete tag " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< deleteTag done");
    }

    // Network

    @Override
    public void fetch(String remote, boolean prune) {
        // A null remote fetches from every configured remote, one after another. The first failure
        // stops the remaining ones.
        LOG.trace("> fetch(remote={}, prune={})", remote, prune);
        List<String> names = remote != null ? List.of(remote) : new ArrayList<>(repository.getRemoteNames());
        if (names.isEmpty()) {
            throw new GitException("This repository has no remote to fetch from");
        }
        for (String name : names) {
            try {
                withOptions(() -> {
                    // prune removes remote-tracking refs deleted on the remote. AUTO_FOLLOW also
                    // fetches tags that point into the history being fetched.
                    FetchCommand fetch = git.fetch().setRemote(name)
                            .setRemoveDeletedRefs(prune)
                            .setTagOpt(TagOpt.AUTO_FOLLOW);
                    // Credentials are applied inside withOptions, for the remote being fetched.
                    secure(fetch, name);
                    return fetch.call();
                });
            } catch (IOException | GitAPIException | RuntimeException e) {
                throw new GitException("Cannot fetch from " + name + ": "
                        + JGitErrors.explain(e), e);
            }
        }
        LOG.trace("< fetch done");
    }

    @Override
    public MergeResult pull() {
        LOG.trace("> pull()");
        TrackingInfo tracking = tracking().orElseThrow(() -> new GitException(
                "The current branch has no upstream branch."
                        + " Push it first (setting the upstream), or choose a remote branch to track."));
        // Fetch from the upstream's remote, then merge the upstream branch.
        fetch(upstreamRemote(tracking), false);
        // tracking.upstream() is the short name, such as origin/main, and merge resolves it as a
        // ref. The default mode can fast-forward or create a merge commit.
        MergeResult merged = merge(tracking.upstream(), MergeMode.DEFAULT, null);
        LOG.trace("< pull done");
        return merged;
    }

    @Override
    public void push(String remote, String branch, boolean setUpstream, PushForce force) {
        LOG.trace("> push(remote={}, branch={}, setUpstream={}, force={})",
                remote, branch, setUpstream, force);
        // An explicit branch is pushed by name. Otherwise the current branch is pushed, and a
        // detached HEAD is refused.
        String name = branch != null ? branch : currentBranch()
                .orElseThrow(() -> new GitException("HEAD is detached: check out a branch before pushing"));
        // With no remote given, defaultRemote picks the branch's configured remote, then origin,
        // then the only remote.
        String target = remote != null ? remote : defaultRemote(name);
        try {
            // The lease is read before the push opens a connection : its reference is our view of the
            // remote branch.
            RefLeaseSpec lease = force == PushForce.LEASE ? leaseFor(target, name) : null;
            Iterable<PushResult> results = withOptions(() -> {
                PushCommand push = git.push().setRemote(target);
                if (force == PushForce.NONE) {
                    // Without force, add(name) pushes the branch to the same name on the remote,
                    // and a non-fast-forward update is rejected.
                    push.add(name);
                } else {
                    // The '+' forces the refspec for both FORCE and LEASE. With a lease, the
                    // update succeeds only if the remote still holds the expected id.
                    push.setRefSpecs(new RefSpec("+refs/heads/" + name + ":refs/heads/" + name));
                    if (lease != null) {
                        push.setRefLeaseSpecs(lease);
                    }
                }
                secure(push, target);
                return push.call();
            });
            for (PushResult result : results) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    // Each ref update is checked, and the first refused one throws.
                    checkPushed(update);
                }
            }
            // The upstream is recorded only after a successful push, as branch.<name>.remote and
            // branch.<name>.merge, and saved to the configuration file.
            if (setUpstream) {
                StoredConfig config = repository.getConfig();
                config.setString("branch", name, "remote", target);
                config.setString("branch", name, "merge", Constants.R_HEADS + name);
                config.save();
            }
        } catch (IOException | GitAPIException | RuntimeException e) {
            if (e instanceof GitException ge) {
                throw ge;
            }
            throw new GitException("Cannot push to " + target + ": " + JGitErrors.explain(e), e);
        }
        LOG.trace("< push done");
    }

    @Override
    public void pushTag(String remote, String tag) {
        LOG.trace("> pushTag(remote={}, tag={})", remote, tag);
        Ref local;
        try {
            local = repository.findRef(Constants.R_TAGS + tag);
        } catch (IOException e) {
            throw new GitException("Cannot read tag " + tag + ": " + e.getMessage(), e);
        }
        if (local == null) {
            throw new GitException("Unknown tag: " + tag);
        }
        String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        // ls-remote reads what the remote holds. A missing tag is pushed, an identical one comes
        // back UP_TO_DATE, and a different one is refused here.
        ObjectId there = remoteTagIds(target).get(Constants.R_TAGS + tag);
        if (there != null && !there.equals(local.getObjectId())) {
            // Refused here with a clear message rather than as a generic push rejection.
            throw new GitException("Push rejected: the tag " + tag + " already exists on " + target
                    + " and points to another commit.");
        }
        // The refspec has no '+', so the tag is never forced over the remote's.
        pushRefs(target, "tag " + tag, push -> push.setRefSpecs(
                new RefSpec(Constants.R_TAGS + tag + ":" + Constants.R_TAGS + tag)));
        LOG.trace("< pushTag done");
    }

    @Override
    public void pushTags(String remote) {
        LOG.trace("> pushTags(remote={})", remote);
        String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        // One ls-remote call gives the remote's tags before anything is pushed.
        Map<String, ObjectId> there = remoteTagIds(target);
        List<RefSpec> specs = new ArrayList<>();
        List<String> clashes = new ArrayList<>();
        try {
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
                ObjectId theirs = there.get(ref.getName());
                // Missing tags are queued for the push, identical ones are skipped, and differing
                // ones are collected by short name as clashes.
                if (theirs == null) {
                    specs.add(new RefSpec(ref.getName() + ":" + ref.getName()));
                } else if (!theirs.equals(ref.getObjectId())) {
                    clashes.add(ref.getName().substring(Constants.R_TAGS.length()));
                }
            }
        } catch (IOException e) {
            throw new GitException("Cannot read the tags: " + e.getMessage(), e);
        }
        // Only the tags missing on the remote are pushed; the differing ones are reported afterwards.
        if (!specs.isEmpty()) {
            pushRefs(target, "tags", push -> push.setRefSpecs(specs));
        }
        // Clashes are reported only after the other tags were pushed, so one clash does not hold
        // back the rest.
        if (!clashes.isEmpty()) {
            throw new GitException("Push rejected for " + String.join(", ", clashes)
                    + ": the tag already exists on " + target
                    + " and points to another commit. The other tags were pushed.");
        }
        LOG.trace("< pushTags done");
    }

    @Override
    public void deleteRemoteTag(String remote, String tag) {
        LOG.trace("> deleteRemoteTag(remote={}, tag={})", remote, tag);
        // An empty source deletes the tag on the remote.
        pushRefs(remote, "the deletion of tag " + tag,
                push -> push.setRefSpecs(new RefSpec(":" + Constants.R_TAGS + tag)));
        LOG.trace("< deleteRemoteTag done");
    }

    @Override
    public java.util.Set<String> remoteTags(String remote) {
        // Short tag names are returned sorted, and the remote is asked afresh on every call.
        String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (String ref : remoteTagIds(target).keySet()) {
            names.add(ref.substring(Constants.R_TAGS.length()));
        }
        return names;
    }

    /** The tags a remote advertises, and what they point to. */
    private Map<String, ObjectId> remoteTagIds(String target) {
        try {
            Collection<Ref> refs = withOptions(() -> {
                // Only tags are requested, no heads.
                LsRemoteCommand ls = git.lsRemote().setRemote(target).setTags(true).setHeads(false);
                secure(ls, target);
                return ls.call();
            });
            Map<String, ObjectId> tags = new HashMap<>();
            for (Ref ref : refs) {
                // Entries ending in ^{} are the peeled values and are skipped. Each annotated tag
                // therefore maps to its tag object id, the same id a local annotated tag ref
                // holds, so the comparisons in pushTag and pushTags line up.
                if (ref.getName().startsWith(Constants.R_TAGS) && !ref.getName().endsWith("^{}")) {
                    tags.put(ref.getName(), ref.getObjectId());
                }
            }
            return tags;
        } catch (IOException | GitAPIException | RuntimeException e) {
            throw new GitException("Cannot read the tags of " + target + ": "
                    + JGitErrors.explain(e), e);
        }
    }

    /** Pushes to the given remote, or to the default one, naming what is pushed in {@code what}. */
    private void pushRefs(String remote, String what, java.util.function.Consumer<PushCommand> configure) {
        String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        try {
            Iterable<PushResult> results = withOptions(() -> {
                PushCommand push = git.push().setRemote(target);
                // The caller's consumer supplies the refspecs, and credentials are set after it.
                configure.accept(push);
                secure(push, target);
                return push.call();
            });
            for (PushResult result : results) {
                for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                    // Only these two rejections are reported as a clash. Every other status goes
                    // through checkPushed.
                    if (update.getStatus() == RemoteRefUpdate.Status.REJECTED_OTHER_REASON
                            || update.getStatus() == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD) {
                        // Reported as a clash with what the remote already has.
                        throw new GitException("Push rejected: " + update.getRemoteName()
                                .replace("refs/tags/", "tag ")
                                + " already exists on " + target + " and points to another commit.");
                    }
                    checkPushed(update);
                }
            }
        } catch (IOException | GitAPIException | RuntimeException e) {
            if (e instanceof GitException ge) {
                throw ge;
            }
            throw new GitException("Cannot push " + what + " to " + target + ": "
                    + JGitErrors.explain(e), e);
        }
    }

    /** What the remote held as far as we know, as a lease on the branch's reference. */
    private RefLeaseSpec leaseFor(String remote, String branch) throws IOException {
        // The expected value is the local remote-tracking ref. For example, remote origin and
        // branch main read refs/remotes/origin/main, and the push succeeds only if the remote's
        // refs/heads/main still equals it.
        Ref tracking = repository.findRef(Constants.R_REMOTES + remote + "/" + branch);
        if (tracking == null || tracking.getObjectId() == null) {
            throw new GitException("The lease needs the remote branch " + remote + "/" + branch
                    + " as you last saw it, but it is not known here. Fetch first.");
        }
        return new RefLeaseSpec(Constants.R_HEADS + branch, tracking.getObjectId().name());
    }

    private static void checkPushed(RemoteRefUpdate update) {
        // OK and UP_TO_DATE pass; every other status throws.
        switch (update.getStatus()) {
            case OK, UP_TO_DATE -> {
            }
            case REJECTED_NONFASTFORWARD ->
                // The ordinary refusal : the remote is ahead, and overwriting would lose its commits.
                throw new GitException("Push rejected: the remote branch " + update.getRemoteName()
                        + " has commits you do not have. Pull (or fetch and merge) first.");
            case REJECTED_REMOTE_CHANGED ->
                throw new GitException("Push rejected: the remote branch has changed since you last"
                        + " fetched it, so the lease protects it. Fetch first, look at what is new"
                        + " and decide again.");
            // Any remaining rejection, for example a refused deletion, names the status and the
            // remote's message when there is one.
            default ->
                throw new GitException("Push rejected (" + update.getStatus() + ")"
                        + (update.getMessage() == null ? "" : ": " + update.getMessage()));
        }
    }

    /** The remote behind the tracking branch, for a pull : the configuration of the branch, first. */
    private String upstreamRemote(TrackingInfo tracking) {
        // A branch tracking a local branch has "." as its remote, which is no remote to fetch from.
        String configured = currentBranch()
                .map(b -> repository.getConfig().getString("branch", b, "remote"))
                .orElse(null);
        // A configured remote other than "." is returned as is. Otherwise the short upstream is
        // matched against remote names. Example: origin/fork/main with remotes origin and
        // origin/fork picks origin/fork.
        if (configured != null && !".".equals(configured)) {
            return configured;
        }
        // Several remote names may prefix the upstream : the longest one wins.
        return repository.getRemoteNames().stream()
                .filter(name -> tracking.upstream().startsWith(name + "/"))
                .max(java.util.Comparator.comparingInt(String::length))
                .orElseThrow(() -> new GitException(
                        "Cannot tell which remote " + tracking.upstream() + " belongs to"));
    }

    /** The remote a push goes to when none is given : the one configured, else {@code origin}, else the only one. */
    private String defaultRemote(String branch) {
        // The branch's configured remote comes first. With several remotes and none of them named
        // origin, there is no default and the method throws.
        String configured = repository.getConfig().getString("branch", branch, "remote");
        if (configured != null) {
            return configured;
        }
        if (repository.getRemoteNames().contains(Constants.DEFAULT_REMOTE_NAME)) {
            return Constants.DEFAULT_REMOTE_NAME;
        }
        Set<String> names = repository.getRemoteNames();
        // A single remote is the default, whatever its name.
        if (names.size() == 1) {
            return names.iterator().next();
        }
        throw new GitException("This repository has no remote to push to");
    }

    @Override
    public void setConfig(String key, String value) {
        LOG.trace("> setConfig(key={})", key);
        try {
            ConfigKey k = ConfigKey.parse(key);
            StoredConfig config = repository.getConfig();
            config.setString(k.section(), k.subsection(), k.name(), value);
            // The value is saved to the configuration file at once, unlike the temporary overrides
            // of withOptions.
            config.save();
        } catch (IOException e) {
            throw new GitException("Cannot write the Git configuration: " + e.getMessage(), e);
        }
        LOG.trace("< setConfig done");
    }

    @Override
    public void unsetConfig(String key) {
        LOG.trace("> unsetConfig(key={})", key);
        try {
            ConfigKey k = ConfigKey.parse(key);
            StoredConfig config = repository.getConfig();
            // The key is removed and the file saved at once; unsetting a key that is absent
            // changes nothing.
            config.unset(k.section(), k.subsection(), k.name());
            config.save();
        } catch (IOException e) {
            throw new GitException("Cannot write the Git configuration: " + e.getMessage(), e);
        }
        LOG.trace("< unsetConfig done");
    }

    // Remotes

    @Override
    public void addRemote(String name, String url) {
        LOG.trace("> addRemote(name={})", name);
        requireRemoteName(name);
        requireRemoteUrl(url);
        // Existing names are refused, so no earlier remote is overwritten.
        if (repository.getRemoteNames().contains(name)) {
            throw new GitException("The remote " + name + " already exists");
        }
        try {
            StoredConfig config = repository.getConfig();
            config.setString("remote", name, "url", url);
            // The default fetch rule, as "git remote add" writes it.
            config.setString("remote", name, "fetch",
                    "+" + Constants.R_HEADS + "*:" + Constants.R_REMOTES + name + "/*");
            config.save();
        } catch (IOException e) {
            throw new GitException("Cannot add the remote " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< addRemote done");
    }

    @Override
    public void setRemoteUrl(String name, String url) {
        LOG.trace("> setRemoteUrl(name={})", name);
        // The URL is checked before the remote's existence, so a bad URL is reported even for an
        // unknown remote.
        requireRemoteUrl(url);
        requireRemote(name);
        try {
            StoredConfig config = repository.getConfig();
            config.setString("remote", name, "url", url);
            config.save();
        } catch (IOException e) {
            throw new GitException("Cannot change the remote " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< setRemoteUrl done");
    }

    @Override
    public void renameRemote(String oldName, String newName) {
        LOG.trace("> renameRemote(oldName={}, newName={})", oldName, newName);
        requireRemote(oldName);
        requireRemoteName(newName);
        if (repository.getRemoteNames().contains(newName)) {
            throw new GitException("The remote " + newName + " already exists");
        }
        try {
            StoredConfig config = repository.getConfig();
            String oldPrefix = Constants.R_REMOTES + oldName + "/";
            String newPrefix = Constants.R_REMOTES + newName + "/";
            for (String key : config.getNames("remote", oldName, false)) {
                String[] values = config.getStringList("remote", oldName, key);
                // Fetch rules pointed at the branches we are about to move follow us.
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace(oldPrefix, newPrefix);
                }
                config.setStringList("remote", newName, key, Arrays.asList(values));
            }
            config.unsetSection("remote", oldName);
            // Branches that tracked the old remote are pointed at the new name. Their merge values
            // name refs/heads paths on the remote and need no change.
            for (String branch : config.getSubsections("branch")) {
                String tracked = config.getString("branch", branch, "remote");
                if (oldName.equals(tracked)) {
                    config.setString("branch", branch, "remote", newName);
                }
            }
            config.save();

            // The remote-tracking references are renamed as well, the remote's HEAD being relinked
            // to its renamed target.
            Ref symbolicHead = repository.exactRef(oldPrefix + Constants.HEAD);
            String headTarget = symbolicHead != null && symbolicHead.isSymbolic()
                    ? symbolicHead.getTarget().getName().replace(oldPrefix, newPrefix) : null;
            // The symbolic HEAD is deleted before the loop, so only real refs are renamed, and it
            // is relinked to its renamed target afterwards.
            if (symbolicHead != null) {
                // With detach true, updateRef deletes the symbolic ref itself rather than the
                // branch it points to.
                RefUpdate delete = repository.updateRef(oldPrefix + Constants.HEAD, true);
                delete.setForceUpdate(true);
                delete.delete();
            }
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(oldPrefix)) {
                RefRename rename = repository.renameRef(ref.getName(),
                        newPrefix + ref.getName().substring(oldPrefix.length()));
                // Each ref keeps its suffix: refs/remotes/old/feature becomes
                // refs/remotes/new/feature. Any result other than RENAMED stops the loop with an
                // error.
                if (rename.rename() != RefUpdate.Result.RENAMED) {
                    throw new GitException("Cannot rename the remote-tracking branch " + ref.getName());
                }
            }
            // The HEAD is relinked only if its renamed target exists.
            if (headTarget != null && repository.exactRef(headTarget) != null) {
                repository.updateRef(newPrefix + Constants.HEAD).link(headTarget);
            }
        } catch (IOException e) {
            throw new GitException("Cannot rename the remote " + oldName + ": " + e.getMessage(), e);
        }
        LOG.trace("< renameRemote done");
    }

    @Override
    public void removeRemote(String name) {
        LOG.trace("> removeRemote(name={})", name);
        requireRemote(name);
        try {
            StoredConfig config = repository.getConfig();
            // Whatever tracked a branch of the removed remote tracks nothing anymore.
            for (String branch : config.getSubsections("branch")) {
                String tracked = config.getString("branch", branch, "remote");
                if (name.equals(tracked)) {
                    config.unset("branch", branch, "remote");
                    config.unset("branch", branch, "merge");
                }
            }
            config.unsetSection("remote", name);
            config.save();
            // A remote-tracking branch must not outlive its remote.
            String prefix = Constants.R_REMOTES + name + "/";
            // With detach true, each ref itself is deleted rather than what a symbolic one points
            // to, and forcing ignores its current value.
            for (Ref ref : repository.getRefDatabase().getRefsByPrefix(prefix)) {
                RefUpdate delete = repository.updateRef(ref.getName(), true);
                delete.setForceUpdate(true);
                delete.delete();
            }
            // The remote's symbolic HEAD is removed on its own.
            Ref head = repository.exactRef(prefix + Constants.HEAD);
            // The HEAD is looked up again after the loop. If the loop already deleted it, exactRef
            // finds nothing and this step is skipped.
            if (head != null) {
                RefUpdate delete = repository.updateRef(prefix + Constants.HEAD, true);
                delete.setForceUpdate(true);
                delete.delete();
            }
        } catch (IOException e) {
            throw new GitException("Cannot remove the remote " + name + ": " + e.getMessage(), e);
        }
        LOG.trace("< removeRemote done");
    }

    private void requireRemote(String name) {
        // A null name, or one not among the configured remotes, is refused.
        if (name == null || !repository.getRemoteNames().contains(name)) {
            throw new GitException("Unknown remote: " + name);
        }
    }

    /**
     * A remote name : letters, digits, dots, underscores and dashes, starting with a letter or a digit,
     * neither ending in {@code .lock} nor containing {@code ..}.
     */
    private static void requireRemoteName(String name) {
        // Example: origin, my-fork and a.b pass, while .hidden, a..b and x.lock are refused.
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")
                || name.endsWith(".lock") || name.contains("..")) {
            throw new GitException("Not a valid remote name: " + name);
        }
    }

    /**
     * A leading dash would be read as an option, and an embedded line break would bend the configuration
     * file. Every other shape is accepted, since the transports decide.
     */
    private static void requireRemoteUrl(String url) {
        // Example: a value starting with "-u" or holding a newline is refused, while any host and
        // scheme are passed on to the transport.
        if (url == null || url.isBlank() || url.startsWith("-") || url.contains("\n")) {
            throw new GitException("Not a valid remote URL: " + url);
        }
    }

    @Override
    public void close() {
        // The Git wrapper was built with new Git(repository), whose close leaves the repository
        // open, so the repository is closed explicitly afterwards.
        git.close();
        repository.close();
    }

    private ObjectId resolveCommit(String revision) throws IOException {
        try {
            // Any expression JGit parses resolves to an id, such as a branch, a tag, a full id or
            // HEAD~2. It is not checked to be a commit here; callers that use parseCommit peel
            // annotated tags and fail on other objects.
            ObjectId id = repository.resolve(revision);
            if (id == null) {
                throw new GitException("Unknown revision: " + revision);
            }
            return id;
        } catch (RevisionSyntaxException e) {
            throw new GitException("Invalid revision: " + revision, e);
        }
    }

    private Path safeResolve(String path) {
        // Normalizing removes '.' and '..' before the prefix test, so a/../../x lands outside the
        // root and is refused. The root itself, reached by "" or ".", is refused too, and an
        // absolute path elsewhere fails the prefix test.
        Path root = workTree().toAbsolutePath().normalize();
        Path resolved = root.resolve(path).normalize();
        if (resolved.startsWith(root) && !resolved.equals(root)) {
            return resolved;
        }
        throw new GitException("Path is outside the repository: " + path);
    }

    private void deleteAndPruneEmptyParents(Path file) throws IOException {
        // The walk goes upward from the file's directory, deleting each directory that is now
        // empty and stopping at the first non-empty one or at the work tree root. Example:
        // deleting a/b/c.txt when a/b held only that file removes a/b, then a if it is also empty.
        Files.deleteIfExists(file);
        Path root = workTree().toAbsolutePath().normalize();
        Path dir = file.getParent();
        while (dir != null && !dir.equals(root) && dir.startsWith(root)) {
            // The listing stream is closed before the directory is deleted.
            try (Stream<Path> entries = Files.list(dir)) {
                if (entries.findAny().isPresent()) {
                    break;
                }
            }
            Files.delete(dir);
            dir = dir.getParent();
        }
    }

    /** A short name is only accepted if it becomes a valid full name under its namespace. */
    private static void requireValidName(String prefix, String name, String what) {
        // Refused are null, blank, a leading dash, any space, and anything isValidRefName rejects
        // under the namespace. For example, feature/x passes as refs/heads/feature/x, while a..b
        // fails.
        if (name == null || name.isBlank() || name.startsWith("-") || name.contains(" ")
                || !Repository.isValidRefName(prefix + name)) {
            throw new GitException("Not a valid " + what + " name: " + name);
        }
    }

    /** An action run by {@link #withOptions(Action)}. */
    @FunctionalInterface
    private interface Action<T> {
        /**
         * Like Supplier, but allowed to throw IOException and GitAPIException, so JGit calls such
         * as merge::call can be passed directly.
         */
        T run() throws IOException, GitAPIException;
    }
}
