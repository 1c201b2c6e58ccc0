package io.github.symelix.stemma.app.ui.widget;

import java.util.function.DoubleConsumer;

import javafx.animation.PauseTransition;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Keeps a {@link SplitPane} side region at a pixel width (clamped to
 * {@code [min, max]}) across stage-width changes, and after the side's width
 * stays unchanged for 350 ms, reports its current pixel width.
 */
public final class SplitWidth {
	private SplitWidth() {
	}

	public static void bind(final SplitPane split, final Region side, final double initial, final double min,
			final double max, final DoubleConsumer onChanged) {
		// min/max constrain manual divider drags; resizableWithParent=false leaves surplus
		// width to the adjacent region.
		side.setMinWidth(min);
		side.setMaxWidth(max);
		side.setPrefWidth(Math.max(min, Math.min(max, initial)));
		SplitPane.setResizableWithParent(side, Boolean.FALSE);
		// apply the initial pixel width but ONLY once the pane has a real size; a freshly-added
		// child has split.width == 0, which cannot be turned into a divider ratio.
		final boolean[] placed = {false};
		final javafx.beans.value.ChangeListener<Number> place = (o, was, width) -> {
			if (!placed[0] && width.doubleValue() > 0) {
				placed[0] = true;
				// The pixel width becomes a ratio of the whole pane, for example 240 / 960 = 0.25.
				// The side panel is therefore expected as the leading item.
				split.setDividerPositions(Math.max(min, Math.min(max, initial)) / width.doubleValue());
			}
		};
		split.widthProperty().addListener(place);
		// Run once at bind time, so a pane that already has a width is placed immediately.
		place.changed(null, 0, split.getWidth());
		// persist the side width once it has settled
		final PauseTransition settle = new PauseTransition(Duration.millis(350));
		settle.setOnFinished(e -> onChanged.accept(side.getWidth()));
		// Width changes before placement are ignored. After that, each change restarts the 350 ms
		// timer.
		side.widthProperty().addListener((o, was, width) -> {
			if (placed[0]) {
				settle.playFromStart();
			}
		});
	}
}
