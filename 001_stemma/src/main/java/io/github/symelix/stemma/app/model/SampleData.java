/*
 * Builds fixed demo repositories for the showcase without touching git. repoFor copies a fresh
 * commit history, working-tree changes and stashes into a new RepoState, taking its ahead, behind
 * and change counts from a LibraryEntry. freshRepo builds a one-commit state instead. Commits
 * built here have null file lists, so filesOf derives their files from the commit's position in
 * FILES. Every call that returns commits builds new objects, so edits made through one RepoState
 * do not reach another.
 */
package io.github.symelix.stemma.app.model;

import java.util.ArrayList;
import java.util.List;

/** Sample data for the showcase. */
public final class SampleData {
    private SampleData() {}

    /**
     * filesOf indexes this list modulo 9, so changing its length means changing those moduli too.
     */
    public static final List<FileChange> FILES = List.of(
            new FileChange('M', "src/main/java/app/stemma/ui/CommitTable.java"),
            new FileChange('M', "src/main/java/app/stemma/ui/graph/LaneLayout.java"),
            new FileChange('A', "src/main/java/app/stemma/ui/stash/StashListCell.java"),
            new FileChange('M', "src/main/resources/app/stemma/ui/main.css"),
            new FileChange('M', "src/main/java/app/stemma/git/RepositoryService.java"),
            new FileChange('D', "src/main/java/app/stemma/legacy/SwingBridge.java"),
            new FileChange('M', "build.gradle.kts"),
            new FileChange('A', "src/test/java/app/stemma/git/StashServiceTest.java"),
            new FileChange('M', "CHANGELOG.md")
    );

    public static final List<LibraryEntry> LIBRARY = List.of(
            new LibraryEntry("stemma", "stemma-desktop", "~/dev/stemma-desktop", "develop", 1, 2, 3, "2 min ago", "Java", "origin, upstream"),
            new LibraryEntry("jgit", "jgit-extensions", "~/dev/libs/jgit-extensions", "main", 0, 0, 0, "Yesterday", "Java", "origin"),
            new LibraryEntry("billing", "billing-service", "~/work/acme/billing-service", "feature/invoice-pdf", 4, 0, 12, "3 days ago", "Kotlin", "origin"),
            new LibraryEntry("infra", "infra-terraform", "~/work/acme/infra-terraform", "main", 0, 5, 0, "Last week", "HCL", "origin"),
            new LibraryEntry("dotfiles", "dotfiles", "~/dotfiles", "master", 0, 0, 1, "2 weeks ago", "Shell", "origin"),
            new LibraryEntry("samples", "openjfx-samples", "~/dev/oss/openjfx-samples", "main", 0, 0, 0, "Oct 3", "Java", "origin, upstream")
    );

    /**
     * Entry 0 is staged and the others are not, which lets the commit box show both states;
     * repoFor also reuses entries 0 and 1 as stash contents.
     */
    private static List<FileChange> wipFiles() {
        return List.of(
                new FileChange('M', "src/main/java/app/stemma/ui/CommitTable.java", true),
                new FileChange('M', "src/main/resources/app/stemma/ui/main.css", false),
                new FileChange('A', "src/main/java/app/stemma/ui/blame/BlameGutter.java", false)
        );
    }

    /**
     * Leaves the file list null on purpose, which makes filesOf synthesise the changed files; a
     * null body becomes an empty string.
     */
    private static Commit c(String id, String sha, String subject, Author a, String date,
                             List<Ref> refs, List<String> parents, String body) {
        return new Commit(id, sha, subject, body == null ? "" : body, a, date, refs, parents, null);
    }

    /**
     * Commits are listed tip-first, and every commit comes after all commits that name it as a
     * parent. b1 is the feature/blame-view tip, and a1 carries develop, which repoFor makes HEAD.
     * A new mutable list is returned on each call, so callers may edit it.
     */
    private static List<Commit> history() {
        return new ArrayList<>(List.of(
                c("b1", "e41c9a2", "WIP: blame gutter with author heatmap", Author.PR, "Today 13:48", List.of(Ref.branch("feature/blame-view")), List.of("a4"), null),
                c("a1", "9f3d0b7", "Merge branch 'feature/stash-panel' into develop", Author.LH, "Today 11:20", List.of(Ref.branch("develop")), List.of("a2", "a3"), null),
                c("a2", "c27e4a1", "Bind toolbar actions to keyboard shortcuts", Author.TW, "Today 10:02", List.of(Ref.remote("origin/develop")), List.of("a4"), "Ctrl+K commit, Ctrl+Shift+P push, Ctrl+Shift+L pull.\nShortcuts are registered on the Scene so they work while the commit table has focus."),
                c("a3", "5b81e0f", "Stash panel: apply, pop and drop actions", Author.LH, "Yesterday", List.of(Ref.branch("feature/stash-panel"), Ref.remote("origin/feature/stash-panel")), List.of("a5"), null),
                c("a4", "0ad6f39", "Fix NPE when remote has no default HEAD", Author.JK, "Yesterday", List.of(), List.of("a6"), "RemoteConfig#getHead returned null for mirrors created with --mirror. Fall back to the first fetched ref."),
                c("a5", "7e2c4d8", "Render stash entries with a custom ListCell", Author.LH, "Yesterday", List.of(), List.of("a6"), null),
                c("a6", "d19a7b3", "Merge tag 'v1.4.0' into develop", Author.TW, "Nov 14", List.of(), List.of("a7", "a8"), null),
                c("a7", "3c6f2e9", "Commit table: virtualise rows for large histories", Author.PR, "Nov 14", List.of(), List.of("a11"), "Histories over 50k commits now load in under a second. Rows are fetched in pages of 500 through RevWalk."),
                c("a8", "b84e1c0", "Merge branch 'release/1.4.0'", Author.TW, "Nov 13", List.of(Ref.branch("main"), Ref.remote("origin/main"), Ref.tag("v1.4.0")), List.of("a12", "a9"), null),
                c("a9", "61f0a5d", "Bump version to 1.4.0", Author.TW, "Nov 13", List.of(Ref.branch("release/1.4.0")), List.of("a10"), null),
                c("a10", "f2b9c34", "Release notes for 1.4.0", Author.TW, "Nov 12", List.of(), List.of("a11"), null),
                c("a11", "8a4d7e2", "Merge branch 'feature/clone-dialog' into develop", Author.LH, "Nov 11", List.of(), List.of("a13", "a14"), null),
                c("a13", "4e0b9f1", "Graph: reuse free lanes when branches end", Author.PR, "Nov 10", List.of(), List.of("a15"), null),
                c("a14", "a7c3d60", "Clone dialog with progress monitor", Author.LH, "Nov 9", List.of(), List.of("a15"), null),
                c("a15", "2d5e8a9", "Merge tag 'v1.3.2' into develop", Author.JK, "Nov 6", List.of(), List.of("a16", "a12"), null),
                c("a12", "96b1f4e", "Hotfix 1.3.2: credential helper on Windows", Author.JK, "Nov 5", List.of(Ref.tag("v1.3.2")), List.of("a17"), null),
                c("a16", "c0e7a2b", "Migrate build to the Java 21 toolchain", Author.TW, "Nov 4", List.of(), List.of("a17"), "Maven release set to 21, records for value types in the git layer, virtual threads for fetch and push."),
                c("a17", "1f8d3c5", "Merge branch 'release/1.3.0'", Author.TW, "Oct 28", List.of(Ref.tag("v1.3.0")), List.of("a18"), null),
                c("a18", "e5a2b91", "Initial JavaFX shell with repository tabs", Author.LH, "Oct 2", List.of(), List.of(), null)
        ));
    }

    /** Commits one to six of the sample history. */
    public static List<Commit> recentCommits() {
        // Indices 1 to 6 are a1 through a6, which leaves out the b1 tip; the result is a view of a
        // list made just for this call.
        return history().subList(1, 7);
    }

    public static RepoState repoFor(LibraryEntry lib) {
        RepoState r = new RepoState();
        r.commits = history();
        // Only repositories that report pending changes get working-tree files; the copy keeps the
        // list mutable.
        r.wip = lib.changes() > 0 ? new ArrayList<>(wipFiles()) : new ArrayList<>();
        r.branches = new ArrayList<>(List.of("develop", "main", "feature/blame-view", "feature/stash-panel", "release/1.4.0"));
        r.remotes = List.of(new Remote("origin", List.of("develop", "main", "feature/stash-panel")),
                new Remote("upstream", List.of("main")));
        r.tags = new ArrayList<>(List.of("v1.4.0", "v1.3.2", "v1.3.0"));
        // Stashes reuse working-tree entries 1 and 0, so they hold the same paths as the pending
        // changes.
        List<FileChange> w = wipFiles();
        r.stashes = new ArrayList<>(List.of(
                new Stash("WIP on develop: toolbar spacing", List.of(w.get(1))),
                new Stash("On feature/clone-dialog: progress copy", List.of(w.get(0)))));
        // develop is the branch ref on a1, so headCommit resolves to a1 here.
        r.head = "develop";
        r.ahead = lib.ahead();
        r.behind = lib.behind();
        // With pending changes the working tree starts selected; otherwise a1, the HEAD commit,
        // does.
        r.sel = lib.changes() > 0 ? "wip" : "a1";
        return r;
    }

    /** State of a freshly initialised repository: one initial commit on one branch. */
    public static RepoState freshRepo(LibraryEntry lib) {
        RepoState r = new RepoState();
        // A null or blank branch name falls back to main, and the single commit gets that branch
        // ref.
        String b = lib.branch() != null && !lib.branch().isBlank() ? lib.branch() : "main";
        // This commit has explicit files, so filesOf returns them as they are.
        r.commits = new ArrayList<>(List.of(new Commit("r0", "0c1f2aa", "Initial commit", "",
                Author.TW, "Just now", List.of(Ref.branch(b)), List.of(),
                List.of(new FileChange('A', "README.md"), new FileChange('A', ".gitignore")))));
        r.branches = new ArrayList<>(List.of(b));
        r.head = b;
        r.sel = "r0";
        return r;
    }

    /**
     * Commits with their own file lists are returned unchanged. For the others, the list position
     * picks three FILES entries spaced four apart and keeps one to three of them. At idx 4, for
     * example, it picks entries 4, 8 and 2 ((4+7)%9) and keeps the first 1+4%3 = 2 of them.
     */
    public static List<FileChange> filesOf(RepoState r, Commit c) {
        if (c.files() != null) return c.files();
        // A commit not found in the list gives -1, which is clamped to 0, so it gets the one file
        // at FILES[0].
        int idx = Math.max(0, r.commits.indexOf(c));
        List<FileChange> all = List.of(
                FILES.get(idx % 9), FILES.get((idx + 4) % 9), FILES.get((idx + 7) % 9));
        return all.subList(0, 1 + idx % 3);
    }
}
