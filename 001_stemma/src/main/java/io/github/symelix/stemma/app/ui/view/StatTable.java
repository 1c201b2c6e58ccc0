package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * One table look for every screen.
 *
 * Numeric columns right, the rest left, a soft header, ruled rows. Cells are
 * plain padded boxes in a grid rather than a table-like control.
 */
final class StatTable {

  static final String PANEL =
      "-fx-background-color:-st-card;-fx-border-color:-st-border-strong;"
          + "-fx-border-radius:10;-fx-background-radius:10;";

  private StatTable() {}

  /** [numeric] columns are right-aligned; everything else reads down the left. */
  static Node of(List<String> headers, List<List<Object>> rows, boolean[] numeric) {
    GridPane g = new GridPane();
    g.setStyle("-fx-border-color:-st-border;-fx-border-radius:6;");
    for (int c = 0; c < headers.size(); c++) {
      ColumnConstraints cc = new ColumnConstraints();
      // The first column, and a non-numeric second one, always grow; the rest
      // only grow when there is room to spare.
      cc.setHgrow(c == 0 || (c == 1 && !numeric[1]) ? Priority.ALWAYS : Priority.SOMETIMES);
      // Columns never shrink below their content's preferred width.
      cc.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
      g.getColumnConstraints().add(cc);
    }
    for (int c = 0; c < headers.size(); c++)
      g.add(
          cell(
              Ui.label(
                  I18n.t(headers.get(c)).toUpperCase(), 10.5, 600, "muted"),
              c,
              numeric,
              true,
              0),
          c,
          0);

    // Row 0 holds the headers; data starts at row 1.
    int r = 1;
    for (List<Object> row : rows) {
      // A row shorter than the headers leaves its trailing cells empty.
      for (int c = 0; c < row.size(); c++) {
        Object v = row.get(c);
        Node n =
            v instanceof Node node ? node : Ui.mono(String.valueOf(v), 12, 400, "text");
        // A String in the first column reads as a label in the normal font rather than monospaced.
        if (v instanceof String s && c == 0) n = Ui.label(s, 12.5, 500, "text");
        g.add(cell(n, c, numeric, false, r), c, r);
      }
      r++;
    }
    return g;
  }

  private static Node cell(
      Node content, int column, boolean[] numeric, boolean header, int row) {
    VBox box = new VBox(content);
    box.setAlignment(numeric[column] ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
    // Centered vertically, with equal padding on both sides.
    box.setPadding(new Insets(5, 12, 5, 12));
    box.setMinHeight(header ? 28 : 30);
    box.setStyle(
        (header ? "-fx-background-color:-st-field-alt;" : "")
            + "-fx-border-color:transparent transparent -st-border transparent;");
    // Labels keep their full text and are never cut short with an ellipsis.
    if (content instanceof Label l) l.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
    return box;
  }
}
