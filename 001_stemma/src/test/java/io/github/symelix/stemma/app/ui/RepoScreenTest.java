/*
 * Drives the repository screen through the methods its controls call (`select`, `openDiff`,
 * `commitNow`, `discard`, `action`), or by firing controls found by text or id, on temporary git
 * repositories. UI calls run on the FX thread through `FxTest.run` and `FxTest.call`. Loads finish
 * in the background, so state such as `commits`, `details`, `wip` and `diffs` is polled with
 * `waitFor`. Diffs are keyed as "wip:path" for the working copy and "commitId:path" for a commit.
 * Two fixtures build the histories: a merged feature branch and a merge stopped on a conflict. The
 * AI tests point the settings at an `AiStandIn` server that answers with the prompt it was sent.
 */
package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.FxTest.find;
import static io.github.symelix.stemma.app.FxTest.fire;
import static io.github.symelix.stemma.app.FxTest.waitFor;
import static io.github.symelix.stemma.app.ui.TestWindow.bySubject;
import static io.github.symelix.stemma.app.ui.TestWindow.commit;
import static io.github.symelix.stemma.app.ui.TestWindow.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.MergeSession;
import io.github.symelix.stemma.app.graph.HistoryList;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.ui.dialog.MergeToolOverlay;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository screen, driven through the calls its controls make, on temporary repositories. */
class RepoScreenTest {

    /**
     * Shared by the class; each window takes a fresh subfolder so that saved settings never carry
     * from one test to the next.
     */
    @TempDir
    static Path configs;
    @TempDir
    Path dir;
    private TestWindow window;

    @AfterEach
    void close() throws Exception {
        // Null when a test ends before opening a window, as the pure `MergeSession` test does.
        if (window != null) {
            window.close();
        }
    }

    @AfterAll
    static void settle() throws Exception {
        TestWindow.settle();
    }

    private RepoScreen open(Path repo) throws Exception {
        return open(repo, s -> { });
    }

    /**
     * The consumer changes the settings before the window reads them, so options such as
     * `confirmDiscard` are in force from the start.
     */
    private RepoScreen open(Path repo, Consumer<AppSettings> settings) throws Exception {
        window = TestWindow.open(Files.createTempDirectory(configs, "cfg"), settings);
        return window.openRepo(repo);
    }

    /** main with a merged feature branch: Initial, Feature, Readme, Merge. */
    private Path history() throws Exception {
        // The merge uses `--no-ff`, so a real merge commit is made even though main could
        // otherwise fast-forward to the feature branch.
        Path repo = TestWindow.repo(dir.resolve("repo"));
        commit(repo, "A.java", "class A {\n  int x = 1;\n}\n", "Initial");
        git(repo, "checkout", "-q", "-b", "feature");
        commit(repo, "B.txt", "b\n", "Feature");
        git(repo, "checkout", "-q", "main");
        commit(repo, "README.md", "# Title\n\nText\n", "Readme");
        git(repo, "merge", "-q", "--no-ff", "feature", "-m", "Merge feature");
        return repo;
    }

    @Test
    void historyShowsGraphAndSelectedCommits() throws Exception {
        RepoScreen s = open(history());
        assertEquals(4, s.state.commits.size());
        Commit merge = bySubject(s, "Merge feature");
        Commit feature = bySubject(s, "Feature");
        // A plain click, with the second flag off; the merge's details list only `B.txt`, the file
        // the feature branch brings in.
        FxTest.run(() -> s.select(merge.id(), false, false));
        waitFor(() -> s.state.details.containsKey(merge.id()));
        assertEquals(List.of("B.txt"), s.state.details.get(merge.id()).files().stream().map(FileChange::path).toList());
        // A ctrl-click adds a commit; the details then show the files of both together.
        FxTest.run(() -> s.select(feature.id(), true, false));
        // Waits for the second commit's details and for a `B.txt` label, which shows the details
        // pane was drawn again for both commits.
        waitFor(() -> s.state.details.containsKey(feature.id()) && !find(s, Labeled.class).stream()
                .filter(l -> "B.txt".equals(l.getText())).toList().isEmpty());
        assertTrue(s.state.multiSelected());
        assertTrue(FxTest.call(() -> find(s, Labeled.class).stream()
                .anyMatch(l -> "2 commits selected".equals(l.getText()))));
        // The graph is drawn beside the rows: the merge puts a second lane in.
        assertTrue(FxTest.call(() -> find(s, HistoryList.class).get(0).getChildrenUnmodifiable().size() > 4));
    }

    @Test
    void diffsOpenInUnifiedAndSplitFormWithContextPreviewAndImages() throws Exception {
        Path repo = history();
        commit(repo, "A.java", "class A {\n  int x = 2;\n}\n", "Change");
        Files.writeString(repo.resolve("README.md"), "# Title\n\nMore *text*\n");
        RepoScreen s = open(repo);
        // The work-in-progress entry is selected once the working-copy change is seen; `README.md`
        // is then its only file.
        waitFor(() -> "wip".equals(s.state.sel));
        FileChange readme = s.state.wip.get(0);
        FxTest.run(() -> s.openDiff(s.state.wip, readme));
        waitFor(() -> s.state.diffs.containsKey("wip:README.md"));
        // The Markdown preview renders the file of the working copy.
        fire(s, "Preview");
        waitFor(() -> find(s, javafx.scene.text.Text.class).stream().anyMatch(t -> "Title".equals(t.getText())));
        // The Split toggle is kept in the settings, so it holds for later diffs as well.
        fire(s, "Split");
        assertTrue(window.view.settings().splitDiff);
        // A smaller context loads the diff again with it.
        Commit change = bySubject(s, "Change");
        FxTest.run(() -> s.select(change.id(), false, false));
        waitFor(() -> s.state.details.containsKey(change.id()));
        FxTest.run(() -> {
            List<FileChange> files = s.state.details.get(change.id()).files();
            s.openDiff(files, files.get(0));
        });
        waitFor(() -> s.state.diffs.containsKey(change.id() + ":A.java"));
        // The three-line file changes only its middle line. Dropping to zero lines of context
        // removes the two unchanged lines around it, so the row count falls from 5 to 3.
        assertEquals(5, s.state.diffs.get(change.id() + ":A.java").size());
        FxTest.run(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<Integer> context = find(s, ComboBox.class).get(0);
            context.setValue(0);
        });
        waitFor(() -> s.state.diffs.containsKey(change.id() + ":A.java"));
        assertEquals(0, window.view.settings().diffContext);
        assertEquals(3, s.state.diffs.get(change.id() + ":A.java").size());
    }

    @Test
    void imageChangeShowsBothVersions() throws Exception {
        Path repo = TestWindow.repo(dir.resolve("repo"));
        // A real PNG from the program's resources, so that both image versions can be decoded.
        byte[] png = getClass().getResourceAsStream("/io/github/symelix/stemma/app/stemma-icon.png").readAllBytes();
        Files.write(repo.resolve("logo.png"), png);
        git(repo, "add", "logo.png");
        git(repo, "commit", "-q", "-m", "Logo");
        RepoScreen s = open(repo);
        // The newest commit's details load without a `select`, so the test only waits for them.
        Commit logo = s.state.commits.get(0);
        waitFor(() -> s.state.details.containsKey(logo.id()));
        FxTest.run(() -> {
            List<FileChange> files = s.state.details.get(logo.id()).files();
            s.openDiff(files, files.get(0));
        });
        // The "After" label shows that the image view opened, rather than a text diff.
        waitFor(() -> find(s, Labeled.class).stream().anyMatch(l -> "After".equals(l.getText())));
    }

    @Test
    void filesHunksAndLinesAreStagedUnstagedAndDiscarded() throws Exception {
        Path repo = TestWindow.repo(dir.resolve("repo"));
        String lines = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n";
        commit(repo, "f.txt", lines, "Numbers");
        commit(repo, "g.txt", "g\n", "G");
        Files.writeString(repo.resolve("f.txt"), "one\n" + lines.substring(2).replace("12\n", "twelve\n"));
        Files.writeString(repo.resolve("g.txt"), "gg\n");
        Files.writeString(repo.resolve("new.txt"), "new\n");
        // Turns off the confirmation, so discarding goes ahead without a dialog the test would
        // have to answer.
        RepoScreen s = open(repo, a -> a.confirmDiscard = false);
        // Three changes: `f.txt` and `g.txt` modified, and `new.txt` untracked.
        waitFor(() -> s.state.wip.size() == 3);
        // The check box of a file stages it; "Stage all" and "Unstage all" take every file.
        fire(s, "stage-g.txt");
        waitFor(() -> git(repo, "diff", "--cached", "--name-only").equals("g.txt"));
        fire(s, "Stage all");
        // "Stage all" adds the untracked `new.txt` as well, giving three staged names.
        waitFor(() -> git(repo, "diff", "--cached", "--name-only").lines().count() == 3);
        waitFor(() -> s.state.wip.stream().allMatch(FileChange::staged));
        fire(s, "Unstage all");
        waitFor(() -> git(repo, "diff", "--cached", "--name-only").isEmpty());
        // One hunk of two is staged, as a diff with 1 line of context shows it.
        FxTest.run(() -> window.view.settings().diffContext = 1);
        FileChange f = s.state.wip.stream().filter(x -> x.path().equals("f.txt")).findFirst().orElseThrow();
        FxTest.run(() -> s.openDiff(s.state.wip, f));
        waitFor(() -> s.state.diffs.containsKey("wip:f.txt"));
        // The first hunk is staged: `+one` reaches the index, `twelve` does not.
        fire(s, "Stage hunk");
        waitFor(() -> git(repo, "diff", "--cached").contains("+one") && !git(repo, "diff", "--cached").contains("twelve"));
        // A single line picked in the gutter is staged: the added "twelve" without removing "12".
        waitFor(() -> s.state.diffs.containsKey("wip:f.txt") && s.state.diffs.get("wip:f.txt").stream()
                .anyMatch(l -> l.text().startsWith("Staged changes")));
        // The row index of the `twelve` line in the reloaded diff, which now has a staged section.
        int row = FxTest.call(() -> s.state.diffs.get("wip:f.txt").stream().map(l -> l.text()).toList()
                .indexOf("twelve"));
        FxTest.run(() -> {
            HistoryList list = find(s, HistoryList.class).get(0);
            int y = 0;
            // Steps down one pixel at a time until the row under `y` is the wanted one; `y + 1`
            // then lands inside that row.
            while (list.rowAtY(y) != row) {
                y++;
            }
            // The event carries scene coordinates; the list gets them as its own.
            javafx.geometry.Point2D at = list.localToScene(10, y + 1);
            // A synthesized primary-button press with no modifier keys selects the line in the
            // gutter; `#lines-stage` then stages just that line.
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            ((Button) s.lookup("#lines-stage")).fire();
        });
        waitFor(() -> git(repo, "diff", "--cached").contains("+twelve"));
        assertTrue(git(repo, "diff", "--cached").contains("+twelve\n 12") || git(repo, "show", ":f.txt").contains("12\ntwelve"));
        // Discarding the unstaged hunk leaves the working file as the index has it.
        waitFor(() -> s.state.diffs.containsKey("wip:f.txt") && s.state.diffs.get("wip:f.txt").stream()
                .dropWhile(l -> !l.text().startsWith("Staged")).anyMatch(l -> l.text().equals("twelve")));
        fire(s, "Discard hunk");
        // No unstaged diff is left, so the working file matches the index.
        waitFor(() -> git(repo, "diff", "f.txt").isEmpty());
        // Files are discarded, an untracked one deleted.
        FxTest.run(() -> s.discard(s.state.wip.stream().filter(x -> !x.path().equals("f.txt")).toList()));
        waitFor(() -> !Files.exists(repo.resolve("new.txt")) && Files.readString(repo.resolve("g.txt")).equals("g\n"));
    }

    @Test
    void commitAmendAndSuggestedMessage() throws Exception {
        Path repo = TestWindow.repo(dir.resolve("repo"));
        commit(repo, "a.txt", "a\n", "First");
        Files.writeString(repo.resolve("a.txt"), "aa\n");
        try (AiStandIn ai = AiStandIn.start(0)) {
            RepoScreen s = open(repo, a -> {
                a.aiEnabled = true;
                a.aiProvider = io.github.symelix.stemma.app.ai.AiProviderKind.OPENAI;
                a.aiEndpoint = ai.url() + "/v1";
                a.aiModel = "stand-in";
            });
            waitFor(() -> !s.state.wip.isEmpty());
            // The suggestion is asked with a prompt made of the changes; the stand-in answers with it.
            String answer = s.askAi(s.ctl.commitMessagePrompt()).get();
            assertTrue(answer.contains("+aa"), answer);
            FxTest.run(() -> {
                s.summary.setText("Second");
                s.commitNow();
            });
            waitFor(() -> git(repo, "log", "-1", "--format=%s").equals("Second"));
            waitFor(() -> s.state.commits.size() == 2);
            // Amend takes the last message into the form; the new one replaces it.
            FxTest.run(() -> s.action("commit"));
            FxTest.run(() -> s.amend.fire());
            waitFor(() -> s.summary.getText().equals("Second"));
            FxTest.run(() -> {
                s.summary.setText("Second, amended");
                s.commitNow();
            });
            waitFor(() -> git(repo, "log", "-1", "--format=%s").equals("Second, amended"));
            // Amending replaced the commit instead of adding one, so there are still two.
            assertEquals("2", git(repo, "rev-list", "--count", "HEAD"));
        }
    }

    @Test
    void commitCarriesAPickedAndAProposedLabel() throws Exception {
        Path repo = TestWindow.repoWithACommit(dir.resolve("repo"));
        Files.writeString(repo.resolve("README.md"), "# Read me\n");
        git(repo, "add", "README.md");
        RepoScreen s = open(repo, a -> a.labelsIndexFile = dir.resolve("labels.tsv").toString());
        // Only a documentation file is staged: Documentation is proposed; a click picks Feature.
        waitFor(() -> !s.state.labelRepoKey.isEmpty() && s.state.pendingLabels.contains("documentation"));
        fire(s, "label-feature");
        FxTest.run(() -> {
            s.summary.setText("Read me");
            s.commitNow();
        });
        waitFor(() -> s.state.commits.size() == 2);
        // The picked label comes first and the proposed one second.
        assertEquals(List.of("Feature", "Documentation"), FxTest.call(() -> s.labelsOf(s.state.commits.get(0).id())
                .stream().map(l -> l.name()).toList()));
    }

    @Test
    void stagingTheOnlyChangedFileProposesLabels() throws Exception {
        Path repo = TestWindow.repoWithACommit(dir.resolve("repo"));
        Files.writeString(repo.resolve("app.py"), "print(1)\n");
        try (AiStandIn ai = AiStandIn.start(0)) {
            RepoScreen s = open(repo, a -> {
                a.labelsIndexFile = dir.resolve("labels.tsv").toString();
                a.aiEnabled = true;
                a.aiProvider = io.github.symelix.stemma.app.ai.AiProviderKind.OPENAI;
                a.aiEndpoint = ai.url() + "/v1";
                a.aiModel = "stand-in";
                a.aiLabelPreselect = true;
            });
            // The stand-in answers with the prompt; this template makes it name one label.
            window.view.ai().templates().save("label-suggestion", "Bugfix");
            waitFor(() -> !s.state.labelRepoKey.isEmpty() && !s.state.wip.isEmpty());
            fire(s, "stage-app.py");
            waitFor(() -> s.state.pendingLabels.contains("bugfix"));
        }
    }

    /** main ("ours") merging other ("theirs"), stopped on the conflict in a.txt. */
    private Path conflicted() throws Exception {
        Path repo = TestWindow.repo(dir.resolve("repo"));
        commit(repo, "a.txt", "base\n", "Base");
        git(repo, "checkout", "-q", "-b", "other");
        commit(repo, "a.txt", "theirs\n", "Theirs");
        git(repo, "checkout", "-q", "main");
        commit(repo, "a.txt", "ours\n", "Ours");
        // The `git` helper throws an `AssertionError` when git fails, so the stopped merge must
        // show up as that error.
        assertThrows(AssertionError.class, () -> git(repo, "merge", "-q", "other"), "stops on the conflict");
        return repo;
    }

    @Test
    void conflictIsResolvedInTheMergeToolAndCommitted() throws Exception {
        Path repo = conflicted();
        RepoScreen s = open(repo);
        waitFor(() -> s.state.mergeInProgress && !s.state.wip.isEmpty());
        // The banner shows that the screen noticed the merge in progress.
        assertTrue(FxTest.call(() -> s.lookup("#sequence-banner") != null));
        // A commit is refused while a file is in conflict.
        FxTest.run(() -> {
            s.summary.setText("Merge");
            s.commitNow();
        });
        // There is no state change to poll for after a refused commit, so a fixed pause lets a
        // wrongly made commit appear before HEAD is checked.
        Thread.sleep(300);
        assertTrue(git(repo, "log", "-1", "--format=%s").startsWith("Ours"));
        fire(s, "Resolve…");
        waitFor(() -> !find(window.view, MergeToolOverlay.class).isEmpty());
        FxTest.run(() -> {
            MergeToolOverlay tool = find(window.view, MergeToolOverlay.class).get(0);
            // Of the "Take all of" buttons, the second takes the other branch's side, as the file
            // content checked below confirms.
            find(tool, Button.class).stream().filter(b -> b.getText().startsWith("Take all of")).toList().get(1).fire();
            find(tool, Button.class).stream().filter(b -> "Mark as resolved".equals(b.getText())).findFirst()
                    .orElseThrow().fire();
        });
        // No file keeps the unmerged status `'U'` once it is marked as resolved.
        waitFor(() -> s.state.wip.stream().noneMatch(f -> f.status() == 'U'));
        assertEquals("theirs\n", Files.readString(repo.resolve("a.txt")));
        FxTest.run(s::commitNow);
        waitFor(() -> !s.state.mergeInProgress);
        // Two parents listed by `%p` make it a merge commit.
        assertEquals(2, git(repo, "log", "-1", "--format=%p").split(" ").length);
    }

    @Test
    void bothSidesOfAConflictAtTheEndOfAFileKeepTheirOwnLines() {
        // None of the three versions ends in a newline. Taking both sides must still put each side
        // on its own line, in either order.
        MergeSession session = new MergeSession("base", "ours", "theirs", "main", "other", StandardCharsets.UTF_8);
        session.chooseAll(MergeSession.Choice.BOTH);
        assertEquals("ours\ntheirs", session.result());
        session.chooseAll(MergeSession.Choice.BOTH_THEIRS_FIRST);
        assertEquals("theirs\nours", session.result());
    }

    @Test
    void mergeAndRebaseAreAborted() throws Exception {
        Path repo = conflicted();
        RepoScreen s = open(repo);
        waitFor(() -> s.state.mergeInProgress);
        fire(s, "Abort merge");
        waitFor(() -> !s.state.mergeInProgress);
        assertEquals("ours\n", Files.readString(repo.resolve("a.txt")));
        // The rebase is started from the command line, outside the screen, so `reload` is needed
        // before the screen sees it.
        assertThrows(AssertionError.class, () -> git(repo, "rebase", "other"), "stops on the conflict");
        FxTest.run(s::reload);
        waitFor(() -> s.state.rebaseInProgress);
        fire(s, "Abort");
        waitFor(() -> !s.state.rebaseInProgress);
        // The rebase's state folder is gone, and the file is back to the main side's version.
        assertFalse(Files.exists(repo.resolve(".git/rebase-merge")));
        assertEquals("ours\n", Files.readString(repo.resolve("a.txt")));
    }
}
