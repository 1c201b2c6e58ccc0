/*
 * Checks that the background jobs of an open repository reach the screen's state with no user
 * action: the file watcher, its folder limit, the timed automatic fetch and its failure toast, the
 * refresh when the window regains focus, and the automatic theme. Each test sets the settings
 * consumer, then `open` makes a window with its own config folder and opens the repository in it.
 * The window is closed after each test, and `TestWindow.settle` runs once after the last one. The
 * work finishes off the test thread, so every outcome is polled with `waitFor` rather than
 * asserted at once.
 */
package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.FxTest.run;
import static io.github.symelix.stemma.app.FxTest.waitFor;
import static io.github.symelix.stemma.app.ui.TestWindow.commit;
import static io.github.symelix.stemma.app.ui.TestWindow.git;
import static io.github.symelix.stemma.app.ui.TestWindow.repoWithACommit;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.theme.SystemTheme;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The background jobs of an open repository, in the main window as the program builds it. */
class RepoBackgroundTest {

    /**
     * Shared by the whole class; each window gets its own fresh subfolder, so the settings one
     * test saves are never read by another.
     */
    @TempDir
    static Path configs;
    @TempDir
    Path tmp;
    /**
     * A no-op by default; tests replace it before calling `open`, which passes whichever consumer
     * is current at that moment.
     */
    private Consumer<AppSettings> settings = a -> { };
    private TestWindow window;

    @AfterEach
    void closeWindow() throws Exception {
        // Stays null when a test stops before opening a window, as the theme test does when its
        // assumption fails.
        if (window != null) {
            window.close();
        }
    }

    @AfterAll
    static void settle() throws Exception {
        TestWindow.settle();
    }

    @Test
    void filesChangedAndCommitsMadeOutsideShowWithoutAnAction() throws Exception {
        Path repo = repoWithACommit(tmp.resolve("work"));
        RepoScreen screen = open(repo);
        // Written again every two seconds until seen: the watcher registers its folders in the
        // background after opening, and it waits for a quiet moment before it refreshes.
        long[] written = {0};
        // The one-element array lets the lambda keep the time of the last write. The timestamp in
        // the content makes each write differ from the one before.
        waitFor(() -> {
            if (System.nanoTime() - written[0] > 2_000_000_000L) {
                written[0] = System.nanoTime();
                Files.writeString(repo.resolve("new.txt"), "new " + written[0]);
            }
            return screen.state.wip.stream().anyMatch(f -> f.path().equals("new.txt"));
        });
        // A commit made by the git command line must replace the change in the work-in-progress
        // list and show as the newest commit, at index 0.
        git(repo, "add", "new.txt");
        git(repo, "commit", "-q", "-m", "from the command line");
        waitFor(() -> screen.state.commits.get(0).subject().equals("from the command line") && screen.state.wip.isEmpty());
    }

    @Test
    void aRepositoryTooLargeToWatchSaysSoInTheStatusBar() throws Exception {
        Path repo = repoWithACommit(tmp.resolve("work"));
        // The status text counts one folder more than the 6000 made here, so the expected number
        // below is 6001.
        for (int i = 0; i < 6000; i++) {
            Files.createDirectory(repo.resolve("d" + i));
        }
        open(repo);
        // The first label found inside the status bar carries the message.
        waitFor(() -> ((Label) window.view.lookup(".status-bar").lookup(".label")).getText()
                .endsWith("has 6001 folders, more than can be watched"));
    }

    @Test
    void autoFetchBringsANewCommitOfTheRemote() throws Exception {
        Path seed = repoWithACommit(tmp.resolve("seed"));
        // The bare clone serves as the remote; `work` is cloned from it, and the seed gets it as
        // `origin` so it can push a new commit there.
        git(tmp, "clone", "-q", "--bare", seed.toString(), "remote.git");
        git(tmp, "clone", "-q", "remote.git", "work");
        git(seed, "remote", "add", "origin", tmp.resolve("remote.git").toString());
        // With refresh on change off, only the fetch that the ticks start can bring in the new
        // commit.
        settings = a -> {
            a.refreshOnChange = false;
            a.autoFetch = true;
            a.autoFetchInBackground = true;
        };
        RepoScreen screen = open(tmp.resolve("work"));
        // The fetch needs the remotes to be known, so the ticks wait until they are loaded.
        waitFor(() -> !screen.state.remotes.isEmpty());
        commit(seed, "b.txt", "b", "add b.txt");
        git(seed, "push", "-q", "origin", "HEAD");
        Instant now = Instant.now();
        // The first tick starts the clock; a fetch is due a minute later.
        run(() -> {
            screen.background.tick(now);
            screen.background.tick(now.plus(Duration.ofMinutes(2)));
        });
        // The single commit pushed from the seed leaves the working clone one commit behind.
        waitFor(() -> screen.state.behind == 1);
    }

    @Test
    void aFailingAutoFetchIsReported() throws Exception {
        Path repo = repoWithACommit(tmp.resolve("work"));
        // The remote points at a path that does not exist, so the fetch fails.
        git(repo, "remote", "add", "origin", tmp.resolve("gone.git").toString());
        settings = a -> {
            a.refreshOnChange = false;
            a.autoFetch = true;
            a.autoFetchInBackground = true;
        };
        RepoScreen screen = open(repo);
        waitFor(() -> !screen.state.remotes.isEmpty());
        run(() -> screen.background.tick(Instant.now().plus(Duration.ofMinutes(2))));
        // The toast begins with the repository's folder name, `work`, followed by the failing
        // remote.
        waitFor(() -> window.view.lookupAll(".toast").stream()
                .anyMatch(t -> ((Label) t.lookup(".label")).getText().startsWith("work: the automatic fetch failed (origin: ")));
    }

    @Test
    void switchingBackToTheWindowShowsChangesMadeMeanwhile() throws Exception {
        Path repo = repoWithACommit(tmp.resolve("work"));
        // Refresh on change is off, so the new file can only appear through the refresh that
        // regaining focus starts.
        settings = a -> a.refreshOnChange = false;
        RepoScreen screen = open(repo);
        Stage stage = window.stage;
        // Both focus and the loaded history are awaited first; otherwise the later return of focus
        // would not be a real change.
        waitFor(() -> stage.isFocused() && !screen.state.commits.isEmpty());
        Stage other = FxTest.call(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new StackPane(), 100, 100));
            s.show();
            s.requestFocus();
            return s;
        });
        // The file is written only once the main window has lost focus, so its change falls in the
        // time the window was away.
        waitFor(() -> !stage.isFocused());
        Files.writeString(repo.resolve("meanwhile.txt"), "x");
        run(() -> {
            other.hide();
            stage.requestFocus();
        });
        // The single change is `meanwhile.txt`.
        waitFor(() -> screen.state.wip.size() == 1);
    }

    @Test
    void theAutomaticThemeFollowsTheSystemWhileTheWindowIsOpen() throws Exception {
        // The build points GLib at a settings file of the tests (XDG_CONFIG_HOME, GSETTINGS_BACKEND).
        String xdg = System.getenv("XDG_CONFIG_HOME");
        // The test is skipped, rather than failed, where there is no system appearance to follow.
        assumeTrue(xdg != null && SystemTheme.supported(), "no system appearance to follow here");
        window = TestWindow.open(Files.createTempDirectory(configs, "cfg"), settings);
        Scene scene = window.stage.getScene();
        // Switches to the automatic theme on the FX thread and reads which theme it picked from
        // the stylesheets in use.
        boolean dark = FxTest.call(() -> {
            window.view.action("themeauto");
            return scene.getStylesheets().toString().contains("theme-dark");
        });
        // Writes the color scheme opposite to the current one into the GLib keyfile, so that the
        // system appearance changes.
        Path keyfile = Files.createDirectories(Path.of(xdg, "glib-2.0", "settings")).resolve("keyfile");
        Files.writeString(keyfile, "[org/gnome/desktop/interface]\ncolor-scheme='"
                + (dark ? "default" : "prefer-dark") + "'\n");
        // The stylesheet must change to the other theme while the window stays open.
        waitFor(() -> scene.getStylesheets().toString().contains(dark ? "theme-light" : "theme-dark"));
    }

    // ------------------------------------------------------------------ fixtures

    private RepoScreen open(Path repo) throws Exception {
        // Uses the current `settings`, so tests must assign it before calling this.
        window = TestWindow.open(Files.createTempDirectory(configs, "cfg"), settings);
        return window.openRepo(repo);
    }
}
