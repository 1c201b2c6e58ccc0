/*
 * Draws a ring chart on a square canvas and stacks a number and a caption over its middle, fixing
 * the node to that square. Ring thickness and number font scale with the size. color() is
 * package-visible, so other code can pick the same colour for slice i.
 */
package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;

/**
 * A ring of slices, one per value, clockwise from the top, with a number and a caption in its
 * middle. Slice {@code i} is drawn in {@link #color(int)}.
 */
final class DonutChart extends StackPane {

    /** The slice colours; the last one, a grey, is for the slice that gathers the rest. */
    static final Color[] PALETTE = {
            Color.web("#e8590c"), Color.web("#1c7ed6"), Color.web("#2f9e44"), Color.web("#9c36b5"),
            Color.web("#f08c00"), Color.web("#0c8599"), Color.web("#e03131"), Color.web("#5c7cfa"),
            Color.web("#868e96")};

    DonutChart(List<Double> values, double size, String centre, String caption) {
        Canvas canvas = new Canvas(size, size);
        GraphicsContext g = canvas.getGraphicsContext2D();
        // The stroke is centred on the oval's path, so the oval is inset by half the ring to keep
        // the stroke inside the canvas. Example: size 200 gives a 28-pixel ring on a 172-pixel
        // oval at 14, 14.
        double ring = size * 0.14;
        double inset = ring / 2;
        g.setLineWidth(ring);
        g.setLineCap(StrokeLineCap.BUTT);
        double total = values.stream().mapToDouble(Double::doubleValue).sum();
        // Also covers an empty list; the loop below then draws no slices because it requires a
        // positive total.
        if (total <= 0) {
            // Nothing counted: one closed ring in the rest colour.
            g.setStroke(PALETTE[PALETTE.length - 1]);
            g.strokeOval(inset, inset, size - ring, size - ring);
        }
        // JavaFX angles run counterclockwise from three o'clock, so 90 degrees is the top.
        double start = 90;
        for (int i = 0; i < values.size() && total > 0; i++) {
            // A negative extent runs clockwise.
            double extent = -values.get(i) / total * 360;
            g.setStroke(color(i));
            g.strokeArc(inset, inset, size - ring, size - ring, start, extent, ArcType.OPEN);
            start += extent;
        }
        Label number = new Label(centre);
        number.setStyle(Ui.font(size * 0.11, 650, false, "text"));
        Label below = new Label(caption);
        below.setStyle(Ui.font(11.5, 400, false, "muted"));
        VBox middle = new VBox(0, number, below);
        middle.setAlignment(Pos.CENTER);
        getChildren().addAll(canvas, middle);
        setMinSize(size, size);
        setMaxSize(size, size);
    }

    /** The colour of slice {@code i}; the palette repeats. */
    static Color color(int i) {
        // With nine colours, slice 8 also gets the grey and slice 9 starts again at the first
        // colour.
        return PALETTE[i % PALETTE.length];
    }
}
