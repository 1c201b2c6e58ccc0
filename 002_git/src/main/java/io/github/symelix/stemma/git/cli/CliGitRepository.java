/*
 * Implements the repository interface by running the git executable through a GitProcessRunner in
 * one work tree and parsing its NUL- or separator-delimited output into API records. Reads can be
 * grouped in consistentReads, which switches on a per-block cache: status, configuration and the
 * branch list are then fetched once, and hasHead, currentBranch, tracking, remotes and readConfig
 * answer from those snapshots instead of spawning more commands. Write operations first check
 * names, paths and revisions, send path lists and messages to git on stdin, and turn a failed exit
 * into a GitException carrying the trimmed git output. Multi-step operations (squash merge,
 * squashLast, backups, interactive rebase, hunk and line staging) note HEAD or prepare scratch
 * files in the git dir and reset or clean up when a step fails. Cherry-pick and revert are handed
 * to a Sequencer driven by the inner engine class.
 */
package io.github.symelix.stemma.git.cli;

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
import io.github.symelix.stemma.git.api.Hunks;
import io.github.symelix.stemma.git.api.MergeMode;
import io.github.symelix.stemma.git.api.MergeResult;
import io.github.symelix.stemma.git.api.PushForce;
import io.github.symelix.stemma.git.api.RebaseResult;
import io.github.symelix.stemma.git.api.RemoteInfo;
import io.github.symelix.stemma.git.api.SquashMessages;
import io.github.symelix.stemma.git.api.StashInfo;
import io.github.symelix.stemma.git.api.StashOptions;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.TagInfo;
import io.github.symelix.stemma.git.api.TrackingInfo;
import io.github.symelix.stemma.git.api.UnifiedDiffs;
import io.github.symelix.stemma.git.cli.GitProcessRunner.Result;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** {@link GitRepository} implementation backed by the {@code git} command-line tool. */
final class CliGitRepository implements GitRepository {

    /**
     * Full-name prefixes: readBranches strips them to get short names, and refExists calls prepend
     * them, so a branch "main" is checked as refs/heads/main and a remote branch as
     * refs/remotes/origin/main.
     */
    private static final String HEADS = "refs/heads/";
    private static final String REMOTES = "refs/remotes/";

    /** Treat all pathspecs literally: file names containing globbing characters stay safe. */
    private static final String LITERAL = "--literal-pathspecs";

    /** Pass a list of pathspecs (NUL-separated, without {@code --}) to the common subcommands. */
    private static final String PATHS_FROM_STDIN = "--pathspec-from-file=-";

    /**
     * Used together with PATHS_FROM_STDIN: withPaths joins the paths with NUL and ends the list
     * with a NUL too, so file names containing newlines or spaces reach git unchanged.
     */
    private static final String NUL_SEPARATED = "--pathspec-file-nul";

    /** Matches a configuration key: the section is separated from the key by the last dot. */
    private static final Pattern CONFIG_KEY = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._/-]*\\.[A-Za-z0-9_-]+");

    /**
     * Pulls the number out of a whole reflog selector, so "stash@{2}" gives index 2; stashes()
     * skips any record whose selector does not match entirely.
     */
    private static final Pattern STASH_INDEX = Pattern.compile("stash@\\{(\\d+)}");

    /**
     * Every command of this class runs through this runner; variants with extra environment
     * (scratch index, sequence editor, author date, credentials) are made with with(...) and leave
     * this one as it is.
     */
    private final GitProcessRunner git;
    /**
     * The directory each command runs in, and the root that safeResolve confines every
     * caller-supplied path to.
     */
    private final Path workTree;

    /**
     * Read cache, active only inside a {@link #consistentReads} block. Keys are per query; the
     * whole map is dropped when the block ends.
     */
    private Map<String, Object> readCache;

    /**
     * Backup refs are created as refs/stemma/<kind>/<UTC time stamp>, outside branches and tags;
     * deleteBackup refuses any ref that does not start with this prefix.
     */
    private static final String BACKUP_NAMESPACE = "refs/stemma/";

    /**
     * Without a known git dir, gitDir() asks git for it on first use and keeps the answer.
     */
    CliGitRepository(final GitProcessRunner git, final Path workTree) {
        this(git, workTree, null);
    }

    /**
     * A null gitDir is allowed and means "resolve lazily" in gitDir().
     */
    CliGitRepository(final GitProcessRunner git, final Path workTree, final Path gitDir) {
        this.git = git;
        this.workTree = workTree;
        this.gitDirectory = gitDir;
    }

    /**
     * Only the outermost call creates the cache, and its finally block drops it even when the
     * supplier throws, so calls made after the block always run fresh commands. Nested calls just
     * run their supplier against the outer snapshot, so everything inside one outer block sees the
     * same status and configuration even if the repository changes meanwhile.
     */
    @Override
    public <T> T consistentReads(final Supplier<T> reads) {
        if (readCache != null) {
            // Already inside a block: keep using the outer snapshot.
            return reads.get();
        }
        // A non-null map is the switch the read methods test: from here on statusInfo, branches
        // and allConfig store their first result and the shortcut paths in currentBranch, status,
        // tracking, remotes, readConfig and hasHead are used.
        readCache = new HashMap<>();
        try {
            return reads.get();
        } finally {
            readCache = null;
        }
    }

    /**
     * Outside a block the value is computed on every call. Inside, computeIfAbsent keeps the first
     * value per key, so each key must always hold one type (status gives StatusInfo, branches a
     * list, config a map) or the unchecked cast fails at the caller. HashMap.computeIfAbsent does
     * not allow its function to add to the same map, so a compute function here must not itself
     * call cached().
     */
    private <T> T cached(final String key, final Supplier<T> compute) {
        if (readCache == null) {
            return compute.get();
        }

        @SuppressWarnings("unchecked")
        final T value = (T) readCache.computeIfAbsent(key, existing -> compute.get());
        return value;
    }

    /** Branch, upstream, ahead/behind counts and entries from one porcelain v2 status read. */
    private record StatusInfo(String branch, String oid, String upstream, int ahead, int behind, List<StatusEntry> entries) {
    }

    /**
     * One status spawn with --branch yields both the "# branch.*" header records and the file
     * entries; the headers are read here and the same full text goes to StatusParser, which gets
     * the entries from it.
     */
    private StatusInfo statusInfo() {
        return cached("status", () -> {
            // -z ends each record with NUL so paths with newlines survive, --no-renames keeps a
            // moved file as separate delete and add entries, and --untracked-files=all lists each
            // file inside an untracked folder rather than the folder alone.
            final byte[] output = git.run(workTree, "status", "--porcelain=v2", "--branch", "-z", "--untracked-files=all", "--no-renames");
            final String text = new String(output, StandardCharsets.UTF_8);
            String branch = null;
            String oid = null;
            String upstream = null;
            int ahead = 0;
            int behind = 0;
            boolean hasCounts = false;
            for (final String record : text.split("\0")) {
                if (record.startsWith("# ")) {
                    if (record.startsWith("# branch.oid ")) {
                        final String v = record.substring("# branch.oid ".length());
                        // "(initial)" appears on a branch with no commit yet; the null oid is what
                        // hasHead() reads inside a block as an unborn branch.
                        oid = v.equals("(initial)") ? null : v;
                    } else if (record.startsWith("# branch.head ")) {
                        final String v = record.substring("# branch.head ".length());
                        // "(detached)" becomes null, so currentBranch() inside a block returns
                        // empty exactly as the symbolic-ref path does for a detached HEAD.
                        branch = v.equals("(detached)") ? null : v;
                    } else if (record.startsWith("# branch.upstream ")) {
                        upstream = record.substring("# branch.upstream ".length());
                    } else if (record.startsWith("# branch.ab ")) {
                        final String[] ab = record.substring("# branch.ab ".length()).split(" ");
                        // The two values look like "+3" and "-0"; substring(1) drops the sign, so
                        // "# branch.ab +3 -0" gives ahead 3 and behind 0.
                        ahead = Integer.parseInt(ab[0].substring(1));
                        behind = Integer.parseInt(ab[1].substring(1));
                        hasCounts = true;
                    }
                }
            }
            // The upstream is kept only when an ab record was seen, so a branch whose upstream
            // line comes without counts is reported by tracking() inside a block as having no
            // upstream.
            return new StatusInfo(branch, oid, hasCounts ? upstream : null, ahead, behind, StatusParser.parse(text));
        });
    }

    @Override
    public Path workTree() {
        return workTree;
    }

    @Override
    public Optional<String> currentBranch() {
        // Inside a block the branch name comes from the cached status read, saving a spawn.
        if (readCache != null) {
            return Optional.ofNullable(statusInfo().branch());
        }
        // With -q, symbolic-ref exits 1 quietly when HEAD is not a symbolic ref; any other
        // non-zero exit is a real error and is raised by requireSuccess.
        final Result result = local("symbolic-ref", "-q", "HEAD");
        if (result.exitCode() == 1) {
            return Optional.empty(); // detached HEAD
        }
        requireSuccess(result, "Cannot read the current branch");
        final String ref = result.stdoutText().strip();
        // A ref outside refs/heads is returned in full rather than shortened.
        return Optional.of(ref.startsWith(HEADS) ? ref.substring(HEADS.length()) : ref);
    }

    @Override
    public List<BranchInfo> branches() {
        return cached("branches", this::readBranches);
    }

    private List<BranchInfo> readBranches() {
        // Fields are separated by tabs (%09); %(HEAD) prints "*" only for the checked-out branch,
        // which becomes the current flag below.
        final String output = text("for-each-ref", "--format=%(refname)%09%(objectname)%09%(HEAD)", "refs/heads", "refs/remotes");
        final List<BranchInfo> result = new ArrayList<>();
        for (final String line : output.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a branch with an empty %(HEAD) still
            // splits into three fields; the empty string after the final newline splits into one
            // field and is skipped.
            final String[] f = line.split("\t", -1);
            if (f.length < 3) {
                continue;
            }
            final String fullName = f[0];
            final boolean remote = fullName.startsWith(REMOTES);
            if (remote && fullName.endsWith("/HEAD")) {
                continue; // symbolic alias of the default branch
            }
            // For example "refs/remotes/origin/main" becomes "origin/main" and
            // "refs/heads/feature/x" becomes "feature/x".
            final String shortName = fullName.substring((remote ? REMOTES : HEADS).length());
            result.add(new BranchInfo(shortName, fullName, remote, "*".equals(f[2]), f[1]));
        }
        // false sorts before true, so local branches come first, each group ordered by name.
        result.sort(Comparator.comparing(BranchInfo::remote).thenComparing(BranchInfo::name));
        return result;
    }

    @Override
    public List<CommitInfo> log(final int maxCount) {
        // Without a HEAD commit "git log HEAD" would fail, so an unborn branch gives an empty
        // list.
        if (!hasHead()) {
            return List.of(); // unborn branch
        }
        // %x1f and %x1e are the ASCII unit and record separators, characters that do not occur in
        // normal names or subjects; LogParser splits on them into id, parents, author name, email,
        // unix time and subject. The final "--" keeps HEAD from being read as a path.
        final String output = text("log", "-n", Integer.toString(maxCount),
                // Force UTF-8 output regardless of the configured log encoding.
                "--encoding=UTF-8", "--no-show-signature",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e", "HEAD", "--");
        return LogParser.parse(output);
    }

    @Override
    public List<CommitInfo> history(final int maxCount) {
        // Starts from every branch, remote-tracking branch and tag tip so commits not reachable
        // from HEAD are shown too.
        final List<String> args = new ArrayList<>(List.of("log", "-n", Integer.toString(maxCount),
                "--encoding=UTF-8", "--no-show-signature",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e",
                "--branches", "--remotes", "--tags"));
        // HEAD is added only when it exists, since naming it on an unborn branch makes git log
        // fail; it matters when HEAD is detached and no ref points at it.
        if (hasHead()) {
            args.add("HEAD");
        }
        args.add("--");
        // The parsed commits are handed to HistoryOrder.parentsAfterChildren before being
        // returned.
        return io.github.symelix.stemma.git.api.HistoryOrder.parentsAfterChildren(LogParser.parse(text(args.toArray(String[]::new))));
    }

    @Override
    public List<StatusEntry> status() {
        // Inside a block the entries come from the cached status; outside, the same command runs
        // without --branch because no header is needed.
        if (readCache != null) {
            return statusInfo().entries();
        }
        final byte[] output = git.run(workTree, "status", "--porcelain=v2", "-z", "--untracked-files=all", "--no-renames");
        return StatusParser.parse(new String(output, StandardCharsets.UTF_8));
    }

    @Override
    public List<TagInfo> tags() {
        // %(refname:strip=2) drops "refs/tags/", %(*objectname) is the peeled target and is empty
        // for a lightweight tag, and %(contents) is the tag message, which may span lines, hence
        // the 0x1f/0x1e separators instead of newlines.
        final String format = "--format=%(refname:strip=2)%1f%(objecttype)%1f%(objectname)%1f%(*objectname)%1f%(contents)%1e";
        final String output = text("for-each-ref", format, "refs/tags");
        final List<TagInfo> result = new ArrayList<>();
        for (final String record : output.split("\u001e")) {
            if (record.strip().isEmpty()) {
                continue;
            }
            // for-each-ref prints a newline after each format, so every record after the first
            // starts with it; stripLeading removes it before the name field is split off.
            final String[] f = record.stripLeading().split("\u001f", -1);
            if (f.length < 5) {
                continue;
            }
            // Object type "tag" marks an annotated tag, whose commit is the peeled id in f[3]; a
            // lightweight tag points straight at its object, so f[2] is used and the message is
            // empty.
            final boolean annotated = f[1].equals("tag");
            // For an annotated tag, %(objectname) is the tag object, %(*objectname) the commit it points to.
            result.add(new TagInfo(f[0], annotated ? f[3] : f[2], annotated, annotated ? f[4].strip() : ""));
        }
        result.sort(Comparator.comparing(TagInfo::name));
        return result;
    }

    @Override
    public List<StashInfo> stashes() {
        // %gd is the selector ("stash@{0}"), %H the stash commit, %gs the reflog subject used as
        // the message and %ct the committer time in unix seconds.
        final String output = text("stash", "list", "--format=%gd%x1f%H%x1f%gs%x1f%ct%x1e");
        final List<StashInfo> result = new ArrayList<>();
        for (final String record : output.split("\u001e")) {
            if (record.strip().isEmpty()) {
                continue;
            }
            final String[] f = record.stripLeading().split("\u001f", -1);
            final Matcher m = STASH_INDEX.matcher(f[0]);
            if (f.length < 3 || !m.matches()) {
                continue;
            }
            Instant time = Instant.EPOCH; // missing or garbled timestamp
            try {
                if (f.length >= 4) {
                    time = Instant.ofEpochSecond(Long.parseLong(f[3].strip()));
                }
            } catch (final NumberFormatException ignored) {}
            // The index comes from the selector, so entries are numbered as git numbers them,
            // newest stash as 0.
            result.add(new StashInfo(Integer.parseInt(m.group(1)), f[2], f[1], time));
        }
        return result;
    }

    @Override
    public List<RemoteInfo> remotes() {
        // Remote names are read from config keys, e.g. "remote.origin.url" gives "origin"; a
        // remote with no url key is not listed on this path. The TreeSet sorts names the same way
        // the outside path sorts them.
        if (readCache != null) {
            // The remote list and each remote's URL come from the already-loaded config
            // instead of one `git config` spawn per remote.
            final java.util.TreeSet<String> names = new java.util.TreeSet<>();
            allConfig().keySet().forEach(k -> {
                if (k.startsWith("remote.") && k.endsWith(".url")) {
                    names.add(k.substring("remote.".length(), k.length() - ".url".length()));
                }
            });
            return names.stream()
                    .map(n -> new RemoteInfo(n, config("remote." + n + ".url").orElse("")))
                    .toList();
        }
        final List<RemoteInfo> result = new ArrayList<>();
        // Outside a block `git remote` prints one name per line; each URL then costs one config
        // read and becomes "" when unset.
        for (final String name : text("remote").lines()
                .map(String::strip).filter(l -> !l.isEmpty()).sorted().toList()) {
            result.add(new RemoteInfo(name, config("remote." + name + ".url").orElse("")));
        }
        return result;
    }

    @Override
    public Optional<TrackingInfo> tracking() {
        if (readCache != null) {
            final StatusInfo info = statusInfo();
            // Tracking needs a branch, a commit and an upstream with counts; any missing piece
            // gives empty.
            return info.branch() == null || info.oid() == null || info.upstream() == null
                    ? Optional.empty()
                    : Optional.of(new TrackingInfo(info.upstream(), info.ahead(), info.behind()));
        }
        // A detached or unborn HEAD has no tracking information, and the rev-list below would need
        // a HEAD commit.
        if (currentBranch().isEmpty() || !hasHead()) {
            return Optional.empty();
        }
        final Result upstream = local("rev-parse", "--abbrev-ref", "--symbolic-full-name", "@{upstream}");
        if (!upstream.succeeded()) {
            return Optional.empty(); // no upstream configured ("@{u}" errors if none is set)
        }
        // With --left-right --count git prints two numbers: commits only on the left side (HEAD,
        // so ahead) and only on the right (the upstream, so behind); "2\t5" gives ahead 2, behind
        // 5.
        final Result counts = local("rev-list", "--left-right", "--count", "HEAD...@{upstream}");
        if (!counts.succeeded()) {
            return Optional.empty();
        }
        final String[] n = counts.stdoutText().strip().split("\\s+");
        return Optional.of(new TrackingInfo(upstream.stdoutText().strip(), Integer.parseInt(n[0]), Integer.parseInt(n[1])));
    }

    @Override
    public CommitDetails commitDetails(final String commitId) {
        // Resolving first makes an unknown id fail with a GitException before log runs, and the
        // same full id is used for the changed-files diff.
        final String sha = resolveCommit(commitId); // the full id
        // Same fields as log() plus %b, the message body, as a seventh field.
        final String output = text("log", "-n", "1", "--encoding=UTF-8", "--no-show-signature",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1f%b%x1e", sha, "--");
        final LogParser.WithBody parsed = LogParser.parseWithBody(output).stream().findFirst()
                .orElseThrow(() -> new GitException("Cannot read commit " + commitId));
        return new CommitDetails(parsed.info(), parsed.body(), changedFiles(sha, parsed.info()));
    }

    /** The files a commit changed, against its first parent (the empty tree for a root commit). */
    private List<io.github.symelix.stemma.git.api.ChangedFile> changedFiles(final String sha, final CommitInfo info) {
        // The first parent is the base, so a merge commit lists what it brought onto its mainline;
        // a root commit is compared with the empty tree, making every file ADDED.
        final String base = info.parentIds().isEmpty() ? emptyTree() : info.parentIds().get(0);
        // Two diffs over the same range: --name-status gives each file's kind and --numstat its
        // line counts. With -z the name-status output is a flat NUL-separated run of status
        // letter, path, status letter, path.
        final String[] status = text("diff", "--no-renames", "--name-status", "-z", base, sha, "--").split("\0");
        final String[] numstat = text("diff", "--no-renames", "--numstat", "-z", base, sha, "--").split("\0");

        final java.util.Map<String, int[]> counts = new java.util.HashMap<>();
        for (final String record : numstat) {
            // A numstat -z record is "added\tdeleted\tpath"; the limit of 3 keeps tabs inside the
            // path. A binary file shows "-" in both count fields and is stored as -1/-1.
            final String[] f = record.split("\t", 3);
            if (f.length == 3) {
                final boolean binary = f[0].equals("-");
                counts.put(f[2], new int[] {binary ? -1 : Integer.parseInt(f[0]), binary ? -1 : Integer.parseInt(f[1])});
            }
        }

        final List<io.github.symelix.stemma.git.api.ChangedFile> result = new ArrayList<>();
        // Walks the flat list two tokens at a time; the i + 1 bound leaves out the trailing empty
        // token after the last NUL.
        for (int i = 0; i + 1 < status.length; i += 2) {
            final String path = status[i + 1];
            // A path without a numstat record counts as 0 added, 0 deleted.
            final int[] c = counts.getOrDefault(path, new int[] {0, 0});
            // A copy (C) is shown as added; M, T and any other letter become MODIFIED.
            final io.github.symelix.stemma.git.api.ChangedFile.Kind kind = switch (status[i].charAt(0)) {
                case 'A', 'C' -> io.github.symelix.stemma.git.api.ChangedFile.Kind.ADDED;
                case 'D' -> io.github.symelix.stemma.git.api.ChangedFile.Kind.DELETED;
                default -> io.github.symelix.stemma.git.api.ChangedFile.Kind.MODIFIED;
            };
            result.add(new io.github.symelix.stemma.git.api.ChangedFile(path, kind, c[0], c[1]));
        }
        result.sort(Comparator.comparing(io.github.symelix.stemma.git.api.ChangedFile::path));
        return result;
    }

    @Override
    public FileDiff diff(final DiffTarget target, final String path) {
        return diff(target, path, 3);
    }

    @Override
    public FileDiff diff(final DiffTarget target, final String path, final int contextLines) {
        // A commit is diffed against its first parent, or the empty tree for a root commit,
        // matching changedFiles.
        if (target instanceof DiffTarget.OfCommit of) {
            final String sha = resolveCommit(of.commitId());
            // Only the parent list of the commit is needed.
            final CommitInfo info = LogParser.parse(text("log", "-n", "1", "--encoding=UTF-8",
                    "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e", sha, "--")).get(0);
            final String base = info.parentIds().isEmpty() ? emptyTree() : info.parentIds().get(0);
            return parseDiff(path, diffCommand(contextLines, path, base, sha));
        }
        if (target instanceof DiffTarget.Staged) {
            // --cached compares the index with HEAD.
            return parseDiff(path, diffCommand(contextLines, path, "--cached"));
        }
        if (target instanceof DiffTarget.Unstaged) {
            // With no revision, git diff compares the working tree with the index.
            final FileDiff unstaged = parseDiff(path, diffCommand(contextLines, path));
            // Unstaged on an untracked file yields an empty patch: fall back to the
            // synthesized all-added diff, as Any does.
            if (unstaged.hunks().isEmpty() && !unstaged.binary()) {
                return untrackedDiff(path).orElse(unstaged);
            }
            return unstaged;
        }
        // Any: the working tree against HEAD, which includes staged and unstaged changes in one
        // patch.
        final String against = hasHead() ? "HEAD" : null;
        final FileDiff diff = against != null ? parseDiff(path, diffCommand(contextLines, path, against))
                // Unborn branch: no commit yet, so the staged content is the whole diff.
                : parseDiff(path, diffCommand(contextLines, path, "--cached"));
        // Any = staged + unstaged combined; a pure untracked file has nothing staged.
        if (diff.hunks().isEmpty() && !diff.binary()) {
            return untrackedDiff(path).orElse(diff);
        }
        return diff;
    }

    /**
     * LITERAL is a top-level git option, so it must come before "diff". --no-ext-diff and
     * --no-textconv keep the output a plain patch that UnifiedDiffs can read, a negative context
     * is clamped to 0, and the path follows "--" so it is never taken as a revision.
     */
    private String diffCommand(final int contextLines, final String path, final String... revisions) {
        final List<String> args = new ArrayList<>(List.of(LITERAL, "diff",
                "--no-color", "--no-ext-diff", "--no-textconv", "--no-renames",
                "-U" + Math.max(0, contextLines)));
        args.addAll(List.of(revisions));
        args.addAll(List.of("--", path));
        return text(args.toArray(String[]::new));
    }

    /**
     * A binary file is recognised by git's "Binary files ... differ" line or a binary patch header
     * and returned with no hunk text; otherwise the hunk text comes from UnifiedDiffs.hunksOnly.
     */
    private static FileDiff parseDiff(final String path, final String output) {
        final boolean binary = output.lines().anyMatch(
                l -> l.startsWith("Binary files ") || l.startsWith("GIT binary patch"));
        return binary ? new FileDiff(path, true, "") : new FileDiff(path, false, UnifiedDiffs.hunksOnly(output));
    }

    /** An all-added diff for a file git does not know yet, or empty when there is none. */
    private Optional<FileDiff> untrackedDiff(final String path) {
        // --error-unmatch makes ls-files fail when no tracked file matches, so success means git
        // already tracks the path.
        if (local(LITERAL, "ls-files", "--error-unmatch", "--", path).succeeded()) {
            return Optional.empty(); // tracked file without diff: genuinely unchanged
        }
        // safeResolve throws for a path outside the work tree before the file is read.
        final Path file = safeResolve(path);
        if (!Files.isRegularFile(file)) {
            return Optional.empty(); // deleted or not a regular file
        }
        try {
            final byte[] content = Files.readAllBytes(file);
            if (UnifiedDiffs.looksBinary(content)) {
                return Optional.of(new FileDiff(path, true, ""));
            }
            final String textContent = new String(content, StandardCharsets.UTF_8);
            // The -1 limit keeps trailing empty strings: "a\nb\n" splits into "a", "b", "" and,
            // after the removal below, gives two added lines.
            final List<String> lines = new ArrayList<>(List.of(textContent.split("\n", -1)));
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                lines.remove(lines.size() - 1); // a trailing newline is not an extra empty line
            }
            return Optional.of(new FileDiff(path, false, UnifiedDiffs.allAdded(lines)));
        } catch (IOException e) {
            throw new GitException("Cannot read " + path + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean mergeInProgress() {
        // git writes MERGE_HEAD into the git dir when a merge stops before its commit and removes
        // it when the merge is committed or aborted.
        return Files.isRegularFile(gitDir().resolve("MERGE_HEAD"));
    }

    @Override
    public Optional<String> config(final String key) {
        // Public keys must match CONFIG_KEY; readConfig skips this check for keys the class builds
        // itself.
        requireConfigKey(key);
        return readConfig(key);
    }

    /** Reads a key without the CONFIG_KEY check, so branch.NAME.remote works for any valid branch name. */
    private Optional<String> readConfig(final String key) {
        // git config --list prints section and variable names in lower case, so the lookup key is
        // normalised the same way first.
        if (readCache != null) {
            // Answered from the snapshot of `git config --list` taken on first read.
            return Optional.ofNullable(allConfig().get(normalizeConfigKey(key)));
        }
        // config --get exits 1 when the key is unset; other failures are raised.
        final Result result = local("config", "--get", key);
        if (result.exitCode() == 1) {
            return Optional.empty(); // key not set
        }
        requireSuccess(result, "Cannot read the git configuration");
        // Only the one line break git prints at the end is removed; line breaks inside the value
        // stay.
        return Optional.of(result.stdoutText().replaceAll("\\R$", ""));
    }

    /** The whole configuration in one `git config --list -z` spawn (lazily, once per block). */
    private Map<String, String> allConfig() {
        return cached("config", () -> {
            // With -z each entry is "key", a newline, then the value, terminated by NUL, so values
            // containing newlines are read whole.
            final String output = new String(git.run(workTree, "config", "--list", "-z"), StandardCharsets.UTF_8);
            final Map<String, String> map = new HashMap<>();
            for (final String entry : output.split("\0")) {
                // "key\nvalue"; a key without a value maps to "".
                final int newline = entry.indexOf('\n');
                // An entry without a newline is a key set with no value and is stored as "".
                if (newline > 0) {
                    map.put(entry.substring(0, newline), entry.substring(newline + 1));
                } else if (!entry.isEmpty()) {
                    map.put(entry, "");
                }
            }
            return map;
        });
    }

    /**
     * Git folds the section and variable names (but not subsection names, which stay
     * case-sensitive) to lower case: "user.Name" and "browser.Firefox.path" name the same
     * entry as their lower-case forms.
     */
    private static String normalizeConfigKey(final String key) {
        // Needs at least one dot; CONFIG_KEY and the "branch.NAME.remote" keys ensure that.
        // Example "Browser.Firefox.Path": first is 7, last is 15, giving "browser" + ".Firefox." +
        // "path" = "browser.Firefox.path"; "User.Name" has first equal to last and gives
        // "user.name".
        final int first = key.indexOf('.');
        final int last = key.lastIndexOf('.');
        final String section = key.substring(0, first).toLowerCase(java.util.Locale.ROOT);
        final String name = key.substring(last + 1).toLowerCase(java.util.Locale.ROOT);
        return first == last ? section + "." + name : section + key.substring(first, last + 1) + name;
    }

    @Override
    public void stage(final Collection<String> paths) {
        if (paths.isEmpty()) {
            return; // no pathspecs would make "git add" treat this as add-everything
        }
        // -A makes add record modifications, new files and deletions of the listed paths; the
        // paths arrive on stdin, each checked by withPaths.
        requireSuccess(withPaths(paths, LITERAL, "add", "-A", PATHS_FROM_STDIN, NUL_SEPARATED), "Cannot stage");
    }

    @Override
    public void untrack(final Collection<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        // --cached keeps the files on disk, -r descends into folders and -f skips git's refusal to
        // untrack files whose index and work tree differ.
        requireSuccess(withPaths(paths, LITERAL, "rm", "--cached", "-r", "-q", "-f",
                PATHS_FROM_STDIN, NUL_SEPARATED), "Cannot stop tracking");
    }

    @Override
    public void unstage(final Collection<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        // With a HEAD, reset copies the HEAD version of each path back into the index and leaves
        // the working tree alone.
        final Result result = hasHead()
                ? withPaths(paths, LITERAL, "reset", "-q", PATHS_FROM_STDIN, NUL_SEPARATED)
                // Unborn branch: "git reset" errors, staged files are removed from the index instead.
                : withPaths(paths, LITERAL, "rm", "--cached", "-r", "-q", "-f", PATHS_FROM_STDIN, NUL_SEPARATED);
        requireSuccess(result, "Cannot unstage");
    }

    @Override
    public String commit(final String message, final boolean amend) {
        if (message == null || message.isBlank()) {
            throw new GitException("The commit message is empty");
        }
        // An amend and the commit that concludes a merge may have no new staged entry, so the
        // "nothing staged" check applies only to a plain commit.
        if (!amend && !mergeInProgress() && status().stream().noneMatch(StatusEntry::staged)) {
            throw new GitException("Nothing to commit: no changes are staged");
        }
        return runCommit(message, amend, false);
    }

    @Override
    public String commitEmpty(final String message) {
        if (message == null || message.isBlank()) {
            throw new GitException("The commit message is empty");
        }
        return runCommit(message, false, true);
    }

    /** The message travels through stdin (-F -) so no quoting is needed. */
    private String runCommit(final String message, final boolean amend, final boolean allowEmpty) {
        // The message is read from stdin via "-F -", so any characters pass without quoting. The
        // new HEAD id is returned after a successful commit.
        final List<String> args = new ArrayList<>(List.of("commit", "-F", "-"));
        if (amend) {
            args.add("--amend");
        }
        if (allowEmpty) {
            args.add("--allow-empty");
        }
        final Result result = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                message.getBytes(StandardCharsets.UTF_8), args.toArray(String[]::new));
        if (!result.succeeded()) {
            final String all = result.stderr() + result.stdoutText();
            // git's messages for a missing identity are matched to give one clear instruction
            // instead of the raw output.
            if (all.contains("Author identity unknown") || all.contains("unable to auto-detect")) {
                throw new GitException(
                        "Author identity unknown: set user.name and user.email in your Git configuration");
            }
            throw new GitException(failure("Commit failed", result));
        }
        return text("rev-parse", "HEAD").strip();
    }

    @Override
    public void discard(final Collection<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        // One path can have both a staged and an unstaged entry, so entries are grouped per path
        // and the path is classified from all of them.
        final Map<String, List<StatusEntry>> byPath = status().stream()
                .collect(Collectors.groupingBy(StatusEntry::path));
        final List<String> untracked = new ArrayList<>();
        final List<String> added = new ArrayList<>();
        final List<String> tracked = new ArrayList<>();
        for (final String path : paths) {
            // Validation happens before the status lookup, so a path outside the work tree throws
            // even when it has no changes.
            safeResolve(path); // validates the path: throws GitException for paths outside the work tree
            final List<StatusEntry> entries = byPath.getOrDefault(path, List.of());
            if (entries.isEmpty()) {
                continue; // no longer changed
            }
            if (entries.stream().allMatch(e -> e.kind() == StatusEntry.Kind.UNTRACKED)) {
                untracked.add(path);
            } else if (entries.stream().anyMatch(e -> e.kind() == StatusEntry.Kind.ADDED && e.staged())) {
                // A staged new file: "restore --worktree" would bring the staged blob back,
                // so it has to leave both the index and the working tree.
                added.add(path);
            } else {
                // Everything else (modified, deleted, or staged changes to a tracked file) is
                // restored from HEAD into both index and working tree, so staged parts are
                // discarded too.
                tracked.add(path);
            }
        }
        if (!tracked.isEmpty()) {
            // --source=HEAD with both --staged and --worktree resets the two places in one
            // command.
            requireSuccess(withPaths(tracked, LITERAL, "restore", "--source=HEAD", "--staged",
                    "--worktree", PATHS_FROM_STDIN, NUL_SEPARATED), "Cannot discard changes");
        }
        if (!added.isEmpty()) {
            requireSuccess(withPaths(added, LITERAL, "rm", "-f", "-q",
                    PATHS_FROM_STDIN, NUL_SEPARATED), "Cannot discard changes");
            // git rm -f has usually removed the file already; deleteIfExists tolerates that, and
            // the walk then removes folders it left empty.
            added.forEach(this::deleteAndPruneEmptyParents);
        }
        // Untracked files are unknown to git, so they are deleted directly from disk.
        untracked.forEach(this::deleteAndPruneEmptyParents);
    }

    @Override
    public List<String> watchableDirectories() {
        // Breadth first, one level at a time, so each level costs one check-ignore spawn and the
        // children of an ignored folder are never listed. The root "" is always first in the
        // result, and the final sort orders parents before their children.
        final List<String> directories = new ArrayList<>();
        directories.add("");
        List<String> level = childDirectories(""); // "" = the work tree root
        while (!level.isEmpty()) {
            final Set<String> ignored = ignoredAmong(level);
            final List<String> next = new ArrayList<>();
            for (final String directory : level) {
                if (ignored.contains(directory)) {
                    continue; // nothing under an ignored directory may be watched
                }
                directories.add(directory);
                next.addAll(childDirectories(directory));
            }
            level = next;
        }
        Collections.sort(directories);
        return directories;
    }

    /** The plain (non-symlink) child directories of a work-tree path; "" = the root itself. */
    private List<String> childDirectories(final String directory) {
        final List<String> children = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(
                directory.isEmpty() ? workTree : workTree.resolve(directory))) {
            for (final Path entry : entries) {
                final String name = entry.getFileName().toString();
                if (name.equals(".git") || Files.isSymbolicLink(entry)
                        || !Files.isDirectory(entry) || Files.exists(entry.resolve(".git"))) {
                    continue; // not a plain folder: the git dir, a link, a file, or another work tree
                }
                children.add(directory.isEmpty() ? name : directory + "/" + name);
            }
        } catch (IOException e) {
            // unreadable or vanished meanwhile: it simply cannot be watched
        }
        return children;
    }

    /** Which of the given directories (without trailing slash) are ignored; one check-ignore spawn for all. */
    private Set<String> ignoredAmong(final List<String> directories) {
        // A trailing "/" makes check-ignore treat each path as a directory, so directory-only
        // rules such as "build/" match; "build" is sent as "build/". The list is NUL-separated to
        // match -z.
        final String joined = directories.stream().map(d -> d + "/").collect(Collectors.joining("\0")) + "\0";
        final Result result = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                joined.getBytes(StandardCharsets.UTF_8), "check-ignore", "--stdin", "-z");
        // check-ignore exits 1 when nothing is ignored; any other failure must surface
        // instead of silently watching ignored folders.
        if (result.exitCode() != 0 && result.exitCode() != 1) {
            throw new GitException(failure("Cannot read the ignore rules", result));
        }
        final Set<String> ignored = new HashSet<>();
        for (final String path : result.stdoutText().split("\0")) {
            // check-ignore echoes the paths it matched as sent, so "build/" comes back and is
            // stored as "build".
            if (path.endsWith("/")) { // the directory itself, not a child it contains
                ignored.add(path.substring(0, path.length() - 1));
            }
        }
        return ignored;
    }

    @Override
    public void reset(final String target, final io.github.symelix.stemma.git.api.ResetMode mode) {
        // A blank target or one starting with "-" could be read as an option by reset, so it is
        // refused first.
        if (target == null || target.isBlank() || target.startsWith("-")) {
            throw new GitException("Cannot reset: " + target + " is not a commit");
        }
        // Resolve to a full id and separate revision from paths: "git reset" would otherwise
        // leave a ref ambiguous with a file name in place and reset that file instead.
        final Result found = local("rev-parse", "--verify", "-q", target + "^{commit}");
        if (!found.succeeded()) {
            throw new GitException("Cannot reset: " + target + " is not a commit");
        }
        final var option = switch (mode) {
            case SOFT -> "--soft";
            case MIXED -> "--mixed";
            case HARD -> "--hard";
        };
        // The full id followed by "--" leaves no room for git to read anything after it as a path.
        requireSuccess(local("reset", "-q", option, found.stdoutText().strip(), "--"), "Cannot reset");
    }

    /**
     * Formats an instant in UTC as year, month, day, a hyphen, hours, minutes, seconds, a hyphen
     * and milliseconds, all zero-padded, so backup names sort by time as plain text.
     */
    private static final java.time.format.DateTimeFormatter BACKUP_TIME = java.time.format.DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss-SSS").withZone(java.time.ZoneOffset.UTC);

    /** Resolved once: it cannot move while this repository handle exists. */
    private volatile Path gitDirectory;

    /**
     * The kind becomes a ref path component, so only lower-case letters, digits and hyphens are
     * allowed, starting with a letter: "pre-rebase" passes, "A", "-x" and "a/b" do not.
     */
    private static void checkBackupKind(final String kind) {
        if (kind == null || !kind.matches("[a-z][a-z0-9-]*")) {
            throw new GitException("Invalid kind of backup: " + kind);
        }
    }

    @Override
    public io.github.symelix.stemma.git.api.BackupInfo createBackup(final String kind, final String message) {
        checkBackupKind(kind);
        // The backup commit needs HEAD as its parent, so an unborn branch cannot be backed up.
        final Result head = local("rev-parse", "--verify", "-q", "HEAD^{commit}");
        if (!head.succeeded()) {
            throw new GitException("Cannot make a backup: the repository has no commit yet");
        }
        // The snapshot goes through a throw-away index so the user's staging is untouched.
        final Path index = gitDir().resolve("stemma-backup-index-" + System.nanoTime());
        // GIT_INDEX_FILE points every command of the scratch runner at that file instead of the
        // real index.
        final GitProcessRunner scratch = git.with(Map.of("GIT_INDEX_FILE", index.toString()), List.of());
        try {
            // The scratch index starts as a copy of the real one, so "add -A ." builds it from the
            // whole working tree: tracked files as they are on disk, even where an ignore rule
            // matches them, plus untracked files that are not ignored.
            if (Files.exists(gitDir().resolve("index"))) {
                Files.copy(gitDir().resolve("index"), index);
            }
            // "-A -- ." run from the work tree root takes in every path of the work tree.
            requireSuccess(scratch.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT, "add", "-A", "--", "."),
                    "Cannot make a backup");
            // write-tree stores the scratch index as a tree and prints the tree id.
            final String tree = new String(scratch.run(workTree, "write-tree"), StandardCharsets.UTF_8).strip();
            final String text = (message != null && !message.isBlank() ? message.strip() : "Stemma backup") + "\n";
            final Result made = scratch.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                    text.getBytes(StandardCharsets.UTF_8),
                    "commit-tree", tree, "-p", head.stdoutText().strip(), "-F", "-");
            if (!made.succeeded()) {
                final String all = made.stderr() + made.stdoutText();
                if (all.contains("Author identity unknown") || all.contains("unable to auto-detect")) {
                    throw new GitException("Author identity unknown: set user.name and user.email in your Git configuration");
                }
                throw new GitException(failure("Cannot make a backup", made));
            }
            final String commit = made.stdoutText().strip();
            String ref = BACKUP_NAMESPACE + kind + "/" + BACKUP_TIME.format(Instant.now());
            // When the name is taken the time is read again and a counter appended: a second
            // backup in the same millisecond gets "-2", a third "-3", and so on until the name is
            // free.
            for (int n = 2; local("rev-parse", "--verify", "-q", ref).succeeded(); n++) {
                ref = BACKUP_NAMESPACE + kind + "/" + BACKUP_TIME.format(Instant.now()) + "-" + n; // same ms: never overwrite
            }
            // An empty old value tells update-ref that the ref must not exist yet, so a ref
            // created between the check and this call makes the update fail instead of being
            // overwritten; -m sets the reflog message.
            requireSuccess(local("update-ref", "-m", "backup: " + kind, ref, commit, ""),
                    "Cannot save the backup as " + ref);
            final String backupRef = ref;
            // The new backup is read back through backups(kind) so the caller gets the same record
            // a listing would show.
            return backups(kind).stream().filter(b -> b.ref().equals(backupRef)).findFirst()
                    .orElseThrow(() -> new GitException("The backup " + backupRef + " was not saved"));
        } catch (final IOException e) {
            throw new GitException("Cannot make a backup: " + e.getMessage(), e);
        } finally {
            try {
                // The scratch index is removed whether the backup succeeded or failed.
                Files.deleteIfExists(index);
            } catch (IOException ignored) {
                // a left-over file in the git dir is harmless
            }
        }
    }

    @Override
    public List<io.github.symelix.stemma.git.api.BackupInfo> backups(final String kind) {
        checkBackupKind(kind);
        // With several --sort keys git makes the last one primary, so backups come newest
        // committer date first, ties broken by ref name descending.
        final String output = text("for-each-ref", "--sort=-refname", "--sort=-committerdate",
                "--format=%(refname)%09%(objectname)%09%(parent)%09%(committerdate:unix)%09%(subject)",
                BACKUP_NAMESPACE + kind + "/");
        final List<io.github.symelix.stemma.git.api.BackupInfo> found = new ArrayList<>();
        for (final String line : output.split("\n")) {
            final String[] parts = line.split("\t", 5);
            if (parts.length < 5) {
                continue;
            }
            // %(parent) lists all parents separated by spaces; the first one is the HEAD the
            // backup was made on, and it is empty for a commit without parents.
            final String parent = parts[2].isBlank() ? "" : parts[2].split(" ")[0];
            found.add(new io.github.symelix.stemma.git.api.BackupInfo(parts[0], parts[1], parent,
                    Instant.ofEpochSecond(Long.parseLong(parts[3].strip())), parts[4]));
        }
        return found;
    }

    @Override
    public void deleteBackup(final String ref) {
        // Only refs in the backup namespace may be deleted, and names with ".." or a space are
        // refused before update-ref sees them.
        if (ref == null || !ref.startsWith(BACKUP_NAMESPACE) || ref.contains("..") || ref.contains(" ")) {
            throw new GitException("Not a backup: " + ref);
        }
        requireSuccess(local("update-ref", "-d", ref), "Cannot delete the backup");
    }

    @Override
    public void stashPush(final String message, final StashOptions options) {
        final boolean includeUntracked = options.includeUntracked();
        final Set<String> chosen = new HashSet<>(options.paths());
        // Checked before running git so "nothing to stash" gives a clear error: with only
        // untracked changes and includeUntracked false, or with chosen paths that have no changes,
        // nothing matches.
        if (status().stream().noneMatch(e -> (includeUntracked || e.kind() != StatusEntry.Kind.UNTRACKED)
                && (chosen.isEmpty() || chosen.contains(e.path())))) {
            throw new GitException("No local changes to stash");
        }
        final List<String> args = new ArrayList<>(List.of("stash", "push"));
        if (includeUntracked) {
            args.add("--include-untracked");
        }
        if (options.keepIndex()) {
            args.add("--keep-index");
        }
        if (message != null && !message.isBlank()) {
            args.addAll(List.of("-m", message));
        }
        if (!options.paths().isEmpty()) {
            // :(literal) keeps files with glob characters in their names untouched.
            args.add("--");
            for (final String p : options.paths()) {
                safeResolve(p);
                // The ":(literal)" magic is attached to each path here, since the stash command
                // line is built without the global LITERAL option.
                args.add(":(literal)" + p);
            }
        }
        requireSuccess(local(args.toArray(String[]::new)), "Cannot stash");
    }

    @Override
    public void stashApply(final int index) {
        // apply keeps the stash, unlike pop: a conflict can then never lose the stash.
        final Result result = local("stash", "apply", "stash@{" + index + "}");
        if (!result.succeeded()) {
            throw new GitException(failure("Cannot apply the stash (it stays on the stash)", result));
        }
    }

    @Override
    public void stashBranch(final int index, final String branch) {
        requireValidBranchName(branch);
        // git stash branch would fail on an existing name; checking first gives a clear message.
        if (refExists(HEADS + branch)) {
            throw new GitException("Branch already exists: " + branch);
        }
        // stash branch creates the branch at the commit the stash was made on, checks it out and
        // applies the stash there.
        final Result result = local("stash", "branch", branch, "stash@{" + index + "}");
        if (!result.succeeded()) {
            throw new GitException(failure("Cannot make the branch " + branch + " from the stash "
                    + "(a stash that could not be applied stays)", result));
        }
    }


    @Override
    public io.github.symelix.stemma.git.api.StashDetails stashDetails(final int index) {
        // The stash commit is looked up by index in the current stash list; an index not in the
        // list throws.
        final String commit = stashes().stream().filter(s -> s.index() == index).map(StashInfo::commitId)
                .findFirst().orElseThrow(() -> new GitException("There is no stash " + index));
        // The third parent holds the untracked files of a stash that includes them.
        final Result third = local("rev-parse", "--verify", "-q", commit + "^3");
        final String untracked = third.succeeded() ? third.stdoutText().strip() : "";
        // The stash's tracked files are the changes of its commit against its first parent, the
        // HEAD at stash time; the untracked-files commit goes through commitDetails the same way,
        // so with no parent it is compared with the empty tree.
        return new io.github.symelix.stemma.git.api.StashDetails(commit, untracked,
                commitDetails(commit).files(),
                untracked.isEmpty() ? List.of() : commitDetails(untracked).files());
    }

    @Override
    public void stashPop(final int index) {
        // pop removes the stash only after it applied cleanly, so on a failure it is still on the
        // list.
        final Result result = local("stash", "pop", "stash@{" + index + "}");
        if (!result.succeeded()) {
            throw new GitException(failure("Cannot apply the stash (it stays on the stash)", result));
        }
    }

    @Override
    public void stashDrop(final int index) {
        // drop deletes the stash entry without applying it.
        requireSuccess(local("stash", "drop", "stash@{" + index + "}"), "Cannot drop the stash");
    }

    @Override
    public void checkout(final String branch) {
        // Only local branches are accepted, so a tag or commit id given here fails with "Unknown
        // branch" instead of detaching HEAD.
        if (!refExists(HEADS + branch)) {
            throw new GitException("Unknown branch: " + branch);
        }
        // "--" keeps the name from being read as a pathspec if a file of the same name exists.
        final Result result = local("checkout", branch, "--");
        if (!result.succeeded()) {
            throw new GitException(failure("Cannot switch to " + branch, result));
        }
    }
    @Override
    public String checkoutRemoteBranch(final String remote, final String branch) {
        // An existing local branch of that name is simply checked out; its upstream is not
        // changed.
        if (refExists(HEADS + branch)) {
            checkout(branch);
            return branch;
        }
        if (!refExists(REMOTES + remote + "/" + branch)) {
            throw new GitException("Unknown remote branch: " + remote + "/" + branch);
        }
        // -b creates the local branch at the remote branch and --track records that branch as its
        // upstream.
        final Result result = local("checkout", "-b", branch, "--track", remote + "/" + branch, "--");
        if (!result.succeeded()) {
            throw new GitException(failure("Cannot check out " + remote + "/" + branch, result));
        }
        return branch;
    }

    @Override
    public void createBranch(final String name, final String startPoint, final boolean checkout) {
        requireValidBranchName(name);
        if (refExists(HEADS + name)) {
            throw new GitException("Branch already exists: " + name);
        }
        final List<String> args = new ArrayList<>(List.of("branch", name));
        if (startPoint != null) {
            // The start point is resolved to a full commit id; without one the branch starts at
            // HEAD.
            args.add(resolveCommit(startPoint));
        }
        requireSuccess(local(args.toArray(String[]::new)), "Cannot create branch " + name);
        if (checkout) {
            checkout(name);
        }
    }


    @Override
    public void renameBranch(final String oldName, final String newName) {
        requireValidBranchName(newName);
        if (!refExists(HEADS + oldName)) {
            throw new GitException("Unknown branch: " + oldName);
        }
        if (refExists(HEADS + newName)) {
            throw new GitException("Branch already exists: " + newName);
        }
        // Renaming the current branch is exactly "git branch -m old new": git updates HEAD's
        // symref by itself.
        requireSuccess(local("branch", "-m", "--", oldName, newName), "Cannot rename branch " + oldName);
    }

    @Override
    public void deleteRemoteBranch(final String remote, final String branch) {
        requireRemoteName(remote);
        // The full refs/heads/ name on --delete makes sure a remote tag of the same name is left
        // alone.
        network("Cannot delete branch " + branch + " on " + remote,
                remote, "push", remote, "--delete", HEADS + branch);
    }

    @Override
    public void deleteBranch(final String name, final boolean force) {
        if (!refExists(HEADS + name)) {
            throw new GitException("Unknown branch: " + name);
        }
        // git refuses to delete the checked-out branch; checking first gives a message that says
        // what to do.
        if (currentBranch().filter(name::equals).isPresent()) {
            throw new GitException("Cannot delete the current branch " + name + ": switch to another branch first");
        }
        // -d refuses a branch whose commits are not merged; -D deletes it anyway.
        final Result result = local("branch", force ? "-D" : "-d", "--", name);
        if (!result.succeeded()) {
            if ((result.stderr() + result.stdoutText()).contains("not fully merged")) {
                throw new GitException("Branch " + name + " is not fully merged. Delete it anyway only"
                        + " if you are sure its commits are not needed.");
            }
            throw new GitException(failure("Cannot delete branch " + name, result));
        }
    }

    @Override
    public MergeResult merge(final String branch, final MergeMode mode, final String message) {
        if (mode == MergeMode.SQUASH) {
            return squashMerge(branch, message);
        }
        // The target is resolved to a commit id so the new HEAD can be compared with it below to
        // spot a fast-forward.
        final String target = resolveCommitOrFail(branch, "Unknown branch: " + branch);
        // An unborn branch gives "", so any HEAD after the merge counts as a change.
        final String before = hasHead() ? text("rev-parse", "HEAD").strip() : "";
        final List<String> args = new ArrayList<>(List.of("merge", "--no-edit",
                mode == MergeMode.NO_FAST_FORWARD ? "--no-ff" : "--ff"));
        if (message != null && !message.isBlank()) {
            args.addAll(List.of("-m", message));
        }
        args.add(branch); // still the user's name: git uses it in the default message
        final Result result = local(args.toArray(String[]::new));
        if (!result.succeeded()) {
            if (mergeInProgress()) {
                // The only failure that leaves a merge behind are conflicts.
                final List<String> conflicts = status().stream()
                        .filter(e -> e.kind() == StatusEntry.Kind.CONFLICTED).map(StatusEntry::path)
                        .distinct().sorted().toList();
                return new MergeResult(MergeResult.Status.CONFLICTING, conflicts);
            }
            throw new GitException(failure("Cannot merge " + branch, result));
        }
        final String after = text("rev-parse", "HEAD").strip();
        // Same HEAD means nothing was merged; HEAD equal to the target means a fast-forward;
        // anything else is a new merge commit.
        if (after.equals(before)) {
            return MergeResult.of(MergeResult.Status.ALREADY_UP_TO_DATE);
        }
        return MergeResult.of(after.equals(target) ? MergeResult.Status.FAST_FORWARD : MergeResult.Status.MERGED);
    }

    /**
     * Squash-merges {@code branch} into the current branch and records it as one commit.
     * A squash merge commits nothing by itself, so it is committed here in the same step.
     * On a conflict or a failure the branch is reset to where it was.
     */
    private MergeResult squashMerge(final String branch, final String message) {
        if (mergeInProgress()) {
            throw new GitException("A merge is in progress: finish or abort it first");
        }
        // Untracked files are allowed; any other change would be caught in the hard resets this
        // method uses to undo itself.
        if (status().stream().anyMatch(e -> e.kind() != StatusEntry.Kind.UNTRACKED)) {
            throw new GitException("There are uncommitted changes: commit or stash them before a squash merge");
        }
        resolveCommitOrFail(branch, "Unknown branch: " + branch);
        if (!hasHead()) {
            throw new GitException("Cannot squash-merge into a branch without commits");
        }

        final String before = text("rev-parse", "HEAD").strip();
        // Subjects of the commits being brought in, oldest first, read before the merge for the
        // default message.
        final List<String> summaries = text("log", "--reverse", "--format=%s", "HEAD.." + branch, "--").lines().toList();
        // A squash merge updates index and working tree but makes no commit and leaves no
        // MERGE_HEAD.
        final Result result = local("merge", "--squash", "--no-edit", branch);
        if (!result.succeeded()) {
            final List<String> conflicts = status().stream()
                    .filter(e -> e.kind() == StatusEntry.Kind.CONFLICTED).map(StatusEntry::path)
                    .distinct().sorted().toList();
            // The hard reset to the recorded commit removes the half-done squash, so a conflict
            // leaves the branch as it was, with the conflicting paths reported.
            local("reset", "--hard", before); // nothing is in progress afterwards
            if (conflicts.isEmpty()) {
                throw new GitException(failure("Cannot squash-merge " + branch, result));
            }
            return new MergeResult(MergeResult.Status.CONFLICTING, conflicts);
        }
        // Nothing staged means the branch already contains all of the other branch's changes.
        if (status().stream().noneMatch(StatusEntry::staged)) {
            local("reset", "--hard", before); // nothing staged: the branch already has everything
            return MergeResult.of(MergeResult.Status.ALREADY_UP_TO_DATE);
        }
        // An explicit message wins; otherwise SquashMessages builds one from the branch name and
        // the collected subjects.
        final String text = message != null && !message.isBlank() ? message : SquashMessages.forMerge(branch, summaries);
        try {
            commit(text, false);
        } catch (final GitException e) {
            local("reset", "--hard", before); // the squashed content must not linger as staged changes
            throw e;
        }
        return MergeResult.of(MergeResult.Status.MERGED);
    }

    @Override
    public Optional<String> rootCommitId() {
        if (!hasHead()) {
            return Optional.empty();
        }
        // A history can have several root commits, for example after merging unrelated histories;
        // sorting the ids and taking the first gives a stable answer.
        return text("rev-list", "--max-parents=0", "HEAD", "--").lines()
                .map(String::strip).filter(l -> !l.isEmpty()).sorted().findFirst();
    }

    /** Resolved once: it cannot move while this repository handle exists. */
    private Path gitDir() {
        // The field is read once into a local so a concurrent write between the check and the
        // return cannot be seen half-way.
        Path dir = gitDirectory;
        if (dir == null) {
            // --absolute-git-dir gives an absolute path, so resolving files against it does not
            // depend on the process directory.
            dir = Path.of(text("rev-parse", "--absolute-git-dir").strip());
            gitDirectory = dir;
        }
        return dir;
    }

    @Override
    public boolean rebaseInProgress() {
        final Path dir = gitDir();
        // rebase-merge is used by the merge backend and interactive rebases, rebase-apply by the
        // apply backend; either directory means a rebase is stopped.
        return Files.isDirectory(dir.resolve("rebase-merge")) || Files.isDirectory(dir.resolve("rebase-apply"));
    }

    @Override
    public List<CommitInfo> commitsAhead(final String upstream) {
        // The upstream is resolved even on an unborn branch, so an unknown name throws instead of
        // returning an empty list.
        final String base = resolveCommitOrFail(upstream, "Unknown branch or commit: " + upstream);
        if (!hasHead()) {
            return List.of();
        }
        // base..HEAD selects commits reachable from HEAD but not from the base, --reverse lists
        // them oldest first and --no-merges leaves merge commits out.
        final String output = text("log", "--reverse", "--no-merges", "--encoding=UTF-8", "--no-show-signature",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e", base + "..HEAD", "--");
        return LogParser.parse(output);
    }

    @Override
    public List<io.github.symelix.stemma.git.api.CommitStat> commitStats(final int maxCount) {
        if (!hasHead()) {
            return List.of();
        }
        // --numstat adds per-file "added deleted path" lines after each record, which
        // LogParser.parseStats reads together with the commit fields.
        final String output = text("log", "-n", Integer.toString(maxCount),
                "--encoding=UTF-8", "--no-show-signature", "--no-renames", "--numstat",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e",
                "HEAD", "--");
        return LogParser.parseStats(output);
    }

    @Override
    public List<CommitInfo> commitsBetween(final String base, final String tip) {
        final String b = resolveCommitOrFail(base, "Unknown branch or commit: " + base);
        final String t = resolveCommitOrFail(tip, "Unknown branch or commit: " + tip);
        // Same range rules as commitsAhead, but between two given revisions.
        final String output = text("log", "--reverse", "--no-merges", "--encoding=UTF-8", "--no-show-signature",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e", b + ".." + t, "--");
        return LogParser.parse(output);
    }

    /**
     * All checks run before git is called, so a rejected rebase never leaves a stopped rebase
     * behind.
     */
    private void requireRebasable(final String onto) {
        if (rebaseInProgress()) {
            throw new GitException("A rebase is already in progress: continue it or abort it first");
        }
        if (mergeInProgress()) {
            throw new GitException("A merge is in progress: finish or abort it first");
        }
        if (currentBranch().isEmpty()) {
            throw new GitException("HEAD is detached: check out a branch before rebasing");
        }
        if (status().stream().anyMatch(e -> e.kind() != StatusEntry.Kind.UNTRACKED)) {
            throw new GitException("There are uncommitted changes: commit or stash them before rebasing");
        }
        resolveCommitOrFail(onto, "Unknown branch or commit: " + onto);
    }

    @Override
    public RebaseResult rebase(final String onto) {
        requireRebasable(onto);
        final String target = resolveCommitOrFail(onto, "Unknown branch or commit: " + onto);
        final String before = text("rev-parse", "HEAD").strip();
        final Result result = local("rebase", target);
        return rebaseOutcome(result, before, "Cannot rebase");
    }

    @Override
    public RebaseResult rebaseInteractive(final String onto, final List<io.github.symelix.stemma.git.api.RebaseStep> steps) {
        requireRebasable(onto);
        final String target = resolveCommitOrFail(onto, "Unknown branch or commit: " + onto);
        final List<String> planned = commitsAhead(onto).stream().map(CommitInfo::id).toList();
        final List<io.github.symelix.stemma.git.api.RebaseStep> kept = steps.stream()
                .filter(s -> s.action() != io.github.symelix.stemma.git.api.RebaseAction.DROP).toList();
        for (final io.github.symelix.stemma.git.api.RebaseStep step : steps) {
            if (!planned.contains(step.commitId())) {
                throw new GitException("The commit " + step.commitId() + " is not part of this branch since " + onto);
            }
        }
        if (kept.isEmpty()) {
            throw new GitException("Keep at least one commit: dropping all of them would only move the branch");
        }
        if (kept.get(0).action() == io.github.symelix.stemma.git.api.RebaseAction.SQUASH
                || kept.get(0).action() == io.github.symelix.stemma.git.api.RebaseAction.FIXUP) {
            throw new GitException("The first commit cannot be squashed into an earlier one");
        }

        // The scratch folder in the git dir is cleared first so files of an earlier run cannot mix
        // in; cleanUpRebaseFiles removes it after the rebase ends or is aborted.
        final Path work = gitDir().resolve("stemma-rebase");
        try {
            deleteTree(work);
            Files.createDirectories(work);
            final StringBuilder todo = new StringBuilder();
            int n = 0;
            for (final io.github.symelix.stemma.git.api.RebaseStep step : kept) {
                switch (step.action()) {
                    case PICK -> todo.append("pick ").append(step.commitId()).append('\n');
                    case SQUASH -> todo.append("squash ").append(step.commitId()).append('\n');
                    case FIXUP -> todo.append("fixup ").append(step.commitId()).append('\n');
                    // A reword becomes a pick followed by an exec that amends the message from a
                    // file; without a message it stays a plain pick.
                    case REWORD -> {
                        todo.append("pick ").append(step.commitId()).append('\n');
                        if (step.message() != null && !step.message().isBlank()) {
                            // The counter gives each reword its own message file: message-0.txt,
                            // message-1.txt, and so on.
                            final Path message = work.resolve("message-" + (n++) + ".txt");
                            Files.writeString(message, step.message(), StandardCharsets.UTF_8);
                            // exec lines are run by a shell, so the executable path and message
                            // file are single-quoted.
                            todo.append("exec ").append(shellQuote(git.executable().toString()))
                                    .append(" commit --amend -q -F ").append(shellQuote(message.toString())).append('\n');
                        }
                    }
                    case DROP -> {
                    }
                }
            }
            final Path todoFile = work.resolve("todo.txt");
            Files.writeString(todoFile, todo.toString(), StandardCharsets.UTF_8);

            final String before = text("rev-parse", "HEAD").strip();
            // The sequence editor replaces git's todo list with the prepared one (absolute path).
            final GitProcessRunner runner = git.with(
                    Map.of("GIT_SEQUENCE_EDITOR", "cp " + shellQuote(todoFile.toString())), List.of());
            final Result result = runner.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT, "rebase", "-i", target);
            return rebaseOutcome(result, before, "Cannot rebase");
        } catch (final IOException e) {
            throw new GitException("Cannot prepare the rebase: " + e.getMessage(), e);
        }
    }

    @Override
    public RebaseResult rebaseContinue() {
        requireRebaseInProgress();
        final Result result = local("rebase", "--continue");
        // A null head-before means the up-to-date check is skipped: a finished continue or skip is
        // always DONE.
        return rebaseOutcome(result, null, "Cannot continue the rebase");
    }

    @Override
    public RebaseResult rebaseSkip() {
        requireRebaseInProgress();
        final Result result = local("rebase", "--skip");
        return rebaseOutcome(result, null, "Cannot skip the commit");
    }

    @Override
    public void rebaseAbort() {
        requireRebaseInProgress();
        requireSuccess(local("rebase", "--abort"), "Cannot abort the rebase");
        cleanUpRebaseFiles();
    }

    private void requireRebaseInProgress() {
        if (!rebaseInProgress()) {
            throw new GitException("No rebase in progress");
        }
    }

    /** Interprets the outcome: finished, up to date, still running or conflicting. */
    private RebaseResult rebaseOutcome(final Result result, final String headBefore, final String what) {
        // The in-progress check comes first because a rebase stopped at a conflict exits with
        // failure, which is an expected outcome here, not an error.
        if (rebaseInProgress()) {
            final List<String> conflicts = status().stream()
                    .filter(e -> e.kind() == StatusEntry.Kind.CONFLICTED).map(StatusEntry::path)
                    .distinct().sorted().toList();
            // Still in progress although git reported success and nothing conflicts: the
            // rebase stopped for another reason, which must not be reported as a result.
            if (result.succeeded() && conflicts.isEmpty()) {
                throw new GitException(what + ": the rebase stopped ("
                        + significantLines(result.stderr() + result.stdoutText()) + ")");
            }
            return new RebaseResult(RebaseResult.Status.CONFLICTS, conflicts);
        }
        // The rebase is over, or never started; the scratch files are removed before the result is
        // examined so a failure does not leave them behind.
        cleanUpRebaseFiles();
        if (!result.succeeded()) {
            throw new GitException(failure(what, result));
        }
        // HEAD unchanged after a finished rebase means the branch was already based on the target.
        if (headBefore != null && hasHead() && headBefore.equals(text("rev-parse", "HEAD").strip())) {
            return RebaseResult.of(RebaseResult.Status.UP_TO_DATE);
        }
        return RebaseResult.of(RebaseResult.Status.DONE);
    }

    /** Stemma's scratch files of an interactive rebase. */
    private void cleanUpRebaseFiles() {
        deleteTree(gitDir().resolve("stemma-rebase"));
    }

    private static void deleteTree(final Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (var walk = Files.walk(dir)) {
            // Reverse path order visits files before their folders, so each folder is empty when
            // its turn comes; failed deletions are ignored.
            walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // leftovers in the git dir are harmless
        }
    }

    private static String shellQuote(final String word) {
        // Wraps the word in single quotes and turns each ' into '\'' (close, escaped quote,
        // reopen), so it's becomes 'it'\''s'; backslashes become forward slashes, so C:\repo
        // becomes 'C:/repo'.
        return "'" + word.replace('\\', '/').replace("'", "'\\''") + "'";
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceKind sequenceInProgress() {
        return sequencer().inProgress();
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult cherryPick(final java.util.List<String> commitIds,
            final boolean recordOrigin, final boolean noCommit, final int mainline) {
        return sequencer().start(io.github.symelix.stemma.git.api.SequenceKind.CHERRY_PICK,
                commitIds, recordOrigin, noCommit, mainline);
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult revert(final java.util.List<String> commitIds,
            final boolean noCommit, final int mainline) {
        return sequencer().start(io.github.symelix.stemma.git.api.SequenceKind.REVERT, commitIds, false, noCommit, mainline);
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult sequenceContinue() {
        return sequencer().next();
    }

    @Override
    public io.github.symelix.stemma.git.api.SequenceResult sequenceSkip() {
        return sequencer().skip();
    }

    @Override
    public void sequenceAbort() {
        sequencer().abort();
    }

    private io.github.symelix.stemma.git.sequence.Sequencer sequencer() {
        // Each call builds a new Sequencer over this repository and a new engine; they share no
        // fields with one another.
        return new io.github.symelix.stemma.git.sequence.Sequencer(this, new CliSequenceEngine());
    }

    /** The git operations the sequencer runs through the command line. */
    private final class CliSequenceEngine implements io.github.symelix.stemma.git.sequence.SequenceEngine {

        @Override
        public Path gitDir() {
            return CliGitRepository.this.gitDir();
        }

        @Override
        public String head() {
            // null stands for an unborn branch with no HEAD commit.
            return hasHead() ? text("rev-parse", "HEAD").strip() : null;
        }

        @Override
        public io.github.symelix.stemma.git.sequence.SequenceEngine.Meta meta(final String commit) {
            final String id = resolveCommitOrFail(commit, "Unknown commit: " + commit);
            // The raw commit object printed by cat-file is handed to CommitText.parse together
            // with the resolved id.
            return io.github.symelix.stemma.git.sequence.CommitText.parse(id, text("cat-file", "commit", id));
        }

        @Override
        public boolean apply(final io.github.symelix.stemma.git.api.SequenceKind kind, final String commit,
                final int mainline) {
            // -n: apply to the working tree and index only; the commit is made separately.
            final List<String> args = new ArrayList<>(List.of(
                    kind == io.github.symelix.stemma.git.api.SequenceKind.REVERT ? "revert" : "cherry-pick", "-n"));
            // mainline chooses which parent of a merge commit the change is taken against; 0 or
            // less leaves -m out.
            if (mainline > 0) {
                args.addAll(List.of("-m", Integer.toString(mainline)));
            }
            args.add(commit);
            final Result result = local(args.toArray(String[]::new));
            if (result.succeeded()) {
                return true;
            }
            // A conflict is a normal stop reported as false; any other failure throws, naming the
            // command and at most the first 7 characters of the commit.
            if (status().stream().anyMatch(e -> e.kind() == StatusEntry.Kind.CONFLICTED)) {
                return false;
            }
            throw new GitException(failure("Cannot " + args.get(0) + " "
                    + commit.substring(0, Math.min(7, commit.length())), result));
        }

        @Override
        public String commit(final String message, final io.github.symelix.stemma.git.sequence.SequenceEngine.Author author) {
            final List<String> args = new ArrayList<>(List.of("commit", "-F", "-"));
            GitProcessRunner runner = git;
            if (author != null) {
                // When an author is given, name and email go on the command line and
                // GIT_AUTHOR_DATE is set to "<time> <zone>" from the author record.
                args.add("--author=" + author.name() + " <" + author.email() + ">");
                // Keep the original author date, too.
                runner = git.with(Map.of("GIT_AUTHOR_DATE", author.time() + " " + author.zone()), List.of());
            }
            final Result result = runner.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                    message.getBytes(StandardCharsets.UTF_8), args.toArray(String[]::new));
            if (!result.succeeded()) {
                final String all = result.stderr() + result.stdoutText();
                if (all.contains("Author identity unknown") || all.contains("unable to auto-detect")) {
                    throw new GitException("Author identity unknown: set user.name and user.email in your Git configuration");
                }
                throw new GitException(failure("Commit failed", result));
            }
            return text("rev-parse", "HEAD").strip();
        }

        @Override
        public void resetHard(final String commit) {
            requireSuccess(local("reset", "--hard", commit), "Cannot go back");
        }

        @Override
        public void clearMarkers() {
            final Path dir = gitDir();
            // Removes the files git keeps for a stopped cherry-pick or revert and the sequencer
            // folder, so git no longer sees an operation in progress.
            for (final String name : List.of("CHERRY_PICK_HEAD", "REVERT_HEAD", "MERGE_MSG")) {
                try {
                    Files.deleteIfExists(dir.resolve(name));
                } catch (final IOException ignored) {
                    // best effort
                }
            }
            deleteTree(dir.resolve("sequencer"));
        }

    }

    @Override
    public int archive(final String commitId, final Path target, final String topFolder) {
        // With a top folder, every entry gets it as a prefix so an extracted archive does not
        // scatter its files into the target directory.
        final String prefix = topFolder == null || topFolder.isBlank() ? "" : topFolder.strip().replaceAll("/+$", "") + "/";
        final List<String> args = new ArrayList<>(List.of("archive", "--format=zip"));
        if (!prefix.isEmpty()) {
            args.add("--prefix=" + prefix);
        }
        // The output path is made absolute because git runs in the work tree, not in the caller's
        // directory.
        args.addAll(List.of("-o", target.toAbsolutePath().toString(), commitId));
        requireSuccess(git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                args.toArray(String[]::new)), "Cannot write the archive " + target);
        // The written zip is reopened to count its file entries; folder entries are not counted.
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(target.toFile())) {
            int files = 0;
            final java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                if (!e.nextElement().isDirectory()) {
                    files++;
                }
            }
            return files;
        } catch (final IOException e) {
            throw new GitException("Cannot read the archive " + target + ": " + e.getMessage(), e);
        }
    }

    @Override
    public List<String> filesAt(final String commitId) {
        // The commit is checked first so an unknown id fails with a GitException naming the
        // revision.
        requireSuccess(git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                "cat-file", "-e", commitId + "^{commit}"), "Cannot list the files of " + commitId);
        final String out = new String(git.run(workTree,
                "-c", "core.quotepath=off", "ls-tree", "-r", "--name-only", "-z", commitId), StandardCharsets.UTF_8);
        final List<String> paths = new ArrayList<>();
        for (final String p : out.split("\0")) {
            if (!p.isEmpty()) {
                paths.add(p);
            }
        }
        Collections.sort(paths);
        return paths;
    }

    @Override
    public Optional<byte[]> fileAtCommit(final String commitId, final String path) {
        safeResolve(path); // no paths outside of the work tree
        // cat-file -t on "commit:path" reports the object type; only a blob is returned as
        // content, a tree is treated like a missing file.
        final Result type = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                "cat-file", "-t", commitId + ":" + path);
        if (type.succeeded() && type.stdoutText().strip().equals("blob")) {
            return Optional.of(git.run(workTree, "cat-file", "blob", commitId + ":" + path));
        }
        // Missing path vs unknown commit must not look the same.
        requireSuccess(git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                "cat-file", "-e", commitId + "^{commit}"), "Cannot read " + path + " in " + commitId);
        return Optional.empty();
    }

    @Override
    public List<BlameLine> blame(final String commitId, final String path, final BlameOptions options) {
        safeResolve(path);
        // The path must be a file (blob) in that commit.
        if (fileAtCommit(commitId, path).isEmpty()) {
            throw new GitException("The file " + path + " is not in " + commitId);
        }
        final List<String> args = new ArrayList<>(List.of("blame", "--porcelain"));
        if (options.ignoreWhitespace()) {
            args.add("-w");
        }
        // Only ids git knows: "git blame" aborts the whole run on one unknown "--ignore-rev".
        for (final String id : knownCommits(options.ignoreRevisions())) {
            args.add("--ignore-rev");
            args.add(id);
        }
        args.add(commitId);
        args.add("--");
        args.add(path);
        // Blame gets its own five-minute limit instead of DEFAULT_TIMEOUT.
        final Result result = git.execute(workTree, Duration.ofMinutes(5), args.toArray(String[]::new));
        requireSuccess(result, "Cannot blame " + path);
        return BlameParser.parse(new String(result.stdout(), StandardCharsets.UTF_8));
    }

    /** The given revisions git knows as commits of this repository — one "--batch-check". */
    private List<String> knownCommits(final List<String> ids) {
        if (ids.isEmpty()) {
            return List.of();
        }
        // batch-check reads one name per line and answers "<oid> <type> <size>" or "<name>
        // missing"; only lines with type commit are kept, and their full ids are used. A failed
        // run gives an empty list, so blame then runs without any --ignore-rev.
        final String input = String.join("\n", ids) + "\n";
        final Result result = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                input.getBytes(StandardCharsets.UTF_8), "cat-file", "--batch-check");
        final List<String> known = new ArrayList<>();
        if (!result.succeeded()) {
            return known;
        }
        for (final String line : result.stdoutText().split("\n")) {
            final String[] parts = line.split(" ");
            if (parts.length == 3 && parts[1].equals("commit")) {
                known.add(parts[0]);
            }
        }
        return known;
    }

    @Override
    public List<FileCommit> fileHistory(final String path, final boolean follow, final int maxCount) {
        safeResolve(path); // no paths outside of the work tree
        if (!hasHead()) {
            return List.of(); // unborn branch
        }

        // core.quotePath=false keeps non-ASCII path names readable in the --name-only lines.
        final List<String> args = new ArrayList<>(List.of("-c", "core.quotePath=false",
                "log", "-n", Integer.toString(maxCount),
                "--encoding=UTF-8", "--no-show-signature",
                "--format=%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e"));
        if (follow) {
            // --name-only prints the path as each commit saw it, behind the %x1e of the record.
            args.addAll(List.of("--follow", "--name-only"));
        }
        args.addAll(List.of("HEAD", "--", path));
        final String output = text(args.toArray(String[]::new));

        final List<FileCommit> result = new ArrayList<>();
        if (follow) {
            for (final LogParser.WithPath entry : LogParser.parseWithPath(output)) {
                // The path the commit used; the requested path when none is listed.
                result.add(new FileCommit(entry.info(), entry.path().isEmpty() ? path : entry.path()));
            }
        } else {
            for (final CommitInfo commit : LogParser.parse(output)) {
                result.add(new FileCommit(commit, path));
            }
        }
        return result;
    }


    @Override
    public ConflictVersions conflictVersions(final String path) {
        safeResolve(path);
        // ls-files -u lists one line per unmerged stage: 1 the common base, 2 ours, 3 theirs.
        final Result listing = local(LITERAL, "ls-files", "-u", "-z", "--", path);
        requireSuccess(listing, "Cannot read the conflict in " + path);
        final byte[][] stages = new byte[4][];
        boolean conflicted = false;
        for (final String entry : listing.stdoutText().split("\0")) {
            final int tab = entry.indexOf('\t');
            if (tab < 0) {
                continue;
            }
            // "<mode> <sha> <stage>\t<path>"
            if (!entry.substring(tab + 1).equals(path)) {
                continue;
            }
            final String[] head = entry.substring(0, tab).split(" ");
            final int stage = Integer.parseInt(head[2]);
            conflicted = true;
            // A stage missing from the listing stays null, e.g. no base version when both sides
            // added the file.
            stages[stage] = git.run(workTree, "cat-file", "blob", head[1]);
        }
        if (!conflicted) {
            throw new GitException(path + " has no merge conflict");
        }
        return new ConflictVersions(path, stages[1], stages[2], stages[3]);
    }

    @Override
    public void stageHunks(final String path, final Set<String> hunkKeys, final int contextLines) {
        safeResolve(path);
        // The hunk keys refer to the hunks of the current unstaged diff.
        final FileDiff diff = diff(new DiffTarget.Unstaged(), path, contextLines);
        final java.util.List<Hunks.Hunk> hunks = requireHunks(diff, path, "unstaged");

        final Path file = safeResolve(path);
        if (!Files.isRegularFile(file)) {
            throw new GitException(path + " does not exist in the working tree: stage the deletion of the whole file instead");
        }
        // The working file in the form git would store it, so the hunks, computed by git on that
        // form, line up with the bytes used here.
        final byte[] worktree = normalizedWorktree(path, file);
        final String[] entry = indexEntry(path);
        // A path not yet in the index starts from empty content, so staging hunks of a new file
        // creates its index entry.
        final byte[] index = entry == null ? new byte[0]
                : git.run(workTree, "cat-file", "blob", entry[1]);

        // Hunks.stage builds the new index content from the index bytes, the working bytes and the
        // chosen hunks.
        final byte[] result = Hunks.stage(index, worktree, hunks, hunkKeys);
        // An existing entry keeps its mode; a new one takes 100755 when the file is executable on
        // disk, else 100644.
        final String mode = entry != null ? entry[0]
                : (Files.isExecutable(file) ? "100755" : "100644");
        writeIndexEntry(path, mode, result);
    }

    @Override
    public void unstageHunks(final String path, final Set<String> hunkKeys, final int contextLines) {
        safeResolve(path);
        // The hunk keys refer to the hunks of the current staged diff.
        final FileDiff diff = diff(new DiffTarget.Staged(), path, contextLines);
        final java.util.List<Hunks.Hunk> hunks = requireHunks(diff, path, "staged");

        final String[] entry = indexEntry(path);
        if (entry == null) {
            throw new GitException(path + " is not in the index");
        }
        final byte[] index = git.run(workTree, "cat-file", "blob", entry[1]);
        // A file missing in HEAD is compared against empty content.
        final Result inHead = hasHead()
                ? git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT, "cat-file", "blob", "HEAD:" + path) : null;
        // A file missing from HEAD, or an unborn branch, gives null, compared below as empty
        // content.
        final byte[] head = (inHead == null || !inHead.succeeded()) ? null : inHead.stdout();

        final byte[] result = Hunks.unstage(index, head == null ? new byte[0] : head, hunks, hunkKeys);
        // A fully unstaged file that HEAD does not have is removed from the index, matching what
        // unstage() does on an unborn branch.
        if (head == null && result.length == 0) {
            // Full unstage of a HEAD-less file = remove it from the index (see unstage()).
            requireSuccess(local(LITERAL, "update-index", "--force-remove", "--", path), "Cannot unstage");
        } else {
            writeIndexEntry(path, entry[0], result);
        }
    }

    @Override
    public void stageLines(final String path, final Set<String> lineKeys) {
        safeResolve(path);
        // The two-argument diff uses 3 lines of context, so line keys refer to that diff.
        final FileDiff diff = diff(new DiffTarget.Unstaged(), path);
        requireHunks(diff, path, "unstaged");
        requireNoConflict(path);
        final Path file = safeResolve(path);
        if (!Files.isRegularFile(file)) {
            throw new GitException(path + " does not exist in the working tree: stage the deletion of the whole file instead");
        }
        final byte[] worktree = normalizedWorktree(path, file);
        final String[] entry = indexEntry(path);
        final byte[] index = entry == null ? new byte[0] : git.run(workTree, "cat-file", "blob", entry[1]);
        final byte[] result = Hunks.stageLines(index, worktree, diff.hunks(), lineKeys);
        final String mode = entry != null ? entry[0] : (Files.isExecutable(file) ? "100755" : "100644");
        writeIndexEntry(path, mode, result);
    }

    @Override
    public void unstageLines(final String path, final Set<String> lineKeys) {
        safeResolve(path);
        final FileDiff diff = diff(new DiffTarget.Staged(), path);
        requireHunks(diff, path, "staged");
        requireNoConflict(path);
        final String[] entry = indexEntry(path);
        if (entry == null) {
            throw new GitException(path + " is not in the index");
        }
        final byte[] index = git.run(workTree, "cat-file", "blob", entry[1]);
        final Result inHead = hasHead()
                ? git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT, "cat-file", "blob", "HEAD:" + path) : null;
        final byte[] head = (inHead == null || !inHead.succeeded()) ? null : inHead.stdout();
        final byte[] result = Hunks.revertLines(index, head == null ? new byte[0] : head, diff.hunks(), lineKeys);
        if (head == null && result.length == 0) {
            requireSuccess(local(LITERAL, "update-index", "--force-remove", "--", path), "Cannot unstage");
        } else {
            writeIndexEntry(path, entry[0], result);
        }
    }

    @Override
    public void discardLines(final String path, final Set<String> lineKeys) {
        final Path file = safeResolve(path);
        final FileDiff diff = diff(new DiffTarget.Unstaged(), path);
        requireHunks(diff, path, "unstaged");
        requireNoConflict(path);
        final String[] entry = indexEntry(path);
        if (entry == null) {
            throw new GitException(path + " is not in the index: discard the whole file instead");
        }
        if (!Files.isRegularFile(file)) {
            throw new GitException(path + " does not exist in the working tree");
        }
        try {
            final byte[] raw = Files.readAllBytes(file);
            // The lines to revert are computed on git's stored form; if storing changes the raw
            // bytes (line endings or a clean filter), writing that result back would alter the
            // file, so the call is refused.
            if (!java.util.Arrays.equals(raw, normalizedWorktree(path, file))) {
                throw new GitException(path + " is changed by Git when it is stored (line endings or a filter): discard the whole file instead");
            }
            // The reverted lines are taken from the index version, and the result is written over
            // the working file.
            Files.write(file, Hunks.revertLines(raw,
                    git.run(workTree, "cat-file", "blob", entry[1]), diff.hunks(), lineKeys));
        } catch (final IOException e) {
            throw new GitException("Cannot discard the lines of " + path + ": " + e.getMessage(), e);
        }
    }

    /** Refuses a path that has unmerged (ls-files -u) index entries. */
    private void requireNoConflict(final String path) {
        // ls-files -u prints unmerged entries only, so any output means the path is in conflict.
        final Result unmerged = local(LITERAL, "ls-files", "-u", "--", path);
        if (unmerged.succeeded() && unmerged.stdout().length > 0) {
            throw new GitException(path + " has conflicts: resolve it first");
        }
    }

    /**
     * Binary files have no hunks to choose from, and an empty hunk list means there is nothing to
     * stage or unstage.
     */
    private static java.util.List<Hunks.Hunk> requireHunks(final FileDiff diff, final String path, final String what) {
        if (diff.binary()) {
            throw new GitException(path + " is a binary file: stage the whole file instead");
        }
        final java.util.List<Hunks.Hunk> hunks = Hunks.parse(diff.hunks());
        if (hunks.isEmpty()) {
            throw new GitException("There are no " + what + " changes in " + path);
        }
        return hunks;
    }

    /** [mode, object id] of the index entry; null when the path is not in the index. */
    private String[] indexEntry(final String path) {
        // ls-files -s prints "mode oid stage\tpath"; only the first record is read.
        final Result result = local(LITERAL, "ls-files", "-s", "-z", "--", path);
        if (!result.succeeded() || result.stdout().length == 0) {
            return null; // not in the index
        }
        final String line = result.stdoutText().split("\0")[0]; // "mode oid stage\tpath"
        final String[] head = line.substring(0, line.indexOf('\t')).split(" ");
        return new String[] {head[0], head[1]};
    }

    /**
     * The content Git would store for the working-tree file (clean filters and line-ending
     * conversion applied): hash-object writes it into the object store, from where it is read back.
     */
    private byte[] normalizedWorktree(final String path, final Path file) {
        try {
            final byte[] raw = Files.readAllBytes(file);
            // -w writes the filtered content into the object store, and --path applies that path's
            // attributes (filters, line endings) even though the bytes come from stdin; the blob
            // read back is what git would store.
            final Result hashed = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                    raw, "hash-object", "-w", "--stdin", "--path=" + path);
            requireSuccess(hashed, "Cannot read " + path);
            return git.run(workTree, "cat-file", "blob", hashed.stdoutText().strip());
        } catch (final IOException e) {
            throw new GitException("Cannot read " + path + ": " + e.getMessage(), e);
        }
    }

    /** --no-filters: the index holds exactly the given content, no clean filter on top. */
    private void writeIndexEntry(final String path, final String mode, final byte[] content) {
        // --no-filters stores the bytes exactly as given, since they are already in stored form.
        final Result hashed = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                content, "hash-object", "-w", "--no-filters", "--stdin");
        requireSuccess(hashed, "Cannot write the index");
        // --index-info with -z takes "mode oid\tpath" terminated by NUL; a line without a stage
        // number sets the normal stage-0 entry for the path.
        final String entry = mode + " " + hashed.stdoutText().strip() + "\t" + path + "\0";
        requireSuccess(git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                entry.getBytes(StandardCharsets.UTF_8), "update-index", "-z", "--index-info"),
                "Cannot write the index");
    }

    /** Squashes the last {@code count} commits into one. */
    @Override
    public String squashLast(final int count, final String message) {
        if (count < 2) {
            throw new GitException("Choose at least two commits to squash");
        }
        if (mergeInProgress()) {
            throw new GitException("A merge is in progress: finish or abort it first");
        }
        if (status().stream().anyMatch(StatusEntry::staged)) {
            throw new GitException("Changes are staged: commit or unstage them before squashing");
        }
        // One extra commit is read to make sure the range has a parent to squash onto: with count
        // 3 and only three commits in the history, the log has three entries and the squash is
        // refused.
        final List<CommitInfo> top = log(count + 1);
        if (top.size() <= count) {
            throw new GitException("Cannot squash the first commit of the repository into nothing: choose fewer commits");
        }
        final List<CommitInfo> range = top.subList(0, count); // newest first, like the log
        if (range.stream().anyMatch(CommitInfo::isMerge)) {
            throw new GitException("Merge commits cannot be squashed");
        }
        // Subjects are reversed to oldest first for the combined default message.
        final List<String> oldestFirst = new ArrayList<>(range.stream().map(CommitInfo::summary).toList());
        Collections.reverse(oldestFirst);
        final String text = (message != null && !message.isBlank())
                ? message : io.github.symelix.stemma.git.api.SquashMessages.combined(oldestFirst);
        // Safety net: if the new commit fails, the branch goes back to where it was.
        final String before = text("rev-parse", "HEAD").strip();
        // reset --soft moves the branch back by count commits and leaves their combined changes
        // staged, ready for the single new commit.
        requireSuccess(local("reset", "--soft", "HEAD~" + count), "Cannot squash");
        try {
            return commit(text, false);
        } catch (final GitException e) {
            // On a failed commit the branch goes back to the recorded HEAD; the staged content
            // then matches it again.
            local("reset", "--soft", before);
            throw e;
        }
    }

    @Override
    public void abortMerge() {
        if (!mergeInProgress()) {
            throw new GitException("No merge in progress");
        }
        // Fall back to "reset --merge" when "merge --abort" fails.
        if (!local("merge", "--abort").succeeded()) {
            requireSuccess(local("reset", "--merge"), "Cannot abort the merge");
        }
    }

    @Override
    public void createTag(final String name, final String commitId, final String message) {
        requireValidTagName(name);
        if (refExists("refs/tags/" + name)) {
            throw new GitException("Tag already exists: " + name);
        }
        // Without a commit id the tag is placed on HEAD; the target is resolved to a commit either
        // way.
        final String target = resolveCommit(commitId == null ? "HEAD" : commitId);
        final List<String> args = new ArrayList<>(List.of("tag"));
        if (message != null && !message.isBlank()) {
            // A message makes an annotated tag; without one a lightweight tag is created.
            args.addAll(List.of("-a", "-m", message));
        }
        args.addAll(List.of(name, target));
        requireSuccess(local(args.toArray(String[]::new)), "Cannot create tag " + name);
    }

    @Override
    public void deleteTag(final String name) {
        if (!refExists("refs/tags/" + name)) {
            throw new GitException("Unknown tag: " + name);
        }
        requireSuccess(local("tag", "-d", name), "Cannot delete tag " + name);
    }

    @Override
    public void fetch(final String remote, final boolean prune) {
        // Without a named remote every remote is fetched, one after another; the first failure
        // stops the loop.
        if (remote == null && remotes().isEmpty()) {
            throw new GitException("This repository has no remote to fetch from");
        }
        final List<String> names = remote == null
                ? remotes().stream().map(RemoteInfo::name).toList()
                : List.of(remote);
        for (final String name : names) {
            requireRemoteName(name);
            final List<String> args = new ArrayList<>(List.of("fetch"));
            if (prune) {
                args.add("--prune"); // drop tracking branches that vanished on the remote
            }
            args.add(name);
            network("Cannot fetch from " + name, name, args.toArray(String[]::new));
        }
    }

    @Override
    public MergeResult pull() {
        final TrackingInfo tracking = tracking().orElseThrow(() -> new GitException(
                "The current branch has no upstream branch. Push it first (setting the upstream),"
                        + " or choose a remote branch to track."));
        // Only the remote the upstream belongs to is fetched, then the remote-tracking branch
        // (e.g. "origin/main") is merged in default mode.
        fetch(upstreamRemote(tracking), false);
        // Merge the upstream branch just fetched.
        return merge(tracking.upstream(), MergeMode.DEFAULT, null);
    }

    @Override
    public void push(final String remote, final String branch, final boolean setUpstream, final PushForce force) {
        // A null branch means the current branch; a detached HEAD has none and throws.
        final String name = branch != null ? branch : currentBranch()
                .orElseThrow(() -> new GitException("HEAD is detached: check out a branch before pushing"));
        if (!refExists(HEADS + name)) {
            throw new GitException("Unknown branch: " + name);
        }
        final String target = remote != null ? remote : defaultRemote(name);
        requireRemoteName(target);
        final List<String> args = new ArrayList<>(List.of("push"));
        if (setUpstream) {
            args.add("--set-upstream");
        }
        if (force == PushForce.LEASE) {
            // The lease expects the remote branch at the commit of the local tracking ref;
            // without that ref there is nothing to compare against.
            final String tracking = REMOTES + target + "/" + name;
            if (!refExists(tracking)) {
                throw new GitException("The lease needs the remote branch " + target + "/" + name
                        + " as you last saw it, but it is not known here. Fetch first.");
            }
            args.add("--force-with-lease=" + name + ":" + resolveCommit(tracking));
        } else if (force == PushForce.FORCE) {
            args.add("--force");
        }
        // The refspec is the bare branch name, pushing the local branch to the same name on the
        // remote.
        args.addAll(List.of(target, name));
        network("Cannot push to " + target, target, args.toArray(String[]::new));
    }

    @Override
    public void pushTag(final String remote, final String tag) {
        if (!refExists("refs/tags/" + tag)) {
            throw new GitException("Unknown tag: " + tag);
        }
        // Without a named remote the current branch's default remote is used; on a detached HEAD
        // the lookup uses an empty branch name.
        final String target = remote != null ? remote
                : defaultRemote(currentBranch().orElse(""));
        requireRemoteName(target);
        // The explicit refspec with full names cannot create a branch by mistake.
        network("Cannot push tag " + tag + " to " + target, target,
                "push", target, "refs/tags/" + tag + ":refs/tags/" + tag);
    }

    @Override
    public void pushTags(final String remote) {
        final String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        requireRemoteName(target);
        network("Cannot push tags to " + target, target, "push", target, "--tags");
    }


    @Override
    public java.util.Set<String> remoteTags(final String remote) {
        final String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        requireRemoteName(target);
        // ls-remote prints "<oid>\t<ref>" per line and runs with the remote's credentials like the
        // push and fetch commands.
        final Result result = runnerFor(target).execute(workTree, GitProcessRunner.NETWORK_TIMEOUT,
                "ls-remote", "--tags", target);
        if (!result.succeeded()) {
            throw new io.github.symelix.stemma.git.api.GitException(
                    explainNetworkFailure("Cannot read the tags of " + target, result));
        }
        final java.util.Set<String> names = new java.util.TreeSet<>();
        for (final String line : result.stdoutText().split("\n")) {
            final int tab = line.indexOf('\t');
            if (tab <= 0 || !line.startsWith("", tab + 1) || !line.substring(tab + 1).startsWith("refs/tags/")
                    || line.endsWith("^{}")) {
                continue; // peeled annotated tags ("tag^{}") are the same tag again
            }
            // "refs/tags/v1.0" gives "v1.0"; the TreeSet sorts the names and keeps each once.
            names.add(line.substring(tab + 1 + "refs/tags/".length()).strip());
        }
        return names;
    }

    @Override
    public void deleteRemoteTag(final String remote, final String tag) {
        final String target = remote != null ? remote : defaultRemote(currentBranch().orElse(""));
        requireRemoteName(target);
        network("Cannot delete tag " + tag + " on " + target, target, "push", target, "--delete", "refs/tags/" + tag);
    }

    /**
     * The remote of the upstream: the configured one, or — when none is configured or the
     * setting is the literal {@code "."} — the longest remote name that starts the upstream.
     */
    private String upstreamRemote(final TrackingInfo tracking) {
        // The literal "." is set for a branch tracking another local branch, which is not a remote
        // name, so it falls through to the name match.
        final String configured = currentBranch().flatMap(b -> readConfig("branch." + b + ".remote")).orElse(null);
        if (configured != null && !".".equals(configured)) {
            return configured;
        }
        // Longest match wins: with remotes "a" and "a/b" and upstream "a/b/main", "a/b" is chosen.
        return remotes().stream().map(RemoteInfo::name)
                .filter(n -> tracking.upstream().startsWith(n + "/"))
                .max(Comparator.comparingInt(String::length))
                .orElseThrow(() -> new GitException("Cannot tell which remote " + tracking.upstream() + " belongs to"));
    }

    /**
     * The remote to use when none is given: the branch's configured remote, else
     * {@code origin}, else the only remote there is.
     */
    private String defaultRemote(final String branch) {
        // The configured remote of the branch comes first, without further checks.
        final Optional<String> configured = readConfig("branch." + branch + ".remote");
        if (configured.isPresent()) {
            return configured.get();
        }
        final List<String> names = remotes().stream().map(RemoteInfo::name).toList();
        if (names.contains("origin")) {
            return "origin";
        }
        if (names.size() == 1) {
            return names.get(0);
        }
        throw new GitException("This repository has no remote to push to");
    }

    /** Runs a network command with the remote's credentials and explains a failure. */
    private void network(final String what, final String remote, final String... args) {
        // Network commands run with their own timeout and a runner that may carry credentials for
        // this remote.
        final GitProcessRunner runner = runnerFor(remote);
        final Result result = runner.execute(workTree, GitProcessRunner.NETWORK_TIMEOUT, args);
        if (!result.succeeded()) {
            throw new GitException(explainNetworkFailure(what, result));
        }
    }

    /** This runner, with the credentials of one remote (if any) on top. */
    private GitProcessRunner runnerFor(final String remote) {
        // Without configured credentials the shared runner is used. pushurl is preferred over url
        // because pushes go there, and the "stemma.account" setting names which stored account to
        // match against the URL.
        final GitOptions options = git.options();
        if (remote == null || options.credentials() == null) {
            return git;
        }
        final String url = config("remote." + remote + ".pushurl")
                .or(() -> config("remote." + remote + ".url")).orElse("");
        final String account = config("stemma.account").orElse(null);
        return options.credentialFor(account, url)
                .map(c -> CredentialEnvironment.of(c, options))
                .filter(e -> !e.environment().isEmpty())
                .map(e -> git.with(e.environment(), e.configuration()))
                .orElse(git);
    }

    /** Turns the most common network errors on stderr into a sentence with a way out. */
    static String explainNetworkFailure(final String what, final Result result) {
        // Only stderr is inspected. The order matters: a lease refusal also contains "[rejected]",
        // so "stale info" is tested first, and a rejected tag is separated from a rejected branch
        // before the generic push rejection.
        final String all = result.stderr();
        final String lower = all.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("stale info")) {
            // A push with lease refused because the remote branch moved since the last fetch.
            return "Push rejected: the remote branch has changed since you last fetched it,"
                    + " so the lease protects it. Fetch first, look at what is new and decide again.";
        }
        if (lower.contains("[rejected]") && lower.contains("already exists")) {
            return what + ": the tag already exists on the remote and points to another commit.";
        }
        if (lower.contains("[rejected]") || lower.contains("non-fast-forward") || lower.contains("fetch first")) {
            return "Push rejected: the remote branch has commits you do not have."
                    + " Pull (or fetch and merge) first.";
        }
        if (lower.contains("authentication failed") || lower.contains("could not read username")
                || lower.contains("could not read password") || lower.contains("permission denied (publickey")
                || lower.contains("terminal prompts disabled")) {
            return what + ": authentication failed or is required."
                    + " Add an account in Stemma's settings, configure a credential helper"
                    + " (for HTTPS) or load your key into ssh-agent (for SSH), then try again.";
        }
        return what + ": " + significantLines(all);
    }

    @Override
    public void setConfig(final String key, final String value) {
        requireConfigKey(key);
        requireSuccess(local("config", "--local", key, value), "Cannot write the git configuration");
    }

    @Override
    public void unsetConfig(final String key) {
        requireConfigKey(key);
        final Result result = local("config", "--local", "--unset-all", key);
        // Exit code 5 means the key had no value to remove, which is treated as success.
        if (result.exitCode() != 5) { // 5 = the key was not set: the goal is reached anyway
            requireSuccess(result, "Cannot write the git configuration");
        }
    }

    @Override
    public void addRemote(final String name, final String url) {
        requireNewRemoteName(name);
        requireRemoteUrl(url);
        requireSuccess(local("remote", "add", name, url), "Cannot add the remote " + name);
    }

    @Override
    public void setRemoteUrl(final String name, final String url) {
        requireNewRemoteName(name);
        requireRemoteUrl(url);
        requireSuccess(local("remote", "set-url", name, url), "Cannot change the remote " + name);
    }

    @Override
    public void renameRemote(final String oldName, final String newName) {
        requireNewRemoteName(oldName);
        requireNewRemoteName(newName);
        requireSuccess(local("remote", "rename", oldName, newName), "Cannot rename the remote " + oldName);
    }

    @Override
    public void removeRemote(final String name) {
        requireNewRemoteName(name);
        requireSuccess(local("remote", "remove", name), "Cannot remove the remote " + name);
    }

    /** A remote name: git's own rules settle the rest. */
    private static void requireNewRemoteName(final String name) {
        // Applied to existing names too (set-url, rename, remove): letters, digits, dot,
        // underscore and hyphen, not starting with a dot or hyphen, no "..", not ending in
        // ".lock".
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")
                || name.endsWith(".lock") || name.contains("..")) {
            throw new GitException("Not a valid remote name: " + name);
        }
    }

    /** A URL that git cannot read as an option. */
    private static void requireRemoteUrl(final String url) {
        // A leading "-" could be read by git as an option and a newline could break the config
        // file, so both are refused.
        if (url == null || url.isBlank() || url.startsWith("-") || url.contains("\n")) {
            throw new GitException("Not a valid remote URL: " + url);
        }
    }

    @Override
    public void close() {
        // No resources to release.
    }

    /**
     * Returns the result as is; callers decide which exit codes count as failure.
     */
    private Result local(final String... args) {
        return git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT, args);
    }

    /**
     * Decodes the run's output as UTF-8.
     */
    private String text(final String... args) {
        return new String(git.run(workTree, args), StandardCharsets.UTF_8);
    }

    private Result withPaths(final Collection<String> paths, final String... args) {
        // Every path is checked before any is sent; each is followed by a NUL, the last one
        // included.
        final String joined = paths.stream().map(p -> { safeResolve(p); return p; }).collect(Collectors.joining("\0")) + "\0";
        return git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT, joined.getBytes(StandardCharsets.UTF_8), args);
    }

    private boolean hasHead() {
        if (readCache != null) {
            // Inside a block the cached status answers: a null oid means no commit yet.
            return statusInfo().oid() != null;
        }
        return local("rev-parse", "--verify", "-q", "HEAD").succeeded();
    }

    private boolean refExists(final String fullName) {
        // show-ref --verify requires a full ref name, so callers pass names with refs/heads/,
        // refs/remotes/ or refs/tags/ in front.
        return local("show-ref", "--verify", "--quiet", fullName).succeeded();
    }

    /** git's well-known empty tree - valid even before the first commit exists. */
    private String emptyTree() {
        // Hashing empty input as a tree gives the empty tree's id without -w, so nothing is
        // written; the id is computed again on each call.
        final Result result = git.execute(workTree, GitProcessRunner.DEFAULT_TIMEOUT,
                new byte[0], "hash-object", "-t", "tree", "--stdin");
        requireSuccess(result, "Cannot determine the empty tree");
        return result.stdoutText().strip();
    }

    private String resolveCommit(final String revision) {
        return resolveCommitOrFail(revision, "Unknown revision: " + revision);
    }

    private String resolveCommitOrFail(final String revision, final String message) {
        // Blank and option-like revisions fail with the caller's message before any command runs.
        if (revision == null || revision.isBlank() || revision.startsWith("-")) {
            throw new GitException(message);
        }
        // "--end-of-options" closes the option parsing before the revision, so a name starting
        // with "-" can never be read as an option.
        final Result result = local("rev-parse", "--verify", "-q", "--end-of-options", revision + "^{commit}");
        if (!result.succeeded()) {
            throw new GitException(message);
        }
        return result.stdoutText().strip();
    }

    private void requireValidBranchName(final String name) {
        // check-ref-format --branch applies git's own branch-name rules after the quick checks for
        // blanks, spaces and a leading "-".
        if (name == null || name.isBlank() || name.startsWith("-") || name.contains(" ")
                || !local("check-ref-format", "--branch", name).succeeded()) {
            throw new GitException("Not a valid branch name: " + name);
        }
    }

    private void requireValidTagName(final String name) {
        // Checks the full refs/tags/ name, so the tag name is held to git's ref-name rules.
        if (name == null || name.isBlank() || name.startsWith("-") || name.contains(" ")
                || !local("check-ref-format", "refs/tags/" + name).succeeded()) {
            throw new GitException("Not a valid tag name: " + name);
        }
    }

    private static void requireRemoteName(final String name) {
        // Only the forms that could be read as options are refused; the remote command itself
        // rejects unknown names.
        if (name == null || name.isBlank() || name.startsWith("-")) {
            throw new GitException("Not a valid remote name: " + name);
        }
    }

    private static void requireConfigKey(final String key) {
        if (key == null || !CONFIG_KEY.matcher(key).matches()) {
            throw new GitException("Invalid configuration key: " + key);
        }
    }

    /** Resolves a repository-relative path and refuses to escape the work tree. */
    private Path safeResolve(final String path) {
        // After normalising, "a/../../x" lands outside the root and is refused, an absolute path
        // resolves to itself and fails the prefix test, and "" or "." resolves to the root itself,
        // which is refused too, so a single call never targets the whole work tree.
        final Path root = workTree.toAbsolutePath().normalize();
        final Path resolved = root.resolve(path).normalize();
        if (!resolved.startsWith(root) || resolved.equals(root)) {
            throw new GitException("Path is outside the repository: " + path);
        }
        return resolved;
    }

    /** Deletes a file and the empty folders left above it. */
    private void deleteAndPruneEmptyParents(final String path) {
        try {
            final Path file = safeResolve(path);
            Files.deleteIfExists(file);
            final Path root = workTree.toAbsolutePath().normalize();
            Path dir = file.getParent();
            // Walks upward while folders are empty, stopping at the first non-empty one or at the
            // work tree root, which is never deleted.
            while (dir != null && !dir.equals(root) && dir.startsWith(root)) {
                try (Stream<Path> entries = Files.list(dir)) {
                    if (entries.findAny().isPresent()) {
                        break; // not empty - leave it here
                    }
                }
                Files.delete(dir);
                dir = dir.getParent();
            }
        } catch (IOException e) {
            throw new GitException("Cannot delete " + path + ": " + e.getMessage(), e);
        }
    }

    private static void requireSuccess(final Result result, final String what) {
        if (!result.succeeded()) {
            throw new GitException(failure(what, result));
        }
    }

    private static String failure(final String what, final Result result) {
        // stderr is preferred; stdout is used only when stderr is blank.
        return what + ": " + significantLines(result.stderr().isBlank() ? result.stdoutText() : result.stderr());
    }

    /** The first significant stderr/stdout lines (without git's "fatal:" prefixes and hints). */
    static String significantLines(final String output) {
        // Blank lines, hints and "To ..." lines are dropped, a leading "fatal: " or "error: " is
        // removed and at most five lines are joined with "; ": "fatal: not a git repository\nhint:
        // x" gives "not a git repository".
        final String joined = output.lines()
                .map(String::strip)
                .filter(l -> !l.isEmpty() && !l.startsWith("hint:") && !l.startsWith("To "))
                .map(l -> l.replaceFirst("^(fatal|error): ", ""))
                .limit(5)
                .collect(Collectors.joining("; "));
        return joined.isEmpty() ? "git reported an error without a message" : joined;
    }
}
