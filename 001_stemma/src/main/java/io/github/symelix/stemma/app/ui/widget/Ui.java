package io.github.symelix.stemma.app.ui.widget;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Icons;

import java.io.InputStream;
import java.util.Locale;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

/** Font + small control helpers shared by UI widgets. */
public final class Ui {
	private Ui() {
	}

	/**
	 * Read and written only inside the synchronized loadFonts.
	 */
	private static boolean fontsLoaded;

	/** Loads the Geist + Geist Mono typefaces once. */
	public static synchronized void loadFonts() {
		if (fontsLoaded) {
			return;
		}
		// Set before loading, so fonts that fail or are missing are never retried.
		fontsLoaded = true;
		for (final String f : new String[]{"Geist-Regular", "Geist-Medium", "Geist-SemiBold", "GeistMono-Regular",
				"GeistMono-Medium", "GeistMono-SemiBold"}) {
			final InputStream in = Ui.class.getResourceAsStream("/io/github/symelix/stemma/app/fonts/" + f + ".ttf");
			// A missing font file is skipped silently. The family string falls back to a system
			// face.
			if (in != null) {
				// Size 12 is only the load size. Each style string sets its own size.
				Font.loadFont(in, 12);
			}
		}
	}

	private static String family(final boolean mono, final int weight) {
		final String base = mono ? "Geist Mono" : "Geist";
		// Weight 600 and up picks SemiBold, 500 to 599 picks Medium, and anything lower picks the
		// base face. For example, weight 650 with mono gives 'Geist Mono SemiBold','Monospaced'.
		final String suffix = weight >= 600 ? " SemiBold" : weight >= 500 ? " Medium" : "";
		// quoted bundled family, followed by a system face as fallback
		return "'" + base + suffix + "','" + (mono ? "Monospaced" : "System") + "'";
	}

	/** A font-style string. */
	private static String fontStyle(final double size, final int weight, final boolean mono, final String token) {
		// Locale.ROOT keeps a dot as the decimal separator in the size. The token names a -st-
		// looked-up colour.
		return String.format(Locale.ROOT, "-fx-font-family:%s;-fx-font-size:%spx;-fx-text-fill:-st-%s;",
				family(mono, weight), trim(size), token);
	}

	private static String trim(final double d) {
		// Whole sizes print without a fraction: 13.0 becomes "13" and 12.5 stays "12.5".
		return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
	}

	/** Creates a styled label. */
	public static Label label(final String text, final double size, final int weight, final String token) {
		final Label l = new Label(I18n.t(text));
		l.setStyle(fontStyle(size, weight, false, token));
		return l;
	}

	/** Creates a monospace styled label. */
	public static Label mono(final String text, final double size, final int weight, final String token) {
		// Unlike label, the text is shown as given and does not go through I18n.t.
		final Label l = new Label(text);
		l.setStyle(fontStyle(size, weight, true, token));
		return l;
	}

	/** Builds a font style string (e.g. for TextInputControl prompt text). */
	public static String font(final double size, final int weight, final boolean mono, final String token) {
		return fontStyle(size, weight, mono, token);
	}

	/**
	 * Lets a label shrink/ellipsize inside a constrained row instead of being held at its
	 * intrinsic text width.
	 */
	public static Label ellipsis(final Label l) {
		// A zero min width lets the row shrink the label below its text width. An unbounded max
		// width lets it grow.
		l.setMinWidth(0);
		l.setMaxWidth(Double.MAX_VALUE);
		l.setTextOverrun(OverrunStyle.ELLIPSIS);
		return l;
	}

	/** Creates a horizontal spacer. */
	public static Region spacer() {
		final Region r = new Region();
		HBox.setHgrow(r, Priority.ALWAYS);
		return r;
	}

	/** Builds a fixed-size region. */
	public static Region fixed(final double w, final double h) {
		final Region r = new Region();
		// Min, pref and max are all set, so layout can neither stretch nor squeeze the region.
		r.setMinSize(w, h);
		r.setPrefSize(w, h);
		r.setMaxSize(w, h);
		return r;
	}

	/** Builds a vertical rule. */
	public static Region vline(final double h, final double hMargin) {
		final Region r = fixed(1, h);
		r.getStyleClass().add("vline");
		HBox.setMargin(r, new Insets(0, hMargin, 0, hMargin));
		return r;
	}

	/** Creates a horizontal container with the given gap and alignment. */
	public static HBox hbox(final double gap, final Pos pos, final Node... children) {
		final HBox b = new HBox(gap, children);
		b.setAlignment(pos);
		return b;
	}

	/** Creates a styled button. */
	public static Button button(final String text, final String variant, final Runnable action) {
		final Button b = new Button(I18n.t(text));
		b.getStyleClass().addAll("st-btn", "st-btn-" + variant);
		// Tab navigation skips these buttons.
		b.setFocusTraversable(false);
		b.setOnAction(e -> action.run());
		return b;
	}

	/**
	 * An indeterminate busy indicator sized to {@code size}, styled via {@code .st-spinner},
	 * and transparent to mouse events.
	 */
	public static ProgressIndicator spinner(final double size) {
		final ProgressIndicator p = new ProgressIndicator();
		p.getStyleClass().add("st-spinner");
		p.setPrefSize(size, size);
		p.setMinSize(size, size);
		p.setMaxSize(size, size);
		p.setMouseTransparent(true);
		return p;
	}

	/** Creates a styled button with an icon. */
	public static Button button(final String text, final String variant, final String iconPath,
			final Runnable action) {
		final Button b = button(text, variant, action);
		// Primary and danger buttons get the on-acc icon colour. Every other variant uses
		// text-btn.
		b.setGraphic(Icons.icon(iconPath, 14, 2.2, variant.equals("primary") || variant.equals("danger") ? "on-acc" : "text-btn"));
		b.setGraphicTextGap(6);
		return b;
	}

	/** Creates a square icon button. */
	public static Button iconButton(final String path, final double iconSize, final String variant,
			final String tooltip, final Runnable action) {
		final Button b = new Button();
		b.getStyleClass().addAll("st-icon-btn", "st-icon-btn-" + variant);
		b.setGraphic(Icons.icon(path, iconSize, 2.2, variant.equals("primary") ? "on-acc" : "text-btn"));
		b.setFocusTraversable(false);
		b.setOnAction(e -> action.run());
		if (tooltip != null) {
			// The tooltip text is shown as given and does not go through I18n.t.
			b.setTooltip(new Tooltip(tooltip));
		}
		return b;
	}

	/** Creates a styled text input. */
	public static TextField input(final String prompt, final String value) {
		final TextField t = new TextField(value);
		t.setPromptText(I18n.t(prompt));
		t.getStyleClass().add("st-input");
		return t;
	}

	/** Places {@code field} inside a search wrapper showing a lens icon. */
	public static StackPane searchField(final TextField field, final double width) {
		// the lens sits over the left edge of the input; a positive width fixes the wrapper's width
		field.getStyleClass().add("st-search");
		final StackPane sp = new StackPane(field);
		final Pane icon = Icons.icon("M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14M21 21l-5-5", 14, 2.2, "dim");
		StackPane.setAlignment(icon, Pos.CENTER_LEFT);
		StackPane.setMargin(icon, new Insets(0, 0, 0, 10));
		// The icon is added after the field, so it draws on top of the input.
		sp.getChildren().add(icon);
		if (width > 0) {
			// For example, width 200 gives min 120 with pref and max 200. Width 80 gives 80 for
			// all three.
			sp.setMinWidth(Math.min(width, 120));
			sp.setPrefWidth(width);
			sp.setMaxWidth(width);
		}
		return sp;
	}

	/** Draws a small colored dot. */
	public static Region dot(final double d, final String token) {
		final Region r = fixed(d, d);
		// A radius equal to the diameter rounds the square region into a circle.
		r.setStyle("-fx-background-color:-st-" + token + ";-fx-background-radius:" + d + ";");
		return r;
	}
}
