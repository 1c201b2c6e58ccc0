package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.FxTest.fire;
import static io.github.symelix.stemma.app.FxTest.nodes;
import static io.github.symelix.stemma.app.FxTest.run;
import static io.github.symelix.stemma.app.FxTest.waitFor;
import static io.github.symelix.stemma.app.ui.TestWindow.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.app.ai.CoworkExport;
import io.github.symelix.stemma.app.ai.CoworkPrompts;
import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.RepoStats;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.ui.view.CoworkView;
import io.github.symelix.stemma.app.ui.view.FilesView;
import io.github.symelix.stemma.app.ui.view.OverviewView;
import io.github.symelix.stemma.git.api.CommitStat;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository views as the main window joins them, on a temporary repository. */
class RepoViewsTest {

    /**
     * Static, so the repository and the shared config folder outlive single tests.
     */
    @TempDir
    static Path dir;
    static Path repo;
    static AiStandIn ai;
    /**
     * A fresh list for each test instance, holding every window opened, so that `close` can shut
     * all of them.
     */
    final List<TestWindow> windows = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        ai = AiStandIn.start(0);
        repo = TestWindow.repo(dir.resolve("demo"));
        Files.createDirectories(repo.resolve("src"));
        Files.writeString(repo.resolve("README.md"), "# Demo Project\n\nA small project.\n");
        // A blank 40×40 image, enough for the overview to find and show a logo.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", repo.resolve("logo.png").toFile());
        git(repo, "add", "-A");
        git(repo, "commit", "-qm", "Start with a README and a logo");
        Files.writeString(repo.resolve("src/App.java"), "public class App {\n    int x = 1;\n}\n");
        git(repo, "add", "-A");
        // The `-c` options set the author for this commit only, so the statistics have a second
        // committer with exactly one commit.
        git(repo, "-c", "user.name=Bob Builder", "-c", "user.email=bob@example.org", "commit", "-qm", "Add the app");
    }

    @AfterEach
    void close() throws Exception {
        for (TestWindow w : windows) {
            w.close();
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestWindow.settle();
        ai.close();
    }

    /** A start of the program as StemmaApp does it, with the repository open; its screen once loaded. */
    RepoScreen open() throws Exception {
        // Always the same config folder, which is how a later window finds the view a former one
        // left.
        TestWindow window = TestWindow.open(dir.resolve("config"), a -> { });
        windows.add(window);
        return window.openRepo(repo);
    }

    static List<String> texts(Node root) {
        // Nodes that are neither `Labeled` nor `Text` map to null and are dropped.
        return nodes(root).map(n -> n instanceof Labeled l ? l.getText() : n instanceof Text t ? t.getText() : null)
                .filter(t -> t != null).toList();
    }

    static boolean shows(Node root, String part) {
        return texts(root).stream().anyMatch(t -> t.contains(part));
    }

    static List<String> names(FilesView files) {
        // Top-level entries only; folders end in "/", as `src/` shows.
        return files.tree().getRoot().getChildren().stream().map(TreeItem::getValue).toList();
    }

    @Test
    void switchesViewsAndFindsTheLastOneAgainAfterARestart() throws Exception {
        RepoScreen screen = open();
        fire(screen, "view-files");
        assertInstanceOf(FilesView.class, FxTest.call(screen::getCenter));
        // A second window on the same config restores the Files view.
        RepoScreen again = open();
        assertInstanceOf(FilesView.class, FxTest.call(again::getCenter));
        // Back to the history: that is found again as well.
        fire(again, "view-history");
        RepoScreen third = open();
        // The third window must not show the Files view, because the switch back to the history
        // was saved.
        assertFalse(FxTest.call(third::getCenter) instanceof FilesView);
    }

    @Test
    void overviewShowsTheReadmeTheLogoAndTheStatistics() throws Exception {
        RepoScreen screen = open();
        fire(screen, "view-overview");
        OverviewView overview = assertInstanceOf(OverviewView.class, FxTest.call(screen::getCenter));
        // Polls for the README heading, the statistics, and a logo image actually loaded.
        waitFor(() -> shows(overview, "Demo Project") && shows(overview, "Lines of code")
                && ((ImageView) overview.lookup("#overview-logo")).getImage() != null);
    }

    @Test
    void statisticsCountCommittersTimeAndCodeLinesAndExportCsv() throws Exception {
        RepoScreen screen = open();
        run(() -> screen.action("stats"));
        waitFor(() -> shows(screen, "Bob Builder") && shows(screen, "Lines of code") && shows(screen, "Java")
                && screen.lookup("#activity-calendar") != null);
        // The committer table as "Export committers…" writes it.
        List<List<CommitStat>> stats = new ArrayList<>();
        // The consumer may be called more than once; the first list delivered is the one used for
        // the table.
        run(() -> screen.ctl.loadCommitStats(RepositoryService.HISTORY_LIMIT, stats::add));
        waitFor(() -> !stats.isEmpty());
        String csv = new RepoStats(stats.get(0), null, UserBook.EMPTY, ZoneId.systemDefault()).committersCsv();
        // Bob Builder has one commit, adding the three lines of `App.java` and removing none.
        assertTrue(csv.contains("Bob Builder,1,3,0,"), csv);
    }

    @Test
    void browsesTheFilesOfHeadAndOfAnOldCommit() throws Exception {
        RepoScreen screen = open();
        fire(screen, "view-files");
        FilesView files = (FilesView) FxTest.call(screen::getCenter);
        waitFor(() -> names(files).contains("src/"));
        run(() -> files.open("README.md"));
        waitFor(() -> shows(files, "Demo Project"));
        run(() -> files.open("src/App.java"));
        waitFor(() -> files.lookup("#code-lines") != null);
        run(() -> files.open("logo.png"));
        waitFor(() -> nodes(files).anyMatch(n -> n instanceof ImageView i && i.getImage() != null));
        run(() -> files.openBlame("src/App.java"));
        waitFor(() -> files.lookup("#blame-lines") != null);
        // The first commit has no src/: the open file is not there.
        run(() -> screen.select(screen.state.commits.getLast().id(), false, false));
        waitFor(() -> !names(files).contains("src/") && shows(files, "This file is not in this commit."));
    }

    @Test
    void coworkAnswersWithTheCommitsSavesAPromptAndExportsAPdf() throws Exception {
        RepoScreen screen = open();
        run(() -> {
            // The settings are changed in place and `refresh` makes the screen take them up. With
            // no retries, a failed request is not repeated.
            AppSettings a = screen.host.appSettings();
            a.aiEnabled = true;
            a.aiProvider = AiProviderKind.OPENAI;
            a.aiEndpoint = ai.url() + "/v1";
            a.aiModel = "stand-in-model";
            a.aiRetries = 0;
            screen.refresh();
        });
        fire(screen, "view-cowork");
        CoworkView cowork = (CoworkView) FxTest.call(screen::getCenter);
        TextArea input = (TextArea) cowork.lookup("#cowork-input");
        run(() -> input.setText("What happened? {commits}"));
        fire(cowork, "cowork-send");
        // The stand-in answers with the prompt it got: the commits went with it.
        waitFor(() -> cowork.lookup("#cowork-answer") != null && shows(cowork, "Add the app"));

        // The stand-in's answer carries no title, so the form asks for one.
        run(() -> input.setText("List {commits} by author"));
        fire(cowork, "cowork-save");
        // The save form opens in the host window, and its first text field takes the title.
        waitFor(() -> nodes(screen.host).anyMatch(n -> n instanceof TextField));
        run(() -> FxTest.find(screen.host, TextField.class).getFirst().setText("Commits by author"));
        fire(screen.host, "Save");
        // Saving writes to the user's prompt file, read back here.
        assertTrue(CoworkPrompts.all(CoworkPrompts.userFile()).stream()
                .anyMatch(p -> p.title().equals("Commits by author") && p.text().equals("List {commits} by author")));
        // A category that begins with '#' is not read back as a comment.
        CoworkPrompts.add(CoworkPrompts.userFile(), "#1", "Numbered", "Text");
        assertTrue(CoworkPrompts.all(CoworkPrompts.userFile()).stream().anyMatch(p -> p.category().equals("#1")));

        Path pdf = dir.resolve("chat.pdf");
        // Built on the FX thread; a PDF file begins with the four bytes `%PDF`.
        byte[] bytes = FxTest.call(() -> CoworkExport.pdf(screen.title(),
                List.of(new CoworkExport.Entry("What happened? {commits}", "It went well."))).toBytes());
        Files.write(pdf, bytes);
        assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4, StandardCharsets.ISO_8859_1));
    }
}
