/*
 * Builds the application window as a stack of layers: a bordered frame with the menu, the tab
 * strip, the content area and the status bar, then a dialog layer, a modal layer and a toast
 * column on top. It also serves as the Host that library and repository screens call back into.
 * The constructor reads the view settings and any managed branding, picks the language before
 * retranslating the menu, and sets up the AI, label, logo and avatar services. It then loads the
 * library and shows it. Shared mutable state lives in the library list, the open list and the
 * active field, and all of it is meant to be touched on the JavaFX thread. Results from the
 * repository service's futures are posted back with Platform.runLater before they change that
 * state. Only showLibrary and show assign active, and each follows up with renderTabs and
 * updateStatusBar.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.ai.AiException;
import io.github.symelix.stemma.app.ai.AiLog;
import io.github.symelix.stemma.app.ai.AiService;
import io.github.symelix.stemma.app.ai.CommitSummarizer;
import io.github.symelix.stemma.app.ai.PromptTemplates;
import io.github.symelix.stemma.app.ai.SummaryCache;
import io.github.symelix.stemma.app.avatar.Avatars;
import io.github.symelix.stemma.app.avatar.ProfileSource;
import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.BrandingFile;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.LogLevel;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.credential.AskpassScript;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.FolderDrop;
import io.github.symelix.stemma.app.git.NewRepository;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.git.RepositorySnapshot;
import io.github.symelix.stemma.app.git.SnapshotMapper;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.label.LabelService;
import io.github.symelix.stemma.app.model.LibraryEntry;
import io.github.symelix.stemma.app.model.SampleData;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.theme.SystemTheme;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.dialog.CreateRepositoryDialog;
import io.github.symelix.stemma.app.ui.dialog.DialogOverlay;
import io.github.symelix.stemma.app.ui.dialog.InfoDialog;
import io.github.symelix.stemma.app.ui.dialog.ModalOverlay;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.settings.SettingsDialog;
import io.github.symelix.stemma.app.ui.settings.UsersPage;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.CredentialLookup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window: the menu, the tab strip with the library and the open repositories, the
 * status bar, and the layers for dialogs, modal forms and toasts on top. It is the {@link Host}
 * every screen talks to.
 */
public final class MainView extends StackPane implements Host {

    private static final Logger LOG = LoggerFactory.getLogger(MainView.class);

    private final Stage stage;
    private final RepositoryService service;
    private final BackendManager backends;
    private final SettingsStore store;
    private final LibraryStore libraryStore;
    private final CredentialService credentials;
    /**
     * Passed to app.toGitOptions along with the credential service and the askpass script folder
     * whenever saveSettings configures the Git backend.
     */
    private final Path askpass;
    /**
     * When true the library comes from SampleData, the library file is never saved, folder checks
     * in open are skipped, and open, create and clone from the menu only show an info toast.
     */
    private final boolean demo;
    /** Replaced as a whole when the settings are saved; everything reads it through appSettings(). */
    private AppSettings app;
    /**
     * Final and shared with the screens, so changes are copied into it rather than replacing it;
     * it is loaded from the store in the constructor and written back through
     * store.saveViewIfChanged.
     */
    private final ViewSettings view = new ViewSettings();

    private final AiService ai;
    private final CommitSummarizer summarizer;
    private final LabelService labels;
    private final ProjectLogos logos;
    private final Avatars avatars;
    /**
     * Reloaded by usersChanged, which the constructor calls once and saveSettings calls after
     * every save.
     */
    private UserBook users = UserBook.EMPTY;

    /**
     * Created during field initialisation, before the constructor has chosen the language, and
     * every item id it reports goes to action.
     */
    private final AppMenu menu = new AppMenu(this::action);
    /** The library in its saved order. */
    private final List<LibraryEntry> library = new ArrayList<>();
    /**
     * The library filter text; never null because setSearch turns null into an empty string.
     */
    private String search = "";
    /**
     * Id of the entry selected in the list layout, or null; it is cleared when that entry is
     * removed from the library.
     */
    private String libSel;
    /** The open repositories, in tab order. */
    private final List<RepoScreen> open = new ArrayList<>();
    /** The repository shown, or null while the library is. */
    private RepoScreen active;

    private final HBox tabs = new HBox(2);
    private final StackPane content = new StackPane();
    /**
     * Holds at most one dialog, because showDialog replaces the layer's children.
     */
    private final StackPane dialogLayer = new StackPane();
    /**
     * Modals stack here: showModal adds one overlay per call, and each overlay removes only
     * itself.
     */
    private final StackPane modalLayer = new StackPane();
    private final VBox toasts = new VBox(8);
    private final Label status = Ui.label("", 12, 400, "text-2");
    private final HBox statusRight = new HBox(10);
    /**
     * Starts hidden and unmanaged so it takes no room until aiBusy turns it on.
     */
    private final Node aiIndicator = Ui.spinner(14);
    /**
     * Null until bindTheme is called; applyTheme does nothing before then.
     */
    private Scene scene;
    /** Reads the system's appearance off the JavaFX thread while the theme follows it. */
    private final Timeline themePoll = new Timeline(new KeyFrame(Duration.seconds(5), e -> {
        // The flag is checked on every tick, so turning follow-system off stops the queries
        // without stopping the timeline.
        if (view.followSystem) {
            // The system query runs on a virtual thread so it cannot stall the JavaFX thread; only
            // when refresh reports a change are the theme and the screen redone, back on the
            // JavaFX thread.
            Thread.startVirtualThread(() -> {
                if (SystemTheme.refresh()) {
                    Platform.runLater(() -> {
                        applyTheme();
                        rebuild();
                    });
                }
            });
        }
    }));

    /**
     * Order matters: the view settings and branding are read before the accent is set, the
     * language is set before the menu is retranslated and any screen is built, and the services
     * exist before the library is shown.
     */
    public MainView(Stage stage, RepositoryService service, BackendManager backends, SettingsStore store,
                    AppSettings settings, LibraryStore libraryStore, CredentialService credentials, Path askpass,
                    boolean demo) {
        this.stage = stage;
        this.service = service;
        this.backends = backends;
        this.store = store;
        this.app = settings;
        this.libraryStore = libraryStore;
        this.credentials = credentials;
        this.askpass = askpass;
        this.demo = demo;
        store.loadView(view);
        // A managed branding file wins over the dialog's branding; a broken one is reported once the
        // window stands.
        List<String> problems = new ArrayList<>();
        // Problems are collected instead of shown at once because the toast column only joins the
        // view further down; they are replayed as notices at the end.
        view.managed = BrandingFile.loadManaged(AppDirs.configDir(), problems::add);
        I18n.use(settings.language);
        // The menu field was built before the language was chosen.
        menu.retranslate();
        Theme.setAccent(view.effectiveAccent());

        Path config = AppDirs.configDir();
        // The suppliers read the app field each time they are called, so a settings save that
        // replaces app reaches these services without rebuilding them.
        this.ai = new AiService(() -> app.toAiConfig(), this::apiKey,
                new PromptTemplates(config.resolve("prompts")));
        this.summarizer = new CommitSummarizer(ai, new SummaryCache(config.resolve("summaries")),
                () -> app.commitMessageLanguage);
        this.labels = new LabelService(() -> app, LabelService.defaultFile(), Clock.systemDefaultZone());
        // In demo mode no project logos are looked up.
        this.logos = demo ? ProjectLogos.NONE : ProjectLogos.of(service);
        this.avatars = new Avatars(config.resolve("avatars"), () -> app.githubPicturesEnabled,
                () -> app.gravatarEnabled, new ProfileSource(), this::openInBrowser);
        // Loads the user book before any screen exists; active is still null, so no refresh
        // happens here.
        usersChanged();

        getStyleClass().add("app");
        BorderPane frame = new BorderPane();
        tabs.getStyleClass().add("tab-strip");
        tabs.setAlignment(Pos.CENTER_LEFT);
        tabs.setPadding(new Insets(6, 10, 0, 10));
        frame.setTop(new VBox(menu.bar(), tabs));
        frame.setCenter(content);
        frame.setBottom(statusBar());
        // Without setPickOnBounds(false) the empty overlay panes would catch every mouse click
        // meant for the frame underneath.
        dialogLayer.setPickOnBounds(false);
        modalLayer.setPickOnBounds(false);
        toasts.setPickOnBounds(false);
        toasts.setAlignment(Pos.BOTTOM_CENTER);
        // Each toast is as wide as its text needs (up to its maximum), not the window's width.
        toasts.setFillWidth(false);
        // Lifts the toasts 44 pixels off the bottom edge of the window.
        toasts.setPadding(new Insets(0, 0, 44, 0));
        // Child order is z-order: the frame is at the bottom and the toasts on top, so a toast
        // stays visible over an open dialog or modal.
        getChildren().addAll(frame, dialogLayer, modalLayer, toasts);
        // The follow-system theme item is offered only where SystemTheme reports support.
        menu.setThemeAutoAvailable(SystemTheme.supported());
        // Another tool may have changed the repository while the window was in the background.
        stage.focusedProperty().addListener((o, was, now) -> {
            // The reload happens only when focus is gained, the setting is on, and a repository
            // with a controller is shown; the library is left alone.
            if (now && app.reloadOnFocus && active != null && active.ctl != null) {
                active.ctl.reloadIfChanged();
            }
        });
        themePoll.setCycleCount(Animation.INDEFINITE);
        // The poll runs for the window's whole life; shutdown is what stops it.
        themePoll.play();

        loadLibrary();
        showLibrary();
        // Branding problems appear as notices only now that the toast column is part of the view.
        problems.forEach(this::showNotice);
    }

    // ------------------------------------------------------------------ the window

    /** A notice that stays until it is closed, e.g. the warning that the Git backend fell back. */
    public void showNotice(String text) {
        // The "Close" label is what makes toast skip its timer; the callback is empty because the
        // button already dismisses the toast.
        toast(text, Tone.ERROR, "Close", () -> {});
    }

    /** Stops the background work of the open repositories and of the theme; the program ends. */
    public void shutdown() {
        themePoll.stop();
        // Each open screen is closed, while the open list and the active field are left as they
        // are.
        open.forEach(RepoScreen::close);
    }

    /** Applies the theme (and the accent) to the scene now and whenever it changes. */
    public void bindTheme(Scene scene) {
        // The scene is kept so that later calls to applyTheme can reach it.
        this.scene = scene;
        applyTheme();
    }

    private void applyTheme() {
        if (scene != null) {
            // Accent and theme are derived from the view settings on every call, so a changed
            // accent, theme or follow-system state is picked up.
            Theme.setAccent(view.effectiveAccent());
            Theme.apply(scene, theme());
        }
    }

    /** The view settings: look, pane sizes and the remembered window size. */
    public ViewSettings settings() {
        return view;
    }

    /** Shows the welcome page once, on the very first start. */
    public void showFirstStart() {
        if (app.firstStartDone) {
            return;
        }
        // The flag is set and saved before the page is shown, so the welcome page does not come
        // back even if this start is cut short.
        app.firstStartDone = true;
        saveApp();
        showWelcome();
    }

    private void showWelcome() {
        // Each button closes the welcome dialog before its action; actClone opens a modal on a
        // separate layer, so without the close the welcome page would stay behind it.
        VBox page = Form.page(
                new HBox(14, logo(44), Ui.label("Welcome to Stemma", 22, 600, "text")),
                Form.hint("Stemma shows the history of your Git repositories as a graph, lets you stage "
                        + "single lines, and helps with branches, merges, stashes and git-flow."),
                Form.heading("Start with a repository"),
                Form.hint("Clone one from an address, create a new one, or open a folder that already "
                        + "holds one. You can also drop a folder on the window."),
                new HBox(8,
                        Ui.button("Clone…", "primary", () -> { closeDialog(); actClone(); }),
                        Ui.button("Create…", "plain", () -> { closeDialog(); actCreate(); }),
                        Ui.button("Open…", "plain", () -> { closeDialog(); actOpen(); })),
                Form.heading("Make it yours"),
                Form.hint("Settings (Ctrl+,) hold the theme, the language, your name for commits, "
                        + "accounts for remotes and the AI helpers, which are off until you turn them on."),
                new HBox(8, Ui.button("Settings…", "plain", () -> { closeDialog(); action("settings"); })));
        showDialog(new DialogOverlay("Welcome", List.of(new DialogOverlay.Page("Welcome", page)),
                null, () -> true, null, this::closeDialog));
    }

    /** Keeps the window size for the next start; null when it is not known. */
    public void rememberWindowSize(WindowSizing.Size size) {
        if (size == null) {
            return;
        }
        // Stored in the shared view settings and written through saveView.
        view.windowWidth = size.width();
        view.windowHeight = size.height();
        saveView();
    }

    /** The application's mark: a branch glyph on an accent tile. */
    public static Node logo(double size) {
        // The glyph is 60% of the tile and the corner radius 22%: at size 44 that gives a 26.4
        // pixel glyph and a 9.68 pixel radius.
        StackPane tile = new StackPane(Icons.icon(
                "M6 3v12M3 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0M15 6a3 3 0 1 0 6 0a3 3 0 1 0-6 0M18 9c0 4-4 6-12 6",
                size * 0.6, 2.2, "on-acc"));
        // Minimum, preferred and maximum sizes are all pinned, so layouts can neither stretch nor
        // squeeze the tile.
        tile.setMinSize(size, size);
        tile.setPrefSize(size, size);
        tile.setMaxSize(size, size);
        tile.setStyle("-fx-background-color:-st-acc;-fx-background-radius:" + size * 0.22 + ";");
        return tile;
    }

    private Node statusBar() {
        aiIndicator.setVisible(false);
        aiIndicator.setManaged(false);
        statusRight.setAlignment(Pos.CENTER_RIGHT);
        // The spacer pushes the AI spinner and the right-hand items to the right edge, and the
        // status text is shortened with an ellipsis when space runs out.
        HBox bar = new HBox(10, Ui.ellipsis(status), Ui.spacer(), aiIndicator, statusRight);
        bar.getStyleClass().add("status-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(5, 14, 5, 14));
        bar.setStyle("-fx-border-color:-st-line transparent transparent transparent;");
        return bar;
    }

    private void updateStatusBar() {
        // With the library shown the text counts the library entries in singular or plural through
        // I18n.n; with a repository it is that screen's status line followed by its background
        // note.
        status.setText(active == null
                ? I18n.n(library.size(), "{0} repository", "{0} repositories", library.size())
                : active.statusLine() + active.background.note());
        // The library shows the link in its own footer.
        statusRight.getChildren().setAll(active != null && app.supportLinkEnabled
                ? List.of(SupportLogo.button(() -> openInBrowser(SupportLink.URL))) : List.of());
    }

    // ------------------------------------------------------------------ menu

    /** Runs the menu item with this id. */
    void action(String id) {
        // Application-wide ids are handled here; any other id goes to the shown repository and is
        // dropped while the library is shown.
        switch (id) {
            // The about dialog's welcome button closes the dialog and reopens the welcome page;
            // its support callback is null when the support link is turned off.
            case "about" -> showDialog(InfoDialog.create(service.backend().displayName(), library.size(),
                    this::closeDialog, () -> { closeDialog(); showWelcome(); },
                    app.supportLinkEnabled ? () -> openInBrowser(SupportLink.URL) : null,
                    () -> showInFileManager(AppDirs.logDir(), null),
                    InfoDialog.brandingBlock(view.effectiveBrand(), AppDirs.configDir())));
            // The dialog reports back through saveSettings, which replaces the app field with the
            // edited settings and copies the look into the shared view settings.
            case "settings" -> showDialog(SettingsDialog.create(app, view, backends.discovery(), stage, this,
                    this::saveSettings, this::closeDialog));
            case "quit" -> stage.close();
            case "new" -> actCreate();
            case "clone" -> actClone();
            case "open" -> actOpen();
            case "themelight", "themedark", "themeauto" -> {
                // Light or dark turns off following the system; auto leaves view.theme untouched.
                view.followSystem = id.equals("themeauto");
                if (!view.followSystem) {
                    view.theme = id.equals("themedark") ? Theme.DARK : Theme.LIGHT;
                }
                // The theme is applied, saved and the screen rebuilt so that nodes styled under
                // the old theme are redrawn.
                applyTheme();
                saveView();
                rebuild();
            }
            case "reload" -> {
                if (active != null) {
                    active.reload();
                } else {
                    // With the library shown, a reload rereads the saved paths and refills every
                    // card in the background.
                    loadLibrary();
                    showLibrary();
                }
            }
            case "faq" -> openInBrowser(AppLinks.FAQ);
            case "website" -> openInBrowser(AppLinks.WEBSITE);
            case "source" -> openInBrowser(AppLinks.REPOSITORY);
            default -> {
                // The repository actions belong to the repository shown.
                if (active != null) {
                    active.action(id);
                }
            }
        }
    }

    private void saveSettings(AppSettings edited, ViewSettings look) {
        // The backend choice is compared before app is replaced, because afterwards the old value
        // is gone.
        boolean backendChanged = !edited.backend.equals(app.backend);
        app = edited;
        // view is final and shared with the screens and the theme poll, so the edited look is
        // copied into it.
        view.copyLookFrom(look);
        saveApp();
        saveView();
        LogLevel.of(app.logLevel).apply();
        AiLog.setEnabled(app.aiLogEnabled);
        if (backendChanged) {
            // A changed backend is created, or a fallback is chosen, then configured and
            // installed; any fallback warning stays as a notice until closed.
            BackendManager.Choice choice = backends.createOrFallback(app.backend);
            choice.backend().configure(app.toGitOptions(credentials, askpass, AskpassScript.directory()));
            service.setBackend(choice.backend());
            choice.warning().ifPresent(this::showNotice);
        } else {
            // An unchanged backend is configured again, so changed Git options take effect without
            // a new backend.
            service.backend().configure(app.toGitOptions(credentials, askpass, AskpassScript.directory()));
        }
        // The language comes first, then the menu, theme, user book and screen, so the rebuild
        // renders with the new language and theme.
        I18n.use(app.language);
        menu.retranslate();
        applyTheme();
        usersChanged();
        rebuild();
        toast("Settings saved", Tone.OK);
    }

    private void saveApp() {
        try {
            // If the save fails, the new values stay in memory and the failure is logged and shown
            // as an error toast.
            store.saveApp(app);
        } catch (IOException e) {
            LOG.warn("Cannot save the settings: {}", e.getMessage());
            toast(I18n.t("Cannot save the settings: {0}", e.getMessage()), Tone.ERROR);
        }
    }

    private void saveView() {
        try {
            // Unlike saveApp, a failure here is only logged, with no toast.
            store.saveViewIfChanged(view);
        } catch (IOException e) {
            LOG.warn("Cannot save the view settings: {}", e.getMessage());
        }
    }

    /** Builds the visible screen again, e.g. after the language or the theme changed. */
    private void rebuild() {
        // The library view is built anew; a repository screen is refreshed in place and the tab
        // strip redrawn.
        if (active == null) {
            showLibrary();
        } else {
            active.refresh();
            renderTabs();
        }
    }

    /** The key of an account's secret for the AI service. */
    private java.util.Optional<String> apiKey(String accountId, String endpoint) throws AiException {
        // A locked store makes the AI call fail with a message pointing to Settings instead of
        // prompting here; otherwise the matching account's secret is returned, or empty when there
        // is none.
        if (credentials.needsUnlock()) {
            throw new AiException("The credential store is locked: unlock it in Settings → Accounts", false);
        }
        return credentials.find(accountId, endpoint).map(CredentialLookup.Credential::secret);
    }

    // ------------------------------------------------------------------ library

    private void loadLibrary() {
        library.clear();
        if (demo) {
            // Demo entries come straight from SampleData; no paths are read and nothing is
            // summarised.
            library.addAll(SampleData.LIBRARY);
            return;
        }
        // Each saved path first gets a placeholder card, so the library appears at once in its
        // saved order; summarize replaces the card later.
        for (Path path : libraryStore.load()) {
            LibraryEntry placeholder = placeholder(path);
            library.add(placeholder);
            summarize(path);
        }
    }

    private static LibraryEntry placeholder(Path path) {
        // Absolute and normalised, so the id matches the one open computes for the same folder.
        Path p = path.toAbsolutePath().normalize();
        // A root path has no file name, so the whole path serves as the card's name.
        String name = p.getFileName() == null ? p.toString() : p.getFileName().toString();
        // The placeholder shows an ellipsis as its detail and zeros as its counts until the
        // repository has been read.
        return new LibraryEntry(SnapshotMapper.idFor(p), name, p.toString(), "…", 0, 0, 0, "", "", "none", true);
    }

    /** Fills a card from the repository in the background. */
    private void summarize(Path path) {
        // The result is applied on the JavaFX thread; on failure the placeholder stays and the
        // problem is only logged at info level.
        service.summaryAsync(path).whenComplete((snapshot, failure) -> Platform.runLater(() -> {
            if (failure != null) {
                LOG.info("Cannot read {} for the library: {}", path, failure.getMessage());
                return;
            }
            // The mapped entry replaces the card with the same id; if the ids differ, no card
            // changes.
            libraryEntryChanged(SnapshotMapper.entry(snapshot));
        }));
    }

    List<LibraryEntry> library() {
        return library;
    }

    String search() {
        return search;
    }

    void setSearch(String text) {
        search = text == null ? "" : text;
    }

    int openCount() {
        return open.size();
    }

    boolean isOpen(String id) {
        return open.stream().anyMatch(r -> r.id().equals(id));
    }

    /** The entry selected in the list layout, or null. */
    LibraryEntry selected() {
        // Returns null when nothing is selected or the selected entry is no longer in the library.
        return library.stream().filter(e -> e.id().equals(libSel)).findFirst().orElse(null);
    }

    String libSel() {
        return libSel;
    }

    void selectLibrary(String id) {
        libSel = id;
        // Every selection rebuilds the whole library view.
        showLibrary();
    }

    void removeFromLibrary(String id) {
        // A tab of the removed repository stays open; only the library list and the saved file
        // change.
        library.removeIf(e -> e.id().equals(id));
        if (id.equals(libSel)) {
            libSel = null;
        }
        saveLibrary();
        showLibrary();
    }

    private void saveLibrary() {
        if (demo) {
            return;
        }
        try {
            // Only entries marked real are written, as paths in library order; on failure the
            // in-memory list is kept and an error toast is shown.
            libraryStore.save(library.stream().filter(LibraryEntry::real).map(e -> Path.of(e.path())).toList());
        } catch (IOException e) {
            toast(I18n.t("Cannot save the library: {0}", e.getMessage()), Tone.ERROR);
        }
    }

    private void showLibrary() {
        active = null;
        // A new LibraryView is built on every call, so selection, search and card updates all
        // redraw the library.
        content.getChildren().setAll(new LibraryView(this));
        // menu.update gets false here and true in show, depending on whether a repository is
        // shown.
        menu.update(false);
        renderTabs();
        updateStatusBar();
    }

    /** Folders dropped on the library: each is opened, offered as a new repository, or refused. */
    void dropFolders(List<File> files) {
        // Each file is judged on its own, so one drop can open some folders, ask about others and
        // refuse the rest; the questions stack as separate modals.
        for (File file : files) {
            FolderDrop.Decision d = FolderDrop.classify(file.toPath(), home());
            switch (d.kind()) {
                case REPOSITORY -> {
                    // A non-empty message from the classifier is shown as info before the folder
                    // opens.
                    if (!d.message().isEmpty()) {
                        toast(d.message(), Tone.INFO);
                    }
                    open(d.path());
                }
                // A blank branch field falls back to NewRepository.DEFAULT_BRANCH, otherwise the
                // text is stripped; the init job goes through created, which opens the result or
                // reports the failure.
                case NEW_REPOSITORY -> showModal(new ModalSpec("Start a repository here?",
                        I18n.t("{0} is not a Git repository yet. Run git init in it?", d.path()),
                        List.of(ModalSpec.Field.withValue("b", "Default branch", NewRepository.DEFAULT_BRANCH)),
                        "Create repository", false,
                        values -> created(service.initAsync(d.path(),
                                values.get("b").isBlank() ? NewRepository.DEFAULT_BRANCH : values.get("b").strip()),
                                "Cannot create the repository")));
                case REFUSED -> toast(d.message(), Tone.ERROR);
            }
        }
    }

    void actOpen() {
        if (demo) {
            toast("Demo mode: repositories are not opened from disk.", Tone.INFO);
            return;
        }
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.t("Open a repository"));
        // The chooser starts in the project folder only if that folder exists; a cancelled chooser
        // returns null and nothing happens.
        File start = projectDir().toFile();
        if (start.isDirectory()) {
            chooser.setInitialDirectory(start);
        }
        File chosen = chooser.showDialog(stage);
        if (chosen != null) {
            open(chosen.toPath());
        }
    }

    void actCreate() {
        if (demo) {
            toast("Demo mode: repositories are not created on disk.", Tone.INFO);
            return;
        }
        // The dialog supplies the target folder, the branch and the git-flow choice for the init,
        // and created opens the result.
        CreateRepositoryDialog dialog = CreateRepositoryDialog.create(projectDir().toString(), stage,
                request -> created(service.initAsync(request.target(), request.branch(), request.gitFlow()),
                        "Cannot create the repository"),
                this::closeDialog);
        showDialog(dialog);
        dialog.requestFocus();
    }

    void actClone() {
        if (demo) {
            toast("Demo mode: repositories are not cloned.", Tone.INFO);
            return;
        }
        // The folder field defaults to the project folder; the address is required, and both
        // values are stripped before use.
        showModal(new ModalSpec("Clone a repository",
                "The address of the remote repository (HTTPS, SSH or a folder) and the folder to clone into.",
                List.of(ModalSpec.Field.of("url", "Address", "https://host/owner/project.git", true),
                        ModalSpec.Field.withValue("dir", "Folder", projectDir().toString())),
                "Clone", false, values -> {
                    String url = values.get("url").strip();
                    // The folder text is expanded against the home directory before the clone's
                    // own folder name is appended.
                    Path target = NewRepository.expandHome(values.get("dir").strip(),
                            home());
                    // The folder named above gets the repository's own folder inside it, as git clone does.
                    Path dir = target.resolve(cloneName(url));
                    // The clone starts only once the credential store is usable, since an account
                    // for the remote may need its secret; the progress toast appears just before
                    // the job starts.
                    withCredentials(() -> {
                        toast(I18n.t("Cloning {0} …", url), Tone.INFO);
                        created(service.cloneAsync(url, dir), "Cannot clone");
                    });
                }));
    }

    /** The folder name git gives a clone of {@code url}: its last part without {@code .git}. */
    static String cloneName(String url) {
        String s = url.replaceAll("[/\\\\]+$", "");
        s = s.substring(Math.max(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')), s.lastIndexOf(':')) + 1);
        if (s.endsWith(".git")) {
            s = s.substring(0, s.length() - 4);
        }
        return s.isBlank() ? "repository" : s;
    }

    /** Opens the repository a finished init or clone produced. */
    private void created(CompletableFuture<RepositorySnapshot> job, String problem) {
        // The callback runs on the JavaFX thread because it opens a tab or shows a toast.
        job.whenComplete((snapshot, failure) -> Platform.runLater(() -> {
            if (failure != null) {
                // A failure may arrive wrapped in a CompletionException, so its cause is unwrapped
                // when present to get a readable message.
                Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
                LOG.warn("{}: {}", problem, cause.getMessage());
                // The problem text is translated and the cause's message appended.
                toast(I18n.t(problem) + ": " + cause.getMessage(), Tone.ERROR);
                return;
            }
            // On success the snapshot's work tree is opened, which also adds it to the library.
            open(snapshot.workTree());
        }));
    }

    private Path projectDir() {
        // A blank project-folder setting means the home directory.
        return app.projectDir.isBlank() ? home() : NewRepository.expandHome(app.projectDir, home());
    }

    private static Path home() {
        // Falls back to the current directory when user.home is not set.
        return Path.of(System.getProperty("user.home", "."));
    }

    // ------------------------------------------------------------------ repositories

    /** Opens the repository at {@code path}: added to the library and shown in its tab. */
    public void open(Path path) {
        // Absolute and normalised, so the same folder always maps to the same id.
        Path dir = path.toAbsolutePath().normalize();
        if (!demo) {
            // The backend also accepts a folder inside a working tree and a bare repository; the library
            // keeps the working tree itself (its card is filled under that id), and a bare one has none.
            FolderDrop.Decision d = FolderDrop.classify(dir, home());
            // The folder opens only when the classifier calls it a repository and the backend
            // agrees; a refused folder shows the classifier's message, and anything else a generic
            // not-a-repository error.
            if (d.kind() != FolderDrop.Kind.REPOSITORY || !service.backend().isRepository(d.path())) {
                toast(d.kind() == FolderDrop.Kind.REFUSED ? d.message()
                        : I18n.t("{0} is not a Git repository.", dir), Tone.ERROR);
                return;
            }
            // The classified path replaces the chosen one, so the library keeps the working tree
            // rather than a folder inside it.
            dir = d.path();
        }
        String id = SnapshotMapper.idFor(dir);
        // A card is added only when no entry has this id, so opening a folder twice keeps one
        // card; the library is saved right away.
        if (library.stream().noneMatch(e -> e.id().equals(id))) {
            library.add(placeholder(dir));
            saveLibrary();
        }
        openRepo(id);
    }

    /** Shows the repository of this library entry, opening a tab when it has none yet. */
    void openRepo(String id) {
        // An open tab is reused, so each library entry has at most one screen; an id missing from
        // the library does nothing.
        RepoScreen screen = open.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
        if (screen == null) {
            LibraryEntry entry = library.stream().filter(e -> e.id().equals(id)).findFirst().orElse(null);
            if (entry == null) {
                return;
            }
            // The screen is built from the library entry, which may still be a placeholder.
            screen = new RepoScreen(this, entry, demo);
            open.add(screen);
        }
        show(screen);
    }

    private void show(RepoScreen screen) {
        active = screen;
        // The screen replaces whatever the content area showed; open screens that are not shown
        // stay in the open list, off the scene.
        content.getChildren().setAll(screen);
        menu.update(true);
        renderTabs();
        updateStatusBar();
    }

    private void close(RepoScreen screen) {
        screen.close();
        // The index is taken before removal so the left neighbour can be shown: closing the active
        // tab at index 2 of three shows index 1, and closing index 0 shows the new first tab.
        int i = open.indexOf(screen);
        open.remove(screen);
        if (active == screen) {
            if (open.isEmpty()) {
                showLibrary();
            } else {
                show(open.get(Math.max(0, i - 1)));
            }
        } else {
            // Closing a background tab keeps the shown screen and only redraws the strip.
            renderTabs();
        }
    }

    private void renderTabs() {
        tabs.getChildren().clear();
        // The library tab always comes first and has no close button; its icon uses the accent
        // colour while the library is shown.
        tabs.getChildren().add(tab(Icons.icon("M3 10l9-7 9 7v10H3z", 13, 2.2, active == null ? "acc" : "muted"),
                "Repositories", active == null, this::showLibrary, null));
        for (RepoScreen r : open) {
            // Repository tabs follow in open order, each with its own select and close action.
            tabs.getChildren().add(tab(null, r.title(), r == active, () -> show(r), () -> close(r)));
        }
    }

    /**
     * A null icon or close action leaves that part out; a click anywhere on the tab selects it.
     */
    private Node tab(Node icon, String text, boolean on, Runnable select, Runnable close) {
        Label name = Ui.label(text, 12.5, on ? 600 : 400, on ? "text" : "text-2");
        HBox tab = new HBox(6, name);
        if (icon != null) {
            tab.getChildren().add(0, icon);
        }
        if (close != null) {
            Button x = new Button();
            x.setGraphic(Icons.icon("M6 6l12 12M18 6L6 18", 10, 2.4, "muted"));
            x.getStyleClass().add("tab-close");
            // The close button is left out of keyboard focus traversal.
            x.setFocusTraversable(false);
            x.setOnAction(e -> close.run());
            tab.getChildren().add(x);
        }
        tab.setAlignment(Pos.CENTER_LEFT);
        tab.setPadding(new Insets(6, 10, 6, 12));
        tab.getStyleClass().addAll("tab", on ? "tab-active" : "tab-idle");
        tab.setOnMouseClicked(e -> select.run());
        return tab;
    }

    // ------------------------------------------------------------------ Host

    @Override
    public AppSettings appSettings() {
        return app;
    }

    @Override
    public AiService ai() {
        return ai;
    }

    @Override
    public CommitSummarizer summarizer() {
        return summarizer;
    }

    @Override
    public LabelService labels() {
        return labels;
    }

    @Override
    public CredentialService credentials() {
        return credentials;
    }

    @Override
    public void withCredentials(Runnable action) {
        // The action runs at once when the store needs no unlocking; otherwise it runs only after
        // a successful unlock in the password modal.
        if (!credentials.needsUnlock()) {
            action.run();
            return;
        }
        showModal(new ModalSpec("Unlock the credential store",
                "An account for this remote keeps its secret in the credential store. Enter your master password.",
                List.of(ModalSpec.Field.password("pw", "Master password", true)), "Unlock", false, values -> {
                    try {
                        credentials.vault().unlock(values.get("pw").toCharArray());
                        action.run();
                    } catch (SecretVault.WrongPasswordException e) {
                        // A wrong password shows an error and asks again, so the waiting action is
                        // not lost.
                        toast("Wrong master password", Tone.ERROR);
                        // Asked again, so the waiting action (e.g. a clone) is not lost.
                        withCredentials(action);
                    } catch (IOException e) {
                        // A read error shows a toast and drops the waiting action.
                        toast(I18n.t("Cannot read the credential file: {0}", e.getMessage()), Tone.ERROR);
                    }
                }));
    }

    @Override
    public UserBook users() {
        return users;
    }

    @Override
    public void usersChanged() {
        // With the users feature off the book is empty; a shown repository is refreshed so it uses
        // the new book.
        users = app.usersEnabled ? UserBook.load(UsersPage.file(app)) : UserBook.EMPTY;
        if (active != null) {
            active.refresh();
        }
    }


    @Override
    public Avatars avatars() {
        return avatars;
    }

    @Override
    public ProjectLogos logos() {
        return logos;
    }

    @Override
    public void aiBusy(boolean on) {
        // Visibility and layout management change together, so a hidden spinner takes no space in
        // the status bar.
        aiIndicator.setVisible(on);
        aiIndicator.setManaged(on);
    }

    @Override
    public Theme theme() {
        return view.effectiveTheme();
    }

    @Override
    public void toast(String text, Tone tone) {
        toast(text, tone, null, null);
    }

    @Override
    public void toast(String text, Tone tone, String action, Runnable onAction) {
        // The text colour comes from the tone's token; long text wraps within the 560 pixel
        // maximum width.
        Label message = Ui.label(text, 12.5, 500, tone.token);
        message.setWrapText(true);
        HBox box = new HBox(12, message);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("toast");
        box.setPadding(new Insets(10, 14, 10, 14));
        box.setMaxWidth(560);
        // The height is pinned to the preferred height, so the column does not stretch a toast
        // vertically.
        box.setMaxHeight(Region.USE_PREF_SIZE);
        // Removing a toast that is already gone changes nothing, so the timer and the button can
        // both call dismiss.
        Runnable dismiss = () -> toasts.getChildren().remove(box);
        if (action != null) {
            box.getChildren().add(Ui.button(action, "plain", () -> {
                dismiss.run();
                onAction.run();
            }));
        }
        toasts.getChildren().add(box);
        // Errors and toasts with an action stay longer; a notice ("Close") stays until closed.
        if (!"Close".equals(action)) {
            // Info and OK toasts last 4 seconds; errors and toasts with an action button last 10.
            PauseTransition wait = new PauseTransition(Duration.seconds(action != null || tone == Tone.ERROR ? 10 : 4));
            wait.setOnFinished(e -> dismiss.run());
            wait.play();
        }
        LOG.debug("Toast ({}): {}", tone, text);
    }

    @Override
    public void showModal(ModalSpec spec) {
        // The one-element array lets the close callback refer to the overlay it is handed to; each
        // overlay removes only itself, so stacked modals close independently.
        ModalOverlay[] overlay = new ModalOverlay[1];
        overlay[0] = new ModalOverlay(spec, () -> modalLayer.getChildren().remove(overlay[0]));
        modalLayer.getChildren().add(overlay[0]);
        overlay[0].focusFirst();
    }

    @Override
    public void showDialog(Region content) {
        // Any dialog already shown is replaced.
        dialogLayer.getChildren().setAll(content);
        // The dialogs close on Escape through a key handler of their own, which needs the focus.
        content.requestFocus();
    }

    @Override
    public void closeDialog() {
        // Only the dialog layer is cleared; open modals and toasts stay.
        dialogLayer.getChildren().clear();
    }

    @Override
    public void statusChanged() {
        // Screens call this when their status line or tab title may have changed.
        updateStatusBar();
        renderTabs();
    }

    @Override
    public void viewSettingsChanged() {
        // Screens call this after changing the shared view settings, which saveView writes only
        // when they differ from the saved ones.
        saveView();
    }

    @Override
    public void libraryEntryChanged(LibraryEntry entry) {
        // The first entry with the same id is replaced in place, keeping the library order; an
        // unknown id changes nothing. The library is redrawn only while it is shown, and open tabs
        // are left alone.
        for (int i = 0; i < library.size(); i++) {
            if (library.get(i).id().equals(entry.id())) {
                library.set(i, entry);
                break;
            }
        }
        if (active == null) {
            showLibrary();
        }
    }

    @Override
    public RepositoryService service() {
        return service;
    }

    /** The repository shown, or null while the library is. */
    RepoScreen shownRepo() {
        return active;
    }

    /** The window that owns the file choosers. */
    Stage stage() {
        return stage;
    }
}
