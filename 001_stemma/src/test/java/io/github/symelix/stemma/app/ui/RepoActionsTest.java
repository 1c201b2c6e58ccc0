/*
 * Exercises the repository screen's branch, merge, rebase, tag, stash, remote, Git Flow, export
 * and repository-settings actions against real git repositories. Each result is checked through
 * the screen's state and with the git command line. open builds a working copy with one commit on
 * main, pushes it to a bare remote, starts a window on a fresh configuration folder and opens the
 * copy. Tests that need other settings replace the settings consumer before calling open. Actions
 * are started the way the menus start them. The helpers then wait for the topmost form or dialog
 * that carries the expected button, fill it and press it, and waitFor polls until the background
 * work shows up in the state.
 */
package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.FxTest.find;
import static io.github.symelix.stemma.app.FxTest.fire;
import static io.github.symelix.stemma.app.FxTest.pick;
import static io.github.symelix.stemma.app.FxTest.run;
import static io.github.symelix.stemma.app.FxTest.waitFor;
import static io.github.symelix.stemma.app.ui.TestWindow.commit;
import static io.github.symelix.stemma.app.ui.TestWindow.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.BackendMode;
import io.github.symelix.stemma.app.config.BackendSettings;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.ui.dialog.DialogOverlay;
import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.api.ResetMode;
import io.github.symelix.stemma.git.cli.CliGitBackend;
import io.github.symelix.stemma.gitflow.Kind;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The sidebar and the repository actions in the main window, against a temporary repository with
 * a bare repository as its remote, through the calls the menus, forms and dialogs make.
 */
class RepoActionsTest {

    /**
     * Shared root for the configuration folders; every window started here gets its own new
     * subfolder of it.
     */
    @TempDir
    static Path configs;
    @TempDir
    Path tmp;
    /**
     * The working copy and its bare remote; both stay unset until open or a test assigns them.
     */
    Path work;
    Path bare;
    TestWindow window;
    MainView main;
    RepoScreen screen;
    /**
     * Applied to the application settings when the window is opened, so it must be reassigned
     * before open to have any effect; the default changes nothing.
     */
    Consumer<AppSettings> settings = a -> { };

    @AfterEach
    void close() throws Exception {
        // A test can fail before any window is opened, and then window is still null.
        if (window != null) {
            window.close();
        }
    }

    @AfterAll
    static void settle() throws Exception {
        TestWindow.settle();
    }

    /** A repository with one commit on main, pushed to a bare remote, open in the main window. */
    void open() throws Exception {
        bare = tmp.resolve("remote.git");
        work = TestWindow.repoWithACommit(tmp.resolve("work"));
        // The bare remote is created with main as its HEAD, so the colleague's plain clone later
        // checks out main.
        git(tmp, "init", "-q", "--bare", "-b", "main", bare.toString());
        git(work, "remote", "add", "origin", bare.toString());
        // The -u flag sets origin/main as the upstream, which the ahead, behind and upstream state
        // below are measured against.
        git(work, "push", "-q", "-u", "origin", "main");
        // Each call makes a new configuration subfolder, so one test's settings or vault never
        // reach another's window.
        window = TestWindow.open(Files.createTempDirectory(configs, "cfg"), settings);
        main = window.view;
        // The window opens the working copy, and the returned screen is the one every action and
        // state check below goes through.
        screen = window.openRepo(work);
    }

    /** The top form or dialog (layer 2: forms, 1: dialogs), once it has a button with this text. */
    Parent top(int layer, String button) throws Exception {
        // Reads the pane at the given layer index among the main view's children and returns its
        // last child, or null while that layer is empty.
        Callable<Parent> top = () -> {
            Pane pane = (Pane) main.getChildren().get(layer);
            return pane.getChildren().isEmpty() ? null : (Parent) pane.getChildren().getLast();
        };
        // The wait needs both a top node and the named button on it, so a form that is still
        // opening, or an older one on top, is not used by mistake.
        waitFor(() -> top.call() != null
                && find(top.call(), Button.class).stream().anyMatch(b -> b.getText().equals(button)));
        return FxTest.call(top);
    }

    /** Fills the top form's text fields in order (null keeps one), ticks the named boxes and presses the button. */
    void answer(String button, List<String> checks, String... texts) throws Exception {
        Parent form = top(2, button);
        run(() -> {
            // Text inputs are taken in node order, so texts[0] fills the first field, texts[1] the
            // second, and so on.
            List<TextInputControl> fields = find(form, TextInputControl.class);
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null) {
                    fields.get(i).setText(texts[i]);
                }
            }
            // Boxes are only ever ticked, never cleared, so a box that starts ticked stays ticked
            // even when it is not named.
            find(form, CheckBox.class).forEach(c -> c.setSelected(c.isSelected() || checks.contains(c.getText())));
        });
        fire(form, button);
    }

    /**
     * The same as above with no boxes to tick.
     */
    void answer(String button, String... texts) throws Exception {
        answer(button, List.of(), texts);
    }

    /**
     * Waits for the named button on the given layer, then presses it.
     */
    void click(int layer, String button) throws Exception {
        fire(top(layer, button), button);
    }

    @Test
    void branchesAreCreatedCheckedOutRenamedAndDeleted() throws Exception {
        open();
        run(() -> screen.action("branch"));
        // Creating topic also checks it out, which is why HEAD is awaited as "topic".
        answer("Create", "topic");
        waitFor(() -> screen.state.head.equals("topic"));
        run(() -> pick(screen.sidebar.branchMenu("main"), "Check out"));
        waitFor(() -> screen.state.head.equals("main"));
        run(() -> pick(screen.sidebar.branchMenu("topic"), "Rename…"));
        answer("Rename", "topic2");
        // The branch list is compared in full, so the old name topic must be gone after the
        // rename.
        waitFor(() -> screen.state.branches.equals(List.of("main", "topic2")));
        run(() -> pick(screen.sidebar.branchMenu("topic2"), "Delete…"));
        // No form is answered here, because topic2 holds no commit that main lacks; the unmerged
        // branch below needs "Delete anyway" instead.
        waitFor(() -> screen.state.branches.equals(List.of("main")));

        // Git steps run outside the window: a branch with a commit not on main, and a branch
        // pushed only to the remote as shared.
        git(work, "checkout", "-q", "-b", "unmerged");
        commit(work, "b.txt", "only here\n", "only here");
        git(work, "checkout", "-q", "main");
        git(work, "push", "-q", "origin", "main:shared");
        git(work, "fetch", "-q");
        // Changes made by the git command line are only seen after an explicit reload.
        run(screen::reload);
        waitFor(() -> screen.state.branches.contains("unmerged") && screen.state.remotes.get(0).refs().contains("shared"));
        run(() -> pick(screen.sidebar.branchMenu("unmerged"), "Delete…"));
        answer("Delete anyway");
        waitFor(() -> !screen.state.branches.contains("unmerged"));

        // Checking out the remote branch creates a local shared that tracks origin/shared.
        run(() -> pick(screen.sidebar.remoteBranchMenu("origin", "shared"), "Check out"));
        waitFor(() -> screen.state.head.equals("shared") && screen.state.upstream.equals("origin/shared"));
        run(() -> pick(screen.sidebar.branchMenu("shared"), "Rename…"));
        // Renaming a branch that tracks a remote branch also renames it on the remote, so the bare
        // repository ends with main and shared2 and no shared.
        answer("Rename", "shared2");
        waitFor(() -> screen.state.head.equals("shared2"));
        assertEquals("refs/heads/main\nrefs/heads/shared2",
                git(bare, "for-each-ref", "--format=%(refname)", "refs/heads"));
    }

    @Test
    void mergeTakesTheSuggestedMessageAndRebaseReplaysTheBranch() throws Exception {
        try (AiStandIn ai = AiStandIn.start(0)) {
            // The AI settings are assigned before open, because open is what applies them.
            settings = a -> {
                a.aiEnabled = true;
                a.aiProvider = AiProviderKind.OPENAI;
                a.aiEndpoint = ai.url();
                a.aiModel = "stand-in-model";
            };
            open();
            // side and later both branch off main, and main then gets d.txt, so both branches
            // diverge from main: merging side needs a merge commit, and later needs a real rebase.
            git(work, "checkout", "-q", "-b", "side");
            commit(work, "b.txt", "on side\n", "on side");
            git(work, "checkout", "-q", "-b", "later", "main");
            commit(work, "c.txt", "on later\n", "on later");
            git(work, "checkout", "-q", "main");
            commit(work, "d.txt", "on main\n", "on main");
            run(screen::reload);
            waitFor(() -> screen.state.branches.contains("later"));

            run(() -> pick(screen.sidebar.branchMenu("side"), "Merge into main…"));
            Parent form = top(2, "Suggest message");
            fire(form, "Suggest message");
            waitFor(() -> !find(form, TextInputControl.class).get(0).getText().isEmpty());
            String message = FxTest.call(() -> find(form, TextInputControl.class).get(0).getText());
            // The suggestion names the merged branch in quotes.
            assertTrue(message.contains("\"side\""), message);
            fire(form, "Merge");
            // The merge is done once HEAD's commit has two parents.
            waitFor(() -> screen.state.headCommit().parents().size() == 2);
            // The commit message stored by git is the suggested one, compared without surrounding
            // whitespace.
            assertEquals(message.strip(), git(work, "log", "-1", "--format=%B"));

            run(() -> pick(screen.sidebar.branchMenu("later"), "Check out"));
            waitFor(() -> screen.state.head.equals("later"));
            // Picked from main's menu while later is checked out: later is replayed onto main.
            run(() -> pick(screen.sidebar.branchMenu("main"), "Rebase later onto it…"));
            answer("Rebase");
            // After the rebase, main's tip is the merge base of main and later, so later sits on
            // top of main.
            waitFor(() -> git(work, "merge-base", "main", "later").equals(git(work, "rev-parse", "main")));
            // The replayed top commit still carries later's subject.
            assertEquals("on later", git(work, "log", "-1", "--format=%s", "later"));
        }
    }

    @Test
    void tagsAreCreatedPushedCheckedAndDeletedHereAndOnTheRemote() throws Exception {
        open();
        run(() -> screen.action("tag"));
        // A message ("First") makes v1 an annotated tag, and ticking the push box sends it to
        // origin; v2 below has no message and is a lightweight tag that stays local.
        answer("Create", List.of("Push it to origin"), "v1", "First");
        waitFor(() -> git(bare, "tag").equals("v1"));
        assertEquals("tag", git(work, "cat-file", "-t", "v1"));
        run(() -> screen.action("tag"));
        answer("Create", "v2");
        waitFor(() -> screen.state.tags.contains("v2"));
        assertEquals("commit", git(work, "cat-file", "-t", "v2"));

        run(() -> pick(screen.sidebar.tagMenu("v2"), "Check the remote's tags"));
        // remoteTagNames stays null until the remote is asked; here it holds only v1, because v2
        // has not been pushed.
        waitFor(() -> screen.state.remoteTagNames != null && screen.state.remoteTagNames.equals(java.util.Set.of("v1")));
        run(() -> pick(screen.sidebar.tagMenu("v2"), "Push"));
        waitFor(() -> git(bare, "tag").equals("v1\nv2"));
        // v1 is deleted on the remote only and v2 locally only, so each tag then exists on just
        // one side.
        run(() -> pick(screen.sidebar.tagMenu("v1"), "Delete on the remote…"));
        answer("Delete");
        waitFor(() -> git(bare, "tag").equals("v2"));
        run(() -> pick(screen.sidebar.tagMenu("v2"), "Delete…"));
        answer("Delete");
        waitFor(() -> screen.state.tags.equals(List.of("v1")));
        // Pushing all tags sends the local v1 back, and v2 is still on the remote, so both end up
        // there again.
        run(() -> screen.action("pushtags"));
        waitFor(() -> git(bare, "tag").equals("v1\nv2"));
    }

    @Test
    void aStashIsMadeShownAppliedPoppedBranchedAndDropped() throws Exception {
        open();
        // Changing a tracked file gives the screen uncommitted work once it reloads.
        Files.writeString(work.resolve("a.txt"), "changed\n");
        run(screen::reload);
        waitFor(() -> !screen.state.wip.isEmpty());
        run(() -> screen.action("stash"));
        // The stash message is the one field; git's stash list ends with it.
        answer("Stash", "my work");
        waitFor(() -> screen.state.stashes.size() == 1 && screen.state.wip.isEmpty());
        assertTrue(git(work, "stash", "list").endsWith("my work"));

        run(() -> screen.actions.openStash(0));
        // Apply keeps the stash: the change is back and the stash count is still 1.
        click(1, "Apply");
        waitFor(() -> screen.state.wip.size() == 1 && screen.state.stashes.size() == 1);
        // The applied change is discarded so the pop below starts from a clean tree.
        git(work, "checkout", "--", "a.txt");
        run(() -> screen.actions.openStash(0));
        Parent view = top(1, "Apply and remove (pop)");
        // Waits until the stash view lists a.txt under its node id, then pops.
        waitFor(() -> FxTest.nodes(view).anyMatch(n -> "stash-file-a.txt".equals(n.getId())));
        fire(view, "Apply and remove (pop)");
        // Pop applies the change and removes the stash.
        waitFor(() -> screen.state.stashes.isEmpty() && screen.state.wip.size() == 1);

        git(work, "stash", "-q");
        run(screen::reload);
        waitFor(() -> screen.state.stashes.size() == 1);
        run(() -> screen.actions.openStash(0));
        // Creating a branch from the stash checks that branch out and drops the stash.
        click(1, "Create branch…");
        answer("Create", "from-stash");
        waitFor(() -> screen.state.head.equals("from-stash") && screen.state.stashes.isEmpty());
        git(work, "stash", "-q");
        run(screen::reload);
        waitFor(() -> screen.state.stashes.size() == 1);
        // Dropping from the sidebar menu asks for confirmation, and afterwards git lists no stash.
        run(() -> pick(screen.sidebar.stashMenu(0), "Drop…"));
        answer("Drop");
        waitFor(() -> screen.state.stashes.isEmpty());
        assertEquals("", git(work, "stash", "list"));
    }

    /** Another clone pushes to the remote, as a colleague would. */
    Path colleague() throws Exception {
        // Cloned from the bare repository's path, with its own identity for its commits.
        Path other = tmp.resolve("other");
        git(tmp, "clone", "-q", bare.toString(), other.toString());
        git(other, "config", "user.name", "Other");
        git(other, "config", "user.email", "o@example.org");
        commit(other, "o.txt", "from the colleague\n", "from the colleague");
        git(other, "push", "-q");
        return other;
    }

    @Test
    void fetchPullPushAndARejectedPushForcedWithLease() throws Exception {
        open();
        Path other = colleague();
        run(() -> screen.action("fetch"));
        // A fetch alone shows the colleague's commit as one behind, without changing the working
        // copy.
        waitFor(() -> screen.state.behind == 1);
        run(() -> screen.action("pull"));
        waitFor(() -> screen.state.behind == 0 && Files.exists(work.resolve("o.txt")));
        // The working copy now has one commit that the remote lacks.
        commit(work, "b.txt", "mine\n", "mine");
        run(screen::reload);
        waitFor(() -> screen.state.ahead == 1);
        run(() -> screen.action("push"));
        waitFor(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));

        // The colleague pulls "mine" first so its push is accepted; "mine again" then leaves the
        // two sides diverged, one ahead and one behind.
        git(other, "pull", "-q");
        commit(other, "p.txt", "theirs\n", "theirs");
        git(other, "push", "-q");
        commit(work, "c.txt", "mine again\n", "mine again");
        run(() -> screen.action("fetchall"));
        waitFor(() -> screen.state.behind == 1 && screen.state.ahead == 1);
        run(() -> screen.action("push"));
        // The diverged push is rejected and a Force push is offered; the remote's main ends at the
        // working copy's HEAD, dropping "theirs".
        answer("Force push");
        waitFor(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));
    }

    @ParameterizedTest
    @EnumSource(BackendMode.class)
    void fetchAndPushOverHttpWithAStoredAccountOnceTheVaultIsUnlocked(BackendMode mode) throws Exception {
        // Runs once per backend mode, choosing the backend through the settings.
        settings = a -> a.backend = new BackendSettings(mode, null);
        open();
        // Only the system git mode uses the command-line backend.
        assertEquals(mode == BackendMode.SYSTEM_GIT, main.service().backend() instanceof CliGitBackend);
        // The HTTP server serves the repositories in tmp and accepts only the user alice with the
        // password s3cret; origin is switched to its URL.
        try (GitHttpServer http = new GitHttpServer(tmp, "alice", "s3cret")) {
            git(work, "remote", "set-url", "origin", http.url("remote.git"));
            // The vault holds an account for this host, user and secret and is then locked, so the
            // first remote action must ask for the master password.
            window.credentials.vault().create("master".toCharArray());
            CredentialService.Account account = window.credentials.add("Local", CredentialLookup.Kind.HTTPS,
                    "127.0.0.1", "alice", "");
            window.credentials.setSecret(account.id(), "s3cret");
            window.credentials.vault().lock();
            // The colleague pushes through the bare repository's path, not over HTTP.
            colleague();
            run(() -> screen.action("fetch"));
            // The fetch stops at the unlock prompt; the master password lets it go on with the
            // stored account.
            answer("Unlock", "master");
            waitFor(() -> screen.state.behind == 1);
            // Merging origin/main first makes the push below a fast-forward, so no force is
            // needed.
            git(work, "merge", "-q", "origin/main");
            commit(work, "b.txt", "mine\n", "mine");
            // The vault is still unlocked, so this push needs no prompt.
            run(() -> screen.action("push"));
            waitFor(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));
        }
    }

    @Test
    void gitFlowIsSetUpAndAFeatureAndAReleaseAreStartedAndFinished() throws Exception {
        open();
        run(() -> screen.actions.flowWizard());
        click(1, "Set up");
        // Setting up Git Flow also checks out develop.
        waitFor(() -> screen.state.flowReady && screen.state.head.equals("develop"));
        run(() -> screen.actions.flowStart(Kind.FEATURE));
        answer("Start", "login");
        waitFor(() -> screen.state.head.equals("feature/login"));
        // The started feature appears in the sidebar under its node id.
        waitFor(() -> FxTest.nodes(screen).anyMatch(n -> "side-flow-feature/login".equals(n.getId())));
        commit(work, "login.txt", "login form\n", "login form");
        run(screen::reload);
        waitFor(() -> screen.state.wip.isEmpty() && screen.state.headCommit().subject().equals("login form"));
        run(() -> screen.actions.flowFinish(Kind.FEATURE, "feature/login"));
        // The squash box is ticked and "Login" is the message, so the feature's commits arrive on
        // develop as a single commit with that subject.
        answer("Finish", List.of("Squash its commits into one"), "Login");
        waitFor(() -> !screen.state.branches.contains("feature/login") && screen.state.head.equals("develop"));
        assertEquals("Login", git(work, "log", "-1", "--format=%s"));

        run(() -> screen.actions.flowStart(Kind.RELEASE));
        answer("Start", "1.0");
        waitFor(() -> screen.state.head.equals("release/1.0"));
        run(() -> screen.actions.flowFinish(Kind.RELEASE, "release/1.0"));
        // Finishing release "1.0" creates the tag "v1.0" and deletes the release branch.
        answer("Finish", "The first release");
        waitFor(() -> screen.state.tags.contains("v1.0") && !screen.state.branches.contains("release/1.0"));
        // The finish message becomes the annotation of the release tag.
        assertEquals("The first release", git(work, "tag", "-l", "--format=%(contents)", "v1.0"));
        assertTrue(Files.exists(work.resolve("login.txt")));
        // develop^ must be an ancestor of main, and v1.0 an ancestor of develop.
        git(work, "merge-base", "--is-ancestor", "develop^", "main");
        git(work, "merge-base", "--is-ancestor", "v1.0", "develop");
    }

    @Test
    void gitFlowIsSetUpInARepositoryWithoutCommitsAndStaysOnMainWhenAsked() throws Exception {
        // The repository has no commits, so it is opened through the main view and the shown
        // screen is read afterwards.
        work = TestWindow.repo(tmp.resolve("empty"));
        window = TestWindow.open(Files.createTempDirectory(configs, "cfg"), settings);
        main = window.view;
        run(() -> main.open(work));
        screen = FxTest.call(main::shownRepo);
        run(() -> screen.actions.flowWizard());
        // Firing the box toggles it; since HEAD then stays on main, this clears a box that starts
        // ticked.
        fire(top(1, "Set up"), "Check out the development branch afterwards");
        click(1, "Set up");
        waitFor(() -> screen.state.flowReady);
        assertEquals("main", git(work, "symbolic-ref", "--short", "HEAD"));
    }

    @Test
    void aCommitIsExportedAsZip() throws Exception {
        open();
        Path zip = tmp.resolve("out.zip");
        // The sha of the current target is read first, because the archive names its top folder
        // after it.
        String sha = FxTest.call(() -> screen.state.target().sha());
        run(() -> screen.actions.exportZip(screen.state.target(), zip));
        waitFor(() -> {
            // The ZipFile constructor throws IOException while the archive is missing or not fully
            // written, so each failure just means "retry".
            try (ZipFile z = new ZipFile(zip.toFile())) {
                // The entry name is the repository folder name, a hyphen and the sha, then the
                // file path, for example work-<sha>/a.txt.
                return z.getEntry("work-" + sha + "/a.txt") != null;
            } catch (java.io.IOException notYet) {
                return false;
            }
        });
    }

    @Test
    void theRepositorySettingsEditARemoteAndRestoreABackup() throws Exception {
        open();
        String first = git(work, "rev-parse", "HEAD");
        commit(work, "b.txt", "second\n", "second");
        String second = git(work, "rev-parse", "HEAD");
        // The hard reset moves HEAD back to first, which leaves second only reachable through the
        // backup restored below.
        run(() -> screen.ctl.reset(first, "first", ResetMode.HARD));
        waitFor(() -> git(work, "rev-parse", "HEAD").equals(first));

        run(() -> screen.action("reposettings"));
        DialogOverlay dialog = (DialogOverlay) top(1, "Save");
        // The dialog fills its fields in the background, so the test waits until a field shows the
        // bare repository's path.
        waitFor(() -> find(dialog, TextInputControl.class).stream().anyMatch(t -> t.getText().equals(bare.toString())));
        run(() -> find(dialog, TextInputControl.class).stream().filter(t -> t.getText().equals(bare.toString()))
                .findFirst().orElseThrow().setText(tmp.resolve("moved.git").toString()));
        // Apply writes the new remote URL without closing the dialog, so the Backups page of the
        // same dialog stays reachable.
        fire(dialog, "Apply");
        waitFor(() -> git(work, "remote", "get-url", "origin").equals(tmp.resolve("moved.git").toString()));
        run(() -> dialog.select("Backups"));
        fire(dialog, "backup-restore");
        // Restoring the backup moves HEAD back to the commit the reset left behind.
        waitFor(() -> git(work, "rev-parse", "HEAD").equals(second));
        // The restore also closes the dialog, so it is no longer among the dialog layer's
        // children.
        assertFalse(FxTest.call(() -> ((Pane) main.getChildren().get(1)).getChildren().contains(dialog)));
    }
}
