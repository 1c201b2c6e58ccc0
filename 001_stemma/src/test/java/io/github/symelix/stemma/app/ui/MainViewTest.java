package io.github.symelix.stemma.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.BackendMode;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.LogLevel;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.config.ViewSettings.LibraryLayout;
import io.github.symelix.stemma.app.credential.AskpassScript;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.git.SnapshotMapper;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.SampleData;
import io.github.symelix.stemma.app.theme.AccentColor;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.cli.GitDiscovery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window started as StemmaApp starts it, on its own configuration, driven through its menu ids. */
class MainViewTest {

    @TempDir
    Path tmp;
    private final List<Stage> stages = new ArrayList<>();
    private final List<RepositoryService> services = new ArrayList<>();
    private SettingsStore store;
    private LibraryStore libraries;
    private CredentialService credentials;
    private RepositoryService service;

    @AfterEach
    void close() throws Exception {
        run(() -> stages.forEach(Stage::close));
        services.forEach(RepositoryService::close);
    }

    @Test
    void welcomeOnlyOnTheFirstStartAndTheWindowSizeIsKept() throws Exception {
        MainView first = start(tmp.resolve("cfg"), false);
        run(first::showFirstStart);
        assertTrue(text(first).contains("Welcome to Stemma"));
        run(() -> {
            first.rememberWindowSize(new WindowSizing.Size(1111, 777));
            first.rememberWindowSize(null);
        });
        MainView second = start(tmp.resolve("cfg"), false);
        run(second::showFirstStart);
        assertFalse(text(second).contains("Welcome to Stemma"));
        assertEquals(List.of(1111.0, 777.0), FxTest.call(() -> List.of(second.settings().windowWidth,
                second.settings().windowHeight)));
    }

    @Test
    void createPlainAndWithGitFlowCloneAndOpen() throws Exception {
        MainView v = start(tmp.resolve("cfg"), false);
        for (String name : List.of("plain", "flowy")) {
            run(() -> {
                v.action("new");
                field(v, "my-project").setText(name);
                last(v, CheckBox.class, c -> "Use Git Flow".equals(c.getText())).setSelected(name.equals("flowy"));
                fire(v, "Create");
            });
            waitFor(() -> v.isOpen(id(tmp.resolve(name))));
        }
        assertEquals("main", git(tmp.resolve("plain"), "symbolic-ref", "--short", "HEAD"));
        assertEquals("develop", git(tmp.resolve("flowy"), "symbolic-ref", "--short", "HEAD"));
        assertEquals("develop", git(tmp.resolve("flowy"), "config", "gitflow.branch.develop"));

        Path work = repo(tmp.resolve("work"));
        git(tmp, "clone", "-q", "--bare", work.toString(), "origin.git");
        run(() -> {
            v.action("clone");
            field(v, "https://host/owner/project.git").setText(tmp.resolve("origin.git").toString());
            fire(v, "Clone");
        });
        waitFor(() -> v.isOpen(id(tmp.resolve("origin"))));
        assertTrue(Files.exists(tmp.resolve("origin/a.txt")));

        // A folder inside a repository opens the repository; a plain folder and a bare repository are refused.
        Files.createDirectories(work.resolve("sub"));
        Path nothing = Files.createDirectories(tmp.resolve("nothing"));
        run(() -> List.of(work.resolve("sub"), nothing, tmp.resolve("origin.git")).forEach(v::open));
        assertTrue(FxTest.call(() -> v.isOpen(id(work))));
        String shown = text(v);
        assertTrue(shown.contains(nothing + " is not a Git repository.")
                && shown.contains("origin.git is a bare repository"), shown);
        assertEquals(Stream.of("plain", "flowy", "origin", "work").map(tmp::resolve).toList(), libraries.load());
    }

    @Test
    void libraryLayoutsSearchSelectAndRemove() throws Exception {
        Path alpha = repo(tmp.resolve("alpha"));
        Path beta = repo(tmp.resolve("beta"));
        Files.writeString(beta.resolve("new.txt"), "x");
        new LibraryStore(tmp.resolve("cfg/library.properties")).save(List.of(alpha, beta));
        MainView v = start(tmp.resolve("cfg"), false);
        // The cards are filled from the repositories in the background.
        waitFor(() -> v.library().get(1).changes() == 1 && v.library().get(0).branch().equals("main"));
        for (LibraryLayout layout : LibraryLayout.values()) {
            run(() -> {
                v.settings().libraryLayout = layout;
                v.setSearch("alp");
                v.action("reload");
            });
            String shown = text(v);
            assertTrue(shown.contains("alpha") && !shown.contains("beta"), layout + ": " + shown);
        }
        run(() -> {
            v.setSearch("");
            v.settings().libraryLayout = LibraryLayout.LIST;
            v.selectLibrary(id(beta));
        });
        assertEquals(beta.toString(), FxTest.call(() -> v.selected().path()));
        // The preview of a repository on disk shows none of the sample commits.
        assertFalse(text(v).contains("RECENT COMMITS"));
        run(() -> fire(v, "Remove from library"));
        assertNull(FxTest.call(v::selected));
        assertEquals(List.of(alpha), libraries.load());
    }

    @Test
    void droppedFoldersAreOpenedOfferedOrRefused() throws Exception {
        Path repo = repo(tmp.resolve("repo"));
        Path plain = Files.createDirectories(tmp.resolve("plain"));
        Path file = Files.writeString(tmp.resolve("f.txt"), "x");
        MainView v = start(tmp.resolve("cfg"), false);
        run(() -> v.dropFolders(List.of(repo.resolve(".git").toFile(), plain.toFile(), file.toFile())));
        assertTrue(FxTest.call(() -> v.isOpen(id(repo))));
        assertTrue(text(v).contains("f.txt is a file."));
        run(() -> fire(v, "Create repository"));
        waitFor(() -> v.isOpen(id(plain)));
        assertTrue(Files.isDirectory(plain.resolve(".git")));
    }

    @Test
    void aboutNamesTheBackend() throws Exception {
        MainView v = start(tmp.resolve("cfg"), false);
        run(() -> {
            v.action("about");
            fire(v, "System");
        });
        assertTrue(text(v).contains("Git backend: " + service.backend().displayName()));
    }

    @Test
    void linksGoToTheBrowser() throws Exception {
        // Without a browser on this machine each link ends in a readable failure toast.
        assumeTrue(Stream.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                .noneMatch(d -> Files.isExecutable(Path.of(d, "xdg-open"))));
        MainView v = start(tmp.resolve("cfg"), false);
        run(() -> List.of("faq", "website", "source").forEach(v::action));
        for (String url : List.of(AppLinks.FAQ, AppLinks.WEBSITE, AppLinks.REPOSITORY)) {
            waitFor(() -> shown(v).contains("Could not open " + url));
        }
    }

    @Test
    void everySettingsPageOpensAndSavingAppliesTheChanges() throws Exception {
        MainView v = start(tmp.resolve("cfg"), false);
        try {
            run(() -> {
                v.action("settings");
                for (String page : List.of("Accounts", "AI", "Messages", "Labels", "Users", "Merge tool",
                        "Integration", "Network", "General")) {
                    fire(v, page);
                }
                fire(v, "Debug");
                fire(v, "Appearance");
                fire(v, "Dark");
                fire(v, "List + preview");
                field(v, "Empty = the colour of Stemma").setText("#3b5bdb");
                @SuppressWarnings("unchecked")
                ComboBox<I18n.Language> language = last(v, ComboBox.class,
                        c -> c.getItems().stream().anyMatch(i -> i instanceof I18n.Language));
                language.getItems().stream().filter(l -> l.code().equals("de")).findFirst()
                        .ifPresent(language::setValue);
                fire(v, "Git");
                fire(v, "System git installation");
            });
            waitFor(() -> !last(v, ButtonBase.class, b -> "Save".equals(b.getText())).isDisabled());
            run(() -> fire(v, "Save"));

            AppSettings saved = store.loadApp();
            assertEquals(List.of("debug", "de", BackendMode.SYSTEM_GIT),
                    List.of(saved.logLevel, saved.language, saved.backend.mode()));
            ViewSettings look = new ViewSettings();
            store.loadView(look);
            assertEquals(List.of(Theme.DARK, LibraryLayout.LIST, "#3b5bdb"),
                    List.of(look.theme, look.libraryLayout, look.accent));
            assertEquals(LogLevel.DEBUG, LogLevel.current());
            assertTrue(service.backend().displayName().startsWith("System git"), service.backend().displayName());
            assertTrue(FxTest.call(() -> v.getScene().getStylesheets().get(1).endsWith("theme-dark.css")
                    && v.getStyle().equals(AccentColor.style("#3b5bdb", Theme.DARK))));
            assertTrue(text(v).contains("Settings saved"));
        } finally {
            LogLevel.of("info").apply();
            I18n.use("en");
            Theme.setAccent(null);
        }
    }

    @Test
    void accountsPageCreatesAndUnlocksTheVault() throws Exception {
        MainView v = start(tmp.resolve("cfg"), false);
        run(() -> {
            v.action("settings");
            fire(v, "Accounts");
            fire(v, "Set master password…");
            password(v, "secret123");
            fire(v, "Set password");
        });
        waitFor(() -> credentials.vault().exists() && credentials.vault().unlocked());
        run(() -> {
            fire(v, "Lock");
            fire(v, "Unlock…");
            password(v, "secret123");
            fire(v, "Unlock");
        });
        waitFor(() -> credentials.vault().unlocked());

        // With a secret stored, work on a remote asks for the password first (e.g. a clone).
        CredentialService.Account account = credentials.add("host", CredentialLookup.Kind.HTTPS,
                "127.0.0.1", "me", "");
        credentials.setSecret(account.id(), "token");
        credentials.vault().lock();
        AtomicBoolean ran = new AtomicBoolean();
        run(() -> {
            v.closeDialog();
            v.withCredentials(() -> ran.set(true));
            password(v, "wrong-one");
            fire(v, "Unlock");
        });
        assertFalse(ran.get());
        assertTrue(text(v).contains("Wrong master password"));
        // Asked again: the right password runs the waiting action.
        run(() -> {
            password(v, "secret123");
            fire(v, "Unlock");
        });
        assertTrue(ran.get() && credentials.vault().unlocked());
    }

    @Test
    void themesFromTheMenuAndReload() throws Exception {
        Path repo = repo(tmp.resolve("repo"));
        new LibraryStore(tmp.resolve("cfg/library.properties")).save(List.of(repo));
        MainView v = start(tmp.resolve("cfg"), false);
        for (Theme theme : List.of(Theme.DARK, Theme.LIGHT)) {
            run(() -> v.action(theme == Theme.DARK ? "themedark" : "themelight"));
            ViewSettings look = new ViewSettings();
            store.loadView(look);
            assertEquals(List.of(theme, theme), List.of(FxTest.call(v::theme), look.theme));
            assertTrue(FxTest.call(() -> v.getScene().getStylesheets().get(1)
                    .endsWith("theme-" + theme.name().toLowerCase(java.util.Locale.ROOT) + ".css")));
        }
        waitFor(() -> v.library().get(0).branch().equals("main"));
        Files.writeString(repo.resolve("b.txt"), "x");
        run(() -> v.action("reload"));
        waitFor(() -> v.library().get(0).changes() == 1);
        // With the repository shown, reload reads it again.
        run(() -> v.openRepo(id(repo)));
        Files.writeString(repo.resolve("c.txt"), "x");
        run(() -> v.action("reload"));
        waitFor(() -> v.library().get(0).changes() == 2);
    }

    @Test
    void demoModeShowsTheSampleRepositories() throws Exception {
        MainView v = start(tmp.resolve("cfg"), true);
        assertEquals(SampleData.LIBRARY, FxTest.call(v::library));
        run(() -> {
            v.openRepo(SampleData.LIBRARY.get(0).id());
            v.action("clone");
        });
        assertTrue(FxTest.call(() -> v.isOpen(SampleData.LIBRARY.get(0).id())));
        assertTrue(text(v).contains("Demo mode: repositories are not cloned."));
        assertFalse(Files.exists(tmp.resolve("cfg/library.properties")));
    }

    // ------------------------------------------------------------------ fixtures

    /** Builds the window as StemmaApp.start does, on the configuration folder {@code cfg}. */
    private MainView start(Path cfg, boolean demo) throws Exception {
        return FxTest.call(() -> {
            store = new SettingsStore(cfg.resolve("settings.properties"));
            AppSettings settings = store.loadApp();
            BackendManager backends = new BackendManager(new GitDiscovery());
            BackendManager.Choice choice = backends.createOrFallback(settings.backend);
            // Fewer key derivation rounds than the real vault, only to keep the test quick.
            credentials = new CredentialService(cfg.resolve("credentials.properties"),
                    new SecretVault(cfg.resolve("credentials.vault"), 1000));
            Path askpass = AskpassScript.install(AskpassScript.directory());
            choice.backend().configure(settings.toGitOptions(credentials, askpass, AskpassScript.directory()));
            service = new RepositoryService(choice.backend());
            services.add(service);
            libraries = new LibraryStore(cfg.resolve("library.properties"));
            Stage stage = new Stage();
            stages.add(stage);
            MainView view = new MainView(stage, service, backends, store, settings, libraries, credentials,
                    askpass, demo);
            Scene scene = new Scene(view, 1100, 760);
            view.bindTheme(scene);
            stage.setScene(scene);
            stage.show();
            // Create and Clone start in the temporary folder.
            view.appSettings().projectDir = tmp.toString();
            return view;
        });
    }

    private static String id(Path dir) {
        return SnapshotMapper.idFor(dir);
    }

    /** A repository with one commit on main. */
    private static Path repo(Path dir) throws Exception {
        Files.createDirectories(dir);
        git(dir, "init", "-q", "-b", "main");
        Files.writeString(dir.resolve("a.txt"), "a\n");
        git(dir, "add", "a.txt");
        git(dir, "-c", "user.name=T", "-c", "user.email=t@example.org", "commit", "-q", "-m", "first");
        return dir;
    }

    private static String git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).strip();
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private static void run(Runnable action) throws Exception {
        FxTest.call(() -> {
            action.run();
            return null;
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.nanoTime() + 10_000_000_000L; !FxTest.call(condition); Thread.sleep(50)) {
            if (System.nanoTime() > end) {
                fail("Timed out");
            }
        }
    }

    /** Every node of the window, dialogs, modals and toasts last. */
    private static List<Node> nodes(Parent root) {
        root.applyCss();
        root.layout();
        List<Node> all = new ArrayList<>();
        collect(root, all);
        return all;
    }

    private static void collect(Node node, List<Node> all) {
        all.add(node);
        if (node instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> collect(c, all));
        }
    }

    private static String text(MainView v) throws Exception {
        return FxTest.call(() -> shown(v));
    }

    /** The texts shown in the window, read on the JavaFX thread. */
    private static String shown(MainView v) {
        return nodes(v).stream().map(n -> n instanceof Labeled l ? l.getText()
                : n instanceof TextInputControl t ? t.getText() : null)
                .filter(Objects::nonNull).collect(Collectors.joining("\n"));
    }

    /** The topmost node of this type that matches. */
    private static <T> T last(MainView v, Class<T> type, java.util.function.Predicate<T> test) {
        List<T> found = nodes(v).stream().filter(type::isInstance).map(type::cast).filter(test).toList();
        assertFalse(found.isEmpty(), type.getSimpleName());
        return found.get(found.size() - 1);
    }

    private static void fire(MainView v, String text) {
        last(v, ButtonBase.class, b -> text.equals(b.getText())).fire();
    }

    private static TextField field(MainView v, String prompt) {
        return last(v, TextField.class, t -> prompt.equals(t.getPromptText()));
    }

    /** Types {@code pw} into every password field of the topmost form. */
    private static void password(MainView v, String pw) {
        nodes(v).stream().filter(n -> n instanceof PasswordField).forEach(n -> ((PasswordField) n).setText(pw));
    }
}
