/*
 * Builds a five-page settings overlay for one repository, covering remotes, ignore rules,
 * per-repository configuration and account, logo, and hard-reset backups. Each page builder
 * creates its controls and starts an asynchronous read through RepositoryService.submit, and the
 * result is applied on the JavaFX thread through Platform.runLater. Remote edits and backup
 * deletions are written at once and the affected list is reloaded afterwards. Ignore text,
 * configuration fields, the account and the logo are held in fields next to their loaded
 * originals, and save writes only the differences when the overlay's Save button calls it.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.credential.CredentialService.Account;
import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.ProjectLogo;
import io.github.symelix.stemma.app.ui.dialog.DialogOverlay;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.BackupInfo;
import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.RemoteInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * The settings of ONE repository: its remotes, its ignore rules, the author and the account
 * used here, its logo and its backups.
 *
 * <p>"Shared" ignore rules live in {@code .gitignore}; "Only on this computer" edits the
 * {@code .git/info/exclude} file instead.
 */
public final class RepoSettingsDialog {

    /**
     * Supplies the repository service, the credential store, toasts and the logo cache used below.
     */
    private final Host host;
    private final RepositoryService service;
    private final Path workTree;
    /**
     * Set by create right after construction and before any page is built, because showLogo passes
     * it to the automatic logo search.
     */
    private String name = "";

    /** Called after the remotes or the configuration of the repository changed. */
    private final Runnable onChanged;

    /**
     * Assigned in create only after all five pages exist; the page builders only start loads, and
     * the code that calls setMessage on it runs later, from callbacks or button actions.
     */
    private DialogOverlay overlay;

    /**
     * Rebuilt from scratch by every loadBackups call, including the one after a Delete.
     */
    private final VBox backupRows = new VBox(8);
    /** Called when Restore is pressed on a backup. */
    private final java.util.function.Consumer<BackupInfo> onRestore;

    /**
     * Cleared and refilled by loadRemotes after every remote change, and always ends with the row
     * for adding a remote.
     */
    private final VBox remoteRows = new VBox(10);

    private final TextArea ignoreText = new TextArea();
    private final Label ignoreInfo = Form.hint("");
    /**
     * Read only by ignorePath; it is switched only after the current text has been saved or found
     * unchanged.
     */
    private boolean editingExclude; // false: .gitignore (the project's rules), true: info/exclude

    /**
     * Set only by loadIgnore, so saving writes the file whose text was loaded into the field even
     * if editingExclude has changed since then.
     */
    private Path ignoreFile;        // the file the field is shown for
    /**
     * Recomputed by the text listener on every edit by comparing with ignoreOriginal, so typing a
     * change and then undoing it clears the flag again.
     */
    private boolean ignoreDirty;
    private String ignoreOriginal = "";

    /**
     * The settings this dialog can change: the configuration key, the label shown, the prompt
     * and the hint on what it does.
     */
    private static final String[][] CONFIG_FIELDS = {
            {"user.name", "Author name", "Your name",
                    "For commits in this repository only. Empty = the name from Stemma's or your global settings."},
            {"user.email", "Author e-mail", "you@example.org",
                    "For commits in this repository only, for example to use your work address here."},
            {"credential.helper", "Credential helper", "e.g. store, cache --timeout=3600, manager",
                    "Where system git finds the password or token for this repository's HTTPS remotes. "
                            + "Empty = your global setting. The built-in Git does not use credential helpers."},
            {"core.sshCommand", "SSH command", "ssh -i ~/.ssh/id_work -o IdentitiesOnly=yes",
                    "Lets this repository use its own SSH key. Empty = your global setting or the SSH agent. "
                            + "System git only."}
    };
    /**
     * Keyed by configuration name in CONFIG_FIELDS order; a field stays disabled until its value
     * has loaded, and save reads a disabled field as "not loaded" and skips it.
     */
    private final Map<String, TextField> configFields = new LinkedHashMap<>();
    /**
     * Loaded values, with unset keys stored as empty strings; it also holds stemma.account, which
     * has no text field.
     */
    private final Map<String, String> configOriginal = new LinkedHashMap<>();

    /** The account used for this repository, or Automatic (pick by host). */
    private final ComboBox<Account> accountChoice = new ComboBox<>();
    /**
     * A marker entry with an empty id that is recognised by identity in the converter and the cell
     * factory; saving it writes id "", which unsets stemma.account.
     */
    private static final Account AUTOMATIC = new Account("", "Automatic: by the remote's host",
            CredentialLookup.Kind.HTTPS, "", "", "", false);

    /** The logo: the chosen file ({@code stemma.logo} in this repository's configuration). */
    private String logoOriginal = "";
    /**
     * An empty string means "search automatically"; save compares it with logoOriginal to decide
     * whether stemma.logo is written.
     */
    private String logoChosen = "";
    private final ImageView logoPreview = new ImageView();
    private final Label logoInfo = Form.hint("");

    /**
     * Private: instances come only from create, which also sets name and overlay.
     */
    private RepoSettingsDialog(Host host, Path workTree, Runnable onChanged,
                               Consumer<BackupInfo> onRestore) {
        this.host = host;
        this.service = host.service();
        this.workTree = workTree;
        this.onChanged = onChanged;
        this.onRestore = onRestore;
    }

    /** Without a restore handler: pressing Restore on a backup does nothing. */
    public static DialogOverlay create(Host host, Path workTree, String name, Runnable onChanged,
                                       Runnable close) {
        // Delegates with a consumer that ignores the backup.
        return create(host, workTree, name, onChanged, b -> {}, close);
    }

    /**
     * The dialog's save method is passed as the Save action; the page builders run in the listed
     * order, so every asynchronous load starts before the overlay itself exists.
     */
    public static DialogOverlay create(Host host, Path workTree, String name, Runnable onChanged,
                                       Consumer<BackupInfo> onRestore, Runnable close) {
        RepoSettingsDialog d = new RepoSettingsDialog(host, workTree, onChanged, onRestore);
        d.name = name;
        // Each page call below starts its own background read, so the pages fill in independently
        // as their results arrive.
        d.overlay = new DialogOverlay("Repository settings: " + name,
                List.of(new DialogOverlay.Page("Remotes", d.remotes()),
                        new DialogOverlay.Page("Ignore rules", d.ignore()),
                        new DialogOverlay.Page("Author & access", d.authentication()),
                        new DialogOverlay.Page("Logo", d.logo()),
                        new DialogOverlay.Page("Backups", d.backups())),
                "Save", d::save, null, close);
        return d.overlay;
    }

    /** Which logo the project has, default: look for one, or a picture of your own. */
    private Node logo() {
        // The image is decoded at 144 pixels (see showLogo) and scaled into this 72-pixel box with
        // its aspect ratio kept.
        logoPreview.setFitWidth(72);
        logoPreview.setFitHeight(72);
        logoPreview.setPreserveRatio(true);
        logoPreview.setSmooth(true);
        logoPreview.setId("logo-preview");
        logoInfo.setId("logo-info");

        Button choose = Ui.button("Choose file…", "secondary", this::chooseLogo);
        choose.setId("logo-choose");
        // Only resets the pending choice and the preview; the configuration changes only when save
        // writes stemma.logo as unset.
        Button automatic = Ui.button("Search automatically", "plain", () -> {
            logoChosen = "";
            showLogo();
        });
        automatic.setId("logo-automatic");

        VBox side = new VBox(10, logoInfo, new HBox(8, choose, automatic));
        HBox.setHgrow(side, Priority.ALWAYS);
        HBox row = new HBox(18, logoPreview, side);
        row.setAlignment(Pos.TOP_LEFT);

        // Reads stemma.logo in the background; on an error both original and chosen become "", so
        // save writes nothing for the logo unless the user picks one.
        service.submit(workTree, repo -> repo.config("stemma.logo").orElse(""))
                .whenComplete((value, error) -> Platform.runLater(() -> {
                    logoOriginal = error == null ? value : "";
                    logoChosen = logoOriginal;
                    showLogo();
                }));
        // Shows the automatic result at once, since logoChosen is still "" until the configuration
        // arrives.
        showLogo();

        return Form.page(
                Form.heading("Project logo"),
                Form.hint("The logo of the project is shown in front of its name in the toolbar, "
                        + "in the library and on the overview page. Stemma looks for a picture "
                        + "called logo, or like the repository, in the usual places "
                        + "(the main folder, logo/, img/, resources/, docs/ …). "
                        + "Choose a file here if it is somewhere else or if another picture is the "
                        + "logo. PNG, JPEG, GIF and BMP files can be shown. "
                        + "The choice is kept in the configuration of this repository (stemma.logo), "
                        + "not in its files."),
                row);
    }

    private void showLogo() {
        // shown is what the preview displays, while chosenWorks tells whether the chosen value
        // itself resolves to a file; the text below is picked from these two.
        Optional<Path> shown = ProjectLogo.find(workTree, name, logoChosen);
        boolean chosenWorks = ProjectLogo.resolve(workTree, logoChosen).isPresent();
        logoPreview.setImage(shown
                .map(f -> new Image(f.toUri().toString(), 144, 144, true, true))
                .orElse(null));
        // Three cases: a working choice names it; otherwise an automatically found picture is
        // named, with a warning when a choice was set; otherwise no logo, again warning about a
        // set but unusable choice. For example, a chosen "art/x.png" that is missing while
        // "logo.png" is found gives the "instead" message.
        String text;
        if (!logoChosen.isBlank() && chosenWorks) {
            text = I18n.t("Chosen: {0}", logoChosen);
        } else if (shown.isPresent()) {
            // The chosen file is missing or unusable: name it apart from the automatic find.
            String found = ProjectLogo.stored(workTree, shown.get());
            text = logoChosen.isBlank()
                    ? I18n.t("Found automatically: {0}", found)
                    : I18n.t("The chosen file {0} is not there or no picture that can be shown. "
                            + "Found automatically instead: {1}", logoChosen, found);
        } else {
            text = logoChosen.isBlank()
                    ? I18n.t("No logo found.")
                    : I18n.t("The chosen file {0} is not there or no picture that can be shown. "
                            + "No logo found.", logoChosen);
        }
        logoInfo.setText(text);
    }

    private void chooseLogo() {
        // The filter limits the chooser to the five picture types that ProjectLogo.supported is
        // checked against below.
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.t("Logo of the project"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18n.t("Pictures"),
                "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
        // Starts in the working tree only when it is a directory; otherwise the chooser opens at
        // its platform default.
        if (java.nio.file.Files.isDirectory(workTree)) {
            chooser.setInitialDirectory(workTree.toFile());
        }
        // With no scene yet the chooser has no owner window.
        File picked = chooser.showOpenDialog(overlay.getScene() == null
                ? null : overlay.getScene().getWindow());
        // Cancelling keeps the current choice.
        if (picked == null) return;
        // The choice stays unchanged and the error is shown in the overlay.
        if (!ProjectLogo.supported(picked.toPath())) {
            // Do not take a file that cannot be shown as a picture.
            overlay.setMessage("This kind of file cannot be shown: use a PNG, JPEG, GIF or BMP file.", true);
            return;
        }
        // Clears any earlier unsupported-file message before taking the new choice.
        overlay.setMessage("", false);
        // Stored in the form ProjectLogo.stored gives, which showLogo turns back into a file
        // through ProjectLogo.resolve.
        logoChosen = ProjectLogo.stored(workTree, picked.toPath());
        showLogo();
    }

    private Node backups() {
        // Starts the asynchronous read; the rows appear in backupRows when it completes.
        loadBackups();
        return Form.page(
                Form.heading("Backups before a hard reset"),
                Form.hint("A hard reset keeps the files of the working tree and the old tip of the "
                        + "branch for 30 days (Settings → Git → Confirmations switches this off). "
                        + "Restore puts the files back and sets the current branch to the commit "
                        + "it was at then. What is in the working tree now is saved as a backup "
                        + "first, so a restore can be undone."),
                Form.hint("Discarding lines or hunks of a file keeps a backup in the same way."),
                backupRows);
    }

    private void loadBackups() {
        // Pruning and listing run in the same background task, so the list never shows a backup
        // that pruning just removed.
        service.submit(workTree, repo -> {
            // Expired backups are deleted before the list is read.
            RealRepoController.pruneBackups(repo);
            return RealRepoController.allBackups(repo);
        }).whenComplete((list, error) -> Platform.runLater(() -> {
            // Clearing first makes a reload after Delete replace the rows rather than append to
            // them.
            backupRows.getChildren().clear();
            if (error != null) {
                backupRows.getChildren().add(Form.status(false,
                        "Cannot read the backups: " + RealRepoController.message(error)));
                return;
            }
            // With an empty list only the hint is added, since the loop below adds nothing.
            if (list.isEmpty()) {
                Label none = Form.hint("There are no backups.");
                none.setId("backups-empty");
                backupRows.getChildren().add(none);
            }
            for (BackupInfo backup : list) {
                backupRows.getChildren().add(backupRow(backup));
            }
        }));
    }

    private Node backupRow(BackupInfo backup) {
        // The time the backup was taken, in the local time zone.
        String when = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withZone(java.time.ZoneId.systemDefault())
                .format(backup.created());
        VBox text = new VBox(2, Ui.label(backup.message(), 12.5, 500, "text"),
                Ui.mono(when + "  ·  " + backup.headId().substring(0, Math.min(7,
                        backup.headId().length())), 11, 400, "faint"));
        HBox.setHgrow(text, Priority.ALWAYS);

        // Hands the backup to the handler given to create; with the short create overload nothing
        // happens.
        Button restore = Ui.button("Restore", "plain", () -> onRestore.accept(backup));
        restore.setId("backup-restore");
        // Deletes the backup's ref in the background; whether it fails (toast) or succeeds, the
        // list is reloaded so it matches the repository.
        Button delete = Ui.button("Delete", "plain", () -> service.submit(workTree, repo -> {
            repo.deleteBackup(backup.ref());
            return null;
        }).whenComplete((x, error) -> Platform.runLater(() -> {
            if (error != null) {
                host.toast(RealRepoController.message(error), Tone.ERROR);
            }
            loadBackups();
        })));
        delete.setId("backup-delete");
        HBox row = new HBox(10, text, restore, delete);
        row.setAlignment(Pos.CENTER_LEFT);
        // Lets code that walks backupRows find which backup a row shows.
        row.setUserData(backup); // the backup this row shows
        return row;
    }

    private Node remotes() {
        // Starts the asynchronous read that fills remoteRows.
        loadRemotes();
        return Form.page(
                Form.heading("Remotes"),
                Form.hint("Other places this repository exchanges commits with, such as origin. "
                        + "Changes on this page apply immediately."),
                remoteRows);
    }

    private void loadRemotes() {
        service.submit(workTree, repo -> repo.remotes())
                .whenComplete((remotes, error) -> Platform.runLater(() -> {
                    remoteRows.getChildren().clear();
                    if (error != null) {
                        remoteRows.getChildren().add(Form.status(false,
                                "Cannot read the remotes: " + RealRepoController.message(error)));
                        return;
                    }
                    // The hint does not replace the add row, which is still appended after the
                    // loop.
                    if (remotes.isEmpty()) {
                        remoteRows.getChildren().add(Form.hint("This repository has no remote yet."));
                    }
                    for (RemoteInfo remote : remotes) {
                        remoteRows.getChildren().add(remoteRow(remote));
                    }
                    remoteRows.getChildren().add(newRemoteRow());
                }));
    }

    private Node remoteRow(RemoteInfo remote) {
        // This local name hides the dialog's name field inside this method.
        TextField name = Form.mono(remote.name(), "name", v -> {});
        fixWidth(name);
        TextField url = Form.mono(remote.url(), "https://… or git@host:path.git", v -> {});
        HBox.setHgrow(url, Priority.ALWAYS);

        // Apply renames and/or changes the address in ONE row.
        Button apply = Ui.button("Apply", "plain", () -> {});
        apply.setDisable(true);
        // The && is evaluated before the ||: Apply is disabled when both stripped values equal the
        // loaded ones, or when either field is blank. Changing only the address of origin enables
        // it; blanking the name disables it whatever else changed.
        Runnable changed = () -> apply.setDisable(
                name.getText().strip().equals(remote.name())
                        && url.getText().strip().equals(remote.url())
                        || name.getText().isBlank() || url.getText().isBlank());
        name.textProperty().addListener((o, a, b) -> changed.run());
        url.textProperty().addListener((o, a, b) -> changed.run());
        apply.setOnAction(e -> {
            String newName = name.getText().strip();
            String newUrl = url.getText().strip();
            // The success message names the new remote name.
            remoteChange("Changed remote " + newName, repo -> {
                String current = remote.name();
                // Renaming happens first, and the address is then set under the new name; renaming
                // origin to upstream with a new address therefore calls renameRemote("origin",
                // "upstream") and then setRemoteUrl("upstream", url).
                if (!newName.equals(current)) {
                    repo.renameRemote(current, newName);
                    current = newName; // rename first, then change the address under the new name
                }
                if (!newUrl.equals(remote.url())) {
                    repo.setRemoteUrl(current, newUrl);
                }
                return null;
            });
        });

        // Removal stays a deliberate two-click action: the button asks first.
        Button remove = Ui.button("Remove", "danger-ghost", () -> {});
        // The first click only relabels the button and the second click removes the remote; the
        // label goes back only when loadRemotes rebuilds the rows.
        remove.setOnAction(e -> {
            if (!"Really remove?".equals(remove.getText())) {
                remove.setText("Really remove?");
                return;
            }
            remoteChange("Removed remote " + remote.name(),
                    repo -> { repo.removeRemote(remote.name()); return null; });
        });

        HBox row = new HBox(8, name, url, apply, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * A fixed 130-pixel width keeps the name column aligned across rows while the address field
     * takes the remaining space.
     */
    private static void fixWidth(TextField field) {
        field.setMinWidth(130);
        field.setPrefWidth(130);
        field.setMaxWidth(130);
    }

    private Node newRemoteRow() {
        TextField name = Form.mono("", "new name", v -> {});
        fixWidth(name);
        TextField url = Form.mono("", "https://… or git@host:path.git", v -> {});
        HBox.setHgrow(url, Priority.ALWAYS);
        Button add = Ui.button("Add", "primary", () -> {});
        add.setDisable(true);
        // Enabled only when both fields have non-blank text; the values are stripped when added.
        Runnable changed = () -> add.setDisable(name.getText().isBlank() || url.getText().isBlank());
        name.textProperty().addListener((o, a, b) -> changed.run());
        url.textProperty().addListener((o, a, b) -> changed.run());
        add.setOnAction(e -> {
            String n = name.getText().strip();
            String u = url.getText().strip();
            // On success the rows are rebuilt, so a fresh empty add row replaces this one.
            remoteChange("Added remote " + n, repo -> { repo.addRemote(n, u); return null; });
        });
        HBox row = new HBox(8, name, url, add);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new javafx.geometry.Insets(10, 0, 0, 0));
        return row;
    }

    /**
     * Runs the operation in the background and reports the result in the overlay; onChanged runs
     * only on success.
     */
    private void remoteChange(String success, Function<GitRepository, Object> op) {
        service.submit(workTree, op).whenComplete((result, error) -> Platform.runLater(() -> {
            if (error != null) {
                overlay.setMessage(RealRepoController.message(error), true);
            } else {
                overlay.setMessage(success, false);
                onChanged.run();
            }
            // The rows are reloaded even after a failure, so a partly applied rename or address
            // change shows as it actually is.
            loadRemotes(); // the dialog shows reality, not what one believed to have done
        }));
    }

    private Node ignore() {
        ignoreText.getStyleClass().addAll("st-input", "st-mono");
        ignoreText.setPrefRowCount(16);
        ignoreText.setPromptText(I18n.t("# one pattern per line, for example\n*.log\n/build/\n.idea/"));
        // Keeps ignoreDirty in step with the text without separate change tracking.
        ignoreText.textProperty().addListener((o, a, b) -> ignoreDirty = !b.equals(ignoreOriginal));

        Path gitDir = workTree.resolve(".git");
        // When .git is not a directory the switch is disabled and editing stays on .gitignore,
        // since the exclude path under .git/info could not be used.
        boolean hasGitDir = java.nio.file.Files.isDirectory(gitDir);
        var which = Form.segmented(new Boolean[]{false, true}, false,
                exclude -> exclude
                        ? "Only on this computer (.git/info/exclude)"
                        : "Shared with everyone (.gitignore)",
                exclude -> {
                    // If the current text cannot be written, editingExclude and the field stay as
                    // they are, so the unsaved rules are not replaced.
                    if (!saveIgnoreIfDirty()) return; // keep the edits in front of your eyes
                    editingExclude = exclude;
                    loadIgnore();
                });
        which.setDisable(!hasGitDir);

        // Reads the file on the calling thread, unlike the other pages, which load through the
        // service.
        loadIgnore();
        // Replaces the field and clears the dirty flag, discarding unsaved edits without asking.
        Button reload = Ui.button("Reload from disk", "plain", this::loadIgnore);
        return Form.page(Form.heading("Ignore rules"),
                which, ignoreInfo, ignoreText, new HBox(8, reload));
    }

    private Path ignorePath() {
        return editingExclude
                ? workTree.resolve(".git").resolve("info").resolve("exclude")
                : workTree.resolve(".gitignore");
    }

    private void loadIgnore() {
        // ignoreFile is updated before the read, so it already names the new file if the read
        // fails.
        ignoreFile = ignorePath();
        String text = "";
        // A missing file reads as empty text rather than as an error.
        boolean exists = java.nio.file.Files.isRegularFile(ignoreFile);
        try {
            if (exists) text = java.nio.file.Files.readString(ignoreFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On a read error the field, the original and the dirty flag keep their previous
            // values.
            ignoreInfo.setText("Cannot read " + ignoreFile.getFileName() + ": " + e.getMessage());
            return;
        }
        // The original is set before the text so that the listener fired by setText compares
        // against the new value.
        ignoreOriginal = text;
        ignoreText.setText(text);
        ignoreDirty = false;
        ignoreInfo.setText((editingExclude
                ? "Rules for files only you have, such as editor settings. They are not committed."
                : "Rules for everyone who uses this repository. The file is part of the repository, "
                + "so commit it after changing it.")
                + (exists ? "" : " The file does not exist yet; it is created when you save."));
    }

    /** Returns false when the disk refused, so the caller can keep the edits. */
    private boolean saveIgnoreIfDirty() {
        // Unchanged text counts as success without touching the disk.
        if (!ignoreDirty) return true;
        try {
            Path file = ignoreFile; // the instance field: what is on screen is what is saved
            // Creates a missing parent directory, such as .git/info, before writing the exclude
            // file.
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.writeString(file, ignoreText.getText(), StandardCharsets.UTF_8);
            // The saved text becomes the new baseline for the dirty check.
            ignoreOriginal = ignoreText.getText();
            ignoreDirty = false;
            return true;
        } catch (IOException e) {
            // A write error goes to the overlay and the false result tells the caller to keep the
            // edits.
            overlay.setMessage("Cannot write " + ignoreFile.getFileName() + ": " + e.getMessage(), true);
            return false;
        }
    }

    private Node authentication() {
        VBox box = new VBox(16);
        // Each row gives the configuration key, the label, the prompt and the hint, in that order.
        for (String[] f : CONFIG_FIELDS) {
            TextField t = Form.mono("", f[2], v -> {});
            // Disabled fields are skipped by save, so a failed read never overwrites a value with
            // "".
            t.setDisable(true); // until the values from the repository are loaded
            configFields.put(f[0], t);
            box.getChildren().add(Form.field(f[1], t, f[3]));
        }

        var credentials = host.credentials();
        accountChoice.getStyleClass().add("st-combo");
        accountChoice.setMaxWidth(Double.MAX_VALUE);
        accountChoice.getItems().add(AUTOMATIC);
        // Without a credential store only the Automatic entry is offered.
        if (credentials != null) accountChoice.getItems().addAll(credentials.accounts());
        accountChoice.setConverter(new StringConverter<>() {
            @Override public String toString(Account a) {
                // Automatic shows its own label, and real accounts use describe().
                return a == null ? "" : a == AUTOMATIC ? a.label() : a.describe();
            }
            @Override public Account fromString(String s) { return null; }
        });
        accountChoice.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(Account a, boolean empty) {
                super.updateItem(a, empty);
                setText(empty || a == null ? null : a == AUTOMATIC ? a.label() : a.describe());
            }
        });
        // Stays disabled on Automatic until the configuration has loaded, so save ignores it
        // before then.
        accountChoice.setValue(AUTOMATIC);
        accountChoice.setDisable(true);
        box.getChildren().add(Form.field("Account for the remotes", accountChoice,
                "Which of your accounts (see Settings → Accounts) this repository uses to log in. "
                        + "Automatic picks the account for the remote's host."));

        // Load the values of the repository itself.
        service.submit(workTree, repo -> {
            Map<String, String> values = new LinkedHashMap<>();
            // An unset key becomes "" here, matching what save compares against.
            for (String[] f : CONFIG_FIELDS) values.put(f[0], repo.config(f[0]).orElse(""));
            values.put("stemma.account", repo.config("stemma.account").orElse(""));
            return values;
        }).whenComplete((values, error) -> Platform.runLater(() -> {
            if (error != null) {
                overlay.setMessage("Cannot read the configuration: " + RealRepoController.message(error), true);
                return;
            }
            // stemma.account is recorded in configOriginal too, but it has no text field to fill.
            values.forEach((key, value) -> {
                configOriginal.put(key, value);
                if (configFields.containsKey(key)) {
                    configFields.get(key).setText(value);
                    configFields.get(key).setDisable(false);
                }
            });
            // Selects the account whose id matches; an unset value matches Automatic's empty id,
            // and an id with no matching account leaves Automatic selected.
            String chosen = values.getOrDefault("stemma.account", "");
            accountChoice.getItems().stream().filter(a -> a.id().equals(chosen)).findFirst()
                    .ifPresent(accountChoice::setValue);
            // Enabled only on success, so a failed read leaves it disabled and save skips it.
            accountChoice.setDisable(false);
        }));
        return Form.page(Form.heading("Author and access for this repository"),
                Form.hint("These are saved in this repository's own configuration (.git/config)."),
                box);
    }

    /**
     * Saves every page at once: only values that were loaded and then changed are written.
     * False when the ignore file could not be written.
     */
    private boolean save() {
        // Returns false before any configuration is written when the ignore file cannot be saved.
        if (!saveIgnoreIfDirty()) return false;
        Map<String, String> changes = new LinkedHashMap<>();
        configFields.forEach((key, field) -> {
            if (field.isDisabled()) return; // did not load: do not invent a value
            String now = field.getText().strip();
            // Values are stripped before comparing, so a field left at its loaded value with only
            // a trailing space added is not written.
            if (!now.equals(configOriginal.getOrDefault(key, ""))) changes.put(key, now);
        });
        // A disabled combo means the account setting never loaded, so it is left untouched.
        if (!accountChoice.isDisable()) {
            String id = accountChoice.getValue() == null ? "" : accountChoice.getValue().id();
            if (!id.equals(configOriginal.getOrDefault("stemma.account", ""))) {
                changes.put("stemma.account", id);
            }
        }
        if (!logoChosen.equals(logoOriginal)) {
            // A logo choice counts as changed even if it fails to resolve; the preview text has
            // already warned about that case.
            changes.put("stemma.logo", logoChosen); // "" removes the choice: back to the automatic find
        }
        // With nothing to write, no task is submitted and saving succeeds at once.
        if (changes.isEmpty()) return true;
        service.submit(workTree, repo -> {
            changes.forEach((key, value) -> {
                // An emptied field unsets its key instead of storing an empty value.
                if (value.isEmpty()) repo.unsetConfig(key);
                else repo.setConfig(key, value);
            });
            return null;
        }).whenComplete((r, error) -> Platform.runLater(() -> {
            if (error != null) {
                host.toast(I18n.t("Cannot save the repository settings: {0}",
                        RealRepoController.message(error)), Tone.ERROR);
            } else {
                host.toast("Repository settings saved", Tone.OK);
                // The logo baseline moves only after a successful write, and the cached logo for
                // this working tree is dropped so the new choice is looked up again.
                logoOriginal = logoChosen;
                host.logos().invalidate(workTree.toString());
                onChanged.run();
            }
        }));
        return true;
    }
}
