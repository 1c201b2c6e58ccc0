package io.github.symelix.stemma.git;

import io.github.symelix.stemma.git.api.BlameOptions;
import io.github.symelix.stemma.git.api.ChangedFile;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.Hunks;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.StatusEntry.Kind;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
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

    @TempDir
    protected Path tmp;
    protected GitBackend backend;
    protected GitRepository repo;

    /** The backend under test. */
    protected abstract GitBackend backend();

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
        return identify(backend.init(tmp.resolve(name), "main"));
    }

    /** Sets a deterministic identity in the repository's own configuration. */
    protected static GitRepository identify(GitRepository r) {
        r.setConfig("user.name", "Tess Ter");
        r.setConfig("user.email", "tess@example.org");
        return r;
    }

    /** An empty bare repository, the stand-in for a server. */
    protected Path bare(String name) {
        Path dir = tmp.resolve(name);
        try (Git git = Git.init().setBare(true).setInitialBranch("main").setDirectory(dir.toFile()).call()) {
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "1\n2\n...n\n". */
    protected static String numbers(int n) {
        return IntStream.rangeClosed(1, n).mapToObj(i -> i + "\n").collect(Collectors.joining());
    }

    protected static void write(GitRepository r, String path, String text) {
        try {
            Path file = r.workTree().resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected void write(String path, String text) {
        write(repo, path, text);
    }

    protected String read(String path) {
        try {
            return Files.readString(repo.workTree().resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes, stages and commits one file; returns the commit id. */
    protected static String commit(GitRepository r, String path, String text, String message) {
        write(r, path, text);
        r.stage(List.of(path));
        return r.commit(message, false);
    }

    protected String commit(String path, String text, String message) {
        return commit(repo, path, text, message);
    }

    protected String head() {
        return repo.log(1).get(0).id();
    }

    // ---- the jobs, one test a group -------------------------------------------------------------

    @Test
    void initCloneOpenAndIsRepository() throws IOException {
        Path work = repo.workTree();
        assertTrue(backend.isRepository(work));
        assertFalse(backend.isRepository(tmp));
        assertThrows(GitException.class, () -> backend.init(work, "main"));
        assertThrows(GitException.class, () -> backend.open(tmp));
        assertEquals(Optional.of("main"), repo.currentBranch());
        String id = commit("dir/a.txt", "a\n", "First");
        try (GitRepository opened = backend.open(work.resolve("dir"))) {
            assertEquals(work.toRealPath(), opened.workTree().toRealPath());
            assertEquals(id, opened.log(5).get(0).id());
        }
        Path remote = bare("remote.git");
        repo.addRemote("origin", remote.toString());
        repo.push("origin", "main", true);
        try (GitRepository clone = backend.cloneRepository(remote.toUri().toString(), tmp.resolve("clone"))) {
            assertEquals("a\n", Files.readString(clone.workTree().resolve("dir/a.txt")));
            assertEquals(Optional.of("main"), clone.currentBranch());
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

        String unstaged = repo.diff(new DiffTarget.Unstaged(), "a.txt").hunks();
        List<Hunks.Hunk> hunks = Hunks.parse(unstaged);
        assertEquals(2, hunks.size());
        repo.stageHunks("a.txt", Set.of(hunks.get(0).key()));
        assertTrue(staged().contains("+two") && !staged().contains("+eighteen"));
        repo.unstageHunks("a.txt", Set.of(Hunks.parse(staged()).get(0).key()));
        assertEquals("", staged());

        // Line by line: only the added "two" is staged, its removed "2" stays behind.
        repo.stageLines("a.txt", Set.of("+2"));
        assertTrue(staged().contains("+two") && !staged().contains("-2"));
        repo.unstageLines("a.txt", Set.of("+3")); // "two" follows the kept "2" in the index
        assertEquals("", staged());
        repo.discardLines("a.txt", Set.of("-18", "+18"));
        assertEquals(numbers(20).replace("\n2\n", "\ntwo\n"), read("a.txt"));

        repo.stage(List.of("a.txt", "u.txt"));
        assertEquals(List.of(new StatusEntry("a.txt", Kind.MODIFIED, true), new StatusEntry("u.txt", Kind.ADDED, true)),
                repo.status());
        repo.unstage(List.of("a.txt"));
        assertEquals(new StatusEntry("a.txt", Kind.MODIFIED, false), repo.status().get(0));
        repo.discard(List.of("a.txt", "u.txt"));
        assertEquals(List.of(), repo.status());
        assertEquals(numbers(20), read("a.txt"));
        assertFalse(Files.exists(repo.workTree().resolve("u.txt")));

        repo.untrack(List.of("a.txt"));
        assertEquals(List.of(new StatusEntry("a.txt", Kind.UNTRACKED, false), new StatusEntry("a.txt", Kind.DELETED, true)),
                repo.status());
        assertEquals(numbers(20), read("a.txt"));
    }

    private String staged() {
        return repo.diff(new DiffTarget.Staged(), "a.txt").hunks();
    }

    @Test
    void commitAmendEmptyAndSquash() {
        assertThrows(GitException.class, () -> repo.commit("Nothing staged", false));
        String first = commit("a.txt", "a\n", "Frist");
        String amended = repo.commit("First", true);
        assertEquals(List.of(amended), repo.log(5).stream().map(CommitInfo::id).toList());
        assertEquals("First", repo.log(1).get(0).summary());
        assertFalse(first.equals(amended));
        String empty = repo.commitEmpty("Empty");
        assertEquals(List.of(), repo.commitDetails(empty).files());
        assertEquals(List.of(amended), repo.log(1).get(0).parentIds());

        commit("b.txt", "b\n", "Add b");
        commit("c.txt", "c\n", "Add c");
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
        String c2 = commit("a.txt", "y\n", "Second\n\nThe body.");
        repo.createBranch("side", c1, false);
        assertEquals(List.of(c2, c1), repo.log(10).stream().map(CommitInfo::id).toList());
        assertEquals(List.of(c2, c1), repo.history(10).stream().map(CommitInfo::id).toList());
        assertEquals(List.of(c1), repo.log(10).get(0).parentIds());

        var details = repo.commitDetails(c2);
        assertEquals("Second", details.info().summary());
        assertEquals("Tess Ter", details.info().authorName());
        assertEquals("The body.", details.body());
        assertEquals(List.of(new ChangedFile("a.txt", ChangedFile.Kind.MODIFIED, 1, 1)), details.files().subList(0, 1));
        assertTrue(details.files().get(1).isBinary());

        assertEquals("@@ -1 +1 @@\n-x\n+y", repo.diff(new DiffTarget.OfCommit(c2), "a.txt").hunks());
        assertTrue(repo.diff(new DiffTarget.OfCommit(c2), "bin.dat").binary());
        write("new.txt", "p\nq\n");
        write("new.bin", "p\0q");
        assertEquals("@@ -0,0 +1,2 @@\n+p\n+q", repo.diff(new DiffTarget.WorkingTree(), "new.txt").hunks());
        assertTrue(repo.diff(new DiffTarget.WorkingTree(), "new.bin").binary());
        write("a.txt", "z\n");
        assertEquals("@@ -1 +1 @@\n-y\n+z", repo.diff(new DiffTarget.WorkingTree(), "a.txt").hunks());

        var blame = repo.blame(c2, "a.txt", BlameOptions.DEFAULT);
        assertEquals(1, blame.size());
        assertEquals(c2, blame.get(0).commitId());
        assertEquals("y", blame.get(0).text());
        assertEquals(List.of(c2, c1), repo.fileHistory("a.txt", true, 10).stream().map(f -> f.commit().id()).toList());
        assertEquals(List.of("a.txt"), repo.filesAt(c1));
        assertEquals(List.of("a.txt", "bin.dat"), repo.filesAt(c2));
        assertArrayEquals("x\n".getBytes(), repo.fileAtCommit(c1, "a.txt").orElseThrow());
        assertEquals(Optional.empty(), repo.fileAtCommit(c1, "bin.dat"));

        Path zip = tmp.resolve("out.zip");
        assertEquals(2, repo.archive(c2, zip, "top"));
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertArrayEquals("y\n".getBytes(), archive.getInputStream(archive.getEntry("top/a.txt")).readAllBytes());
        }
    }

    @Test
    void configGetSetUnset() {
        assertEquals(Optional.empty(), repo.config("stemma.test"));
        repo.setConfig("stemma.test", "one two");
        repo.setConfig("branch.main.description", "Main line");
        assertEquals(Optional.of("one two"), repo.config("stemma.test"));
        assertEquals(Optional.of("Main line"), repo.config("branch.main.description"));
        repo.unsetConfig("stemma.test");
        assertEquals(Optional.empty(), repo.config("stemma.test"));
        repo.unsetConfig("stemma.test");
    }
}
