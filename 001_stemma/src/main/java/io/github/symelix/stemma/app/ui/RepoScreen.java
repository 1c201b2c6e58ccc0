package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.LibraryEntry;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.model.SampleData;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * One open repository in its tab: the model ({@link RepoState}) and the controller that loads it
 * from disk, or, in demo mode, the sample model with its own demo actions.
 */
final class RepoScreen extends BorderPane {

    private final MainView host;
    private final LibraryEntry entry;
    private final boolean demo;
    private final Path workTree;
    final RepoState state;
    /** Null in demo mode. */
    final RealRepoController ctl;
    final RepoBackground background = new RepoBackground(this);

    RepoScreen(MainView host, LibraryEntry entry, boolean demo) {
        this.host = host;
        this.entry = entry;
        this.demo = demo;
        this.workTree = demo ? null : Path.of(entry.path());
        if (demo) {
            state = SampleData.repoFor(entry);
            ctl = null;
        } else {
            state = new RepoState();
            state.real = true;
            ctl = new RealRepoController(host.service(), workTree, state, host, this::refresh);
            ctl.reload();
        }
        background.start(host);
        refresh();
    }

    String id() {
        return entry.id();
    }

    String title() {
        return entry.name();
    }

    Path workTree() {
        return workTree;
    }

    /** Branch, changes and the distance to the upstream, for the status bar. */
    String statusLine() {
        String changes = state.wip.isEmpty() ? I18n.t("Clean")
                : I18n.n(state.wip.size(), "{0} change", "{0} changes", state.wip.size());
        String sync = (state.ahead > 0 ? " ↑" + state.ahead : "") + (state.behind > 0 ? " ↓" + state.behind : "");
        return entry.name() + " · " + state.head + sync + " · " + changes;
    }

    /** Reads the repository again. */
    void reload() {
        if (ctl != null) {
            ctl.reload();
        } else {
            refresh();
        }
    }

    /** Paints the screen again from the model. */
    void refresh() {
        VBox summary = new VBox(8,
                Ui.label(entry.name(), 22, 600, "text"),
                Ui.mono(state.head, 13, 500, "muted"),
                Ui.label(statusLine(), 13, 400, "text-2"));
        summary.setPadding(new Insets(24));
        setCenter(summary);
        host.statusChanged();
    }

    /** A menu action on this repository. */
    void action(String id) {
        switch (id) {
            case "showfm" -> {
                if (workTree != null) {
                    host.showInFileManager(workTree, null);
                }
            }
            case "terminal" -> {
                if (workTree != null) {
                    host.openInTerminal(workTree);
                }
            }
            default -> host.toast(I18n.t("Not available yet: {0}", id), Tone.INFO);
        }
    }

    /** Called when the tab closes. */
    void close() {
        background.stop();
    }
}
