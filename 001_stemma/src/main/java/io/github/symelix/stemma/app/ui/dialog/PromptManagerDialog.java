/*
 * Shows the whole prompt library as a modal overlay, with a filter field, a scrolling list grouped
 * by category and a footer with counts. The constructor builds the fixed frame once and then calls
 * reload. Each reload reads the prompts from the file again, filters them and rebuilds every
 * category box and row from scratch. Every edit, delete, favourite and restore goes to the
 * PromptActions passed in, while a plain click on a row passes the prompt to onPick. A press on
 * the dim backdrop and the Escape key both run close, and presses inside the dialog are consumed
 * so they never reach the backdrop.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.ai.CoworkPrompts;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The entire prompt library — built-in and your own — on one screen, grouped by
 * category, with the actions for each prompt and category in reach.
 *
 * <p>Clicking a row hands the prompt on; its buttons keep their own actions.</p>
 */
public final class PromptManagerDialog extends StackPane {

    /**
     * Receives every change the buttons ask for; nothing in this class writes the library itself.
     */
    private final PromptActions actions;
    /**
     * The prompt file, read again on each reload for both the prompts and the list of hidden
     * built-ins.
     */
    private final Path file;
    /**
     * Holds one box per category; reload clears it and fills it again.
     */
    private final VBox list = new VBox(14);
    private final TextField filter = new TextField();
    private final Button restore;
    /**
     * Footer summary with the favourite and total counts over the whole library, not just the
     * filtered part.
     */
    private final Label count = Ui.label("", 12, 400, "dim");
    private final Consumer<CoworkPrompts.Prompt> onPick;

    public PromptManagerDialog(PromptActions actions, Path file, Runnable close,
                        Consumer<CoworkPrompts.Prompt> onPick) {
        this.actions = actions;
        this.onPick = onPick;
        this.file = file;
        getStyleClass().add("scrim");
        setAlignment(Pos.CENTER);
        // A press on the backdrop closes the dialog; the dialog box consumes its own presses
        // further down, so only the area around it does this.
        setOnMousePressed(e -> close.run());
        setId("manage-prompts");

        Label heading = Ui.label("Manage prompts", 15, 600, "text");
        Label desc = Ui.label("All prompts of the library, the ready-made and your own. The star puts a prompt among the favourites that show above the input field of the Cowork tab.",
                12.5, 400, "text-2");
        desc.setWrapText(true);
        VBox head = new VBox(6, heading, desc);
        head.setPadding(new Insets(18, 22, 8, 22));

        // Filters title, text and category as you type.
        filter.setPromptText(I18n.t("Filter prompts …"));
        filter.getStyleClass().add("st-input");
        filter.setPrefWidth(240);
        filter.setId("manage-filter");
        // Every keystroke rebuilds the list from the file, so the filter always works on the
        // current library.
        filter.textProperty().addListener((o, a, b) -> reload());

        restore = Ui.button("Restore built-in prompts", "plain", actions::restore);
        restore.setId("manage-restore");
        Button add = Ui.button("New prompt…", "primary", () -> actions.newPrompt("", ""));
        add.setId("manage-new-prompt");
        HBox tools = new HBox(10, filter, Ui.spacer(), restore, add);
        tools.setAlignment(Pos.CENTER_LEFT);
        tools.setPadding(new Insets(6, 22, 10, 22));

        list.setPadding(new Insets(2, 22, 10, 22));
        list.setId("manage-list");
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background-color:transparent;");
        scroll.setId("manage-scroll");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Button done = Ui.button("Close", "primary", close);
        done.setId("manage-close");
        HBox footer = new HBox(10, count, Ui.spacer(), done);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(12, 22, 16, 22));
        footer.setStyle("-fx-border-color:-st-line transparent transparent transparent;");

        VBox dialog = new VBox(head, tools, scroll, footer);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(880);
        dialog.setOnMousePressed(MouseEvent::consume);
        // The height follows the overlay at 88%, so an overlay 800 high gives a dialog 704 high,
        // and the list scrolls inside it.
        dialog.maxHeightProperty().bind(heightProperty().multiply(0.88));
        dialog.prefHeightProperty().bind(heightProperty().multiply(0.88));
        dialog.setMaxWidth(880);
        getChildren().add(dialog);
        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) close.run();
        });
        // First fill of the list, with the filter still empty.
        reload();
    }

    /** Rebuild the list, honouring the current filter. */
    public void reload() {
        // The needle is stripped and lower-cased, so matching ignores case and outer spaces; an
        // empty needle keeps every prompt.
        String needle = filter.getText() == null ? "" : filter.getText().strip().toLowerCase(Locale.ROOT);
        List<CoworkPrompts.Prompt> all = CoworkPrompts.all(file);
        // A LinkedHashMap keeps categories in the order they first appear in the library, and
        // keeps each prompt in library order within its category.
        Map<String, List<CoworkPrompts.Prompt>> byCategory = new LinkedHashMap<>();
        for (CoworkPrompts.Prompt p : all) {
            if (!needle.isEmpty() && !matches(p, needle)) continue;
            byCategory.computeIfAbsent(p.category(), k -> new ArrayList<>()).add(p);
        }
        list.getChildren().clear();
        for (Map.Entry<String, List<CoworkPrompts.Prompt>> e : byCategory.entrySet()) {
            list.getChildren().add(category(e.getKey(), e.getValue()));
        }
        // When no group is left, an empty library and a filter with no hits get different
        // messages.
        if (byCategory.isEmpty()) {
            Label none = Ui.label(needle.isEmpty() ? "The library is empty." : "No prompt matches.", 13, 400, "dim");
            none.setId("manage-empty");
            list.getChildren().add(none);
        }
        // Counted over all prompts rather than the filtered ones, so the footer stays the same
        // while the user types.
        long favorites = all.stream().filter(CoworkPrompts.Prompt::favorite).count();
        count.setText(I18n.t("{0} favourites of {1} prompts", favorites, all.size()));
        // Restore shows only when some built-in prompt is hidden; while unmanaged it also gives up
        // its space in the toolbar.
        boolean anyHidden = !CoworkPrompts.hidden(file).isEmpty();
        restore.setVisible(anyHidden);
        restore.setManaged(anyHidden);
    }

    /**
     * User titles are compared as typed, and built-in titles and categories in their translated
     * form, so the filter matches the words on screen: a title that shows as "Summary" matches
     * "sum". The prompt text is compared untranslated.
     */
    private static boolean matches(CoworkPrompts.Prompt p, String needle) {
        String title = p.user() ? p.title() : I18n.t(p.title());
        return title.toLowerCase(Locale.ROOT).contains(needle)
                || p.text().toLowerCase(Locale.ROOT).contains(needle)
                || I18n.t(p.category()).toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * One category: a heading carrying the group's own actions, then its prompts.
     */
    private Node category(String category, List<CoworkPrompts.Prompt> prompts) {
        // The category is translated first, then upper-cased in the default locale.
        Label name = Ui.label(I18n.t(category).toUpperCase(), 10.5, 600, "faint");
        // The actions receive the category key as stored, not the translated heading.
        Button rename = small("M17 3a2.83 2.83 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5L17 3z",
                "Rename this category", "manage-category-edit", () -> actions.renameCategory(category));
        Button remove = small("M3 6h18M19 6l-1 14a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2L5 6m3 0V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2M10 11v6M14 11v6",
                "Delete this category", "manage-category-remove", () -> actions.removeCategory(category));
        HBox head = new HBox(4, name, rename, remove);
        head.setAlignment(Pos.CENTER_LEFT);
        head.setPadding(new Insets(0, 0, 2, 10));

        VBox box = new VBox(2, head);
        box.setUserData(category);
        for (CoworkPrompts.Prompt p : prompts) box.getChildren().add(row(p));
        return box;
    }

    /** One prompt: the star, the text, and the deliberate buttons. */
    private Node row(CoworkPrompts.Prompt p) {
        Button star = new Button();
        star.setGraphic(p.favorite()
                ? Icons.iconFilled("M12 2.5l3.1 6.3 6.9 1-5 4.9 1.2 6.9L12 18.3 5.8 21.6 7 14.7 2 9.8l6.9-1z", 15, 1.8, "acc")
                : Icons.icon("M12 2.5l3.1 6.3 6.9 1-5 4.9 1.2 6.9L12 18.3 5.8 21.6 7 14.7 2 9.8l6.9-1z", 15, 1.8, "faint"));
        star.setStyle("-fx-background-color:transparent;-fx-border-color:transparent;-fx-padding:4 6 4 6;-fx-cursor:hand;");
        star.setFocusTraversable(false);
        star.setId("manage-prompt-favorite");
        // The star's icon, tooltip and flipped value are fixed when the row is built, so a new
        // state shows only after the list is rebuilt.
        star.setOnAction(e -> actions.setFavorite(p, !p.favorite()));
        Tooltips.install(star, p.favorite() ? "Remove from the favourites" : "Add to the favourites");

        Label title = Ui.label(p.user() ? p.title() : I18n.t(p.title()), 13, 600, "text");
        HBox titleLine = new HBox(8, title);
        titleLine.setAlignment(Pos.CENTER_LEFT);
        // Only built-in prompts get the ready-made tag.
        if (!p.user()) titleLine.getChildren().add(Ui.label("Ready-made", 10.5, 500, "faint"));

        // Collapsed to one line, cut off with an ellipsis.
        String preview = p.text().replaceAll("\\s+", " ");
        Label text = Ui.label(preview, 11.5, 400, "muted");
        // With a minimum width of 0 the label can shrink below its text, so the ellipsis appears
        // instead of the buttons being pushed out of the row; body does the same below.
        text.setMinWidth(0);
        text.setMaxWidth(Double.MAX_VALUE);
        text.setTextOverrun(OverrunStyle.ELLIPSIS);

        VBox body = new VBox(1, titleLine, text);
        body.setMinWidth(0);
        HBox.setHgrow(body, Priority.ALWAYS);

        Button edit = small("M17 3a2.83 2.83 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5L17 3z", "Edit this prompt",
                "manage-prompt-edit", () -> actions.editPrompt(p));
        // The tooltip says delete for the user's own prompts and hide for built-in ones; what
        // actually happens is up to removePrompt.
        Button remove = small("M3 6h18M19 6l-1 14a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2L5 6m3 0V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2M10 11v6M14 11v6",
                p.user() ? "Delete this prompt" : "Hide this prompt", "manage-prompt-remove",
                () -> actions.removePrompt(p));

        HBox row = new HBox(6, star, body, edit, remove);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(5, 8, 5, 4));
        row.getStyleClass().add("lib-row");
        row.setUserData(p);
        row.setCursor(Cursor.HAND);
        // A primary click on the row sends the prompt — the buttons keep their own meaning.
        Tooltips.install(body, "Use this prompt: it replaces what is in the input field");
        row.setOnMouseClicked(e -> {
            // Only a primary click that did not land on one of the row's buttons picks the prompt;
            // any other mouse button does nothing.
            if (e.getButton() != MouseButton.PRIMARY || onButton(e.getTarget())) return;
            onPick.accept(p);
        });
        return row;
    }

    /** True when the click landed on a control of its own, which keeps its meaning. */
    private static boolean onButton(Object target) {
        // Walks up from the clicked node. Meeting a Button first means a button click, and
        // reaching the row, marked lib-row, means the row itself. A click on the star's icon
        // climbs to its Button and returns true. A click on the title climbs through the title
        // line and body to the row and returns false. A target that is not a Node ends the walk at
        // once.
        for (Object n = target; n instanceof Node node; n = node.getParent()) {
            if (node instanceof Button) return true;
            if (node.getStyleClass().contains("lib-row")) return false;
        }
        return false;
    }

    /**
     * Icon-only button for rows and headings, kept out of keyboard focus traversal; each caller
     * passes an icon path and a tooltip.
     */
    private static Button small(String icon, String tip, String id, Runnable action) {
        Button b = new Button();
        b.setGraphic(Icons.icon(icon, 13, 2, "dim"));
        b.setStyle("-fx-background-color:transparent;-fx-border-color:transparent;-fx-padding:3 5 3 5;-fx-cursor:hand;");
        b.setFocusTraversable(false);
        b.setId(id);
        b.setOnAction(e -> action.run());
        Tooltips.install(b, tip);
        return b;
    }
}
