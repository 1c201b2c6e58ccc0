/*
 * Builds the repository screen's left sidebar from the shared RepoState and sends each row's
 * clicks and menu choices to RepoActions. node() creates the BorderPane shell once through
 * build(). On every call it empties the single VBox of rows and refills it section by section,
 * ending with flow(), so the scroll pane and the dragged width survive a repaint. Every row comes
 * from row(), which ties a primary click to selecting the row's commit, a double click to its open
 * action and a right click to a fresh context menu. The menu builders read head and the hosting
 * site when the menu is built, and the actions when an item runs.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.git.RemoteUrls;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.RefKind;
import io.github.symelix.stemma.app.model.Remote;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.model.Stash;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.gitflow.GitFlowConfig;
import io.github.symelix.stemma.gitflow.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The sidebar of the repository screen: the local branches (the current one marked, with its
 * distance to the upstream), the remotes with their branches, the tags (marked when the remote
 * lacks them, once it was asked), the stashes and, when it is set up, git-flow. A click selects a
 * ref's commit in the history, a double click checks a branch out or opens a stash, and the
 * context menu of a row holds its actions. The right edge drags the width, which
 * {@link ViewSettings#sidebarWidth} keeps.
 */
final class RepoSidebar {

    /**
     * Bounds for the sidebar width, applied both to the saved width when the shell is built and to
     * every step of a drag.
     */
    private static final double MIN_WIDTH = 180;
    private static final double MAX_WIDTH = 600;

    private final RepoScreen screen;
    /**
     * Holds every heading and row of all sections; it is the only content refilled on a repaint,
     * while root keeps wrapping it.
     */
    private final VBox rows = new VBox(1);
    /**
     * Null until the first node() call builds the shell.
     */
    private BorderPane root;

    RepoSidebar(RepoScreen screen) {
        this.screen = screen;
    }

    private RepoState state() {
        return screen.state;
    }

    private RepoActions actions() {
        return screen.actions;
    }

    /** The sidebar, painted again from the model. */
    Node node() {
        // The shell is built once; later calls reuse it and only refill the rows.
        if (root == null) {
            build();
        }
        RepoState s = state();
        // Clearing first keeps rows from piling up, since node() runs on every repaint.
        rows.getChildren().clear();

        rows.getChildren().add(heading("Branches", s.branches.size(),
                Ui.button("New…", "ghost", () -> actions().run("branch"))));
        for (String b : s.branches) {
            boolean current = b.equals(s.head);
            // The current branch gets a dot and the accent token; a double click on any branch,
            // the current one included, runs checkout.
            HBox row = row("branch-" + b, (current ? "● " : "") + b, current ? "acc" : "text",
                    s.branchCommit(b), () -> actions().checkout(b), branchMenu(b));
            // The counter appears only on the current branch and only when it differs from its
            // upstream: ahead 2 and behind 0 gives "↑2 ", stripped to "↑2", while ahead 2 and
            // behind 3 gives "↑2 ↓3".
            if (current && (s.ahead > 0 || s.behind > 0)) {
                row.getChildren().add(Ui.mono(((s.ahead > 0 ? "↑" + s.ahead + " " : "")
                        + (s.behind > 0 ? "↓" + s.behind : "")).strip(), 11, 500, "muted"));
            }
            rows.getChildren().add(row);
        }

        rows.getChildren().add(heading("Remotes", s.remotes.size(), null));
        for (Remote r : s.remotes) {
            // A remote's own row has no commit and no double-click action, only its menu.
            HBox row = row("remote-" + r.name(), r.name(), "text-2", Optional.empty(), null, remoteMenu(r.name()));
            rows.getChildren().add(row);
            for (String b : r.refs()) {
                HBox branch = row("remote-" + r.name() + "/" + b, b, "text-2",
                        s.remoteBranchCommit(r.name(), b), () -> actions().checkoutRemote(r.name(), b),
                        remoteBranchMenu(r.name(), b));
                // The left inset of 26, against 14 set in row(), indents remote branches under
                // their remote.
                branch.setPadding(new Insets(3, 10, 3, 26));
                rows.getChildren().add(branch);
            }
        }

        rows.getChildren().add(heading("Tags", s.tags.size(), null));
        for (String t : s.tags) {
            HBox row = row("tag-" + t, t, "text", tagCommit(t), null, tagMenu(t));
            // remoteTagNames stays null until the remote's tags were asked for, so no mark appears
            // before that; afterwards each local tag missing from that set is labelled with the
            // name in s.tagsRemote.
            if (s.remoteTagNames != null && !s.remoteTagNames.contains(t)) {
                row.getChildren().add(Ui.label(I18n.t("not on {0}", s.tagsRemote), 11, 400, "dim"));
            }
            rows.getChildren().add(row);
        }

        rows.getChildren().add(heading("Stashes", s.stashes.size(), null));
        for (int i = 0; i < s.stashes.size(); i++) {
            int index = i;
            Stash st = s.stashes.get(i);
            // Stash row ids use the list position, so they shift when a stash above is dropped.
            HBox row = row("stash-" + i, st.label(), "text", Optional.empty(), null, stashMenu(index));
            // This replaces the handler that row() installed, so any primary click, single or
            // double, opens the stash instead of selecting a commit.
            row.setOnMouseClicked(e -> {
                if (e.getButton() == MouseButton.PRIMARY) {
                    actions().openStash(index);
                }
            });
            // A stash with an empty time text gets no time label.
            if (!st.when().isEmpty()) {
                row.getChildren().add(Ui.label(st.when(), 11, 400, "dim"));
            }
            rows.getChildren().add(row);
        }

        flow();
        return root;
    }

    /** The git-flow section once it is set up, else the way to set it up. */
    private void flow() {
        RepoState s = state();
        GitFlowConfig flow = s.flowConfig;
        // Without a git-flow configuration in the state or without a controller, only the set-up
        // button is added, with no heading and no flow branches.
        if (flow == null || screen.ctl == null) {
            rows.getChildren().add(new HBox(Ui.button("Set up git-flow…", "ghost", actions()::flowWizard)));
            return;
        }
        // A count of -1 makes heading() leave out the number.
        rows.getChildren().add(heading("Git-flow", -1, Ui.button("Set-up…", "ghost", actions()::flowWizard)));
        VBox start = new VBox(Ui.button("Start a feature…", "ghost", () -> actions().flowStart(Kind.FEATURE)),
                Ui.button("Start a release…", "ghost", () -> actions().flowStart(Kind.RELEASE)),
                Ui.button("Start a hotfix…", "ghost", () -> actions().flowStart(Kind.HOTFIX)));
        start.setPadding(new Insets(0, 10, 2, 4));
        rows.getChildren().add(start);
        // Flow branches are listed kind by kind in the order of Kind.values(); the length check
        // skips a branch named exactly like the prefix, so with prefix "feature/" the branch
        // "feature/login" is listed and a branch "feature/" is not.
        for (Kind kind : Kind.values()) {
            String prefix = flow.prefix(kind);
            for (String b : s.branches) {
                if (b.startsWith(prefix) && b.length() > prefix.length()) {
                    rows.getChildren().add(row("flow-" + b, b, "text", s.branchCommit(b), () -> actions().checkout(b),
                            List.of(item("Finish…", () -> actions().flowFinish(kind, b)),
                                    item("Check out", () -> actions().checkout(b)))));
                }
            }
        }
    }

    private void build() {
        ViewSettings view = screen.host.settings();
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rows.setPadding(new Insets(6, 0, 12, 0));
        Region edge = new Region();
        edge.setPrefWidth(5);
        edge.setCursor(Cursor.H_RESIZE);
        root = new BorderPane(scroll);
        root.setRight(edge);
        root.getStyleClass().add("sidebar");
        root.setId("repo-sidebar");
        root.setStyle("-fx-border-color:transparent -st-line transparent transparent;");
        // The saved width is clamped, so 900 becomes 600 and 100 becomes 180.
        root.setPrefWidth(Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, view.sidebarWidth)));
        // The minimum follows the preferred size, so the surrounding layout cannot squeeze the
        // sidebar below the dragged width.
        root.setMinWidth(Region.USE_PREF_SIZE);
        // A one-element array lets the press and drag lambdas share the grab offset.
        double[] pressedAt = new double[1];
        edge.setOnMousePressed(e -> pressedAt[0] = e.getX());
        // The x is relative to the edge, which moves with the width: grabbed at x 2 and dragged to
        // x 12, the width grows by 10, the edge shifts 10 to the right and the pointer is again at
        // x 2, so each event adds only the new motion.
        edge.setOnMouseDragged(e -> root.setPrefWidth(
                Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, root.getPrefWidth() + e.getX() - pressedAt[0]))));
        // The width reaches the settings only on release, not on every drag step.
        edge.setOnMouseReleased(e -> {
            view.sidebarWidth = root.getPrefWidth();
            screen.host.viewSettingsChanged();
        });
    }

    private static Node heading(String title, int count, Node action) {
        HBox head = new HBox(6, Ui.label(title, 11.5, 600, "muted"));
        // A negative count leaves the number out, as the git-flow heading does.
        if (count >= 0) {
            head.getChildren().add(Ui.mono(String.valueOf(count), 11, 400, "dim"));
        }
        // The spacer pushes the optional action to the right end of the heading.
        head.getChildren().add(Ui.spacer());
        if (action != null) {
            head.getChildren().add(action);
        }
        head.setAlignment(Pos.CENTER_LEFT);
        head.setPadding(new Insets(10, 10, 2, 10));
        head.setMinHeight(30);
        return head;
    }

    /**
     * A row: a click selects the commit (when loaded), a double click runs {@code open}, a right
     * click shows the menu.
     */
    private HBox row(String id, String text, String token, Optional<Commit> commit, Runnable open,
            List<MenuItem> menu) {
        // The name takes all free width and is cut with an ellipsis, so trailing labels such as
        // the ahead/behind counter stay at the right.
        Label name = Ui.ellipsis(Ui.mono(text, 12, 500, token));
        HBox.setHgrow(name, Priority.ALWAYS);
        HBox row = new HBox(6, name);
        // Every id gets the "side-" prefix, for example "side-branch-main".
        row.setId("side-" + id);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(3, 10, 3, 14));
        row.getStyleClass().add("lib-row");
        row.setOnMouseClicked(e -> {
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            // JavaFX delivers the first click of a double click with a count of 1, so the commit
            // is selected before open runs on the second click; rows without an open action treat
            // every click as a select.
            if (e.getClickCount() == 2 && open != null) {
                open.run();
            } else {
                // A row whose commit is empty, such as a remote row or a ref outside the loaded
                // history, ignores single clicks.
                commit.ifPresent(c -> screen.select(c.id(), false, false));
            }
        });
        row.setOnContextMenuRequested(e -> {
            // A new ContextMenu is made on each request and filled with the MenuItem objects built
            // when the row was painted.
            ContextMenu m = new ContextMenu();
            m.getItems().setAll(menu);
            m.show(row, e.getScreenX(), e.getScreenY());
        });
        return row;
    }

    private static MenuItem item(String text, Runnable action) {
        // Labels pass through I18n.t here, so callers hand in the untranslated text.
        MenuItem item = new MenuItem(I18n.t(text));
        item.setOnAction(e -> action.run());
        return item;
    }

    private Optional<Commit> tagCommit(String tag) {
        // Looks only through the loaded commits; a tag whose commit isn't among them yields empty,
        // so clicking its row selects nothing.
        return state().commits.stream().filter(c -> c.refs().stream().anyMatch(r ->
                r.kind() == RefKind.TAG && r.name().equals(tag))).findFirst();
    }

    List<MenuItem> branchMenu(String b) {
        String head = state().head;
        List<MenuItem> items = new ArrayList<>();
        // Check out, merge and rebase appear only for a branch other than head, since merge and
        // rebase act on head.
        if (!b.equals(head)) {
            items.add(item("Check out", () -> actions().checkout(b)));
            items.add(item(I18n.t("Merge into {0}…", head), () -> actions().merge(b)));
            items.add(item(I18n.t("Rebase {0} onto it…", head), () -> actions().rebase(b)));
        }
        items.add(item("New branch from here…", () -> actions().createBranch(b, b)));
        items.add(item("Rename…", () -> actions().rename(b)));
        // The current branch gets no delete entry.
        if (!b.equals(head)) {
            items.add(item("Delete…", () -> actions().delete(b)));
        }
        RemoteUrls.Site site = actions().site();
        // The browser entries appear only when actions().site() yields a hosting site for the
        // repository.
        if (site != null) {
            items.add(item(I18n.t("Open on {0}", site.service().label), () -> screen.host.openInBrowser(site.branch(b))));
            items.add(item("New pull request", () -> screen.host.openInBrowser(site.newPullRequest(b))));
        }
        return items;
    }

    List<MenuItem> remoteMenu(String remote) {
        return List.of(item(I18n.t("Fetch {0}", remote), () -> actions().fetch(remote)),
                item("Open in the browser", () -> actions().openRemote(remote)));
    }

    List<MenuItem> remoteBranchMenu(String remote, String b) {
        // Merge and rebase get the remote-qualified name, remote plus "/" plus branch, while
        // checkout gets the two parts apart.
        String full = remote + "/" + b;
        return List.of(item("Check out", () -> actions().checkoutRemote(remote, b)),
                item(I18n.t("Merge into {0}…", state().head), () -> actions().merge(full)),
                item(I18n.t("Rebase {0} onto it…", state().head), () -> actions().rebase(full)));
    }

    List<MenuItem> tagMenu(String t) {
        return List.of(item("Push", () -> actions().pushTag(t)),
                item("Push all tags", actions()::pushAllTags),
                item("Delete…", () -> actions().deleteTag(t)),
                item("Delete on the remote…", () -> actions().deleteRemoteTag(t)),
                item("Check the remote's tags", actions()::checkRemoteTags));
    }

    /**
     * Every entry keeps the position the stash had when the sidebar was painted.
     */
    List<MenuItem> stashMenu(int index) {
        return List.of(item("Show", () -> actions().openStash(index)),
                item("Apply", () -> actions().applyStash(index)),
                item("Apply and remove (pop)", () -> actions().popStash(index)),
                item("Create branch…", () -> actions().stashBranch(index)),
                item("Drop…", () -> actions().dropStash(index)));
    }
}
