/*
 * Shows the branch colour rules as an editable two-column JavaFX table and turns the rows back
 * into rule text for the caller. The constructor builds the columns and then fills the rows
 * through setText, which reads the stored text with GraphColors.parseRules. Every edit, add,
 * remove or move goes through changed, which redraws the table, updates the problem label and
 * passes the rebuilt text to onChange. text writes only valid rows, so a half typed rule stays
 * visible in the table but is left out of what is stored.
 */
package io.github.symelix.stemma.app.graph;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.AccentColor;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.converter.DefaultStringConverter;

/**
 * The branch colour rules, edited as a table. The stored text keeps the
 * rule format that {@link GraphColors#parseRules} reads.
 */
public final class GraphRulesTable {

  private final ObservableList<Row> rows = FXCollections.observableArrayList();
  private final TableView<Row> table = new TableView<>(rows);
  private final Label problem = Ui.label("", 12, 400, "danger");
  private final Consumer<String> onChange;

  public GraphRulesTable(String text, Consumer<String> onChange) {
    this.onChange = onChange;
    table.setEditable(true);
    table.setPrefHeight(190);
    table.setId("graph-rules");
    table.setPlaceholder(Ui.label("No rules: every branch takes the next colour of the list.", 12, 400, "dim"));
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

    var pattern = new TableColumn<Row, String>(I18n.t("Branch"));
    pattern.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().pattern));
    pattern.setCellFactory(TextFieldTableCell.forTableColumn());
    pattern.setOnEditCommit(e -> {
      // A null edit becomes an empty pattern, which valid() rejects, so the row stays in the table
      // but drops out of text().
      e.getRowValue().pattern = e.getNewValue() == null ? "" : e.getNewValue().strip();
      changed();
    });
    pattern.setPrefWidth(260);

    var colour = new TableColumn<Row, String>(I18n.t("Colour"));
    colour.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().colour));
    // The colour is edited as plain text, but the cell also shows a swatch of the parsed colour.
    colour.setCellFactory(column -> new SwatchCell());
    colour.setOnEditCommit(e -> {
      e.getRowValue().colour = e.getNewValue() == null ? "" : e.getNewValue().strip();
      changed();
    });

    table.getColumns().add(pattern);
    table.getColumns().add(colour);
    setText(text);
  }

  public Node node() {
    var add = Ui.button("Add rule", "plain", () -> {
      // The sample rule is valid, so the changed() call below already passes it to onChange.
      rows.add(new Row("feature/*", "#2F9E44"));
      table.getSelectionModel().select(rows.size() - 1);
      changed();
    });
    var remove = Ui.button("Remove", "plain", () -> {
      var r = table.getSelectionModel().getSelectedItem();
      if (r != null) {
        rows.remove(r);
        changed();
      }
    });
    // First match wins, so the order decides: a specific rule above a general one.
    var up = Ui.button("↑", "plain", () -> move(-1));
    var down = Ui.button("↓", "plain", () -> move(1));
    problem.setWrapText(true);
    return new VBox(6,
        table,
        new HBox(8, add, remove, up, down),
        problem);
  }

  private void move(int by) {
    int i = table.getSelectionModel().getSelectedIndex();
    int j = i + by;
    // i is -1 when nothing is selected. A target outside the list is ignored: with 3 rows, moving
    // index 2 down gives j = 3 and returns.
    if (i < 0 || j < 0 || j >= rows.size()) {
      return;
    }
    // Removing and inserting at j shifts the row by one place, and selecting j again keeps it
    // selected for the next click.
    var r = rows.remove(i);
    rows.add(j, r);
    table.getSelectionModel().select(j);
    changed();
  }

  /** Takes the stored lines, a saved text is formatted into rows. */
  public void setText(String text) {
    // Guards changed() so nothing is reported to onChange while the rows are rebuilt.
    loading = true;
    rows.clear();
    // parseRules already skips lines it cannot read, so every loaded row starts out valid.
    for (GraphColors.Rule r : GraphColors.parseRules(text)) {
      rows.add(new Row(r.pattern(), r.hex()));
    }
    loading = false;
    showProblem();
  }

  /** The canonical settings text: parseable, order kept, nothing half typed. */
  String text() {
    var sb = new StringBuilder();
    for (Row r : rows) {
      if (r.valid()) {
        // The colour is parsed again and written in hex form, so the output is text that
        // parseRules accepts.
        sb.append(r.pattern.strip()).append(" = ")
            .append(AccentColor.parse(r.colour).map(AccentColor::hex).orElse("")).append('\n');
      }
    }
    return sb.toString();
  }

  /** A copy of all rows, in order. */
  List<Row> rows() {
    return new ArrayList<>(rows);
  }

  /**
   * True only inside setText; while it is set, changed() still redraws the table but does not call
   * onChange.
   */
  private boolean loading;

  private void changed() {
    // Row fields are plain strings changed in place, so the cells are redrawn explicitly.
    table.refresh();
    showProblem();
    if (!loading) {
      onChange.accept(text());
    }
  }

  private void showProblem() {
    // When no row is invalid the label is cleared; one invalid row gets singular wording.
    long bad = rows.stream().filter(r -> !r.valid()).count();
    problem.setText(bad == 0 ? ""
        : bad + " " + (bad == 1 ? "rule is" : "rules are") + " not used: it needs a pattern and a colour like #2F9E44.");
  }

  /** One editable rule. */
  static final class Row {
    String pattern;
    String colour;

    Row(String pattern, String colour) {
      this.pattern = pattern;
      this.colour = colour;
    }

    boolean valid() {
      // The pattern must be non-blank and compile as a glob or a re: regex, and the colour text
      // must parse.
      return GraphColors.Rule.valid(pattern.strip()) && AccentColor.parse(colour).isPresent();
    }
  }

  /** Text cell with a swatch of the colour it holds. */
  private static final class SwatchCell extends TextFieldTableCell<Row, String> {

    SwatchCell() {
      super(new DefaultStringConverter());
    }

    @Override
    public void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      if (empty || item == null) {
        setGraphic(null);
        return;
      }
      var parsed = AccentColor.parse(item);
      var swatch = new Region();
      swatch.setPrefSize(14, 14);
      swatch.setMinSize(14, 14);
      // An unreadable colour leaves the swatch transparent instead of failing.
      swatch.setStyle("-fx-background-radius:3;-fx-border-radius:3;"
          + "-fx-border-color:-st-border-strong;-fx-background-color:"
          + (parsed.isPresent() ? AccentColor.hex(parsed.get()) : "transparent") + ";");
      // No swatch while editing, the text field takes the cell.
      setGraphic(isEditing() ? null : swatch);
      // Unreadable colour text is drawn in red so it stands out next to the empty swatch.
      setStyle(parsed.isPresent() ? "" : "-fx-text-fill:-st-red-text;");
    }
  }
}
