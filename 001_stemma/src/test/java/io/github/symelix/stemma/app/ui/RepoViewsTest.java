package io.github.symelix.stemma.app.ui;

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
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepoStats;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.ui.view.CoworkView;
import io.github.symelix.stemma.app.ui.view.FilesView;
import io.github.symelix.stemma.app.ui.view.OverviewView;
import io.github.symelix.stemma.git.api.CommitStat;
import io.github.symelix.stemma.git.cli.GitDiscovery;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repository views as the main window joins them, on a temporary repository. */
class RepoViewsTest {

    @TempDir
    static Path dir;
    static Path repo;
    static AiStandIn ai;
    static BackendManager backends;
    static RepositoryService service;
    static final List<Stage> stages = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        ai = AiStandIn.start(0);
        repo = dir.resolve("demo");
        Files.createDirectories(repo.resolve("src"));
        git("init", "-q", "-b", "main");
        git("config", "user.name", "Ada Lovelace");
        git("config", "user.email", "ada@example.org");
        Files.writeString(repo.resolve("README.md"), "# Demo Project\n\nA small project.\n");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", repo.resolve("logo.png").toFile());
        git("add", "-A");
        git("commit", "-qm", "Start with a README and a logo");
        Files.writeString(repo.resolve("src/App.java"), "public class App {\n    int x = 1;\n}\n");
        git("add", "-A");
        git("-c", "user.name=Bob Builder", "-c", "user.email=bob@example.org", "commit", "-qm", "Add the app");
        backends = new BackendManager(new GitDiscovery());
        service = new RepositoryService(backends.createOrFallback(new AppSettings().backend).backend());
    }

    @AfterAll
    static void tearDown() throws Exception {
        FxTest.call(() -> {
            stages.forEach(Stage::hide);
            return null;
        });
        ai.close();
        service.close();
    }

    static void git(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git", "-C", repo.toString()));
        command.addAll(List.of(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** A start of the program as StemmaApp does it, with the repository open; its screen once loaded. */
    static RepoScreen open() throws Exception {
        RepoScreen screen = FxTest.call(() -> {
            SettingsStore store = new SettingsStore(dir.resolve("settings.properties"));
            Stage stage = new Stage();
            MainView main = new MainView(stage, service, backends, store, store.loadApp(),
                    new LibraryStore(dir.resolve("library.txt")),
                    new CredentialService(dir.resolve("accounts"), new SecretVault(dir.resolve("vault"))), null, false);
            Scene scene = new Scene(main, 1200, 800);
            main.bindTheme(scene);
            stage.setScene(scene);
            stage.show();
            stages.add(stage);
            main.open(repo);
            return (RepoScreen) all(main).filter(n -> n instanceof RepoScreen).findFirst().orElseThrow();
        });
        until(() -> !screen.state.commits.isEmpty());
        return screen;
    }

    static void until(Callable<Boolean> probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (FxTest.call(probe)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    static <T> T fx(Callable<T> action) throws Exception {
        return FxTest.call(action);
    }

    static void click(Node root, String id) throws Exception {
        fx(() -> {
            ((ButtonBase) root.lookup(id)).fire();
            return null;
        });
    }

    static Stream<Node> all(Node n) {
        return n instanceof Parent p
                ? Stream.concat(Stream.of(n), p.getChildrenUnmodifiable().stream().flatMap(RepoViewsTest::all))
                : Stream.of(n);
    }

    static List<String> texts(Node root) {
        return all(root).map(n -> n instanceof Labeled l ? l.getText() : n instanceof Text t ? t.getText() : null)
                .filter(t -> t != null).toList();
    }

    static boolean shows(Node root, String part) {
        return texts(root).stream().anyMatch(t -> t.contains(part));
    }

    static List<String> names(FilesView files) {
        return files.tree().getRoot().getChildren().stream().map(TreeItem::getValue).toList();
    }

    @Test
    void switchesViewsAndFindsTheLastOneAgainAfterARestart() throws Exception {
        RepoScreen screen = open();
        click(screen, "#view-files");
        assertInstanceOf(FilesView.class, fx(screen::getCenter));
        RepoScreen again = open();
        assertInstanceOf(FilesView.class, fx(again::getCenter));
        // Back to the history: that is found again as well.
        click(again, "#view-history");
        RepoScreen third = open();
        assertFalse(fx(third::getCenter) instanceof FilesView);
    }

    @Test
    void overviewShowsTheReadmeTheLogoAndTheStatistics() throws Exception {
        RepoScreen screen = open();
        click(screen, "#view-overview");
        OverviewView overview = assertInstanceOf(OverviewView.class, fx(screen::getCenter));
        until(() -> shows(overview, "Demo Project") && shows(overview, "Lines of code")
                && ((ImageView) overview.lookup("#overview-logo")).getImage() != null);
    }

    @Test
    void statisticsCountCommittersTimeAndCodeLinesAndExportCsv() throws Exception {
        RepoScreen screen = open();
        fx(() -> {
            screen.action("stats");
            return null;
        });
        until(() -> shows(screen, "Bob Builder") && shows(screen, "Lines of code") && shows(screen, "Java")
                && screen.lookup("#activity-calendar") != null);
        // The committer table as "Export committers…" writes it.
        List<List<CommitStat>> stats = new ArrayList<>();
        fx(() -> {
            screen.ctl.loadCommitStats(RepositoryService.HISTORY_LIMIT, stats::add);
            return null;
        });
        until(() -> !stats.isEmpty());
        String csv = new RepoStats(stats.get(0), null, UserBook.EMPTY, ZoneId.systemDefault()).committersCsv();
        assertTrue(csv.contains("Bob Builder,1,3,0,"), csv);
    }

    @Test
    void browsesTheFilesOfHeadAndOfAnOldCommit() throws Exception {
        RepoScreen screen = open();
        click(screen, "#view-files");
        FilesView files = (FilesView) fx(screen::getCenter);
        until(() -> names(files).contains("src/"));
        fx(() -> {
            files.open("README.md");
            return null;
        });
        until(() -> shows(files, "Demo Project"));
        fx(() -> {
            files.open("src/App.java");
            return null;
        });
        until(() -> files.lookup("#code-lines") != null);
        fx(() -> {
            files.open("logo.png");
            return null;
        });
        until(() -> all(files).anyMatch(n -> n instanceof ImageView i && i.getImage() != null));
        fx(() -> {
            files.openBlame("src/App.java");
            return null;
        });
        until(() -> files.lookup("#blame-lines") != null);
        // The first commit has no src/: the open file is not there.
        fx(() -> {
            screen.select(screen.state.commits.getLast().id(), false, false);
            return null;
        });
        until(() -> !names(files).contains("src/") && shows(files, "This file is not in this commit."));
    }

    @Test
    void coworkAnswersWithTheCommitsSavesAPromptAndExportsAPdf() throws Exception {
        RepoScreen screen = open();
        fx(() -> {
            AppSettings a = screen.host.appSettings();
            a.aiEnabled = true;
            a.aiProvider = AiProviderKind.OPENAI;
            a.aiEndpoint = ai.url() + "/v1";
            a.aiModel = "stand-in-model";
            a.aiRetries = 0;
            screen.refresh();
            return null;
        });
        click(screen, "#view-cowork");
        CoworkView cowork = (CoworkView) fx(screen::getCenter);
        TextArea input = (TextArea) cowork.lookup("#cowork-input");
        fx(() -> {
            input.setText("What happened? {commits}");
            return null;
        });
        click(cowork, "#cowork-send");
        // The stand-in answers with the prompt it got: the commits went with it.
        until(() -> cowork.lookup("#cowork-answer") != null && shows(cowork, "Add the app"));

        // The stand-in's answer carries no title, so the form asks for one.
        fx(() -> {
            input.setText("List {commits} by author");
            return null;
        });
        click(cowork, "#cowork-save");
        until(() -> all(screen.host).anyMatch(n -> n instanceof TextField));
        fx(() -> {
            ((TextField) all(screen.host).filter(n -> n instanceof TextField).findFirst().orElseThrow())
                    .setText("Commits by author");
            ((ButtonBase) all(screen.host).filter(n -> n instanceof ButtonBase b && "Save".equals(b.getText()))
                    .findFirst().orElseThrow()).fire();
            return null;
        });
        assertTrue(CoworkPrompts.all(CoworkPrompts.userFile()).stream()
                .anyMatch(p -> p.title().equals("Commits by author") && p.text().equals("List {commits} by author")));

        Path pdf = dir.resolve("chat.pdf");
        byte[] bytes = fx(() -> CoworkExport.pdf(screen.title(),
                List.of(new CoworkExport.Entry("What happened? {commits}", "It went well."))).toBytes());
        Files.write(pdf, bytes);
        assertEquals("%PDF", new String(Files.readAllBytes(pdf), 0, 4, StandardCharsets.ISO_8859_1));
    }
}
