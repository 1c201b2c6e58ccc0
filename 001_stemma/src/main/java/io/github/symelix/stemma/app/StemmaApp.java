package io.github.symelix.stemma.app;

import io.github.symelix.stemma.app.ai.AiLog;
import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.LibraryStore;
import io.github.symelix.stemma.app.config.LogLevel;
import io.github.symelix.stemma.app.config.SettingsStore;
import io.github.symelix.stemma.app.config.WindowMemory;
import io.github.symelix.stemma.app.credential.AskpassScript;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.credential.SecretVault;
import io.github.symelix.stemma.app.git.BackendManager;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.io.OpenedFiles;
import io.github.symelix.stemma.app.ui.MainView;
import io.github.symelix.stemma.app.ui.WindowSizing;
import io.github.symelix.stemma.git.cli.GitDiscovery;

import java.nio.file.Path;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** JavaFX entry point; wires the backends, credentials and settings into the main window. */
public final class StemmaApp extends Application {

    public static final String NAME = "Stemma";
    private static final Logger LOG = LoggerFactory.getLogger(StemmaApp.class);

    private RepositoryService service;
    private MainView mainView;
    private WindowMemory memory;

    /**
     * Builds the main window. Called on the JavaFX application thread by the JavaFX launcher.
     */
    @Override
    public void start(Stage stage) {
        SettingsStore settingsStore = new SettingsStore(SettingsStore.defaultFile());
        AppSettings settings = settingsStore.loadApp();
        // The configured level is applied before the startup messages below, so they follow it.
        LogLevel.of(settings.logLevel).apply();
        AiLog.setEnabled(settings.aiLogEnabled);
        // Temporary files of opened files left over from an earlier run are removed.
        OpenedFiles.deleteAll(OpenedFiles.root());

        // Discover the Git backends and use the configured one, or a fallback.
        BackendManager backends = new BackendManager(new GitDiscovery());
        // The Choice always carries a backend. Its optional warning is both logged and shown in
        // the window below.
        BackendManager.Choice choice = backends.createOrFallback(settings.backend);

        // Secrets live in a vault used by the credential service.
        SecretVault vault = new SecretVault(CredentialService.defaultVaultFile());
        CredentialService credentials = new CredentialService(CredentialService.defaultFile(), vault);
        // Installs the askpass helper used by the Git backend.
        Path askpass = AskpassScript.install(AskpassScript.directory());
        // The backend is configured before RepositoryService wraps it.
        choice.backend().configure(settings.toGitOptions(credentials, askpass, AskpassScript.directory()));
        this.service = new RepositoryService(choice.backend());

        LOG.info("{} {} starting: Java {} ({}), JavaFX {}, {} {} ({})",
                NAME, "0.1.0-SNAPSHOT",
                System.getProperty("java.version"), System.getProperty("java.vendor"),
                System.getProperty("javafx.runtime.version", "?"),
                System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
        LOG.info("Configuration folder: {} · log folder: {} · Git backend: {}",
                AppDirs.configDir(), AppDirs.logDir(), choice.backend().displayName());
        choice.warning().ifPresent(LOG::warn);

        // Demo mode on request, by system property or environment variable.
        boolean demo = Boolean.getBoolean("stemma.demo") || "1".equals(System.getenv("STEMMA_DEMO"));
        MainView view = new MainView(stage, service, backends, settingsStore, settings,
                new LibraryStore(LibraryStore.defaultFile()), credentials, askpass, demo);
        choice.warning().ifPresent(view::showNotice);
        // 1280x800 is only the scene's initial size. The stage size set further down replaces it.
        Scene scene = new Scene(view, 1280, 800);
        view.bindTheme(scene);

        // Size, minimum and placement are derived from the saved size and the screen.
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        WindowSizing.Area area = new WindowSizing.Area(
                screen.getMinX(), screen.getMinY(), screen.getWidth(), screen.getHeight());
        WindowSizing.Size min = WindowSizing.minimum(
                new WindowSizing.Size(800.0, 560.0), area);
        // A saved size is used only when both dimensions are positive. A zero or negative value,
        // such as from fresh settings, gives null, and initial() decides the size alone.
        WindowSizing.Size saved = view.settings().windowWidth > 0 && view.settings().windowHeight > 0
                ? new WindowSizing.Size(view.settings().windowWidth, view.settings().windowHeight) : null;
        WindowSizing.Size size = WindowSizing.initial(saved, area, min);
        // corner holds the x and y of the top-left corner.
        double[] corner = WindowSizing.centered(size, area);

        // Icon resource next to this class.
        stage.getIcons().add(new Image(StemmaApp.class.getResourceAsStream("stemma-icon.png")));
        stage.setTitle(NAME);
        stage.setMinWidth(min.width());
        stage.setMinHeight(min.height());
        stage.setScene(scene);
        stage.setWidth(size.width());
        stage.setHeight(size.height());
        stage.setX(corner[0]);
        stage.setY(corner[1]);

        this.mainView = view;
        // The State reads the live stage values each time it is asked. System::nanoTime gives a
        // monotonic clock, which wall-clock changes do not affect.
        this.memory = new WindowMemory(new WindowMemory.State() {
            @Override public double width() { return stage.getWidth(); }
            @Override public double height() { return stage.getHeight(); }
            @Override public boolean maximized() { return stage.isMaximized(); }
            @Override public boolean minimized() { return stage.isIconified(); }
            @Override public boolean fullScreen() { return stage.isFullScreen(); }
        }, System::nanoTime);
        stage.widthProperty().addListener((o, a, b) -> memory.sizeChanged());
        stage.heightProperty().addListener((o, a, b) -> memory.sizeChanged());
        stage.maximizedProperty().addListener((o, a, b) -> memory.stateChanged());
        stage.iconifiedProperty().addListener((o, a, b) -> memory.stateChanged());
        stage.fullScreenProperty().addListener((o, a, b) -> memory.stateChanged());
        // This records the size while the stage still reports it. stop() calls rememberWindow()
        // again.
        stage.setOnHiding(e -> rememberWindow());

        stage.show();
        // The listeners were added after the size was set, so they never saw it. This call records
        // the initial size explicitly.
        memory.sizeChanged();
        view.showFirstStart();

        // Opens the first path given on the command line.
        List<String> args = getParameters().getUnnamed();
        // Only the first unnamed argument is opened; any further ones are ignored.
        if (!args.isEmpty()) {
            view.open(Path.of(args.get(0)));
        }
    }

    /** Hands the last size recorded by the window memory to the main view. */
    private void rememberWindow() {
        // Both fields are null when start() failed before assigning them, and stop() still calls
        // this.
        if (mainView != null && memory != null) {
            mainView.rememberWindowSize(memory.last());
        }
    }

    @Override
    public void stop() {
        rememberWindow();
        if (mainView != null) {
            mainView.shutdown();
        }
        LOG.info("{} stopped", NAME);
        // Removes the temporary files of opened files.
        OpenedFiles.deleteAll(OpenedFiles.root());
        // This is null when start() failed before the backend was wrapped.
        if (service != null) {
            service.close();
        }
    }
}
