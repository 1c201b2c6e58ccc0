/*
 * Builds a settings page that reads the tail of a chosen log file off the FX thread and shows it
 * filtered by level and search text. Inside create, widgets share state through single-element
 * arrays captured by lambdas: the loaded text, the size and modification time last read, and the
 * last filtered view. Picking a kind refills the file list, and a new file selection triggers
 * load. A reader thread posts its result back through Platform.runLater, which stores it and runs
 * show to filter the text and update the line count. While Follow is checked and the page is in a
 * scene, a Timeline checks the file every FOLLOW_SECONDS and reloads it when it has changed; copy
 * and save work on the last filtered view.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.config.LogLevel;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.LogFiles;
import io.github.symelix.stemma.app.ui.dialog.InfoDialog;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.Duration;
import javafx.util.StringConverter;

/// The settings page that shows the log files of the log folder.
///
/// - the log itself, selectable, copyable, scrollable, scrolled to the
///   newest lines;
/// - a picker for the kind of log and a picker that lists its files with
///   their sizes;
/// - “follow” that reloads the file when it changes;
/// - the level filter as a drop-down;
/// - the search box that filters what is shown;
/// - copy and save.
///
/// The active log level is shown as a line above the log; it is changed in
/// Settings → General.
public final class LogsPage {

    /// How often a followed file is looked at.
    static final double FOLLOW_SECONDS = 2;

    /**
     * Only the static create and saveCopy are used; no instance is ever made.
     */
    private LogsPage() {}

    /// @param logDir   the application's log folder
    /// @param openLogFolder reveals the folder in the system file manager
    public static VBox create(Path logDir, Runnable openLogFolder) {
        // --- Search -------------------------------------------------------

        TextField search = Ui.input("Search the log (shows the lines that contain the text)", "");
        search.getStyleClass().add("st-mono");
        search.setPrefHeight(32);
        HBox.setHgrow(search, Priority.ALWAYS);
        Label count = Ui.label("", 11.5, 400, "muted");
        // Keeps the count from shrinking below its text when the growing search field takes the
        // free width.
        count.setMinWidth(Region.USE_PREF_SIZE);
        HBox top = new HBox(10, search, count);
        top.setAlignment(Pos.CENTER_LEFT);

        // --- File picker --------------------------------------------------

        ComboBox<LogFiles.Kind> kind = new ComboBox<>();
        kind.getStyleClass().add("st-combo");
        kind.getItems().setAll(LogFiles.Kind.values());
        kind.setValue(LogFiles.Kind.APPLICATION);
        kind.setConverter(new StringConverter<>() {
            @Override
            public String toString(LogFiles.Kind k) {
                // A null kind is rendered as an empty string; fromString is only consulted by an
                // editable combo box, which these are not by default.
                return k == null ? "" : k.label;
            }

            @Override
            public LogFiles.Kind fromString(String s) {
                return null;
            }
        });

        ComboBox<Path> files = new ComboBox<>();
        files.getStyleClass().add("st-combo");
        files.setMaxWidth(Double.MAX_VALUE);
        // Each file is shown with its name and size.
        files.setConverter(new StringConverter<>() {
            @Override
            public String toString(Path p) {
                if (p == null) {
                    return "";
                }
                try {
                    // Shows the name with the size formatted by LogFiles.size; if the size cannot
                    // be read, for example because the file was just removed, only the name is
                    // shown.
                    return p.getFileName() + "  (" + LogFiles.size(Files.size(p)) + ")";
                } catch (IOException e) {
                    return p.getFileName().toString();
                }
            }

            @Override
            public Path fromString(String s) {
                return null;
            }
        });
        HBox.setHgrow(files, Priority.ALWAYS);
        // The empty action is replaced further down through setOnAction, once the file list and
        // the loader exist.
        Button reload = Ui.button("Reload", "plain", "M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5", () -> {
        });
        HBox pick = new HBox(10, kind, files, reload);
        pick.setAlignment(Pos.CENTER_LEFT);

        // --- Options ------------------------------------------------------

        ComboBox<LogFiles.Level> level = new ComboBox<>();
        level.getStyleClass().add("st-combo");
        level.getItems().setAll(LogFiles.Level.values());
        level.setValue(LogFiles.Level.ALL);
        level.setConverter(new StringConverter<>() {
            @Override
            public String toString(LogFiles.Level l) {
                return l == null ? "" : l.label;
            }

            @Override
            public LogFiles.Level fromString(String s) {
                return null;
            }
        });
        CheckBox follow = new CheckBox(I18n.t("Follow"));
        CheckBox wrap = new CheckBox(I18n.t("Wrap lines"));
        // The level text is read once, when the page is built, so a later change of the log level
        // shows up only on a newly built page.
        Label active = Ui.label(I18n.t("Log level: {0}", LogLevel.current().label()), 11.5, 400, "muted");
        Tooltips.install(active, "How much is written to the log: Settings → General → Log level");
        HBox options = new HBox(14, level, follow, wrap, Ui.spacer(), active);
        options.setAlignment(Pos.CENTER_LEFT);

        // --- The log itself -------------------------------------------------

        TextArea log = InfoDialog.selectableText("", 20);
        log.setWrapText(false);
        log.setPrefHeight(300);
        log.setMinHeight(300);
        // Wrapping starts off and follows the checkbox from then on.
        wrap.selectedProperty().addListener((obs, was, on) -> log.setWrapText(on));

        Label note = Ui.label("", 11.5, 400, "muted");
        note.setWrapText(true);

        // --- State ----------------------------------------------------------

        String[] loaded = {""};           // the tail text of the selected file
        // The -1 sentinels differ from any real size or time, so a poll before the first load
        // finishes always sees a change.
        long[] seen = {-1, -1};           // size and mtime of the file on screen
        // Starts as an empty view so copy and save have something valid before any file is loaded.
        LogFiles.Filtered[] shown = {new LogFiles.Filtered("", 0, 0)};

        // Filters the loaded text by level and search, keeps the result for copy and save, then
        // moves the caret and scroll position to the end so the newest lines are visible.
        Runnable show = () -> {
            LogFiles.Filtered f = LogFiles.view(loaded[0], level.getValue(), search.getText());
            shown[0] = f;
            // Move to the newest lines.
            log.setText(f.text());
            log.positionCaret(log.getLength());
            log.setScrollTop(Double.MAX_VALUE);
            boolean filtered = level.getValue() != LogFiles.Level.ALL || !search.getText().isBlank();
            // With a filter active the count reads, for example, "12 of 340 lines"; without one it
            // reads "340 lines".
            count.setText(filtered ? f.shown() + " of " + f.total() + " lines" : f.total() + " lines");
        };
        Runnable load = () -> {
            Path file = files.getValue();
            // With no file selected, the view is cleared and the note explains why: a missing
            // folder comes first, then the AI kind gets its own message, then the generic one.
            if (file == null) {
                loaded[0] = "";
                log.setText("");
                count.setText("");
                note.setText(!Files.isDirectory(logDir)
                        ? "The log folder " + logDir + " does not exist."
                        : kind.getValue() == LogFiles.Kind.AI
                        ? "There is no AI log in " + logDir + " yet: it is written when something is "
                        + "sent to an AI service (and only while the AI log is switched on in "
                        + "Settings → AI)."
                        : "There is no log file in " + logDir + " yet.");
                return;
            }
            // The file is read off the FX thread.
            Thread.ofVirtual().name("log-reader").start(() -> {
                String text;
                String message;
                long size = -1;
                long modified = -1;
                try {
                    // Size and time are taken before the tail, so a write that lands during the
                    // read leaves them older than the file and the next poll reloads.
                    size = Files.size(file);
                    modified = Files.getLastModifiedTime(file).toMillis();
                    LogFiles.Content c = LogFiles.tail(file, 2097152L);
                    text = c.text();
                    message = (c.cut()
                            ? "Shows the last " + LogFiles.size(2097152L)
                            + " of " + LogFiles.size(c.totalBytes()) + ". " : "")
                            + "Folder: " + logDir;
                } catch (IOException e) {
                    text = "";
                    message = "The log file cannot be read: " + e.getMessage();
                }
                // Copies into effectively final locals so the runLater lambda can capture them.
                String t = text;
                String m = message;
                long s = size;
                long mod = modified;
                Platform.runLater(() -> {
                    // Drops the result when the selection changed during the read, so a slow
                    // earlier read cannot overwrite the newer file's text.
                    if (!file.equals(files.getValue())) {
                        return;   // the selection moved under us; that load wins
                    }
                    loaded[0] = t;
                    seen[0] = s;
                    seen[1] = mod;
                    note.setText(m);
                    show.run();
                });
            });
        };

        // --- Following -------------------------------------------------------

        Timeline poll = new Timeline(new KeyFrame(Duration.seconds(FOLLOW_SECONDS), e -> {
            Path file = files.getValue();
            if (file == null) {
                return;
            }
            try {
                // A change in either value rereads the whole tail instead of appending; a failed
                // check is ignored and polling goes on.
                if (Files.size(file) != seen[0] || Files.getLastModifiedTime(file).toMillis() != seen[1]) {
                    load.run();   // reload the whole tail
                }
            } catch (IOException ignore) {
            }
        }));
        poll.setCycleCount(Timeline.INDEFINITE);
        follow.selectedProperty().addListener((obs, was, on) -> {
            if (on) {
                poll.play();
            } else {
                poll.stop();
            }
        });

        // --- Wiring ----------------------------------------------------------

        reload.setOnAction(e -> {
            Path keep = files.getValue();
            files.getItems().setAll(LogFiles.list(logDir, kind.getValue()));
            files.setValue(keep != null && files.getItems().contains(keep)
                    ? keep
                    : (files.getItems().isEmpty() ? null : files.getItems().get(0)));
            load.run();
        });
        // The list is filled before the value listener is attached below.
        files.getItems().setAll(LogFiles.list(logDir, kind.getValue()));
        files.valueProperty().addListener((obs, was, now) -> load.run());
        // Switching the kind selects the first file of that kind, or null when there is none.
        kind.valueProperty().addListener((obs, was, now) -> {
            files.getItems().setAll(LogFiles.list(logDir, now));
            Path first = files.getItems().isEmpty() ? null : files.getItems().get(0);
            // A setValue to the equal path fires nothing, so load directly.
            if (Objects.equals(first, files.getValue())) {
                load.run();
            } else {
                files.setValue(first);
            }
            // Follow today's file.
            follow.setSelected(first != null
                    && first.getFileName().toString().contains(LocalDate.now().toString()));
        });
        // Search and level only refilter the text already loaded; neither rereads the file.
        search.textProperty().addListener((obs, was, now) -> show.run());
        level.valueProperty().addListener((obs, was, now) -> show.run());
        // Selecting the first file fires the value listener, which loads it; an empty list leaves
        // the value null, which fires nothing.
        files.setValue(files.getItems().isEmpty() ? null : files.getItems().get(0));
        if (files.getValue() == null) {
            load.run();   // otherwise the value listener loads
        }
        // Follow today's file.
        if (files.getValue() != null
                && files.getValue().getFileName().toString().contains(LocalDate.now().toString())) {
            follow.setSelected(true);
        }

        // --- Actions ----------------------------------------------------------

        Button copy = Ui.button("Copy last 200 lines", "plain", () -> {
            ClipboardContent content = new ClipboardContent();
            // Copies the last 200 lines of the filtered text, not of the file; the note counts
            // min(200, lines shown), so with 45 lines shown it says 45.
            content.putString(LogFiles.lastLines(shown[0].text(), 200));
            Clipboard.getSystemClipboard().setContent(content);
            note.setText("Copied the last " + Math.min(200, shown[0].shown()) + " lines of what is shown.");
        });
        Button save = Ui.button("Save a copy…", "plain", () -> saveCopy(
                log, files.getValue(), shown[0],
                level.getValue() != LogFiles.Level.ALL || !search.getText().isBlank(), note));
        Button folder = Ui.button("Open the log folder", "plain", () -> {
            if (openLogFolder != null) {
                openLogFolder.run();
            }
        });
        // Without a callback the folder button is disabled, so its action never runs.
        folder.setDisable(openLogFolder == null);
        HBox buttons = new HBox(8, copy, save, folder);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox page = Form.page(Form.heading("Log"), top, pick, options, log, buttons, note,
                Form.hint("What Stemma writes while it runs, one file per day. Select text to copy a "
                        + "part. Level and search show only the lines that matter; a stack trace stays "
                        + "with its message. Nothing is sent anywhere."));
        // Following stops when the page leaves the scene and resumes when it
        // comes back while "Follow" is on.
        page.sceneProperty().addListener((obs, was, scene) -> {
            if (scene == null) {
                poll.stop();
            } else if (follow.isSelected()) {
                poll.play();
            }
        });
        return page;
    }

    /// Saves what is shown (when filtered) or a copy of the file (when not).
    private static void saveCopy(TextArea owner, Path file, LogFiles.Filtered shown,
                                 boolean filtered, Label note) {
        // With no file selected, no dialog is shown and only the note changes.
        if (file == null) {
            note.setText("There is no log file to save.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle(filtered ? "Save the lines shown" : "Save a copy of the log file");
        // The suggested name is the log file's own name, whether the lines shown or the whole file
        // will be saved.
        chooser.setInitialFileName(file.getFileName().toString());
        // When the text area is not in a scene, the dialog opens without an owner window.
        File target = chooser.showSaveDialog(owner.getScene() == null
                ? null : owner.getScene().getWindow());
        // A cancelled dialog returns null and nothing is written.
        if (target == null) {
            return;
        }
        try {
            if (filtered) {
                // Filtered output is the shown text written as UTF-8; unfiltered output copies the
                // whole file, not only the loaded tail, and replaces an existing target.
                Files.writeString(target.toPath(), shown.text(), StandardCharsets.UTF_8);
            } else {
                Files.copy(file, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            note.setText("Saved " + target);
        } catch (IOException e) {
            // Write or copy errors are reported in the note with the exception's message.
            note.setText("Could not save: " + e.getMessage());
        }
    }
}
