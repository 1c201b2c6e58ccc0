/*
 * Static factory for the About overlay. systemInfo composes a diagnostics text from a fixed
 * version string, JVM system properties and AppDirs folders. The shorter create overloads pass
 * null for the log-folder action and then for the branding node, ending in the full overload,
 * which builds four pages and hands them with the close callback to DialogOverlay. brandingBlock
 * builds the optional branding node that a caller can pass to that overload.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.Branding;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.ui.MainView;
import io.github.symelix.stemma.app.ui.SupportLogo;
import io.github.symelix.stemma.app.ui.settings.LogsPage;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The About dialog: one {@link DialogOverlay} with the pages
 * <ul>
 *   <li><b>About</b> — version, the licence position, an optional branding
 *       block, the welcome-page action, the project and an optional support
 *       section;</li>
 *   <li><b>System</b> — the diagnostics block for bug reports in a read-only,
 *       selectable text view with a copy action;</li>
 *   <li><b>Logs</b> — the log page;</li>
 *   <li><b>Libraries</b> — the libraries used and their licences.</li>
 * </ul>
 */
public final class InfoDialog {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private InfoDialog() {}

    /** The system block for bug reports. */
    static String systemInfo(String gitBackend, int repositories) {
        // Lines are joined with newlines and no trailing newline; only the JavaFX version has a
        // default, shown as a question mark when the property is unset.
        return String.join("\n",
                "Stemma 0.1.0-SNAPSHOT",
                "Git backend: " + gitBackend,
                "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")",
                "JavaFX " + System.getProperty("javafx.runtime.version", "?"),
                "OS " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                        + " (" + System.getProperty("os.arch") + ")",
                "Configuration folder: " + AppDirs.configDir(),
                "Log folder: " + AppDirs.logDir(),
                "Repositories in the library: " + repositories);
    }

    /** The dialog without log folder action and branding block. */
    public static DialogOverlay create(String gitBackend, int repositories, Runnable close, Runnable welcome,
            Runnable support) {
        // Forwards null as the log-folder action, which reaches LogsPage.create unchanged.
        return create(gitBackend, repositories, close, welcome, support, null);
    }

    /** The dialog without branding block. */
    public static DialogOverlay create(String gitBackend, int repositories, Runnable close, Runnable welcome,
            Runnable support, Runnable openLogFolder) {
        // Forwards null branding, so the About page gets no branding block.
        return create(gitBackend, repositories, close, welcome, support, openLogFolder, null);
    }

    /**
     * The branding block: company lines beside the configured logo, shown
     * only when the branding is enabled and has content. A missing or broken
     * logo file just omits the image.
     */
    public static Node brandingBlock(Branding brand, java.nio.file.Path configDir) {
        // Returns null for no or disabled branding; the full create overload treats null as no
        // block to insert.
        if (brand == null || !brand.enabled()) {
            return null;
        }
        java.util.List<String> lines = brand.companyLines();
        Optional<java.nio.file.Path> logo = brand.logoFile(configDir);
        // Also null when there is neither a company line nor a logo, so an empty row is never
        // shown.
        if (lines.isEmpty() && logo.isEmpty()) {
            return null;
        }
        HBox row = new HBox(14);
        row.setId("branding-block");
        row.setAlignment(Pos.CENTER_LEFT);
        logo.ifPresent(f -> {
            // Width 0 with preserveRatio scales the logo to 56 pixels high; the image loads
            // synchronously, so isError is already settled on the next line.
            javafx.scene.image.Image img = new javafx.scene.image.Image(f.toUri().toString(), 0, 56, true, true);
            if (!img.isError()) {
                javafx.scene.image.ImageView view = new javafx.scene.image.ImageView(img);
                view.setPreserveRatio(true);
                view.setFitHeight(56);
                row.getChildren().add(view);
            }
        });
        VBox text = new VBox(2);
        // The first company line is styled as a heading (14, weight 600), every following line as
        // body text (12.5, weight 400).
        for (int i = 0; i < lines.size(); i++) {
            text.getChildren().add(Ui.label(lines.get(i),
                    i == 0 ? 14 : 12.5, i == 0 ? 600 : 400, i == 0 ? "text" : "text-2"));
        }
        row.getChildren().add(text);
        return row;
    }

    public static DialogOverlay create(String gitBackend, int repositories, Runnable close, Runnable welcome,
            Runnable support, Runnable openLogFolder, Node branding) {
        // Computed once and shared by the text view and the copy button, so both show the values
        // as they were when the dialog was created.
        String info = systemInfo(gitBackend, repositories);

        VBox about = Form.page(
                aboutHeader(),
                Form.hint("A Git client for Linux, macOS and Windows: a built-in Git or your own git installation, Git Flow, and a clear view of your history."),
                Form.heading("Licence"),
                Form.hint("No licence has been chosen for Stemma itself yet; until then all rights to its own code, documentation and design are reserved by the author(s). The licences of the libraries it uses are listed in licenses/THIRD-PARTY.txt of the distribution."),
                Form.heading("Getting started"),
                new HBox(8, Ui.button("Open the welcome page…", "plain", welcome)),
                Form.heading("Project"),
                Form.hint("Source code, documentation and issues: source.example/app"));
        if (branding != null) {
            // Index 1 places the branding right after the version header and before the
            // description.
            about.getChildren().add(1, branding);
        }
        // The support section, only when a support command is given.
        if (support != null) {
            // Appended last, after the Project section.
            about.getChildren().addAll(
                    Form.heading("Support"),
                    Form.hint("If Stemma is useful to you, you can support its development. Clicking opens the author's page in your browser; nothing is sent. The link can be hidden in Settings → General."),
                    new HBox(8, SupportLogo.button(support)));
        }

        // Copies the whole block regardless of any selection in the text view.
        Button copy = Ui.button("Copy to clipboard", "plain", () -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(info);
            Clipboard.getSystemClipboard().setContent(content);
        });
        VBox system = Form.page(
                Form.heading("This installation"),
                selectableText(info, 13),
                new HBox(8, copy),
                Form.hint("Add this to a bug report. It contains no repository names or other personal data except the folders of the configuration and the logs. You can select a part of the text and copy just that."));

        VBox libraries = Form.page(
                Form.heading("Built with"),
                library("OpenJFX (JavaFX)", "the user interface", "GPL v2 with Classpath Exception"),
                library("Eclipse JGit", "the built-in Git", "Eclipse Distribution License 1.0"),
                library("SLF4J and Logback", "logging", "MIT, EPL 2.0 / LGPL 2.1"),
                library("Geist and Geist Mono", "fonts", "SIL Open Font License 1.1"));

        // The page order here is the order in which DialogOverlay receives the About, System, Logs
        // and Libraries pages.
        return new DialogOverlay("About Stemma",
                List.of(
                        new DialogOverlay.Page("About", about),
                        new DialogOverlay.Page("System", system),
                        new DialogOverlay.Page("Logs", logsPage(AppDirs.logDir(), openLogFolder)),
                        new DialogOverlay.Page("Libraries", libraries)),
                null, () -> true, null, close);
    }

    /** A selectable, copyable, wrapping read-only text block. */
    public static TextArea selectableText(String text, int rows) {
        // Not editable, yet the text can still be selected and copied.
        TextArea area = new TextArea(text);
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefRowCount(rows);
        area.getStyleClass().addAll("st-input", "st-mono");
        area.setStyle("-fx-font-size:12px;-fx-background-color:-st-field-alt;-fx-border-color:-st-border-strong;");
        return area;
    }

    /** The log page for the given log folder, with the log-folder action. */
    static VBox logsPage(Path logDir, Runnable openLogFolder) {
        return LogsPage.create(logDir, openLogFolder);
    }

    private static Node aboutHeader() {
        VBox names = new VBox(2,
                Ui.label("Stemma", 22, 600, "text"),
                Ui.mono(I18n.t("Version {0}", "0.1.0-SNAPSHOT"), 12.5, 400, "muted"));
        HBox header = new HBox(14, MainView.logo(48), names);
        header.setAlignment(Pos.CENTER_LEFT);
        return header;
    }

    private static Node library(String name, String purpose, String licence) {
        // Each library entry is its name above a single line of purpose and licence, separated by
        // a dot.
        VBox box = new VBox(2,
                Ui.label(name, 13, 500, "text"),
                Ui.label(purpose + " · " + licence, 12, 400, "text-2"));
        return box;
    }
}
