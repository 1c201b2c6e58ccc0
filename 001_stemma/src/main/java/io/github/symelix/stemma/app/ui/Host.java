package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.ai.AiService;
import io.github.symelix.stemma.app.ai.CommitSummarizer;
import io.github.symelix.stemma.app.avatar.Avatars;
import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.io.FileManager;
import io.github.symelix.stemma.app.io.FileOpener;
import io.github.symelix.stemma.app.io.TerminalLauncher;
import io.github.symelix.stemma.app.io.WebBrowser;
import io.github.symelix.stemma.app.label.LabelService;
import io.github.symelix.stemma.app.model.LibraryEntry;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.layout.Region;

/**
 * Everything a screen can get from the running application, and the little it
 * reports back.
 */
public interface Host {

    ViewSettings settings();

    AppSettings appSettings();

    AiService ai();

    CommitSummarizer summarizer();

    LabelService labels();

    CredentialService credentials();

    /** Run {@code action} once {@link #credentials()} is ready. */
    void withCredentials(Runnable action);

    /**
     * Reveal {@code relPath} (repository-relative) in the system file manager.
     * The command runs off the JavaFX thread; a failure surfaces as an error toast.
     */
    default void showInFileManager(Path repo, String relPath) {
        // Settings are read on the caller's thread before the hand-off, so the command in effect
        // at call time is the one that runs.
        String command = appSettings().fileManagerCommand;
        Thread.startVirtualThread(() -> {
            FileManager.Result result = FileManager.show(repo, relPath, command);
            if (!result.ok()) {
                // The toast touches the UI, so it is posted back to the JavaFX thread rather than
                // shown from the virtual thread.
                Platform.runLater(() -> toast(result.message(), Tone.ERROR));
            }
        });
    }

    /** The known users; none by default. */
    default UserBook users() {
        // With this default every lookup finds no user.
        return UserBook.EMPTY;
    }

    /** Called when the users change; does nothing by default. */
    default void usersChanged() {
    }

    /**
     * Run a configured external tool. The process is started on a virtual thread
     * and, if it cannot be started or does not succeed, a toast names both the
     * tool and where to configure it.
     */
    default void runTool(String name, List<String> command, Path workDir) {
        // The process runs on a virtual thread so a slow or hanging tool never blocks the JavaFX
        // thread.
        Thread.startVirtualThread(() -> {
            String problem = null;
            try {
                if (!TerminalLauncher.processStarter().start(command, workDir)) {
                    problem = "\u2018" + command.get(0) + "\u2019 did not succeed";
                }
            } catch (IOException e) {
                // An IOException means the process could not be started at all, as opposed to
                // starting and not succeeding.
                problem = "Could not start " + command.get(0) + " (" + e.getMessage() + ")";
            }
            if (problem != null) {
                String message = name + ": " + problem
                        + ". Check Settings \u2192 Integration \u2192 Tools.";
                // Only failures are reported; a successful run shows nothing.
                Platform.runLater(() -> toast(message, Tone.ERROR));
            }
        });
    }

    /**
     * Open a file with the viewer it belongs to. The launch runs off the JavaFX
     * thread, and a failure surfaces as an error toast.
     */
    default void openFile(Path file) {
        Thread.startVirtualThread(() -> {
            FileManager.Result result = FileOpener.open(file);
            if (!result.ok()) {
                Platform.runLater(() -> toast(result.message(), Tone.ERROR));
            }
        });
    }

    /** Show or hide the AI activity indicator. Optional. */
    default void aiBusy(boolean on) {
    }

    /** The project logos; {@link ProjectLogos#NONE} by default. */
    default ProjectLogos logos() {
        return ProjectLogos.NONE;
    }

    /** Resolver for contributor avatars; {@link Avatars#NONE} by default. */
    default Avatars avatars() {
        return Avatars.NONE;
    }

    /** Open a terminal in {@code dir}. Failures are reported via a toast. */
    default void openInTerminal(Path dir) {
        // Both values are read here on the caller's thread and passed into the launch as they were
        // at call time.
        String choice = appSettings().terminalProgram;
        String command = appSettings().terminalCommand;
        Thread.startVirtualThread(() -> {
            TerminalLauncher.Result result = TerminalLauncher.open(dir, choice, command);
            if (!result.ok()) {
                Platform.runLater(() -> toast(result.message(), Tone.ERROR));
            }
        });
    }

    /**
     * Open {@code url} in the default browser, off the JavaFX thread. Failures
     * are reported via a toast.
     */
    default void openInBrowser(String url) {
        Thread.startVirtualThread(() -> {
            // WebBrowser reports through the same result type as FileManager, so failures are
            // handled the same way.
            FileManager.Result result = WebBrowser.open(url);
            if (!result.ok()) {
                Platform.runLater(() -> toast(result.message(), Tone.ERROR));
            }
        });
    }

    /** The colour theme in effect. */
    Theme theme();

    /** Show a short message. */
    void toast(String text, Tone tone);

    /** Show a short message with an action button; optional. */
    default void toast(String text, Tone tone, String action, Runnable onAction) {
        // This default drops the action and its callback, so only the text appears and onAction
        // never runs.
        toast(text, tone);
    }

    /** Open a modal dialog. */
    void showModal(ModalSpec spec);

    /** Show arbitrary content as a dialog. */
    void showDialog(Region content);

    /** Close whatever dialog {@link #showDialog} put up. */
    void closeDialog();

    /** Report that the repository status changed. */
    void statusChanged();

    /** Report that the view settings changed. */
    void viewSettingsChanged();

    /** Report that a library entry changed. */
    void libraryEntryChanged(LibraryEntry entry);

    /** The repository service. */
    RepositoryService service();
}
