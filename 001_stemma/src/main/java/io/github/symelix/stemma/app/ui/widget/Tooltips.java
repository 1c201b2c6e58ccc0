package io.github.symelix.stemma.app.ui.widget;

import io.github.symelix.stemma.app.i18n.I18n;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/** Tooltip helpers. */
public final class Tooltips {
	private Tooltips() {
	}

	/** Installs a tooltip with {@code text} on a node. */
	public static void install(final Node n, final String text) {
		// The text goes through I18n.t, so callers pass the untranslated text.
		Tooltip.install(n, new Tooltip(I18n.t(text)));
	}
}
