/*
 * Builds a scrim over the window with a form dialog described by a ModalSpec: one input per field,
 * then Cancel and the call-to-action button. The constructor fills inputs in the same order as
 * spec.fields(), so submit, addSuggest and focusFirst pair inputs.get(i) with spec.fields().get(i)
 * by index. Submit reads every input back into a map keyed by field key and stops without closing
 * if a required field is empty. Otherwise it runs the close callback and then hands the map to
 * onOk. A press on the scrim, Escape or Cancel only runs close, and the optional suggest button
 * fills one text field from an asynchronous answer.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** A scrim overlay that pins a form dialog near the top of the window. */
public final class ModalOverlay extends StackPane {
  /**
   * Read while the form is built and again on every submit and suggest, for each field's key, kind
   * and required flag.
   */
  private final ModalSpec spec;
  /**
   * Run by a scrim press, Escape, Cancel and a successful submit.
   */
  private final Runnable close;
  /** The input fields in {@link ModalSpec#fields} order. */
  private final List<Node> inputs = new ArrayList<>();

  public ModalOverlay(ModalSpec spec, Runnable close) {
    this.spec = spec;
    this.close = close;
    getStyleClass().add("scrim");
    setAlignment(Pos.TOP_CENTER);
    // Any press that reaches the scrim runs close. The dialog consumes its own presses further
    // down, so only presses outside it arrive here.
    setOnMousePressed(e -> close.run());

    VBox head = new VBox(6, Ui.label(spec.title(), 15, 600, "text"));
    Label desc = Ui.label(spec.description(), 12.5, 400, "text-2");
    desc.setWrapText(true);
    head.getChildren().add(desc);
    head.setPadding(new Insets(18, 20, 6, 20));

    VBox fields = new VBox(12);
    fields.setPadding(new Insets(10, 20, 4, 20));
    for (ModalSpec.Field f : spec.fields()) {
      switch (f.kind()) {
        case CHECK -> {
          CheckBox c = new CheckBox(I18n.t(f.label()));
          // parseBoolean gives true only for "true" in any case, so a null or any other value
          // starts unchecked.
          c.setSelected(Boolean.parseBoolean(f.value()));
          c.setFocusTraversable(false);
          inputs.add(c);
          fields.getChildren().add(c);
        }
        case CHOICE -> {
          ToggleGroup group = new ToggleGroup();
          VBox options = new VBox(8);
          for (ModalSpec.Choice choice : f.choices()) {
            RadioButton radio = new RadioButton(I18n.t(choice.label()));
            radio.setToggleGroup(group);
            // chosen() returns this key on submit. Selection needs an exact match with the field's
            // value, so with no match the group starts with nothing selected and reads back as "".
            radio.setUserData(choice.key());
            radio.setId("choice-" + f.key() + "-" + choice.key());
            radio.setSelected(choice.key().equals(f.value()));
            radio.setFocusTraversable(false);
            VBox option = new VBox(2, radio);
            if (choice.hint() != null && !choice.hint().isEmpty()) {
              Label hint = Ui.label(choice.hint(), 11.5, 400, "dim");
              hint.setWrapText(true);
              hint.setPadding(new Insets(0, 0, 0, 22)); // indented under the radio text
              option.getChildren().add(hint);
            }
            options.getChildren().add(option);
          }
          VBox box = new VBox(6, Ui.label(f.label(), 11.5, 500, "muted"), options);
          // The group is kept on the box so the chosen key can be read back.
          box.setUserData(group);
          inputs.add(box);
          fields.getChildren().add(box);
        }
        case MULTILINE -> {
          TextArea t = new TextArea(f.value());
          t.setPromptText(I18n.t(f.placeholder()));
          t.getStyleClass().addAll("st-input", "st-mono");
          t.setWrapText(true);
          t.setPrefRowCount(6);
          t.setStyle("-fx-font-size:12.5px;-fx-background-color:-st-field-alt;-fx-border-color:-st-border-strong;");
          t.setOnKeyPressed(
              e -> {
                if (e.getCode() == KeyCode.ESCAPE) {
                  close.run();
                } else if (e.getCode() == KeyCode.ENTER && (e.isShortcutDown() || e.isControlDown())) {
                  // Plain Enter makes a newline in this field; Ctrl+Enter submits.
                  submit();
                }
              });
          inputs.add(t);
          fields.getChildren().add(new VBox(6, Ui.label(f.label(), 11.5, 500, "muted"), t));
        }
        case PASSWORD -> {
          PasswordField t = new PasswordField();
          t.getStyleClass().add("st-input");
          t.setStyle("-fx-font-size:12.5px;-fx-background-color:-st-field-alt;-fx-border-color:-st-border-strong;");
          t.setPrefHeight(34);
          t.setOnKeyPressed(
              e -> {
                if (e.getCode() == KeyCode.ENTER) {
                  submit();
                } else if (e.getCode() == KeyCode.ESCAPE) {
                  close.run();
                }
              });
          inputs.add(t);
          fields.getChildren().add(new VBox(6, Ui.label(f.label(), 11.5, 500, "muted"), t));
        }
        default -> {
          TextField t = Ui.input(f.placeholder(), f.value());
          t.getStyleClass().add("st-mono");
          t.setStyle("-fx-font-size:12.5px;-fx-background-color:-st-field-alt;-fx-border-color:-st-border-strong;");
          t.setPrefHeight(34);
          t.setOnKeyPressed(
              e -> {
                if (e.getCode() == KeyCode.ENTER) {
                  submit();
                } else if (e.getCode() == KeyCode.ESCAPE) {
                  close.run();
                }
              });
          inputs.add(t);
          fields.getChildren().add(new VBox(6, Ui.label(f.label(), 11.5, 500, "muted"), t));
        }
      }
    }

    // Runs after the loop because addSuggest looks up its target in the filled inputs list.
    if (spec.suggest() != null) addSuggest(fields);

    HBox actions = new HBox(8, Ui.spacer(),
        Ui.button("Cancel", "plain", close),
        Ui.button(spec.cta(), spec.danger() ? "danger" : "primary", this::submit));
    actions.setAlignment(Pos.CENTER_RIGHT);
    actions.setPadding(new Insets(16, 20, 18, 20));

    VBox dialog = new VBox(head, fields, actions);
    dialog.getStyleClass().add("dialog");
    // The dialog is 560 wide if any field is multiline, and 440 otherwise.
    dialog.setMaxWidth(spec.fields().stream().anyMatch(f -> f.kind() == ModalSpec.Kind.MULTILINE)
        ? 560 : 440);
    // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the StackPane keeps the dialog at its
    // preferred height instead of stretching it to the window.
    dialog.setMaxHeight(Double.NEGATIVE_INFINITY);
    // A click on the dialog is not on the scrim and must not dismiss the form.
    dialog.setOnMousePressed(e -> e.consume());
    StackPane.setAlignment(dialog, Pos.TOP_CENTER);
    // Just below the top edge, independent of the form's height.
    dialog.translateYProperty().bind(heightProperty().multiply(0.14));
    getChildren().add(dialog);
    // Checkboxes and radios take no focus, and focusFirst may focus the overlay itself, so Escape
    // is handled here as well as in each text field.
    setOnKeyPressed(e -> { if (e.getCode() == KeyCode.ESCAPE) close.run(); });
  }

  /** Adds the "Suggest message" button under the field it fills, and wires it up. */
  private void addSuggest(VBox fields) {
    // Finds the field whose key matches targetKey. With duplicate keys the last match wins, and
    // with none no button is added.
    int at = -1;
    for (int i = 0; i < spec.fields().size(); i++) {
      if (spec.fields().get(i).key().equals(spec.suggest().targetKey())) at = i;
    }
    if (at < 0) return;
    // Valid because inputs and spec.fields() share indexes.
    final Node target = inputs.get(at);
    final Label problem = Ui.label("", 12, 400, "danger");
    problem.setWrapText(true);
    Button suggest = Ui.button("Suggest message", "secondary",
        "M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
        () -> {});
    suggest.setOnAction(e -> {
      // The button is disabled while the request runs, so a second click cannot start another one.
      suggest.setDisable(true);
      suggest.setText(I18n.t("Suggesting…"));
      suggest.setGraphic(Ui.spinner(14));
      problem.setText("");
      // Collects the current values the same way submit does, but without trimming and without the
      // required check, so partial forms can still be sent.
      Map<String, String> now = new LinkedHashMap<>();
      for (int i = 0; i < inputs.size(); i++) {
        Node n = inputs.get(i);
        now.put(spec.fields().get(i).key(),
            spec.fields().get(i).kind() == ModalSpec.Kind.CHOICE
                ? chosen(n)
                : n instanceof javafx.scene.control.CheckBox c
                    ? Boolean.toString(c.isSelected())
                    : n instanceof TextInputControl t ? t.getText() : "");
      }
      // whenComplete may run on any thread, so every UI update goes through Platform.runLater. The
      // button is restored on both success and failure.
      spec.suggest().ask().apply(now).whenComplete((text, error) -> Platform.runLater(() -> {
        suggest.setDisable(false);
        suggest.setText(I18n.t("Suggest message"));
        suggest.setGraphic(
            Icons.icon("M12 3l2.2 5.8L20 11l-5.8 2.2L12 19l-2.2-5.8L4 11l5.8-2.2zM19 3v4M17 5h4",
                14, 2.2, "text-btn"));
        if (error != null) {
          // Uses the cause when there is one, because a failure passed through dependent stages
          // arrives wrapped.
          Throwable cause = error.getCause() != null ? error.getCause() : error;
          problem.setText("Could not suggest a message: " + cause.getMessage());
        } else if (target instanceof TextInputControl t) {
          t.setText(text.strip());
        }
      }));
    });
    // Each text field sits in a VBox with its label. A checkbox or radio box is a direct child of
    // fields, so no wrapper matches, indexOf(null) gives -1 and the button row is appended at the
    // end.
    int index = fields.getChildren().indexOf(fields.getChildren().stream()
        .filter(n -> n instanceof VBox v && v.getChildren().contains(target))
        .findFirst()
        .orElse(null));
    fields.getChildren().add(
        index < 0 ? fields.getChildren().size() : index + 1,
        new VBox(4, new HBox(suggest), problem));
  }

  public void focusFirst() {
    // Text fields take the focus so the prefilled text can be edited right away;
    // checkboxes and radio groups leave the keyboard on the overlay itself.
    if (!inputs.isEmpty() && inputs.get(0) instanceof TextInputControl first) {
      first.requestFocus();
      // A multi-line field gets the caret at the end, a single-line one is selected whole.
      if (first instanceof TextArea) first.positionCaret(first.getLength());
      else first.selectAll();
    } else {
      // With no inputs, or a checkbox or radio group first, the overlay takes focus, which keeps
      // its Escape handler reachable.
      requestFocus();
    }
  }

  private static String chosen(Node input) {
    // Returns "" when the node holds no group or nothing is selected. Otherwise it returns the
    // selected radio's key as a string.
    if (input.getUserData() instanceof ToggleGroup g && g.getSelectedToggle() != null) {
      return String.valueOf(g.getSelectedToggle().getUserData());
    }
    return "";
  }

  private void submit() {
    Map<String, String> vals = new LinkedHashMap<>();
    for (int i = 0; i < inputs.size(); i++) {
      Node input = inputs.get(i);
      // A password is kept exactly as typed, multiline text is stripped, and a plain text field is
      // trimmed.
      String v = spec.fields().get(i).kind() == ModalSpec.Kind.CHOICE
          ? chosen(input)
          : input instanceof javafx.scene.control.CheckBox c
              ? Boolean.toString(c.isSelected())
              : input instanceof TextInputControl t
                  ? spec.fields().get(i).kind() == ModalSpec.Kind.PASSWORD
                      ? t.getText()
                      : spec.fields().get(i).kind() == ModalSpec.Kind.MULTILINE
                          ? t.getText().strip()
                          : t.getText().trim()
                  : "";
      // The first required empty field stops the submit with the form still open and nothing sent.
      // "   " in a required text field trims to "" and blocks, while a checkbox always yields
      // "true" or "false" and never blocks.
      if (spec.fields().get(i).required() && v.isEmpty()) return;
      vals.put(spec.fields().get(i).key(), v);
    }
    // The close callback runs before onOk receives the collected values.
    close.run();
    spec.onOk().accept(vals);
  }

}
