package io.github.symelix.stemma.app.ui.widget;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * A lightweight responsive grid: it lays children out in cells of at least
 * {@code minCell} width, choosing as many columns as fit the actual width at
 * layout time, so it reflows as the window resizes.
 *
 * <p>Every row is as tall as its tallest cell, so tiles line up on a straight
 * grid.
 */
public final class AutoGrid extends Pane {

    private final double minCell;
    private final double gap;
    private final boolean fit;

    /** Cells expand to fill the width. */
    public AutoGrid(double minCell, double gap) {
        this(minCell, gap, false);
    }

    /** With {@code fit} set, there are never more columns than children, so a short row's cells stretch to fill the width. */
    public AutoGrid(double minCell, double gap, boolean fit) {
        this.minCell = minCell;
        this.gap = gap;
        this.fit = fit;
    }

    private int columns(double width) {
        // n columns need n*minCell + (n-1)*gap of width, hence (width+gap)/(minCell+gap). For
        // example, width 500, gap 10 and minCell 150 give 510/160, so 3 columns. There is always
        // at least one column, even when the width is below minCell.
        int cols = Math.max(1, (int) Math.floor((width + gap) / (minCell + gap)));
        // The outer max keeps one column when there are no children, so the cell-width division
        // never divides by zero.
        return fit ? Math.max(1, Math.min(cols, getChildren().size())) : cols;
    }

    @Override protected double computePrefHeight(double width) {
        // A negative width means no width was given. It falls back to the current width, or to
        // minCell before the first layout.
        if (width < 0) width = getWidth() > 0 ? getWidth() : minCell;
        int cols = columns(width);
        double cell = (width - gap * (cols - 1)) / cols;
        // Ceiling division: 7 children in 3 columns make 3 rows.
        double[] rowH = new double[(getChildren().size() + cols - 1) / cols];
        for (int i = 0; i < getChildren().size(); i++) {
            rowH[i / cols] = Math.max(rowH[i / cols], getChildren().get(i).prefHeight(cell));
        }
        double h = 0;
        for (double r : rowH) h += r;
        return h + Math.max(0, rowH.length - 1) * gap;
    }

    @Override protected double computePrefWidth(double height) { return minCell; }

    @Override protected void layoutChildren() {
        double w = getWidth();
        int cols = columns(w);
        double cell = (w - gap * (cols - 1)) / cols;
        double y = 0, rowH = 0;
        int i = 0;
        for (Node n : getChildren()) {
            int c = i % cols;
            if (c == 0 && i > 0) { y += rowH + gap; rowH = 0; }
            double h = n.prefHeight(cell);
            n.resizeRelocate(c * (cell + gap), y, cell, h);
            rowH = Math.max(rowH, h);
            i++;
        }
    }
}
