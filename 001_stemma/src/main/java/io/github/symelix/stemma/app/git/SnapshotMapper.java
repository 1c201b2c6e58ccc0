package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.model.Author;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.DiffLine;
import io.github.symelix.stemma.app.model.Diffs;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.model.LibraryEntry;
import io.github.symelix.stemma.app.model.Ref;
import io.github.symelix.stemma.app.model.Remote;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.model.Stash;
import io.github.symelix.stemma.git.api.BranchInfo;
import io.github.symelix.stemma.git.api.ChangedFile;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.FileDiff;
import io.github.symelix.stemma.git.api.RemoteInfo;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.TagInfo;
import io.github.symelix.stemma.git.api.TrackingInfo;

import java.math.BigInteger;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Maps git-backend value objects onto the presenter's {@link RepoState}.
 * Pure transformation, no UI.
 */
public final class SnapshotMapper {

    /** Cap on rendered diff lines per file so a generated/huge text file cannot
     *  bloat the model. */
    static final int MAX_DIFF_LINES = 5000;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH);
    private static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

    private SnapshotMapper() {
    }

    /**
     * The stable library id for an open repository: one per normalized
     * absolute working tree path, prefixed with {@code real:}.
     */
    static String idFor(RepositorySnapshot s) {
        return idFor(s.workTree());
    }

    public static String idFor(Path workTree) {
        // normalize() makes "a/./b" and "a/b" give the same id. Symlinks are not resolved, so two
        // link paths to one tree give two ids.
        return "real:" + workTree.toAbsolutePath().normalize();
    }

    /** Library-card meta from a snapshot. */
    public static LibraryEntry entry(RepositorySnapshot s) {
        String branch = s.currentBranch().orElse("HEAD (detached)");
        // The first commit is taken as the newest, the same one state() selects by default.
        String last = s.commits().isEmpty()
                ? "No commits"
                : relative(s.commits().get(0).authorTime(), ZoneId.systemDefault(), LocalDate.now());
        // Remote names plus the remote prefixes of remote-tracking branches.
        TreeSet<String> remotes = new TreeSet<>();
        for (RemoteInfo r : s.remotes()) {
            remotes.add(r.name());
        }
        for (BranchInfo b : s.branches()) {
            // Only the part before the first '/' is used, so "origin/feature/x" adds "origin".
            if (b.remote() && b.name().contains("/")) {
                remotes.add(b.name().substring(0, b.name().indexOf('/')));
            }
        }
        // Without an upstream, ahead and behind are both 0.
        int ahead = s.tracking().map(TrackingInfo::ahead).orElse(0);
        int behind = s.tracking().map(TrackingInfo::behind).orElse(0);
        return new LibraryEntry(
                idFor(s),
                s.displayName(),
                s.workTree().toAbsolutePath().normalize().toString(),
                branch,
                ahead,
                behind,
                // Distinct paths, not count-staged + count-unstaged: a file that
                // shows on two status rows is one changed file.
                (int) s.status().stream().map(StatusEntry::path).distinct().count(),
                last,
                "",
                remotes.isEmpty() ? "none" : String.join(", ", remotes),
                true);
    }

    /** Build a full {@link RepoState} from a backend snapshot. The selection
     *  defaults to the Working tree when there are uncommitted changes,
     *  otherwise the newest commit. */
    public static RepoState state(RepositorySnapshot s) {
        RepoState r = new RepoState();
        r.real = true;
        fill(r, s);
        // "wip" is the selection id of the working-tree pseudo-row; commit rows are selected by
        // their full commit id.
        r.sel = hasWorkingTreeRow(r) ? "wip" : (r.commits.isEmpty() ? null : r.commits.get(0).id());
        return r;
    }

    /** Update an existing {@link RepoState} in place, keeping the selection
     *  while it still exists. */
    static void apply(RepoState r, RepositorySnapshot s) {
        String previous = r.sel;
        fill(r, s);
        boolean stillThere = "wip".equals(previous)
                ? hasWorkingTreeRow(r)
                : previous != null && r.commit(previous) != null;
        // Fallback order when the old selection is gone: the working tree if it has a row, then
        // the HEAD commit, then the first commit in the list. With no commits the selection is
        // null.
        r.sel = stillThere
                ? previous
                : (hasWorkingTreeRow(r)
                        ? "wip"
                        : (r.commits.isEmpty() ? null
                                : (r.headCommit() != null ? r.headCommit().id() : r.commits.get(0).id())));
        // Drop vanished commits from a multi-selection too — stale ids
        // would feed a dead range to the commit-range diff.
        r.selection.retainAll(r.commits.stream().map(Commit::id).collect(Collectors.toSet()));
        // A multi-selection needs at least two commits. One survivor clears it and leaves only the
        // single selection in sel.
        if (r.selection.size() < 2) {
            r.selection.clear();
        }
        // The working-tree diff cache is stale after any refresh; committed-file
        // diffs are immutable and are preserved.
        r.diffs.keySet().removeIf(k -> k.startsWith("wip:"));
        r.loading.removeIf(k -> k.startsWith("wip:"));
    }

    /** The working tree exists as a pseudo-row only with uncommitted changes —
     *  including a change that is fully staged — or mid-merge/rebase/sequence. */
    public static boolean hasWorkingTreeRow(RepoState r) {
        // A merge, rebase or sequence in progress keeps the row even when nothing is changed.
        return !r.wip.isEmpty() || r.mergeInProgress || r.rebaseInProgress || r.sequenceInProgress();
    }

    private static void fill(RepoState r, RepositorySnapshot s) {
        r.head = s.currentBranch().orElse("HEAD (detached)");
        r.totalCommits = s.commits().size();
        r.mergeInProgress = s.mergeInProgress();
        r.rebaseInProgress = s.rebaseInProgress();
        r.sequence = s.sequence();
        r.fingerprint = fingerprint(s.status(), s.branches(), s.currentBranch(), s.tracking());
        r.detachedHeadId = s.detachedHead();
        // Branch comparison against the upstream.
        r.ahead = s.tracking().map(TrackingInfo::ahead).orElse(0);
        r.behind = s.tracking().map(TrackingInfo::behind).orElse(0);
        r.upstream = s.tracking().map(TrackingInfo::upstream).orElse("");
        // An absent flow only clears flowReady. flowProduction and flowDevelopment keep their
        // earlier values in apply().
        r.flowReady = s.flow().isPresent();
        r.flowConfig = s.flow().orElse(null);
        s.flow().ifPresent(f -> {
            r.flowProduction = f.production();
            r.flowDevelopment = f.development();
        });

        // Refs grouped by the commit they sit on (BranchInfo/TagInfo carry the id).
        // Remote-tracking refs also build the sidebar remote tree in the same
        // pass; insertion order keeps the sidebar stable across reloads.
        Map<String, List<Ref>> refsByCommit = new LinkedHashMap<>();
        List<String> locals = new ArrayList<>();
        Map<String, List<String>> remotes = new LinkedHashMap<>();
        // Configured remotes are seeded first, so a remote with no fetched branches still shows,
        // in configured order.
        for (RemoteInfo ri : s.remotes()) {
            remotes.put(ri.name(), new ArrayList<>());
        }
        for (BranchInfo b : s.branches()) {
            if (b.remote()) {
                // The refs/remotes/<remote>/HEAD symref is not a real remote
                // branch.
                if (b.name().endsWith("/HEAD")) {
                    continue;
                }
                refsByCommit.computeIfAbsent(b.commitId(), k -> new ArrayList<>()).add(Ref.remote(b.name()));
                // The split is at the first '/': "origin/feature/x" goes under "origin" as
                // "feature/x". A name with no slash is grouped under "remote".
                int slash = b.name().indexOf('/');
                String remote = slash < 0 ? "remote" : b.name().substring(0, slash);
                remotes.computeIfAbsent(remote, k -> new ArrayList<>())
                        .add(slash < 0 ? b.name() : b.name().substring(slash + 1));
                continue;
            }
            locals.add(b.name());
            refsByCommit.computeIfAbsent(b.commitId(), k -> new ArrayList<>()).add(Ref.branch(b.name()));
        }
        List<String> tagNames = new ArrayList<>();
        for (TagInfo t : s.tags()) {
            tagNames.add(t.name());
            refsByCommit.computeIfAbsent(t.commitId(), k -> new ArrayList<>()).add(Ref.tag(t.name()));
        }
        // Version-aware, descending: 1.10.0 > 1.9.0. Natural
        // ordering over digit runs, not plain lexicographic.
        tagNames.sort(Comparator.comparing((String n) -> n, SnapshotMapper::naturalCompare).reversed());

        ZoneId zone = ZoneId.systemDefault();
        // "today" is fixed once per fill, so every label in one snapshot uses the same day.
        LocalDate today = LocalDate.now(zone);
        List<Commit> commits = new ArrayList<>();
        for (CommitInfo c : s.commits()) {
            commits.add(new Commit(
                    c.id(), c.shortId(), c.summary(), "",
                    new Author(c.authorName(), c.authorEmail()),
                    relative(c.authorTime(), zone, today),
                    refsByCommit.getOrDefault(c.id(), List.of()),
                    c.parentIds(), List.of()));
        }
        r.commits = commits;
        r.branches = locals;
        r.tags = tagNames;
        r.stashes = s.stashes().stream()
                .map(st -> new Stash(st.message(), List.of(),
                        // EPOCH marks a stash without a known date:
                        // an empty label beats a fake 1970 date.
                        st.time().equals(Instant.EPOCH) ? "" : relative(st.time(), zone, today)))
                .toList();
        r.remotes = remotes.entrySet().stream().map(e -> new Remote(e.getKey(), e.getValue())).toList();
        r.remoteUrls = new LinkedHashMap<>();
        for (RemoteInfo ri : s.remotes()) {
            r.remoteUrls.put(ri.name(), ri.url());
        }
        r.wip = files(s.status());
    }

    /** Paths can re-appear (e.g. a file both staged and unstaged) — each
     *  path shows one row, CONFLICTED dominating. */
    static List<FileChange> files(List<StatusEntry> status) {
        Map<String, FileChange> byPath = new LinkedHashMap<>();
        for (StatusEntry e : status) {
            char kind = switch (e.kind()) {
                // Untracked files are shown as added.
                case ADDED, UNTRACKED -> 'A';
                case DELETED -> 'D';
                case MODIFIED -> 'M';
                case CONFLICTED -> 'U';
            };
            // The status of the first row for a path is kept, except that a later CONFLICTED row
            // replaces it. A first 'U' also survives, so 'U' wins in any order. Staged is true if
            // any row for the path is staged.
            byPath.merge(e.path(), new FileChange(kind, e.path(), e.staged()),
                    (a, b) -> new FileChange(
                            b.status() == 'U' ? 'U' : a.status(),
                            a.path(),
                            a.staged() || b.staged()));
        }
        // The result keeps the order in which each path first appeared, in a new mutable list.
        return new ArrayList<>(byPath.values());
    }

    static List<FileChange> commitFiles(List<ChangedFile> changed) {
        return changed.stream().map(SnapshotMapper::file).toList();
    }

    /** Maps a committed file change to a {@link FileChange} with its added and
     *  deleted line counts. */
    public static FileChange file(ChangedFile f) {
        char status = switch (f.kind()) {
            case ADDED -> 'A';
            case DELETED -> 'D';
            case MODIFIED -> 'M';
        };
        return new FileChange(status, f.path(), false, f.added(), f.deleted());
    }

    /** Rendered diff lines; huge files are cut off with a marker. */
    static List<DiffLine> diffLines(FileDiff diff) {
        if (diff.binary()) {
            return List.of(new DiffLine('@', null, null, "Binary file — no text preview"));
        }
        if (diff.hunks().isEmpty()) {
            return List.of(new DiffLine('@', null, null, "No textual changes"));
        }
        // Carriage returns are removed so CRLF files parse like LF files.
        List<DiffLine> lines = Diffs.parse(diff.hunks().replace("\r", ""));
        if (lines.size() <= MAX_DIFF_LINES) {
            return lines;
        }
        // The slice is copied so the result does not stay a view of the full list. For example,
        // 7200 lines give 5000 lines plus one marker: "cut off after 5000 of 7200 lines".
        List<DiffLine> cut = new ArrayList<>(lines.subList(0, MAX_DIFF_LINES));
        cut.add(new DiffLine('@', null, null,
                "… diff cut off after " + MAX_DIFF_LINES + " of " + lines.size() + " lines"));
        return cut;
    }

    /** Sectioned diff for a working-tree file: unstaged hunks first then
     *  staged hunks, each section headed by a section divider line and its
     *  hunk headers tagged with the stage action that applies to that hunk. */
    static List<DiffLine> wipDiffLines(FileDiff unstaged, FileDiff staged) {
        boolean noText = unstaged.hunks().isEmpty() && staged.hunks().isEmpty();
        // The binary check runs before the empty check because a binary diff can have no hunks. It
        // still shows the binary notice, not "No textual changes".
        if (unstaged.binary() || staged.binary()) {
            return List.of(new DiffLine('@', null, null, "Binary file — no text preview"));
        }
        if (noText) {
            return List.of(new DiffLine('@', null, null, "No textual changes"));
        }
        List<DiffLine> lines = new ArrayList<>();
        addSection(lines, "Unstaged changes", unstaged, "stage");
        addSection(lines, "Staged changes (go into the next commit)", staged, "unstage");
        return lines;
    }

    private static void addSection(List<DiffLine> out, String title, FileDiff diff, String action) {
        // An empty side adds no heading, so a file with only staged changes shows just the staged
        // section.
        if (diff.hunks().isEmpty()) {
            return;
        }
        out.add(new DiffLine('S', null, null, title));
        // Each section is capped at MAX_DIFF_LINES on its own, so a file can render up to twice
        // the cap plus markers and headings.
        for (DiffLine line : diffLines(diff)) {
            // Only real "@@" hunk headers get the action. The single '@' info lines from diffLines
            // (binary, no changes, cut off) do not start with "@@" and stay untouched.
            out.add(line.type() == '@' && line.text().startsWith("@@") ? line.withAction(action) : line);
        }
    }

    /** A hash of the snapshot inputs the view model depends on. */
    static int fingerprint(Object status, Object branches, Object currentBranch, Object tracking) {
        // Equal fingerprints are only a hint, since Objects.hash can collide. Equality depends on
        // the equals/hashCode of the given objects.
        return Objects.hash(status, branches, currentBranch, tracking);
    }

    /**
     * Version-aware ordering ("natural sort"): runs of digits compare by
     * numeric value, so {@code v1.10.0 > v1.9.0}, where plain lexicographic
     * comparison would rank the 10-tag first.
     */
    static int naturalCompare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char x = a.charAt(i);
            char y = b.charAt(j);
            if (Character.isDigit(x) && Character.isDigit(y)) {
                int si = i;
                int sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && Character.isDigit(b.charAt(j))) {
                    j++;
                }
                // BigInteger lets digit runs of any length compare by value without long overflow.
                int c = new BigInteger(a.substring(si, i))
                        .compareTo(new BigInteger(b.substring(sj, j)));
                if (c != 0) {
                    return c;
                }
            } else {
                if (x != y) {
                    return Character.compare(x, y);
                }
                i++;
                j++;
            }
        }
        // When all compared parts are equal, the string with the shorter unread remainder sorts
        // first, so "v1" < "v1.0". Leading zeros are ignored in digit runs, so "a01" and "a1"
        // compare as equal.
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /** Human-friendly relative time label. */
    static String relative(Instant t, ZoneId zone, LocalDate today) {
        ZonedDateTime dt = t.atZone(zone);
        LocalDate d = dt.toLocalDate();
        if (d.equals(today)) {
            return "Today " + TIME.format(dt);
        }
        // Dates after today fall through to the month-day formats.
        if (d.equals(today.minusDays(1))) {
            return "Yesterday";
        }
        // The year is shown only outside the current year.
        return (d.getYear() == today.getYear() ? DAY : DAY_YEAR).format(dt);
    }
}
