package io.github.symelix.stemma.app.ui.widget;

import java.util.function.DoubleConsumer;

import javafx.animation.PauseTransition;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Places a {@link SplitPane} divider so the lower panel gets a height within {@code [min, max]}.
 * The lower panel's own height is clamped (with {@code resizableWithParent=false}) so the leading
 * side collects all extra height, and after the lower panel's height settles for 350 ms its live
 * height is reported.
 */
public final class SplitHeight {
	private SplitHeight() {
	}

	/** Divider position giving the lower panel {@code height} (clamped to {@code [min,max]}) within {@code total}. */
	static double position(final double total, final double height, final double min, final double max) {
		final double h = Math.max(min, Math.min(max, height));
		// For example, total 600 and height 150 give 1 - 150/600 = 0.75. The outer clamp keeps the
		// ratio in [0, 1] when the height exceeds the total. The caller must pass a positive
		// total.
		return Math.max(0, Math.min(1, 1 - h / total));
	}

	public static void bind(final SplitPane split, final Region lower, final double initial, final double min,
			final double max, final DoubleConsumer onChanged) {
		lower.setMinHeight(min);
		lower.setMaxHeight(max);
		lower.setPrefHeight(Math.max(min, Math.min(max, initial)));
		// the leading side collects all height; the lower panel keeps min-clamped height
		SplitPane.setResizableWithParent(lower, Boolean.FALSE);
		// place the divider only once the pane has a real size
		final boolean[] placed = {false};
		final javafx.beans.value.ChangeListener<Number> place = (o, was, total) -> {
			if (!placed[0] && total.doubleValue() > 0) {
				placed[0] = true;
				split.setDividerPositions(position(total.doubleValue(), initial, min, max));
			}
		};
		split.heightProperty().addListener(place);
		// Run once at bind time, so a pane that is already sized gets placed without waiting for a
		// height change.
		place.changed(null, 0, split.getHeight());
		// persist the settled lower-panel height
		final PauseTransition settle = new PauseTransition(Duration.millis(350));
		// This reports the live height, not the clamped initial value. The min/max set on the
		// lower panel bound it.
		settle.setOnFinished(e -> onChanged.accept(lower.getHeight()));
		lower.heightProperty().addListener((o, was, h) -> {
			// Resizes before the divider is placed never start the timer.
			if (placed[0]) {
				settle.playFromStart();
			}
		});
	}
}
