/*
 * Shows selected commit messages and translates them on request into a chosen language, as a modal
 * overlay. The Translate button hands the language and a callback to the Asker. The callback
 * restores the button and then either reports the problem or fills the result area through show,
 * which pairs each returned part with the message at the same index. Copy puts whatever is in the
 * result area on the system clipboard. The messages are only read here, never changed.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.ai.MessageTranslator;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Translate commit messages, and show the result where you can copy it.
 *
 * <p>The translation is only shown here; the commits are not changed. The dialog
 * shows the original next to the translation, ready to copy.</p>
 */
public final class TranslationDialog extends StackPane {

    /** Sends the chosen language back; receives the translation or a problem. */
    public interface Asker extends BiConsumer<String, BiConsumer<List<String>, String>> {}

    /**
     * Read-only output, replaced whole on each successful translation.
     */
    private final TextArea result = new TextArea();
    /**
     * Status line for errors and the copy notice; it is cleared when a translation starts.
     */
    private final Label state = Ui.label("", 12, 400, "dim");
    private final Button translate;
    private final ComboBox<String> language = new ComboBox<>();
    /**
     * Kept so that show can match the returned parts to messages by index.
     */
    private final java.util.List<MessageTranslator.Message> messages;

    public TranslationDialog(List<MessageTranslator.Message> messages, String start,
                             Asker ask, Runnable close) {
        this.messages = messages;
        getStyleClass().add("scrim");
        setAlignment(Pos.TOP_CENTER);
        // A press on the backdrop closes the dialog; the dialog box consumes its own presses
        // further down.
        setOnMousePressed(e -> close.run());

        TextArea original = new TextArea(MessageTranslator.numbered(messages)
                .replaceAll("(?m)^### (\\d+)$", "### $1"));
        original.setEditable(false);
        original.setWrapText(true);
        original.setPrefRowCount(6);
        original.getStyleClass().addAll("st-input", "st-mono");

        result.setEditable(false);
        result.setWrapText(true);
        result.setPrefRowCount(8);
        result.setPromptText(I18n.t("The translation appears here."));
        result.getStyleClass().addAll("st-input", "st-mono");

        // Editable so that any language name can be typed, not only the listed ones.
        language.setEditable(true);
        language.getStyleClass().add("st-combo");
        language.setItems(FXCollections.observableArrayList(MessageTranslator.LANGUAGES.values()));
        // Falls back to English when no start language is given.
        language.setValue(start == null || start.isBlank() ? "English" : start);
        // The editor text is set too, because the click handler reads the editor rather than the
        // value.
        language.getEditor().setText(start == null || start.isBlank() ? "English" : start);

        translate = Ui.button("Translate", "primary", "M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
                () -> {});
        // The real handler is set here, after the field holds the button, because it refers to
        // translate itself.
        translate.setOnAction(e -> {
            String lang = language.getEditor().getText() == null ? "" : language.getEditor().getText().strip();
            // A blank language does nothing: no spinner and no request.
            if (lang.isEmpty()) return;
            // The button stays disabled with a spinner until the callback runs, so a second click
            // cannot start another request.
            translate.setDisable(true);
            translate.setGraphic(Ui.spinner(14));
            state.setText("");
            ask.accept(lang, (parts, problem) -> {
                // Button state and icon are restored on both success and failure, before the
                // result is checked.
                translate.setDisable(false);
                translate.setGraphic(Icons.icon("M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
                        14, 2.2, "on-acc"));
                // A null list means failure: the previous translation stays in place and only the
                // status line changes.
                if (parts == null) {
                    state.setText("Could not translate: " + problem);
                    return;
                }
                result.setText(show(parts));
            });
        });

        // Copies the result as it stands, even when it is empty.
        Button copy = Ui.button("Copy", "plain", () -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(result.getText());
            Clipboard.getSystemClipboard().setContent(content);
            state.setText("Copied.");
        });

        VBox body = new VBox(8,
                Ui.label("Message", 11.5, 500, "muted"), original,
                new HBox(8, Ui.label("Translate into", 11.5, 500, "muted"), language, translate),
                Ui.label("Translation", 11.5, 500, "muted"), result,
                state);
        body.setPadding(new Insets(10, 20, 4, 20));

        Label title = Ui.label(messages.size() == 1 ? I18n.t("Translate the message")
                : I18n.t("Translate {0} messages", messages.size()), 15, 600, "text");
        Label desc = Ui.label("The translation is only shown here; the commits are not changed. "
                + "Only the message text is sent.", 12.5, 400, "text-2");
        desc.setWrapText(true);
        VBox head = new VBox(6, title, desc);
        head.setPadding(new Insets(18, 20, 6, 20));

        HBox actions = new HBox(8, Ui.spacer(), copy, Ui.button("Close", "plain", close));
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(14, 20, 18, 20));

        VBox dialog = new VBox(head, body, actions);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(580);
        // USE_PREF_SIZE keeps the box at its content height instead of stretching it over the
        // whole StackPane.
        dialog.setMaxHeight(Region.USE_PREF_SIZE);
        dialog.setOnMousePressed(MouseEvent::consume);
        StackPane.setAlignment(dialog, Pos.TOP_CENTER);
        // Pushed down by 6% of the overlay height, for example 48 pixels on an overlay 800 high.
        dialog.translateYProperty().bind(heightProperty().multiply(0.06));
        getChildren().add(dialog);
        setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) close.run(); });
    }

    /**
     * Show one translation per message, each headed by the message's short id. A
     * single message gets no heading.
     */
    private String show(List<String> parts) {
        // A part that comes back marked as unchanged shows a note and the original
        // text instead of the marker.
        List<String> shown = new ArrayList<>();
        // Part i belongs to message i, so parts must come in message order and must not outnumber
        // the messages. A part that equals the marker after stripping is replaced by the note plus
        // that message's own text.
        for (int i = 0; i < parts.size(); i++) {
            shown.add("=UNCHANGED=".equals(parts.get(i).strip())
                    ? I18n.t("(not translated: already in a language you chose to keep)") + "\n"
                            + messages.get(i).text().strip()
                    : parts.get(i));
        }
        // A single part is returned without a heading; an empty list falls through and the join
        // below gives an empty string.
        if (parts.size() == 1) return shown.get(0);
        java.util.List<String> out = new java.util.ArrayList<>();
        // Two parts become the first id, a line break and its text, then a blank line, then the
        // second id and its text.
        for (int i = 0; i < parts.size(); i++) {
            out.add(messages.get(i).shortId() + "\n" + shown.get(i));
        }
        return String.join("\n\n", out);
    }
}
