package io.github.symelix.stemma.app.ui.diff;

import io.github.symelix.stemma.app.io.ImageFiles;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.io.ByteArrayInputStream;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;

/**
 * The image view of {@code ImageDiff}: before and after next to each other;
 * an added or removed file shows the only present side on its own. The transparent
 * areas sit on a theme-independent checkerboard. Each side wears a pixel-size header.
 */
final class ImageDiffView {

	/** The ids of the two sides. */
	static final String BEFORE = "image-before";
	static final String AFTER = "image-after";

	private ImageDiffView() {
	}

	static Node of(ImageFiles.Versions versions) {
		HBox row = new HBox(16);
		row.setPadding(new Insets(16));
		row.setAlignment(Pos.TOP_LEFT);

		// With no versions, or both sides absent, one message replaces the images.
		if (versions == null || (versions.before() == null && versions.after() == null)) {
			row.getChildren().add(Ui.label("The file cannot be shown as an image.", 12.5, 400, "dim"));
		} else {
			if (versions.before() != null) {
				row.getChildren().add(side("Before", BEFORE, versions.before()));
			}
			if (versions.after() != null) {
				row.getChildren().add(side("After", AFTER, versions.after()));
			}
		}

		ScrollPane scroll = new ScrollPane(row);
		scroll.setFitToWidth(true);
		scroll.setStyle("-fx-background-color:-st-main;");
		scroll.setId("image-diff");
		return scroll;
	}

	/** One side: pixel-size header and the image — or an honest line of text instead of one. */
	private static VBox side(String title, String id, ImageFiles.Version version) {
		Image image = version.bytes() == null ? null : new Image(new ByteArrayInputStream(version.bytes()));
		// An image counts as shown only if it loaded without error and has a positive width.
		boolean ok = image != null && !image.isError() && image.getWidth() > 0;

		Label caption = Ui.label(title, 11.5, 600, "text-2");
		String info = ok
				? (int) image.getWidth() + " × " + (int) image.getHeight() + " px · "
						+ ImageFiles.size(version.size())
				: ImageFiles.size(version.size());
		HBox head = new HBox(10, caption, Ui.mono(info, 11, 400, "dim"));
		head.setAlignment(Pos.BASELINE_LEFT);

		VBox box = new VBox(8, head);
		box.setId(id);
		// Zero preferred width with ALWAYS growth lets the two sides split the row evenly instead
		// of by image size.
		box.setMinWidth(0);
		box.setPrefWidth(0);
		HBox.setHgrow(box, Priority.ALWAYS);

		if (!ok) {
			// Missing bytes mean the image was too large to load; bytes that fail to decode get
			// the other message.
			box.getChildren().add(Ui.label(version.bytes() == null
					? "The image is too large to show." : "The file cannot be shown as an image.",
					12.5, 400, "dim"));
			return box;
		}

		ImageView view = new ImageView(image);
		view.setPreserveRatio(true);
		view.setSmooth(true);
		// Never scale up beyond the intrinsic pixel size — a 48px icon stays 48px.
		view.fitWidthProperty().bind(Bindings
				.max(1, Bindings.min(image.getWidth(), box.widthProperty().subtract(2))));

		// The 1px padding on each side matches the 2px taken off the available width for the fit
		// width, which never drops below 1.
		StackPane frame = new StackPane(view);
		frame.setAlignment(Pos.TOP_LEFT);
		frame.setPadding(new Insets(1));
		frame.setBackground(new Background(new BackgroundFill(checkerboard(), CornerRadii.EMPTY, Insets.EMPTY)));
		// Negative infinity means the preferred size, so the frame hugs the image and the
		// checkerboard shows only behind it.
		frame.setMaxWidth(Double.NEGATIVE_INFINITY);
		frame.setStyle("-fx-border-color:-st-line;-fx-border-width:1;");
		box.getChildren().add(frame);
		return box;
	}

	/** An 8px checkerboard tile in neutral grey. */
	private static ImagePattern checkerboard() {
		final int square = 8;
		WritableImage tile = new WritableImage(square * 2, square * 2);
		PixelWriter w = tile.getPixelWriter();
		// Translucent grey shows on both light and dark backgrounds.
		Color a = Color.rgb(128, 128, 128, 0.18);
		Color b = Color.rgb(128, 128, 128, 0.32);
		for (int y = 0; y < square * 2; y++) {
			for (int x = 0; x < square * 2; x++) {
				// The parity of the 8px cell picks the shade; pixel (9, 0) lies in cell (1, 0) and
				// gets b.
				w.setColor(x, y, ((x / square + y / square) % 2 == 0) ? a : b);
			}
		}
		// With proportional false the 16px tile repeats in pixels rather than stretching to the
		// frame.
		return new ImagePattern(tile, 0, 0, square * 2, square * 2, false);
	}
}
