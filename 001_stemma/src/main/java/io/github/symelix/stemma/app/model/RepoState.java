package io.github.symelix.stemma.app.model;

import io.github.symelix.stemma.git.api.SequenceKind;
import io.github.symelix.stemma.gitflow.GitFlowConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Mutable state of the opened repository: commits, working tree, refs, remotes and selection.
 */
public final class RepoState {
    /**
     * Operations replace this list instead of editing it, and several leave an unmodifiable
     * Stream.toList result here, so change commits only by assigning a new list.
     */
    public List<Commit> commits = new ArrayList<>();
    public List<FileChange> wip = new ArrayList<>();
    public List<String> branches = new ArrayList<>();
    public List<Remote> remotes = new ArrayList<>();
    /** Remote name -> URL. */
    public Map<String, String> remoteUrls = new LinkedHashMap<>();
    public List<String> tags = new ArrayList<>();
    public List<Stash> stashes = new ArrayList<>();
    public String head = "main";
    /**
     * Raised by one for each addCommit and reset to zero by push.
     */
    public int ahead;
    public int behind;
    // null until something is selected
    public String sel;
    /** Commits chosen by a ctrl/shift click; more than one means a multi-selection. */
    public final LinkedHashSet<String> selection = new LinkedHashSet<>();
    /** Anchor for shift+click range selection. */
    public String anchor;
    public String msg = "";
    public String desc = "";
    public String templateBranch;
    // cleared whenever the selection changes
    public DiffSel diff;
    /** Whether this state is loaded from a real repository. */
    public boolean real;
    public int totalCommits;
    /** A merge is in progress. */
    public boolean mergeInProgress;
    /** A rebase is in progress. */
    public boolean rebaseInProgress;
    public String tagsRemote = "";
    /** Remote tag names once fetched; null until then. */
    public Set<String> remoteTagNames;
    /** Kind of the sequencer operation in progress, NONE when idle. */
    public SequenceKind sequence = SequenceKind.NONE;
    public int fingerprint;

    public boolean sequenceInProgress() {
        return sequence != SequenceKind.NONE;
    }

    public String labelRepoKey = "";
    public final LinkedHashSet<String> pendingLabels = new LinkedHashSet<>();

    /** Commit the detached HEAD points at; empty when HEAD is on a branch. */
    public String detachedHeadId = "";
    /** Upstream of the current branch (e.g. "origin/main"); empty = unpublished. */
    public String upstream = "";
    /** Whether git-flow is set up. */
    public boolean flowReady;
    /** Production branch of the git-flow config, e.g. "main". */
    public String flowProduction = "main";
    /** Development branch of the git-flow config, e.g. "develop". */
    public String flowDevelopment = "develop";
    /** The whole git-flow configuration (branch prefixes too); null when git-flow is not set up. */
    public GitFlowConfig flowConfig;

    /** Loaded commit details. */
    public final Map<String, CommitDetail> details = new HashMap<>();
    /** Parsed diff lines. */
    public final Map<String, List<DiffLine>> diffs = new HashMap<>();
    /** Keys currently being loaded. */
    public final Set<String> loading = new HashSet<>();
    /**
     * Counter for synthetic commit ids; together with System.nanoTime it keeps ids from addCommit
     * distinct within this state.
     */
    private int seq;

    /**
     * Linear scan in list order; the first commit that carries a local branch ref of that name
     * wins.
     */
    public Optional<Commit> branchCommit(String name) {
        return commits.stream().filter(c -> c.refs().stream()
                .anyMatch(r -> r.kind() == RefKind.BRANCH && r.name().equals(name))).findFirst();
    }

    public Optional<Commit> remoteBranchCommit(String remote, String branch) {
        // Remote refs are named "remote/branch", so "origin" and "main" give "origin/main".
        String full = remote + "/" + branch;
        return commits.stream().filter(c -> c.refs().stream()
                .anyMatch(r -> r.kind() == RefKind.REMOTE && r.name().equals(full))).findFirst();
    }

    /**
     * The first-parent run from HEAD to target, tip-first, or empty when it crosses a merge,
     * target is not reached along first parents, or it holds fewer than two commits.
     */
    public List<Commit> squashChain(Commit target) {
        List<Commit> chain = firstParentChain(target);
        // A chain of one is HEAD alone, which leaves nothing to squash.
        return chain.size() < 2 ? List.of() : chain;
    }

    /** HEAD..target along first parents, tip-first, or empty when a merge lies on the way or target is not reached. */
    public List<Commit> firstParentChain(Commit target) {
        Commit c = headCommit();
        if (c == null || target == null) return List.of();
        List<Commit> chain = new ArrayList<>();
        while (c != null) {
            // This is checked before the target test, so a merge at HEAD or at the target itself
            // also gives an empty chain.
            if (c.isMerge()) return List.of();
            chain.add(c);
            if (c.id().equals(target.id())) return chain;
            // Only the first parent is followed; a root commit or a parent missing from the loaded
            // commits ends the walk without reaching the target.
            c = c.parents().isEmpty() ? null : commit(c.parents().get(0));
        }
        return List.of();
    }

    /** Commits reachable from the upstream but not from HEAD. Empty when there is no upstream
     * or its tip is not among the loaded commits. */
    public List<Commit> onlyOnUpstream() {
        if (upstream.isEmpty()) return List.of();
        Commit tip = commits.stream()
                .filter(c -> c.refs().stream().anyMatch(r ->
                        r.kind() == RefKind.REMOTE && r.name().equals(upstream)))
                .findFirst().orElse(null);
        if (tip == null) return List.of();
        // A null HEAD gives an empty set, so every loaded ancestor of the upstream tip then
        // counts.
        Set<String> mine = ancestors(headCommit());
        Set<String> theirs = ancestors(tip);
        theirs.removeAll(mine);
        // Filtering commits keeps the result in table order rather than walk order.
        return commits.stream().filter(c -> theirs.contains(c.id())).toList();
    }

    private Set<String> ancestors(Commit start) {
        Set<String> seen = new HashSet<>();
        if (start == null) return seen;
        ArrayDeque<String> todo = new ArrayDeque<>(List.of(start.id()));
        while (!todo.isEmpty()) {
            Commit c = commit(todo.poll());
            // Parents that are not loaded are dropped, and seen.add stops shared ancestors below
            // merges from being walked twice.
            if (c != null && seen.add(c.id())) todo.addAll(c.parents());
        }
        return seen;
    }

    /** The commit of the HEAD branch, or the detached tip when HEAD names no branch; null if neither is found. */
    public Commit headCommit() {
        // The HEAD branch wins; detachedHeadId is used only when no loaded commit carries a branch
        // named head.
        return branchCommit(head).orElseGet(() ->
                detachedHeadId.isEmpty() ? null : commit(detachedHeadId));
    }

    public Commit commit(String id) {
        return commits.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    /** The selected commit for per-commit operations; wip maps to HEAD. */
    public Commit target() {
        if ("wip".equals(sel)) return headCommit();
        // A null or unknown sel also falls back to HEAD.
        Commit c = commit(sel);
        return c != null ? c : headCommit();
    }

    /** Explicitly ctrl/shift-selected commits in table order, or just the target (plain click). */
    public List<Commit> selectedCommits() {
        if ("wip".equals(sel)) return List.of();
        // The multi-selection counts only while sel is part of it, and the result follows the
        // commit list, not click order.
        if (selection.size() > 1 && selection.contains(sel)) {
            return commits.stream().filter(c -> selection.contains(c.id())).toList();
        }
        Commit c = commit(sel);
        return c == null ? List.of() : List.of(c);
    }

    /** @return true when several commits are selected */
    public boolean multiSelected() {
        return selectedCommits().size() > 1;
    }

    /** @return true when the commit is part of the current selection */
    public boolean isSelected(String commitId) {
        return selectedCommits().stream().anyMatch(c -> c.id().equals(commitId));
    }

    /**
     * Click semantics of the commit table: plain click selects one, ctrl/cmd toggles, shift
     * extends from the anchor through the visible order.
     */
    public void selectCommit(String id, List<String> visibleOrder, boolean toggle, boolean range) {
        // The diff and file selection belong to the commit shown before, so every click drops
        // them.
        diff = null;
        fileSel.clear();
        // Range and toggle need a commit to start from; from the working tree or from nothing they
        // act as a plain click.
        boolean fromCommit = sel != null && !"wip".equals(sel) && commit(sel) != null;
        if (range && fromCommit && anchor != null
                && visibleOrder.contains(anchor) && visibleOrder.contains(id)) {
            int a = visibleOrder.indexOf(anchor);
            int b = visibleOrder.indexOf(id);
            selection.clear();
            // The range is inclusive: anchor at index 5 and a click at index 2 select indices 2 to
            // 5, four commits. The anchor stays put, so further shift-clicks pivot on it.
            selection.addAll(visibleOrder.subList(Math.min(a, b), Math.max(a, b) + 1));
            sel = id;
        } else if (toggle && fromCommit) {
            // Seeds the set with the current commit, so a first ctrl-click gives two selected
            // commits.
            if (!selection.contains(sel)) {
                selection.clear();
                selection.add(sel);
            }
            if (!selection.remove(id)) selection.add(id);
            anchor = id;
            // A single remaining commit is kept as sel with an empty set; toggling off the only
            // commit leaves id selected.
            if (selection.size() < 2) {
                String only = selection.isEmpty() ? id : selection.iterator().next();
                selection.clear();
                sel = only;
            } else {
                // When id was just removed, sel moves to the latest added entry that is still
                // selected.
                sel = selection.contains(id) ? id
                        : selection.stream().reduce((x, y) -> y).orElse(id);
            }
        } else {
            selection.clear();
            sel = id;
            anchor = id;
        }
    }

    /** Selects the working tree and clears the commit selection. */
    public void selectWorkingTree() {
        selection.clear();
        sel = "wip";
        diff = null;
    }

    /** @return true when the working tree is selected and has changes, or a merge is in progress */
    public boolean hasWipSelected() {
        // A merge in progress counts even when there are no changed files.
        return "wip".equals(sel) && (!wip.isEmpty() || mergeInProgress);
    }

    public void addCommit(String subject, String body, List<FileChange> files, List<String> parents) {
        Commit hc = headCommit();
        String id = "n" + (seq++) + "-" + System.nanoTime();
        // 1 << 28 is 16^7, so the value always prints as exactly seven hex digits, from 0000000 to
        // fffffff.
        String sha = String.format("%07x", ThreadLocalRandom.current().nextInt(1 << 28));
        // Null parents means a normal commit on HEAD; with no HEAD it becomes a root commit.
        List<String> ps = parents != null ? parents : (hc != null ? List.of(hc.id()) : List.of());
        Commit nc = new Commit(id, sha, subject, body == null ? "" : body, Author.TW, "Just now",
                List.of(Ref.branch(head)), ps, files);
        // The new commit goes first, and the head branch ref moves off the old HEAD commit; its
        // other refs stay.
        List<Commit> list = new ArrayList<>();
        list.add(nc);
        for (Commit c : commits) {
            // Identity comparison works because hc was taken from this same list.
            list.add(c == hc ? c.withRefs(c.refs().stream()
                    .filter(r -> r.kind() != RefKind.BRANCH || !r.name().equals(head)).toList()) : c);
        }
        commits = list;
        ahead++;
        sel = id;
    }

    public boolean createBranch(String name, String atId, boolean checkout) {
        // A duplicate name changes nothing. When atId matches no commit, the name is listed but no
        // commit carries the ref.
        if (branches.contains(name)) return false;
        branches = append(branches, name);
        commits = commits.stream().map(c -> c.id().equals(atId)
                ? c.withRefs(append(c.refs(), Ref.branch(name))) : c).toList();
        if (checkout) head = name;
        return true;
    }

    public boolean merge(String name, String into, boolean deleteSource) {
        Optional<Commit> src = branchCommit(name);
        Optional<Commit> dst = branchCommit(into != null ? into : head);
        // The same tip on both sides means there is nothing to merge.
        if (src.isEmpty() || dst.isEmpty() || src.get() == dst.get()) return false;
        // Switching head first makes the merge commit land on the target branch and name it in the
        // subject.
        if (into != null) head = into;
        // The target tip is the first parent, so firstParentChain follows the target branch.
        addCommit("Merge branch '" + name + "' into " + head, "", null, List.of(dst.get().id(), src.get().id()));
        if (deleteSource) {
            branches = branches.stream().filter(b -> !b.equals(name)).toList();
            // Only the source ref goes away; its commits remain in history.
            commits = commits.stream().map(c -> c.withRefs(c.refs().stream()
                    .filter(r -> r.kind() != RefKind.BRANCH || !r.name().equals(name)).toList())).toList();
        }
        return true;
    }

    /** @return the number of committed files (all changes when nothing is staged) */
    public int commitWip(String summary, String description) {
        List<FileChange> staged = wip.stream().filter(FileChange::staged).toList();
        // With nothing staged every change is committed; the copy lets the filter below still see
        // them.
        List<FileChange> use = staged.isEmpty() ? new ArrayList<>(wip) : staged;
        addCommit(summary, description, use.stream().map(f -> f.withStaged(false)).toList(), null);
        // Paths are matched rather than entries, so every working-tree entry with a committed path
        // is removed.
        wip = wip.stream().filter(w -> use.stream().noneMatch(u -> u.path().equals(w.path()))).toList();
        msg = "";
        desc = "";
        return use.size();
    }

    public int push() {
        int n = ahead;
        // With nothing ahead, the remote ref is left where it is.
        if (n == 0) return 0;
        Commit hc = headCommit();
        // This always uses the origin remote, whatever upstream holds.
        String rn = "origin/" + head;
        commits = commits.stream().map(c -> {
            // The remote ref is removed from every commit and put back only on HEAD; with no HEAD
            // it vanishes.
            List<Ref> refs = new ArrayList<>(c.refs().stream().filter(r -> !r.name().equals(rn)).toList());
            if (c == hc) refs.add(Ref.remote(rn));
            return c.withRefs(refs);
        }).toList();
        ahead = 0;
        return n;
    }

    public void stash() {
        Commit hc = headCommit();
        List<Stash> list = new ArrayList<>();
        // The newest stash goes first, so index 0 is the latest. The old wip list is handed over
        // and wip gets a new one.
        list.add(new Stash("WIP on " + head + ": " + (hc != null ? hc.subject() : ""), wip));
        list.addAll(stashes);
        stashes = list;
        wip = new ArrayList<>();
        // Without a HEAD commit, sel is left as it was.
        if (hc != null) sel = hc.id();
    }

    public void discard() {
        Commit hc = headCommit();
        wip = new ArrayList<>();
        if (hc != null) sel = hc.id();
    }

    public void popStash(int index) {
        // An index out of range throws before any state changes.
        Stash st = stashes.get(index);
        List<FileChange> w = new ArrayList<>(wip);
        // Stashed files are appended, so a path already in wip appears twice.
        w.addAll(st.files());
        wip = w;
        List<Stash> rest = new ArrayList<>(stashes);
        // The argument is an int, so this removes by position.
        rest.remove(index);
        stashes = rest;
        sel = "wip";
    }

    public void tag(String name, String atId) {
        // The newest tag goes first; duplicates are not checked.
        tags = prepend(tags, name);
        commits = commits.stream().map(c -> c.id().equals(atId)
                ? c.withRefs(append(c.refs(), Ref.tag(name))) : c).toList();
    }

    /** Toggles the checkbox of a changed file (working tree). */
    public void toggleStaged(String path) {
        wip = wip.stream().map(f -> f.path().equals(path) ? f.withStaged(!f.staged()) : f).toList();
    }

    public void setAllStaged(boolean staged) {
        wip = wip.stream().map(f -> f.withStaged(staged)).toList();
    }

    /** Stages or unstages the given paths at once. */
    public void setStaged(Collection<String> paths, boolean staged) {
        wip = wip.stream().map(f -> paths.contains(f.path()) ? f.withStaged(staged) : f).toList();
    }

    public final Set<String> fileSel = new LinkedHashSet<>();
    private String fileAnchor;

    /** Select semantics for the file list: plain click, cmd toggle, shift range from the anchor. */
    public void selectFile(String path, List<String> order, boolean toggle, boolean range) {
        // Unlike selectCommit, a range here needs no prior commit and leaves the anchor in place.
        if (range && fileAnchor != null && order.contains(fileAnchor) && order.contains(path)) {
            int a = order.indexOf(fileAnchor);
            int b = order.indexOf(path);
            fileSel.clear();
            fileSel.addAll(order.subList(Math.min(a, b), Math.max(a, b) + 1));
        } else if (toggle) {
            // Toggling works from an empty selection and may leave it empty.
            if (!fileSel.remove(path)) fileSel.add(path);
            fileAnchor = path;
        } else {
            fileSel.clear();
            fileSel.add(path);
            fileAnchor = path;
        }
    }

    /** Selected changed files in working-tree order. */
    public List<FileChange> selectedFiles() {
        return wip.stream().filter(f -> fileSel.contains(f.path())).toList();
    }

    /**
     * Both helpers copy, so callers can pass the unmodifiable lists from List.of or toList.
     */
    private static <T> List<T> append(List<T> l, T x) {
        List<T> r = new ArrayList<>(l);
        r.add(x);
        return r;
    }

    private static <T> List<T> prepend(List<T> l, T x) {
        List<T> r = new ArrayList<>();
        r.add(x);
        r.addAll(l);
        return r;
    }
}
