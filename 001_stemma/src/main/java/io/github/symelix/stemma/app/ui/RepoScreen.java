/*
 * Builds and repaints the screen of one open repository tab from a shared RepoState model. Every
 * change, whether a click, a finished load or a settings toggle, changes the model or a few screen
 * fields and then calls refresh, which rebuilds the toolbar, sidebar and centre from scratch. For
 * a repository on disk, a RealRepoController reads and writes the model and calls refresh back. In
 * demo mode the model comes from SampleData, and local state methods stand in for the controller.
 * The centre is either the history split with its details pane or a DiffView for one file, and
 * history rows are addressed by id, with "wip" standing for the working copy.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.avatar.Avatars;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.config.ViewSettings;
import io.github.symelix.stemma.app.git.DiscardPlan;
import io.github.symelix.stemma.app.git.LineSelection;
import io.github.symelix.stemma.app.git.MessageTemplates;
import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.git.SnapshotMapper;
import io.github.symelix.stemma.app.graph.FileHistoryGraph;
import io.github.symelix.stemma.app.graph.GraphColors;
import io.github.symelix.stemma.app.graph.GraphLayout;
import io.github.symelix.stemma.app.graph.GraphPane;
import io.github.symelix.stemma.app.graph.HistoryList;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.ImageFiles;
import io.github.symelix.stemma.app.label.LabelIndex;
import io.github.symelix.stemma.app.model.CombinedChanges;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.CommitDetail;
import io.github.symelix.stemma.app.model.DiffLine;
import io.github.symelix.stemma.app.model.Diffs;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.model.LibraryEntry;
import io.github.symelix.stemma.app.model.Ref;
import io.github.symelix.stemma.app.model.RefKind;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.model.SampleData;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.theme.ToolbarColors;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.diff.DiffView;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.widget.SelectableText;
import io.github.symelix.stemma.app.ui.widget.SplitFraction;
import io.github.symelix.stemma.app.ui.widget.SplitHeight;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.SequenceKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * One open repository in its tab: the toolbar, the history with its graph, the details of the
 * selected commit or of the working copy with the commit form, and a file's diff in place of the
 * history. The model is {@link RepoState}; {@link RealRepoController} loads it from disk and runs
 * the actions. In demo mode the sample model answers with its own demo actions.
 */
final class RepoScreen extends BorderPane {

    /** Icon paths of the toolbar, matched by {@link ToolbarColors} for their colour. */
    static final String COMMIT_ICON = "M3 12h6M15 12h6M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6";
    static final String PULL_ICON = "M12 4v11M7 10l5 5 5-5M5 20h14";
    static final String PUSH_ICON = "M12 20V9M7 14l5-5 5 5M5 4h14";
    static final String FETCH_ICON = "M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5";
    static final String BRANCH_ICON =
            "M6 3v12M3 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0M15 6a3 3 0 1 0 6 0a3 3 0 1 0-6 0M18 9c0 4-4 6-12 6";
    static final String MERGE_ICON = "M6 21V3M15 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0M6 6c0 6 4 12 9 12";
    static final String STASH_ICON = "M9 14L4 9l5-5M4 9h11a5 5 0 0 1 0 10h-3";
    static final String TAG_ICON = "M3 3h8l10 10-8 8L3 11zM7.5 7.5h.01";
    /**
     * The terminal icon is placed in the toolbar only when the terminal setting is on and the
     * screen is not in demo mode.
     */
    static final String TERMINAL_ICON = "M4 5h16v14H4zM8 10l3 2-3 2M13 14h4";

    /**
     * The owner of settings, toasts, modals, avatars, labels and AI; the screen reports back
     * through statusChanged and viewSettingsChanged.
     */
    final MainView host;
    private final LibraryEntry entry;
    /**
     * Fixed at construction; it decides where the model comes from and whether ctl exists at all.
     */
    private final boolean demo;
    /**
     * Null in demo mode, which is why the "showfm" and "terminal" actions check it before use.
     */
    private final Path workTree;
    /**
     * Shared with the controller, which fills it from disk; in demo mode the screen changes it
     * directly.
     */
    final RepoState state;
    /** Null in demo mode. */
    final RealRepoController ctl;
    /**
     * These helpers receive this during field initialisation, which runs before the constructor
     * body, so state and ctl are still null at that moment.
     */
    final RepoActions actions = new RepoActions(this);
    final RepoSidebar sidebar = new RepoSidebar(this);
    private final CommitLabels commitLabels = new CommitLabels(this);

    /** The file whose diff replaces the history, or null. */
    private FileChange diffFile;
    /** The files the diff view steps through. */
    private List<FileChange> diffFiles = List.of();
    /**
     * Kept on the screen rather than in the DiffView, because refresh builds a new DiffView each
     * time and the choice must survive that.
     */
    private boolean previewSelected;
    /**
     * One selection shared by every Actions instance; it is cleared on select, on openDiff and
     * after lines are staged, unstaged or discarded.
     */
    private final LineSelection lineSelection = new LineSelection();

    /** The path whose history the list shows, or null for the whole history. */
    private String historyPath;
    /** The parents of each commit that touched {@link #historyPath}, in history order. */
    private Map<String, List<String>> historyParents = Map.of();

    /**
     * Reused across refreshes so the scroll position survives; historyPane reads vvalue before
     * swapping the content and sets it back afterwards.
     */
    private final ScrollPane historyScroll = new ScrollPane();
    /**
     * Replaced on every refresh; historyPressed always asks the latest one for the row under the
     * mouse.
     */
    private HistoryList history;
    /** The ids of the history rows in view order; "wip" for the working copy. */
    private List<String> rowIds = List.of();

    /**
     * Survives refreshes as one control; its listener copies the text into state.msg, and
     * workingCopy writes state.msg back into it.
     */
    final TextField summary = Ui.input("Summary (required)", "");
    private final TextArea description = new TextArea();
    /**
     * Whether to amend lives only in this check box, not in the model; workingCopy and commitNow
     * both read it.
     */
    final CheckBox amend = new CheckBox(I18n.t("Amend the last commit"));
    private final RepoViews views = new RepoViews(this);
    /**
     * Started in the constructor and stopped in close, so its lifetime matches the tab.
     */
    final RepoBackground background = new RepoBackground(this);

    RepoScreen(MainView host, LibraryEntry entry, boolean demo) {
        this.host = host;
        this.entry = entry;
        this.demo = demo;
        // Only a real repository has a path on disk; demo entries keep a null work tree.
        this.workTree = demo ? null : Path.of(entry.path());
        if (demo) {
            state = SampleData.repoFor(entry);
            ctl = null;
        } else {
            state = new RepoState();
            // real marks a disk-backed model, which historyPane uses to show "Loading …" rather
            // than "No commits yet"; a null sel means no row is selected yet.
            state.real = true;
            state.sel = null;
            // The controller gets refresh as its callback, so whatever it loads or changes is
            // painted through the same single path.
            ctl = new RealRepoController(host.service(), workTree, state, host, this::refresh);
            // The force-push offer is hooked up before the first reload, so it is in place for any
            // action the controller runs.
            ctl.offerForcePush = actions::offerForcePush;
            // Reading starts before the widgets below are configured; what it reports reaches the
            // screen through the refresh callback passed above.
            ctl.reload();
        }
        historyScroll.setFitToWidth(true);
        historyScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        summary.setId("summary");
        description.setId("description");
        amend.setId("amend");
        // Keeps the model in step with typing, because every refresh sets the field's text back
        // from state.msg.
        summary.textProperty().addListener((o, a, text) -> state.msg = text);
        description.setPromptText(I18n.t("Description"));
        description.getStyleClass().add("st-input");
        description.setWrapText(true);
        description.setPrefRowCount(3);
        // Same for the description: without it, each refresh would restore the old state.desc over
        // what was typed.
        description.textProperty().addListener((o, a, text) -> state.desc = text);
        amend.setOnAction(e -> amendToggled());
        // Prefilled before the first paint so that the commit form opens with the settings'
        // template.
        prefillMessage();
        background.start();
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

    boolean demo() {
        return demo;
    }

    /** Branch, changes and the distance to the upstream, for the status bar. */
    String statusLine() {
        // Builds the text from model values; for example, entry "app" on head "main", ahead 2,
        // behind 0, with three changed files gives "app · main ↑2 · 3 changes".
        String changes = state.wip.isEmpty() ? I18n.t("Clean")
                : I18n.n(state.wip.size(), "{0} change", "{0} changes", state.wip.size());
        // Each arrow appears only when its count is above zero, so a branch level with its
        // upstream shows neither.
        String sync = (state.ahead > 0 ? " ↑" + state.ahead : "") + (state.behind > 0 ? " ↓" + state.behind : "");
        return entry.name() + " · " + state.head + sync + " · " + changes;
    }

    /** Reads the repository again. */
    void reload() {
        // Demo mode has nothing to read from disk, so it only repaints.
        if (ctl != null) {
            ctl.reload();
        } else {
            refresh();
        }
    }

    /** Called when the tab closes. */
    void close() {
        // Only the background helper holds anything to release when the tab closes.
        background.stop();
    }

    // ------------------------------------------------------------------ painting

    /** Paints the screen again from the model. */
    void refresh() {
        if (ctl != null) {
            // The label key is read once per repository; the call returns at once when it is known.
            ctl.loadLabelKey();
        }
        // Toolbar and sidebar are rebuilt each time so they pick up changed settings and model
        // values.
        setTop(toolbar());
        setLeft(sidebar.node());
        // Closes the diff when its working-copy file has gone, for example after it was committed
        // or discarded, so the view never shows a file that is no longer listed.
        if (diffFile != null && !diffFileStillThere()) {
            diffFile = null;
        }
        // The centre builder is passed lazily, so views decides whether to show the diff, the
        // history or another view.
        setCenter(views.center(() -> diffFile != null ? diffView() : mainArea()));
        // Lets the host read statusLine again after every repaint.
        host.statusChanged();
    }

    private boolean diffFileStillThere() {
        // For a commit selection this is always true; for the working copy it compares paths
        // rather than FileChange objects, so an updated entry for the same file still keeps the
        // diff open.
        return !"wip".equals(state.sel) || state.wip.stream().anyMatch(f -> f.path().equals(diffFile.path()));
    }

    private ViewSettings view() {
        return host.settings();
    }

    private AppSettings app() {
        return host.appSettings();
    }

    private Node toolbar() {
        // Every toolbar button routes its id through action, so the toolbar and the menus run the
        // same code.
        HBox bar = new HBox(4,
                toolButton("Commit", COMMIT_ICON, "commit"),
                Ui.vline(22, 6),
                toolButton("Pull", PULL_ICON, "pull"),
                toolButton("Push", PUSH_ICON, "push"),
                toolButton("Fetch", FETCH_ICON, "fetch"),
                Ui.vline(22, 6),
                toolButton("Branch", BRANCH_ICON, "branch"),
                toolButton("Merge", MERGE_ICON, "merge"),
                toolButton("Stash", STASH_ICON, "stash"),
                toolButton("Tag", TAG_ICON, "tag"));
        // The spacer pushes the view switcher to the right of the action buttons.
        bar.getChildren().addAll(Ui.spacer(), views.switcher());
        if (app().terminalEnabled && !demo) {
            bar.getChildren().addAll(Ui.spacer(), toolButton("Terminal", TERMINAL_ICON, "terminal"));
        }
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6, 12, 6, 12));
        bar.getStyleClass().add("toolbar");
        // Only the bottom border is coloured, drawing a line under the toolbar.
        bar.setStyle("-fx-border-color:transparent transparent -st-line transparent;");
        return bar;
    }

    private Button toolButton(String text, String icon, String id) {
        Button b = Ui.button(text, "ghost", () -> action(id));
        // The icon colour is looked up by the icon's path string and the colorToolbar setting.
        b.setGraphic(Icons.icon(icon, 16, 2.0, ToolbarColors.token(icon, view().colorToolbar)));
        // Ids take the form "tool-" plus the action id, for example "tool-push".
        b.setId("tool-" + id);
        return b;
    }

    private Node mainArea() {
        VBox column = new VBox();
        // The banner appears only while a merge, rebase, cherry-pick or revert is under way.
        Node banner = banner();
        if (banner != null) {
            column.getChildren().add(banner);
        }
        Region details = details();
        Region list = historyPane();
        // The history always comes first and the details second, so in the vertical layout the
        // details sit below.
        SplitPane split = new SplitPane(list, details);
        split.getStyleClass().add("repo-split");
        // In the right-hand layout the divider is set to 0.6 on every refresh and is not
        // remembered.
        if (view().repoLayout == ViewSettings.RepoLayout.RIGHT) {
            split.setOrientation(Orientation.HORIZONTAL);
            split.setDividerPositions(0.6);
        } else {
            split.setOrientation(Orientation.VERTICAL);
            // In the bottom layout the details height is bound to the remembered bottomHeight,
            // kept between 140 and 2000, and every change is stored and saved through the host.
            SplitHeight.bind(split, details, view().bottomHeight, 140, 2000, h -> {
                view().bottomHeight = h;
                host.viewSettingsChanged();
            });
        }
        VBox.setVgrow(split, Priority.ALWAYS);
        column.getChildren().add(split);
        return column;
    }

    /** The bar of a merge, rebase, cherry-pick or revert in progress, or null. */
    private Node banner() {
        String text;
        List<Button> buttons = new ArrayList<>();
        // The checks run in a fixed order, rebase then sequence then merge, so only one banner
        // shows even when several flags are set.
        if (state.rebaseInProgress) {
            text = I18n.t("A rebase is in progress. Resolve the conflicts, stage the files, then continue.");
            buttons.add(Ui.button("Continue", "primary", () -> run(c -> c.rebaseContinue())));
            buttons.add(Ui.button("Skip", "plain", () -> run(c -> c.rebaseSkip())));
            buttons.add(Ui.button("Abort", "danger-ghost", () -> run(c -> c.rebaseAbort())));
        } else if (state.sequenceInProgress()) {
            // Every sequence kind other than REVERT is worded as a cherry-pick.
            text = state.sequence == SequenceKind.REVERT
                    ? I18n.t("A revert is in progress. Resolve the conflicts, stage the files, then continue.")
                    : I18n.t("A cherry-pick is in progress. Resolve the conflicts, stage the files, then continue.");
            buttons.add(Ui.button("Continue", "primary", () -> run(c -> c.sequenceContinue())));
            buttons.add(Ui.button("Skip", "plain", () -> run(c -> c.sequenceSkip())));
            buttons.add(Ui.button("Abort", "danger-ghost", () -> run(c -> c.sequenceAbort())));
        } else if (state.mergeInProgress) {
            text = I18n.t("A merge is in progress. Resolve the conflicts, stage the files, then commit.");
            // A merge only offers abort here; it is finished by committing from the working-copy
            // form, as the banner text says.
            buttons.add(Ui.button("Abort merge", "danger-ghost", () -> run(c -> c.abortMerge())));
        } else {
            return null;
        }
        Label label = Ui.label(text, 12.5, 500, "text");
        label.setWrapText(true);
        HBox bar = new HBox(8, label, Ui.spacer());
        bar.getChildren().addAll(buttons);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8, 12, 8, 12));
        bar.setId("sequence-banner");
        bar.setStyle("-fx-background-color:-st-acc-faint;-fx-border-color:transparent transparent -st-line transparent;");
        return bar;
    }

    /** Runs an action on the controller; in demo mode there is nothing on disk to act on. */
    void run(Consumer<RealRepoController> action) {
        // All controller actions pass through here, so demo mode answers each of them with the
        // same toast.
        if (ctl == null) {
            host.toast("Demo mode: this needs a repository on disk.", Tone.INFO);
            return;
        }
        action.accept(ctl);
    }

    // ------------------------------------------------------------------ history

    /** Shows only the commits that changed {@code path}, joined by their nearest such ancestors. */
    void showFileHistory(String path) {
        // File history needs the controller, so demo mode stops here with a toast.
        if (ctl == null) {
            host.toast("Demo mode: this needs a repository on disk.", Tone.INFO);
            return;
        }
        ctl.loadFileHistory(path, true, RepositoryService.HISTORY_LIMIT, (commits, problem) -> {
            // A null list means the read failed, and problem carries the reason shown in the error
            // toast.
            if (commits == null) {
                host.toast(I18n.t("Cannot read the history of {0}: {1}", path, problem), Tone.ERROR);
                return;
            }
            // Only the ids are needed: they select which commits of the full history stay in the
            // filtered graph.
            Set<String> keep = new HashSet<>();
            commits.forEach(fc -> keep.add(fc.commit().id()));
            // Computed once per request and kept until the next one; historyPane reads it only
            // while historyPath is set.
            historyParents = FileHistoryGraph.parents(state.commits, keep);
            historyPath = path;
            // Any open diff closes and the list jumps to the top, so the filtered history opens at
            // its newest commit.
            diffFile = null;
            historyScroll.setVvalue(0);
            refresh();
        });
    }

    private Region historyPane() {
        // Each kept commit is rebuilt with the parents from historyParents, so the graph links
        // kept commits directly; if only C and A of C, B, A touched the path, B drops out and C is
        // drawn with A as its parent.
        List<Commit> commits = historyPath == null ? state.commits
                : state.commits.stream().filter(c -> historyParents.containsKey(c.id()))
                        .map(c -> new Commit(c.id(), c.sha(), c.subject(), c.body(), c.author(), c.date(), c.refs(),
                                historyParents.get(c.id()), c.files()))
                        .toList();
        // The working-copy row appears only in the full history and only when SnapshotMapper says
        // the model has one.
        boolean wip = SnapshotMapper.hasWorkingTreeRow(state) && historyPath == null;
        List<String> ids = new ArrayList<>();
        List<GraphLayout.Node> nodes = new ArrayList<>();
        List<GraphPane.RowInfo> infos = new ArrayList<>();
        List<List<String>> branches = new ArrayList<>();
        Commit head = state.headCommit();
        if (wip) {
            ids.add("wip");
            // The working-copy node gets the head commit as its parent so the graph draws it above
            // head; with no head it has no parent.
            nodes.add(new GraphLayout.Node("wip", head == null ? List.of() : List.of(head.id())));
            infos.add(new GraphPane.RowInfo("wip", true, false, false));
            branches.add(List.of());
        }
        for (Commit c : commits) {
            ids.add(c.id());
            nodes.add(new GraphLayout.Node(c.id(), c.parents()));
            infos.add(new GraphPane.RowInfo(c.id(), false, head != null && head.id().equals(c.id()), c.isMerge()));
            // Tags are left out of the branch names used to pick row colours.
            branches.add(c.refs().stream().filter(r -> r.kind() != RefKind.TAG).map(Ref::name).toList());
        }
        // Saved so a row index from a click can be turned back into its id; it must match the
        // order of nodes, infos and branches.
        rowIds = ids;
        // The layout runs over the same list as ids, so row i of the graph is row i of the list.
        List<GraphLayout.Row> rows = GraphLayout.layout(nodes);
        Theme theme = host.theme();
        List<GraphColors.RowColors> colors = GraphColors.of(view().effectiveGraphColors(), view().effectiveGraphRules())
                .assign(rows, branches, theme);
        boolean curved = view().graphStyle == ViewSettings.GraphStyle.CURVED;
        // Read before the content is replaced, since the new HistoryList would otherwise leave the
        // scroll at a different place.
        double vvalue = historyScroll.getVvalue();
        // The row builder and the painter both index into lists built above, so ids, rows, infos
        // and colors must stay aligned one to one.
        history = new HistoryList(ids.size(), GraphPane.ROW_H, null, GraphPane.width(rows),
                i -> historyRow(ids.get(i)),
                (g, from, to) -> GraphPane.paint(g, rows, infos, colors, curved, theme, from, to),
                historyScroll);
        history.setId("history");
        history.setOnMousePressed(this::historyPressed);
        historyScroll.setContent(history);
        historyScroll.setVvalue(vvalue);
        VBox pane = new VBox(historyScroll);
        VBox.setVgrow(historyScroll, Priority.ALWAYS);
        if (historyPath != null) {
            // The bar names the path and the number of matching commits; "Show all" clears
            // historyPath, and the next refresh shows the full history again.
            HBox bar = new HBox(8, Ui.label(I18n.n(commits.size(), "History of {1}: {0} commit",
                    "History of {1}: {0} commits", commits.size(), historyPath), 12.5, 500, "text"), Ui.spacer(),
                    Ui.button("Show all", "plain", () -> {
                        historyPath = null;
                        refresh();
                    }));
            bar.setAlignment(Pos.CENTER_LEFT);
            bar.setPadding(new Insets(6, 12, 6, 12));
            bar.setId("file-history-bar");
            bar.setStyle("-fx-background-color:-st-acc-faint;");
            pane.getChildren().add(0, bar);
        }
        // The empty message shows only in the full history; a filtered history with no rows keeps
        // its bar instead.
        if (ids.isEmpty() && historyPath == null) {
            // A disk-backed model with no commits and an empty head has not finished loading yet;
            // anything else with no rows really has no commits.
            Label empty = Ui.label(state.real && state.commits.isEmpty() && state.head.isEmpty()
                    ? "Loading …" : "No commits yet", 13, 400, "dim");
            empty.setPadding(new Insets(20));
            pane.getChildren().setAll(empty);
        }
        // Keeps the history visible, however far the split divider is dragged.
        pane.setMinHeight(80);
        return pane;
    }

    private void historyPressed(MouseEvent e) {
        int i = history.rowAtY(e.getY());
        // A negative index means the press fell below the last row.
        if (i < 0) {
            return;
        }
        String id = rowIds.get(i);
        if (e.getButton() == MouseButton.SECONDARY) {
            // A right-click on a row outside the selection selects it first.
            if (!"wip".equals(id) && !state.isSelected(id)) {
                select(id, false, false);
            }
            Commit c = state.commit(id);
            // The menu opens only when state.commit finds a commit for the id.
            if (c != null) {
                CommitMenu.show(this, c, e.getScreenX(), e.getScreenY());
            }
            return;
        }
        // The shortcut key toggles a row and shift extends a range, both passed on to the model.
        select(id, e.isShortcutDown(), e.isShiftDown());
    }

    /** Selects a history row as a click does: plain, ctrl (toggle) or shift (range). */
    void select(String id, boolean toggle, boolean range) {
        // A new selection always closes the diff and forgets the selected diff lines, which belong
        // to the old file.
        diffFile = null;
        lineSelection.clear();
        if ("wip".equals(id)) {
            state.selectWorkingTree();
        } else {
            // The range is measured over commit rows only, so a shift-click never takes in the
            // working copy.
            state.selectCommit(id, rowIds.stream().filter(r -> !"wip".equals(r)).toList(), toggle, range);
            if (ctl != null) {
                // Details of every selected commit are requested, since the combined view needs
                // the files of each one.
                for (Commit c : state.selectedCommits()) {
                    ctl.loadDetails(c.id());
                }
            }
        }
        refresh();
    }

    private Node historyRow(String id) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(0, 12, 0, 6));
        // The working-copy row is selected when sel is "wip"; commit rows ask the model, which can
        // hold several selected ids.
        boolean selected = "wip".equals(id) ? "wip".equals(state.sel) : state.isSelected(id);
        row.getStyleClass().addAll("history-row", selected ? "history-row-selected" : "history-row-idle");
        if ("wip".equals(id)) {
            Label what = Ui.label("Working copy", 12.5, 600, "text");
            Label count = Ui.label(I18n.n(state.wip.size(), "{0} changed file", "{0} changed files",
                    state.wip.size()), 12, 400, "muted");
            row.getChildren().addAll(what, count);
            return row;
        }
        Commit c = state.commit(id);
        Label sha = Ui.mono(c.sha(), 11.5, 400, "dim");
        sha.setMinWidth(62);
        row.getChildren().add(sha);
        for (Ref r : c.refs()) {
            // A branch chip gets the head marker when its name equals state.head; remote and tag
            // refs never do.
            row.getChildren().add(refChip(r, r.kind() == RefKind.BRANCH && r.name().equals(state.head)));
        }
        Label subject = Ui.ellipsis(Ui.label(c.subject(), 12.5, 400, "text"));
        HBox.setHgrow(subject, Priority.ALWAYS);
        row.getChildren().add(subject);
        for (LabelIndex.LabelDef l : labelsOf(c.id())) {
            row.getChildren().add(labelChip(l));
        }
        // The avatar is looked up by author, commit and the origin remote, at size 18 here and 20
        // in the details.
        Node face = host.avatars().node(new Avatars.Lookup(c.author(), c.id(), avatarRepo()), 18);
        Label author = Ui.label(host.users().displayName(c.author()), 12, 400, "muted");
        author.setMinWidth(Region.USE_PREF_SIZE);
        Label date = Ui.label(c.date(), 12, 400, "dim");
        date.setMinWidth(Region.USE_PREF_SIZE);
        row.getChildren().addAll(face, author, date);
        return row;
    }

    Avatars.Repo avatarRepo() {
        // Only the "origin" remote is used; with none, the lookup gets a null repository.
        String url = state.remoteUrls.get("origin");
        return url == null ? null : Avatars.Repo.of(url);
    }

    private static Node refChip(Ref r, boolean head) {
        // The switch covers every RefKind, so adding a kind without a colour token here fails to
        // compile.
        String token = switch (r.kind()) {
            case BRANCH -> "acc";
            case REMOTE -> "muted";
            case TAG -> "ic-purple";
        };
        Label chip = Ui.mono((head ? "● " : "") + r.name(), 10.5, 600, token);
        chip.setMinWidth(Region.USE_PREF_SIZE);
        chip.setPadding(new Insets(1, 6, 1, 6));
        // The border takes the same -st- colour variable as the text token, so chip text and
        // outline match.
        chip.setStyle(chip.getStyle() + "-fx-border-color:-st-" + token + ";-fx-border-radius:8;");
        chip.getStyleClass().add("ref-chip");
        return chip;
    }

    private static Node labelChip(LabelIndex.LabelDef l) {
        Label chip = Ui.label(l.name(), 10.5, 600, "text");
        chip.setMinWidth(Region.USE_PREF_SIZE);
        chip.setPadding(new Insets(1, 6, 1, 6));
        // Two more hex digits are appended to the label colour, which makes a six-digit colour
        // translucent as the chip background.
        chip.setStyle(chip.getStyle() + "-fx-background-color:" + l.color() + "55;-fx-background-radius:8;");
        return chip;
    }

    /** The labels of a commit, when labels are on and the repository is known to the index. */
    List<LabelIndex.LabelDef> labelsOf(String commitId) {
        // An empty labelRepoKey means the key has not been found yet, so no labels show until
        // refresh's loadLabelKey has set it.
        if (!host.labels().enabled() || state.labelRepoKey.isEmpty()) {
            return List.of();
        }
        return host.labels().labelsOf(state.labelRepoKey, commitId);
    }

    // ------------------------------------------------------------------ details

    private Region details() {
        Region content;
        // Working copy first, then several commits combined, then a single commit, with a hint
        // when sel matches no commit.
        if ("wip".equals(state.sel)) {
            content = workingCopy();
        } else if (state.multiSelected()) {
            content = combined(state.selectedCommits());
        } else {
            Commit c = state.commit(state.sel);
            content = c == null ? new VBox(Ui.label("Select a commit to see its changes.", 12.5, 400, "dim"))
                    : commitDetails(c);
        }
        content.setId("details");
        // A zero minimum height lets the split shrink the details pane as far as the user drags.
        content.setMinHeight(0);
        return content;
    }

    /** Two parts, one above the other: the message and the files, the split remembered. */
    private Region twoParts(Region top, Region files) {
        SplitPane split = new SplitPane(top, files);
        split.setOrientation(Orientation.VERTICAL);
        // The split stores the fraction of the top part while the setting is the percent for the
        // files: 30 percent gives a divider at 0.7, and dragging to 0.75 saves 25. The fraction is
        // held between 0.1 and 0.9.
        SplitFraction.bind(split, 1 - view().bottomFilesPercent / 100, 0.1, 0.9, f -> {
            view().bottomFilesPercent = (1 - f) * 100;
            host.viewSettingsChanged();
        });
        return split;
    }

    private Region commitDetails(Commit c) {
        // Demo details are built from the sample model; real ones come from the cache, and a miss
        // asks the controller to load them.
        CommitDetail detail = demo ? new CommitDetail(c.body(), SampleData.filesOf(state, c)) : state.details.get(c.id());
        if (detail == null && ctl != null) {
            ctl.loadDetails(c.id());
        }
        // While details are missing the file list shows "Loading …" and the body is empty, so this
        // pane can be painted at once and again on the next refresh.
        VBox info = new VBox(6);
        info.setPadding(new Insets(12, 14, 12, 14));
        Label subject = Ui.label(c.subject(), 14, 600, "text");
        subject.setWrapText(true);
        HBox meta = new HBox(8, host.avatars().node(new Avatars.Lookup(c.author(), c.id(), avatarRepo()), 20),
                Ui.label(host.users().displayName(c.author()), 12.5, 500, "text-2"),
                Ui.mono(c.author().email(), 11.5, 400, "dim"), Ui.label(c.date(), 12, 400, "dim"));
        meta.setAlignment(Pos.CENTER_LEFT);
        HBox ids = new HBox(6, Ui.mono(c.id(), 11.5, 400, "muted"));
        ids.setAlignment(Pos.CENTER_LEFT);
        if (!c.parents().isEmpty()) {
            ids.getChildren().add(Ui.label(c.parents().size() > 1 ? "Parents" : "Parent", 11.5, 400, "dim"));
            for (String p : c.parents()) {
                Commit parent = state.commit(p);
                // A parent outside the loaded history shows its first seven characters, such as
                // "a1b2c3d" for "a1b2c3d4e5", and its link is disabled because there is no row to
                // select.
                Button link = Ui.button(parent == null ? p.substring(0, Math.min(7, p.length())) : parent.sha(),
                        "ghost", () -> select(p, false, false));
                link.setDisable(parent == null);
                ids.getChildren().add(link);
            }
        }
        info.getChildren().addAll(subject, meta, ids);
        List<LabelIndex.LabelDef> labels = labelsOf(c.id());
        if (!labels.isEmpty()) {
            HBox chips = new HBox(6);
            labels.forEach(l -> chips.getChildren().add(labelChip(l)));
            info.getChildren().add(chips);
        }
        String body = detail == null ? "" : detail.body();
        // A blank body adds nothing, so commits with only a subject show no empty text block.
        if (!body.isBlank()) {
            VBox text = new VBox(SelectableText.flow(body.strip(), 12.5, 400, "text-2"));
            info.getChildren().add(new SelectableText(text).node());
        }
        Node extra = CommitAi.extras(this, List.of(c));
        if (extra != null) {
            info.getChildren().add(extra);
        }
        ScrollPane top = new ScrollPane(info);
        top.setFitToWidth(true);
        List<FileChange> files = detail == null ? null : detail.files();
        // The commit id serves as sel for the file list, and no staging controls are passed, so
        // the rows have no check boxes.
        return twoParts(top, fileList(c.id(), files, null));
    }

    private Region combined(List<Commit> commits) {
        // Oldest first, so later changes fold over earlier ones.
        List<Commit> oldestFirst = new ArrayList<>(commits).reversed();
        List<List<FileChange>> perCommit = new ArrayList<>();
        boolean loading = false;
        for (Commit c : oldestFirst) {
            // One commit still loading marks the whole list as loading; filesOf has already asked
            // for it, and a later refresh fills it in.
            List<FileChange> files = filesOf(c);
            if (files == null) {
                loading = true;
            } else {
                perCommit.add(files);
            }
        }
        VBox info = new VBox(6);
        info.setPadding(new Insets(12, 14, 12, 14));
        // The header counts every selected commit, and the lines below list them in selection
        // order.
        info.getChildren().add(Ui.label(I18n.t("{0} commits selected", commits.size()), 14, 600, "text"));
        for (Commit c : commits) {
            HBox line = new HBox(8, Ui.mono(c.sha(), 11.5, 400, "dim"), Ui.ellipsis(Ui.label(c.subject(), 12.5, 400, "text-2")));
            info.getChildren().add(line);
        }
        Node extra = CommitAi.extras(this, commits);
        if (extra != null) {
            info.getChildren().add(extra);
        }
        ScrollPane top = new ScrollPane(info);
        top.setFitToWidth(true);
        // "combined" stands in as sel for these rows, and the files merge per path through
        // CombinedChanges.
        return twoParts(top, fileList("combined", loading ? null : CombinedChanges.combineFiles(perCommit), null));
    }

    /** The files a commit changed, or null while they load. */
    private List<FileChange> filesOf(Commit c) {
        // Outside demo mode ctl is never null, so the load here needs no check.
        if (demo) {
            return SampleData.filesOf(state, c);
        }
        CommitDetail d = state.details.get(c.id());
        if (d == null) {
            ctl.loadDetails(c.id());
            return null;
        }
        return d.files();
    }

    /**
     * The changed files; a click opens the diff. For the working copy ({@code staging} not null)
     * each file has its staging check box, and ctrl/shift clicks select several.
     */
    private Region fileList(String sel, List<FileChange> files, Node staging) {
        VBox rows = new VBox();
        rows.setId("files");
        if (files == null) {
            rows.getChildren().add(Ui.label("Loading …", 12.5, 400, "dim"));
        } else {
            // The first total counts added lines and the second deleted ones; the header shows
            // them only when at least one is above zero.
            int[] totals = CombinedChanges.totals(files);
            HBox head = new HBox(10, Ui.label(I18n.n(files.size(), "{0} file changed", "{0} files changed",
                    files.size()), 12, 600, "text-2"));
            if (totals[0] + totals[1] > 0) {
                head.getChildren().addAll(Ui.mono("+" + totals[0], 11.5, 500, "green"),
                        Ui.mono("−" + totals[1], 11.5, 500, "red"));
            }
            if (staging != null) {
                head.getChildren().addAll(Ui.spacer(), staging);
            }
            head.setAlignment(Pos.CENTER_LEFT);
            head.setPadding(new Insets(6, 12, 6, 12));
            rows.getChildren().add(head);
            // The path order is passed to each row so a shift-click can select a range of files in
            // list order.
            List<String> order = files.stream().map(FileChange::path).toList();
            for (FileChange f : files) {
                rows.getChildren().add(fileRow(sel, files, f, order));
            }
        }
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private Node fileRow(String sel, List<FileChange> files, FileChange f, List<String> order) {
        boolean wip = "wip".equals(sel);
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(3, 12, 3, 12));
        row.getStyleClass().add("file-row");
        if (wip) {
            // The box shows the staged flag from the model; clicking it goes through toggleStaged,
            // and it takes no keyboard focus.
            CheckBox staged = new CheckBox();
            staged.setSelected(f.staged());
            staged.setFocusTraversable(false);
            staged.setId("stage-" + f.path());
            staged.setOnAction(e -> toggleStaged(f.path()));
            row.getChildren().add(staged);
            // Files picked with ctrl or shift are marked by a coloured background.
            if (state.fileSel.contains(f.path())) {
                row.setStyle("-fx-background-color:-st-line-sel;");
            }
        }
        Label status = Ui.mono(String.valueOf(f.status()), 11, 600, DiffView.statusToken(f.status()));
        status.setMinWidth(12);
        Label base = Ui.label(f.base(), 12.5, 500, "text");
        base.setMinWidth(Region.USE_PREF_SIZE);
        Label dir = Ui.ellipsis(Ui.label(f.dir(), 11.5, 400, "dim"));
        HBox.setHgrow(dir, Priority.ALWAYS);
        row.getChildren().addAll(status, base, dir);
        if (f.added() > 0 || f.deleted() > 0) {
            row.getChildren().addAll(Ui.mono("+" + f.added(), 11, 500, "green"), Ui.mono("−" + f.deleted(), 11, 500, "red"));
        }
        // Only a working-copy file with status 'U' gets the Resolve button.
        if (wip && f.status() == 'U') {
            row.getChildren().add(Ui.button("Resolve…", "secondary", () -> run(c -> c.resolve(f.path()))));
        }
        // A right-click opens the file menu; ctrl or shift in the working copy only changes which
        // files are picked; a plain click makes the file the only one picked and opens its diff.
        row.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                FileMenu.show(this, sel, f, e.getScreenX(), e.getScreenY());
            } else if (wip && (e.isShortcutDown() || e.isShiftDown())) {
                state.selectFile(f.path(), order, e.isShortcutDown(), e.isShiftDown());
                refresh();
            } else {
                if (wip) {
                    state.selectFile(f.path(), order, false, false);
                }
                openDiff(files, f);
            }
        });
        return row;
    }

    // ------------------------------------------------------------------ working copy

    private Region workingCopy() {
        VBox form = new VBox(8);
        form.setPadding(new Insets(12, 14, 12, 14));
        form.setId("commit-form");
        // The text is written back from the model on every paint; the listeners then copy the same
        // text back, so nothing changes.
        summary.setText(state.msg);
        description.setText(state.desc);
        Button commit = Ui.button(amend.isSelected() ? "Amend" : "Commit", "primary", this::commitNow);
        commit.setId("commit-button");
        // Committing is off when nothing changed, no merge is in progress and amend is unticked; a
        // merge or an amend may commit with no file changes.
        commit.setDisable(state.wip.isEmpty() && !state.mergeInProgress && !amend.isSelected());
        HBox actions = new HBox(8, amend, Ui.spacer());
        actions.setAlignment(Pos.CENTER_LEFT);
        // The suggestion button appears only when AI messages are switched on and a repository on
        // disk is open.
        if (aiMessages()) {
            actions.getChildren().add(Ui.button("Suggest message", "secondary", this::suggestMessage));
        }
        actions.getChildren().add(commit);
        form.getChildren().addAll(Ui.label(state.mergeInProgress ? "Commit the merge" : "Commit", 13, 600, "text"),
                summary, description);
        // The labels part is optional; a null node leaves it out of the form.
        Node labels = commitLabels.node();
        if (labels != null) {
            form.getChildren().add(labels);
        }
        form.getChildren().add(actions);
        ScrollPane top = new ScrollPane(form);
        top.setFitToWidth(true);

        // With no changes allStaged is false, so the button reads "Stage all".
        boolean allStaged = !state.wip.isEmpty() && state.wip.stream().allMatch(FileChange::staged);
        HBox staging = new HBox(6,
                Ui.button(allStaged ? "Unstage all" : "Stage all", "plain", () -> {
                    // On disk the controller stages and repaints through its callback; demo mode
                    // changes the model and repaints here.
                    if (ctl != null) {
                        ctl.setAllStaged(!allStaged);
                    } else {
                        state.setAllStaged(!allStaged);
                        refresh();
                    }
                }));
        // Discarding the picked files is offered only when at least one is picked, and the button
        // goes first.
        if (!state.selectedFiles().isEmpty()) {
            staging.getChildren().add(0, Ui.button(I18n.t("Discard selected ({0})", state.selectedFiles().size()),
                    "danger-ghost", () -> discard(state.selectedFiles())));
        }
        staging.setAlignment(Pos.CENTER_RIGHT);
        Region files = fileList("wip", state.wip, staging);
        // In the right-hand layout the form sits above the files; below the history they sit side
        // by side.
        if (view().repoLayout == ViewSettings.RepoLayout.RIGHT) {
            return twoParts(top, files);
        }
        // Below the history the files and the form stand side by side, so both fit its height.
        SplitPane split = new SplitPane(files, top);
        // The files get 55 percent of the width, set again on every refresh.
        split.setDividerPositions(0.55);
        return split;
    }

    /**
     * Same split as staging all: on disk the controller repaints, while demo mode repaints itself.
     */
    private void toggleStaged(String path) {
        if (ctl != null) {
            ctl.toggleStaged(path);
        } else {
            state.toggleStaged(path);
            refresh();
        }
    }

    /** The commit message template of the settings, when the form is empty. */
    private void prefillMessage() {
        // Prefills only when the setting is on, the summary is blank and a template exists, so
        // text already typed is never replaced.
        if (app().prefillCommit && state.msg.isBlank() && !app().commitTemplate.isBlank()) {
            String text = MessageTemplates.render(app().commitTemplate,
                    MessageTemplates.Context.commit(entry.name(), state.head));
            // The first line becomes the summary and the rest, stripped, the description; "fix:
            // x\n\nmore" gives "fix: x" and "more".
            int nl = text.indexOf('\n');
            state.msg = nl < 0 ? text : text.substring(0, nl);
            state.desc = nl < 0 ? "" : text.substring(nl + 1).strip();
        }
    }

    private void amendToggled() {
        // Unticking amend drops the old commit's message and starts again from the template.
        if (!amend.isSelected()) {
            state.msg = "";
            state.desc = "";
            prefillMessage();
            refresh();
            return;
        }
        if (ctl == null) {
            // Demo mode takes the subject and body of the head commit straight from the model.
            Commit head = state.headCommit();
            state.msg = head == null ? "" : head.subject();
            state.desc = head == null ? "" : head.body();
            refresh();
            return;
        }
        ctl.loadHeadMessage(message -> {
            // A null answer means there is no commit to amend, so the box is unticked again.
            if (message == null) {
                amend.setSelected(false);
                host.toast("There is no commit to amend.", Tone.INFO);
            } else {
                state.msg = message[0];
                // The message has two parts: the summary and a body that may be null, which
                // becomes an empty description.
                state.desc = message[1] == null ? "" : message[1].strip();
            }
            refresh();
        });
    }

    /** Commits (or amends) with the form's message. */
    void commitNow() {
        // The summary is stripped before the check, so one made only of spaces counts as empty.
        String text = summary.getText() == null ? "" : summary.getText().strip();
        if (text.isEmpty()) {
            host.toast("Enter a summary for the commit.", Tone.ERROR);
            summary.requestFocus();
            return;
        }
        String desc = description.getText() == null ? "" : description.getText().strip();
        // After any successful commit the form resets: amend unticked, message cleared, and the
        // template put back when it is on.
        Runnable done = () -> {
            amend.setSelected(false);
            state.msg = "";
            state.desc = "";
            prefillMessage();
            refresh();
        };
        if (ctl == null) {
            // Demo mode commits the working copy in the model and resets the form at once.
            state.commitWip(text, desc);
            done.run();
            return;
        }
        if (!amend.isSelected()) {
            ctl.commit(text, desc, done);
            return;
        }
        // A commit on the upstream already is published: amending it rewrites shared history.
        boolean published = !state.upstream.isEmpty() && state.ahead == 0;
        // The question is asked only when the confirmAmendPublished setting is on; otherwise a
        // published commit is amended directly.
        if (published && app().confirmAmendPublished) {
            host.showModal(new ModalSpec("Amend a published commit?",
                    I18n.t("The last commit is already on {0}. Amending it rewrites history that others may have; "
                            + "pushing then needs a force push.", state.upstream),
                    List.of(), "Amend", true, values -> ctl.amend(text, desc, done)));
        } else {
            ctl.amend(text, desc, done);
        }
    }

    /** A commit form with an AI-suggested message, committed as it comes back. */
    private void suggestMessage() {
        host.showModal(new ModalSpec("Commit", "Suggest a message from the changes, edit it, then commit.",
                List.of(ModalSpec.Field.multiline("message", "Message", "Summary on the first line",
                        (state.msg + (state.desc.isBlank() ? "" : "\n\n" + state.desc)).strip(), true)),
                "Commit", false, values -> {
                    String message = values.get("message").strip();
                    // Splits as prefillMessage does, and also strips the first line, so a summary
                    // padded with spaces is tidied.
                    int nl = message.indexOf('\n');
                    state.msg = nl < 0 ? message : message.substring(0, nl).strip();
                    state.desc = nl < 0 ? "" : message.substring(nl + 1).strip();
                    summary.setText(state.msg);
                    description.setText(state.desc);
                    // Goes through the normal commit path, which checks the summary and may ask
                    // about amending a published commit.
                    commitNow();
                },
                suggest(values -> ctl.commitMessagePrompt())));
    }

    /** Whether AI suggests messages here: switched on, and a repository on disk to read. */
    boolean aiMessages() {
        return app().aiEnabled && app().aiMessagesEnabled && ctl != null;
    }

    /** The form's "Suggest message" for its "message" field from this prompt; null when AI messages are off. */
    ModalSpec.Suggest suggest(Function<Map<String, String>, CompletableFuture<String>> prompt) {
        // A null result means the form shows no suggestion button.
        return aiMessages() ? new ModalSpec.Suggest("message", values -> askAi(prompt.apply(values))) : null;
    }

    /** Sends a prompt that is still being built to the AI; the answer's text. */
    CompletableFuture<String> askAi(CompletableFuture<String> prompt) {
        host.aiBusy(true);
        // Waits for the prompt, asks the AI and keeps the text; whenComplete runs after success or
        // failure, and runLater brings the busy flag back onto the FX thread.
        return prompt.thenCompose(p -> host.ai().ask(p, workTree).result())
                .thenApply(answer -> answer.text())
                .whenComplete((a, e) -> javafx.application.Platform.runLater(() -> host.aiBusy(false)));
    }

    /** A form with a check box per defined label, {@code checked} ticked; the ticked ids go to {@code then}. */
    void pickLabels(String title, String text, String cta, Set<String> checked, Consumer<Set<String>> then) {
        List<LabelIndex.LabelDef> all = host.labels().labels();
        if (all.isEmpty()) {
            host.toast("Define labels in Settings → Labels first.", Tone.INFO);
            return;
        }
        List<ModalSpec.Field> fields = new ArrayList<>();
        for (LabelIndex.LabelDef l : all) {
            // Each field is keyed by the label id, so the submitted values map ids to "true" or
            // something else.
            fields.add(ModalSpec.Field.check(l.id(), l.name(), checked.contains(l.id())));
        }
        host.showModal(new ModalSpec(title, text, fields, cta, false, values -> {
            // A LinkedHashSet keeps the ids in the order the values are visited and drops
            // duplicates.
            Set<String> chosen = new LinkedHashSet<>();
            values.forEach((id, on) -> {
                if ("true".equals(on)) {
                    chosen.add(id);
                }
            });
            then.accept(chosen);
        }));
    }

    /** Asks, as the discard plan words it, and throws the changes of these files away. */
    void discard(List<FileChange> files) {
        // An empty list does nothing and asks nothing.
        if (files.isEmpty()) {
            return;
        }
        DiscardPlan plan = DiscardPlan.of(files);
        // On disk the controller discards and repaints; in demo mode the files are taken out of
        // the model's working copy by equality.
        Runnable act = () -> {
            if (ctl != null) {
                ctl.discardFiles(files);
            } else {
                state.wip = state.wip.stream().filter(f -> !files.contains(f)).toList();
                refresh();
            }
            // The picked files are cleared in both cases, since they may no longer exist.
            state.fileSel.clear();
        };
        Runnable ordinary = () -> {
            // No question is asked when the plan has no ordinary files or when discard
            // confirmation is off in the settings.
            if (plan.ordinary().isEmpty() || !app().confirmDiscard) {
                act.run();
                return;
            }
            host.showModal(new ModalSpec(plan.title(), plan.message(), List.of(), plan.actionLabel(), true,
                    values -> act.run()));
        };
        // Conflicted files are always confirmed first with "Reset"; only after that does the
        // ordinary confirmation follow, so up to two dialogs can appear.
        if (!plan.conflicted().isEmpty()) {
            host.showModal(new ModalSpec(plan.conflictTitle(), plan.conflictMessage(), List.of(),
                    "Reset", true, values -> ordinary.run()));
        } else {
            ordinary.run();
        }
    }

    // ------------------------------------------------------------------ diff

    /** Shows the diff of {@code f}, one of {@code files}, in place of the history. */
    void openDiff(List<FileChange> files, FileChange f) {
        // The list is kept so the diff view can step to the next or previous file.
        diffFiles = files;
        diffFile = f;
        // Line picks belong to the old file and are dropped.
        lineSelection.clear();
        refresh();
    }

    private Node diffView() {
        // indexOf gives -1 when the file is not in the list, and max makes that 0.
        int index = Math.max(0, diffFiles.indexOf(diffFile));
        // When the list is empty or the entry at that index has another path, the view falls back
        // to a list holding this file alone.
        if (diffFiles.isEmpty() || !diffFiles.get(index).path().equals(diffFile.path())) {
            diffFiles = List.of(diffFile);
            index = 0;
        }
        String sel = "wip".equals(state.sel) ? "wip" : state.sel;
        List<DiffLine> lines = diffLines(diffFile);
        // The header reads "Working copy", the number of selected commits, or the short sha of the
        // one commit; it is empty when sel matches no commit.
        String where = "wip".equals(sel) ? I18n.t("Working copy")
                : state.multiSelected() ? I18n.t("{0} commits", state.selectedCommits().size())
                : state.commit(sel) == null ? "" : state.commit(sel).sha();
        // A new Actions is made on every paint, tied to the selection and the file at that moment.
        DiffView view = new DiffView(diffFiles, index, lines, where, view().splitDiff, new Actions(sel, diffFile));
        view.setId("diff-view");
        return view;
    }

    /** The lines of a file's diff; a placeholder while they load. */
    private List<DiffLine> diffLines(FileChange f) {
        if (demo) {
            // Demo diffs come from sample data and never load.
            return Diffs.forFile(f);
        }
        // One hunk-style line serves as the placeholder until the real lines are cached.
        List<DiffLine> loading = List.of(new DiffLine('@', null, null, "Loading …"));
        if (state.multiSelected()) {
            List<CombinedChanges.Segment> segments = new ArrayList<>();
            boolean waiting = false;
            // Walks the selected commits oldest first, skipping those that did not touch the file,
            // so later segments fold over earlier ones.
            for (Commit c : new ArrayList<>(state.selectedCommits()).reversed()) {
                List<FileChange> files = filesOf(c);
                if (files == null || files.stream().noneMatch(x -> x.path().equals(f.path()))) {
                    // A commit whose files are still loading also marks the whole diff as waiting.
                    waiting |= files == null;
                    continue;
                }
                // Diffs are cached under "commit id:path"; for the working copy the key begins
                // with "wip".
                List<DiffLine> part = state.diffs.get(c.id() + ":" + f.path());
                if (part == null) {
                    ctl.loadDiff(c.id(), f.path());
                    waiting = true;
                } else {
                    segments.add(new CombinedChanges.Segment(c.sha() + " " + c.subject(), part));
                }
            }
            // Nothing is combined until every needed part has arrived, so a partial combined diff
            // is never shown.
            return waiting ? loading : CombinedChanges.combineDiffs(segments);
        }
        List<DiffLine> lines = state.diffs.get(state.sel + ":" + f.path());
        if (lines == null) {
            // The load is requested and the placeholder is returned; a later refresh finds the
            // lines in the cache.
            ctl.loadDiff(state.sel, f.path());
            return loading;
        }
        return lines;
    }

    /** What the diff view asks of the screen. */
    private final class Actions implements DiffView.Actions {
        /**
         * Fixed at creation, so callbacks act on the file that was open when this diff view was
         * painted.
         */
        private final String sel;
        private final FileChange file;

        Actions(String sel, FileChange file) {
            this.sel = sel;
            this.file = file;
        }

        @Override
        public void close() {
            diffFile = null;
            refresh();
        }

        @Override
        public void open(FileChange f) {
            // Keeps the same file list, so stepping moves within the files the view was opened
            // with.
            openDiff(diffFiles, f);
        }

        @Override
        public void setSplit(boolean split) {
            // Split view and wrapping are view settings saved through the host, and the diff
            // repaints with them.
            view().splitDiff = split;
            host.viewSettingsChanged();
            refresh();
        }

        @Override
        public boolean wrapLines() {
            return view().wrapDiff;
        }

        @Override
        public void setWrapLines(boolean wrap) {
            view().wrapDiff = wrap;
            host.viewSettingsChanged();
            refresh();
        }

        @Override
        public boolean previewAvailable() {
            // Preview needs the controller and a single selection, since a combined diff has no
            // one version of the file.
            return ctl != null && !state.multiSelected();
        }

        @Override
        public void loadPreview(Consumer<String> onText) {
            ctl.loadFileText(sel, file.path(), onText);
        }

        @Override
        public boolean previewSelected() {
            return previewSelected;
        }

        @Override
        public void setPreviewSelected(boolean on) {
            previewSelected = on;
        }

        @Override
        public boolean imagesAvailable() {
            return ctl != null && !state.multiSelected();
        }

        @Override
        public void loadImages(Consumer<ImageFiles.Versions> onLoaded) {
            // The old version is HEAD for the working copy and the first parent for a commit; a
            // root commit gives null.
            String oldRef;
            if ("wip".equals(sel)) {
                oldRef = "HEAD";
            } else {
                Commit c = state.commit(sel);
                oldRef = c == null || c.parents().isEmpty() ? null : c.parents().get(0);
            }
            ctl.loadImages(sel, oldRef, file.path(), onLoaded);
        }

        @Override
        public void openLink(String href) {
            host.openInBrowser(href);
        }

        @Override
        public int contextLines() {
            return view().diffContext;
        }

        @Override
        public void setContext(int lines) {
            // Stores the new number of context lines around changes and saves the setting.
            view().diffContext = lines;
            host.viewSettingsChanged();
            // Diffs with the old context are dropped, so they load again with the new one.
            state.diffs.clear();
            refresh();
        }

        @Override
        public void hunk(String action, String hunkHeader) {
            // Any action other than "stage" unstages the hunk.
            if ("stage".equals(action)) {
                ctl.stageHunk(file.path(), hunkHeader);
            } else {
                ctl.unstageHunk(file.path(), hunkHeader);
            }
        }

        @Override
        public LineSelection lineSelection() {
            // Line picking works only in the working copy on disk; returning null turns it off for
            // commits and demo mode.
            return "wip".equals(sel) && ctl != null ? lineSelection : null;
        }

        @Override
        public void lines(String action, Set<String> keys) {
            // As with hunks, any action other than "stage" unstages the lines; the picks are
            // cleared after either.
            if ("stage".equals(action)) {
                ctl.stageLines(file.path(), keys);
            } else {
                ctl.unstageLines(file.path(), keys);
            }
            lineSelection.clear();
        }

        @Override
        public void discardLines(Set<String> keys, boolean hunk) {
            // The hunk flag is passed on to the controller as is.
            ctl.discardLines(file.path(), keys, hunk);
            lineSelection.clear();
        }
    }

    // ------------------------------------------------------------------ actions

    /** A menu or toolbar action on this repository. */
    void action(String id) {
        // Screen-level actions are handled here; every other id goes to RepoActions.
        switch (id) {
            case "commit" -> {
                // Committing means showing the working-copy form and putting the cursor in its
                // summary.
                select("wip", false, false);
                summary.requestFocus();
            }
            // Passes a copy of the working copy, since discard can replace state.wip while it
            // runs.
            case "discard" -> discard(new ArrayList<>(state.wip));
            case "stats" -> views.statistics();
            case "showfm" -> {
                // Both actions need a folder on disk, so they do nothing in demo mode.
                if (workTree != null) {
                    host.showInFileManager(workTree, null);
                }
            }
            case "terminal" -> {
                if (workTree != null) {
                    host.openInTerminal(workTree);
                }
            }
            default -> actions.run(id);
        }
    }
}
