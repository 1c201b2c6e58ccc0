package io.github.symelix.stemma.app.ui.widget;

import java.util.function.DoubleConsumer;

import javafx.animation.PauseTransition;
import javafx.scene.control.SplitPane;
import javafx.util.Duration;

/**
 * Places a {@link SplitPane} divider at a fraction of the pane (clamped to {@code [min, max]}) and,
 * once the divider has rested for 350 ms after a move, reports the clamped fraction.
 */
public final class SplitFraction {
	private SplitFraction() {
	}

	/** Clamp a stored fraction into the allowed band, mirroring what {@link #bind} writes/applies. */
	static double clamp(final double fraction, final double min, final double max) {
		return Math.max(min, Math.min(max, fraction));
	}

	public static void bind(final SplitPane split, final double initial, final double min, final double max,
			final DoubleConsumer onChanged) {
		split.setDividerPositions(clamp(initial, min, max));
		// snapshot the settled fraction once the divider rests
		final PauseTransition settle = new PauseTransition(Duration.millis(350));
		// a freshly-added SplitPane has no size yet; keep the persist listener off until the pane
		// is first laid out at a real size, so divider moves before that are not reported.
		final boolean[] armed = {false};
		// Arming is one-way: once either dimension is seen above zero, moves are reported from
		// then on.
		final javafx.beans.value.ChangeListener<Number> arm = (o, was, size) -> {
			if (size.doubleValue() > 0) {
				armed[0] = true;
			}
		};
		split.widthProperty().addListener(arm);
		split.heightProperty().addListener(arm);
		// Only the first divider is tracked. A pane with fewer than two items has no divider, and
		// get(0) throws.
		split.getDividers().get(0).positionProperty().addListener((o, was, now) -> {
			if (!armed[0]) {
				return;
			}
			// Each move replaces the finish handler and restarts the timer, so only the last
			// position before a 350 ms pause is reported, clamped.
			settle.setOnFinished(e -> onChanged.accept(clamp(now.doubleValue(), min, max)));
			settle.playFromStart();
		});
	}
}
