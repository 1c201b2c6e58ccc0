package io.github.symelix.stemma.app.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.credential.AskpassScript;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.git.cli.GitDiscovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** The main window as StemmaApp builds it, on a configuration folder of the test's own. */
final class TestWindow {

    final Path config;
    final MainView view;
    final Stage stage;

    private TestWindow(Path config, MainView view, Stage stage) {
        this.config = config;
        this.view = view;
        this.stage = stage;
    }

    /** Opens the window; {@code settings} adjusts the settings before it is built. */
    static TestWindow open(Path config, Consumer<AppSettings> settings) throws Exception {
        return FxTest.call(() -> {
            SettingsStore store = new SettingsStore(config.resolve("settings.properties"));
            AppSettings app = store.loadApp();
            app.firstStartDone = true;
            settings.accept(app);
            store.saveApp(app);
            BackendManager backends = new BackendManager(new GitDiscovery());
            BackendManager.Choice choice = backends.createOrFallback(app.backend);
            CredentialService credentials = new CredentialService(config.resolve("accounts.properties"),
                    new SecretVault(config.resolve("credentials.vault"), 1000));
            Path askpass = AskpassScript.install(config.resolve("ssh"));
            choice.backend().configure(app.toGitOptions(credentials, askpass, config.resolve("ssh")));
            Stage stage = new Stage();
            MainView view = new MainView(stage, new RepositoryService(choice.backend()), backends, store, app,
                    new LibraryStore(config.resolve("library.properties")), credentials, askpass, false);
            Scene scene = new Scene(view, 1200, 800);
            view.bindTheme(scene);
            stage.setScene(scene);
            stage.show();
            return new TestWindow(config, view, stage);
        });
    }

    /** Opens a repository and waits until its history is loaded. */
    RepoScreen openRepo(Path repo) throws Exception {
        FxTest.call(() -> {
            view.open(repo);
            return null;
        });
        RepoScreen screen = FxTest.call(view::shownRepo);
        waitFor(() -> !screen.state.commits.isEmpty());
        return screen;
    }

    /** Closes the window and waits for the repository work still running, as the program's end does. */
    void close() throws Exception {
        FxTest.call(() -> {
            stage.close();
            return null;
        });
        // Divider positions are saved 350 ms after they settle; that write ends before the folder goes.
        Thread.sleep(600);
        view.service().close();
    }

    /** Waits (up to 20 s) until the condition, read on the JavaFX thread, holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!FxTest.call(condition)) {
            assertTrue(System.nanoTime() < end, "timed out waiting");
            Thread.sleep(50);
        }
    }

    /** The nodes below {@code root} of the given type, in scene order. */
    static <T> List<T> find(Parent root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Node n : root.getChildrenUnmodifiable()) {
            if (type.isInstance(n)) {
                found.add(type.cast(n));
            }
            if (n instanceof Parent p) {
                found.addAll(find(p, type));
            }
        }
        return found;
    }

    /** Runs git in {@code dir}; the output. */
    static String git(Path dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** A new repository with an identity of its own. */
    static Path repo(Path dir) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        git(dir, "init", "-q", "-b", "main");
        git(dir, "config", "user.name", "Test User");
        git(dir, "config", "user.email", "test@example.org");
        return dir;
    }

    /** Writes a file and commits it. */
    static void commit(Path repo, String file, String content, String message) throws Exception {
        Files.writeString(repo.resolve(file), content);
        git(repo, "add", file);
        git(repo, "commit", "-q", "-m", message);
    }
}
