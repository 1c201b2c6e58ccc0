/*
 * Builds the context menu of a changed file in a commit, several commits or the working copy, and
 * carries out its items. menu() turns the selection into one revision ("wip" or a commit id) and
 * adds items based on the file's status and the settings. Opening, tools, ignoring, untracking and
 * blame run inside s.run(ctl -> …), and each helper forks on "wip" versus a commit: working-copy
 * files are used in place, a commit's version goes through the controller. Ignore and untrack
 * collect a pattern and a target file in a modal; blame builds its own dialog, whose lines can
 * open blame again one commit earlier.
 */
package io.github.symelix.stemma.app.ui;

import static io.github.symelix.stemma.app.ui.CommitMenu.item;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.DiscardPlan;
import io.github.symelix.stemma.app.git.IgnoreFile;
import io.github.symelix.stemma.app.git.RemoteUrls;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.ExternalTools;
import io.github.symelix.stemma.app.io.FileOpener;
import io.github.symelix.stemma.app.model.Author;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.diff.BlamePanel;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.BlameOptions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The menu of a changed file, of a commit or of the working copy: open it (as of that commit),
 * open it in a configured tool, show it in the file manager, ignore it or stop tracking it,
 * discard its changes, its history and its blame.
 */
final class FileMenu {

    private FileMenu() {
    }

    static void show(RepoScreen s, String sel, FileChange f, double screenX, double screenY) {
        menu(s, sel, f).show(s, screenX, screenY);
    }

    /** The items for {@code f}; {@code sel} is a commit id, "wip" or "combined" (several commits). */
    static ContextMenu menu(RepoScreen s, String sel, FileChange f) {
        // "wip" stands for the working copy; any other value is treated as a revision.
        boolean wip = "wip".equals(sel);
        // Several commits show the file as of the newest of them.
        String rev = "combined".equals(sel) ? s.state.selectedCommits().get(0).id() : sel;
        String path = f.path();
        AppSettings app = s.host.appSettings();
        ContextMenu menu = new ContextMenu();
        ObservableList<MenuItem> items = menu.getItems();
        if (app.openFileEnabled) {
            items.add(item("file-open", I18n.t("Open"), () -> s.run(ctl -> open(s, rev, path))));
        }
        // One item for each configured tool that accepts this path; the tool name is part of the
        // item id, so tools need distinct names.
        for (ExternalTools.Tool tool : ExternalTools.forFile(app.tools, path)) {
            items.add(item("file-tool-" + tool.name(), I18n.t("Open in {0}", tool.name()),
                    () -> s.run(ctl -> runTool(s, rev, path, tool))));
        }
        RemoteUrls.Site site = s.actions.site();
        // The file is there at the commit unless it deleted it; in the working copy, on the branch unless it is new.
        if (site != null && f.status() != (wip ? 'A' : 'D')) {
            // In the working copy, the web link points at the file on the current branch;
            // otherwise it points at the revision, which for several commits is the newest.
            items.add(item("file-web", I18n.t("Open on {0}", site.service().label),
                    () -> s.host.openInBrowser(site.file(wip ? s.state.head : rev, path))));
        }
        items.addAll(item("file-show", I18n.t("Show in the file manager"),
                () -> s.run(ctl -> s.host.showInFileManager(s.workTree(), path))), new SeparatorMenuItem());
        // Only untracked working-copy files can be ignored directly. Other files, including files
        // in commits, can be untracked unless they were deleted there.
        if (wip && DiscardPlan.isUntracked(f)) {
            items.add(item("file-ignore", I18n.t("Ignore…"), () -> s.run(ctl -> ignore(s, path))));
        } else if (f.status() != 'D') {
            items.add(item("file-untrack", I18n.t("Stop tracking and ignore…"), () -> s.run(ctl -> untrack(s, path))));
        }
        if (wip) {
            // When the right-clicked file is part of the file selection, all selected files are
            // discarded; otherwise only this one.
            items.add(item("file-discard", I18n.t("Discard changes…"), () -> s.discard(
                    s.state.fileSel.contains(path) ? s.state.selectedFiles() : List.of(f))));
        }
        items.addAll(new SeparatorMenuItem(),
                item("file-history", I18n.t("Show the history of this file"), () -> s.showFileHistory(path)),
                item("file-blame", I18n.t("Blame"), () -> s.run(ctl -> blame(s, rev, path))));
        return menu;
    }

    /** Opens the file (as of the commit), asking first when it would run as a program. */
    private static void open(RepoScreen s, String rev, String path) {
        // The runnable check uses the working-copy path even when a commit's version is opened.
        Path file = s.workTree().resolve(path);
        Runnable go = () -> {
            if ("wip".equals(rev)) {
                s.host.openFile(file);
            } else {
                s.ctl.openFileOfCommit(rev, path);
            }
        };
        if (FileOpener.isRunnable(file)) {
            s.host.showModal(new ModalSpec("Open a program?", I18n.t(
                    "{0} runs as a program when it is opened. Open it only if you trust it.", file.getFileName()),
                    List.of(), "Open", true, v -> go.run()));
        } else {
            go.run();
        }
    }

    /** Runs a tool on the file; a commit's version is a copy, in a folder laid out as the repository. */
    private static void runTool(RepoScreen s, String rev, String path, ExternalTools.Tool tool) {
        if ("wip".equals(rev)) {
            s.host.runTool(tool.name(), tool.command(s.workTree(), path, 1), s.workTree());
            return;
        }
        // The copy keeps the repository's folder layout, so walking up once per path element finds
        // its root. For example, path "src/a/B.java" has 3 elements, so a copy at
        // /tmp/x/src/a/B.java gives base /tmp/x, and the tool gets the same relative path as in
        // the work tree.
        s.ctl.withCopyOfCommitFile(rev, path, copy -> {
            Path base = copy;
            for (int i = 0; i < Path.of(path).getNameCount(); i++) {
                base = base.getParent();
            }
            s.host.runTool(tool.name(), tool.command(base, path, 1), s.workTree());
        });
    }

    /** Where the pattern goes; the one chosen in Settings → Git comes first. */
    private static ModalSpec.Field target(RepoScreen s) {
        // One choice per IgnoreFile.Target; the default is the target configured in the settings.
        List<ModalSpec.Choice> choices = new ArrayList<>();
        for (IgnoreFile.Target t : IgnoreFile.Target.values()) {
            choices.add(new ModalSpec.Choice(t.key(), t.file, t.note));
        }
        return ModalSpec.Field.choice("target", "Write the pattern to",
                IgnoreFile.Target.of(s.host.appSettings().ignoreTarget).key(), choices);
    }

    private static void ignore(RepoScreen s, String path) {
        // The file name after the last '/', or the whole path when there is none.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Maps each choice key to its pattern, so the key the dialog returns finds the pattern to
        // write; insertion order keeps the choices in the order shown.
        Map<String, String> patterns = new LinkedHashMap<>();
        List<ModalSpec.Choice> choices = new ArrayList<>();
        patterns.put("exact", IgnoreFile.exact(path, false));
        choices.add(new ModalSpec.Choice("exact", I18n.t("This file only"), patterns.get("exact")));
        String extension = IgnoreFile.extension(name);
        // A file without an extension gets no "Every … file" choice.
        if (extension != null) {
            patterns.put("extension", extension);
            choices.add(new ModalSpec.Choice("extension", I18n.t("Every {0} file", IgnoreFile.extensionText(name)),
                    extension));
        }
        patterns.put("anywhere", IgnoreFile.anywhere(name));
        choices.add(new ModalSpec.Choice("anywhere", I18n.t("Every {0}, in any folder", name), patterns.get("anywhere")));
        List<String> folders = IgnoreFile.folders(path, 3);
        // The folder patterns get keys folder0, folder1 and so on, in the order IgnoreFile.folders
        // returns them.
        for (int i = 0; i < folders.size(); i++) {
            patterns.put("folder" + i, folders.get(i));
            choices.add(new ModalSpec.Choice("folder" + i, I18n.t("The folder {0}", folders.get(i)), folders.get(i)));
        }
        s.host.showModal(new ModalSpec(I18n.t("Ignore {0}", name), "Git leaves ignored files out of the changes.",
                List.of(ModalSpec.Field.choice("pattern", "What is ignored", "exact", choices), target(s)), "Ignore",
                false, v -> s.ctl.ignore(IgnoreFile.Target.of(v.get("target")), List.of(patterns.get(v.get("pattern"))),
                        List.of(path))));
    }

    private static void untrack(RepoScreen s, String path) {
        s.host.showModal(new ModalSpec(I18n.t("Stop tracking {0}?", path),
                "The file stays on disk. It leaves the repository with the next commit and is ignored from then on.",
                List.of(target(s)), "Stop tracking", false,
                v -> s.ctl.stopTrackingAndIgnore(IgnoreFile.Target.of(v.get("target")), List.of(path))));
    }

    /** Who wrote each line of the file as of {@code rev}; a line's menu goes on from before its commit. */
    private static void blame(RepoScreen s, String rev, String path) {
        // The callback gets null lines and a problem text when blame fails; that text is shown as
        // an error toast instead of a dialog.
        s.ctl.loadBlame(rev, path, BlameOptions.DEFAULT, (lines, problem) -> {
            if (lines == null) {
                s.host.toast(I18n.t("Blame is not possible for this file: {0}", problem), Tone.ERROR);
                return;
            }
            BlamePanel panel = new BlamePanel(lines,
                    l -> s.host.users().displayName(new Author(l.authorName(), l.authorEmail())), s.host.theme(),
                    id -> {
                        s.host.closeDialog();
                        s.select(id, false, false);
                    },
                    l -> blame(s, l.commitId() + "^", l.originalPath().isEmpty() ? path : l.originalPath()));
            VBox.setVgrow(panel, Priority.ALWAYS);
            // Example: rev "0123456789ab^" gives at "0123456", and then "the parent of 0123456";
            // the working copy shows as HEAD.
            String at = "wip".equals(rev) ? "HEAD" : rev.substring(0, Math.min(7, rev.length()));
            at = rev.endsWith("^") ? I18n.t("the parent of {0}", at) : at;
            HBox head = new HBox(8, Ui.label(I18n.t("Blame of {0} at {1}", path, at), 15, 600, "text"), Ui.spacer(),
                    Ui.button("Close", "plain", s.host::closeDialog));
            head.setAlignment(Pos.CENTER_LEFT);
            VBox dialog = new VBox(10, head, panel);
            dialog.setId("blame-dialog");
            dialog.getStyleClass().add("dialog");
            dialog.setPadding(new Insets(16, 20, 16, 20));
            dialog.setMaxSize(1000, 640);
            // Presses inside the dialog are consumed so they do not reach the scrim, whose press
            // handler closes the dialog.
            dialog.setOnMousePressed(e -> e.consume());
            StackPane scrim = new StackPane(dialog);
            scrim.getStyleClass().add("scrim");
            scrim.setPadding(new Insets(24));
            scrim.setOnMousePressed(e -> s.host.closeDialog());
            // Escape closes the dialog like a click on the scrim.
            scrim.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                    s.host.closeDialog();
                }
            });
            s.host.showDialog(scrim);
        });
    }
}
