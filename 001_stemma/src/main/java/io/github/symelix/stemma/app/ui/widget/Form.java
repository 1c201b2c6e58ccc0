package io.github.symelix.stemma.app.ui.widget;

import io.github.symelix.stemma.app.i18n.I18n;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** Builders for form pages and their fields, so every page lays its fields out the same way. */
public final class Form {

    private Form() {}

    /** A vertical page of generous {@code gap}, with the standard padding. */
    public static VBox page(Node... children) {
        VBox box = new VBox(18, children);
        box.setPadding(new Insets(20, 24, 20, 24));
        return box;
    }

    /** An uppercase section heading. */
    public static Label heading(String text) {
        // The text is translated before uppercasing, so the lookup uses the key as given.
        return Ui.label(I18n.t(text).toUpperCase(), 10.5, 600, "dim");
    }

    /** A wrapping hint line. */
    public static Label hint(String text) {
        Label l = Ui.label(text, 12, 400, "text-2");
        l.setWrapText(true);
        return l;
    }

    /** A labelled field with an optional hint beneath the control. */
    public static VBox field(String label, Node control, String hint) {
        VBox box = new VBox(6, Ui.label(label, 12, 500, "muted"), control);
        // A null or empty hint adds no line.
        if (hint != null && !hint.isEmpty()) box.getChildren().add(hint(hint));
        return box;
    }

    public static TextField text(String value, String prompt, Consumer<String> onChange) {
        TextField t = Ui.input(prompt, value);
        t.setPrefHeight(32);
        // The listener is attached after the initial value is set, so onChange fires only for
        // later changes, programmatic ones included.
        t.textProperty().addListener((obs, o, n) -> onChange.accept(n));
        return t;
    }

    public static TextField mono(String value, String prompt, Consumer<String> onChange) {
        TextField t = text(value, prompt, onChange);
        t.getStyleClass().add("st-mono");
        return t;
    }

    public static TextArea area(String value, String prompt, int rows,
                                Consumer<String> onChange) {
        TextArea a = new TextArea(value);
        a.getStyleClass().addAll("st-input", "st-mono");
        a.setPromptText(I18n.t(prompt));
        a.setPrefRowCount(rows);
        a.setWrapText(false);
        // As in text(), the starting value does not reach onChange.
        a.textProperty().addListener((obs, o, n) -> onChange.accept(n));
        return a;
    }

    public static CheckBox check(String text, boolean value, Consumer<Boolean> onChange) {
        CheckBox c = new CheckBox(I18n.t(text));
        // The box is selected before the listener is added, so the starting value does not call
        // onChange.
        c.setSelected(value);
        c.setFocusTraversable(false);
        c.selectedProperty().addListener((obs, o, n) -> onChange.accept(n));
        return c;
    }

    /**
     * A segmented control: exactly one of {@code values} is active at a time, and
     * the active one is not toggled off by clicking it again.
     */
    public static <T> HBox segmented(T[] values, T current, Function<T, String> label,
                                      Consumer<T> onPick) {
        ToggleGroup group = new ToggleGroup();
        HBox seg = new HBox(2);
        seg.getStyleClass().add("seg-group");
        seg.setAlignment(Pos.CENTER_LEFT);
        // Keeps the group at its natural width instead of stretching it across a parent that fills
        // its children's width.
        seg.setMaxWidth(Region.USE_PREF_SIZE);
        for (T v : values) {
            ToggleButton b = new ToggleButton(I18n.t(label.apply(v)));
            b.getStyleClass().add("seg");
            b.setToggleGroup(group);
            // Values are matched by identity, so current must be one of the instances in values.
            // If none matches, no segment starts active.
            b.setSelected(v == current);
            b.setFocusTraversable(false);
            // Clicking the already active segment still fires this, so onPick may receive the
            // value that is already current.
            b.setOnAction(e -> onPick.accept(v));
            seg.getChildren().add(b);
        }
        // deselecting the active segment keeps it active rather than leaving the group empty
        group.selectedToggleProperty().addListener((obs, old, now) -> {
            if (now == null && old != null) old.setSelected(true);
        });
        return seg;
    }

    /** A field with buttons trailing it on the same row. */
    public static HBox withButtons(Region field, Node... buttons) {
        // The field takes all spare width, while the buttons keep their preferred size at the
        // row's end.
        HBox.setHgrow(field, Priority.ALWAYS);
        HBox row = new HBox(8, field);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getChildren().addAll(buttons);
        return row;
    }

    /** A small wrapping status line, red when {@code ok} is false. */
    public static Label status(boolean ok, String text) {
        Label l = Ui.label(text, 12, 400, ok ? "text-2" : "red-text");
        l.setWrapText(true);
        return l;
    }
}
