package io.github.symelix.stemma.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.theme.SystemTheme;
import io.github.symelix.stemma.git.cli.GitDiscovery;
import io.github.symelix.stemma.git.jgit.JGitBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Callable;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The background jobs of an open repository, in the main window as the program builds it. */
class RepoBackgroundTest {

    @TempDir
    Path tmp;
    private final AppSettings settings = new AppSettings();
    private Stage stage;
    private MainView view;

    @AfterEach
    void closeWindow() throws Exception {
        if (view != null) {
            FxTest.call(() -> {
                view.shutdown();
                stage.hide();
                return null;
            });
        }
    }

    @Test
    void filesChangedAndCommitsMadeOutsideShowWithoutAnAction() throws Exception {
        Path repo = repository("work");
        RepoScreen screen = open(repo);
        // Written again every two seconds until seen: the watcher registers its folders in the
        // background after opening, and it waits for a quiet moment before it refreshes.
        int[] checks = {0};
        until(() -> {
            if (checks[0]++ % 10 == 0) {
                Files.writeString(repo.resolve("new.txt"), "new " + checks[0]);
            }
            return screen.state.wip.stream().anyMatch(f -> f.path().equals("new.txt"));
        });
        git(repo, "add", "new.txt");
        git(repo, "commit", "-q", "-m", "from the command line");
        until(() -> screen.state.commits.get(0).subject().equals("from the command line") && screen.state.wip.isEmpty());
    }

    @Test
    void aRepositoryTooLargeToWatchSaysSoInTheStatusBar() throws Exception {
        Path repo = repository("work");
        for (int i = 0; i < 6000; i++) {
            Files.createDirectory(repo.resolve("d" + i));
        }
        open(repo);
        until(() -> ((Label) view.lookup(".status-bar").lookup(".label")).getText()
                .endsWith("has 6001 folders, more than can be watched"));
    }

    @Test
    void autoFetchBringsANewCommitOfTheRemote() throws Exception {
        Path seed = repository("seed");
        git(tmp, "clone", "-q", "--bare", seed.toString(), "remote.git");
        git(tmp, "clone", "-q", "remote.git", "work");
        git(seed, "remote", "add", "origin", tmp.resolve("remote.git").toString());
        settings.refreshOnChange = false;
        settings.autoFetch = true;
        settings.autoFetchInBackground = true;
        RepoScreen screen = open(tmp.resolve("work"));
        until(() -> !screen.state.remotes.isEmpty());
        commit(seed, "b.txt");
        git(seed, "push", "-q", "origin", "HEAD");
        Instant now = Instant.now();
        // The first tick starts the clock; a fetch is due a minute later.
        FxTest.call(() -> {
            screen.background.tick(now);
            screen.background.tick(now.plus(Duration.ofMinutes(2)));
            return null;
        });
        until(() -> screen.state.behind == 1);
    }

    @Test
    void aFailingAutoFetchIsReported() throws Exception {
        Path repo = repository("work");
        git(repo, "remote", "add", "origin", tmp.resolve("gone.git").toString());
        settings.refreshOnChange = false;
        settings.autoFetch = true;
        settings.autoFetchInBackground = true;
        RepoScreen screen = open(repo);
        until(() -> !screen.state.remotes.isEmpty());
        FxTest.call(() -> {
            screen.background.tick(Instant.now().plus(Duration.ofMinutes(2)));
            return null;
        });
        until(() -> view.lookupAll(".toast").stream()
                .anyMatch(t -> ((Label) t.lookup(".label")).getText().startsWith("work: the automatic fetch failed (origin: ")));
    }

    @Test
    void switchingBackToTheWindowShowsChangesMadeMeanwhile() throws Exception {
        Path repo = repository("work");
        settings.refreshOnChange = false;
        RepoScreen screen = open(repo);
        until(() -> stage.isFocused() && !screen.state.commits.isEmpty());
        Stage other = FxTest.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 100, 100));
            s.show();
            s.requestFocus();
            return s;
        });
        until(() -> !stage.isFocused());
        Files.writeString(repo.resolve("meanwhile.txt"), "x");
        FxTest.call(() -> {
            other.hide();
            stage.requestFocus();
            return null;
        });
        until(() -> screen.state.wip.size() == 1);
    }

    @Test
    void theAutomaticThemeFollowsTheSystemWhileTheWindowIsOpen() throws Exception {
        // The build points GLib at a settings file of the tests (XDG_CONFIG_HOME, GSETTINGS_BACKEND).
        String xdg = System.getenv("XDG_CONFIG_HOME");
        assumeTrue(xdg != null && SystemTheme.supported(), "no system appearance to follow here");
        boolean dark = FxTest.call(() -> {
            window();
            view.action("themeauto");
            return stage.getScene().getStylesheets().toString().contains("theme-dark");
        });
        Path keyfile = Files.createDirectories(Path.of(xdg, "glib-2.0", "settings")).resolve("keyfile");
        Files.writeString(keyfile, "[org/gnome/desktop/interface]\ncolor-scheme='"
                + (dark ? "default" : "prefer-dark") + "'\n");
        until(() -> stage.getScene().getStylesheets().toString().contains(dark ? "theme-light" : "theme-dark"));
    }

    // ------------------------------------------------------------------ fixtures

    private RepoScreen open(Path repo) throws Exception {
        return FxTest.call(() -> {
            window();
            view.open(repo);
            return (RepoScreen) ((StackPane) ((BorderPane) view.getChildren().get(0)).getCenter()).getChildren().get(0);
        });
    }

    private void window() throws Exception {
        Path cfg = Files.createDirectories(tmp.resolve("cfg"));
        stage = new Stage();
        view = new MainView(stage, new RepositoryService(new JGitBackend()), new BackendManager(new GitDiscovery()),
                new SettingsStore(cfg.resolve("settings.properties")), settings,
                new LibraryStore(cfg.resolve("library.txt")),
                new CredentialService(cfg.resolve("accounts"), new SecretVault(cfg.resolve("vault"))),
                cfg.resolve("askpass"), false);
        Scene scene = new Scene(view, 900, 600);
        view.bindTheme(scene);
        stage.setScene(scene);
        stage.show();
    }

    private Path repository(String name) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(name));
        git(dir, "init", "-q", "-b", "main");
        git(dir, "config", "user.name", "Test");
        git(dir, "config", "user.email", "test@example.invalid");
        commit(dir, "a.txt");
        return dir;
    }

    private static void commit(Path dir, String file) throws Exception {
        Files.writeString(dir.resolve(file), file);
        git(dir, "add", file);
        git(dir, "commit", "-q", "-m", "add " + file);
    }

    static void git(Path dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor(), String.join(" ", command));
    }

    /** Waits until the condition, checked on the JavaFX thread, holds. */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!FxTest.call(condition)) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(200);
        }
    }
}
