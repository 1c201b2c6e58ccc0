/*
 * Shows a changelog in an editable monospace area inside a scrim overlay, with Copy and Close
 * buttons. Copy puts the area's current text, edits included, on the system clipboard and shows a
 * "Copied" note; any later edit clears that note. A click outside the card, Escape or Close all
 * run the caller's close callback, and text() reads back whatever the user left in the area.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.ui.widget.Ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The generated <em>Changelog</em> modal: the changelog in an editable,
 * monospace area with a copy button.
 */
public final class GeneratedChangelogDialog extends StackPane {

    /**
     * Single source for both the copy action and text(), so edits made here are what callers
     * receive.
     */
    private final TextArea text = new TextArea();

    public GeneratedChangelogDialog(String title, String description, String note,
                                    String changelog, Runnable close) {
        getStyleClass().add("scrim");
        setAlignment(Pos.TOP_CENTER);
        // Presses outside the card close it; the card consumes its own presses below.
        setOnMousePressed(e -> close.run());

        text.setText(changelog);
        text.setWrapText(true);
        text.setPrefRowCount(16);
        // The ids let the area and the copy button be found by id lookup in the scene.
        text.setId("generated-changelog");
        text.getStyleClass().addAll("st-input", "st-mono");

        var heading = Ui.label(title, 15, 600, "text");
        var desc = Ui.label(description, 12.5, 400, "text-2");
        desc.setWrapText(true);
        var head = new VBox(6, heading, desc);
        // The note must be non-null; an empty note adds no label at all.
        if (!note.isEmpty()) {
            var n = Ui.label(note, 12, 400, "dim");
            n.setWrapText(true);
            head.getChildren().add(n);
        }
        head.setPadding(new Insets(18, 20, 6, 20));

        var body = new VBox(8, text);
        body.setPadding(new Insets(10, 20, 4, 20));

        var copied = Ui.label("", 12, 400, "dim");
        var copy = Ui.button("Copy to clipboard", "primary", () -> {
            copyToClipboard(text.getText());
            // Confirm the copy next to the button.
            copied.setText(I18n.t("Copied"));
        });
        copy.setId("copy-changelog");
        // Editing the text clears a stale "Copied" note.
        text.textProperty().addListener((o, before, now) -> copied.setText(""));
        var actions = new HBox(10, copied, Ui.spacer(),
                Ui.button("Close", "plain", close), copy);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(14, 20, 18, 20));

        var dialog = new VBox(head, body, actions);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(680);
        dialog.setMaxHeight(Double.NEGATIVE_INFINITY);
        dialog.setOnMousePressed(e -> e.consume());
        StackPane.setAlignment(dialog, Pos.TOP_CENTER);
        // The card sits 4% of the overlay height below the top; for 800px that is 32px.
        dialog.translateYProperty().bind(heightProperty().multiply(0.04));
        getChildren().add(dialog);

        // Escape closes the dialog whenever the key event reaches the overlay.
        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                close.run();
            }
        });
    }

    /** The (possibly edited) text currently in the editor. */
    public String text() {
        return text.getText();
    }

    /**
     * Replaces the whole system clipboard content with this one plain string.
     */
    private static void copyToClipboard(String s) {
        var content = new ClipboardContent();
        content.putString(s);
        Clipboard.getSystemClipboard().setContent(content);
    }
}
