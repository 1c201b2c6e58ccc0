package io.github.symelix.stemma.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.BackendMode;
import io.github.symelix.stemma.app.config.BackendSettings;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.credential.AskpassScript;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.ui.dialog.DialogOverlay;
import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.api.GitBackend;
import io.github.symelix.stemma.git.api.ResetMode;
import io.github.symelix.stemma.git.cli.CliGitBackend;
import io.github.symelix.stemma.git.cli.GitDiscovery;
import io.github.symelix.stemma.gitflow.Kind;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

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

    @TempDir
    Path tmp;
    Path work;
    Path bare;
    MainView main;
    RepoScreen screen;
    RepositoryService service;
    CredentialService credentials;
    AppSettings settings = new AppSettings();

    @AfterEach
    void close() {
        if (service != null) {
            service.close();
        }
    }

    /** A repository with one commit on main, pushed to a bare remote, open in the main window. */
    void open() throws Exception {
        bare = tmp.resolve("remote.git");
        work = tmp.resolve("work");
        git(tmp, "init", "-q", "--bare", "-b", "main", bare.toString());
        git(tmp, "init", "-q", "-b", "main", work.toString());
        git(work, "config", "user.name", "Tester");
        git(work, "config", "user.email", "t@example.org");
        commit(work, "a.txt", "first");
        git(work, "remote", "add", "origin", bare.toString());
        git(work, "push", "-q", "-u", "origin", "main");
        Path cfg = Files.createDirectories(tmp.resolve("cfg"));
        credentials = new CredentialService(cfg.resolve("accounts.properties"),
                new SecretVault(cfg.resolve("credentials.vault"), 1000));
        main = FxTest.call(() -> {
            BackendManager backends = new BackendManager(new GitDiscovery());
            GitBackend backend = backends.createOrFallback(settings.backend).backend();
            Path askpass = AskpassScript.install(cfg.resolve("ssh"));
            backend.configure(settings.toGitOptions(credentials, askpass, cfg.resolve("ssh")));
            service = new RepositoryService(backend);
            MainView view = new MainView(new Stage(), service, backends, new SettingsStore(cfg.resolve("s.properties")),
                    settings, new LibraryStore(cfg.resolve("library")), credentials, askpass, false);
            view.open(work);
            return view;
        });
        screen = FxTest.call(() -> find(main, RepoScreen.class).get(0));
        await(() -> !screen.state.commits.isEmpty());
    }

    static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        if (p.waitFor() != 0) {
            fail(command + ": " + out);
        }
        return out;
    }

    static void commit(Path dir, String file, String text) throws Exception {
        Files.writeString(dir.resolve(file), text + "\n");
        git(dir, "add", file);
        git(dir, "commit", "-q", "-m", text);
    }

    /** Waits (bounded) for a condition read on the FX thread; the toasts explain a timeout. */
    void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (FxTest.call(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out; toasts: " + FxTest.call(() -> find((Parent) main.getChildren().get(3), Labeled.class)
                .stream().map(Labeled::getText).toList()));
    }

    /** Runs on the FX thread. */
    void act(Runnable action) throws Exception {
        FxTest.call(() -> {
            action.run();
            return null;
        });
    }

    static <T> List<T> find(Node node, Class<T> type) {
        List<T> all = new ArrayList<>();
        if (type.isInstance(node)) {
            all.add(type.cast(node));
        }
        if (node instanceof ScrollPane s) {
            all.addAll(find(s.getContent(), type));
        } else if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(n -> all.addAll(find(n, type)));
        }
        return all;
    }

    /** The top form or dialog (layer 2: forms, 1: dialogs), once it has a button with this text. */
    Parent top(int layer, String button) throws Exception {
        Callable<Parent> top = () -> {
            Pane pane = (Pane) main.getChildren().get(layer);
            return pane.getChildren().isEmpty() ? null : (Parent) pane.getChildren().getLast();
        };
        await(() -> top.call() != null && find(top.call(), Button.class).stream().anyMatch(b -> b.getText().equals(button)));
        return FxTest.call(top);
    }

    /** Fills the top form's text fields in order (null keeps one), ticks the named boxes and presses the button. */
    void answer(String button, List<String> checks, String... texts) throws Exception {
        Parent form = top(2, button);
        FxTest.call(() -> {
            List<TextInputControl> fields = find(form, TextInputControl.class);
            for (int i = 0; i < texts.length; i++) {
                if (texts[i] != null) {
                    fields.get(i).setText(texts[i]);
                }
            }
            find(form, CheckBox.class).forEach(c -> c.setSelected(c.isSelected() || checks.contains(c.getText())));
            press(form, button);
            return null;
        });
    }

    void answer(String button, String... texts) throws Exception {
        answer(button, List.of(), texts);
    }

    void click(int layer, String button) throws Exception {
        Parent top = top(layer, button);
        act(() -> press(top, button));
    }

    static void press(Parent root, String text) {
        find(root, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    static void pick(List<MenuItem> items, String text) {
        items.stream().filter(i -> i.getText().equals(text)).findFirst().orElseThrow().fire();
    }

    @Test
    void branchesAreCreatedCheckedOutRenamedAndDeleted() throws Exception {
        open();
        act(() -> screen.action("branch"));
        answer("Create", "topic");
        await(() -> screen.state.head.equals("topic"));
        act(() -> pick(screen.sidebar.branchMenu("main"), "Check out"));
        await(() -> screen.state.head.equals("main"));
        act(() -> pick(screen.sidebar.branchMenu("topic"), "Rename…"));
        answer("Rename", "topic2");
        await(() -> screen.state.branches.equals(List.of("main", "topic2")));
        act(() -> pick(screen.sidebar.branchMenu("topic2"), "Delete…"));
        await(() -> screen.state.branches.equals(List.of("main")));

        git(work, "checkout", "-q", "-b", "unmerged");
        commit(work, "b.txt", "only here");
        git(work, "checkout", "-q", "main");
        git(work, "push", "-q", "origin", "main:shared");
        git(work, "fetch", "-q");
        act(() -> screen.reload());
        await(() -> screen.state.branches.contains("unmerged") && screen.state.remotes.get(0).refs().contains("shared"));
        act(() -> pick(screen.sidebar.branchMenu("unmerged"), "Delete…"));
        answer("Delete anyway");
        await(() -> !screen.state.branches.contains("unmerged"));

        act(() -> pick(screen.sidebar.remoteBranchMenu("origin", "shared"), "Check out"));
        await(() -> screen.state.head.equals("shared") && screen.state.upstream.equals("origin/shared"));
        act(() -> pick(screen.sidebar.branchMenu("shared"), "Rename…"));
        answer("Rename", "shared2");
        await(() -> screen.state.head.equals("shared2"));
        assertEquals("refs/heads/main\nrefs/heads/shared2",
                git(bare, "for-each-ref", "--format=%(refname)", "refs/heads"));
    }

    @Test
    void mergeTakesTheSuggestedMessageAndRebaseReplaysTheBranch() throws Exception {
        try (AiStandIn ai = AiStandIn.start(0)) {
            settings.aiEnabled = true;
            settings.aiProvider = AiProviderKind.OPENAI;
            settings.aiEndpoint = ai.url();
            settings.aiModel = "stand-in-model";
            open();
            git(work, "checkout", "-q", "-b", "side");
            commit(work, "b.txt", "on side");
            git(work, "checkout", "-q", "-b", "later", "main");
            commit(work, "c.txt", "on later");
            git(work, "checkout", "-q", "main");
            commit(work, "d.txt", "on main");
            act(() -> screen.reload());
            await(() -> screen.state.branches.contains("later"));

            act(() -> pick(screen.sidebar.branchMenu("side"), "Merge into main…"));
            Parent form = top(2, "Suggest message");
            act(() -> press(form, "Suggest message"));
            await(() -> !find(form, TextInputControl.class).get(0).getText().isEmpty());
            String message = FxTest.call(() -> find(form, TextInputControl.class).get(0).getText());
            assertTrue(message.contains("\"side\""), message);
            act(() -> press(form, "Merge"));
            await(() -> screen.state.headCommit().parents().size() == 2);
            assertEquals(message.strip(), git(work, "log", "-1", "--format=%B"));

            act(() -> pick(screen.sidebar.branchMenu("later"), "Check out"));
            await(() -> screen.state.head.equals("later"));
            act(() -> pick(screen.sidebar.branchMenu("main"), "Rebase later onto it…"));
            answer("Rebase");
            await(() -> git(work, "merge-base", "main", "later").equals(git(work, "rev-parse", "main")));
            assertEquals("on later", git(work, "log", "-1", "--format=%s", "later"));
        }
    }

    @Test
    void tagsAreCreatedPushedCheckedAndDeletedHereAndOnTheRemote() throws Exception {
        open();
        act(() -> screen.action("tag"));
        answer("Create", List.of("Push it to origin"), "v1", "First");
        await(() -> git(bare, "tag").equals("v1"));
        assertEquals("tag", git(work, "cat-file", "-t", "v1"));
        act(() -> screen.action("tag"));
        answer("Create", "v2");
        await(() -> screen.state.tags.contains("v2"));
        assertEquals("commit", git(work, "cat-file", "-t", "v2"));

        act(() -> pick(screen.sidebar.tagMenu("v2"), "Check the remote's tags"));
        await(() -> screen.state.remoteTagNames != null && screen.state.remoteTagNames.equals(java.util.Set.of("v1")));
        act(() -> pick(screen.sidebar.tagMenu("v2"), "Push"));
        await(() -> git(bare, "tag").equals("v1\nv2"));
        act(() -> pick(screen.sidebar.tagMenu("v1"), "Delete on the remote…"));
        answer("Delete");
        await(() -> git(bare, "tag").equals("v2"));
        act(() -> pick(screen.sidebar.tagMenu("v2"), "Delete…"));
        answer("Delete");
        await(() -> screen.state.tags.equals(List.of("v1")));
        act(() -> screen.action("pushtags"));
        await(() -> git(bare, "tag").equals("v1\nv2"));
    }

    @Test
    void aStashIsMadeShownAppliedPoppedBranchedAndDropped() throws Exception {
        open();
        Files.writeString(work.resolve("a.txt"), "changed\n");
        act(() -> screen.reload());
        await(() -> !screen.state.wip.isEmpty());
        act(() -> screen.action("stash"));
        answer("Stash", "my work");
        await(() -> screen.state.stashes.size() == 1 && screen.state.wip.isEmpty());
        assertTrue(git(work, "stash", "list").endsWith("my work"));

        act(() -> screen.actions.openStash(0));
        click(1, "Apply");
        await(() -> screen.state.wip.size() == 1 && screen.state.stashes.size() == 1);
        git(work, "checkout", "--", "a.txt");
        act(() -> screen.actions.openStash(0));
        Parent view = top(1, "Apply and remove (pop)");
        await(() -> find(view, Node.class).stream().anyMatch(n -> "stash-file-a.txt".equals(n.getId())));
        act(() -> press(view, "Apply and remove (pop)"));
        await(() -> screen.state.stashes.isEmpty() && screen.state.wip.size() == 1);

        git(work, "stash", "-q");
        act(() -> screen.reload());
        await(() -> screen.state.stashes.size() == 1);
        act(() -> screen.actions.openStash(0));
        click(1, "Create branch…");
        answer("Create", "from-stash");
        await(() -> screen.state.head.equals("from-stash") && screen.state.stashes.isEmpty());
        git(work, "stash", "-q");
        act(() -> screen.reload());
        await(() -> screen.state.stashes.size() == 1);
        act(() -> pick(screen.sidebar.stashMenu(0), "Drop…"));
        answer("Drop");
        await(() -> screen.state.stashes.isEmpty());
        assertEquals("", git(work, "stash", "list"));
    }

    /** Another clone pushes to the remote, as a colleague would. */
    Path colleague() throws Exception {
        Path other = tmp.resolve("other");
        git(tmp, "clone", "-q", bare.toString(), other.toString());
        git(other, "config", "user.name", "Other");
        git(other, "config", "user.email", "o@example.org");
        commit(other, "o.txt", "from the colleague");
        git(other, "push", "-q");
        return other;
    }

    @Test
    void fetchPullPushAndARejectedPushForcedWithLease() throws Exception {
        open();
        Path other = colleague();
        act(() -> screen.action("fetch"));
        await(() -> screen.state.behind == 1);
        act(() -> screen.action("pull"));
        await(() -> screen.state.behind == 0 && Files.exists(work.resolve("o.txt")));
        commit(work, "b.txt", "mine");
        act(() -> screen.reload());
        await(() -> screen.state.ahead == 1);
        act(() -> screen.action("push"));
        await(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));

        git(other, "pull", "-q");
        commit(other, "p.txt", "theirs");
        git(other, "push", "-q");
        commit(work, "c.txt", "mine again");
        act(() -> screen.action("fetchall"));
        await(() -> screen.state.behind == 1 && screen.state.ahead == 1);
        act(() -> screen.action("push"));
        answer("Force push");
        await(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));
    }

    @ParameterizedTest
    @EnumSource(BackendMode.class)
    void fetchAndPushOverHttpWithAStoredAccountOnceTheVaultIsUnlocked(BackendMode mode) throws Exception {
        settings.backend = new BackendSettings(mode, null);
        open();
        assertEquals(mode == BackendMode.SYSTEM_GIT, service.backend() instanceof CliGitBackend);
        try (GitHttpServer http = new GitHttpServer(tmp, "alice", "s3cret")) {
            git(work, "remote", "set-url", "origin", http.url("remote.git"));
            credentials.vault().create("master".toCharArray());
            credentials.setSecret(credentials.add("Local", CredentialLookup.Kind.HTTPS, "127.0.0.1", "alice", "").id(),
                    "s3cret");
            credentials.vault().lock();
            colleague();
            act(() -> screen.action("fetch"));
            answer("Unlock", "master");
            await(() -> screen.state.behind == 1);
            git(work, "merge", "-q", "origin/main");
            commit(work, "b.txt", "mine");
            act(() -> screen.action("push"));
            await(() -> git(bare, "rev-parse", "main").equals(git(work, "rev-parse", "HEAD")));
        }
    }

    @Test
    void gitFlowIsSetUpAndAFeatureAndAReleaseAreStartedAndFinished() throws Exception {
        open();
        act(() -> screen.actions.flowWizard());
        click(1, "Set up");
        await(() -> screen.state.flowReady && screen.state.head.equals("develop"));
        act(() -> screen.actions.flowStart(Kind.FEATURE));
        answer("Start", "login");
        await(() -> screen.state.head.equals("feature/login"));
        await(() -> find(screen, Node.class).stream().anyMatch(n -> "side-flow-feature/login".equals(n.getId())));
        commit(work, "login.txt", "login form");
        act(() -> screen.reload());
        await(() -> screen.state.wip.isEmpty() && screen.state.headCommit().subject().equals("login form"));
        act(() -> screen.actions.flowFinish(Kind.FEATURE, "feature/login"));
        answer("Finish");
        await(() -> !screen.state.branches.contains("feature/login") && screen.state.head.equals("develop"));

        act(() -> screen.actions.flowStart(Kind.RELEASE));
        answer("Start", "1.0");
        await(() -> screen.state.head.equals("release/1.0"));
        act(() -> screen.actions.flowFinish(Kind.RELEASE, "release/1.0"));
        answer("Finish", "The first release");
        await(() -> screen.state.tags.contains("v1.0") && !screen.state.branches.contains("release/1.0"));
        assertEquals("The first release", git(work, "tag", "-l", "--format=%(contents)", "v1.0"));
        assertTrue(Files.exists(work.resolve("login.txt")));
        git(work, "merge-base", "--is-ancestor", "develop", "main");
    }

    @Test
    void aCommitIsExportedAsZip() throws Exception {
        open();
        Path zip = tmp.resolve("out.zip");
        String sha = FxTest.call(() -> screen.state.target().sha());
        act(() -> screen.actions.exportZip(screen.state.target(), zip));
        await(() -> {
            try (ZipFile z = new ZipFile(zip.toFile())) {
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
        commit(work, "b.txt", "second");
        String second = git(work, "rev-parse", "HEAD");
        act(() -> screen.ctl.reset(first, "first", ResetMode.HARD));
        await(() -> git(work, "rev-parse", "HEAD").equals(first));

        act(() -> screen.action("reposettings"));
        DialogOverlay dialog = (DialogOverlay) top(1, "Save");
        await(() -> find(dialog, TextInputControl.class).stream().anyMatch(t -> t.getText().equals(bare.toString())));
        act(() -> {
            find(dialog, TextInputControl.class).stream().filter(t -> t.getText().equals(bare.toString()))
                    .findFirst().orElseThrow().setText(tmp.resolve("moved.git").toString());
            press(dialog, "Apply");
        });
        await(() -> git(work, "remote", "get-url", "origin").equals(tmp.resolve("moved.git").toString()));
        act(() -> dialog.select("Backups"));
        await(() -> find(dialog, Button.class).stream().anyMatch(b -> "backup-restore".equals(b.getId())));
        act(() -> find(dialog, Button.class).stream().filter(b -> "backup-restore".equals(b.getId())).findFirst()
                .orElseThrow().fire());
        await(() -> git(work, "rev-parse", "HEAD").equals(second));
        assertFalse(FxTest.call(() -> ((Pane) main.getChildren().get(1)).getChildren().contains(dialog)));
    }
}
