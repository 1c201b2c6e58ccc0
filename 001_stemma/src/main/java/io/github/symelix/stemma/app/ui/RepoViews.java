/*
 * Decides which centre view a repository screen shows, and builds the overview, file browser and
 * Cowork chat lazily, each once per RepoViews instance. The choice is stored per repository id in
 * the view settings: show() writes it and asks the screen to refresh, and center() reads it back
 * through current(). The overview starts asynchronous controller loads for a README headline and
 * for the commit statistics, each keyed by the head commit so that repeated repaints don't start
 * them again. Two inner classes adapt the screen, its controller and the main window to the
 * interfaces that FilesView and CoworkView call back into.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.ai.AiCall;
import io.github.symelix.stemma.app.ai.CoworkContext;
import io.github.symelix.stemma.app.ai.CoworkPrompts;
import io.github.symelix.stemma.app.ai.MessageTranslator;
import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.git.RepositoryService;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.label.LabelIndex;
import io.github.symelix.stemma.app.markdown.Markdown;
import io.github.symelix.stemma.app.model.Author;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.view.CoworkView;
import io.github.symelix.stemma.app.ui.view.FilesView;
import io.github.symelix.stemma.app.ui.view.OverviewView;
import io.github.symelix.stemma.app.ui.view.StatisticsView;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.BlameLine;
import io.github.symelix.stemma.git.api.BlameOptions;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

/**
 * The views of a repository screen besides its history: the overview with the statistics, the
 * file browser and the Cowork chat, and the switcher between them. The last view used is kept
 * per repository in {@code ViewSettings.repoViews}. Each view is built once per screen, so it
 * keeps its state (the open file, the chat) while the screen repaints.
 */
final class RepoViews {

    /** The views, stored by name; {@code HISTORY} is the screen's own history and diffs. */
    enum View { HISTORY, OVERVIEW, FILES, COWORK }

    private final RepoScreen screen;

    private OverviewView overview;
    private FilesView files;
    private CoworkView cowork;
    /** What the overview shows in its statistics part: the statistics or a note while they load. */
    private Node statistics;
    /** The head commit the README and the statistics were read for. */
    private String readmeFor;
    /**
     * Kept apart from readmeFor, so the README and the statistics loads are each started once per
     * head commit on their own.
     */
    private String statisticsFor;
    /** Whether "Statistics…" came while they were being counted: the scroll to them waits for them. */
    private boolean scrollPending;
    /**
     * The headline taken from the README; empty until one has been read.
     */
    private String readmeLine = "";

    RepoViews(RepoScreen screen) {
        // Built while the screen is built: its fields are read only when they are used.
        this.screen = screen;
    }

    /** The view chosen last for this repository; Cowork counts only while it is switched on. */
    View current() {
        View v;
        try {
            // An id with no entry falls back to the name of HISTORY; a stored name that is no
            // constant of View makes valueOf throw, which also ends in HISTORY.
            v = View.valueOf(host().settings().repoViews.getOrDefault(screen.id(), View.HISTORY.name()));
        } catch (IllegalArgumentException e) {
            v = View.HISTORY;
        }
        // A stored COWORK is left in the settings while Cowork is off, so switching it on again
        // brings the chat back.
        return v == View.COWORK && !coworkOn() ? View.HISTORY : v;
    }

    private boolean coworkOn() {
        // Both the general AI switch and the Cowork switch must be on.
        return host().appSettings().aiEnabled && host().appSettings().aiCoworkEnabled;
    }

    /** Switches to {@code v}, keeps it for the next start and repaints the screen. */
    void show(View v) {
        // The choice is written before the refresh, so the repaint's call to current() already
        // sees it.
        host().settings().repoViews.put(screen.id(), v.name());
        host().viewSettingsChanged();
        screen.refresh();
    }

    /** The segmented control for the toolbar. */
    Node switcher() {
        // The Cowork segment is offered only while Cowork is on; the other views are always
        // offered.
        View[] shown = Arrays.stream(View.values()).filter(v -> v != View.COWORK || coworkOn()).toArray(View[]::new);
        HBox segs = Form.segmented(shown, current(), v -> {
            // Labels come from the enum names, so OVERVIEW reads "Overview".
            String name = v.name().toLowerCase(Locale.ROOT);
            return Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }, this::show);
        for (int i = 0; i < shown.length; i++) {
            // Ids are set by position in the order of shown, for example "view-files".
            segs.getChildren().get(i).setId("view-" + shown[i].name().toLowerCase(Locale.ROOT));
        }
        return segs;
    }

    /** The centre of the screen: the chosen view, or {@code history} for the history. */
    Node center(Supplier<Node> history) {
        return switch (current()) {
            case HISTORY -> history.get();
            case OVERVIEW -> overview();
            case FILES -> files();
            case COWORK -> cowork();
        };
    }

    /** The statistics (menu "Statistics…"): the overview, scrolled to them. */
    void statistics() {
        // show() asks the screen to refresh before the scroll is scheduled.
        show(View.OVERVIEW);
        // True while the statistics are still the placeholder; the load callback then scrolls
        // again once the real view is in place.
        scrollPending = !(statistics instanceof StatisticsView);
        scrollToStatistics();
    }

    private void scrollToStatistics() {
        // Deferred through runLater, so it runs after the events already queued.
        Platform.runLater(() -> {
            // Laid out first, so the place of the statistics is known.
            screen.applyCss();
            screen.layout();
            Node content = overview.getContent();
            // The top of the statistics node, converted into the coordinates of the overview's
            // content.
            double y = content.sceneToLocal(statistics.localToScene(0, 0)).getY();
            // The range is content height minus viewport height: content 2000 and viewport 600
            // give 1400, so statistics at y 1000 set the value to about 0.71, while y 1800 would
            // exceed 1 and is capped.
            double range = content.getBoundsInLocal().getHeight() - overview.getViewportBounds().getHeight();
            // Content no taller than the viewport has nothing to scroll, and the division is
            // skipped.
            if (range > 0) {
                overview.setVvalue(Math.min(1, y / range));
            }
        });
    }

    private MainView host() {
        return screen.host;
    }

    private RepoState state() {
        return screen.state;
    }

    private static Node demoNote() {
        Label note = Ui.label("Demo mode: this needs a repository on disk.", 13, 400, "dim");
        note.setPadding(new Insets(20));
        return note;
    }

    // ------------------------------------------------------------------ overview

    private Node overview() {
        if (overview == null) {
            overview = new OverviewView();
            // The logo is requested only when the screen has a work tree.
            if (screen.workTree() != null) {
                host().logos().request(screen.workTree().toString(), screen.title(), overview::setLogo);
            }
            // Without a controller the note saying a repository on disk is needed stays in place,
            // and none of the loads below run.
            statistics = screen.ctl == null ? demoNote() : Ui.label("Counting the commits …", 12.5, 400, "dim");
            overview.setStatistics(statistics);
        }
        // The overview is shown at once with the current headline; the README callback shows it
        // again with the new one.
        showOverview();
        RealRepoController ctl = screen.ctl;
        Commit head = state().headCommit();
        // The head commit's id keys both loads, so a new head commit starts them again.
        String key = head == null ? "" : head.id();
        if (ctl != null && !key.equals(readmeFor)) {
            readmeFor = key;
            ctl.loadFilePaths("wip", paths -> {
                // A README at the top, Markdown preferred.
                String readme = paths == null ? null : paths.stream()
                        .filter(p -> p.toLowerCase(Locale.ROOT).matches("readme(\\.[a-z]+)?"))
                        .min(Comparator.comparing(p -> !Markdown.isMarkdownFile(p))).orElse(null);
                if (readme != null) {
                    ctl.loadFileText("wip", readme, text -> {
                        readmeLine = OverviewView.headline(text);
                        showOverview();
                    });
                }
            });
        }
        if (ctl != null && !key.equals(statisticsFor)) {
            statisticsFor = key;
            // Loading them reloads the screen; the key keeps that from loading them again.
            ctl.loadCommitStats(RepositoryService.HISTORY_LIMIT, stats -> {
                // The fourth argument tells the view whether the count reached HISTORY_LIMIT, so
                // more commits may exist than were counted.
                StatisticsView view = new StatisticsView(screen.title(), stats, host().users(),
                        stats.size() >= RepositoryService.HISTORY_LIMIT, host().theme(), host().stage(),
                        host().avatars(), screen.avatarRepo());
                statistics = view;
                overview.setStatistics(view);
                if (scrollPending) {
                    scrollPending = false;
                    scrollToStatistics();
                }
                // Code metrics are asked for only after the statistics arrive and are added to
                // that same view; a null result leaves the view without them.
                ctl.loadCodeMetrics(metrics -> {
                    if (metrics != null) {
                        view.setCode(metrics);
                    }
                });
            });
        }
        return overview;
    }

    private void showOverview() {
        overview.show(state(), screen.title(), screen.workTree() == null ? "" : screen.workTree().toString(),
                readmeLine);
    }

    // ------------------------------------------------------------------ files

    private Node files() {
        // Without a controller the browser can't read files, so only the note is shown.
        if (screen.ctl == null) {
            return demoNote();
        }
        if (files == null) {
            files = new FilesView(new Files());
        }
        // No selection means the working copy, the same "wip" target the README load uses.
        String sel = state().sel == null ? "wip" : state().sel;
        Commit c = state().commit(sel);
        // The header is the working copy label, or the commit's sha followed by its subject.
        files.show(sel, c == null ? I18n.t("Working copy") : c.sha() + " " + c.subject());
        return files;
    }

    /** The file browser's source: the controller's reads, and the history for the rest. */
    private final class Files implements FilesView.Source {
        @Override
        public void paths(String target, Consumer<List<String>> then) {
            screen.ctl.loadFilePaths(target, then);
        }

        @Override
        public void bytes(String target, String path, Consumer<byte[]> then) {
            screen.ctl.loadFileBytes(target, path, then);
        }

        @Override
        public void openLink(String link) {
            host().openInBrowser(link);
        }

        @Override
        public void blame(String target, String path, BlameOptions options, BiConsumer<List<BlameLine>, String> then) {
            screen.ctl.loadBlame(target, path, options, then);
        }

        @Override
        public void showHistory(String path, boolean folder) {
            // The view is switched first, so the file's history is then shown in the history view.
            show(View.HISTORY);
            screen.showFileHistory(path);
        }

        @Override
        public void showCommit(String commitId) {
            show(View.HISTORY);
            // Switches to the history and selects the commit there without the two further options
            // select() takes.
            screen.select(commitId, false, false);
        }

        @Override
        public String authorName(BlameLine line) {
            // The blame line's name and email are mapped to the display name the user directory
            // keeps for that author.
            return host().users().displayName(new Author(line.authorName(), line.authorEmail()));
        }

        @Override
        public boolean highlightSyntax() {
            return host().appSettings().syntaxHighlighting;
        }

        @Override
        public Theme theme() {
            return host().theme();
        }
    }

    // ------------------------------------------------------------------ cowork

    private Node cowork() {
        if (cowork == null) {
            // Built once, with the prompt file from CoworkPrompts.userFile().
            cowork = new CoworkView(new Cowork(), CoworkPrompts.userFile());
        }
        return cowork;
    }

    /** The repository's facts for the placeholders of a Cowork prompt. */
    private CoworkContext.Facts facts() {
        RepoState s = state();
        // Each loaded commit becomes a line with its author's display name and the names of its
        // labels.
        List<CoworkContext.CommitLine> commits = s.commits.stream()
                .map(c -> new CoworkContext.CommitLine(c.sha(), c.subject(), host().users().displayName(c.author()),
                        c.date(), screen.labelsOf(c.id()).stream().map(LabelIndex.LabelDef::name).toList()))
                .toList();
        List<CoworkContext.ChangeLine> changes = s.wip.stream()
                .map(f -> new CoworkContext.ChangeLine(f.status(), f.path(), f.staged())).toList();
        // The tags go in as an unmodifiable copy taken at this call.
        return new CoworkContext.Facts(screen.title(), s.head, commits, changes, List.copyOf(s.tags));
    }

    /** What the Cowork chat asks of the window: the AI, the dialogs and the save chooser. */
    private final class Cowork implements CoworkView.Backend {
        @Override
        public CoworkContext.Expanded expand(String prompt) {
            // The answer comes in the language of the interface.
            String language = MessageTranslator.englishName(
                    I18n.resolve(host().appSettings().language, Locale.getDefault()));
            // Facts are gathered anew on every expansion, together with the exclude patterns from
            // the AI configuration.
            return CoworkContext.expand(prompt, facts(), host().ai().config().excludePatterns(), language);
        }

        @Override
        public AiCall ask(String prompt) {
            // The question is asked with the screen's work tree.
            return host().ai().ask(prompt, screen.workTree());
        }

        @Override
        public void busy(boolean busy) {
            host().aiBusy(busy);
        }

        @Override
        public void form(String title, String message, List<ModalSpec.Field> fields, String positiveLabel,
                Consumer<Map<String, String>> onAnswer) {
            host().showModal(new ModalSpec(title, message, fields, positiveLabel, false, onAnswer));
        }

        @Override
        public void confirm(String title, String message, String positiveLabel, Runnable onConfirm) {
            // A confirmation is a modal without fields; its answer map is ignored and only
            // onConfirm runs.
            host().showModal(new ModalSpec(title, message, List.of(), positiveLabel, true, values -> onConfirm.run()));
        }

        @Override
        public void showDialog(Region dialog) {
            host().showDialog(dialog);
        }

        @Override
        public void closeDialog() {
            host().closeDialog();
        }

        @Override
        public void openLink(String url) {
            host().openInBrowser(url);
        }

        @Override
        public Path pdfTarget(String fileName) {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.t("Export as PDF"));
            chooser.setInitialFileName(fileName);
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            File file = chooser.showSaveDialog(host().stage());
            // Cancelling the chooser yields null instead of a path.
            return file == null ? null : file.toPath();
        }

        @Override
        public void toast(String message, Tone tone) {
            host().toast(message, tone);
        }

        @Override
        public String repoName() {
            return screen.title();
        }
    }
}
