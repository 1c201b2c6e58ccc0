/*
 * Drives the main window through the entry points its menus, forms and drop target use. It then
 * checks the texts the window shows, git's own view of the repositories it touched, and what was
 * written to the configuration folder. Each test gets a new configuration folder under one
 * class-wide temporary root, so a second window started in the same test reads what the first one
 * saved. Every window a test starts is collected and closed after that test. Controls are found by
 * their exact text or prompt, and the fixtures always take the last match in node order, so the
 * topmost form or dialog wins over anything beneath it.
 */
package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.FxTest.run;
import static io.github.symelix.stemma.app.FxTest.waitFor;
import static io.github.symelix.stemma.app.ui.TestWindow.git;
import static io.github.symelix.stemma.app.ui.TestWindow.repoWithACommit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.BackendMode;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.LogLevel;
import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.config.ViewSettings.LibraryLayout;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.git.SnapshotMapper;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.SampleData;
import io.github.symelix.stemma.app.theme.AccentColor;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.git.api.CredentialLookup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window started as StemmaApp starts it, on its own configuration, driven through its menu ids. */
class MainViewTest {

    /**
     * Shared by every test in the class; each test only ever writes into its own subfolder of it,
     * made in configure.
     */
    @TempDir
    static Path configs;
    /**
     * Per-test folder that holds the repositories and is handed to the window as the project
     * folder, so Create and Clone put their results here.
     */
    @TempDir
    Path tmp;
    /**
     * Every window started in the current test, not only the latest one, so close shuts down a
     * first window that a test replaced by starting again.
     */
    private final List<TestWindow> windows = new ArrayList<>();
    /**
     * This test's configuration folder; start reuses it, which is how a restarted window sees
     * earlier settings, library entries and the first-start record.
     */
    private Path cfg;
    /**
     * The most recently started window; assertions on stores, credentials and the service go
     * through it.
     */
    private TestWindow window;

    @BeforeEach
    void configure() throws Exception {
        // A fresh, uniquely named folder per test means no settings, library or vault carry over
        // from an earlier test.
        cfg = Files.createTempDirectory(configs, "cfg");
    }

    /**
     * Runs even when the test failed, so no window stays open into the next test.
     */
    @AfterEach
    void close() throws Exception {
        for (TestWindow w : windows) {
            w.close();
        }
    }

    @AfterAll
    static void settle() throws Exception {
        // Runs once, after the last test of the class has closed its windows.
        TestWindow.settle();
    }

    @Test
    void welcomeOnlyOnTheFirstStartAndTheWindowSizeIsKept() throws Exception {
        // The configuration folder is still empty here, so this counts as the first start and the
        // welcome is shown.
        MainView first = start(false);
        run(first::showFirstStart);
        assertTrue(text(first).contains("Welcome to Stemma"));
        run(() -> {
            // Remembering a size and then null must leave 1111 by 777 stored, because the second
            // window below reads exactly those numbers.
            first.rememberWindowSize(new WindowSizing.Size(1111, 777));
            first.rememberWindowSize(null);
        });
        // Same configuration folder, so the first start is already recorded and the welcome must
        // not appear again.
        MainView second = start(false);
        run(second::showFirstStart);
        assertFalse(text(second).contains("Welcome to Stemma"));
        assertEquals(List.of(1111.0, 777.0), FxTest.call(() -> List.of(second.settings().windowWidth,
                second.settings().windowHeight)));
    }

    @Test
    void createPlainAndWithGitFlowCloneAndOpen() throws Exception {
        MainView v = start(false);
        // Two projects are made with the same form; only "flowy" ticks the Git Flow box, so the
        // two should differ only in their branch setup.
        for (String name : List.of("plain", "flowy")) {
            run(() -> {
                v.action("new");
                field(v, "my-project").setText(name);
                last(v, CheckBox.class, c -> "Use Git Flow".equals(c.getText())).setSelected(name.equals("flowy"));
                fire(v, "Create");
            });
            // Creation finishes in the background, so the test polls until the window reports the
            // repository open under the id derived from its path.
            waitFor(() -> v.isOpen(id(tmp.resolve(name))));
        }
        // Without Git Flow, HEAD is main; with it, HEAD is develop and git flow's develop-branch
        // key is written to the repository config.
        assertEquals("main", git(tmp.resolve("plain"), "symbolic-ref", "--short", "HEAD"));
        assertEquals("develop", git(tmp.resolve("flowy"), "symbolic-ref", "--short", "HEAD"));
        assertEquals("develop", git(tmp.resolve("flowy"), "config", "gitflow.branch.develop"));

        Path work = repoWithACommit(tmp.resolve("work"));
        // A bare copy named origin.git serves as the clone source; the window is expected to clone
        // it into a folder named origin, without the .git suffix.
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
        // The three paths are opened one after the other: a subfolder of a working copy, a folder
        // without git, and a bare repository.
        run(() -> List.of(work.resolve("sub"), nothing, tmp.resolve("origin.git")).forEach(v::open));
        // Opening work/sub must open the enclosing repository work itself.
        assertTrue(FxTest.call(() -> v.isOpen(id(work))));
        String shown = text(v);
        assertTrue(shown.contains(nothing + " is not a Git repository.")
                && shown.contains("origin.git is a bare repository"), shown);
        // Only the four repositories that opened are stored, in the order they were first opened;
        // the refused folder and the bare repository are left out.
        assertEquals(Stream.of("plain", "flowy", "origin", "work").map(tmp::resolve).toList(), window.libraries.load());
    }

    @Test
    void libraryLayoutsSearchSelectAndRemove() throws Exception {
        Path alpha = repoWithACommit(tmp.resolve("alpha"));
        Path beta = repoWithACommit(tmp.resolve("beta"));
        Files.writeString(beta.resolve("new.txt"), "x");
        // The library is written before the window starts, so the window reads both repositories
        // from its store at start-up.
        new LibraryStore(cfg.resolve("library.properties")).save(List.of(alpha, beta));
        MainView v = start(false);
        // The cards are filled from the repositories in the background.
        waitFor(() -> v.library().get(1).changes() == 1 && v.library().get(0).branch().equals("main"));
        // For each layout the search is narrowed to "alp" and the view reloaded, so every layout
        // must filter the same way.
        for (LibraryLayout layout : LibraryLayout.values()) {
            run(() -> {
                v.settings().libraryLayout = layout;
                v.setSearch("alp");
                v.action("reload");
            });
            String shown = text(v);
            // The layout is part of the failure message, so a failing layout can be told apart.
            assertTrue(shown.contains("alpha") && !shown.contains("beta"), layout + ": " + shown);
        }
        run(() -> {
            v.setSearch("");
            v.settings().libraryLayout = LibraryLayout.LIST;
            // Search is cleared first; otherwise beta would be filtered out and could not be
            // selected.
            v.selectLibrary(id(beta));
        });
        assertEquals(beta.toString(), FxTest.call(() -> v.selected().path()));
        // The preview of a repository on disk shows none of the sample commits.
        assertFalse(text(v).contains("RECENT COMMITS"));
        // Removing the selected repository clears the selection and rewrites the library store
        // with alpha alone.
        run(() -> fire(v, "Remove from library"));
        assertNull(FxTest.call(v::selected));
        assertEquals(List.of(alpha), window.libraries.load());
    }

    @Test
    void droppedFoldersAreOpenedOfferedOrRefused() throws Exception {
        Path repo = repoWithACommit(tmp.resolve("repo"));
        Path plain = Files.createDirectories(tmp.resolve("plain"));
        Path file = Files.writeString(tmp.resolve("f.txt"), "x");
        MainView v = start(false);
        // A .git folder, a plain folder and a file are dropped together, and each one takes a
        // different path.
        run(() -> v.dropFolders(List.of(repo.resolve(".git").toFile(), plain.toFile(), file.toFile())));
        // The dropped .git folder opens the repository that contains it.
        assertTrue(FxTest.call(() -> v.isOpen(id(repo))));
        assertTrue(text(v).contains("f.txt is a file."));
        // The plain folder was offered, not refused; accepting the offer runs git init there and
        // opens the result.
        run(() -> fire(v, "Create repository"));
        waitFor(() -> v.isOpen(id(plain)));
        assertTrue(Files.isDirectory(plain.resolve(".git")));
    }

    @Test
    void aboutNamesTheBackend() throws Exception {
        // About opens on another page; firing System switches to the page that names the backend.
        MainView v = start(false);
        run(() -> {
            v.action("about");
            fire(v, "System");
        });
        // The expected name is read from the running service, so the test does not depend on which
        // backend is the default.
        assertTrue(text(v).contains("Git backend: " + window.view.service().backend().displayName()));
    }

    @Test
    void linksGoToTheBrowser() throws Exception {
        // Without a browser on this machine each link ends in a readable failure toast.
        assumeTrue(Stream.of(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
                .noneMatch(d -> Files.isExecutable(Path.of(d, "xdg-open"))));
        MainView v = start(false);
        // The three menu ids map in order to the three links checked below; all are fired before
        // any toast is awaited.
        run(() -> List.of("faq", "website", "source").forEach(v::action));
        for (String url : List.of(AppLinks.FAQ, AppLinks.WEBSITE, AppLinks.REPOSITORY)) {
            // Toasts appear in the node walk, so each failure toast is found by its text including
            // the URL.
            waitFor(() -> shown(v).contains("Could not open " + url));
        }
    }

    @Test
    void everySettingsPageOpensAndSavingAppliesTheChanges() throws Exception {
        MainView v = start(false);
        // Log level, language and accent are process-wide, and the finally block restores them so
        // later tests do not start in debug, German or the custom accent.
        try {
            run(() -> {
                v.action("settings");
                // Each page is only opened here, which checks that it builds without throwing;
                // nothing on these pages is changed.
                for (String page : List.of("Accounts", "AI", "Messages", "Labels", "Users", "Merge tool",
                        "Integration", "Network", "General")) {
                    fire(v, page);
                }
                fire(v, "Debug");
                fire(v, "Appearance");
                fire(v, "Dark");
                fire(v, "List + preview");
                // The accent field is found by its prompt; the value is checked later in both the
                // stored settings and the window style.
                field(v, "Empty = the colour of Stemma").setText("#3b5bdb");
                @SuppressWarnings("unchecked")
                ComboBox<I18n.Language> language = last(v, ComboBox.class,
                        c -> c.getItems().stream().anyMatch(i -> i instanceof I18n.Language));
                language.getItems().stream().filter(l -> l.code().equals("de")).findFirst()
                        .ifPresent(language::setValue);
                fire(v, "Git");
                // Picking the system git backend on the Git page is the third change that Save
                // must store.
                fire(v, "System git installation");
            });
            // Save is polled until it is enabled, and only then pressed.
            waitFor(() -> !last(v, ButtonBase.class, b -> "Save".equals(b.getText())).isDisabled());
            run(() -> fire(v, "Save"));

            // The settings are read back from disk through the store, not from the window, so this
            // proves they were persisted.
            AppSettings saved = window.store.loadApp();
            assertEquals(List.of("debug", "de", BackendMode.SYSTEM_GIT),
                    List.of(saved.logLevel, saved.language, saved.backend.mode()));
            ViewSettings look = new ViewSettings();
            window.store.loadView(look);
            assertEquals(List.of(Theme.DARK, LibraryLayout.LIST, "#3b5bdb"),
                    List.of(look.theme, look.libraryLayout, look.accent));
            // Saving also applied the new log level to the running process, not just to the file.
            assertEquals(LogLevel.DEBUG, LogLevel.current());
            // The service was switched to the new backend at once, without a restart.
            String backend = window.view.service().backend().displayName();
            assertTrue(backend.startsWith("System git"), backend);
            // Stylesheet index 1 holds the theme sheet, and the root style must be the accent
            // style computed for this colour on the dark theme.
            assertTrue(FxTest.call(() -> v.getScene().getStylesheets().get(1).endsWith("theme-dark.css")
                    && v.getStyle().equals(AccentColor.style("#3b5bdb", Theme.DARK))));
            assertTrue(text(v).contains("Settings saved"));
            // Started again on the same configuration, the menus come up in the saved language.
            MainView again = start(false);
            // The third menu of the menu bar reads "Ansicht" when the language is German.
            assertEquals("Ansicht", FxTest.call(() -> FxTest.find(again, MenuBar.class).get(0)
                    .getMenus().get(2).getText()));
        } finally {
            LogLevel.of("info").apply();
            I18n.use("en");
            Theme.setAccent(null);
        }
    }

    @Test
    void accountsPageCreatesAndUnlocksTheVault() throws Exception {
        MainView v = start(false);
        run(() -> {
            v.action("settings");
            fire(v, "Accounts");
            // With no vault yet, the Accounts page offers to set a master password; the same text
            // goes into every password field of the form.
            fire(v, "Set master password…");
            password(v, "secret123");
            fire(v, "Set password");
        });
        // The vault file is written in the background, and right after creation it is unlocked.
        waitFor(() -> window.credentials.vault().exists() && window.credentials.vault().unlocked());
        run(() -> {
            // Lock and then Unlock with the same password show that the created vault accepts it.
            fire(v, "Lock");
            fire(v, "Unlock…");
            password(v, "secret123");
            fire(v, "Unlock");
        });
        waitFor(() -> window.credentials.vault().unlocked());

        // With a secret stored, work on a remote asks for the password first (e.g. a clone).
        CredentialService.Account account = window.credentials.add("host", CredentialLookup.Kind.HTTPS,
                "127.0.0.1", "me", "");
        // The secret is stored while the vault is unlocked; locking it afterwards is what makes
        // the next remote action prompt.
        window.credentials.setSecret(account.id(), "token");
        window.credentials.vault().lock();
        AtomicBoolean ran = new AtomicBoolean();
        run(() -> {
            // The settings dialog is closed so the unlock prompt is the topmost form that password
            // and fire act on.
            v.closeDialog();
            // withCredentials holds the action back until the vault is unlocked, and shows the
            // unlock prompt in the meantime.
            v.withCredentials(() -> ran.set(true));
            password(v, "wrong-one");
            fire(v, "Unlock");
        });
        // A wrong password leaves the action waiting and shows an error, and the prompt stays open
        // for another try.
        assertFalse(ran.get());
        assertTrue(text(v).contains("Wrong master password"));
        // Asked again: the right password runs the waiting action.
        run(() -> {
            password(v, "secret123");
            fire(v, "Unlock");
        });
        assertTrue(ran.get() && window.credentials.vault().unlocked());
    }

    @Test
    void anAccountAddedBeforeTheMasterPasswordIsKept() throws Exception {
        MainView v = start(false);
        run(() -> {
            v.action("settings");
            fire(v, "Accounts");
            fire(v, "Add HTTPS account…");
            field(v, "GitHub (work)").setText("work");
            field(v, "github.com  or  *.example.org").setText("127.0.0.1");
            // The username field is the last plain text field without a prompt, which excludes the
            // password field and the prompted name and host fields.
            last(v, TextField.class, t -> !(t instanceof PasswordField) && t.getPromptText().isEmpty()).setText("me");
            password(v, "token");
            fire(v, "Add account");
        });
        // There is no vault yet: the master password is set first, then the account is saved with its secret.
        run(() -> {
            // The master-password form that appears now also carries the pending account and its
            // secret.
            password(v, "secret123");
            fire(v, "Set password");
        });
        waitFor(() -> window.credentials.accounts().size() == 1);
        // The account kept the token typed before the vault existed.
        assertTrue(window.credentials.accounts().get(0).hasSecret());
    }

    @Test
    void themesFromTheMenuAndReload() throws Exception {
        Path repo = repoWithACommit(tmp.resolve("repo"));
        // One repository is put in the library before start, so its card can be watched through
        // reload.
        new LibraryStore(cfg.resolve("library.properties")).save(List.of(repo));
        MainView v = start(false);
        for (Theme theme : List.of(Theme.DARK, Theme.LIGHT)) {
            // Themes are chosen through the menu ids, with no Save step, yet each choice is
            // written to the view settings at once.
            run(() -> v.action(theme == Theme.DARK ? "themedark" : "themelight"));
            ViewSettings look = new ViewSettings();
            window.store.loadView(look);
            // The window's theme and the stored theme are compared as a pair, for dark and then
            // for light.
            assertEquals(List.of(theme, theme), List.of(FxTest.call(v::theme), look.theme));
            assertTrue(FxTest.call(() -> v.getScene().getStylesheets().get(1)
                    .endsWith("theme-" + theme.name().toLowerCase(java.util.Locale.ROOT) + ".css")));
        }
        // Waiting for the background fill first means the change count read after reload reflects
        // b.txt, not a fill still running.
        waitFor(() -> v.library().get(0).branch().equals("main"));
        Files.writeString(repo.resolve("b.txt"), "x");
        run(() -> v.action("reload"));
        // One untracked file, b.txt, makes the card count 1.
        waitFor(() -> v.library().get(0).changes() == 1);
        // With the repository shown, reload reads it again.
        run(() -> v.openRepo(id(repo)));
        Files.writeString(repo.resolve("c.txt"), "x");
        // With the repository open, reload reads it again: b.txt and c.txt make the count 2.
        run(() -> v.action("reload"));
        waitFor(() -> v.library().get(0).changes() == 2);
    }

    @Test
    void demoModeShowsTheSampleRepositories() throws Exception {
        MainView v = start(true);
        // In demo mode the library is exactly the sample list, not the store in the configuration
        // folder.
        assertEquals(SampleData.LIBRARY, FxTest.call(v::library));
        run(() -> {
            v.openRepo(SampleData.LIBRARY.get(0).id());
            // Clone in demo mode shows the demo notice instead of a form.
            v.action("clone");
        });
        assertTrue(FxTest.call(() -> v.isOpen(SampleData.LIBRARY.get(0).id())));
        assertTrue(text(v).contains("Demo mode: repositories are not cloned."));
        // Demo mode never writes a library file to the configuration folder.
        assertFalse(Files.exists(cfg.resolve("library.properties")));
    }

    // ------------------------------------------------------------------ fixtures

    /** Opens the window as StemmaApp.start does, on this test's configuration folder. */
    private MainView start(boolean demo) throws Exception {
        // Create and Clone start in the temporary folder.
        window = TestWindow.open(cfg, demo, a -> a.projectDir = tmp.toString());
        // Recorded so close shuts this window as well, even after a later start replaces window.
        windows.add(window);
        return window.view;
    }

    private static String id(Path dir) {
        // The same id mapping the window uses, so isOpen and selectLibrary calls match the
        // window's own ids.
        return SnapshotMapper.idFor(dir);
    }

    /** Every node of the window, dialogs, modals and toasts last. */
    private static Stream<Node> nodes(MainView v) {
        // CSS and layout are applied before the walk so the controls' skins have built their child
        // nodes and newly added dialogs are in the tree.
        v.applyCss();
        v.layout();
        return FxTest.nodes(v);
    }

    private static String text(MainView v) throws Exception {
        return FxTest.call(() -> shown(v));
    }

    /** The texts shown in the window, read on the JavaFX thread. */
    private static String shown(MainView v) {
        // Only labels and text inputs contribute; other nodes and null texts are dropped, and the
        // texts are joined one per line in node order.
        return nodes(v).map(n -> n instanceof Labeled l ? l.getText()
                : n instanceof TextInputControl t ? t.getText() : null)
                .filter(Objects::nonNull).collect(Collectors.joining("\n"));
    }

    /** The topmost node of this type that matches. */
    private static <T> T last(MainView v, Class<T> type, java.util.function.Predicate<T> test) {
        // Every match is collected in node order, and the last one is the topmost.
        List<T> found = nodes(v).filter(type::isInstance).map(type::cast).filter(test).toList();
        // No match fails the test, with the type's simple name as the message.
        assertFalse(found.isEmpty(), type.getSimpleName());
        return found.get(found.size() - 1);
    }

    private static void fire(MainView v, String text) {
        // The text must match exactly, so a button labelled "Save…" is not found by "Save".
        last(v, ButtonBase.class, b -> text.equals(b.getText())).fire();
    }

    private static TextField field(MainView v, String prompt) {
        // Fields are told apart by their prompt text alone.
        return last(v, TextField.class, t -> prompt.equals(t.getPromptText()));
    }

    /** Types {@code pw} into every password field of the topmost form. */
    private static void password(MainView v, String pw) {
        // Every PasswordField found is set, so password and confirmation fields always get the
        // same value.
        nodes(v).filter(n -> n instanceof PasswordField).forEach(n -> ((PasswordField) n).setText(pw));
    }
}
