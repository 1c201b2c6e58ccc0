package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.ai.AiCall;
import io.github.symelix.stemma.app.ai.CoworkContext;
import io.github.symelix.stemma.app.ai.CoworkExport;
import io.github.symelix.stemma.app.ai.CoworkPrompts;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.markdown.Markdown;
import io.github.symelix.stemma.app.markdown.MarkdownView;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.dialog.PromptActions;
import io.github.symelix.stemma.app.ui.dialog.PromptManagerDialog;
import io.github.symelix.stemma.app.ui.widget.AutoGrid;
import io.github.symelix.stemma.app.ui.widget.SelectableText;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * <strong>Cowork</strong> — the AI chat with the repository context: ask questions, read the answers
 * formatted, and copy or export them as a PDF.
 *
 * <p>The selectable transcript is {@link SelectableText}, answers come as {@link MarkdownView markdown}.
 * The context, the AI and the dialogs go through the {@link Backend backend}. The view keeps the thread
 * in memory.
 */
public final class CoworkView extends HBox {

    /** Everything the view needs from outside: the AI, the dialogs, the exports. */
    public interface Backend {
        /** Expands the placeholders against the repository context. */
        CoworkContext.Expanded expand(String prompt);

        /** Asks the AI with a prepared prompt; cancellable. */
        AiCall ask(String prompt);

        /** Drives the busy indicator of the shell while the view waits. */
        void busy(boolean busy);

        /** Opens a modal form (see {@link ModalSpec}). */
        void form(String title, String message, List<ModalSpec.Field> fields, String positiveLabel,
                Consumer<Map<String, String>> onAnswer);

        /** Opens a modal question with a confirm button. */
        void confirm(String title, String message, String positiveLabel, Runnable onConfirm);

        /** Shows a view-owned dialog (the prompt manager) on the shell's stack. */
        void showDialog(Region dialog);

        /** Pops the frontmost dialog again. */
        void closeDialog();

        /** Opens a link from a rendered answer. */
        void openLink(String url);

        /** Lets the user pick a save target for {@code fileName}; {@code null} on cancel. */
        Path pdfTarget(String fileName);

        /** Shows a short status message. */
        void toast(String message, Tone tone);

        /** The name of the open repository, for the PDF file name and title. */
        String repoName();
    }

    private final Backend backend;
    private final Path userPrompts;
    /** Shared by the thread's own save-a-prompt button and the manager dialog. */
    private final PromptActions actions;
    /** The open prompt manager, while it is open — it is refreshed when the library changes. */
    private PromptManagerDialog manager;

    /** The exchanges in creation order; the thread is rebuilt from them. */
    private final List<Exchange> exchanges = new ArrayList<>();

    private final VBox thread = new VBox(14);
    private final SelectableText selection = new SelectableText(thread);
    private final ScrollPane threadScroll = new ScrollPane();
    private final HBox resultsBar = new HBox(8);
    private final TextArea input = new TextArea();
    private final Button send;
    private final Button stop;
    private final Button clear;
    private final Button save;
    /** The prompt picker above the input: grouped rows with a title and a preview line. */
    private final AutoGrid library = new AutoGrid(230, 18, true);
    /**
     * The collapsible body: the scrollable picker, right above the input. Collapsed by default so the
     * composer gets its height — the manage-prompts button in the header stays either way.
     */
    private final VBox libraryBody = new VBox(6);

    /**
     * The collapse-toggle pair: chevron rotation and body visibility are written together by one
     * method ({@link #applyLibraryState()}), so they cannot drift apart.
     */
    private final Node[] chevron = new Node[1];

    /** Whether the library is expanded; starts collapsed and is not persisted. */
    private boolean libraryOpen = false;

    /** The lowest height of the library, also while dragging. */
    private static final double MIN_LIBRARY_HEIGHT = 60;

    /**
     * The user's drag height of the library, or {@code < 0} for the automatic one. Session state like
     * {@link #libraryOpen}: survives the collapse toggle and the rebuilds, not a restart.
     */
    private double manualHeight = -1;

    /** The library scroller, kept to read its height back (tests, drag). */
    private ScrollPane libraryScroll;

    /** The drag handle above the library picker. */
    private HBox grip;

    private boolean running;
    /** True while the AI proposes a title for the composer — saving waits for it. */
    private boolean saving;
    /** Recompute the picker height; defined where the scroller is built, called after every reload. */
    private Runnable fitLibrary = () -> { };

    public CoworkView(Backend backend, Path userPrompts) {
        this.backend = backend;
        this.userPrompts = userPrompts;
        this.actions = new PromptActions(backend, userPrompts, this::libraryChanged);
        setId("cowork");
        setStyle("-fx-background-color:-st-main;");

        thread.setPadding(new Insets(18, 22, 18, 22));
        threadScroll.setContent(selection.node());
        threadScroll.setFitToWidth(true);
        threadScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        threadScroll.setStyle("-fx-background-color:transparent;");
        threadScroll.setId("cowork-thread");
        VBox.setVgrow(threadScroll, Priority.ALWAYS);

        input.setId("cowork-input");
        input.setWrapText(true);
        input.setPrefRowCount(3);
        input.setPromptText(I18n.t("Ask the AI about this repository … (Ctrl/⌘ + Enter sends)"));
        input.getStyleClass().add("st-input");
        // Ctrl/⌘ + Enter sends.
        input.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER && (e.isShortcutDown() || e.isControlDown())) {
                e.consume();
                send();
            }
        });

        send = Ui.button("Send", "primary", "M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
                this::send);
        send.setId("cowork-send");
        stop = Ui.button("Stop", "danger", this::stop);
        stop.setId("cowork-stop");

        // The two quiet thread actions sit on top of each other at the composer's corner: clear the
        // conversation, or keep the composer text as a saved prompt.
        clear = new Button();
        clear.setGraphic(Icons.icon("M6 6l12 12M18 6L6 18", 11, 2.2, "faint"));
        clear.setStyle("-fx-background-color:transparent;-fx-border-color:transparent;-fx-padding:3;-fx-cursor:hand;");
        clear.setFocusTraversable(false);
        clear.setOnAction(e -> clearThread());
        clear.setId("cowork-clear");
        Tooltips.install(clear, "Clear the conversation");

        save = new Button();
        save.setGraphic(Icons.icon("M6 3h12v18l-6-4-6 4z", 12, 2, "faint"));
        save.setStyle("-fx-background-color:transparent;-fx-border-color:transparent;-fx-padding:3;-fx-cursor:hand;");
        save.setFocusTraversable(false);
        save.setOnAction(e -> saveInput());
        save.setId("cowork-save");
        Tooltips.install(save, "Save the text as a prompt in the library (the AI suggests a title and a category)");

        // The corner column floats on top of the input instead of being a layout sibling of it.
        VBox corner = new VBox(2, clear, save);
        corner.setAlignment(Pos.TOP_CENTER);
        // Clicks on the empty parts of the corner column fall through to the input below it.
        corner.setPickOnBounds(false);
        // NEGATIVE_INFINITY is USE_PREF_SIZE, which keeps the StackPane from stretching the column
        // over the whole input.
        corner.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        StackPane inputBox = new StackPane(input, corner);
        StackPane.setAlignment(corner, Pos.TOP_RIGHT);
        StackPane.setMargin(corner, new Insets(5, 7, 0, 0));

        // The placeholder words sit in the composer's footer, to the left of the send button: clicking
        // one drops the literal string at the caret.
        FlowPane words = placeholderRow();
        // Lets the chip row wrap or shrink instead of pushing the stop and send buttons out of the
        // footer.
        words.setMinWidth(0);
        HBox.setHgrow(words, Priority.ALWAYS);
        HBox wordsAndSend = new HBox(10, words, stop, send);
        wordsAndSend.setAlignment(Pos.CENTER_LEFT);

        VBox inputPanel = new VBox(8, inputBox, wordsAndSend);
        inputPanel.setPadding(new Insets(12, 22, 14, 22));
        inputPanel.setStyle("-fx-background-color:-st-main;-fx-border-color:-st-line transparent transparent transparent;");
        inputPanel.setId("cowork-input-panel");

        Label results = Ui.label(I18n.t("Results").toUpperCase(), 11, 600, "dim");
        Button copyAll = Ui.button("Copy all", "plain", () -> copy(answered()));
        copyAll.setId("cowork-copy-all");
        Button exportAll = Ui.button("Export all as PDF…", "plain", () -> exportPdf(answered()));
        exportAll.setId("cowork-export-all");
        resultsBar.getChildren().addAll(results, Ui.spacer(), copyAll, exportAll);
        resultsBar.setAlignment(Pos.CENTER_LEFT);
        resultsBar.setPadding(new Insets(8, 22, 0, 22));
        resultsBar.setId("cowork-results-bar");

        VBox main = new VBox();
        // libraryPanel receives main before main has children, which is why fitLibrary must handle
        // a column that is still 0 wide and 0 high.
        main.getChildren().setAll(resultsBar, threadScroll, libraryPanel(main), inputPanel);
        HBox.setHgrow(main, Priority.ALWAYS);
        // Lets the main column shrink below its children's preferred widths.
        main.setMinWidth(0);
        getChildren().add(main);

        reloadLibrary();
        rebuild();
        syncButtons();
    }

    /** The composer's placeholder chips, in the footer next to the send button. */
    private FlowPane placeholderRow() {
        FlowPane row = new FlowPane(6, 4);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setId("cowork-placeholders");
        Label caption = Ui.label("Insert:", 12, 500, "muted");
        row.getChildren().add(caption);
        for (CoworkContext.Placeholder p : CoworkContext.PLACEHOLDERS) {
            Button word = new Button(p.word());
            // The braces are dropped from the word so the id stays a plain name.
            word.setId("cowork-insert-" + p.word().replaceAll("[{}]", ""));
            word.getStyleClass().addAll("btn", "plain");
            word.setStyle("-fx-font-family:'Geist Mono','Menlo',monospace;-fx-font-size:11.5;-fx-padding:3 8 3 8;");
            word.setFocusTraversable(false);
            word.setOnAction(e -> insertAtCursor(p.word()));
            Tooltips.install(word, I18n.t(p.description()));
            row.getChildren().add(word);
        }
        return row;
    }

    /** Drops {@code text} at the caret (replacing the selection) and keeps the focus in the input. */
    void insertAtCursor(String text) {
        // Anchor and caret can come in either order depending on the selection direction. Example:
        // anchor 10 and caret 4 replace 4..10, and the caret ends at 4 plus the text length.
        int start = Math.min(input.getAnchor(), input.getCaretPosition());
        int end = Math.max(input.getAnchor(), input.getCaretPosition());
        input.replaceText(start, end, text);
        input.requestFocus();
        input.positionCaret(start + text.length());
    }

    // ------------------------------------------------------------------ the prompt library

    /** The prompt picker under the thread: grip, chevron header bar, then the collapsible grid. */
    private Node libraryPanel(VBox main) {
        Label title = Ui.label("Prompt-Favourites", 11.5, 600, "dim");
        chevron[0] = Icons.icon("M9 6l6 6-6 6", 9, 3.5, "faint");
        HBox toggle = new HBox(8, chevron[0], title);
        toggle.setAlignment(Pos.CENTER_LEFT);
        toggle.setCursor(Cursor.HAND);
        toggle.setId("cowork-library-toggle");
        toggle.setOnMouseClicked(e -> setLibraryOpen(!libraryOpen));
        Tooltips.install(toggle, "Show or hide the favourite prompts");

        // The full manager lives in the dialog.
        Button manage = Ui.button("Manage prompts…", "plain", this::openManager);
        manage.setId("cowork-manage-prompts");
        manage.setStyle("-fx-font-size:11.5;-fx-padding:3 9 3 9;");

        // The header bar with the collapse toggle and the manage button stays visible; the grip hides
        // together with the body.
        HBox bar = new HBox(10, toggle, Ui.spacer(), manage);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(2, 22, 5, 22));

        // The horizontal drag handle: a thin pill in a 9px hot zone. Drag it up to make the library
        // taller (more rows without scrolling), down for more thread room; a double click restores
        // the automatic height.
        Region mark = new Region();
        mark.setMinSize(36, 3);
        mark.setMaxSize(36, 3);
        mark.setStyle("-fx-background-color:-st-line;-fx-background-radius:2;");
        mark.setMouseTransparent(true);
        grip = new HBox(mark);
        grip.setAlignment(Pos.CENTER);
        grip.setMinHeight(9);
        grip.setPrefHeight(9);
        grip.setCursor(Cursor.N_RESIZE);
        grip.setId("cowork-library-grip");
        Tooltips.install(grip, "Drag to change the height of the panel, double click for the automatic height");
        double[] drag = new double[2]; // [screen y at press, scroller height at press]
        grip.setOnMousePressed(e -> {
            drag[0] = e.getScreenY();
            drag[1] = libraryScroll.getHeight();
            e.consume();
        });
        grip.setOnMouseDragged(e -> {
            // Dragging UP (the pointer moves up) grows the library and shrinks the thread above;
            // the floor keeps a few result lines reachable, the ceiling is re-asserted by fitLibrary.
            manualHeight = Math.max(MIN_LIBRARY_HEIGHT, drag[1] + (drag[0] - e.getScreenY()));
            fitLibrary.run();
            e.consume();
        });
        grip.setOnMouseClicked(e -> {
            // A double click also delivers a first click with count 1, and that one is ignored.
            if (e.getClickCount() == 2) {
                manualHeight = -1;
                fitLibrary.run();
            }
        });

        // The content lives in a scroller: a short window adds a scrollbar instead of growing past
        // the viewport. The height mirrors the content's real need (prefHeight at the current width)
        // capped at a window share — short lists stay compact instead of leaving an empty strip, but
        // an actual drag height wins and is only compressed when the window itself gets smaller.
        VBox content = new VBox(library);
        content.setPadding(new Insets(0, 22, 4, 22));
        ScrollPane scroll = new ScrollPane(content);
        libraryScroll = scroll;
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color:transparent;");
        scroll.setId("cowork-library-scroll");
        libraryBody.getChildren().setAll(scroll);
        libraryBody.setPadding(new Insets(0, 0, 8, 0));

        // Computes the scroller height. Before the first layout the viewport width is 0, so the
        // main column's width is used, or 600 when that is also 0.
        this.fitLibrary = () -> {
            double width = scroll.getViewportBounds().getWidth();
            if (width <= 0) {
                width = main.getWidth() > 0 ? main.getWidth() : 600;
            }
            double h;
            if (manualHeight >= 0) {
                // Manual: the dragged height, never below the floor, never above what the thread
                // still needs as room.
                h = Math.ceil(Math.max(MIN_LIBRARY_HEIGHT, Math.min(manualHeight, main.getHeight() - 160)));
            } else {
                double needed = content.prefHeight(width);
                // Example: in an 800 high window the cap is 360, so content needing 200 gets 200.
                // In a 200 high window 0.45 × 200 = 90, which is raised to the 110 minimum.
                h = Math.ceil(Math.min(needed, Math.max(110, main.getHeight() * 0.45)));
            }
            // Only an actual change is written. Rewriting an unchanged height would relayout the
            // scroller and fire the viewport listener again for nothing.
            if (scroll.getPrefHeight() != h) {
                scroll.setPrefHeight(h);
                // Pinning min and max keeps the surrounding layout from resizing the library.
                scroll.setMinHeight(h);
                scroll.setMaxHeight(h);
            }
        };
        // Recalculate after the layout pass (runLater) when the viewport or the window height changes.
        scroll.viewportBoundsProperty().addListener((obs, was, now) -> Platform.runLater(fitLibrary));
        main.heightProperty().addListener((obs, was, now) -> Platform.runLater(fitLibrary));
        // Sizes the scroller once at construction; the listeners above take over after the first
        // layout.
        fitLibrary.run();

        VBox panel = new VBox(grip, bar, libraryBody);
        panel.setId("cowork-library");
        panel.setStyle("-fx-background-color:-st-surface-alt;-fx-border-color:-st-line transparent transparent transparent;");
        applyLibraryState();
        return panel;
    }

    /** The current height of the library scroller — 0 before it exists (tests, drag math). */
    double libraryHeight() {
        // libraryScroll is only set inside libraryPanel; until then the height reads as 0.
        return libraryScroll == null ? 0 : libraryScroll.getHeight();
    }

    /** Opens the prompt manager on the shell's dialog stack; picking a prompt closes it and fills the input. */
    void openManager() {
        // manager is cleared before the dialog closes, so libraryChanged stops refreshing a dialog
        // that is gone.
        Runnable close = () -> {
            manager = null;
            backend.closeDialog();
        };
        manager = new PromptManagerDialog(actions, userPrompts, close, prompt -> {
            // The dialog closes before the prompt goes into the input, so the input's focus
            // request is not made while the dialog is still on top.
            close.run();
            usePrompt(prompt.text());
        });
        backend.showDialog(manager);
    }

    /** An action changed the library — the picker and any open dialog follow. */
    private void libraryChanged() {
        reloadLibrary();
        if (manager != null) {
            manager.reload();
        }
    }

    private void setLibraryOpen(boolean open) {
        libraryOpen = open;
        applyLibraryState();
    }

    boolean libraryOpen() {
        return libraryOpen;
    }

    /** The collapse invariant: chevron and body change together, hidden panes take no layout space. */
    private void applyLibraryState() {
        libraryBody.setVisible(libraryOpen);
        libraryBody.setManaged(libraryOpen);
        // The grip mirrors the body: collapsed, nothing of the library keeps permanent space — the
        // thread gets the whole height.
        if (grip != null) {
            grip.setVisible(libraryOpen);
            grip.setManaged(libraryOpen);
        }
        // grip and chevron exist only once libraryPanel has built them; before that only the body
        // is toggled.
        if (chevron[0] != null) {
            chevron[0].setRotate(libraryOpen ? 90 : 0);
        }
    }

    /**
     * Rebuilds the compact favourites picker under the thread: rows grouped by category in library
     * order, each a dense title and a one-line preview. Clicking a row puts its text into the input.
     */
    void reloadLibrary() {
        library.getChildren().clear();
        // LinkedHashMap keeps categories in the order they first occur among the favourites, and
        // each list keeps library order.
        Map<String, List<CoworkPrompts.Prompt>> byCategory = new LinkedHashMap<>();
        for (CoworkPrompts.Prompt p : CoworkPrompts.favorites(userPrompts)) {
            byCategory.computeIfAbsent(p.category(), k -> new ArrayList<>()).add(p);
        }
        for (Map.Entry<String, List<CoworkPrompts.Prompt>> e : byCategory.entrySet()) {
            String category = e.getKey();
            Label heading = Ui.label(I18n.t(category).toUpperCase(), 10.5, 600, "faint");
            heading.setPadding(new Insets(0, 0, 4, 10));
            VBox column = new VBox(2, heading);
            // One column per category.
            column.setUserData(category);
            for (CoworkPrompts.Prompt p : e.getValue()) {
                column.getChildren().add(promptRow(p));
            }
            library.getChildren().add(column);
        }
        if (byCategory.isEmpty()) {
            Label none = Ui.label("No favourite prompts yet. “Manage prompts…” lists all prompts; the star makes one a favourite.",
                    12.5, 400, "dim");
            none.setWrapText(true);
            none.setId("cowork-favorites-empty");
            none.setPadding(new Insets(6, 10, 6, 10));
            library.getChildren().add(none);
        }
        library.requestLayout();
        // The content height changed, so the scroller size is recomputed.
        fitLibrary.run();
    }

    /** One dense prompt row: title on top, a one-line preview under it, the whole row one click target. */
    private Node promptRow(CoworkPrompts.Prompt p) {
        // Whitespace runs, newlines included, collapse to single spaces. Anything longer than 140
        // characters is cut there and an ellipsis is added.
        String preview = p.text().replaceAll("\\s+", " ");
        // User prompts show their title as typed; only built-in titles go through I18n.
        Label title = Ui.label(p.user() ? p.title() : I18n.t(p.title()), 13, 600, "text");
        title.setWrapText(true);
        title.setMinWidth(0);
        // The filled star is itself the unfavourite toggle — it appears only on hover, which keeps
        // every row calm at rest.
        Button unstar = new Button();
        unstar.setGraphic(Icons.iconFilled(
                "M12 2.5l3.1 6.3 6.9 1-5 4.9 1.2 6.9L12 18.3 5.8 21.6 7 14.7 2 9.8l6.9-1z", 12, 1.8, "acc"));
        unstar.setStyle("-fx-background-color:transparent;-fx-border-color:transparent;-fx-padding:2 4 2 4;-fx-cursor:hand;");
        unstar.setFocusTraversable(false);
        unstar.setId("cowork-prompt-unfavorite");
        unstar.setOnAction(e -> actions.setFavorite(p, false));
        Tooltips.install(unstar, "Remove from the favourites");
        unstar.setVisible(false); // row hover reveals it
        Label text = Ui.label(preview.length() > 140 ? preview.substring(0, 140) + "…" : preview,
                11.5, 400, "muted");
        text.setWrapText(true);
        HBox head = new HBox(4, title, Ui.spacer(), unstar);
        head.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(title, Priority.ALWAYS);
        VBox row = new VBox(3, head, text);
        row.setPadding(new Insets(7, 10, 7, 10));
        row.getStyleClass().add("lib-row");
        row.setCursor(Cursor.HAND);
        row.setUserData(p);
        // The hidden star becomes visible while the pointer is over the row and hides again when
        // it leaves.
        row.hoverProperty().addListener((obs, was, now) -> unstar.setVisible(now));
        row.setOnMouseClicked(e -> usePrompt(p.text()));
        Tooltips.install(row, p.text());
        return row;
    }

    // ------------------------------------------------------------------ saving a prompt from the input

    /** Saves the composer text as a prompt, with the AI proposing title and category. */
    void saveInput() {
        String text = input.getText() == null ? "" : input.getText().strip();
        // The saving flag keeps a second click from starting another title request while one is
        // open.
        if (text.isEmpty() || saving) {
            return;
        }
        List<String> known = CoworkPrompts.categories(userPrompts);
        saving = true;
        syncButtons();
        backend.busy(true);
        AiCall call;
        try {
            call = backend.ask(CoworkPrompts.suggestionPrompt(text, known));
        } catch (RuntimeException e) {
            // The AI could not be asked — still offer the dialog, then.
            saving = false;
            backend.busy(false);
            syncButtons();
            backend.toast(I18n.t("The AI could not suggest a title: {0}", e.getMessage()), Tone.ERROR);
            actions.newPrompt("", text);
            return;
        }
        call.result().whenComplete((result, error) -> Platform.runLater(() -> {
            saving = false;
            backend.busy(false);
            syncButtons();
            Optional<CoworkPrompts.Suggestion> suggestion = error == null
                    ? CoworkPrompts.parseSuggestion(result.text(), known) : Optional.empty();
            if (suggestion.isEmpty()) {
                String why = error != null ? failure(error) : I18n.t("The answer had no title.");
                backend.toast(I18n.t("The AI could not suggest a title: {0}", why), Tone.ERROR);
                // The composer text stays untouched: fall back to the normal dialog.
                actions.newPrompt("", text);
                return;
            }
            CoworkPrompts.Suggestion s = suggestion.get();
            actions.change(() -> CoworkPrompts.add(userPrompts, s.category(), s.title(), text, true),
                    I18n.t("Saved as “{0}” in {1}", s.title(), I18n.t(s.category())));
        }));
    }

    /** The error text shown in the thread and in toasts — the backend's own words, minus wrapping. */
    private static String failure(Throwable error) {
        // Futures wrap the real failure in CompletionException or ExecutionException, so the cause
        // is unwrapped to show the backend's own message. A bare wrapper without a cause is shown
        // as it is.
        Throwable cause = (error instanceof CompletionException
                || error instanceof ExecutionException) && error.getCause() != null
                ? error.getCause() : error;
        // A cancelled call, as triggered by stop(), reports "Cancelled" and reads as "Stopped." in
        // the thread. A null message becomes the text "null" through String.valueOf.
        return "Cancelled".equals(cause.getMessage()) ? I18n.t("Stopped.") : String.valueOf(cause.getMessage());
    }

    /** A library prompt gives its saved text to the input, ready to be edited or sent. */
    void usePrompt(String text) {
        input.setText(text);
        input.requestFocus();
        input.positionCaret(text.length());
    }

    // ------------------------------------------------------------------ the conversation

    /** The current input text, for tests and the shell. */
    String inputText() {
        return input.getText();
    }

    /** The transcript's selected text (empty if nothing is selected). */
    String selectedText() {
        return selection.selectedText();
    }

    int exchanges() {
        return exchanges.size();
    }

    void send() {
        String prompt = input.getText() == null ? "" : input.getText().strip();
        // Only one ask runs at a time; running is set here and cleared only in the completion
        // callback.
        if (prompt.isEmpty() || running) {
            return;
        }
        // The shown question keeps the placeholders as typed; only the expanded text goes to the
        // AI, and expanded.attached() lists what was sent with it.
        CoworkContext.Expanded expanded = backend.expand(prompt);
        Exchange ex = new Exchange(prompt, expanded.attached());
        // The exchange is listed before the call starts, so the first rebuild below already shows
        // its spinner.
        exchanges.add(ex);
        input.clear();
        running = true;
        backend.busy(true);
        ex.call = backend.ask(expanded.text());
        // whenComplete may run on the AI call's own thread, so every field and node update is
        // handed to the FX thread with runLater. The late callback of an exchange that clearThread
        // already dropped still resets running and busy, but it is no longer in the list that
        // rebuild draws.
        ex.call.result().whenComplete((result, error) -> Platform.runLater(() -> {
            running = false;
            backend.busy(false);
            if (error != null) {
                ex.error = failure(error);
            } else {
                ex.answer = result.text().strip();
                // A blank answer is turned into an error, so the view never renders an empty
                // markdown block.
                if (ex.answer.isEmpty()) {
                    ex.error = I18n.t("The AI sent an empty answer.");
                }
            }
            rebuild();
            syncButtons();
        }));
        // This rebuild shows the waiting state now; the callback rebuilds again once the answer or
        // error is set.
        rebuild();
        syncButtons();
    }

    /** Stops generation: the answer still open resolves as cancelled (see {@link #failure}). */
    private void stop() {
        for (Exchange ex : exchanges) {
            // call is still null in the short window between listing an exchange and backend.ask
            // returning.
            if (ex.running() && ex.call != null) {
                ex.call.cancel();
            }
        }
    }

    private void clearThread() {
        // Cancels first so no open call is left behind for a thread that no longer lists it.
        stop();
        exchanges.clear();
        rebuild();
        syncButtons();
    }

    private List<Exchange> answered() {
        return exchanges.stream().filter(e -> e.answer != null).toList();
    }

    private static List<CoworkExport.Entry> entries(List<Exchange> items) {
        return items.stream().map(e -> new CoworkExport.Entry(e.prompt, e.answer)).toList();
    }

    /** Copies the given exchanges to the clipboard as formatted text. */
    private void copy(List<Exchange> items) {
        if (items.isEmpty()) {
            return;
        }
        Clipboard.getSystemClipboard().setContent(CoworkExport.clipboard(entries(items)));
        backend.toast(I18n.t("Copied: the formatted text is on the clipboard."), Tone.INFO);
    }

    /** Writes the given exchanges to a PDF the user picks, and reports the outcome. */
    private void exportPdf(List<Exchange> items) {
        if (items.isEmpty()) {
            return;
        }
        // LocalDate.toString gives an ISO yyyy-MM-dd date, so the suggested name is
        // repo-cowork-date.pdf.
        Path target = backend.pdfTarget(backend.repoName() + "-cowork-" + LocalDate.now() + ".pdf");
        if (target == null) {
            return;
        }
        try {
            byte[] pdf = CoworkExport.pdf(backend.repoName(), entries(items)).toBytes();
            Files.write(target, pdf);
            // Integer division: 1500 bytes report as 1 KB, and anything under 1024 bytes reports
            // as 0 KB.
            backend.toast(I18n.t("Exported {0} ({1} KB)", target, pdf.length / 1024), Tone.OK);
        } catch (IOException | RuntimeException e) {
            backend.toast(I18n.t("The PDF could not be written: {0}", e.getMessage()), Tone.ERROR);
        }
    }

    /** The aggregate buttons exist only with two or more answers; clear turns off with nothing to clear. */
    private void syncButtons() {
        // The aggregate bar only makes sense with more than one answer; a single answer has its
        // own buttons.
        boolean several = answered().size() > 1;
        resultsBar.setVisible(several);
        resultsBar.setManaged(several);
        send.setDisable(running);
        stop.setVisible(running);
        // The stop button takes no footer space while nothing runs.
        stop.setManaged(running);
        clear.setDisable(exchanges.isEmpty());
        save.setDisable(saving);
    }

    /** Rebuilds the selectable transcript: the asks, the spinners, the rendered answers. */
    private void rebuild() {
        // The old selection is dropped before its nodes are removed, so it never points at text
        // that is no longer shown.
        selection.clear();
        thread.getChildren().clear();
        if (exchanges.isEmpty()) {
            Label empty = Ui.label(
                    "Ask the AI about this repository: pick a prompt from the library above, or write your own below.",
                    13, 400, "dim");
            empty.setWrapText(true);
            empty.setId("cowork-empty");
            thread.getChildren().add(empty);
            return;
        }
        for (Exchange ex : exchanges) {
            thread.getChildren().add(exchangeNode(ex));
        }
        // After a rebuild the thread rests at its end, where the newest exchange is.
        Platform.runLater(() -> threadScroll.setVvalue(1.0));
    }

    /** One exchange: the user's ask, then either the spinner, the error, or the rendered answer. */
    private Node exchangeNode(Exchange ex) {
        // The ask stays selectable text, like the rendered answer below it.
        VBox ask = new VBox(4, SelectableText.flow(ex.prompt, 13, 500, "text"));
        if (!ex.attached.isEmpty()) {
            ask.getChildren().add(Ui.label(I18n.t("Sent with: {0}", String.join(", ", ex.attached)),
                    11.5, 400, "dim"));
        }
        ask.setPadding(new Insets(10, 12, 10, 12));
        ask.setStyle("-fx-background-color:-st-acc-soft;-fx-background-radius:8;");

        VBox box = new VBox(8, ask);
        if (ex.running()) {
            HBox waiting = new HBox(8, Ui.spinner(14), Ui.label("Waiting for the answer …", 12.5, 400, "muted"));
            waiting.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().add(waiting);
        } else if (ex.error != null) {
            Label error = Ui.label(ex.error, 12.5, 400, "red");
            error.setWrapText(true);
            box.getChildren().add(error);
        } else {
            VBox answer = MarkdownView.render(Markdown.parse(ex.answer), backend::openLink);
            answer.setPadding(new Insets(4, 6, 4, 6));
            answer.setId("cowork-answer");
            Button copy = Ui.button("Copy", "plain", () -> copy(List.of(ex)));
            copy.setId("cowork-copy");
            Tooltips.install(copy, "Copies the formatted text: it keeps headings, lists and code when you paste it into a mail or a document");
            Button export = Ui.button("Export as PDF…", "plain", () -> exportPdf(List.of(ex)));
            export.setId("cowork-export");
            // The answer's buttons use the default pointer.
            copy.setCursor(Cursor.DEFAULT);
            export.setCursor(Cursor.DEFAULT);
            HBox actions = new HBox(8, copy, export);
            box.getChildren().addAll(answer, actions);
        }
        box.setMinWidth(0);
        return box;
    }

    // ------------------------------------------------------------------ state

    /**
     * One asked prompt and its outcome. Once the call resolved, {@code answer} or {@code error} is set;
     * {@code call} is the cancellation handle while it runs.
     */
    private static final class Exchange {
        final String prompt;
        final List<String> attached;
        AiCall call;
        String answer;
        String error;

        Exchange(String prompt, List<String> attached) {
            this.prompt = prompt;
            this.attached = attached;
        }

        /**
         * Derived from the outcome: running until send's callback sets answer or error, with no
         * separate flag to keep in sync.
         */
        boolean running() {
            return answer == null && error == null;
        }
    }
}
