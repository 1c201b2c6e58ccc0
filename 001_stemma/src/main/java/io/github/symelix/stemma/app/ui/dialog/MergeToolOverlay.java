/*
 * Presents a three-way merge held by a MergeSession as an overlay: a scrollable list of chunks
 * above an editable result text, with Save and Cancel in a footer. Each rebuild walks
 * session.chunks() in order, showing stable runs collapsed, automatic merges in green and every
 * conflict as a card whose buttons record a choice in the session and then rebuild everything from
 * it. The result area is refilled from session.result() on each rebuild, and the updating flag
 * keeps that refill from reaching the text listener. When an AI function is given, the open
 * conflicts go out as one prompt, and accepted proposals are stored in the session; all of them
 * are taken back if the whole result fails a plausibility check. Saving hands the result text to
 * the caller's consumer and then runs close.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.ai.AiMerge;
import io.github.symelix.stemma.app.git.Diff3;
import io.github.symelix.stemma.app.git.MergeSession;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * 3-Wege-Merge: zeigt je Konflikt die eigene und die fremde Fassung und
 * fuehrt jeden Block auf Klick zusammen. Laengere unveraenderte Stuecke
 * sind eingeklappt. Das Ergebnis wird darunter angezeigt und bleibt
 * editierbar.
 */
public final class MergeToolOverlay extends StackPane {

    /** Zeilen Umfeld, die am Anfang und Ende eines eingeklappten unveränderten Blocks sichtbar bleiben. */
    private static final int CONTEXT_LINES = 2;

    /**
     * Single source of truth for choices and the merged text; every action writes to it and
     * rebuild reads it back.
     */
    private final MergeSession session;
    private final String path;
    // Beschriftungen der beiden Seiten; kommen vom Aufrufer.
    private final String oursLabel, theirsLabel;

    private final VBox chunkBox = new VBox(10);
    private final ScrollPane chunkScroll = new ScrollPane(chunkBox);
    private final TextArea result = new TextArea();
    private final Label progress = Ui.label("", 12, 500, "text-2");
    private final Label message = Ui.label("", 12, 400, "text-2");
    private final Button save;
    /**
     * Conflict cards in document order, so entry i belongs to session conflict i; jump uses them
     * to find scroll targets.
     */
    private final List<Node> conflictCards = new ArrayList<>();
    /**
     * True only while rebuild writes the result text, so the listener skips that change; rebuild
     * then calls refreshSaveState itself.
     */
    private boolean updating;
    /**
     * Takes a prompt and yields the model's answer later; null means no AI buttons are built.
     */
    private final java.util.function.Function<String,
            java.util.concurrent.CompletableFuture<String>> ai;
    private final String aiTemplate;
    /**
     * Both stay null when no AI function is given; only the AI buttons and their handlers touch
     * them.
     */
    private javafx.scene.control.Button aiButton, aiUndo;

    /**
     * Variant without AI: a null function and an empty template, so the bar gets no AI controls.
     */
    public MergeToolOverlay(String path, MergeSession session, String oursLabel, String theirsLabel,
            java.util.function.Consumer<String> onSave, Runnable close) {
        this(path, session, oursLabel, theirsLabel, onSave, close, null, "");
    }

    public MergeToolOverlay(String path, MergeSession session, String oursLabel, String theirsLabel,
            java.util.function.Consumer<String> onSave, Runnable close,
            java.util.function.Function<String, java.util.concurrent.CompletableFuture<String>> ai,
            String template) {
        this.path = path;
        this.ai = ai;
        this.aiTemplate = template;
        this.session = session;
        this.oursLabel = oursLabel;
        this.theirsLabel = theirsLabel;
        getStyleClass().add("scrim");
        setAlignment(Pos.CENTER);
        setPadding(new Insets(20));

        setOnMousePressed(e -> {});

        Label title = Ui.label(I18n.t("Resolve conflicts: {0}", path), 15, 600, "text");

        Button prev = Ui.button("↑ Previous", "plain", () -> jump(-1));
        Button next = Ui.button("Next ↓", "plain", () -> jump(1));
        // Ganze Seite übernehmen, ohne Einzelauswahl pro Block.
        Button allOurs = Ui.button(I18n.t("Take all of {0}", oursLabel), "plain", () -> chooseAll(MergeSession.Choice.OURS));
        Button allTheirs = Ui.button(I18n.t("Take all of {0}", theirsLabel), "plain",
                () -> chooseAll(MergeSession.Choice.THEIRS));
        HBox bar = new HBox(8, title, Ui.spacer(), progress, prev, next,
                Ui.vline(20, 2), allOurs, allTheirs);
        // The AI controls exist only when a function was passed, which is what keeps resolveWithAi
        // from running with a null ai.
        if (ai != null) {
            aiButton = Ui.button("Resolve with AI", "secondary",
                    "M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
                    this::resolveWithAi);
            // Drops every AI proposal from the session and rebuilds, so those conflicts show their
            // non-AI state again.
            aiUndo = Ui.button("Undo AI", "plain", () -> {
                session.clearAi();
                rebuild();
                message.setText("The proposals of the AI are taken back.");
            });
            // Hidden and unmanaged, so it takes no room in the bar until a run leaves at least one
            // proposal.
            aiUndo.setVisible(false);
            aiUndo.setManaged(false);
            Tooltips.install(aiButton, "Sends the open conflicts (their three versions)"
                    + " to the AI and proposes a resolution for each");
            bar.getChildren().addAll(Ui.vline(20, 2), aiButton, aiUndo);
        }
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(12, 16, 12, 20));

        chunkBox.setPadding(new Insets(12, 16, 12, 16));
        chunkScroll.setFitToWidth(true);
        chunkScroll.setStyle("-fx-background-color:-st-main;");

        result.getStyleClass().addAll("st-input", "st-mono");
        result.setWrapText(false);
        result.setStyle("-fx-font-size:12px;");
        // Every user edit re-checks the result for conflict markers, which is what enables or
        // disables Save.
        result.textProperty().addListener((o, a, b) -> {
            if (!updating) refreshSaveState();
        });
        VBox resultBox = new VBox(6, Ui.label("RESULT (you can edit it)", 10.5, 600, "dim"), result);
        resultBox.setPadding(new Insets(8, 16, 8, 16));
        VBox.setVgrow(result, Priority.ALWAYS);

        SplitPane split = new SplitPane(chunkScroll, resultBox);
        split.setOrientation(javafx.geometry.Orientation.VERTICAL);
        // Gives the chunk list about 62% of the split height, the result the rest.
        split.setDividerPositions(0.62);
        VBox.setVgrow(split, Priority.ALWAYS);

        save = Ui.button("Mark as resolved", "primary", () -> {
            onSave.accept(result.getText());
            close.run();
        });
        HBox footer = new HBox(10, message, Ui.spacer(), Ui.button("Cancel", "plain", close), save);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(12, 20, 14, 20));

        VBox dialog = new VBox(bar, hline(), split, hline(), footer);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(1180);
        // The dialog follows 94% of the overlay's height, so it resizes with the window.
        dialog.prefHeightProperty().bind(heightProperty().multiply(0.94));
        // Presses inside the dialog are consumed here, so they do not reach the scrim's own
        // handler.
        dialog.setOnMousePressed(e -> e.consume());
        getChildren().add(dialog);

        // Works only while the overlay holds key focus, which focusFirst requests.
        setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) close.run();
        });

        // First fill of the chunk list, the result text and the Save state.
        rebuild();
    }

    private static Node hline() {
        Region r = new Region();
        r.setMinHeight(1);
        r.setPrefHeight(1);
        r.setMaxHeight(1);
        r.getStyleClass().add("hline");
        return r;
    }

    /**
     * Puts key focus on the overlay so the Escape handler receives key events.
     */
    void focusFirst() {
        requestFocus();
    }

    // AI merge

    /**
     * Schickt alle unaufgelösten Konflikte (drei Seiten je Konflikt) als EINE
     * Anfrage ans Sprachmodell und legt die angenommenen Vorschläge in der
     * Sitzung ab.
     */
    private void resolveWithAi() {
        // Indices of conflicts still unresolved; they go to AiMerge.parse and give the total in
        // the final message.
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < session.conflicts(); i++)
            if (session.choice(i) == MergeSession.Choice.UNRESOLVED) open.add(i);
        if (open.isEmpty()) {
            message.setText("No open conflicts.");
            return;
        }
        // Disabled with a spinner while the request runs, so a second request cannot start.
        aiButton.setDisable(true);
        aiButton.setGraphic(Ui.spinner(14));
        aiButton.setText(I18n.t("Resolving…"));
        ai.apply(AiMerge.buildPrompt(aiTemplate, path, oursLabel,
                        theirsLabel, session))
                .whenComplete((answer, err) -> Platform.runLater(() -> {
                    aiButton.setDisable(false);
                    aiButton.setGraphic(Icons.icon("M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
                            14, 2.2, "text-btn"));
                    aiButton.setText(I18n.t("Resolve with AI"));
                    if (err != null) {
                        // A failure can arrive wrapped in another exception; its cause carries the
                        // more useful message.
                        Throwable cause = err.getCause() != null ? err.getCause() : err;
                        message.setText("The AI could not resolve the conflicts: "
                                + cause.getMessage());
                        return;
                    }
                    AiMerge.Outcome out = AiMerge.parse(answer, path, open);
                    // Any confidence other than "high" or "low" counts as medium; with values
                    // high, low and "medium", the counts are 1, 1, 1.
                    int high = 0, medium = 0, low = 0;
                    for (var e : out.accepted().entrySet()) {
                        session.setAi(e.getKey(), e.getValue());
                        switch (e.getValue().confidence()) {
                            case "high" -> high++;
                            case "low" -> low++;
                            default -> medium++;
                        }
                    }
                    // Prüfung auf das GANZE Ergebnis. Gibt es etwas zu
                    // melden und wurden Vorschläge angenommen, werden alle
                    // Vorschläge zurückgenommen und die Konflikte bleiben offen.
                    String whole = AiMerge.plausible(path, session.result());
                    // plausible returns an empty string when it has nothing to report; if no
                    // proposal was accepted, a report is ignored and the normal summary is shown.
                    if (!whole.isEmpty() && !out.accepted().isEmpty()) {
                        session.clearAi();
                        rebuild();
                        message.setText("The proposals were not applied: " + whole + ".");
                        return;
                    }
                    rebuild();
                    // Undo is offered only while the session still holds AI proposals.
                    aiUndo.setVisible(session.aiCount() > 0);
                    aiUndo.setManaged(session.aiCount() > 0);
                    // Example: 3 open, 2 accepted (one high, one low), 1 rejected gives "AI: 2 of
                    // 3 conflicts resolved (sure: 1, fairly sure: 0, unsure: 1); open: 1. Check
                    // them before you save."
                    message.setText("AI: " + out.accepted().size() + " of " + open.size()
                            + " conflicts resolved (sure: " + high + ", fairly sure: "
                            + medium + ", unsure: " + low + ")"
                            + (out.rejected().isEmpty() ? "" : "; open: "
                            + out.rejected().size()) + ". Check them before you save.");
                }));
    }

    // Actions
    private void chooseAll(MergeSession.Choice c) {
        // Applies one side to every conflict in the session, then redraws all cards and the
        // result.
        session.chooseAll(c);
        rebuild();
    }

    private void choose(int conflict, MergeSession.Choice c) {
        session.choose(conflict, c);
        rebuild();
    }

    // Rendering
    private void rebuild() {
        // Read before clearing, since emptying the box changes the content height and so the
        // scroll position.
        double scroll = chunkScroll.getVvalue();
        chunkBox.getChildren().clear();
        conflictCards.clear();
        // Counts only Conflict chunks, so each card's index matches the session's conflict index
        // used by choose and choice.
        int conflict = 0;
        for (Diff3.Chunk chunk : session.chunks()) {
            // A pattern switch statement must be exhaustive, so a new kind of chunk needs a case
            // here.
            switch (chunk) {
                case Diff3.Stable s -> chunkBox.getChildren().add(stable(s.lines()));
                case Diff3.Changed c -> chunkBox.getChildren().add(changed(c));
                case Diff3.Conflict c -> {
                    Node card = conflictCard(conflict, c);
                    conflictCards.add(card);
                    chunkBox.getChildren().add(card);
                    conflict++;
                }
            }
        }
        if (session.chunks().isEmpty()) {
            chunkBox.getChildren().add(Form.hint("The file is empty in all three versions."));
        }
        updating = true;
        result.setText(session.result());
        updating = false;
        // Needed because the listener skipped the refill; this also replaces any message, which is
        // why the AI handler sets its text after rebuild.
        refreshSaveState();
        // Scrollposition über den Neuaufbau hinweg erhalten.
        chunkScroll.setVvalue(scroll);
    }

    private void refreshSaveState() {
        // Example: 5 conflicts with 2 open shows "3 of 5 conflicts resolved".
        int open = session.unresolved();
        boolean markers = MergeSession.hasMarkers(result.getText());
        progress.setText(session.conflicts() == 0 ? "no conflicts"
                : (session.conflicts() - open) + " of " + session.conflicts() + " conflicts resolved");
        // Save depends only on markers in the result text, not on the count of open conflicts;
        // removing the markers by hand enables it.
        save.setDisable(markers);
        message.setText(markers
                ? "The result still contains conflict markers (<<<<<<<): choose a side for every conflict,"
                + " or remove them."
                : "Saving writes the file and stages it.");
        message.setStyle(Ui.font(12, 400, false, markers ? "red-text" : "text-2"));
    }

    /** Nächsten/vorigen Konflikt relativ zur aktuellen Scrollposition anspringen. */
    private void jump(int dir) {
        if (conflictCards.isEmpty()) return;
        // Aktuelle Karte: die letzte, deren Oberkante höchstens knapp unter
        // dem sichtbaren Anfang liegt.
        double viewTop = chunkScroll.getVvalue()
                * Math.max(1, chunkBox.getHeight() - chunkScroll.getViewportBounds().getHeight());
        // Stays at the first card when no card top lies at or above the line.
        int current = 0;
        for (int i = 0; i < conflictCards.size(); i++) {
            double y = conflictCards.get(i).getBoundsInParent().getMinY();
            if (y <= viewTop + 4) current = i;
        }
        // floorMod wraps at both ends: with 4 cards, going back from card 0 gives card 3, going on
        // from card 3 gives card 0.
        int target = Math.floorMod(current + dir, conflictCards.size());
        Node card = conflictCards.get(target);
        double total = Math.max(1, chunkBox.getHeight() - chunkScroll.getViewportBounds().getHeight());
        // Puts the card top 8 pixels below the view top, clamped to the valid range 0 to 1.
        chunkScroll.setVvalue(Math.min(1, Math.max(0, (card.getBoundsInParent().getMinY() - 8) / total)));
    }

    // Blocks
    private Node stable(List<String> lines) {
        // Runs of up to five lines are shown whole; longer runs keep CONTEXT_LINES at each end, so
        // 12 lines show 2, "8 unchanged lines", 2.
        VBox box = new VBox();
        int n = lines.size();
        if (n <= 5) {
            lines.forEach(l -> box.getChildren().add(codeLine(l, "text-3", null)));
        } else {
            for (String l : lines.subList(0, CONTEXT_LINES)) box.getChildren().add(codeLine(l, "text-3", null));
            // With 6 lines the gap label reads 2, the smallest count that can appear.
            Label gap = Ui.label(I18n.t("⋯ {0} unchanged lines", n - 2 * CONTEXT_LINES), 11, 400, "dim");
            gap.setPadding(new Insets(2, 0, 2, 8));
            box.getChildren().add(gap);
            for (String l : lines.subList(n - CONTEXT_LINES, n)) box.getChildren().add(codeLine(l, "text-3", null));
        }
        return box;
    }

    private Node changed(Diff3.Changed c) {
        // The switch lists every origin, so a new origin value needs its own text here.
        String who = switch (c.origin()) {
            case OURS -> "changed by " + oursLabel;
            case THEIRS -> "changed by " + theirsLabel;
            case BOTH -> "changed the same way on both sides";
        };
        VBox box = new VBox(0, Ui.label(I18n.t("Merged automatically: {0}", who), 10.5, 600, "green"));
        c.lines().forEach(l -> box.getChildren().add(codeLine(l, "text", "-st-add-bg")));
        // An empty line list means the automatic merge deletes the section.
        if (c.lines().isEmpty()) box.getChildren().add(Ui.label("(these lines are removed)", 11.5, 400, "dim"));
        box.setPadding(new Insets(2, 0, 2, 0));
        return box;
    }

    private Node conflictCard(int index, Diff3.Conflict c) {
        // The current choice styles the heading, the highlighted button, the highlighted sides and
        // the card border.
        MergeSession.Choice chosen = session.choice(index);
        Label head = Ui.label(I18n.t("Conflict {0}", index + 1), 12.5, 600,
                chosen == MergeSession.Choice.UNRESOLVED ? "red-text" : "green");
        HBox buttons = new HBox(6, head, Ui.spacer(),
                pick(index, "Use " + oursLabel, MergeSession.Choice.OURS, chosen),
                pick(index, "Use " + theirsLabel, MergeSession.Choice.THEIRS, chosen),
                pick(index, "Both", MergeSession.Choice.BOTH, chosen),
                pick(index, "Both, " + theirsLabel + " first",
                        MergeSession.Choice.BOTH_THEIRS_FIRST, chosen),
                pick(index, "Original", MergeSession.Choice.BASE, chosen));
        buttons.setAlignment(Pos.CENTER_LEFT);

        GridPane grid = new GridPane();
        ColumnConstraints half = new ColumnConstraints();
        half.setPercentWidth(50);
        grid.getColumnConstraints().addAll(half, half);
        // A side counts as used when the choice includes it; BASE and AI highlight neither side.
        grid.add(side(oursLabel, c.ours(),
                chosen == MergeSession.Choice.OURS || chosen == MergeSession.Choice.BOTH
                        || chosen == MergeSession.Choice.BOTH_THEIRS_FIRST), 0, 0);
        grid.add(side(theirsLabel, c.theirs(),
                chosen == MergeSession.Choice.THEIRS || chosen == MergeSession.Choice.BOTH
                        || chosen == MergeSession.Choice.BOTH_THEIRS_FIRST), 1, 0);

        VBox card = new VBox(8, buttons, grid);
        // AI proposals appear below the two sides so they can be checked before saving.
        if (chosen == MergeSession.Choice.AI) {
            AiMerge.Proposal p = session.ai(index);
            Label mark = Ui.label(
                    I18n.t("✦ Resolved by the AI ({0} confidence) — check the lines, or pick a side above", p.confidence()),
                    11.5, 600, "acc");
            VBox proposal = new VBox(0, mark);
            // lines() strips line endings, so "\n" is put back to keep codeLine from marking every
            // line as having no final newline.
            p.text().lines().forEach(l -> proposal.getChildren().add(codeLine(l + "\n", "text", "-st-acc-faint")));
            if (p.text().isEmpty())
                proposal.getChildren().add(Ui.label("(the AI removes these lines)", 11.5, 400, "dim"));
            proposal.setPadding(new Insets(4, 8, 4, 8));
            proposal.setStyle("-fx-border-color:-st-acc;-fx-border-style:dashed;"
                    + "-fx-border-radius:6;");
            card.getChildren().add(proposal);
        }
        card.setPadding(new Insets(10));
        card.setStyle("-fx-background-color:-st-card;-fx-background-radius:8;"
                + "-fx-border-radius:8;-fx-border-color:"
                + (chosen == MergeSession.Choice.UNRESOLVED ? "-st-red-bd" : "-st-border") + ";");
        return card;
    }

    private Button pick(int index, String text, MergeSession.Choice c, MergeSession.Choice chosen) {
        // The primary style marks the button for the choice already made.
        Button b = Ui.button(text, c == chosen ? "primary" : "plain", () -> choose(index, c));
        b.setStyle("-fx-font-size:11.5px;-fx-padding:3 9 3 9;");
        return b;
    }

    private Node side(String label, List<String> lines, boolean used) {
        VBox box = new VBox(0, Ui.label(label.toUpperCase(), 10, 600, used ? "acc" : "dim"));
        // Lines of a used side get the accent background, the others none.
        lines.forEach(l -> box.getChildren().add(codeLine(l, "text", used ? "-st-acc-faint" : null)));
        if (lines.isEmpty())
            box.getChildren().add(Ui.label("(nothing: the lines are deleted here)", 11.5, 400, "dim"));
        box.setPadding(new Insets(4, 8, 4, 8));
        box.setStyle("-fx-background-color:-st-field-alt;-fx-border-color:"
                + (used ? "-st-acc" : "-st-border") + ";-fx-border-radius:6;-fx-background-radius:6;");
        return box;
    }

    private static Label codeLine(String line, String token, String background) {
        // Label bricht nicht um. Eine Zeile ohne abschließenden Zeilenumbruch
        // wird mit einem Kennzeichen dafür versehen.
        String text = line.endsWith("\n") ? line.substring(0, line.length() - 1) : line + " ⏎̸";
        Label l = Ui.mono(text.isEmpty() ? " " : text, 12, 400, token);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the label never shrinks below its text;
        // the maximum width lets the background span the full row.
        l.setMinWidth(Double.NEGATIVE_INFINITY);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setMinHeight(18);
        if (background != null) l.setStyle(l.getStyle() + "-fx-background-color:" + background + ";");
        return l;
    }
}
