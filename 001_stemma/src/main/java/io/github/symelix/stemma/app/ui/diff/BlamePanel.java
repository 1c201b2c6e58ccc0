package io.github.symelix.stemma.app.ui.diff;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.BlameLine;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * The custom blame: each attributed line as a fixed-height row — a 4px heat bar
 * (cold border to warm accent by commit age), the short sha, the author
 * (ellipsized), the date, the line number, and the line text. The gutter is
 * clickable (selects that commit); a row carries the `before` context-menu. 20px
 * rows; one row holds a single text line. The gutter of every line wears a tooltip
 * with the short sha, the summary, the author and the date.
 */
public final class BlamePanel extends ListView<Integer> {

	/**
	 * Used both as the list's fixed cell size and as the row height, so the two always agree.
	 */
	static final double ROW = 20;

	/**
	 * lines, first and heat share indices; the list items are indices into them.
	 */
	private final List<BlameLine> lines;
	/** first line of its commit run, hence annotate (sha · author · date). */
	private final boolean[] first;
	/** 0 = oldest attributed commit, 1 = newest. */
	private final double[] heat;
	private final Function<BlameLine, String> authorName;
	private final Color cold, warm;
	private final Consumer<String> onCommit;
	private final Consumer<BlameLine> onBefore;
	private final int numberChars;

	public BlamePanel(List<BlameLine> lines, Function<BlameLine, String> authorName, Theme theme,
			Consumer<String> onCommit, Consumer<BlameLine> onBefore) {
		this.lines = lines;
		this.authorName = authorName;
		this.onCommit = onCommit;
		this.onBefore = onBefore;
		this.first = firsts(lines);
		this.heat = heat(lines);
		this.cold = theme.color("border-strong");
		this.warm = theme.color("acc");
		// Digits in the line count, at least 1 so an empty list still reserves one digit; 1234
		// lines give 4.
		this.numberChars = String.valueOf(Math.max(1, lines.size())).length();

		setId("blame-lines");
		setFixedCellSize(ROW);
		getStyleClass().add("blame-list");
		setStyle("-fx-background-color:-st-main;");
		List<Integer> index = new ArrayList<>(lines.size());
		for (int i = 0; i < lines.size(); i++) {
			index.add(i);
		}
		getItems().setAll(index);
		setCellFactory(lv -> new Row());
		setFocusTraversable(true);
	}

	/** The rows where a new attributed commit begins and hence the annotation appears. */
	static boolean[] firsts(List<BlameLine> lines) {
		boolean[] first = new boolean[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			BlameLine line = lines.get(i);
			// A new run starts at the first line, and wherever the commit or the original path
			// changes, so one commit that touched two paths annotates twice.
			first[i] = i == 0 || !lines.get(i - 1).commitId().equals(line.commitId())
					|| !lines.get(i - 1).originalPath().equals(line.originalPath());
		}
		return first;
	}

	/** Normalized age (0 = oldest commit, 1 = newest) per line. */
	static double[] heat(List<BlameLine> lines) {
		double[] heat = new double[lines.size()];
		if (lines.isEmpty()) {
			return heat;
		}
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (BlameLine l : lines) {
			long t = l.time().getEpochSecond();
			min = Math.min(min, t);
			max = Math.max(max, t);
		}
		for (int i = 0; i < heat.length; i++) {
			// When every line has the same time the span is zero, so all lines get 1 (fully warm)
			// instead of dividing by zero. Times 100, 150 and 200 map to 0, 0.5 and 1.
			heat[i] = max == min ? 1 : (double) (lines.get(i).time().getEpochSecond() - min) / (max - min);
		}
		return heat;
	}

	/** The local date of one instant in one zone. */
	static String date(Instant time, ZoneId zone) {
		// LocalDate.toString gives ISO form, such as 2024-03-09.
		return LocalDate.ofInstant(time, zone).toString();
	}

	/** Whether the row starts a new attributed run and therefore shows its authorship. */
	boolean startsBlock(int index) {
		// The index must lie between 0 and lineCount() - 1.
		return first[index];
	}

	public int lineCount() {
		return lines.size();
	}

	/**
	 * Formats as #RRGGBB, rounding each channel to 0–255 and dropping alpha; a red of 1.0 becomes
	 * FF.
	 */
	private static String web(Color c) {
		return String.format("#%02X%02X%02X",
				(int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
				(int) Math.round(c.getBlue() * 255));
	}

	private final class Row extends ListCell<Integer> {
		private final Region bar = new Region();
		private final Label sha = Ui.mono("", 11.5, 500, "acc");
		private final Label author = Ui.ellipsis(Ui.label("", 11.5, 400, "muted"));
		private final Label date = Ui.mono("", 10.5, 400, "faint");
		private final HBox gutter = new HBox(8, sha, author, date);
		private final Label number = Ui.mono("", 11.5, 400, "faint");
		private final Label text = Ui.mono("", 12, 400, "text");
		private final HBox row = new HBox(0, bar, gutter, number, text);
		private final Tooltip tip = new Tooltip();

		Row() {
			bar.setMinWidth(4);
			bar.setPrefWidth(4);
			bar.setMaxWidth(4);
			sha.setMinWidth(54);
			sha.setPrefWidth(54);
			author.setMinWidth(0);
			author.setPrefWidth(120);
			author.setMaxWidth(120);
			date.setMinWidth(70);
			date.setPrefWidth(70);
			gutter.setAlignment(Pos.CENTER_LEFT);
			gutter.setPadding(new Insets(0, 10, 0, 10));
			// A fixed gutter width keeps the number and text columns aligned across rows whether
			// or not a row is annotated.
			gutter.setMinWidth(274);
			gutter.setPrefWidth(274);
			gutter.setMaxWidth(274);
			gutter.setCursor(Cursor.HAND);
			Tooltip.install(gutter, tip);
			// About 7.4px per digit plus 12px for the right padding; 4 digits give 41.6px.
			number.setMinWidth(numberChars * 7.4 + 12);
			number.setPrefWidth(numberChars * 7.4 + 12);
			number.setAlignment(Pos.CENTER_RIGHT);
			number.setPadding(new Insets(0, 10, 0, 0));
			text.setPadding(new Insets(0, 12, 0, 6));
			row.setAlignment(Pos.CENTER_LEFT);
			row.setMinHeight(ROW);
			row.setPrefHeight(ROW);
			row.setMaxHeight(ROW);
			setPadding(Insets.EMPTY);
			setGraphic(row);
			gutter.setOnMouseClicked(e -> {
				// An empty cell has no item, so a click there does nothing.
				if (e.getButton() == MouseButton.PRIMARY && getItem() != null) {
					onCommit.accept(lines.get(getItem()).commitId());
				}
			});
			ContextMenu menu = new ContextMenu();
			MenuItem before = new MenuItem();
			before.setOnAction(e -> {
				if (getItem() != null) {
					onBefore.accept(lines.get(getItem()));
				}
			});
			menu.getItems().add(before);
			// The label is filled in just before showing, because cells are reused and the row's
			// line is only known then.
			menu.setOnShowing(e -> {
				if (getItem() != null) {
					before.setText(I18n.t("Blame the version before {0}",
							lines.get(getItem()).commitId().substring(0, 7)));
				}
			});
			setContextMenu(menu);
		}

		@Override
		protected void updateItem(Integer index, boolean empty) {
			super.updateItem(index, empty);
			if (empty || index == null) {
				setGraphic(null);
				setTooltip(null);
				return;
			}
			setGraphic(row);
			BlameLine line = lines.get(index);
			// The bar color is the cold-to-warm mix at this line's heat, so the oldest commit is
			// the border color and the newest is the accent.
			bar.setStyle("-fx-background-color:" + web(cold.interpolate(warm, heat[index])) + ";");

			boolean head = first[index];
			// Only the first row of a run shows sha, author and date; the other rows clear them so
			// a reused cell keeps no stale text. The commit id must have at least 7 characters.
			sha.setText(head ? line.commitId().substring(0, 7) : "");
			author.setText(head ? authorName.apply(line) : "");
			date.setText(head ? date(line.time(), ZoneId.systemDefault()) : "");

			number.setText(String.valueOf(line.line()));
			text.setText(line.text());
			gutter.getProperties().put("commit", line.commitId());
			tip.setText(line.commitId().substring(0, 7) + "  " + line.summary() + "\n"
					+ authorName.apply(line) + " <" + line.authorEmail() + ">\n"
					+ date(line.time(), ZoneId.systemDefault()));
		}
	}
}
