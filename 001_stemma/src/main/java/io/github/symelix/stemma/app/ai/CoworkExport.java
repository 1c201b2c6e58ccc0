package io.github.symelix.stemma.app.ai;

import io.github.symelix.stemma.app.io.PdfDocument;
import io.github.symelix.stemma.app.markdown.Markdown;
import io.github.symelix.stemma.app.markdown.MarkdownHtml;
import io.github.symelix.stemma.app.markdown.MarkdownView;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Exports the cowork console's Q/A trail: as clipboard content (plain text +
 * HTML) and as a PDF rendered with {@link MarkdownView}, snapshotted page by
 * page into JPEG images.
 *
 * <p>Page breaks are placed between blocks where possible: the laid-out tree
 * reports the break candidates (bottom edge of every block) and each slice is
 * cut at the largest candidate of the page.</p>
 */
public final class CoworkExport {

	private CoworkExport() {
	}

	static final double SCALE = 3.0;
	static final double MARGIN = 42.0;

	/** One question/answer pair as shown in the console. */
	public record Entry(String question, String answer) {
	}

	/** Clipboard content: the trail as HTML (styled by the paste target) plus plain text. */
	public static ClipboardContent clipboard(List<Entry> entries) {
		StringBuilder html = new StringBuilder();
		StringBuilder plain = new StringBuilder();
		// A single entry is exported as its answer alone. Question headings appear only for a
		// trail of two or more.
		boolean withQuestions = entries.size() > 1;
		for (Entry e : entries) {
			if (withQuestions) {
				html.append("<h3>").append(MarkdownHtml.escape(firstLine(e.question()))).append("</h3>");
			}
			html.append(MarkdownHtml.fragment(Markdown.parse(e.answer())));
			if (withQuestions) {
				plain.append("### ").append(firstLine(e.question())).append("\n\n");
			}
			plain.append(e.answer().strip()).append("\n\n");
		}
		ClipboardContent content = new ClipboardContent();
		content.putHtml("<html><body>" + html + "</body></html>");
		content.putString(plain.toString().strip() + "\n");
		return content;
	}

	private static String firstLine(String s) {
		int nl = s.indexOf('\n');
		String line = (nl < 0 ? s : s.substring(0, nl)).strip();
		// Questions are cut at 120 characters and an ellipsis is added.
		return line.length() > 120 ? line.substring(0, 120) + "…" : line;
	}

	/** PDF (A4 portrait); throws {@link IOException} if nothing can be written. */
	public static PdfDocument pdf(String repoName, List<Entry> entries) throws IOException {
		// This is the A4 width of 595.28 pt minus two 42-pt margins: 595.28 − 84 = 511.28.
		double contentWidth = 511.28;
		VBox root = printable(repoName, entries);

		// Lay out at the content width with the document's light scheme.
		Scene scene = new Scene(root, contentWidth, 100);
		Theme.apply(scene, Theme.LIGHT);
		root.setStyle("-fx-background-color:white;");
		// CSS must be applied before prefHeight, and layout must run before the break positions
		// are read, or sizes and bounds are stale.
		root.applyCss();
		double total = root.prefHeight(contentWidth);
		root.resize(contentWidth, total);
		root.layout();

		// Legal break positions: the bottom edge of every block.
		List<Double> breaks = new ArrayList<>();
		// The root fills the scene from 0,0, so scene coordinates equal the snapshot coordinates
		// used for slicing.
		breakCandidates(root, breaks);

		// Page slice height in layout points.
		double slice = 757.89;

		PdfDocument document = new PdfDocument("Stemma Cowork – " + repoName, "Stemma", MARGIN);
		double start = 0;
		// The 0.5-point tolerance keeps rounding from producing a near-empty last page.
		while (start < total - 0.5) {
			double limit = start + slice;
			double end;
			if (limit >= total) {
				end = total;
			} else {
				// Largest block boundary within the page and more than 60 points below its top;
				// without one the page is cut hard.
				double best = -1;
				for (double b : breaks) {
					// A break closer than 60 points to the page top is ignored, so no page holds
					// only a sliver.
					if (b > start + 60 && b <= limit) {
						best = Math.max(best, b);
					}
				}
				end = best > start ? best : limit;
			}
			document.addPage(page(root, contentWidth, start, end));
			start = end;
		}
		return document;
	}

	/** The document content: a title header followed by one block per question and answer. */
	static VBox printable(String repoName, List<Entry> entries) {
		VBox root = new VBox(14);
		Label title = Ui.label(repoName, 20, 700, "text");
		Label sub = Ui.label("Cowork · " + LocalDate.now(), 12, 400, "muted");
		VBox header = new VBox(2, title, sub);
		header.setPadding(new Insets(0, 0, 6, 0));
		header.setStyle("-fx-border-color:transparent transparent #d0d0d0 transparent;");
		root.getChildren().add(header);
		for (Entry e : entries) {
			Label question = Ui.label(e.question().strip(), 13, 500, "text");
			question.setWrapText(true);
			VBox ask = new VBox(question);
			ask.setPadding(new Insets(8, 10, 8, 10));
			ask.setStyle("-fx-background-color:#f1ece3;-fx-background-radius:6;");
			// Links do nothing in a printed page.
			VBox answer = MarkdownView.render(Markdown.parse(e.answer()), href -> {});
			answer.setPadding(new Insets(2, 0, 2, 0));
			VBox block = new VBox(8, ask, answer);
			root.getChildren().add(block);
		}
		root.setPadding(Insets.EMPTY);
		return root;
	}

	/** Bottom edges (scene coordinates) of the children of {@code node} and of every nested VBox. */
	private static void breakCandidates(Node node, List<Double> out) {
		// Recursion descends only into VBoxes. Children of other containers add only their own
		// bottom edge.
		if (!(node instanceof VBox box)) {
			return;
		}
		for (Node child : box.getChildren()) {
			Bounds b = child.localToScene(child.getBoundsInLocal());
			out.add(b.getMaxY());
			breakCandidates(child, out);
		}
	}

	private static PdfDocument.Page page(Node root, double contentWidth, double top, double bottom) throws IOException {
		SnapshotParameters params = new SnapshotParameters();
		params.setTransform(new Scale(SCALE, SCALE));
		// The viewport is in scaled pixels, so the top and the size are multiplied by SCALE as
		// well. A page is about 1534 pixels wide.
		params.setViewport(new Rectangle2D(0, top * SCALE, contentWidth * SCALE, (bottom - top) * SCALE));
		params.setFill(Color.WHITE);
		WritableImage image = root.snapshot(params, null);

		int w = (int) image.getWidth();
		int h = (int) image.getHeight();
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		PixelReader reader = image.getPixelReader();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Alpha is dropped because a TYPE_INT_RGB image, and JPEG, carry none. The white
				// snapshot fill has already been composited in.
				rgb.setRGB(x, y, reader.getArgb(x, y) & 0xffffff);
			}
		}
		// Both the pixel size and the point size are passed, so the 3× image is placed back at its
		// layout size.
		return new PdfDocument.Page(jpeg(rgb), w, h, contentWidth, bottom - top);
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.92f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			// The writer is disposed even when writing fails.
			writer.dispose();
		}
		return bytes.toByteArray();
	}
}
