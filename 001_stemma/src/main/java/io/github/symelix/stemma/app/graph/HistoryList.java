package io.github.symelix.stemma.app.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;

/**
 * A long list of rows inside a scroll pane that holds only the rows in view. It is as tall as
 * all rows together, and on every scroll it asks the row factory for the rows that came into
 * view and drops those that left it. An optional column at the left is painted for the rows in
 * view, e.g. the commit graph.
 *
 * <p>The list sets no mouse handlers of its own; callers set theirs and find the row under the
 * pointer with {@link #rowAtY(double)}.
 */
public final class HistoryList extends Region {

  /** Paints the left column for rows {@code from} to {@code to - 1}, row {@code from} at y = 0. */
  public interface Painter {
    void paint(GraphicsContext g, int from, int to);
  }

  private final int count;
  /** top[i] is the y of row i; top[count] is the height of the whole list. */
  private final double[] top;
  private final double graphWidth;
  private final IntFunction<? extends Node> rows;
  private final Painter painter;
  private final ScrollPane scroll;
  private final Canvas canvas;
  /** The rows in view, by index. */
  private final Map<Integer, Node> shown = new HashMap<>();
  /**
   * Held here and given to the scroll pane weakly: a list that the pane no longer shows (its owner
   * builds a new one) is not kept alive, nor kept updating, by the pane.
   */
  private final InvalidationListener onScroll = o -> update();

  /**
   * @param heights    the height of each row, or null for {@code rowHeight} each
   * @param graphWidth the width of the painted column at the left; 0 for none
   * @param painter    paints that column; null for none
   * @param scroll     the scroll pane showing this list, whose position decides the rows in view
   */
  public HistoryList(int count, double rowHeight, double[] heights, double graphWidth,
      IntFunction<? extends Node> rows, Painter painter, ScrollPane scroll) {
    this.count = count;
    this.graphWidth = graphWidth;
    this.rows = rows;
    this.painter = painter;
    this.scroll = scroll;
    top = new double[count + 1];
    for (int i = 0; i < count; i++) {
      top[i + 1] = top[i] + (heights == null ? rowHeight : heights[i]);
    }
    setMinHeight(top[count]);
    setPrefHeight(top[count]);
    setMaxHeight(top[count]);
    // The canvas is mouse transparent, so presses on the column reach the list's handlers.
    canvas = graphWidth > 0 && painter != null ? new Canvas(graphWidth, 0) : null;
    if (canvas != null) {
      canvas.setMouseTransparent(true);
      getChildren().add(canvas);
    }
    scroll.vvalueProperty().addListener(new WeakInvalidationListener(onScroll));
    scroll.viewportBoundsProperty().addListener(new WeakInvalidationListener(onScroll));
    update();
  }

  /** The row at {@code y} in the list's own coordinates, or -1 above or below all rows. */
  public int rowAtY(double y) {
    if (count == 0 || y < 0 || y >= top[count]) {
      return -1;
    }
    // The last row whose top is at or above y.
    int lo = 0;
    int hi = count - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) >>> 1;
      if (top[mid] <= y) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    return lo;
  }

  /** Creates the rows in view anew, e.g. after what they show has changed. */
  public void rebuild() {
    getChildren().removeAll(shown.values());
    shown.clear();
    update();
  }

  /** Brings the rows in line with the scroll position. */
  private void update() {
    Bounds viewport = scroll.getViewportBounds();
    double height = viewport == null ? 0 : viewport.getHeight();
    double span = scroll.getVmax() - scroll.getVmin();
    double fraction = span > 0 ? (scroll.getVvalue() - scroll.getVmin()) / span : 0;
    double y = fraction * Math.max(0, top[count] - height);
    // Before the first layout the viewport has no height, and no row is in view.
    int from = height > 0 ? Math.max(0, rowAtY(y)) : 0;
    int to = height > 0 ? Math.max(from, rowAtY(Math.min(y + height, top[count]) - 0.001) + 1) : 0;
    // Rows that left the view are dropped.
    shown.entrySet().removeIf(e -> {
      boolean gone = e.getKey() < from || e.getKey() >= to;
      if (gone) {
        getChildren().remove(e.getValue());
      }
      return gone;
    });
    for (int i = from; i < to; i++) {
      if (!shown.containsKey(i)) {
        Node row = rows.apply(i);
        shown.put(i, row);
        getChildren().add(row);
      }
    }
    if (canvas != null) {
      canvas.setHeight(top[to] - top[from]);
      canvas.setLayoutY(top[from]);
      painter.paint(canvas.getGraphicsContext2D(), from, to);
    }
    requestLayout();
  }

  @Override
  protected void layoutChildren() {
    double width = Math.max(0, getWidth() - graphWidth);
    shown.forEach((i, row) -> row.resizeRelocate(graphWidth, top[i], width, top[i + 1] - top[i]));
  }
}
