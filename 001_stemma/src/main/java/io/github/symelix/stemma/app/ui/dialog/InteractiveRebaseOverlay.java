/*
 * Shows a modal rebase planner over a scrim, with one editable row per commit, oldest first. Each
 * Row object holds the mutable action and message. Every action change or move calls rebuild,
 * which recreates all row views and rechecks the plan with problemWith(steps()). Typing in a
 * reword field only rechecks the plan. Start runs close and then hands the current steps to
 * onStart, while Cancel and Escape only run close.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.RebaseAction;
import io.github.symelix.stemma.git.api.RebaseStep;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Edits a rebase from inside the app. Each commit gets an action (pick,
 * reword, squash, fixup, drop), and the whole stack can be reordered with
 * plain up/down arrows. The rules (the first commit cannot be squashed, a
 * reworded commit must keep a message) are checked as you change things,
 * and Start stays disabled until the plan is valid.
 */
public final class InteractiveRebaseOverlay extends StackPane {

    /**
     * Source of truth for the plan; its order is the replay order, and the nodes in list are
     * regenerated from it.
     */
    private final List<Row> rows = new ArrayList<>();
    private final VBox list = new VBox(6);
    private final Label problem;
    private final Button start;

    public InteractiveRebaseOverlay(
            List<Commit> commitsOldestFirst,
            String onto,
            Consumer<List<RebaseStep>> onStart,
            Runnable close) {
        getStyleClass().add("scrim");
        setAlignment(Pos.CENTER);
        setPadding(new Insets(24));

        // Every row starts as PICK with its message set to the commit subject.
        commitsOldestFirst.forEach(commit -> rows.add(new Row(commit)));

        Label title = Ui.label(I18n.t("Interactive rebase onto {0}", onto), 15, 600, "text");
        Label help = Form.hint("The commits are replayed from top to bottom. Choose what "
                + "happens to each one, and move commits with the arrows. Squash and "
                + "fixup combine a commit with the one above it.");
        VBox head = new VBox(6, title, help);
        head.setPadding(new Insets(16, 20, 8, 20));

        list.setPadding(new Insets(6, 20, 6, 20));
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Viewport grows 38 per row plus 12, capped at 440: 5 rows give 202, while 12 rows would
        // give 468 and are capped.
        scroll.setPrefViewportHeight(Math.min(rows.size() * 38 + 12, 440));

        problem = Ui.label("", 12, 400, "red-text");
        problem.setWrapText(true);
        // close runs first, then onStart receives steps built from the rows as they stand at click
        // time.
        start = Ui.button("Start rebase", "primary",
                () -> { close.run(); onStart.accept(steps()); });
        HBox.setHgrow(problem, Priority.ALWAYS);
        HBox footer = new HBox(10, problem, Ui.button("Cancel", "plain", close), start);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 20, 14, 20));

        VBox dialog = new VBox(head, scroll, footer);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(780);
        dialog.setMaxHeight(620);
        // Consuming presses inside the dialog keeps them from reaching the scrim's own handler.
        dialog.setOnMousePressed(Event::consume);
        getChildren().add(dialog);
        setOnMousePressed(ev -> {});
        setOnKeyPressed(ev -> { if (ev.getCode() == KeyCode.ESCAPE) close.run(); });

        // Builds the initial rows and sets the problem text and Start's disabled state before the
        // overlay is shown.
        rebuild();
    }

    /** The plan in row order; messages are meaningful only for rewords. */
    List<RebaseStep> steps() {
        List<RebaseStep> steps = new ArrayList<>();
        for (Row row : rows) {
            // Non-reword steps get a null message, so text typed while a row was REWORD stays in
            // the Row but is not sent once the action changes.
            steps.add(new RebaseStep(row.action, row.commit.id(),
                    row.action == RebaseAction.REWORD ? row.message : null));
        }
        return steps;
    }

    /** Why the plan is not runnable ({@code null} when it is). */
    static String problemWith(List<RebaseStep> steps) {
        // Dropped steps are ignored by every check; for example [DROP, SQUASH, PICK] keeps
        // [SQUASH, PICK] and fails the first-commit rule.
        List<RebaseStep> kept = steps.stream()
                .filter(s -> s.action() != RebaseAction.DROP)
                .toList();
        // Hit both by an empty commit list and by a plan where every step is DROP.
        if (kept.isEmpty()) return "Keep at least one commit.";
        RebaseAction first = kept.get(0).action();
        if (first == RebaseAction.SQUASH || first == RebaseAction.FIXUP) {
            return "The first commit cannot be squashed into an earlier one.";
        }
        // A message of only spaces counts as missing, since isBlank is true for it.
        for (RebaseStep step : kept) {
            if (step.action() == RebaseAction.REWORD
                    && (step.message() == null || step.message().isBlank())) {
                return "A reworded commit needs a message.";
            }
        }
        return null;
    }

    /**
     * Recreating every row view keeps the index captured by each row's arrow buttons in step with
     * rows after a move.
     */
    private void rebuild() {
        list.getChildren().clear();
        for (int i = 0; i < rows.size(); i++) {
            list.getChildren().add(rowView(i));
        }
        String why = problemWith(steps());
        problem.setText(why == null ? "" : why);
        start.setDisable(why != null);
    }

    private HBox rowView(final int index) {
        Row row = rows.get(index);

        ComboBox<RebaseAction> action = new ComboBox<>();
        action.getStyleClass().add("st-combo");
        action.getItems().addAll(RebaseAction.values());
        action.setValue(row.action);
        action.setMinWidth(96);
        action.setConverter(new StringConverter<>() {
            @Override
            public String toString(RebaseAction value) {
                if (value == null) return "";
                String name = value.name();
                // Turns the enum name into a label, for example FIXUP becomes Fixup.
                return name.charAt(0) + name.substring(1).toLowerCase();
            }

            @Override
            public RebaseAction fromString(String s) {
                return null;
            }
        });
        // A full rebuild is needed here because switching to or from REWORD swaps the row's label
        // for a text field.
        action.valueProperty().addListener((o, was, now) -> { row.action = now; rebuild(); });

        Label sha = Ui.mono(row.commit.sha(), 11.5, 500, "acc");
        sha.setMinWidth(64);

        Node text;
        // Only REWORD rows get an input, prefilled from row.message, which starts as the commit
        // subject.
        if (row.action == RebaseAction.REWORD) {
            TextField message = Ui.input("New message", row.message);
            message.getStyleClass().add("st-mono");
            message.textProperty().addListener((o, was, now) -> {
                row.message = now;
                // Recheck the stop-light as the user types, without rebuilding
                // the row out from under the caret.
                String why = problemWith(steps());
                problem.setText(why == null ? "" : why);
                start.setDisable(why != null);
            });
            HBox.setHgrow(message, Priority.ALWAYS);
            text = message;
        } else {
            Label subject = Ui.ellipsis(Ui.label(row.commit.subject(),
                    12.5, row.action == RebaseAction.DROP ? 400 : 500,
                    row.action == RebaseAction.DROP ? "dim" : "text"));
            if (row.action == RebaseAction.DROP) {
                // Appended to any style Ui.label already set rather than replacing it.
                subject.setStyle(subject.getStyle() + "-fx-strikethrough:true;");
            }
            HBox.setHgrow(subject, Priority.ALWAYS);
            text = subject;
        }

        Button up = Ui.button("↑", "plain", () -> move(index, -1));
        Button down = Ui.button("↓", "plain", () -> move(index, 1));
        // Disabling the outer arrows means move is only reachable with a target index that lies
        // inside rows.
        up.setDisable(index == 0);
        down.setDisable(index == rows.size() - 1);

        HBox box = new HBox(8, action, sha, text, up, down);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private void move(int index, int by) {
        // Remove then reinsert at index plus by: with [A, B, C], move(1, -1) gives [B, A, C] and
        // move(1, 1) gives [A, C, B].
        Row row = rows.remove(index);
        rows.add(index + by, row);
        rebuild();
    }

    private static final class Row {
        final Commit commit;
        RebaseAction action = RebaseAction.PICK;
        /**
         * Starts as the subject, so a row switched to REWORD passes the message check until the
         * user clears the field.
         */
        String message;

        Row(Commit commit) {
            this.commit = commit;
            this.message = commit.subject();
        }
    }
}
