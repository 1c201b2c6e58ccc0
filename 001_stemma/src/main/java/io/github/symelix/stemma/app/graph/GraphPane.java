package io.github.symelix.stemma.app.graph;

import io.github.symelix.stemma.app.theme.Theme;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;

/** Paints the graph canvas. Pure drawing, no data access. */
public final class GraphPane {

  public static final double ROW_H = 28;
  private static final double LANE_W = 14;

  /** Everything about a row that the painter needs and the rows do not carry. */
  public record RowInfo(String id, boolean wip, boolean head, boolean merge) {}

  private GraphPane() {}

  private static double x(int lane) {
    // Lane 0 sits at x=14, lane 3 at 14 + 3*14 = 56.
    return 14 + lane * LANE_W;
  }

  /** Lane count decides the width, the graph does not get squeezed. */
  public static double width(List<GraphLayout.Row> rows) {
    // Starts at 1, so an empty graph still counts one lane.
    int maxC = 1;
    for (GraphLayout.Row r : rows) {
      maxC = Math.max(maxC, Math.max(Math.max(r.lin().size(), r.lout().size()), r.col() + 1));
    }
    // Example: three lanes give x(2) + 16 = 58, which is raised to the minimum of 60.
    return Math.max(60, x(maxC - 1) + 16);
  }

  public static void paint(GraphicsContext g, List<GraphLayout.Row> rows, List<RowInfo> infos,
      List<GraphColors.RowColors> colors,
      boolean curved, Theme theme, int from, int to) {
    // Only rows from..to-1 are drawn, with row from at y=0, so the canvas shows a window of the
    // rows.
    g.clearRect(0, 0, g.getCanvas().getWidth(), g.getCanvas().getHeight());
    g.setLineCap(StrokeLineCap.ROUND);
    g.setLineWidth(2);

    for (int i = from; i < to; i++) {
      var r = rows.get(i);
      var c = infos.get(i);
      var rc = colors.get(i);
      double top = (i - from) * ROW_H;
      double mid = top + ROW_H / 2;
      double bot = top + ROW_H;

      // Lanes entering the row: those waiting for this commit run into its
      // node, the others pass down to where they leave the row.
      for (int j = 0; j < r.lin().size(); j++) {
        String h = r.lin().get(j);
        if (h == null) {
          continue;
        }
        if (h.equals(c.id())) {
          // A fresh lane starts at its node, nothing enters it from above.
          if (r.fresh() && j == r.col()) {
            continue;
          }
          seg(g, x(j), top, x(r.col()), mid, rc.lin()[j], false, curved);
          continue;
        }
        // The line continues in the lane that waits for the same id after the row. Without one, it
        // ends at mid height.
        int k = r.lout().indexOf(h);
        seg(g, x(j), top, x(j), mid, rc.lin()[j], false, curved);
        if (k != -1) {
          // The lane goes on, possibly in another column.
          seg(g, x(j), mid, x(k), bot, rc.lin()[j], false, curved);
        }
      }
      // Outgoing legs, straight down or bending to a target lane. A
      // work in progress change hangs by dashes, its legs included.
      for (int t = 0; t < r.targets().size(); t++) {
        seg(g, x(r.col()), mid, x(r.targets().get(t)), bot, rc.targets()[t], c.wip(), curved);
      }
    }

    // Nodes are painted in a second pass so no line of the visible rows crosses over them.
    var main = theme.color("main");
    // Nodes on top of the lines.
    for (int i = from; i < to; i++) {
      var r = rows.get(i);
      var c = infos.get(i);
      double cx = x(r.col());
      double cy = (i - from) * ROW_H + ROW_H / 2;
      var col = colors.get(i).node();
      // Each node starts with a solid stroke.
      g.setLineDashes((double[]) null);
      // Faint ring around the head commit, outside the node itself.
      if (c.head()) {
        // The alpha is set back to 1 right after the ring so nothing else drawn later is faint.
        g.setGlobalAlpha(0.45);
        g.setStroke(col);
        g.setLineWidth(2);
        g.strokeOval(cx - 7, cy - 7, 14, 14);
        g.setGlobalAlpha(1);
      }
      if (c.wip()) {
        // The fill in "main" under the ring makes WIP and merge nodes look hollow.
        g.setFill(main);
        g.fillOval(cx - 4.5, cy - 4.5, 9, 9);
        // Accent, dashed.
        g.setStroke(theme.color("acc"));
        g.setLineWidth(1.6);
        g.setLineDashes(2, 2);
        g.strokeOval(cx - 4.5, cy - 4.5, 9, 9);
        g.setLineDashes((double[]) null);
      } else if (c.merge()) {
        g.setFill(main);
        g.fillOval(cx - 4, cy - 4, 8, 8);
        g.setStroke(col);
        g.setLineWidth(2);
        g.strokeOval(cx - 4, cy - 4, 8, 8);
      } else {
        g.setFill(col);
        g.fillOval(cx - 4.2, cy - 4.2, 8.4, 8.4);
      }
    }
    // The node strokes change the width, so it goes back to the width used for lines.
    g.setLineWidth(2);
  }

  private static void seg(GraphicsContext g, double x1, double y1, double x2, double y2,
      Color color, boolean dashed, boolean curved) {
    g.setStroke(color);
    g.setLineWidth(2);
    if (dashed) {
      g.setLineDashes(2, 3);
    } else {
      g.setLineDashes((double[]) null);
    }
    g.beginPath();
    g.moveTo(x1, y1);
    // A vertical segment, or any segment with curves off, is drawn as a straight line.
    if (x1 != x2 && curved) {
      // Bezier with both controls at the mid height, tangent vertical at
      // both ends. Straight when curves are switched off.
      double my = (y1 + y2) / 2;
      g.bezierCurveTo(x1, my, x2, my, x2, y2);
    } else {
      g.lineTo(x2, y2);
    }
    g.stroke();
    // Dashes are cleared so that later strokes are solid unless they ask otherwise.
    g.setLineDashes((double[]) null);
  }
}
