package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Modal dialog overlay: a {@code .scrim} covering the window, with the
 * {@code .dialog} card inside — header + x, left nav column + scrolling page,
 * optional message line, footer buttons. The page bodies are supplied as
 * nodes.
 */
public final class DialogOverlay extends StackPane {

    /** A page in the left navigation column. */
    public record Page(String title, Node content) {}

    private final StackPane pageHost = new StackPane();
    /**
     * pageList and navBox children share indexes: the i-th toggle belongs to the i-th page, and
     * select relies on that.
     */
    private final List<Page> pageList;
    private final VBox navBox;
    private final Label message = Ui.label("", 12, 400, "text-2");
    private final Button save;

    /**
     * Build a dialog.
     *
     * @param title title text of the header
     * @param pages left navigation pages (the first is selected initially)
     * @param saveLabel label of the primary save button, or {@code null} when the
     *     dialog has none
     * @param onSave invoked when the primary button is pressed; returning
     *     {@code true} runs {@code close}
     * @param blocked when non-null, bound to the primary button's disable state
     * @param close closes the dialog
     */
    public DialogOverlay(String title, List<Page> pages, String saveLabel,
                         BooleanSupplier onSave, ObservableValue<Boolean> blocked,
                         Runnable close) {
        // Stored as given, not copied; select reads it later, so its order must keep matching the
        // toggles built below.
        this.pageList = pages;
        getStyleClass().add("scrim");
        setAlignment(Pos.CENTER);
        // A press on the scrim closes; presses inside the card are consumed further down.
        setOnMousePressed(e -> close.run()); // scrim click closes

        // Header: title + close button.
        var head = Ui.label(title, 15, 600, "text");
        var x = new Button();
        x.setGraphic(Icons.icon("M6 6l12 12M18 6L6 18", 12, 2.4, "muted"));
        x.getStyleClass().add("tab-close");
        x.setFocusTraversable(false);
        x.setOnAction(e -> close.run());
        var header = new HBox(head, Ui.spacer(), x);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(14, 14, 14, 22));

        // Left navigation column with the exclusive .nav-item toggles.
        var nav = new VBox(2);
        this.navBox = nav;
        nav.setPadding(new Insets(12, 10, 12, 12));
        // Min, pref and max are all 170 so the column width never changes with page content.
        nav.setMinWidth(170);
        nav.setPrefWidth(170);
        nav.setMaxWidth(170);
        var group = new ToggleGroup();
        for (var page : pages) {
            var b = new ToggleButton(I18n.t(page.title()));
            b.getStyleClass().add("nav-item");
            b.setToggleGroup(group);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setFocusTraversable(false);
            b.setOnAction(e -> show(page));
            nav.getChildren().add(b);
        }
        // Clicking the selected toggle would clear the group; reselecting the previous one keeps a
        // page highlighted at all times.
        group.selectedToggleProperty().addListener((o, was, now) -> {
            if (now == null && was != null) {
                was.setSelected(true); // a nav item always stays selected
            }
        });
        nav.setStyle("-fx-background-color: -st-surface-alt;"
                + " -fx-background-radius: 0 0 0 11;");

        // Page host inside a scroll pane, next to a vertical divider.
        var scroll = new ScrollPane(pageHost);
        // Pages are fitted to the viewport width and only ever scroll vertically.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        var divider = new Region();
        divider.setMinWidth(1);
        divider.setPrefWidth(1);
        divider.setMaxWidth(1);
        divider.getStyleClass().add("vline");
        var body = new HBox(nav, divider, scroll);
        VBox.setVgrow(body, Priority.ALWAYS);

        // Footer: message line + buttons.
        message.setWrapText(true);
        HBox.setHgrow(message, Priority.ALWAYS);
        var footer = new HBox(10, message);
        footer.setAlignment(Pos.CENTER_RIGHT);
        footer.setPadding(new Insets(12, 20, 14, 22));
        if (saveLabel != null) {
            save = Ui.button(saveLabel, "primary", () -> {
                // Returning false keeps the dialog open, e.g. to report a problem through
                // setMessage.
                if (onSave.getAsBoolean()) {
                    close.run();
                }
            });
            if (blocked != null) {
                // Once bound, the disable state must not be set directly.
                save.disableProperty().bind(blocked);
            }
            footer.getChildren().addAll(Ui.button("Cancel", "plain", close), save);
        } else {
            // Without a save label, onSave and blocked are never used.
            save = null; // no save action — only a "Close" button
            footer.getChildren().add(Ui.button("Close", "primary", close));
        }

        var dialog = new VBox(header, hline(), body, hline(), footer);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(860);
        // 84% of the overlay height, capped at 660: a 700px overlay gives 588px, a 900px one stays
        // at 660.
        dialog.prefHeightProperty().bind(heightProperty().multiply(0.84));
        dialog.setMaxHeight(660);
        dialog.setOnMousePressed(e -> e.consume()); // card clicks don't close
        getChildren().add(dialog);
        // Keeps the card at least 24px from the window edges.
        setPadding(new Insets(24));

        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                close.run();
            }
        });
        // With no pages nothing is selected and the page host stays empty.
        if (!pages.isEmpty()) {
            ((ToggleButton) nav.getChildren().get(0)).setSelected(true);
            show(pages.get(0));
        }
    }

    /** Jump to the page whose {@linkplain Page#title() title} is {@code title}. */
    public void select(String title) {
        // Matches the untranslated title, not the toggle text; the first match wins, and an
        // unknown title does nothing.
        for (int i = 0; i < pageList.size(); i++) {
            if (pageList.get(i).title().equals(title)) {
                ((ToggleButton) navBox.getChildren().get(i)).setSelected(true);
                show(pageList.get(i));
                return;
            }
        }
    }

    private void show(Page page) {
        // setAll replaces the previous page; the content node then has the page host as its
        // parent.
        pageHost.getChildren().setAll(page.content());
    }

    /** Show a message in the footer, styled red when it is an error. */
    public void setMessage(String text, boolean error) {
        message.setText(text);
        message.setStyle(Ui.font(12, 400, false, error ? "red-text" : "text-2"));
    }

    private static Node hline() {
        var r = new Region();
        r.setMinHeight(1);
        r.setPrefHeight(1);
        r.setMaxHeight(1);
        r.getStyleClass().add("hline");
        return r;
    }

    /** Request keyboard focus for the overlay so Escape reaches it. */
    void focusFirst() {
        // Focuses the overlay itself, not a field inside it.
        requestFocus();
    }
}
