/*
 * An abstract JUnit 5 fixture runs groups of repository jobs against whichever GitBackend a
 * subclass returns from backend(). Before each test it stores that backend and creates a
 * repository named "work" on branch main with a fixed identity; after each test it closes that
 * repository. The helpers write, read and commit files through a GitRepository's work tree, and
 * they use JGit directly to create and inspect bare repositories, so remote jobs have a target
 * that does not depend on the backend under test. Each test drives the shared repo through a
 * sequence of calls, and each assertion relies on the state the calls before it left behind, so
 * steps inside a test cannot be reordered.
 */
package io.github.symelix.stemma.git;

import io.github.symelix.stemma.git.api.BackupInfo;
import io.github.symelix.stemma.git.api.BlameOptions;
import io.github.symelix.stemma.git.api.BranchInfo;
import io.github.symelix.stemma.git.api.Capability;
import io.github.symelix.stemma.git.api.ChangedFile;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.Hunks;
import io.github.symelix.stemma.git.api.MergeMode;
import io.github.symelix.stemma.git.api.MergeResult;
import io.github.symelix.stemma.git.api.PushForce;
import io.github.symelix.stemma.git.api.RebaseAction;
import io.github.symelix.stemma.git.api.RebaseResult;
import io.github.symelix.stemma.git.api.RebaseStep;
import io.github.symelix.stemma.git.api.ResetMode;
import io.github.symelix.stemma.git.api.SequenceKind;
import io.github.symelix.stemma.git.api.SequenceResult;
import io.github.symelix.stemma.git.api.StashInfo;
import io.github.symelix.stemma.git.api.StashOptions;
import io.github.symelix.stemma.git.api.StatusEntry.Kind;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.TagInfo;
import io.github.symelix.stemma.git.api.TrackingInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shared fixture of the job tests: a fresh repository with a fixed identity for each test, made by
 * the backend under test, plus helpers for files, commits and local bare remotes.
 */
public abstract class BackendJobs {

    /**
     * JUnit gives each test a new empty directory here, and every repository, bare remote, clone
     * and archive the test makes goes under it. A name such as "remote.git" therefore only has to
     * be unique within one test.
     */
    @TempDir
    protected Path tmp;
    /**
     * Set once per test, before repo is created; tests also call it directly for init, open,
     * clone, isRepository and capability checks.
     */
    protected GitBackend backend;
    /**
     * The main working repository. closeRepository closes it; repositories a test opens on its
     * own, such as clones, are closed by that test's try-with-resources.
     */
    protected GitRepository repo;

    /** The backend under test. */
    protected abstract GitBackend backend();

    /**
     * The order matters: backend must be assigned before init runs, because init reads the field.
     */
    @BeforeEach
    void openRepository() {
        backend = backend();
        repo = init("work");
    }

    @AfterEach
    void closeRepository() {
        repo.close();
    }

    /** A new repository on branch main, with its own user.name and user.email. */
    protected GitRepository init(String name) {
        // Resolves the name under tmp and initialises it with main as the first branch. Calling it
        // twice with the same name in one test would init an existing repository, which the clone
        // test expects to fail.
        return identify(backend.init(tmp.resolve(name), "main"));
    }

    /** Sets a deterministic identity in the repository's own configuration. */
    protected static GitRepository identify(GitRepository r) {
        // Written to the repository's own configuration, so commit authors do not depend on the
        // machine's global settings; several tests compare the author name.
        r.setConfig("user.name", "Tess Ter");
        r.setConfig("user.email", "tess@example.org");
        return r;
    }

    /** An empty bare repository, the stand-in for a server. */
    protected Path bare(String name) {
        // Made with JGit rather than the backend under test. Its first branch is main so that tip
        // can resolve refs/heads/main. The Git handle is closed at once and only the path is kept.
        // Any failure is rethrown unchecked, so callers need no throws clause.
        Path dir = tmp.resolve(name);
        try (Git git = Git.init().setBare(true).setInitialBranch("main").setDirectory(dir.toFile()).call()) {
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where main points in a bare repository. */
    protected static String tip(Path bare) throws IOException {
        // The branch must already exist in the bare repository, so callers use this only after
        // main has been pushed.
        try (Git git = Git.open(bare.toFile())) {
            return git.getRepository().resolve("refs/heads/main").name();
        }
    }

    /** "1\n2\n...n\n". */
    protected static String numbers(int n) {
        // For example, numbers(3) gives "1\n2\n3\n": every line, including the last, ends in a
        // newline. numbers(0) gives the empty string.
        return IntStream.rangeClosed(1, n).mapToObj(i -> i + "\n").collect(Collectors.joining());
    }

    /**
     * Writes relative to the repository's work tree and does not stage anything.
     */
    protected static void write(GitRepository r, String path, String text) {
        try {
            Path file = r.workTree().resolve(path);
            // Creating the parent directories lets nested paths such as "dir/a.txt" be written
            // into a fresh tree.
            Files.createDirectories(file.getParent());
            // Existing content is replaced, not appended to.
            Files.writeString(file, text);
        } catch (IOException e) {
            // Rethrown unchecked so the helper can be used inside lambdas and in tests that do not
            // declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    protected void write(String path, String text) {
        write(repo, path, text);
    }

    protected String read(String path) {
        try {
            // A missing file throws, so tests that expect a file to be gone check Files.exists
            // instead.
            return Files.readString(repo.workTree().resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes, stages and commits one file; returns the commit id. */
    protected static String commit(GitRepository r, String path, String text, String message) {
        // Stages only this path, but anything staged earlier goes into the same commit; the log
        // test relies on this so that bin.dat joins its second commit.
        write(r, path, text);
        r.stage(List.of(path));
        // false asks for a new commit rather than an amend.
        return r.commit(message, false);
    }

    protected String commit(String path, String text, String message) {
        return commit(repo, path, text, message);
    }

    protected String head() {
        // Needs at least one commit, since it takes the newest entry of the log.
        return repo.log(1).get(0).id();
    }

    // ---- the jobs, one test a group -------------------------------------------------------------

    @Test
    void initCloneOpenAndIsRepository() throws IOException {
        // isRepository must accept the work tree and reject the bare temp root. After that, init
        // on an existing repository and open on a plain directory must both fail.
        Path work = repo.workTree();
        assertTrue(backend.isRepository(work));
        assertFalse(backend.isRepository(tmp));
        assertThrows(GitException.class, () -> backend.init(work, "main"));
        assertThrows(GitException.class, () -> backend.open(tmp));
        // Before any commit exists, the branch name comes from the init call.
        assertEquals(Optional.of("main"), repo.currentBranch());
        String id = commit("dir/a.txt", "a\n", "First");
        // Opening a subdirectory must find the enclosing repository. toRealPath on both sides
        // makes the comparison independent of how each path is spelled or linked.
        try (GitRepository opened = backend.open(work.resolve("dir"))) {
            assertEquals(work.toRealPath(), opened.workTree().toRealPath());
            assertEquals(id, opened.log(5).get(0).id());
        }
        Path remote = bare("remote.git");
        repo.addRemote("origin", remote.toString());
        repo.push("origin", "main", true);
        // The clone is given a file URI, while the failing clone below is given a plain path that
        // does not exist.
        try (GitRepository clone = backend.cloneRepository(remote.toUri().toString(), tmp.resolve("clone"))) {
            assertEquals("a\n", Files.readString(clone.workTree().resolve("dir/a.txt")));
            assertEquals(Optional.of("main"), clone.currentBranch());
            // A clone must have exactly one remote, named origin.
            assertEquals(List.of("origin"), clone.remotes().stream().map(r -> r.name()).toList());
        }
        assertThrows(GitException.class, () -> backend.cloneRepository(tmp.resolve("none").toString(), tmp.resolve("c2")));
    }

    @Test
    void statusStageHunksLinesDiscardAndUntrack() {
        commit("a.txt", numbers(20), "Numbers");
        write("a.txt", numbers(20).replace("\n2\n", "\ntwo\n").replace("18\n", "eighteen\n"));
        write("u.txt", "new\n");
        assertEquals(List.of(new StatusEntry("a.txt", Kind.MODIFIED, false), new StatusEntry("u.txt", Kind.UNTRACKED, false)),
                repo.status());

        // The hunks are named as a diff with another context than 3 shows them.
        String unstaged = repo.diff(new DiffTarget.Unstaged(), "a.txt", 0).hunks();
        // Each parsed hunk has a key that stageHunks and unstageHunks accept.
        List<Hunks.Hunk> hunks = Hunks.parse(unstaged);
        assertEquals(2, hunks.size());
        // The context passed here, 0, is the same one the keys were taken from. Staging the first
        // hunk brings in only the "two" change.
        repo.stageHunks("a.txt", Set.of(hunks.get(0).key()), 0);
        assertTrue(staged().contains("+two") && !staged().contains("+eighteen"));
        // The unstage keys come from a diff of the staged side with context 5, and 5 is passed
        // back with them, keeping keys and context paired.
        String cached = repo.diff(new DiffTarget.Staged(), "a.txt", 5).hunks();
        repo.unstageHunks("a.txt", Set.of(Hunks.parse(cached).get(0).key()), 5);
        assertEquals("", staged());

        // Line by line: only the added "two" is staged, its removed "2" stays behind.
        repo.stageLines("a.txt", Set.of("+2"));
        assertTrue(staged().contains("+two") && !staged().contains("-2"));
        repo.unstageLines("a.txt", Set.of("+3")); // "two" follows the kept "2" in the index
        assertEquals("", staged());
        repo.discardLines("a.txt", Set.of("-18", "+18"));
        assertEquals(numbers(20).replace("\n2\n", "\ntwo\n"), read("a.txt"));

        repo.stage(List.of("a.txt", "u.txt"));
        // A new file that is staged reports ADDED, and a changed tracked file reports MODIFIED,
        // both with the staged flag set.
        assertEquals(List.of(new StatusEntry("a.txt", Kind.MODIFIED, true), new StatusEntry("u.txt", Kind.ADDED, true)),
                repo.status());
        repo.unstage(List.of("a.txt"));
        // Only a.txt is unstaged; u.txt stays staged as ADDED, which is why only the first entry
        // is checked.
        assertEquals(new StatusEntry("a.txt", Kind.MODIFIED, false), repo.status().get(0));
        // The staged new file u.txt is removed from both the index and the disk, and a.txt returns
        // to its committed content.
        repo.discard(List.of("a.txt", "u.txt"));
        assertEquals(List.of(), repo.status());
        assertEquals(numbers(20), read("a.txt"));
        assertFalse(Files.exists(repo.workTree().resolve("u.txt")));

        // Untracking keeps the file on disk. The same path then appears twice: untracked in the
        // work tree and staged as a deletion, with the unstaged entry listed first.
        repo.untrack(List.of("a.txt"));
        assertEquals(List.of(new StatusEntry("a.txt", Kind.UNTRACKED, false), new StatusEntry("a.txt", Kind.DELETED, true)),
                repo.status());
        assertEquals(numbers(20), read("a.txt"));
    }

    private String staged() {
        // Uses the overload without a context argument. The result is the empty string when
        // nothing in a.txt is staged.
        return repo.diff(new DiffTarget.Staged(), "a.txt").hunks();
    }

    @Test
    void commitAmendEmptyAndSquash() {
        // With no commits and nothing staged, commit must fail.
        assertThrows(GitException.class, () -> repo.commit("Nothing staged", false));
        String first = commit("a.txt", "a\n", "Frist");
        // Amending the only commit replaces it, so the log holds one id, and the new message
        // changes that id.
        String amended = repo.commit("First", true);
        assertEquals(List.of(amended), repo.log(5).stream().map(CommitInfo::id).toList());
        assertEquals("First", repo.log(1).get(0).summary());
        assertFalse(first.equals(amended));
        // The empty commit records no files and its parent is the amended commit.
        String empty = repo.commitEmpty("Empty");
        assertEquals(List.of(), repo.commitDetails(empty).files());
        assertEquals(List.of(amended), repo.log(1).get(0).parentIds());

        commit("b.txt", "b\n", "Add b");
        commit("c.txt", "c\n", "Add c");
        // The three newest commits (Empty, Add b, Add c) are folded into one commit on top of
        // amended. The empty commit adds no files, so the squash lists b.txt and c.txt in path
        // order, and the tree stays clean.
        String squashed = repo.squashLast(3, "Squashed");
        List<CommitInfo> log = repo.log(5);
        assertEquals(List.of(squashed, amended), log.stream().map(CommitInfo::id).toList());
        assertEquals("Squashed", log.get(0).summary());
        assertEquals(List.of("b.txt", "c.txt"), repo.commitDetails(squashed).files().stream().map(ChangedFile::path).toList());
        assertEquals(List.of(), repo.status());
    }

    @Test
    void logHistoryDetailsDiffBlameFilesAndArchive() throws IOException {
        String c1 = commit("a.txt", "x\n", "First");
        write("bin.dat", "\0\1\2");
        repo.stage(List.of("bin.dat"));
        // This commit also picks up bin.dat, staged just above, so c2 changes two files.
        String c2 = commit("a.txt", "y\n", "Second\n\nThe body.");
        // side points at c1, an ancestor of c2, so neither log nor history gains any entries from
        // it.
        repo.createBranch("side", c1, false);
        assertEquals(List.of(c2, c1), repo.log(10).stream().map(CommitInfo::id).toList());
        assertEquals(List.of(c2, c1), repo.history(10).stream().map(CommitInfo::id).toList());
        assertEquals(List.of(c1), repo.log(10).get(0).parentIds());

        // The multi-line message is split into summary "Second" and body "The body.". In the first
        // changed file, 1 and 1 are the single added line and the single removed line.
        var details = repo.commitDetails(c2);
        assertEquals("Second", details.info().summary());
        assertEquals("Tess Ter", details.info().authorName());
        assertEquals("The body.", details.body());
        assertEquals(List.of(new ChangedFile("a.txt", ChangedFile.Kind.MODIFIED, 1, 1)), details.files().subList(0, 1));
        assertTrue(details.files().get(1).isBinary());

        // The hunk text uses the one-line header form and has no trailing newline. The NUL bytes
        // in bin.dat make its diff report binary.
        assertEquals("@@ -1 +1 @@\n-x\n+y", repo.diff(new DiffTarget.OfCommit(c2), "a.txt").hunks());
        assertTrue(repo.diff(new DiffTarget.OfCommit(c2), "bin.dat").binary());
        write("new.txt", "p\n");
        write("new.bin", "p\0q");
        // An untracked file is diffed against nothing, so its header starts at -0,0.
        assertEquals("@@ -0,0 +1 @@\n+p", repo.diff(new DiffTarget.WorkingTree(), "new.txt").hunks());
        assertTrue(repo.diff(new DiffTarget.WorkingTree(), "new.bin").binary());
        write("a.txt", "z\n");
        assertEquals("@@ -1 +1 @@\n-y\n+z", repo.diff(new DiffTarget.WorkingTree(), "a.txt").hunks());

        // Blame at c2 gives one line, "y", and that line came from c2.
        var blame = repo.blame(c2, "a.txt", BlameOptions.DEFAULT);
        assertEquals(1, blame.size());
        assertEquals(c2, blame.get(0).commitId());
        assertEquals("y", blame.get(0).text());
        // File history lists newest first, and filesAt lists paths in sorted order.
        assertEquals(List.of(c2, c1), repo.fileHistory("a.txt", true, 10).stream().map(f -> f.commit().id()).toList());
        assertEquals(List.of("a.txt"), repo.filesAt(c1));
        assertEquals(List.of("a.txt", "bin.dat"), repo.filesAt(c2));
        assertArrayEquals("x\n".getBytes(), repo.fileAtCommit(c1, "a.txt").orElseThrow());
        // A path that is absent at the commit gives an empty Optional rather than an error.
        assertEquals(Optional.empty(), repo.fileAtCommit(c1, "bin.dat"));

        Path zip = tmp.resolve("out.zip");
        // The test expects 2, the two files at c2, with every entry placed under the "top/"
        // prefix.
        assertEquals(2, repo.archive(c2, zip, "top"));
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertArrayEquals("y\n".getBytes(), archive.getInputStream(archive.getEntry("top/a.txt")).readAllBytes());
        }
    }

    @Test
    void configGetSetUnset() {
        // A missing key reads as empty. A value with a space and a three-part key both round-trip.
        assertEquals(Optional.empty(), repo.config("stemma.test"));
        repo.setConfig("stemma.test", "one two");
        repo.setConfig("branch.main.description", "Main line");
        assertEquals(Optional.of("one two"), repo.config("stemma.test"));
        assertEquals(Optional.of("Main line"), repo.config("branch.main.description"));
        repo.unsetConfig("stemma.test");
        assertEquals(Optional.empty(), repo.config("stemma.test"));
        // A second unset of a key that is already gone must not throw.
        repo.unsetConfig("stemma.test");
    }

    @Test
    void branchesCreateRenameDeleteCheckoutAndRemote() {
        String base = commit("a.txt", "a\n", "Base");
        // null starts the branch at HEAD and false leaves it unchecked out; passing base and true
        // checks work out at once.
        repo.createBranch("topic", null, false);
        repo.createBranch("work", base, true);
        assertEquals(Optional.of("work"), repo.currentBranch());
        String ahead = commit("b.txt", "b\n", "On work");
        // Renaming the current branch keeps it current under its new name.
        repo.renameBranch("work", "feature/x");
        assertEquals(Optional.of("feature/x"), repo.currentBranch());
        // The branch that is checked out cannot be deleted without force.
        assertThrows(GitException.class, () -> repo.deleteBranch("feature/x", false));
        repo.checkout("main");
        // Branches are sorted by name, so feature/x comes before main. Each entry carries name,
        // full ref, remote flag, current flag and tip id.
        assertEquals(List.of(new BranchInfo("feature/x", "refs/heads/feature/x", false, false, ahead),
                new BranchInfo("main", "refs/heads/main", false, true, base),
                new BranchInfo("topic", "refs/heads/topic", false, false, base)), repo.branches());
        repo.deleteBranch("topic", false);
        // Even after checkout, feature/x holds a commit that main lacks, so a plain delete still
        // fails.
        assertThrows(GitException.class, () -> repo.deleteBranch("feature/x", false));
        assertThrows(GitException.class, () -> repo.checkout("nope"));

        repo.addRemote("origin", bare("remote.git").toString());
        repo.push("origin", "feature/x", false);
        // Force deletion removes the local branch; the pushed copy on the remote remains for the
        // steps below.
        repo.deleteBranch("feature/x", true);
        assertEquals(List.of("main"), repo.branches().stream().filter(b -> !b.remote()).map(BranchInfo::name).toList());
        repo.fetch("origin", false);
        // Checking out the remote branch creates a local branch of the same name that tracks
        // origin/feature/x, and it returns that name.
        assertEquals("feature/x", repo.checkoutRemoteBranch("origin", "feature/x"));
        assertEquals(Optional.of("feature/x"), repo.currentBranch());
        assertEquals("origin/feature/x", repo.tracking().orElseThrow().upstream());
        assertEquals("b\n", read("b.txt"));
        repo.deleteRemoteBranch("origin", "feature/x");
        // After the branch is deleted on the remote, the test expects this fetch with true to drop
        // origin/feature/x. main was never pushed here, so no remote branches remain at all.
        repo.fetch("origin", true);
        assertTrue(repo.branches().stream().noneMatch(BranchInfo::remote));
    }

    @Test
    void mergeDefaultNoFastForwardSquashConflictAndAbort() {
        String base = commit("a.txt", "a\n", "Base");
        repo.createBranch("ff", null, true);
        String ff = commit("b.txt", "b\n", "Fast");
        repo.checkout("main");
        // main has not moved since ff branched off it, so the default merge fast-forwards; a
        // repeated merge finds nothing to do.
        assertEquals(MergeResult.Status.FAST_FORWARD, repo.merge("ff", MergeMode.DEFAULT, null).status());
        assertEquals(ff, head());
        assertEquals(MergeResult.Status.ALREADY_UP_TO_DATE, repo.merge("ff", MergeMode.DEFAULT, null).status());

        repo.createBranch("side", null, true);
        String side = commit("c.txt", "c\n", "Side");
        repo.checkout("main");
        assertEquals(MergeResult.Status.MERGED, repo.merge("side", MergeMode.NO_FAST_FORWARD, "Merge side").status());
        // A no-fast-forward merge records the current tip first and the merged branch second.
        assertEquals(List.of(ff, side), repo.log(1).get(0).parentIds());
        assertEquals("Merge side", repo.log(1).get(0).summary());

        repo.createBranch("sq", null, true);
        commit("d.txt", "d\n", "One");
        commit("e.txt", "e\n", "Two");
        repo.checkout("main");
        String before = head();
        assertEquals(MergeResult.Status.MERGED, repo.merge("sq", MergeMode.SQUASH, "Squashed sq").status());
        // A squash merge makes one commit with a single parent, yet it still brings in the files
        // of both sq commits.
        assertEquals(List.of(before), repo.log(1).get(0).parentIds());
        assertEquals("e\n", read("e.txt"));

        repo.createBranch("clash", base, true);
        commit("a.txt", "theirs\n", "Theirs");
        repo.checkout("main");
        commit("a.txt", "ours\n", "Ours");
        String ours = head();
        // Both sides changed a.txt from base, so the merge stops and lists a.txt as conflicting.
        MergeResult conflict = repo.merge("clash", MergeMode.DEFAULT, null);
        assertEquals(new MergeResult(MergeResult.Status.CONFLICTING, List.of("a.txt")), conflict);
        assertTrue(repo.mergeInProgress());
        assertEquals(List.of(new StatusEntry("a.txt", Kind.CONFLICTED, false)), repo.status());
        // Staging a hunk of the conflicted file is refused, so the conflict stays.
        Set<String> hunks = Set.copyOf(Hunks.parse(repo.diff(new DiffTarget.Unstaged(), "a.txt", 3).hunks())
                .stream().map(Hunks.Hunk::key).toList());
        assertThrows(GitException.class, () -> repo.stageHunks("a.txt", hunks, 3));
        assertEquals(List.of(new StatusEntry("a.txt", Kind.CONFLICTED, false)), repo.status());
        // Aborting must return HEAD, the index and the file to the "ours" state from before the
        // merge.
        repo.abortMerge();
        assertFalse(repo.mergeInProgress());
        assertEquals(List.of(), repo.status());
        assertEquals(ours, head());
        assertEquals("ours\n", read("a.txt"));
    }

    @Test
    void rebaseInteractiveContinueSkipAndAbort() {
        commit("a.txt", "a\n", "Base");
        repo.createBranch("feature", null, true);
        commit("f1.txt", "1\n", "F1");
        commit("f2.txt", "2\n", "F2");
        commit("f3.txt", "3\n", "F3");
        repo.checkout("main");
        String m = commit("m.txt", "m\n", "M");
        repo.checkout("feature");
        // The three feature commits are replayed on top of M, keeping their order; rebasing a
        // second time finds nothing to do.
        assertEquals(RebaseResult.Status.DONE, repo.rebase("main").status());
        assertEquals(List.of("F3", "F2", "F1", "M", "Base"), summaries(10));
        assertEquals(RebaseResult.Status.UP_TO_DATE, repo.rebase("main").status());

        // The commits ahead of main come oldest first. This is what makes ids.get(0) F1: the
        // result keeps f1.txt and f2.txt, so F2 was fixed up into F1 and F3 was dropped.
        List<String> ids = repo.commitsAhead("main").stream().map(CommitInfo::id).toList();
        assertEquals(3, ids.size());
        RebaseResult interactive = repo.rebaseInteractive("main", List.of(RebaseStep.reword(ids.get(0), "F1 reworded"),
                RebaseStep.of(RebaseAction.FIXUP, ids.get(1)), RebaseStep.of(RebaseAction.DROP, ids.get(2))));
        assertEquals(RebaseResult.Status.DONE, interactive.status());
        assertEquals(List.of("F1 reworded", "M"), summaries(2));
        assertEquals(List.of("f1.txt", "f2.txt"), repo.commitDetails(head()).files().stream().map(ChangedFile::path).toList());
        // The rewritten commit sits directly on M, so main's commit is unchanged.
        assertEquals(m, repo.log(2).get(1).id());

        // A commit that clashes with main: abort, then skip, then resolve and continue.
        commit("m.txt", "feature\n", "Clash");
        repo.checkout("main");
        commit("m.txt", "main\n", "Main clash");
        repo.checkout("feature");
        String before = head();
        // Clash and Main clash both change m.txt, so the rebase stops and names that file.
        assertEquals(new RebaseResult(RebaseResult.Status.CONFLICTS, List.of("m.txt")), repo.rebase("main"));
        assertTrue(repo.rebaseInProgress());
        repo.rebaseAbort();
        assertFalse(repo.rebaseInProgress());
        assertEquals(before, head());
        assertEquals(RebaseResult.Status.CONFLICTS, repo.rebase("main").status());
        // Skipping drops the Clash commit, which leaves F1 reworded on top of Main clash.
        assertEquals(RebaseResult.Status.DONE, repo.rebaseSkip().status());
        assertEquals(List.of("F1 reworded", "Main clash"), summaries(2));
        // A hard reset moves the feature branch back to the pre-rebase tip, so the conflict can be
        // replayed and this time resolved.
        repo.reset(before, ResetMode.HARD);
        assertEquals(RebaseResult.Status.CONFLICTS, repo.rebase("main").status());
        write("m.txt", "both\n");
        repo.stage(List.of("m.txt"));
        // With the resolution staged, continuing commits Clash on top and finishes the rebase.
        assertEquals(RebaseResult.Status.DONE, repo.rebaseContinue().status());
        assertEquals(List.of("Clash", "F1 reworded", "Main clash"), summaries(3));
        assertEquals("both\n", read("m.txt"));
        assertFalse(repo.rebaseInProgress());
    }

    private List<String> summaries(int n) {
        return repo.log(n).stream().map(CommitInfo::summary).toList();
    }

    @Test
    void cherryPickAndRevertWithContinueSkipAndAbort() {
        commit("a.txt", "a\n", "Base");
        repo.createBranch("side", null, true);
        String s1 = commit("b.txt", "b\n", "S1");
        String s2 = commit("a.txt", "side\n", "S2");
        String s3 = commit("c.txt", "c\n", "S3");
        repo.checkout("main");

        // Per the assertion, the second argument appends a "cherry picked from commit" line naming
        // s1 to the message. The author stays the configured identity.
        SequenceResult picked = repo.cherryPick(List.of(s1), true, false, 0);
        assertEquals(new SequenceResult(SequenceResult.Status.DONE, List.of(), 1, 0, 0), picked);
        assertEquals("S1\n\n(cherry picked from commit " + s1 + ")", repo.commitDetails(head()).info().summary()
                + "\n\n" + repo.commitDetails(head()).body());
        assertEquals("Tess Ter", repo.log(1).get(0).authorName());
        // Reverting the pick commits "Revert "S1"" and removes b.txt again.
        SequenceResult reverted = repo.revert(List.of(head()), false, 0);
        assertEquals(SequenceResult.Status.DONE, reverted.status());
        assertEquals("Revert \"S1\"", repo.log(1).get(0).summary());
        assertFalse(Files.exists(repo.workTree().resolve("b.txt")));
        // The third argument true leaves c.txt staged but not committed. discard then clears it so
        // the next steps start clean.
        repo.cherryPick(List.of(s3), false, true, 0);
        assertEquals(List.of(new StatusEntry("c.txt", Kind.ADDED, true)), repo.status());
        repo.discard(List.of("c.txt"));

        commit("a.txt", "main\n", "Main");
        String main = head();
        // S2 changes a.txt, which Main also changed, so the first pick stops with a.txt
        // conflicting and nothing applied yet.
        SequenceResult conflict = repo.cherryPick(List.of(s2, s3), false, false, 0);
        assertEquals(new SequenceResult(SequenceResult.Status.CONFLICTS, List.of("a.txt"), 0, 0, 1), conflict);
        assertEquals(SequenceKind.CHERRY_PICK, repo.sequenceInProgress());
        // Aborting the sequence returns HEAD to Main with a clean status.
        repo.sequenceAbort();
        assertEquals(SequenceKind.NONE, repo.sequenceInProgress());
        assertEquals(main, head());
        assertEquals(List.of(), repo.status());

        repo.cherryPick(List.of(s2, s3), false, false, 0);
        // Skipping S2 lets S3 apply, which gives the counts 1, 1, 0.
        assertEquals(new SequenceResult(SequenceResult.Status.DONE, List.of(), 1, 1, 0), repo.sequenceSkip());
        assertEquals(List.of("S3", "Main"), summaries(2));
        repo.reset(main, ResetMode.HARD);

        repo.cherryPick(List.of(s2, s3), false, false, 0);
        write("a.txt", "merged\n");
        repo.stage(List.of("a.txt"));
        // After the conflict is resolved and staged, continuing commits S2 and then S3, which
        // gives the counts 2, 0, 0.
        assertEquals(new SequenceResult(SequenceResult.Status.DONE, List.of(), 2, 0, 0), repo.sequenceContinue());
        assertEquals(List.of("S3", "S2", "Main"), summaries(3));

        // a.txt now reads "merged", not S2's "side", so reverting S2 conflicts, and the sequence
        // in progress reports REVERT.
        assertEquals(SequenceResult.Status.CONFLICTS, repo.revert(List.of(s2), false, 0).status());
        assertEquals(SequenceKind.REVERT, repo.sequenceInProgress());
        repo.sequenceAbort();
        assertEquals(SequenceKind.NONE, repo.sequenceInProgress());
    }

    @Test
    void stashPushApplyPopDropBranchAndDetails() {
        commit("a.txt", "a\n", "Base");
        write("a.txt", "changed\n");
        write("u.txt", "untracked\n");
        // true stashes the untracked u.txt too, leaving a clean status.
        repo.stashPush("Work in progress", true);
        assertEquals(List.of(), repo.status());
        List<StashInfo> stashes = repo.stashes();
        assertEquals(1, stashes.size());
        assertTrue(stashes.get(0).message().contains("Work in progress"), stashes.get(0).message());
        // Index 0 is the newest stash. Its details keep the tracked file and the untracked file in
        // separate lists.
        var details = repo.stashDetails(0);
        assertEquals(stashes.get(0).commitId(), details.commitId());
        assertEquals(List.of("a.txt"), details.files().stream().map(ChangedFile::path).toList());
        assertEquals(List.of("u.txt"), details.untrackedFiles().stream().map(ChangedFile::path).toList());

        // Apply restores both files but keeps the entry. Pop applies the entry and then removes
        // it.
        repo.stashApply(0);
        assertEquals("changed\n", read("a.txt"));
        assertEquals("untracked\n", read("u.txt"));
        assertEquals(1, repo.stashes().size());
        repo.discard(List.of("a.txt", "u.txt"));
        repo.stashPop(0);
        assertEquals("changed\n", read("a.txt"));
        assertEquals(List.of(), repo.stashes());

        repo.stashPush("Tracked only", false);
        assertEquals(List.of(new StatusEntry("u.txt", Kind.UNTRACKED, false)), repo.status());
        // A stash made without untracked files reports an empty id for its untracked part.
        assertEquals("", repo.stashDetails(0).untrackedCommitId());
        repo.stashDrop(0);
        assertEquals(List.of(), repo.stashes());
        assertEquals("a\n", read("a.txt"));

        write("a.txt", "again\n");
        // A null message must be accepted.
        repo.stashPush(null, false);
        commit("b.txt", "b\n", "Moves on");
        // The new branch starts at the commit the stash was made on, which is before "Moves on",
        // so b.txt is absent there. The stash is consumed.
        repo.stashBranch(0, "from-stash");
        assertEquals(Optional.of("from-stash"), repo.currentBranch());
        assertEquals("again\n", read("a.txt"));
        assertFalse(Files.exists(repo.workTree().resolve("b.txt")));
        assertEquals(List.of(), repo.stashes());

        // Keeping the index and choosing paths is the system git's part only.
        commit("b.txt", "b\n", "Add b");
        repo.stage(List.of("a.txt"));
        write("b.txt", "other\n");
        StashOptions some = new StashOptions(false, true, List.of("b.txt"));
        // A backend without this capability must refuse the call; the test then ends early and
        // skips the checks below.
        if (!backend.supports(Capability.STASH_OPTIONS)) {
            assertThrows(GitException.class, () -> repo.stashPush("Some", some));
            return;
        }
        // Per the assertions, a.txt stays staged, u.txt is not stashed, and only b.txt's change
        // goes into the stash.
        repo.stashPush("Some", some);
        assertEquals(List.of(new StatusEntry("a.txt", Kind.MODIFIED, true), new StatusEntry("u.txt", Kind.UNTRACKED, false)),
                repo.status());
        assertEquals("b\n", read("b.txt"));
        assertTrue(repo.stashDetails(0).files().stream().anyMatch(f -> f.path().equals("b.txt")));
    }

    @Test
    void tagsCreateDeletePushListAndDeleteRemote() {
        String first = commit("a.txt", "a\n", "First");
        String second = commit("a.txt", "b\n", "Second");
        // Without a message the tag is lightweight (not annotated, empty message). v2 has a
        // message, so it is annotated and, with null as its target, points at HEAD.
        repo.createTag("v1", first, null);
        repo.createTag("v2", null, "Release 2");
        assertEquals(List.of(new TagInfo("v1", first, false, ""), new TagInfo("v2", second, true, "Release 2")),
                repo.tags());
        // Creating a tag whose name already exists fails.
        assertThrows(GitException.class, () -> repo.createTag("v1", null, null));

        repo.addRemote("origin", bare("remote.git").toString());
        // pushTag sends one tag and pushTags sends all of them; remoteTags reads the names back
        // from the remote.
        repo.pushTag("origin", "v2");
        assertEquals(Set.of("v2"), repo.remoteTags("origin"));
        repo.createTag("v3", null, null);
        repo.pushTags("origin");
        assertEquals(Set.of("v1", "v2", "v3"), repo.remoteTags("origin"));
        repo.deleteRemoteTag("origin", "v1");
        assertEquals(Set.of("v2", "v3"), repo.remoteTags("origin"));
        repo.deleteTag("v1");
        assertEquals(List.of("v2", "v3"), repo.tags().stream().map(TagInfo::name).toList());
        // Deleting a tag that no longer exists fails.
        assertThrows(GitException.class, () -> repo.deleteTag("v1"));
    }

    @Test
    void remotesFetchPullAndPush() throws IOException {
        Path server = bare("server.git");
        repo.addRemote("origin", server.toString());
        // The placeholder URL is never contacted; the remote is renamed and repointed at the
        // server before any use.
        repo.addRemote("spare", "file:///nowhere");
        repo.renameRemote("spare", "backup");
        repo.setRemoteUrl("backup", server.toUri().toString());
        // Remotes are listed in name order, so backup comes before origin.
        assertEquals(List.of("backup", "origin"), repo.remotes().stream().map(r -> r.name()).toList());
        assertEquals(server.toUri().toString(), repo.remotes().get(0).url());
        repo.removeRemote("backup");
        assertEquals(List.of("origin"), repo.remotes().stream().map(r -> r.name()).toList());

        commit("a.txt", "a\n", "First");
        // Pushing with true sets up tracking, so the branch is then neither ahead of nor behind
        // origin/main.
        repo.push("origin", "main", true);
        assertEquals(Optional.of(new TrackingInfo("origin/main", 0, 0)), repo.tracking());
        // The clone is given the plain server path and needs its own identity for its commit.
        try (GitRepository other = identify(backend.cloneRepository(server.toString(), tmp.resolve("other")))) {
            String theirs = commit(other, "b.txt", "b\n", "Theirs");
            other.createBranch("gone", null, false);
            other.push("origin", "gone", false);
            // Nulls push the clone's current branch to where it tracks; fetch with null in the
            // same way uses the default remote.
            other.push(null, null, false);
            repo.fetch(null, false);
            assertEquals(1, repo.tracking().orElseThrow().behind());
            assertTrue(repo.branches().stream().anyMatch(b -> b.name().equals("origin/gone")));
            other.deleteRemoteBranch("origin", "gone");
            // Once gone is deleted on the server, this fetch must drop origin/gone.
            repo.fetch("origin", true);
            assertTrue(repo.branches().stream().noneMatch(b -> b.name().equals("origin/gone")));
            // The app's refresh reads through consistentReads, which the system git answers from snapshots.
            assertEquals(List.of(repo.tracking(), repo.remotes(), repo.status(), repo.currentBranch()),
                    repo.consistentReads(() -> List.of(repo.tracking(), repo.remotes(), repo.status(), repo.currentBranch())));
            // The fetched Theirs commit lies directly ahead, so pull fast-forwards main onto it.
            assertEquals(MergeResult.Status.FAST_FORWARD, repo.pull().status());
            assertEquals(theirs, head());
            // A '+' in the branch name is valid in its branch.NAME.remote key, so push and pull find the remote.
            repo.createBranch("fix+1", null, true);
            repo.push(null, null, true);
            // The fix+1 branch has just been pushed with tracking, so pull finds nothing new.
            assertEquals(MergeResult.Status.ALREADY_UP_TO_DATE, repo.pull().status());
            repo.checkout("main");

            // Rewritten history: refused plainly, taken with a lease that is current, refused with a stale one.
            write("a.txt", "rewritten\n");
            repo.stage(List.of("a.txt"));
            // The amend rewrites Theirs, so origin/main is no longer an ancestor and a plain push
            // must fail.
            String mine = repo.commit("Rewritten", true);
            assertThrows(GitException.class, () -> repo.push("origin", "main", false));
            // The lease matches repo's freshly fetched view of origin/main, so the push goes
            // through.
            repo.push("origin", "main", false, PushForce.LEASE);
            write(other, "b.txt", "stale\n");
            other.stage(List.of("b.txt"));
            other.commit("Stale view", true);
            // The clone's view of origin/main is out of date, so its lease push fails and the
            // server keeps mine.
            assertThrows(GitException.class, () -> other.push("origin", "main", false, PushForce.LEASE));
            assertEquals(mine, tip(server));
            // FORCE ignores the lease, and a fetch then shows the server at the clone's commit.
            other.push("origin", "main", false, PushForce.FORCE);
            repo.fetch("origin", false);
            assertEquals(other.log(1).get(0).id(), repo.branches().stream()
                    .filter(b -> b.name().equals("origin/main")).findFirst().orElseThrow().commitId());
        }
    }

    @Test
    void resetModesWithBackups() {
        commit("app.log", "tracked\n", "Log");
        commit(".gitignore", "*.log\n", "Ignore logs");
        String first = commit("a.txt", "1\n", "First");
        String second = commit("a.txt", "2\n", "Second");
        write("u.txt", "untracked\n");
        write("x.log", "ignored\n");
        // The backup records HEAD and the message, and it snapshots the work tree into a commit
        // that includes the untracked u.txt.
        BackupInfo backup = repo.createBackup("pre-reset", "Before reset");
        assertEquals(second, backup.headId());
        assertEquals("Before reset", backup.message());
        assertArrayEquals("untracked\n".getBytes(), repo.fileAtCommit(backup.commitId(), "u.txt").orElseThrow());
        assertArrayEquals("2\n".getBytes(), repo.fileAtCommit(backup.commitId(), "a.txt").orElseThrow());
        // A tracked file is kept even where an ignore rule matches it; an untracked ignored one is not.
        assertArrayEquals("tracked\n".getBytes(), repo.fileAtCommit(backup.commitId(), "app.log").orElseThrow());
        assertTrue(repo.fileAtCommit(backup.commitId(), "x.log").isEmpty());
        // Backups are filtered by the name they were created with, and they live outside the
        // branch list.
        assertEquals(List.of(backup), repo.backups("pre-reset"));
        assertEquals(List.of(), repo.backups("pre-discard"));
        assertTrue(repo.branches().stream().noneMatch(b -> b.fullName().startsWith("refs/stemma/")));

        // A soft reset moves HEAD only, so the second version of a.txt stays staged.
        repo.reset(first, ResetMode.SOFT);
        assertEquals(first, head());
        assertEquals(new StatusEntry("a.txt", Kind.MODIFIED, true), repo.status().get(0));
        // A mixed reset to second makes the index match HEAD again, leaving only u.txt untracked.
        repo.reset(second, ResetMode.MIXED);
        assertEquals(List.of(new StatusEntry("u.txt", Kind.UNTRACKED, false)), repo.status());
        repo.reset(first, ResetMode.MIXED);
        assertEquals(new StatusEntry("a.txt", Kind.MODIFIED, false), repo.status().get(0));
        // A hard reset also rewrites the file; u.txt is untracked and is not part of the checks.
        repo.reset(first, ResetMode.HARD);
        assertEquals("1\n", read("a.txt"));
        assertThrows(GitException.class, () -> repo.reset("no-such-ref", ResetMode.HARD));

        BackupInfo another = repo.createBackup("pre-reset", null);
        // Backups are listed newest first, and deleting one by its ref leaves the other.
        assertEquals(List.of(another.ref(), backup.ref()), repo.backups("pre-reset").stream().map(BackupInfo::ref).toList());
        repo.deleteBackup(backup.ref());
        assertEquals(List.of(another), repo.backups("pre-reset"));
    }
}
