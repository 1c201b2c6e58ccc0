/*
 * Builds the main window for UI tests on a configuration folder the test chooses, and adds helpers
 * that drive it and make git fixtures. open loads, adjusts and saves the settings, then picks and
 * configures a backend with credentials and the askpass script. It then shows a MainView in a 1200
 * x 800 scene, all on the JavaFX thread through FxTest.call. A post-layout listener stamps the
 * static splitsChanged whenever any split pane changes, so settle can wait until every closed
 * window has had time to write its pane sizes. Call close, then settle, before deleting the
 * folder; quiet waits out repository work between steps.
 */
package io.github.symelix.stemma.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.credential.AskpassScript;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.git.cli.GitDiscovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.stage.Stage;

/** The main window as StemmaApp builds it, on a configuration folder of the test's own. */
final class TestWindow {

    /** When a split pane of any window last changed: 350 ms later the window saves the pane sizes. */
    private static volatile long splitsChanged = System.nanoTime();

    /**
     * Package-visible so tests can reach the view, the stage and the stores directly; all are
     * fixed when open builds the window.
     */
    final MainView view;
    final Stage stage;
    final SettingsStore store;
    final LibraryStore libraries;
    final CredentialService credentials;
    /** The split panes of the window with their dividers and panels, as last laid out. */
    private List<Object> splits = List.of();

    private TestWindow(MainView view, Stage stage, SettingsStore store, LibraryStore libraries,
            CredentialService credentials) {
        this.view = view;
        this.stage = stage;
        this.store = store;
        this.libraries = libraries;
        this.credentials = credentials;
    }

    /** Opens the window; {@code settings} adjusts the settings before it is built. */
    static TestWindow open(Path config, Consumer<AppSettings> settings) throws Exception {
        // Opens a normal window, with demo false.
        return open(config, false, settings);
    }

    /**
     * Opens the window on the configuration folder {@code config}, which the window still writes to
     * after it is closed, until {@link #settle()}; {@code settings} adjusts the settings before it is built.
     */
    static TestWindow open(Path config, boolean demo, Consumer<AppSettings> settings) throws Exception {
        // The whole build creates JavaFX nodes and a Stage, so it runs on the FX thread, and
        // FxTest.call hands the finished window back to the test thread.
        return FxTest.call(() -> {
            SettingsStore store = new SettingsStore(config.resolve("settings.properties"));
            AppSettings app = store.loadApp();
            settings.accept(app);
            // Writes the adjusted settings back, so settings.properties under config holds the
            // test's values as well as the in-memory AppSettings passed on below.
            store.saveApp(app);
            BackendManager backends = new BackendManager(new GitDiscovery());
            // app.backend picks the backend; choice.backend() is both configured with the git
            // options and wrapped by the RepositoryService below.
            BackendManager.Choice choice = backends.createOrFallback(app.backend);
            CredentialService credentials = new CredentialService(config.resolve("accounts.properties"),
                    new SecretVault(config.resolve("credentials.vault"), 1000));
            // The script is installed under config/ssh, and the same path goes into the git
            // options and into MainView, so the backend and the view share one script.
            Path askpass = AskpassScript.install(config.resolve("ssh"));
            choice.backend().configure(app.toGitOptions(credentials, askpass, config.resolve("ssh")));
            Stage stage = new Stage();
            LibraryStore libraries = new LibraryStore(config.resolve("library.properties"));
            MainView view = new MainView(stage, new RepositoryService(choice.backend()), backends, store, app,
                    libraries, credentials, askpass, demo);
            Scene scene = new Scene(view, 1200, 800);
            // bindTheme needs the scene, so it runs once the Scene wraps the view and before the
            // stage shows it.
            view.bindTheme(scene);
            stage.setScene(scene);
            TestWindow window = new TestWindow(view, stage, store, libraries, credentials);
            // Registered before show, so the first layout pulse is also compared; every later
            // pulse calls noteSplits after layout.
            scene.addPostLayoutPulseListener(window::noteSplits);
            stage.show();
            return window;
        });
    }

    /** After each layout: notes when the split panes, their dividers or their panels changed. */
    private void noteSplits() {
        // Flattens every SplitPane under the view into one list of the pane, its divider positions
        // and each item with its layout bounds. The positions become a string because List.equals
        // would compare a double[] by identity, so every pulse would count as a change.
        List<Object> now = FxTest.find(view, SplitPane.class).stream().flatMap(s -> Stream.concat(
                Stream.of(s, Arrays.toString(s.getDividerPositions())),
                s.getItems().stream().flatMap(i -> Stream.of(i, i.getLayoutBounds())))).toList();
        // Only a real change in panes, dividers or item bounds restamps the shared time; an
        // unchanged layout leaves it alone, so settle can see it age.
        if (!now.equals(splits)) {
            splits = now;
            splitsChanged = System.nanoTime();
        }
    }

    /** Opens a repository and waits until its history is loaded. */
    RepoScreen openRepo(Path repo) throws Exception {
        // view.open runs on the FX thread, and the screen it shows is read there afterwards in a
        // second call.
        FxTest.run(() -> view.open(repo));
        RepoScreen screen = FxTest.call(view::shownRepo);
        // Polls until the screen holds commits, so openRepo needs a repository with at least one
        // commit.
        FxTest.waitFor(() -> !screen.state.commits.isEmpty());
        return screen;
    }

    /** The loaded commit with this subject. */
    static Commit bySubject(RepoScreen s, String subject) throws Exception {
        // Reads state.commits on the FX thread; the first match wins, and orElseThrow fails the
        // test when no loaded commit has that subject.
        return FxTest.call(() -> s.state.commits.stream().filter(c -> c.subject().equals(subject)).findFirst()
                .orElseThrow());
    }

    /** Closes the window and waits for the repository work still running, as the program's end does. */
    void close() throws Exception {
        // shutdown and stage.close run on the FX thread. The service is closed afterwards from the
        // test thread, once the FX work has returned.
        FxTest.run(() -> {
            view.shutdown();
            stage.close();
        });
        view.service().close();
    }

    /**
     * Waits until the work on {@code repo} has ended: what the screen asks for on the JavaFX thread,
     * then what the service runs for it, a few rounds, as one answer may ask for more.
     */
    void quiet(Path repo) throws Exception {
        // Each of three rounds does the same: the empty FX task returns once everything queued
        // before it on the FX thread has run, the no-op submitted for repo is waited for with
        // get(), and the sleep gives answers time to ask for more.
        for (int i = 0; i < 3; i++) {
            FxTest.run(() -> { });
            view.service().submit(repo, r -> null).get();
            Thread.sleep(100);
        }
    }

    /** Waits until the closed windows have saved their pane sizes; then their configuration folders may go. */
    static void settle() throws Exception {
        // Waits for 500 ms without a change, which covers the 350 ms save delay with a margin.
        // Because splitsChanged is static, one wait covers every window the test opened.
        FxTest.waitFor(() -> System.nanoTime() - splitsChanged > 500_000_000L);
    }

    /** Runs git in {@code dir}; its output, stripped. A failing git fails the test. */
    static String git(Path dir, String... args) throws IOException, InterruptedException {
        // git -C runs in dir without touching this process's working directory.
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
        command.addAll(List.of(args));
        // stderr is merged into stdout so a failure message carries git's own error text. All
        // output is read before waitFor, so a full pipe cannot block git.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Decoded with the platform's default charset.
        String out = new String(p.getInputStream().readAllBytes()).strip();
        // The message supplier is evaluated only when the exit code is not 0.
        assertEquals(0, p.waitFor(), () -> command + ": " + out);
        return out;
    }

    /** A new repository with an identity of its own. */
    static Path repo(Path dir) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        // -b main fixes the first branch's name whatever init.defaultBranch says on the machine.
        git(dir, "init", "-q", "-b", "main");
        // A local identity, so committing works on machines without a global user.name and
        // user.email.
        git(dir, "config", "user.name", "Test User");
        git(dir, "config", "user.email", "test@example.org");
        return dir;
    }

    /** A new repository with one commit on main, "first", of a.txt. */
    static Path repoWithACommit(Path dir) throws Exception {
        // commit returns nothing, so the folder itself is returned for chaining.
        commit(repo(dir), "a.txt", "a\n", "first");
        return dir;
    }

    /** Writes a file and commits it. */
    static void commit(Path repo, String file, String content, String message) throws Exception {
        // file is relative to the repository root; an existing file is overwritten.
        Files.writeString(repo.resolve(file), content);
        git(repo, "add", file);
        git(repo, "commit", "-q", "-m", message);
    }
}
