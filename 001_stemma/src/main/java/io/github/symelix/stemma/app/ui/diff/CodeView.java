/*
 * Renders one source file as a virtualized list whose items are line indices; each cell looks up
 * its line text and spans by index and rebuilds a row of a right-aligned 1-based number and a
 * TextFlow of colored Text pieces. All rows share the line list, span list, color map, font and
 * number width fixed at construction. Selection allows multiple rows, and copying goes through the
 * context menu or Ctrl/Cmd+C.
 */
package io.github.symelix.stemma.app.ui.diff;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.syntax.Kind;
import io.github.symelix.stemma.app.syntax.Span;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * The single-file source view: every line gets a virtualized row of *line number
 * \| a TextFlow of colored segments* (text outside spans = the text color). Each row
 * paints independently — flat colors from the `syn-*` tokens. Scrolling via
 * `ListView`. Selectable (rows highlight), context menu *Copy/Select all* (the copy
 * contains the selected lines, or the whole file without a selection).
 */
public final class CodeView extends ListView<Integer> {

	/**
	 * The row HBox is pinned to this same height, so every line occupies exactly 19px regardless
	 * of its content.
	 */
	static final double ROW = 19;

	/** Font size of the code text inside the fixed 19px row. */
	private static final double FONT_SIZE = 12;

	private final List<String> lines;
	private final List<List<Span>> spans;
	/**
	 * Only the nine kinds put below get a color; colorOf maps every other kind to the plain text
	 * color.
	 */
	private final Map<Kind, Color> colors = new EnumMap<>(Kind.class);
	private final Color plain;
	private final Font font;
	private final int numberChars;

	public CodeView(List<String> lines, List<List<Span>> spans, Theme theme) {
		this.lines = lines;
		// A null span list is treated as empty, so every line renders entirely in the plain color.
		this.spans = spans == null ? List.of() : spans;
		this.plain = theme.color("text");
		colors.put(Kind.KEYWORD, theme.color("syn-keyword"));
		colors.put(Kind.TYPE, theme.color("syn-type"));
		colors.put(Kind.STRING, theme.color("syn-string"));
		colors.put(Kind.COMMENT, theme.color("syn-comment"));
		colors.put(Kind.NUMBER, theme.color("syn-number"));
		colors.put(Kind.META, theme.color("syn-meta"));
		colors.put(Kind.TAG, theme.color("syn-tag"));
		colors.put(Kind.ATTRIBUTE, theme.color("syn-attribute"));
		colors.put(Kind.KEY, theme.color("syn-key"));

		Ui.loadFonts();
		// loadFonts runs first so a bundled Geist Mono can appear among the families; otherwise
		// the logical Monospaced font is used.
		this.font = Font.getFamilies().contains("Geist Mono")
				? Font.font("Geist Mono", FONT_SIZE) : Font.font("Monospaced", FONT_SIZE);
		// Digits of the largest line number, e.g. 1234 lines gives 4 and a number column 4 * 7.4 +
		// 22 = 51.6px wide; Math.max keeps an empty file at one digit.
		this.numberChars = String.valueOf(Math.max(1, lines.size())).length();

		setId("code-lines");
		getStyleClass().add("code-list");
		setStyle("-fx-background-color:-st-main;");
		setFixedCellSize(ROW);

		ArrayList<Integer> index = new ArrayList<>(lines.size());
		for (int i = 0; i < lines.size(); i++) {
			index.add(i);
		}
		getItems().setAll(index);
		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		setCellFactory(lv -> new Row());

		MenuItem copy = new MenuItem(I18n.t("Copy"));
		copy.setOnAction(e -> copy());
		MenuItem all = new MenuItem(I18n.t("Select all"));
		all.setOnAction(e -> getSelectionModel().selectAll());
		setContextMenu(new ContextMenu(copy, all));
		setOnKeyPressed(e -> {
			// Either modifier triggers the copy, so Ctrl+C works even where the shortcut key is
			// Cmd.
			if ((e.isShortcutDown() || e.isControlDown()) && e.getCode() == KeyCode.C) {
				copy();
				e.consume();
			}
		});
	}

	public int lineCount() {
		return lines.size();
	}

	public String line(int index) {
		return lines.get(index);
	}

	public List<Span> spansOf(int index) {
		// The span list may be shorter than the line list; lines past its end render without
		// highlighting.
		return index < spans.size() ? spans.get(index) : List.of();
	}

	/** The text to be copied: the selected lines (otherwise the whole file), each with a trailing newline. */
	String textToCopy() {
		List<Integer> chosen = getSelectionModel().getSelectedItems();
		StringBuilder sb = new StringBuilder();
		if (chosen.isEmpty()) {
			for (String l : lines) {
				sb.append(l).append('\n');
			}
		} else {
			for (int i : chosen.stream().sorted().toList()) {
				sb.append(lines.get(i)).append('\n');
			}
		}
		return sb.toString();
	}

	private void copy() {
		ClipboardContent content = new ClipboardContent();
		content.putString(textToCopy());
		Clipboard.getSystemClipboard().setContent(content);
	}

	/** Color for a token kind; kinds without a color of their own get the text color. */
	Color colorOf(Kind kind) {
		return colors.getOrDefault(kind, plain);
	}

	/** Row = number \| colored segments; background highlighted while selected, otherwise transparent. */
	private final class Row extends ListCell<Integer> {
		private final Label number = Ui.mono("", 11.5, 400, "faint");
		private final TextFlow flow = new TextFlow();
		private final HBox row = new HBox(0, number, flow);

		Row() {
			number.setMinWidth(numberChars * 7.4 + 22);
			number.setPrefWidth(numberChars * 7.4 + 22);
			number.setAlignment(Pos.CENTER_RIGHT);
			number.setPadding(new Insets(0, 12, 0, 0));
			flow.setTabSize(4);
			flow.setPadding(new Insets(0, 16, 0, 4));
			row.setAlignment(Pos.CENTER_LEFT);
			row.setMinHeight(ROW);
			row.setPrefHeight(ROW);
			row.setMaxHeight(ROW);
			setPadding(Insets.EMPTY);
			// The background is recomputed whenever selection changes; the initial paint makes a
			// fresh cell transparent.
			selectedProperty().addListener((o, was, is) -> paint());
			paint();
		}

		private void paint() {
			setStyle("-fx-background-color:" + (isSelected() ? "-st-line-sel" : "transparent") + ";");
		}

		@Override
		protected void updateItem(Integer index, boolean empty) {
			super.updateItem(index, empty);
			// A reused cell that becomes empty drops its graphic so no stale line stays visible.
			if (empty || index == null) {
				setGraphic(null);
				return;
			}
			setGraphic(row);
			number.setText(String.valueOf(index + 1));
			String text = lines.get(index);
			flow.getChildren().clear();
			// at marks the end of the last emitted piece, so each gap before a span and the tail
			// after the last span are plain. For "int x = 5;" with a keyword span 0-3 and a number
			// span 8-9 this yields "int", " x = ", "5", ";". Spans are expected sorted by start
			// and within the line's length, since substring throws otherwise.
			int at = 0;
			for (Span span : spansOf(index)) {
				piece(text, at, span.start(), plain);
				piece(text, span.start(), span.end(), colorOf(span.kind()));
				at = span.end();
			}
			piece(text, at, text.length(), plain);
		}

		private void piece(String text, int from, int to, Color color) {
			// Empty ranges, such as adjacent spans or a span at the line start, add no Text node.
			if (to <= from) {
				return;
			}
			Text t = new Text(text.substring(from, to));
			t.setFont(font);
			t.setFill(color);
			flow.getChildren().add(t);
		}
	}
}
