/*
 * Builds the settings sheet over private copies of the app and view settings, so the originals
 * stay untouched until Save hands both copies to the caller's callback. Each page builder creates
 * its controls and wires them to write straight into those copies. Three validity flags feed one
 * binding that blocks Save while the Git choice, the extra git configuration or the manual proxy
 * is unusable. Git checks run on virtual threads and report back on the JavaFX thread, where a
 * generation counter drops stale results. Branding import reaches editors that were built earlier
 * through consumer fields that those editors install.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.BackendMode;
import io.github.symelix.stemma.app.config.BackendSettings;
import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.theme.SystemTheme;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.DialogOverlay;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.GitOptions;
import io.github.symelix.stemma.git.cli.GitDiscovery;
import io.github.symelix.stemma.git.cli.GitInstallation;

import java.io.File;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The settings dialog as a sheet on the open window: one page per topic, all kept by Save. The appearance
 * settings pinned by {@code branding.json} are read-only.
 */
public final class SettingsDialog {

    /**
     * Working copy of the application settings. Every control writes into it as the user edits,
     * and it is also passed to the Accounts, AI, Labels and Users pages. Closing without Save
     * simply drops it.
     */
    private final AppSettings edit;
    /**
     * Working copy of the view settings, edited the same way as the application settings and
     * handed to the save callback together with them.
     */
    private final ViewSettings look;
    private final GitDiscovery discovery;
    private final Window owner;

    /**
     * Save is blocked while this flag is false. It starts true and is only changed by validate and
     * setGitStatus, based on the backend choice and the git location.
     */
    private final BooleanProperty gitUsable = new SimpleBooleanProperty(true);
    /**
     * False while the "More git configuration" text has parse errors, which keeps Save disabled.
     */
    private final BooleanProperty extraValid = new SimpleBooleanProperty(true);
    /**
     * False only when the proxy mode is manual and the address fails validProxy; checkProxy
     * recomputes it.
     */
    private final BooleanProperty proxyValid = new SimpleBooleanProperty(true);
    /**
     * Incremented by each validate call. An asynchronous check applies its result only if no newer
     * validate started meanwhile, so the status always reflects the latest input.
     */
    private final AtomicInteger validationGeneration = new AtomicInteger();
    /**
     * The Git page controls are fields because applyBackendChoice, validate and
     * loadDetectedInstallations read or update them outside the page builder.
     */
    private final RadioButton builtIn = new RadioButton("Built-in Git (JGit): nothing to install");
    private final RadioButton system = new RadioButton("System git installation");
    private final ComboBox<GitInstallation> detected = new ComboBox<>();
    private final TextField location = new TextField();
    private final Label gitStatus = new Label();
    private final Label systemGit = new Label();

    /// Push the values of an imported branding file into the editors that were built before it.
    private java.util.function.Consumer<String> setAccent = v -> {};
    /**
     * Each of these starts as a no-op and is replaced when its editor is built. An import that ran
     * before that would update the view settings but not the text already shown.
     */
    private java.util.function.Consumer<String> setGraphColors = v -> {};
    private java.util.function.Consumer<String> setGraphRules = v -> {};
    private java.util.function.Consumer<io.github.symelix.stemma.app.config.Branding> setBrand = v -> {};

    /**
     * The only intervals the auto-fetch control offers; a stored value that is not in the list is
     * shown as the nearest entry.
     */
    private static final Integer[] AUTO_FETCH_MINUTES = {5, 10, 15, 30, 60};

    /**
     * Copies both settings objects so edits never touch the caller's instances before Save.
     */
    private SettingsDialog(AppSettings current, ViewSettings view, GitDiscovery discovery, Window owner) {
        this.edit = current.copy();
        this.look = view.copy();
        this.discovery = discovery;
        this.owner = owner;
    }

    /**
     * The settings sheet. {@code host} enables the pages that want the open window (credentials); with
     * {@code null} they show "Not available.".
     */
    public static DialogOverlay create(AppSettings current, ViewSettings view, GitDiscovery discovery, Window owner,
                                        Host host, BiConsumer<AppSettings, ViewSettings> onSave, Runnable close) {
        // Builds the dialog state before the pages, because every page builder writes into its
        // copies and flags.
        SettingsDialog d = new SettingsDialog(current, view, discovery, owner);
        // True when any of the three validity flags is false. Listing the flags as dependencies
        // makes the binding recompute whenever one of them changes.
        var blocked = Bindings.createBooleanBinding(
                () -> !d.gitUsable.get() || !d.extraValid.get() || !d.proxyValid.get(),
                d.gitUsable, d.extraValid, d.proxyValid);
        // Pages that need the host show a "Not available." hint when the host, or the service they
        // need, is missing. Pages that need the host show a "Not available." hint when the host,
        // or the service they need, is missing. Labels and Users only check that the host is
        // non-null.
        var pages = new ArrayList<DialogOverlay.Page>();
        pages.addAll(List.of(
                new DialogOverlay.Page("General", d.general()),
                new DialogOverlay.Page("Appearance", d.appearance()),
                new DialogOverlay.Page("Git", d.git()),
                new DialogOverlay.Page("Accounts",
                        host != null && host.credentials() != null
                                ? new AccountsPage(host).build() : Form.page(Form.hint("Not available."))),
                new DialogOverlay.Page("AI",
                        host != null && host.ai() != null
                                ? new AiPage(host, d.edit).build() : Form.page(Form.hint("Not available."))),
                new DialogOverlay.Page("Messages", d.messages()),
                new DialogOverlay.Page("Labels", host == null
                        ? Form.page(Form.hint("Not available.")) : new LabelsPage(host, d.edit, owner).build()),
                new DialogOverlay.Page("Users", host == null
                        ? Form.page(Form.hint("Not available.")) : new UsersPage(host, d.edit, owner).build()),
                new DialogOverlay.Page("Merge tool", d.merge()),
                new DialogOverlay.Page("Integration", d.integration()),
                new DialogOverlay.Page("Network", d.network())));
        // The Save action passes the edited copies to onSave and returns true. The blocked binding
        // disables Save while any validation fails.
        return new DialogOverlay("Settings", pages, "Save",
                () -> { onSave.accept(d.edit, d.look); return true; },
                blocked, close);
    }

    // ---------------------------------------------------------- pages

    private Node general() {
        // The typed text is stored as is, so "~" or an empty value reach the settings unchanged.
        // expand only resolves it to pick the chooser's starting folder.
        TextField dir = Form.mono(edit.projectDir, "Empty = your home folder", v -> edit.projectDir = v);
        Button browse = Ui.button("Browse…", "plain", "M3 6h6l2 2h10v11H3z", () -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Project folder");
            // A missing or non-folder path leaves the chooser at its default start instead of
            // failing.
            File current = new File(expand(dir.getText()));
            if (current.isDirectory()) chooser.setInitialDirectory(current);
            File selected = chooser.showDialog(owner);
            if (selected != null) dir.setText(selected.getAbsolutePath());
        });
        return Form.page(
                Form.field("Project folder", Form.withButtons(dir, browse),
                        "Where Clone and Create start. Stemma proposes new repositories here."),
                Form.check("Reload the repository when the window is used again", edit.reloadOnFocus,
                        v -> edit.reloadOnFocus = v),
                Form.hint("Another tool (an editor, the command line) may have changed the repository meanwhile. "
                        + "Turn this off for very large repositories if switching windows feels slow."),
                Form.check("Refresh when files change", edit.refreshOnChange,
                        v -> edit.refreshOnChange = v),
                Form.hint("The open repository updates by itself when a file changes or another tool commits, "
                        + "switches branch or pulls, without waiting for the window to be used again. Folders "
                        + "that Git ignores are not watched. Very large repositories, or a system with few file "
                        + "watches (Linux), fall back to refreshing when the window is used again; the status "
                        + "bar says so."),
                Form.field("Log level",
                        Form.segmented(io.github.symelix.stemma.app.config.LogLevel.values(),
                                io.github.symelix.stemma.app.config.LogLevel.of(edit.logLevel),
                                io.github.symelix.stemma.app.config.LogLevel::label,
                                l -> edit.logLevel = l.key()),
                        "How much Stemma writes to its log file (About → Logs). Info is enough for everyday use. "
                                + "Debug and Trace write much more: the file grows quickly and may contain more "
                                + "details, such as paths and branch names. The change applies when you save, "
                                + "without a restart."),
                Form.check(io.github.symelix.stemma.app.i18n.I18n.t("Show the “{0}” link", "Buy me a coffee"),
                        edit.supportLinkEnabled,
                        v -> edit.supportLinkEnabled = v),
                Form.hint("A small link in the status bar and in the About dialog. It opens the author's page "
                        + "in your browser when you click it; it never pops up and sends nothing."));
    }

    /**
     * Offers a "system" entry followed by the known languages. Each row shows the language name
     * with its flag, and the choice is written to the settings as the language code.
     */
    private Node languageField() {
        javafx.scene.control.ComboBox<io.github.symelix.stemma.app.i18n.I18n.Language> box =
                new javafx.scene.control.ComboBox<>();
        box.getStyleClass().add("st-combo");
        var system = new io.github.symelix.stemma.app.i18n.I18n.Language("system", "System language");
        box.getItems().add(system);
        box.getItems().addAll(io.github.symelix.stemma.app.i18n.I18n.languages());
        box.setConverter(new javafx.util.StringConverter<>() {
            public String toString(io.github.symelix.stemma.app.i18n.I18n.Language l) {
                return l == null ? "" : l.name();
            }
            public io.github.symelix.stemma.app.i18n.I18n.Language fromString(String s) { return null; }
        });
        // A supplier rather than one cell, because the drop-down list and the button each need
        // their own cell instance.
        java.util.function.Supplier<javafx.scene.control.ListCell<io.github.symelix.stemma.app.i18n.I18n.Language>>
                cell = () -> new javafx.scene.control.ListCell<>() {
            @Override protected void updateItem(io.github.symelix.stemma.app.i18n.I18n.Language l, boolean empty) {
                super.updateItem(l, empty);
                if (empty || l == null) { setText(null); setGraphic(null); return; }
                setText(l.name());
                javafx.scene.image.ImageView flag =
                        new javafx.scene.image.ImageView(io.github.symelix.stemma.app.i18n.I18n.flag(l.code()));
                flag.setFitWidth(24); flag.setFitHeight(16);
                setGraphic(flag);
                setGraphicTextGap(10);
            }
        };
        box.setCellFactory(lv -> cell.get());
        box.setButtonCell(cell.get());
        // A settings value of null is treated as English.
        String now = edit.language == null ? "en" : edit.language;
        // Selects the entry whose code matches the stored value. With no match, a blank value
        // selects "System language" and anything else selects index 1, the first real language:
        // for example, an unknown code "xx" shows that first language, but the settings keep "xx"
        // until the user picks something.
        box.setValue(box.getItems().stream().filter(l -> l.code().equals(now)).findFirst()
                .orElse(now.isBlank() ? system : box.getItems().get(1)));
        // Attached after the initial setValue, so opening the page does not rewrite the stored
        // language. Selecting the system entry stores its code, "system".
        box.valueProperty().addListener((o, a, l) -> edit.language = l == null ? "en" : l.code());
        return Form.field("Language", box,
                "The language of menus, buttons and settings. Texts that are not translated yet stay in English. "
                        + "The translations are machine-made and not yet reviewed (docs/localization.md); the change "
                        + "applies when you save.");
    }

    /**
     * Shows Automatic as selected only when follow-system is set and the platform can report its
     * light or dark mode. Otherwise the stored light or dark theme is shown.
     */
    private Node colourTheme() {
        boolean auto = SystemTheme.supported();
        ThemeChoice[] choices = ThemeChoice.values();
        var seg = Form.segmented(choices,
                look.followSystem && auto ? ThemeChoice.AUTOMATIC
                        : look.theme == Theme.DARK ? ThemeChoice.DARK : ThemeChoice.LIGHT,
                c -> c.label, c -> {
                    // Choosing Automatic leaves the stored light or dark theme as it was, so it
                    // still applies if follow-system is later turned off.
                    look.followSystem = c == ThemeChoice.AUTOMATIC;
                    if (c != ThemeChoice.AUTOMATIC) look.theme = c == ThemeChoice.DARK ? Theme.DARK : Theme.LIGHT;
                });
        if (!auto) {
            // Finds the Automatic button by the enum ordinal, which relies on the segmented
            // control creating one child per choice in enum order.
            Node button = seg.getChildren().get(ThemeChoice.AUTOMATIC.ordinal());
            button.setDisable(true);
        }
        return Form.field("Colour theme", seg,
                auto ? "Automatic follows the light or dark setting of your operating system."
                        : "Automatic is not available: this system does not tell Stemma whether it is light or dark.");
    }

    /**
     * The accent, graph colour and branding editors are built before brandingFileButtons, so their
     * setter fields are installed before the Import button exists. These three editors are
     * disabled while a branding.json file manages them.
     */
    private Node appearance() {
        return Form.page(
                languageField(),
                colourTheme(),
                Form.field("Library",
                        Form.segmented(ViewSettings.LibraryLayout.values(), look.libraryLayout,
                                l -> l.label, l -> look.libraryLayout = l),
                        null),
                Form.field("Repository",
                        Form.segmented(ViewSettings.RepoLayout.values(), look.repoLayout,
                                l -> l.label, l -> look.repoLayout = l),
                        null),
                Form.field("Commit graph",
                        Form.segmented(ViewSettings.GraphStyle.values(), look.graphStyle,
                                l -> l.label, l -> look.graphStyle = l),
                        null),
                Form.field("Diff",
                        Form.segmented(new Boolean[] { Boolean.FALSE, Boolean.TRUE }, look.splitDiff,
                                split -> split ? "Side by side" : "Unified", split -> look.splitDiff = split),
                        null),
                Form.field("Toolbar icons",
                        Form.segmented(new Boolean[] { Boolean.TRUE, Boolean.FALSE }, look.colorToolbar,
                                colour -> colour ? "Colour" : "Flat grey",
                                colour -> look.colorToolbar = colour),
                        null),
                managedNote(),
                Form.heading("Author pictures"),
                Form.check("Show profile pictures from GitHub", edit.githubPicturesEnabled,
                        v -> edit.githubPicturesEnabled = v),
                Form.check("Show profile pictures from Gravatar", edit.gravatarEnabled,
                        v -> edit.gravatarEnabled = v),
                Form.hint("Shows the picture of an author in the history, the commit details and the statistics. "
                        + "The picture and the name open the profile page of the author when there is one. "
                        + "GitHub comes first when both have a picture. Both are off by default, because they ask an "
                        + "outside service: GitHub is asked about a "
                        + "commit of the repository on github.com (an address like 123+name@users.noreply.github.com "
                        + "needs no request), never about an e-mail address; "
                        + "Gravatar gets the SHA-256 hash of the e-mail address, never the "
                        + "address itself. Only authors on screen are asked about. What is found is kept in the "
                        + "avatars folder of Stemma's configuration folder for a week, and the requests use the "
                        + "proxy of the Network settings. Commits that are not on GitHub (yet), or in a private "
                        + "repository, need a no-reply address or Gravatar."),
                Form.heading("Source files"),
                Form.check("Colour the syntax of source files in the Files view", edit.syntaxHighlighting,
                        v -> edit.syntaxHighlighting = v),
                Form.hint("Java, Kotlin, JavaScript, TypeScript, JSON, C, C++, C#, Go, Rust, Python, shell, SQL, "
                        + "XML, HTML, JSP, CSS, SCSS, properties, INI, TOML, YAML, Dockerfile and Makefile files "
                        + "are shown with colours; the language is taken from the name of the file. Lines are "
                        + "chosen as a whole (Ctrl or Cmd+C copies them). Off: the text of every file is shown as "
                        + "plain, selectable text."),
                Form.heading("Accent colour"), lockedIfManaged(accentChooser()),
                Form.heading("Graph colours"), lockedIfManaged(graphColorsEditor()),
                Form.heading("Branding"), lockedIfManaged(brandingEditor()),
                brandingFileButtons());
    }

    // ------------------------------------------------- accent colour

    private Node accentChooser() {
        // Palette swatches and the hex field both end up changing the hex text, and the text
        // listener writes the normalised colour into the view settings and refreshes the contrast
        // line.
        var swatches = new javafx.scene.layout.FlowPane(8, 8);
        // The consumer is a no-op because the text listener below does the work, including
        // rejecting text that is not a colour.
        TextField hex = Form.mono(look.accent, "Empty = the colour of Stemma", v -> {});
        Label contrast = Ui.label("", 12, 400, "muted");
        // Reports the contrast of the accent against the background of the effective theme, or
        // explains why there is none: a blank accent means Stemma's own colour, and anything
        // unparsable is reported as not a colour.
        Runnable showContrast = () -> {
            var rgb = io.github.symelix.stemma.app.theme.AccentColor.parse(look.accent);
            if (rgb.isEmpty()) {
                contrast.setText(look.accent.isBlank() ? "The colour of Stemma." : "Not a colour: use #rrggbb.");
                return;
            }
            double ratio = io.github.symelix.stemma.app.theme.AccentColor.contrastOf(look.accent,
                    look.effectiveTheme());
            // A ratio of 3.0 : 1 is the threshold here. Below it the label says the colour is
            // lightened on dark themes and darkened on light ones where it is used.
            boolean ok = ratio >= 3.0;
            contrast.setText(String.format(java.util.Locale.ROOT,
                    "Contrast with the background: %.1f : 1 — %s", ratio,
                    ok ? "OK" : "too low, so it is made "
                            + (look.effectiveTheme() == Theme.DARK ? "lighter" : "darker") + " where it is used"));
        };
        // Lets an imported branding file replace the text, which runs the same listener as typing.
        setAccent = v -> hex.setText(v);
        hex.textProperty().addListener((o, a, b) -> {
            // A parsable value is stored in AccentColor.hex form and a blank one as "". Text that
            // does not parse keeps the previous accent, so a half-typed colour never clears the
            // stored one.
            look.accent = io.github.symelix.stemma.app.theme.AccentColor.parse(b)
                    .map(io.github.symelix.stemma.app.theme.AccentColor::hex)
                    .orElse(b.isBlank() ? "" : look.accent);
            showContrast.run();
        });
        // Each palette entry is read as a name at index 0 and a colour at index 1. The colour is
        // used both for the swatch background and for the hex text it sets.
        for (String[] entry : io.github.symelix.stemma.app.theme.AccentColor.PALETTE) {
            var swatch = new javafx.scene.control.Button();
            swatch.setPrefSize(26, 26);
            swatch.setMinSize(26, 26);
            swatch.setStyle("-fx-background-color:" + entry[1]
                    + ";-fx-background-radius:13;-fx-border-color:-st-border-strong;-fx-border-radius:13;-fx-cursor:hand;");
            swatch.setFocusTraversable(false);
            io.github.symelix.stemma.app.ui.widget.Tooltips.install(swatch, entry[0] + " " + entry[1]);
            swatch.setOnAction(e -> hex.setText(entry[1]));
            swatches.getChildren().add(swatch);
        }
        Button reset = Ui.button("Reset to the Stemma colour", "plain", () -> hex.setText(""));
        // Fills the contrast line once for the value shown on opening.
        showContrast.run();
        return new VBox(10, swatches,
                Form.field("Colour", Form.withButtons(hex, reset),
                        "The orange of selected rows, primary buttons, the current branch and links. "
                                + "It is applied when you save; light and dark theme each get a matching shade."),
                contrast);
    }

    /**
     * Disables the node and its whole subtree while a managed branding is present. The state is
     * fixed when the page is built.
     */
    private Node lockedIfManaged(Node n) {
        n.setDisable(look.managed != null);
        return n;
    }

    /**
     * Returns an empty box when nothing is managed, so the page layout stays the same. Otherwise
     * it explains the lock and offers to move the managed values into the user's own settings.
     */
    private Node managedNote() {
        if (look.managed == null) return new VBox();
        Label text = Ui.label(io.github.symelix.stemma.app.i18n.I18n.t(
                        "Managed by {0} in the configuration folder: {1}. The settings below are read-only. "
                                + "Your own settings are kept and apply again when the file is gone.",
                        "branding.json", look.managed.summary()),
                12.5, 400, "text-2");
        text.setWrapText(true);
        Label done = Ui.label("", 12, 400, "muted");
        // First copies the managed values into the view settings, then renames the file so it is
        // not loaded at the next start, and only then clears the managed marker. If the rename
        // fails, the view settings already hold the file's values but stay marked as managed. The
        // editors stay disabled until the dialog is opened again, as the message says.
        Button take = Ui.button("Take over into the settings", "plain", () -> {
            try {
                io.github.symelix.stemma.app.config.BrandingFile.applyTo(look.managed, look);
                var file = io.github.symelix.stemma.app.config.AppDirs.configDir().resolve("branding.json");
                // REPLACE_EXISTING overwrites a branding.json.taken left by an earlier take-over.
                java.nio.file.Files.move(file,
                        io.github.symelix.stemma.app.config.AppDirs.configDir().resolve("branding.json.taken"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                look.managed = null;
                done.setText("Taken over; the file was renamed to branding.json.taken."
                        + " Save, then open the settings again to edit.");
            } catch (java.io.IOException e) {
                done.setText("Could not take over: " + e.getMessage());
            }
        });
        var box = new VBox(8, text, take, done);
        box.setId("managed-note");
        return box;
    }

    private Node brandingFileButtons() {
        Label state = Ui.label("", 12, 400, "muted");
        // Writes the current, unsaved view settings as a branding file, using BrandingFile.write
        // with the configuration folder. A cancelled chooser returns before anything is written.
        Button export = Ui.button("Export branding…", "plain", () -> {
            var chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Export the branding");
            chooser.setInitialFileName("branding.json");
            File target = chooser.showSaveDialog(owner);
            if (target == null) return;
            try {
                java.nio.file.Files.writeString(target.toPath(),
                        io.github.symelix.stemma.app.config.BrandingFile.write(look,
                                io.github.symelix.stemma.app.config.AppDirs.configDir()));
                state.setText("Written to " + target);
            } catch (java.io.IOException e) {
                state.setText("Could not write the file: " + e.getMessage());
            }
        });
        // Reads the chosen file, stores its logo in the configuration folder, and copies its
        // values into the view settings. It then pushes each value into the matching editor.
        // Nothing is persisted until Save.
        Button imp = Ui.button("Import branding…", "plain", () -> {
            var chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Import a branding file");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("Branding file", "*.json"));
            File source = chooser.showOpenDialog(owner);
            if (source == null) return;
            try {
                // A read error leaves the view settings untouched, because applyTo only runs after
                // both read and storeLogo have succeeded.
                var c = io.github.symelix.stemma.app.config.BrandingFile.read(source.toPath());
                io.github.symelix.stemma.app.config.BrandingFile.storeLogo(c,
                        io.github.symelix.stemma.app.config.AppDirs.configDir());
                io.github.symelix.stemma.app.config.BrandingFile.applyTo(c, look);
                // Each setter changes an editor's text, and that editor's listener writes the
                // value back into the view settings. For example, the accent passes through the
                // hex listener again and comes out normalised.
                setAccent.accept(look.accent);
                setGraphColors.accept(look.graphColors);
                setGraphRules.accept(look.graphRules);
                setBrand.accept(look.brand);
                state.setText("Imported: " + c.summary() + ". Press Save to apply it.");
            } catch (java.io.IOException e) {
                state.setText("Not imported (nothing was changed): " + e.getMessage());
            }
        });
        return new VBox(8,
                Form.field("Branding file", new HBox(8, export, imp),
                        "All of the above (accent, graph colours, branding, logo) in one file. "
                                + "A file named branding.json in the configuration folder is loaded "
                                + "at every start and replaces these settings."),
                state);
    }

    /**
     * The Branding value is treated as a whole: any change to a field, checkbox or logo builds a
     * new Branding from every control and replaces the stored one.
     */
    private Node brandingEditor() {
        io.github.symelix.stemma.app.config.Branding b = look.brand;
        // The logo is shown by the name stored in the Branding, and an empty name means no logo.
        Label logoState = Ui.label(b.logo().isEmpty() ? "No logo." : "Logo: " + b.logo(), 12, 400, "muted");
        // The field consumers are no-ops; the listeners below run update instead, so every field
        // change rebuilds the whole record.
        TextField primary = Form.mono(b.primary(), "#rrggbb", v -> {});
        TextField secondary = Form.mono(b.secondary(), "#rrggbb", v -> {});
        TextField tertiary = Form.mono(b.tertiary(), "#rrggbb", v -> {});
        TextField name = Form.text(b.name(), "Company name", v -> {});
        TextField street = Form.text(b.street(), "Street", v -> {});
        TextField city = Form.text(b.city(), "City", v -> {});
        TextField country = Form.text(b.country(), "Country", v -> {});
        TextField web = Form.text(b.web(), "Web address", v -> {});
        TextField email = Form.text(b.email(), "E-mail", v -> {});
        CheckBox on = Form.check("Use the branding", b.enabled(), v -> {});
        CheckBox inTitle = Form.check("Show the company name in the window title", b.inTitle(), v -> {});
        // A one-element array so the lambdas can replace the logo name.
        String[] logo = { b.logo() };
        // Reads every control at call time, so the order in which listeners fire does not matter.
        Runnable update = () -> look.brand = new io.github.symelix.stemma.app.config.Branding(
                on.isSelected(), primary.getText(), secondary.getText(), tertiary.getText(),
                name.getText(), street.getText(), city.getText(), country.getText(), web.getText(), email.getText(),
                inTitle.isSelected(), logo[0]);
        for (TextField f : new TextField[] { primary, secondary, tertiary, name, street, city, country, web, email }) {
            f.textProperty().addListener((o, a, c) -> update.run());
        }
        on.selectedProperty().addListener((o, a, c) -> update.run());
        inTitle.selectedProperty().addListener((o, a, c) -> update.run());
        // Setting each field fires update, which briefly mixes old and new values; the final
        // update.run rebuilds the record from the finished state. It also covers the case where
        // only the logo changed, which has no listener of its own.
        setBrand = brand -> {
            primary.setText(brand.primary());
            secondary.setText(brand.secondary());
            tertiary.setText(brand.tertiary());
            name.setText(brand.name());
            street.setText(brand.street());
            city.setText(brand.city());
            country.setText(brand.country());
            web.setText(brand.web());
            email.setText(brand.email());
            on.setSelected(brand.enabled());
            inTitle.setSelected(brand.inTitle());
            logo[0] = brand.logo();
            logoState.setText(brand.logo().isEmpty() ? "No logo." : "Logo: " + brand.logo());
            update.run();
        };
        Button choose = Ui.button("Choose logo…", "plain", () -> {
            var chooser = new javafx.stage.FileChooser();
            chooser.setTitle("Select the company logo");
            chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                    "Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
            File selected = chooser.showOpenDialog(owner);
            if (selected == null) return;
            try {
                // The logo is copied into the configuration folder, and only the name that
                // importLogo returns is stored. On failure the old logo stays and the error
                // message is shown in its place.
                logo[0] = io.github.symelix.stemma.app.config.Branding.importLogo(selected.toPath(),
                        io.github.symelix.stemma.app.config.AppDirs.configDir());
                logoState.setText("Logo: " + logo[0] + " (copied into the configuration folder)");
                update.run();
            } catch (java.io.IOException e) {
                logoState.setText(e.getMessage());
            }
        });
        // Only clears the stored logo name; the copied image file is not touched here.
        Button remove = Ui.button("Remove logo", "plain", () -> {
            logo[0] = "";
            logoState.setText("No logo.");
            update.run();
        });
        return new VBox(10, on,
                Form.hint("Colours: the first is the accent colour, the others are used for the graph "
                        + "(when you have not set graph colours yourself). All fields are optional. "
                        + "Switching the branding off keeps what you entered."),
                Form.field("Brand colours",
                        new HBox(8, primary, secondary, tertiary), null),
                Form.field("Company", new VBox(6, name, street, new HBox(8, city, country), web, email),
                        "Shown in the About dialog (and in the window title if you wish)."),
                inTitle,
                Form.field("Logo", Form.withButtons(new javafx.scene.layout.Region(), choose, remove),
                        "A PNG, JPEG or GIF image up to 1 MB; it is copied into the configuration folder."),
                logoState);
    }

    /**
     * Keeps the stored graph colour text as the user typed it, apart from surrounding spaces, and
     * describes how it will be used: how many entries parse as colours and how many fall below the
     * contrast threshold.
     */
    private Node graphColorsEditor() {
        Label check = Ui.label("", 12, 400, "muted");
        Runnable show = () -> {
            // Entries may be separated by commas, semicolons or whitespace. For example, "#e8590c,
            // #1c7ed6;#2f9e44" gives three words. A blank text gives no words at all.
            String[] words = look.graphColors.isBlank() ? new String[0] : look.graphColors.split("[,;\\s]+");
            // Only entries that parse as colours count, so a list with one valid and two invalid
            // entries has valid = 1 and falls back to Stemma's colours.
            int valid = (int) java.util.Arrays.stream(words)
                    .filter(w -> io.github.symelix.stemma.app.theme.AccentColor.parse(w).isPresent()).count();
            // Counts the valid colours below 3.0 : 1 against the effective theme; these are the
            // ones reported as lightened or darkened.
            int low = (int) java.util.Arrays.stream(words)
                    .filter(w -> io.github.symelix.stemma.app.theme.AccentColor.parse(w).isPresent()
                            && io.github.symelix.stemma.app.theme.AccentColor.contrastOf(w, look.effectiveTheme()) < 3.0)
                    .count();
            if (look.graphColors.isBlank()) {
                check.setText("The colours of Stemma are used.");
            } else if (valid < 2) {
                check.setText("At least two colours are needed; until then the colours of Stemma are used.");
            } else {
                check.setText(valid + " colours"
                        + (low > 0 ? ", " + low + " with low contrast are made "
                        + (look.effectiveTheme() == Theme.DARK ? "lighter" : "darker") + " where they are used"
                        : ", all with enough contrast") + ".");
            }
        };
        TextField colours = Form.mono(look.graphColors,
                "#e8590c, #1c7ed6, #2f9e44 …  (empty = the colours of Stemma)", v -> {
                    // Surrounding whitespace is stripped before the text is stored and checked.
                    look.graphColors = v.strip();
                    show.run();
                });
        // Used by branding import; the text change runs the consumer above, which stores and
        // re-checks the value.
        setGraphColors = v -> colours.setText(v);
        Button reset = Ui.button("Use the Stemma colours", "plain", () -> colours.setText(""));
        // Shows the state of the stored value when the page opens.
        show.run();
        return new VBox(10,
                Form.field("Colours", Form.withButtons(colours, reset),
                        "The lanes of the graph take these colours one after the other. At least two, "
                                + "written as #rrggbb and separated by commas."),
                check,
                Form.field("Colours of branches", rulesTable(),
                        "A branch name and a colour per row, for example main = #FF0000, develop = #0000FF, "
                                + "feature/STM-* = #0F0F0F. * stands for any text, ? for one character; "
                                + "start with re: for a regular expression (re:release/\\d+). The first "
                                + "matching row wins; a branch no row matches takes the next colour of the "
                                + "list. Applied when you save."));
    }

    /**
     * The table edits the branch colour rules text, writing changes back into the view settings.
     * Its setText is registered so that an imported branding can replace the rules.
     */
    private Node rulesTable() {
        io.github.symelix.stemma.app.graph.GraphRulesTable t =
                new io.github.symelix.stemma.app.graph.GraphRulesTable(look.graphRules, v -> look.graphRules = v);
        setGraphRules = t::setText;
        return t.node();
    }

    /**
     * The radio selection and the location text are set before any listener is attached, so
     * building the page does not trigger a check. The single validate call at the end does the
     * first one.
     */
    private Node git() {
        ToggleGroup group = new ToggleGroup();
        builtIn.setToggleGroup(group);
        system.setToggleGroup(group);
        (edit.backend.mode() == BackendMode.SYSTEM_GIT ? system : builtIn).setSelected(true);
        // Only a configured path fills the field; with none it stays empty, which means the best
        // git found automatically.
        edit.backend.configuredGitPath().ifPresent(p -> location.setText(p.toString()));

        location.getStyleClass().addAll("st-input", "st-mono");
        location.setPromptText(io.github.symelix.stemma.app.i18n.I18n.t("Empty = use the best git found automatically"));
        location.setPrefHeight(32);
        detected.getStyleClass().add("st-combo");
        detected.setPromptText(io.github.symelix.stemma.app.i18n.I18n.t("Detecting installed git versions …"));
        detected.setMaxWidth(Double.MAX_VALUE);
        detected.setCellFactory(lv -> installationCell());
        detected.setButtonCell(installationCell());

        // Every change of choice or path rebuilds the backend setting first and then revalidates,
        // so the stored backend always matches what is being checked.
        group.selectedToggleProperty().addListener((o, a, b) -> { applyBackendChoice(); validate(); });
        location.textProperty().addListener((o, a, b) -> { applyBackendChoice(); validate(); });
        // Picking a detected installation only copies its executable path into the field; the
        // location listener then applies and validates it.
        detected.valueProperty().addListener((o, a, installation) -> {
            if (installation != null) location.setText(installation.executable().toString());
        });
        Button folder = Ui.button("Folder…", "plain", () -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Select git installation directory");
            File selected = chooser.showDialog(owner);
            // Choosing a folder or executable also switches to system git, since a path is
            // pointless with the built-in backend.
            if (selected != null) { location.setText(selected.getAbsolutePath()); system.setSelected(true); }
        });
        Button executable = Ui.button("Executable…", "plain", () -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select git executable");
            File selected = chooser.showOpenDialog(owner);
            if (selected != null) { location.setText(selected.getAbsolutePath()); system.setSelected(true); }
        });
        VBox systemOptions = new VBox(10,
                Form.field("Detected installations", detected, null),
                Form.field("Git installation directory or executable",
                        Form.withButtons(location, folder, executable), null));
        systemOptions.setPadding(new Insets(0, 0, 0, 24));
        // Bound to the system radio button, so the detection list and path are only editable when
        // system git is chosen.
        systemOptions.disableProperty().bind(system.selectedProperty().not());

        gitStatus.setWrapText(true);
        gitStatus.setMinHeight(34);
        systemGit.setWrapText(true);
        systemGit.setStyle(Ui.font(12, 400, false, "text-2"));
        systemGit.setText("System git: looking …");

        // The author used when neither the repository nor the user's own git configuration names one.
        TextField name = Form.text(edit.gitUserName, "Your name", v -> edit.gitUserName = v);
        TextField email = Form.text(edit.gitUserEmail, "you@example.org", v -> edit.gitUserEmail = v);
        HBox identity = new HBox(10, name, email);
        HBox.setHgrow(name, Priority.ALWAYS);
        HBox.setHgrow(email, Priority.ALWAYS);

        Label extraMessage = Form.status(true, "");
        // Parses on every edit. Any error clears extraValid, which blocks Save, and the errors are
        // listed one per line under the field.
        TextArea extra = Form.area(edit.gitExtraConfig, "core.autocrlf=input", 4, v -> {
            edit.gitExtraConfig = v;
            var parsed = AppSettings.parseExtraConfig(v);
            extraValid.set(parsed.errors().isEmpty());
            extraMessage.setText(String.join("\n", parsed.errors()));
        });

        // Detection runs in the background; the combo box shows its prompt until the results
        // arrive.
        loadDetectedInstallations();
        validate();
        return Form.page(
                Form.heading("Which Git"),
                new VBox(10, builtIn, system, systemOptions, gitStatus, systemGit),
                Form.heading("Commit author"),
                Form.field("Name and e-mail", identity,
                        "Used only when neither the repository nor your own git configuration names an author. "
                                + "They are kept in Stemma's settings; your .gitconfig is never changed."),
                Form.heading("Confirmations"),
                Form.check("Ask before discarding or deleting files in the commit panel", edit.confirmDiscard,
                        v -> edit.confirmDiscard = v),
                Form.hint("Discarding throws changes away for good. Deleting untracked folders and resetting "
                        + "files with conflicts always ask, and so does the Discard button of the toolbar."),
                Form.check("Move deleted untracked files to the trash instead of deleting them",
                        edit.discardToTrash, v -> edit.discardToTrash = v),
                Form.hint("Untracked files are the only thing Git cannot bring back, so the trash is the "
                        + "safety net. It needs a system with a trash; if there is none, the files are deleted."),
                Form.check("Ask before amending a commit that is already published", edit.confirmAmendPublished,
                        v -> edit.confirmAmendPublished = v),
                Form.check("Ask once more before a hard reset", edit.confirmReset, v -> edit.confirmReset = v),
                Form.check("Keep a backup before a hard reset", edit.resetBackup,
                        v -> edit.resetBackup = v),
                Form.hint("A hard reset throws away changes to tracked files. The backup keeps the working "
                        + "tree and the old tip of the branch for 30 days (Repository settings → Backups), "
                        + "and the message after the reset has an Undo button."),
                Form.heading("Push"),
                Form.check("Offer a force push (with lease) when a push is rejected", edit.offerForcePush,
                        v -> edit.offerForcePush = v),
                Form.hint("The lease only overwrites the remote branch if it still is where you last saw it, "
                        + "so work that somebody else pushed meanwhile is never lost."),
                Form.check("Also allow a plain force push, without the lease", edit.allowPlainForce,
                        v -> edit.allowPlainForce = v),
                Form.check("Push the tags together with the branch", edit.pushTagsWithBranch,
                        v -> edit.pushTagsWithBranch = v),
                Form.heading("Fetch"),
                Form.check("Prune: remove remote-tracking branches that no longer exist on the remote",
                        edit.fetchPrune, v -> edit.fetchPrune = v),
                Form.hint("Applies to Fetch and Fetch all. Only the local references to the remote's "
                        + "branches are removed, never your own branches."),
                Form.check("Fetch automatically", edit.autoFetch, v -> edit.autoFetch = v),
                Form.field("Every", Form.segmented(AUTO_FETCH_MINUTES, nearest(AUTO_FETCH_MINUTES,
                                edit.autoFetchMinutes),
                        m -> m == 60 ? io.github.symelix.stemma.app.i18n.I18n.t("1 hour")
                                : io.github.symelix.stemma.app.i18n.I18n.t("{0} minutes", m),
                        m -> edit.autoFetchMinutes = m),
                        "Fetches all remotes of the open repositories, so the numbers of commits to pull and "
                                + "push, and the library cards, stay up to date without pressing Fetch. It never "
                                + "asks for a password: a repository that needs one is skipped and reported once. "
                                + "After a failure it waits longer and longer (up to an hour)."),
                Form.check("Also while the window is in the background", edit.autoFetchInBackground,
                        v -> edit.autoFetchInBackground = v),
                Form.heading("Ignore"),
                Form.field("Ignore rules from the menu of a file go to",
                        Form.segmented(io.github.symelix.stemma.app.git.IgnoreFile.Target.values(),
                                io.github.symelix.stemma.app.git.IgnoreFile.Target.of(edit.ignoreTarget),
                                t -> t.file + " (" + t.note + ")", t -> edit.ignoreTarget = t.key()),
                        ".gitignore is committed and shared with everybody. .git/info/exclude is only in this "
                                + "clone, for personal files such as editor settings. The menu offers the other "
                                + "file as well."),
                Form.heading("More git configuration"),
                Form.field("One section.name=value per line", extra,
                        "Applies to every command Stemma runs and wins over the configuration files, "
                                + "for example http.version=HTTP/1.1 or core.autocrlf=input. "
                                + "Nothing is written to any git configuration file."),
                extraMessage);
    }

    /**
     * Returns the entry closest to value, and on a tie keeps the earlier one. For example, 20
     * gives 15 (distance 5 against 10 for 30), 45 gives 30 (both distances are 15 and only a
     * strictly smaller one replaces), and 0 gives 5.
     */
    private static Integer nearest(Integer[] choices, int value) {
        Integer best = choices[0];
        for (Integer c : choices) {
            if (Math.abs(c - value) < Math.abs(best - value)) best = c;
        }
        return best;
    }

    /**
     * Renders both templates against fixed sample contexts (project, branch and merge target), so
     * the preview shows the placeholders filled in without a repository being open.
     */
    private Node messages() {
        var sample = io.github.symelix.stemma.app.git.MessageTemplates.Context
                .commit("my-project", "feature/ABC-123-login");
        var sampleMerge = io.github.symelix.stemma.app.git.MessageTemplates.Context.merge(
                "my-project", "feature/ABC-123-login", "develop");
        Label commitPreview = previewLabel();
        Label mergePreview = previewLabel();
        // Each edit stores the template and re-renders its preview at once.
        TextArea commit = Form.area(edit.commitTemplate, "[{ticket}] {name}\n\nBranch: {branch}", 4, v -> {
            edit.commitTemplate = v;
            commitPreview.setText(preview(v, sample));
        });
        TextArea merge = Form.area(edit.mergeTemplate, "Merge {source} into {target}", 3, v -> {
            edit.mergeTemplate = v;
            mergePreview.setText(preview(v, sampleMerge));
        });
        commitPreview.setText(preview(edit.commitTemplate, sample));
        mergePreview.setText(preview(edit.mergeTemplate, sampleMerge));
        StringBuilder help = new StringBuilder();
        // The help lists each placeholder with its description, one per line, in the map's
        // iteration order.
        io.github.symelix.stemma.app.git.MessageTemplates.PLACEHOLDERS
                .forEach((k, v) -> help.append(k).append("  ").append(v).append('\n'));
        Label placeholders = Ui.mono(help.toString().stripTrailing(), 11.5, 400, "text-2");
        return Form.page(
                Form.heading("Commit message"),
                Form.field("Template", commit, "The first line becomes the summary, the rest the description."),
                commitPreview,
                Form.check("Put the template into an empty commit form", edit.prefillCommit,
                        v -> edit.prefillCommit = v),
                Form.heading("Merge message"),
                Form.field("Template", merge, "Used by the Merge action. Empty = git's own message. "
                        + "Fast-forward merges create no commit and need no message."),
                mergePreview,
                Form.heading("Placeholders"),
                placeholders);
    }

    private static Label previewLabel() {
        Label l = Ui.mono("", 11.5, 400, "muted");
        l.setWrapText(true);
        l.setPadding(new Insets(6, 10, 6, 10));
        l.getStyleClass().add("recent-box");
        return l;
    }

    /**
     * An empty rendering is shown as "(nothing)", so the user sees when a template produces no
     * text at all.
     */
    private static String preview(String template,
                                  io.github.symelix.stemma.app.git.MessageTemplates.Context context) {
        String text = io.github.symelix.stemma.app.git.MessageTemplates.render(template, context);
        return text.isEmpty() ? "Preview: (nothing)" : "Preview: " + text;
    }

    private Node toolsSettings() {
        TextArea area = Form.area(edit.tools, "VS Code = code $FILE\nBeyond Compare [txt, java] = bcomp $FILE",
                5, v -> edit.tools = v);
        // Appends the preset lines after the existing text with exactly one line break in between,
        // and drops trailing blank lines first. On an empty area the presets become the whole
        // text.
        Button presets = Ui.button("Add known tools", "plain", "M12 5v14M5 12h14", () -> {
            String text = area.getText();
            area.setText((text.isBlank() ? "" : text.stripTrailing() + "\n")
                    + io.github.symelix.stemma.app.io.ExternalTools.PRESETS);
        });
        return new VBox(8,
                Form.field("One tool per line", area,
                        "Name = command, or Name [java, xml] = command for certain file types. "
                                + "A line that starts with # is switched off. $FILE is the file with its full "
                                + "path, $REL its path in the repository, $DIR the repository's folder and "
                                + "$LINE a line number. The command is started without a shell, so names "
                                + "with spaces need no quotes. Every tool adds \u201cOpen in <name>\u201d to "
                                + "the menu of a file."),
                new HBox(8, presets));
    }

    /**
     * Offers "auto" followed by the terminal keys known for this OS. The display text marks
     * entries that are not installed, checking the environment each time a row is drawn.
     */
    private Node terminalSettings(io.github.symelix.stemma.app.io.FileManager.Os os) {
        var env = System.getenv();
        var all = io.github.symelix.stemma.app.io.TerminalLauncher.Terminal.of(os);
        ComboBox<String> which = new ComboBox<>();
        which.getStyleClass().add("st-combo");
        which.setMaxWidth(Double.MAX_VALUE);
        // "auto" is stored as a key like any other, and a blank stored value is shown as "auto".
        which.getItems().add("auto");
        all.forEach(t -> which.getItems().add(t.key()));
        which.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String key) {
                if ("auto".equals(key)) {
                    return "Automatic (the first one that is installed)";
                }
                // A key with no matching terminal is shown as the key itself.
                var t = all.stream().filter(x -> x.key().equals(key)).findFirst();
                return t.map(x -> x.label()
                                + (io.github.symelix.stemma.app.io.TerminalLauncher.installed(os, x, env)
                                ? "" : " (not found)"))
                        .orElse(String.valueOf(key));
            }
            @Override public String fromString(String s) { return null; }
        });
        String current = edit.terminalProgram == null || edit.terminalProgram.isBlank()
                ? "auto" : edit.terminalProgram;
        // An unknown stored key is displayed as "auto", but the settings keep it until the user
        // picks another entry, because the listener is attached after this call.
        which.setValue(which.getItems().contains(current) ? current : "auto");
        which.valueProperty().addListener((o, a, b) -> edit.terminalProgram = b == null ? "auto" : b);
        TextField command = Form.mono(edit.terminalCommand, "Empty = the terminal chosen above",
                v -> edit.terminalCommand = v);
        VBox custom = new VBox(12,
                Form.field("Terminal", which,
                        "Which terminal the button starts. Automatic takes the first one that is installed."),
                Form.field("Command", command,
                        "Replaces the choice above. $DIR is the repository's folder, for example: "
                                + "wezterm start --cwd $DIR. The command is started without a shell, "
                                + "in that folder, so names with spaces need no quotes."));
        // The terminal choice and command are only editable while the toolbar button is enabled;
        // the checkbox below toggles this.
        custom.setDisable(!edit.terminalEnabled);
        return new VBox(12,
                Form.check("Show \u201cTerminal\u201d: a toolbar button that opens a terminal in the "
                        + "repository", edit.terminalEnabled, v -> {
                    edit.terminalEnabled = v;
                    custom.setDisable(!v);
                }),
                custom);
    }

    private Node integration() {
        // The OS decides only the default command shown in the prompt and the hint. An empty
        // setting still means that default.
        var os = io.github.symelix.stemma.app.io.FileManager.Os.current();
        String standard = switch (os) {
            case WINDOWS -> "explorer";
            case MAC -> "open";
            case LINUX -> "xdg-open";
        };
        TextField command = Form.mono(edit.fileManagerCommand, "Empty = " + standard,
                v -> edit.fileManagerCommand = v);
        VBox custom = new VBox(12,
                Form.field("Command", command,
                        "Replaces the default way. $DIR is the folder to show and $FILE the file to "
                                + "select (the folder itself when no file is meant), for example: "
                                + "nautilus --select $FILE. The command is started without a shell, so "
                                + "names with spaces need no quotes. Leave it empty to use " + standard + "."));
        // Disabled together with the file manager entry, and re-enabled by its checkbox.
        custom.setDisable(!edit.fileManagerEnabled);
        return Form.page(
                Form.heading("Terminal"),
                terminalSettings(os),
                Form.heading("Tools: Open in …"),
                toolsSettings(),
                Form.heading("Remotes"),
                Form.check("Show \u201cOpen on GitHub / GitLab / \u2026\u201d for commits, branches and "
                        + "files, and Repository \u2192 Open remote", edit.remoteLinksEnabled,
                        v -> edit.remoteLinksEnabled = v),
                Form.field("Servers of your own",
                        Form.area(edit.remoteHosts, "git.example.org = gitlab", 3,
                                v -> edit.remoteHosts = v),
                        "GitHub, GitLab, Bitbucket, Azure DevOps and Codeberg are recognised by their "
                                + "address. For another server write one line host = service (github, "
                                + "gitlab, bitbucket, azure or gitea). Only the address is opened in your "
                                + "browser; no credentials are used."),
                Form.heading("Open a file"),
                Form.check("Show \u201cOpen\u201d in the menu of a file: opens it with the program "
                        + "your system has for it", edit.openFileEnabled, v -> edit.openFileEnabled = v),
                Form.hint("Files of an old commit are opened as a read-only copy in the folder "
                        + "\"opened\" of Stemma's configuration, which is emptied when Stemma ends. "
                        + "Programs and scripts are only opened after a question."),
                Form.heading("File manager"),
                Form.check(io.github.symelix.stemma.app.i18n.I18n.t(
                        "Show \u201c{0}\u201d: a toolbar button for the repository and an entry in the menu of a file",
                        os.label()), edit.fileManagerEnabled, v -> {
                    edit.fileManagerEnabled = v;
                    custom.setDisable(!v);
                }),
                custom);
    }

    private Node merge() {
        TextField mergeCommand = Form.mono(edit.externalMergeCommand, "meld $LOCAL $BASE $REMOTE --output $MERGED",
                v -> edit.externalMergeCommand = v);
        VBox external = new VBox(12,
                Form.field("Merge tool command", mergeCommand,
                        "$BASE, $LOCAL (your side), $REMOTE (their side) and $MERGED (the result) are "
                                + "replaced by file names. The tool must save its result in $MERGED; when it "
                                + "ends with exit code 0 and no conflict markers are left, the file is marked "
                                + "as resolved. Binary files and files deleted on one side are always decided "
                                + "in Stemma."));
        external.setPadding(new Insets(0, 0, 0, 0));
        // The command field is only editable when the external tool is chosen, both when the page
        // opens and whenever the choice changes.
        external.setDisable(edit.mergeTool != AppSettings.MergeToolMode.EXTERNAL);
        return Form.page(
                Form.field("Resolve merge conflicts with",
                        Form.segmented(AppSettings.MergeToolMode.values(), edit.mergeTool,
                                m -> m == AppSettings.MergeToolMode.INTERNAL
                                        ? "Stemma's own merge tool" : "An external tool",
                                m -> { edit.mergeTool = m; external.setDisable(m != AppSettings.MergeToolMode.EXTERNAL); }),
                        "Stemma's merge tool shows your side, their side and the result next to each other."),
                external);
    }

    /**
     * Each change of proxy mode or address re-runs checkProxy, so Save is blocked exactly while a
     * manual proxy address is invalid.
     */
    private Node network() {
        TextField url = Form.mono(edit.proxyUrl, "http://proxy.example.org:3128", v -> {
            edit.proxyUrl = v; checkProxy();
        });
        TextField noProxy = Form.mono(edit.noProxy, "localhost, .intranet.example.org", v -> edit.noProxy = v);
        VBox manual = new VBox(10,
                Form.field("Proxy address", url, "Without user name and password: Stemma does not store those in the settings file."),
                Form.field("No proxy for", noProxy, "Comma separated hosts and domains that are reached directly."));
        // The address fields stay visible but disabled unless the mode is manual.
        manual.setDisable(edit.proxyMode != GitOptions.ProxyMode.MANUAL);

        Label sslWarning = Form.status(false,
                "Switching the check off makes HTTPS connections insecure: anyone on the network can read "
                        + "and change what is transferred.");
        // Setting managed together with visible removes the hidden warning from the layout, so it
        // leaves no gap.
        sslWarning.setVisible(!edit.verifySsl);
        sslWarning.setManaged(!edit.verifySsl);
        TextField ca = Form.mono(edit.caBundle, "Path of a PEM file; empty = the system's certificates",
                v -> edit.caBundle = v);
        Button browse = Ui.button("Browse…", "plain", "M3 6h6l2 2h10v11H3z", () -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Certificate authority file (PEM)");
            File selected = chooser.showOpenDialog(owner);
            if (selected != null) ca.setText(selected.getAbsolutePath());
        });
        CheckBox verify = Form.check("Verify the certificates of HTTPS servers", edit.verifySsl, v -> {
            edit.verifySsl = v;
            sslWarning.setVisible(!v);
            sslWarning.setManaged(!v);
        });
        // Validates the stored proxy once so the Save state is right as soon as the dialog opens.
        checkProxy();
        return Form.page(
                Form.heading("Proxy"),
                Form.segmented(GitOptions.ProxyMode.values(), edit.proxyMode, m -> switch (m) {
                    case SYSTEM -> "System / environment";
                    case NONE -> "No proxy";
                    case MANUAL -> "Manual";
                }, m -> { edit.proxyMode = m; manual.setDisable(m != GitOptions.ProxyMode.MANUAL); checkProxy(); }),
                manual,
                Form.heading("Certificates"),
                new VBox(8, verify, sslWarning),
                Form.field("Additional certificate authorities", Form.withButtons(ca, browse),
                        "For servers inside a company network whose certificate is signed by a company authority."),
                Form.heading("SSH"),
                Form.check("Trust the host key of an SSH server the first time it is seen",
                        edit.acceptNewSshHosts, v -> edit.acceptNewSshHosts = v),
                Form.hint("A key that later changes is still refused. Applies to system git; without it git "
                        + "asks, which a graphical program cannot answer, so the first connection fails."));
    }

    // ---------------------------------------------------------- logic

    private void applyBackendChoice() {
        // With system git, an empty or unparsable path becomes null, which the backend treats as
        // "find one automatically".
        edit.backend = builtIn.isSelected()
                ? new BackendSettings(BackendMode.BUILT_IN, null)
                : new BackendSettings(BackendMode.SYSTEM_GIT, parsedLocation().orElse(null));
    }

    /**
     * Unsupported versions keep their label with a "(too old)" suffix, so they can still be chosen
     * but validate will then reject them.
     */
    private static ListCell<GitInstallation> installationCell() {
        return new ListCell<>() {
            @Override protected void updateItem(GitInstallation item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : item.label() + (item.isSupported() ? "" : "  (too old)"));
            }
        };
    }

    /**
     * Runs discovery off the JavaFX thread and applies the results through runLater, because the
     * controls may only be touched on the JavaFX thread. The "best" text shown here is independent
     * of the current choice.
     */
    private void loadDetectedInstallations() {
        Thread.startVirtualThread(() -> {
            List<GitInstallation> installations = discovery.discover();
            Optional<GitInstallation> best = discovery.findBest();
            Platform.runLater(() -> {
                detected.getItems().setAll(installations);
                detected.setPromptText(installations.isEmpty()
                        ? "No git installation detected"
                        : "Choose a detected installation …");
                systemGit.setText(best.isPresent()
                        ? "System git found: " + best.get().versionOutput() + " (" + best.get().executable() + ")"
                        : "No system git (2.30 or newer) found on this computer.");
            });
        });
    }

    /**
     * Whitespace around the path is ignored. An empty text and a syntactically invalid path both
     * give empty; validate separates the two by checking the raw text as well.
     */
    private Optional<Path> parsedLocation() {
        String text = location.getText() == null ? "" : location.getText().strip();
        if (text.isEmpty()) return Optional.empty();
        try {
            return Optional.of(Path.of(text));
        } catch (InvalidPathException e) {
            return Optional.empty();
        }
    }

    /**
     * The built-in backend and an invalid path are decided at once. Otherwise Save is blocked and
     * the path, or the best installation when there is none, is checked on a virtual thread.
     */
    private void validate() {
        // Taken first, so even an immediate return makes any checks still running out of date.
        int generation = validationGeneration.incrementAndGet();
        if (builtIn.isSelected()) {
            setGitStatus(true, "The built-in Git works everywhere without any installation. "
                    + "Some features (worktrees, partial clones, native hooks, commit signing) need system git.");
            return;
        }
        String text = location.getText() == null ? "" : location.getText().strip();
        Optional<Path> path = parsedLocation();
        // Text that is present but not a path is an error, while empty text means automatic
        // detection.
        if (!text.isEmpty() && path.isEmpty()) {
            setGitStatus(false, "Not a valid path.");
            return;
        }
        // Blocks Save until the check finishes, so an unchecked path cannot be saved.
        gitUsable.set(false);
        gitStatus.setText("Checking …");
        Thread.startVirtualThread(() -> {
            Optional<GitInstallation> found = path.isPresent()
                    ? discovery.resolve(path.get(), "Configured")
                    : discovery.findBest();
            Platform.runLater(() -> {
                // Typing "/usr/bin/git" starts one check per keystroke; only the one whose
                // generation is still current updates the status, so a slow earlier check cannot
                // overwrite the latest result.
                if (generation != validationGeneration.get()) return;
                if (found.isEmpty()) {
                    setGitStatus(false, path.isPresent()
                            ? "No git installation found there. Choose the install directory or the git executable."
                            : "No suitable git (2.30 or newer) found. Install git or choose a location.");
                } else if (!found.get().isSupported()) {
                    setGitStatus(false, "Git " + found.get().version() + " is too old: version 2.30 or newer is required.");
                } else {
                    setGitStatus(true, "Usable: " + found.get().versionOutput() + "\n" + found.get().executable());
                }
            });
        });
    }

    /**
     * Keeps the Save flag, the status text and its colour in step; errors are shown in red.
     */
    private void setGitStatus(boolean ok, String message) {
        gitUsable.set(ok);
        gitStatus.setText(message);
        gitStatus.setStyle(Ui.font(12, 400, false, ok ? "text-2" : "red-text"));
    }

    private void checkProxy() {
        // Only the manual mode needs an address, so the other modes always count as valid.
        boolean ok = edit.proxyMode != GitOptions.ProxyMode.MANUAL || validProxy(edit.proxyUrl);
        proxyValid.set(ok);
    }

    /** A proxy address with a host and no credentials: {@code http://host:port} or just {@code host:port}. */
    public static boolean validProxy(String text) {
        if (text == null || text.isBlank()) return false;
        try {
            URI uri = URI.create(text.contains("://") ? text.strip() : "http://" + text.strip());
            return uri.getHost() != null && uri.getUserInfo() == null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Resolves "~" and "~/…" against the user.home property, falling back to "." when it is
     * missing. For example, "~/src" becomes the home folder plus src. An empty value also means
     * the home folder, and any other text is returned stripped but otherwise unchanged.
     */
    private static String expand(String text) {
        String t = text == null ? "" : text.strip();
        if (t.isEmpty() || t.equals("~")) return System.getProperty("user.home", ".");
        return t.startsWith("~/") ? Path.of(System.getProperty("user.home", "."))
                .resolve(t.substring(2)).toString() : t;
    }

    /**
     * The declaration order must match the order of the segmented buttons, because colourTheme
     * finds the Automatic button by its ordinal.
     */
    private enum ThemeChoice {
        LIGHT("Light"), DARK("Dark"), AUTOMATIC("Automatic");
        final String label;
        ThemeChoice(String label) { this.label = label; }
    }
}
