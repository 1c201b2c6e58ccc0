/*
 * Drives the commit and file context menus of the main window from start to finish. One TestWindow
 * is opened for the whole class, with AI pointed at a local AiStandIn server, and each test builds
 * a new Git repository in its temp dir, opens it as a RepoScreen, fires menu items and answers the
 * forms that appear. The results are checked against the real repository with git commands and
 * against the screen state, using waitFor because the operations finish asynchronously. After each
 * test the repository is quieted, and after all tests the window, the server and the config
 * property are restored.
 */
package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.FxTest.fire;
import static io.github.symelix.stemma.app.FxTest.nodes;
import static io.github.symelix.stemma.app.FxTest.pick;
import static io.github.symelix.stemma.app.FxTest.run;
import static io.github.symelix.stemma.app.FxTest.waitFor;
import static io.github.symelix.stemma.app.ui.TestWindow.bySubject;
import static io.github.symelix.stemma.app.ui.TestWindow.commit;
import static io.github.symelix.stemma.app.ui.TestWindow.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.label.LabelIndex;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.ui.diff.BlamePanel;
import io.github.symelix.stemma.app.ui.dialog.GeneratedChangelogDialog;
import io.github.symelix.stemma.app.ui.dialog.InteractiveRebaseOverlay;
import io.github.symelix.stemma.app.ui.dialog.ModalOverlay;
import io.github.symelix.stemma.app.ui.dialog.TranslationDialog;
import io.github.symelix.stemma.git.api.RebaseAction;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commit and file menus as the history rows and file lists call them, on repositories made for each job. */
class CommitMenuTest {

    /**
     * The config dir is static so the one window shared by all tests keeps a single settings
     * location, while dir is new for each test.
     */
    @TempDir
    static Path config;
    @TempDir
    Path dir;
    static AiStandIn ai;
    static TestWindow window;
    static MainView view;
    /**
     * The config property's previous value, or null if it was unset, so that stop can restore or
     * clear it.
     */
    static String oldConfig;

    @BeforeAll
    static void start() throws Exception {
        // The AI server starts before the window because the window's settings below need its url.
        ai = AiStandIn.start(0);
        // The property is set before the window opens, so AppDirs resolves the temp config dir.
        // setProperty returns the former value.
        oldConfig = System.setProperty(AppDirs.CONFIG_DIR_PROPERTY, config.toString());
        window = TestWindow.open(config, app -> {
            app.aiEnabled = true;
            app.aiProvider = AiProviderKind.OPENAI;
            // "/v1" is appended to the server's url to form the OpenAI-kind endpoint base.
            app.aiEndpoint = ai.url() + "/v1";
            app.aiModel = "stand-in";
            app.aiRetries = 0;
        });
        view = window.view;
    }

    /** The repository of the test may go once nothing runs on it any more. */
    @AfterEach
    void quiet() throws Exception {
        // Tests that never built a repository skip the call.
        if (Files.isDirectory(dir.resolve("repo"))) {
            window.quiet(dir.resolve("repo"));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        window.close();
        TestWindow.settle();
        ai.close();
        // System.setProperty rejects a null value, so an originally absent property is cleared
        // instead.
        if (oldConfig == null) {
            System.clearProperty(AppDirs.CONFIG_DIR_PROPERTY);
        } else {
            System.setProperty(AppDirs.CONFIG_DIR_PROPERTY, oldConfig);
        }
    }

    // ------------------------------------------------------------------ fixtures

    /** A repository with a commit per "file=content:subject" (content "\n" for line breaks). */
    RepoScreen repo(String... commits) throws Exception {
        // Every test uses the fixed name "repo" under its own dir.
        Path repo = TestWindow.repo(dir.resolve("repo"));
        for (String c : commits) {
            // Splitting at "=" or ":" with a limit of 3 keeps any later ":" or "=" in the subject,
            // though the file name and content may not contain either. For example,
            // "a.txt=1\\n:zero" gives "a.txt", "1\\n" and "zero", and the literal backslash-n then
            // becomes a line break.
            String[] parts = c.split("[=:]", 3);
            commit(repo, parts[0], parts[1].replace("\\n", "\n"), parts[2]);
        }
        RepoScreen s = window.openRepo(repo);
        // The history loads asynchronously, so this waits until it lists one commit per spec.
        waitFor(() -> s.state.commits.size() == commits.length);
        return s;
    }

    /** The nodes of this type in the window. */
    static <T> List<T> find(Class<T> type) throws Exception {
        // The search covers the whole view on the JavaFX thread, so overlays opened anywhere in
        // the window are found.
        return FxTest.call(() -> FxTest.find(view, type));
    }

    /** Selects the commits as clicks do (the first plainly, the others with ctrl) and fires an item of the menu. */
    static void menu(RepoScreen s, String item, String... subjects) throws Exception {
        // Selection follows the order given. The first commit is selected without toggling, which
        // replaces any earlier selection, and each further one is added as a ctrl-click would.
        for (int i = 0; i < subjects.length; i++) {
            String id = bySubject(s, subjects[i]).id();
            boolean toggle = i > 0;
            run(() -> s.select(id, toggle, false));
        }
        // The menu is built for the first subject's commit, the one clicked plainly, and pick
        // fires the named item from it.
        Commit c = bySubject(s, subjects[0]);
        run(() -> pick(CommitMenu.menu(s, c).getItems(), item));
    }

    /** Answers the open form: "choice:key=value", "check:label=true", "text:index=value"; then presses {@code cta}. */
    static void modal(String cta, String... inputs) throws Exception {
        // Forms open asynchronously, so this waits for one and then answers the last overlay
        // found.
        waitFor(() -> !find(ModalOverlay.class).isEmpty());
        ModalOverlay o = find(ModalOverlay.class).getLast();
        run(() -> {
            for (String input : inputs) {
                // The text after the first colon splits once at "=", so a value may contain "="
                // but a key may not. For example, "text:1=The first" gives index 1 and value "The
                // first", and "choice:mode=hard" looks up "#choice-mode-hard".
                String[] kv = input.substring(input.indexOf(':') + 1).split("=", 2);
                if (input.startsWith("choice:")) {
                    ((RadioButton) o.lookup("#choice-" + kv[0] + "-" + kv[1])).setSelected(true);
                } else if (input.startsWith("check:")) {
                    // Every checkbox with exactly this label is set, and if none matches the input
                    // has no effect.
                    FxTest.find(o, CheckBox.class).stream().filter(b -> b.getText().equals(kv[0]))
                            .forEach(b -> b.setSelected(Boolean.parseBoolean(kv[1])));
                } else {
                    // Text fields are addressed by their position among the overlay's text inputs,
                    // in the order find returns them.
                    FxTest.find(o, TextInputControl.class).get(Integer.parseInt(kv[0])).setText(kv[1]);
                }
            }
        });
        // The form is submitted only after all inputs are set.
        fire(o, cta);
    }

    /** Fires an item of the menu of a file of a commit ("wip" for the working copy). */
    static void fileMenu(RepoScreen s, String commit, FileChange file, String item) throws Exception {
        run(() -> pick(FileMenu.menu(s, commit, file).getItems(), item));
    }

    static String head(RepoScreen s, String rev) throws Exception {
        // Only the subject of the revision is returned, so tests identify commits by subject.
        return git(s.workTree(), "log", "-1", "--format=%s", rev);
    }

    // ------------------------------------------------------------------ commit menu

    @Test
    void cherryPicksTwoCommitsStopsOnAConflictAndContinues() throws Exception {
        RepoScreen s = repo("a.txt=base:base");
        Path r = s.workTree();
        // "feature" and main both change a.txt. "add b" then applies cleanly, while "change a"
        // conflicts with "main a".
        git(r, "checkout", "-q", "-b", "feature");
        commit(r, "b.txt", "b", "add b");
        commit(r, "a.txt", "feature", "change a");
        git(r, "checkout", "-q", "main");
        commit(r, "a.txt", "main", "main a");
        run(s::reload);
        // The count of four covers base, "main a" and both feature commits, so the history
        // includes the unmerged branch.
        waitFor(() -> s.state.commits.size() == 4);
        menu(s, "commit-cherrypick", "add b", "change a");
        modal("Cherry-pick", "check:Record the origin in the message (cherry picked from …)=true");
        // The sequence stops at the conflict with "add b" already committed, and a banner offers
        // to continue.
        waitFor(() -> s.state.sequenceInProgress() && s.lookup("#sequence-banner") != null);
        assertEquals("add b", head(s, "HEAD"));
        // The conflict is resolved by writing and staging the file before Continue, which then
        // commits "change a" with that content.
        Files.writeString(r.resolve("a.txt"), "both");
        git(r, "add", "a.txt");
        fire(FxTest.call(() -> s.lookup("#sequence-banner")), "Continue");
        waitFor(() -> !s.state.sequenceInProgress() && s.lookup("#sequence-banner") == null);
        assertEquals("change a", head(s, "HEAD"));
        // The checked option appended the cherry-pick origin line to the message body.
        assertTrue(git(r, "log", "-1", "--format=%b").startsWith("(cherry picked from commit"));
        assertEquals("both", Files.readString(r.resolve("a.txt")));
    }

    @Test
    void revertsACommitAndAMergeAgainstTheParentItAsksFor() throws Exception {
        RepoScreen s = repo("a.txt=1:one", "a.txt=2:two");
        menu(s, "commit-revert", "two");
        modal("Revert");
        // Reverting "two" restores a.txt to "1", as the next line checks.
        waitFor(() -> head(s, "HEAD").equals("Revert \"two\""));
        assertEquals("1", Files.readString(s.workTree().resolve("a.txt")));
        Path r = s.workTree();
        git(r, "checkout", "-q", "-b", "feature");
        commit(r, "f.txt", "f", "feature");
        git(r, "checkout", "-q", "main");
        // --no-ff forces a real merge commit, so the history now holds one, two, the revert,
        // feature and merge, which makes the five awaited below.
        git(r, "merge", "-q", "--no-ff", "-m", "merge", "feature");
        run(s::reload);
        waitFor(() -> s.state.commits.size() == 5);
        menu(s, "commit-revert", "merge");
        waitFor(() -> !find(ModalOverlay.class).isEmpty());
        // A merge commit makes the form offer a mainline choice, and parent 2 is one of the
        // options.
        assertTrue(FxTest.call(() -> find(ModalOverlay.class).getLast().lookup("#choice-mainline-2") != null));
        modal("Revert");
        waitFor(() -> head(s, "HEAD").equals("Revert \"merge\""));
        // Submitting with the default choice removes f.txt, so the revert undid the feature side
        // of the merge.
        assertTrue(Files.notExists(r.resolve("f.txt")));
    }

    @Test
    void squashesThreeCommitsWithASuggestedMessage() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "b.txt=1:one", "c.txt=2:two", "d.txt=3:three");
        // Choosing "one" squashes it together with every commit above it, three in all, as the
        // suggested message lists.
        menu(s, "commit-squash", "one");
        waitFor(() -> !find(ModalOverlay.class).isEmpty());
        fire(find(ModalOverlay.class).getLast(), "Suggest message");
        // The stand-in answers with the prompt: it lists the commits that are squashed.
        waitFor(() -> find(TextArea.class).getLast().getText().contains("- three"));
        assertTrue(FxTest.call(() -> find(TextArea.class).getLast().getText()).contains("- one\n- two\n- three"));
        modal("Squash", "text:0=One two three");
        waitFor(() -> head(s, "HEAD").equals("One two three"));
        // "zero" stays as the parent of the squashed commit, leaving two commits.
        assertEquals("zero", head(s, "HEAD~1"));
        assertEquals("2", git(s.workTree(), "rev-list", "--count", "HEAD"));
    }

    @Test
    void resetsHardAndUndoesIt() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "a.txt=1:one", "a.txt=2:two");
        String before = git(s.workTree(), "rev-parse", "HEAD");
        menu(s, "commit-reset", "zero");
        // The first form picks the hard mode, and a second confirmation labelled "Reset hard"
        // follows.
        modal("Reset", "choice:mode=hard");
        modal("Reset hard");
        waitFor(() -> head(s, "HEAD").equals("zero") && Files.readString(s.workTree().resolve("a.txt")).equals("0"));
        // Undo in the view moves HEAD back to the recorded id and brings back the content "2" with
        // a clean status.
        fire(view, "Undo");
        waitFor(() -> git(s.workTree(), "rev-parse", "HEAD").equals(before)
                && Files.readString(s.workTree().resolve("a.txt")).equals("2"));
        assertEquals("", git(s.workTree(), "status", "--porcelain"));
    }

    @Test
    void reordersAndDropsCommitsInAnInteractiveRebase() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "b.txt=1:one", "c.txt=2:two", "d.txt=3:three");
        // Starting at "one" makes the rows one, two and three. The first row is set to drop, and
        // the second down button moves "two" below "three", which gives the newest-first log "two,
        // three, zero".
        menu(s, "commit-rebase", "one");
        // The rows stand in a scroll pane of the overlay.
        waitFor(() -> !find(InteractiveRebaseOverlay.class).isEmpty()
                && nodes(find(InteractiveRebaseOverlay.class).getFirst()).anyMatch(n -> n instanceof ComboBox));
        InteractiveRebaseOverlay o = find(InteractiveRebaseOverlay.class).getFirst();
        run(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<RebaseAction> first = FxTest.find(o, ComboBox.class).getFirst();
            first.setValue(RebaseAction.DROP);
            // "two" goes below "three".
            FxTest.find(o, Button.class).stream().filter(b -> "↓".equals(b.getText())).toList().get(1).fire();
        });
        fire(o, "Start rebase");
        waitFor(() -> git(s.workTree(), "log", "--format=%s").equals("two\nthree\nzero"));
        assertTrue(find(InteractiveRebaseOverlay.class).isEmpty());
    }

    @Test
    void tagsBranchesAndChecksOutAnOldCommit() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "a.txt=1:one");
        String old = bySubject(s, "zero").id();
        menu(s, "commit-tag", "zero");
        // The second text field holds the tag message, so an annotated tag is made and its subject
        // is read back below.
        modal("Create", "text:0=v0.1", "text:1=The first");
        menu(s, "commit-branch", "zero");
        // The branch is created without checking it out, so HEAD stays on main, as checked on the
        // next lines.
        modal("Create", "text:0=old", "check:Check out the new branch=false");
        waitFor(() -> s.state.branches.contains("old") && s.state.tags.contains("v0.1"));
        assertEquals(old, git(s.workTree(), "rev-parse", "v0.1^{commit}"));
        assertEquals("The first", git(s.workTree(), "tag", "-l", "--format=%(contents:subject)", "v0.1"));
        assertEquals("main", git(s.workTree(), "branch", "--show-current"));
        // Checking out the old commit lands on the branch "old", which already points at it.
        menu(s, "commit-checkout-old", "zero");
        waitFor(() -> s.state.head.equals("old"));
        assertEquals(old, git(s.workTree(), "rev-parse", "HEAD"));
    }

    @Test
    void setsAndClearsTwoLabels() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "a.txt=1:one");
        // Labels are only available once the screen has a label repository key.
        waitFor(() -> !s.state.labelRepoKey.isEmpty());
        List<LabelIndex.LabelDef> defined = view.labels().labels();
        menu(s, "commit-labels", "one");
        modal("Set", "check:" + defined.get(0).name() + "=true", "check:" + defined.get(1).name() + "=true");
        String id = bySubject(s, "one").id();
        // labelsOf returns the definitions in their configured order.
        assertEquals(defined.subList(0, 2), FxTest.call(() -> s.labelsOf(id)));
        // The details show the chips once painted.
        waitFor(() -> find(Label.class).stream().anyMatch(l -> defined.get(1).name().equals(l.getText())));
        // Clearing needs no form and takes effect before menu returns, so no wait follows.
        menu(s, "commit-clearlabels", "one");
        assertEquals(List.of(), FxTest.call(() -> s.labelsOf(id)));
    }

    // ------------------------------------------------------------------ AI

    @Test
    void describesTwoCommitsInTheDetailsAndKeepsTheDescription() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "a.txt=1:one", "a.txt=2:two");
        menu(s, "commit-describe", "one", "two");
        // The ids come from the selection that menu made, and the summary cache is keyed by this
        // list.
        List<String> ids = FxTest.call(() -> s.state.selectedCommits().stream().map(Commit::id).toList());
        waitFor(() -> view.summarizer().cached(ids).isPresent());
        String headline = view.summarizer().cached(ids).orElseThrow().headline();
        // The stand-in answers with the prompt, whose HEADLINE line is the template's.
        assertEquals("one line, at most 80 characters", headline);
        // The cached headline is also painted in the details under "#ai-description".
        waitFor(() -> nodes(s.lookup("#ai-description")).anyMatch(n -> n instanceof Label l
                && headline.equals(l.getText())));
    }

    @Test
    void translatesAMessage() throws Exception {
        RepoScreen s = repo("a.txt=0:Hallo Welt");
        menu(s, "commit-translate", "Hallo Welt");
        waitFor(() -> !find(TranslationDialog.class).isEmpty());
        fire(find(TranslationDialog.class).getFirst(), "Translate");
        // The second text area of the dialog holds the result, which is expected to equal the
        // source text.
        waitFor(() -> "Hallo Welt".equals(nodes(find(TranslationDialog.class).getFirst())
                .filter(n -> n instanceof TextArea).map(n -> ((TextArea) n).getText()).toList().get(1)));
    }

    @Test
    void writesAChangelogEntryAndStagesIt() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "a.txt=1:Add the export", "a.txt=2:Fix the import");
        // The stand-in answers with the prompt; this template makes the prompt an answer.
        view.ai().templates().save("changelog-entry", "### Added\n{commits}\n");
        menu(s, "commit-changelog", "Add the export", "Fix the import");
        // The first form generates the entries and a dialog shows them. After that dialog closes,
        // a second form writes the file.
        modal("Write entries");
        waitFor(() -> !find(GeneratedChangelogDialog.class).isEmpty());
        fire(find(GeneratedChangelogDialog.class).getFirst(), "Close");
        modal("Write");
        // "A  CHANGELOG.md" means that the file is new, staged and unchanged in the working copy
        // since.
        waitFor(() -> git(s.workTree(), "status", "--porcelain").equals("A  CHANGELOG.md"));
        String text = Files.readString(s.workTree().resolve("CHANGELOG.md"));
        assertTrue(text.contains("## [Unreleased]\n\n### Added\n- Add the export\n- Fix the import\n"), text);
    }

    @Test
    void estimatesOnlyConfiguredLabelsForTheCommitWithoutOne() throws Exception {
        RepoScreen s = repo("a.txt=0:zero", "a.txt=1:one");
        waitFor(() -> !s.state.labelRepoKey.isEmpty());
        String zero = bySubject(s, "zero").id();
        String one = bySubject(s, "one").id();
        // "zero" already carries "feature", so only "one" should receive an estimate.
        run(() -> s.ctl.setLabels(zero, Set.of("feature")));
        // The stand-in answers with the prompt; this template makes it an answer with a label that is not configured.
        view.ai().templates().save("label-estimate", "Bugfix, Urgent");
        menu(s, "commit-estimate", "one", "zero");
        waitFor(() -> !s.labelsOf(one).isEmpty());
        // Of the answer "Bugfix, Urgent", only the configured label survives, as the id "bugfix".
        assertEquals(List.of("bugfix"), FxTest.call(() -> s.labelsOf(one).stream().map(l -> l.id()).toList()));
        assertEquals(List.of("feature"), FxTest.call(() -> s.labelsOf(zero).stream().map(l -> l.id()).toList()));
    }

    @Test
    void opensACommitOnGitHub() throws Exception {
        // Without a browser on this machine the launcher's failure toast names the page.
        assumeTrue(Stream.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                .noneMatch(d -> Files.isExecutable(Path.of(d, "xdg-open"))));
        RepoScreen s = repo("a.txt=0:zero");
        git(s.workTree(), "remote", "add", "origin", "https://github.com/someone/project.git");
        run(s::reload);
        waitFor(() -> s.state.remoteUrls.containsKey("origin"));
        menu(s, "Open on GitHub", "zero");
        // The page is built from the origin url without ".git", plus the full commit id.
        String page = "https://github.com/someone/project/commit/" + bySubject(s, "zero").id();
        waitFor(() -> view.lookupAll(".toast").stream()
                .anyMatch(t -> ((Label) t.lookup(".label")).getText().startsWith("Could not open " + page + ":")));
    }

    // ------------------------------------------------------------------ file menu

    @Test
    void runsAToolOnAnOldVersionAndAsksBeforeOpeningAProgram() throws Exception {
        Path script = dir.resolve("tool.sh");
        // The script writes the file content given as $1, then $2 and a newline, to "out".
        Files.writeString(script, "#!/bin/sh\ncat \"$1\" > \"" + dir.resolve("out") + "\"\necho \"$2\" >> \""
                + dir.resolve("out") + "\"\n");
        script.toFile().setExecutable(true);
        // Each tool line reads "name [extension] = command arguments". $FILE is the path of the
        // file's content at the chosen commit and $REL is its repository path, so "out" becomes
        // "old" plus "notes.txt\n", since "old" has no line end of its own.
        view.appSettings().tools = "Keep [txt] = " + script + " $FILE $REL\nOther [md] = false";
        RepoScreen s = repo("notes.txt=old:zero", "notes.txt=new:one", "run.sh=echo:two");
        String old = bySubject(s, "zero").id();
        ContextMenu menu = FxTest.call(() -> FileMenu.menu(s, old, new FileChange('A', "notes.txt")));
        // Only the txt tool applies to notes.txt, so the md tool "Other" is missing from the first
        // two items.
        assertEquals(List.of("file-open", "file-tool-Keep"), menu.getItems().stream().limit(2).map(i -> i.getId()).toList());
        run(() -> pick(menu.getItems(), "file-tool-Keep"));
        // Waiting for the final newline ensures that the script has finished writing.
        waitFor(() -> Files.exists(dir.resolve("out")) && Files.readString(dir.resolve("out")).endsWith("\n"));
        assertEquals("oldnotes.txt\n", Files.readString(dir.resolve("out")));
        // Opening the committed script asks first, and Cancel dismisses the question without
        // running it.
        fileMenu(s, bySubject(s, "two").id(), new FileChange('A', "run.sh"), "file-open");
        modal("Cancel");
    }

    @Test
    void ignoresByExtensionAndStopsTrackingAFile() throws Exception {
        RepoScreen s = repo("tracked.cfg=x:zero");
        Files.writeString(s.workTree().resolve("debug.log"), "log");
        run(s::reload);
        // debug.log is the only change in the working copy, so it is the first entry.
        waitFor(() -> s.state.wip.size() == 1);
        fileMenu(s, "wip", s.state.wip.get(0), "file-ignore");
        modal("Ignore", "choice:pattern=extension");
        waitFor(() -> Files.exists(s.workTree().resolve(".gitignore")));
        // The extension choice writes the pattern "*.log".
        assertEquals("*.log\n", Files.readString(s.workTree().resolve(".gitignore")));
        fileMenu(s, bySubject(s, "zero").id(), new FileChange('A', "tracked.cfg"), "file-untrack");
        // The exclude target records "/tracked.cfg" in .git/info/exclude, removes the file from
        // the index and keeps it on disk.
        modal("Stop tracking", "choice:target=exclude");
        waitFor(() -> Files.readString(s.workTree().resolve(".git/info/exclude")).endsWith("/tracked.cfg\n"));
        assertEquals("", git(s.workTree(), "ls-files"));
        assertTrue(Files.exists(s.workTree().resolve("tracked.cfg")));
    }

    @Test
    void showsAFilesHistoryAndBlame() throws Exception {
        RepoScreen s = repo("a.txt=1\\n:zero", "b.txt=b:one", "a.txt=1\\n2\\n:two");
        String two = bySubject(s, "two").id();
        fileMenu(s, two, new FileChange('M', "a.txt"), "file-history");
        waitFor(() -> s.lookup("#file-history-bar") != null);
        assertTrue(nodes(s.lookup("#file-history-bar"))
                .anyMatch(n -> n instanceof Label l && "History of a.txt: 2 commits".equals(l.getText())));
        fileMenu(s, two, new FileChange('M', "a.txt"), "file-blame");
        waitFor(() -> !find(BlamePanel.class).isEmpty());
        // Blame covers the two lines of a.txt at "two".
        assertEquals(2, find(BlamePanel.class).getFirst().lineCount());
        fire(FxTest.call(() -> view.lookup("#blame-dialog")), "Close");
        // Closing the dialog removes the blame panel from the window.
        assertTrue(find(BlamePanel.class).isEmpty());
    }
}
