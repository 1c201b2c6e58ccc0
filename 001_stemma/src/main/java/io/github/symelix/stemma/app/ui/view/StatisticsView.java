/*
 * Builds a JavaFX dashboard page from a list of commit stats and the optional working-tree
 * metrics. The constructor stores its inputs and builds a toolbar with three exclusive period
 * toggles and two CSV export buttons. It then calls show(null), which computes a RepoStats for the
 * chosen lower bound, keeps it in current and since, and rebuilds the content box from scratch.
 * setCode stores new working-tree metrics and calls show again with the same bound, so the code
 * panel fills in without changing the period. Export always writes the CSV of the RepoStats in
 * current, which belongs to the period last shown. The status label is shared: it first holds the
 * truncation notice, and export results overwrite it.
 */
package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.avatar.Avatars;
import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.git.CodeMetrics;
import io.github.symelix.stemma.app.git.RepoStats;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Author;
import io.github.symelix.stemma.app.theme.FileIcons;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.CommitStat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Statistics" page: a dashboard of what the log of the repository says about itself — how much code there is, who
 * wrote it, how the work is spread across time and which files, folders and file pairs change most often.
 *
 * <p>All numbers are derived in {@linkplain RepoStats} from the commit stats; a timeframe button narrows that data.
 * In addition to showing the dashboard there is a CSV export of the committer table and of the file table.
 */
public final class StatisticsView extends VBox {

    /**
     * Used only for trace messages on entry to and exit from export.
     */
    private static final Logger LOG = LoggerFactory.getLogger(StatisticsView.class);

    /**
     * The full commit list, kept unfiltered; every show passes it again to RepoStats together with
     * the period bound.
     */
    private final List<CommitStat> stats;
    private final UserBook users;
    private final Window owner;
    /**
     * The only part of the page that show clears and refills; the toolbar and the status label
     * above and below it stay in place.
     */
    private final VBox content = new VBox(16);
    /**
     * Starts empty, or holds the truncation notice; export later replaces the text with the
     * written path or the error message.
     */
    private final Label status = Ui.label("", 12, 400, "dim");
    /**
     * Set by every show, and the constructor already calls show, so exports read the statistics of
     * the period currently on screen.
     */
    private RepoStats current;
    private final String repoName;

    /** The theme whose colors paint the activity calendar. */
    private final Theme theme;

    /** Avatar loading for the committer tables. */
    private final Avatars avatars;

    /** Coordinates of the open repository for the remote avatar request. */
    private final Avatars.Repo githubRepo;

    /** The current period lower bound; set by every {@linkplain #show(LocalDate)}. */
    private LocalDate since;

    /** The working-tree metrics; null until they are set. */
    private CodeMetrics code;

    /**
     * Delegates with Avatars.NONE and a null repository coordinate, so no remote avatar request
     * has its coordinates.
     */
    public StatisticsView(String repoName, List<CommitStat> stats, UserBook users, boolean truncated, Theme theme,
            Window owner) {
        this(repoName, stats, users, truncated, theme, owner, Avatars.NONE, null);
    }

    /**
     * Every field is assigned before the final show(null), because show and the panels it builds
     * read theme, users, avatars and stats.
     */
    public StatisticsView(String repoName, List<CommitStat> stats, UserBook users, boolean truncated, Theme theme,
            Window owner, Avatars avatars, Avatars.Repo githubRepo) {
        super(10);
        this.avatars = avatars;
        this.githubRepo = githubRepo;
        this.repoName = repoName;
        this.theme = theme;
        this.stats = stats;
        this.users = users;
        this.owner = owner;
        setId("statistics");

        // One group makes the three period buttons exclusive; the listener below keeps one of them
        // selected at all times.
        ToggleGroup group = new ToggleGroup();
        // A null day count means no lower bound, so "All time" shows every commit, and it is
        // preselected to match the initial show(null).
        ToggleButton all = period("All time", group, true, null);
        ToggleButton year = period("Last year", group, false, 365);
        ToggleButton quarter = period("Last 90 days", group, false, 90);
        HBox segs = new HBox(2, all, year, quarter);
        segs.getStyleClass().add("seg-group");
        // Clicking the selected toggle again would leave the group empty; reselecting the old
        // toggle keeps a visible period choice that matches the data shown.
        group.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (newToggle == null) oldToggle.setSelected(true);
        });

        HBox bar = new HBox(12,
                Form.heading("Statistics"),
                Ui.spacer(),
                segs,
                Ui.button("Export committers…", "plain", () -> export("committers.csv", true)),
                Ui.button("Export files…", "plain", () -> export("files.csv", false)));
        bar.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(bar, content, status);

        // The count in the message is the size of the list passed in, which is the number of
        // commits actually counted.
        if (truncated) {
            status.setText("Only the newest " + stats.size() + " commits are counted.");
        }
        show(null);
    }

    /**
     * The bound is computed when the button fires, not when it is built, so "Last 90 days" always
     * means today minus 90 days even if the page stays open across midnight.
     */
    private ToggleButton period(String text, ToggleGroup g, boolean selected, Integer days) {
        ToggleButton b = new ToggleButton(I18n.t(text));
        b.setToggleGroup(g);
        b.setSelected(selected);
        b.setFocusTraversable(false);
        b.getStyleClass().add("seg");
        b.setOnAction(event -> show(days == null ? null : LocalDate.now().minusDays(days)));
        return b;
    }

    /** Sets the working-tree metrics and redraws the current period with the size numbers. */
    public void setCode(CodeMetrics metrics) {
        // Redrawing with the stored since keeps the period the user chose; only the code panel
        // gains new content.
        code = metrics;
        show(since);
    }

    // ---------- page structure ----------

    private static VBox panel(String title, Node... body) {
        // Every section of the page is one such rounded card with a bold title, followed by the
        // nodes passed in.
        VBox box = new VBox(12, Ui.label(title, 16, 650, "text"));
        box.getChildren().addAll(body);
        box.setPadding(new Insets(16, 18, 18, 18));
        box.setStyle("-fx-background-color:-st-card;-fx-border-color:-st-border-strong;"
                + "-fx-border-radius:10;-fx-background-radius:10;");
        return box;
    }

    private static Label subhead(String text) {
        return Ui.label(text, 13.5, 600, "text-2");
    }

    /**
     * Rebuilds the whole content box each time instead of updating panels, so each panel is always
     * derived from the same RepoStats instance.
     */
    void show(LocalDate since) {
        this.since = since;
        current = new RepoStats(stats, since, users, ZoneId.systemDefault());
        RepoStats s = current;
        content.getChildren().clear();
        // The code panel comes first and is shown even for an empty period, because its tiles
        // describe the working tree rather than the commits.
        content.getChildren().add(codePanel(s));
        // With no commits in the period, the other panels would only show empty tables and charts,
        // so a single note replaces them.
        if (s.commits == 0) {
            content.getChildren().add(Ui.label("No commits in this period.", 13, 400, "dim"));
            return;
        }
        content.getChildren().add(panel("Summary", summary(s)));
        content.getChildren().add(panel("Activity", calendar(s)));
        content.getChildren().add(panel("Weekdays and hours", new HBox(30, weekdays(s), hours(s))));
        content.getChildren().add(panel("Committers", committers(s)));
        content.getChildren().add(panel("Most modified files", hot("File", s.hotFiles)));
        content.getChildren().add(panel("Most modified folders", hot("Folder", s.hotFolders)));
        // The coupling panel is left out entirely when no file pairs were found, rather than
        // showing an empty table.
        if (!s.coupled.isEmpty()) {
            content.getChildren().add(panel("Files that change together", coupled(s)));
        }
        content.getChildren().add(panel("Commits per month", months(s)));
    }

    // ---------- widgets ----------

    private static Node tile(String value, String caption) {
        VBox t = new VBox(2, Ui.label(value, 22, 650, "text"), Ui.label(caption, 11.5, 500, "muted"));
        t.setPadding(new Insets(10, 16, 10, 16));
        t.setMinWidth(130);
        t.setStyle("-fx-background-color:-st-field-alt;-fx-border-color:-st-border;"
                + "-fx-border-radius:8;-fx-background-radius:8;");
        return t;
    }

    /**
     * Grouping separators follow the default locale, for example 1234567 becomes "1,234,567" in an
     * English locale.
     */
    private static String number(long n) {
        return String.format(Locale.getDefault(), "%,d", n);
    }

    /** The size of the working tree as tiles above the language table. */
    private Node codePanel(RepoStats s) {
        // Until setCode delivers metrics, the panel only shows a progress note, and the developer
        // table is left out as well.
        if (code == null) {
            return panel("Code", Ui.label("Counting the lines of code …", 12.5, 400, "dim"));
        }
        FlowPane tiles = new FlowPane(12, 12,
                tile(number(code.lines), "Lines of code"),
                tile(number(code.files), "Files"),
                tile(String.format(Locale.getDefault(), "%,.0f", code.averagePerFile()), "Lines per file (average)"),
                tile(String.valueOf(code.languages.size()), "Languages and file types"));
        VBox box = panel("Code", tiles);
        if (code.truncated) {
            box.getChildren().add(Ui.label("Only the first files are counted.", 12, 400, "dim"));
        }
        box.getChildren().add(subhead("Languages and file types"));
        box.getChildren().add(languages());
        // The developer breakdown builds on the period lines, not on the working tree.
        if (!s.committers.isEmpty()) {
            box.getChildren().add(subhead("Lines per developer"));
            box.getChildren().add(developers(s));
            box.getChildren().add(Ui.label(
                    "Lines added and removed in the commits of the period; added minus removed is each "
                            + "developer's net contribution.",
                    11.5, 400, "dim"));
        }
        return box;
    }

    /** Language table with color dots and the donut, joined into one block. */
    private Node languages() {
        // Only the first eight entries of code.languages get their own row and donut color; all
        // later entries are folded into one "other types" row, so 11 languages give eight rows
        // plus "3 other types" and nine donut slices.
        final int shown = 8;
        List<Double> values = new ArrayList<>();
        List<List<Object>> rows = new ArrayList<>();
        long rest = 0;
        int restFiles = 0;
        int restCount = 0;
        for (int i = 0; i < code.languages.size(); i++) {
            CodeMetrics.Lang l = code.languages.get(i);
            // The guard keeps an empty tree from dividing by zero; otherwise 250 of 1,000 lines
            // gives "25.0 %", with Locale.ROOT fixing the decimal point.
            double share = code.lines == 0 ? 0 : l.lines() * 100.0 / code.lines;
            if (i < shown) {
                values.add((double) l.lines());
                // Row i uses DonutChart.color(i), the same index as slice i in values, so each
                // swatch matches its slice.
                rows.add(List.of(swatch(DonutChart.color(i), l.name()), String.valueOf(l.files()),
                        number(l.lines()), String.format(Locale.ROOT, "%.1f %%", share)));
            } else {
                rest += l.lines();
                restFiles += l.files();
                restCount++;
            }
        }
        if (restCount > 0) {
            values.add((double) rest);
            double share = code.lines == 0 ? 0 : rest * 100.0 / code.lines;
            // The combined row takes the last palette color, and its value is appended last so it
            // becomes the final donut slice.
            rows.add(List.of(swatch(DonutChart.color(DonutChart.PALETTE.length - 1),
                            I18n.n(restCount, "{0} other type", "{0} other types", restCount)),
                    String.valueOf(restFiles), number(rest), String.format(Locale.ROOT, "%.1f %%", share)));
        }
        Node table = StatTable.of(
                java.util.List.of("Language", "Files", "Lines", "Share"),
                rows,
                new boolean[]{false, true, true, true});
        HBox.setHgrow(table, Priority.ALWAYS);
        // The donut gets the values in the same order as the table rows and shows the total line
        // count in its center.
        DonutChart donut = new DonutChart(values, 190, number(code.lines), I18n.t("lines"));
        HBox box = new HBox(24, donut, table);
        box.setAlignment(Pos.TOP_LEFT);
        return box;
    }

    /** Color dot plus name: the legend for the donut colors. */
    private static Node swatch(Color color, String name) {
        Region dot = new Region();
        dot.setMinSize(10, 10);
        dot.setMaxSize(10, 10);
        // Converts the 0–1 color channels to a CSS hex color, so a channel of 1.0 becomes FF and
        // 0.5 rounds to 80.
        dot.setStyle("-fx-background-radius:5;-fx-background-color:"
                + String.format("#%02X%02X%02X", (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255), (int) Math.round(color.getBlue() * 255)) + ";");
        HBox box = new HBox(8, dot, Ui.label(name, 12.5, 500, "text"));
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /** One row per developer with the lines added, removed and net. */
    private Node developers(RepoStats s) {
        List<List<Object>> rows = new ArrayList<>();
        for (RepoStats.Committer c : s.committers) {
            // Unlike the committer table, these counts are formatted with grouping separators.
            rows.add(List.of(person(c), String.valueOf(c.commits()),
                    Ui.mono("+" + number(c.added()), 12, 400, "green"),
                    Ui.mono("−" + number(c.deleted()), 12, 400, "red-text"),
                    number((long) c.added() - c.deleted())));
        }
        return StatTable.of(
                java.util.List.of("Developer", "Commits", "Lines added", "Lines removed", "Net lines"),
                rows,
                new boolean[]{false, true, true, true, true});
    }

    private Node summary(RepoStats s) {
        // When RepoStats has no busiest day the cell stays empty; otherwise it reads like the day
        // followed by its commit count in brackets.
        String busiest = s.busiestDay == null ? "" : s.busiestDay + " (" + s.busiestDayCommits + ")";
        List<List<Object>> rows = List.of(
                List.of("Commits", s.commits + " (" + s.merges + " " + I18n.t("merges") + ")"),
                List.of("Committers", String.valueOf(s.committers.size())),
                List.of("Busiest day", busiest),
                List.of("Longest streak", I18n.n(s.longestStreak, "{0} day", "{0} days", s.longestStreak)),
                List.of("One commit every", String.format(Locale.ROOT, "%.1f", s.averageGapHours)
                        + " " + I18n.t("hours on average")));
        return StatTable.of(java.util.List.of("Metric", "Value"), rows, new boolean[]{false, true});
    }

    /**
     * GitHub-style activity calendar: seven rows for the days of the week, columns for the weeks, the last
     * 53 weeks up to the newest commit of the period.
     */
    private Node calendar(RepoStats s) {
        // The calendar ends on the newest day with commits in the period, not on today, so older
        // periods still fill the grid.
        LocalDate end = s.perDay.isEmpty() ? LocalDate.now()
                : s.perDay.keySet().stream().max(LocalDate::compareTo).orElse(LocalDate.now());
        // Going back 364 days plus the days since Monday makes the first column start on a Monday;
        // for a Wednesday end that is 366 days back, and for a Sunday end the 371 days fill
        // exactly 53 columns of 7.
        LocalDate start = end.minusDays(364 + end.getDayOfWeek().getValue() - 1);
        final int cell = 13;
        // 53 columns and 7 rows of 13-pixel cells, plus one pixel of margin on each side.
        Canvas canvas = new Canvas(53 * cell + 2, 7 * cell + 2);
        canvas.setId("activity-calendar");
        GraphicsContext g = canvas.getGraphicsContext2D();
        // The maximum is at least 1, so the shading below never divides by zero.
        int max = Math.max(1, s.perDay.values().stream().mapToInt(Integer::intValue).max().orElse(1));
        Color acc = theme.color("acc");
        Color empty = theme.color("field-alt");
        for (int i = 0; i < 53 * 7; i++) {
            LocalDate date = start.plusDays(i);
            // Cells after the end day are not painted, leaving the rest of the last column blank.
            if (date.isAfter(end)) break;
            int n = s.perDay.getOrDefault(date, 0);
            // Days with commits get an alpha between 0.25 and 1.0 relative to the busiest day;
            // with a maximum of 8, a day with 2 commits gets 0.25 + 0.75·2/8 = 0.4375.
            g.setFill(n == 0 ? empty : acc.deriveColor(0, 1, 1, 0.25 + 0.75 * n / max));
            // i / 7 selects the week column and i % 7 the row, so rows run from Monday at the top
            // to Sunday at the bottom.
            g.fillRoundRect(1 + (i / 7) * cell, 1 + (i % 7) * cell, cell - 2, cell - 2, 3, 3);
        }
        return canvas;
    }

    /** Bars for the seven weekdays scaled to the maximum. */
    private Node weekdays(RepoStats s) {
        VBox box = new VBox(3);
        // orElse applies only to an empty array; an all-zero week gives max 0, which bar guards
        // against itself.
        int max = java.util.Arrays.stream(s.perWeekday).max().orElse(1);
        for (int i = 0; i < 7; i++) {
            box.getChildren().add(bar(RepoStats.weekday(i).getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    s.perWeekday[i], max, 36));
        }
        return box;
    }

    /** Bars for the 24 hours of the day. */
    private Node hours(RepoStats s) {
        int max = java.util.Arrays.stream(s.perHour).max().orElse(1);
        HBox row = new HBox(2);
        row.setAlignment(Pos.BOTTOM_LEFT);
        for (int h = 0; h < 24; h++) {
            Region r = new Region();
            // Bars are scaled to 70 pixels for the busiest hour and are at least 1 pixel high;
            // with a maximum of 20, an hour with 5 commits is 17.5 pixels.
            double height = Math.max(1, 70.0 * s.perHour[h] / Math.max(1, max));
            r.setPrefSize(10, height);
            r.setMinSize(10, height);
            r.setMaxSize(10, height);
            r.setStyle("-fx-background-color:-st-acc;-fx-background-radius:2;");
            Tooltips.install(r, h + ":00 — " + s.perHour[h] + " commits");
            row.getChildren().add(r);
        }
        return new VBox(4, row, Ui.label("0 h … 23 h", 11, 400, "dim"));
    }

    private Node committers(RepoStats s) {
        List<List<Object>> rows = new ArrayList<>();
        for (RepoStats.Committer c : s.committers) {
            rows.add(List.of(person(c), String.valueOf(c.commits()),
                    String.format(Locale.ROOT, "%.0f %%", c.share()),
                    Ui.mono("+" + c.added(), 12, 400, "green"),
                    Ui.mono("−" + c.deleted(), 12, 400, "red-text"),
                    String.valueOf(c.activeDays()),
                    c.first().atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                    c.last().atZone(ZoneId.systemDefault()).toLocalDate().toString()));
        }
        return StatTable.of(
                java.util.List.of("Name", "Commits", "Share", "Added", "Removed", "Active days", "First",
                        "Last"),
                rows,
                new boolean[]{false, true, true, true, true, true, true, true});
    }

    /** Committer name, with an avatar when avatars are enabled. */
    private Node person(RepoStats.Committer c) {
        Label name = Ui.label(c.name(), 12.5, 500, "text");
        // Without avatars the cell is just the name label, with no image and no link.
        if (!avatars.enabled()) return name;
        // The lookup combines the committer's name and email with a commit id and the repository
        // coordinates, which may be null when the short constructor was used.
        Avatars.Lookup lookup = new Avatars.Lookup(new Author(c.name(), c.email()), c.commitId(), githubRepo);
        HBox box = new HBox(8, avatars.node(lookup, 20), avatars.link(name, lookup));
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /** File or folder icon plus path. */
    static Node pathCell(String path, boolean folder) {
        Label name = Ui.label(path, 12.5, 500, "text");
        HBox box = new HBox(8, FileIcons.icon(path, folder, 16), name);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    private Node hot(String what, java.util.List<RepoStats.Hot> list) {
        List<List<Object>> rows = new ArrayList<>();
        // The busiest entry sets the full bar width; an empty list falls back to 1.
        int max = list.stream().mapToInt(RepoStats.Hot::commits).max().orElse(1);
        // The column title also decides whether folder or file icons are drawn.
        boolean folders = "Folder".equals(what);
        for (RepoStats.Hot h : list) {
            rows.add(List.of(pathCell(h.path(), folders), String.valueOf(h.commits()),
                    String.valueOf(h.lines()), barOnly(h.commits(), max)));
        }
        return StatTable.of(java.util.List.of(what, "Commits", "Lines changed", ""), rows,
                new boolean[]{false, true, true, false});
    }

    private Node coupled(RepoStats s) {
        List<List<Object>> rows = new ArrayList<>();
        for (RepoStats.Coupled c : s.coupled) {
            // Each pair is one row, with the number of commits that changed both files, for
            // example "12×".
            rows.add(List.of(pathCell(c.a(), false), pathCell(c.b(), false), c.together() + "×"));
        }
        return StatTable.of(java.util.List.of("File", "Changes together with", "Together"),
                rows, new boolean[]{false, false, true});
    }

    private Node months(RepoStats s) {
        List<List<Object>> rows = new ArrayList<>();
        // Rows follow the iteration order of perMonth, and each bar is scaled to the busiest
        // month.
        int max = s.perMonth.values().stream().mapToInt(Integer::intValue).max().orElse(1);
        for (Map.Entry<YearMonth, Integer> e : s.perMonth.entrySet()) {
            rows.add(List.of(e.getKey().toString(), String.valueOf(e.getValue()),
                    barOnly(e.getValue(), max)));
        }
        return StatTable.of(java.util.List.of("Month", "Commits", ""), rows, new boolean[]{false, true, false});
    }

    private static Node barOnly(int value, int max) {
        Region r = new Region();
        // Bars are 160 pixels for the maximum and at least 2 pixels wide, so a value of 3 against
        // a maximum of 12 gives 40 pixels.
        double w = Math.max(2, 160.0 * value / Math.max(1, max));
        r.setPrefSize(w, 8);
        r.setMinSize(w, 8);
        r.setMaxSize(w, 8);
        r.setStyle("-fx-background-color:-st-acc;-fx-background-radius:3;");
        return r;
    }

    private static Node bar(String label, int value, int max, double labelWidth) {
        Label l = Ui.label(label, 12, 400, "text-2");
        l.setMinWidth(labelWidth);
        l.setPrefWidth(labelWidth);
        Region r = new Region();
        // Same scaling as barOnly but 260 pixels wide; Math.max(1, max) covers the all-zero
        // weekday case, where every bar keeps its 2-pixel minimum.
        double w = Math.max(2, 260.0 * value / Math.max(1, max));
        r.setPrefSize(w, 10);
        r.setMinSize(w, 10);
        r.setMaxSize(w, 10);
        r.setStyle("-fx-background-color:-st-acc;-fx-background-radius:3;");
        HBox row = new HBox(8, l, r, Ui.mono(String.valueOf(value), 11.5, 400, "dim"));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // ---------- export ----------

    private void export(String name, boolean committers) {
        LOG.trace("> export(name={}, committers={})", name, committers);
        // current is set by the constructor's show call, so this only guards an export before any
        // statistics exist.
        if (current == null) return;   // nothing to export
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export as CSV");
        // The suggested name joins the repository name and the table name, for example
        // "stemma-committers.csv".
        chooser.setInitialFileName(repoName + "-" + name);
        File f = chooser.showSaveDialog(owner);
        if (f == null) return;   // export canceled
        try {
            // The CSV comes from current, so the export matches the period selected when the
            // button was pressed.
            Files.writeString(f.toPath(), committers ? current.committersCsv() : current.filesCsv());
            status.setText("Written to " + f);
        } catch (IOException e) {
            status.setText("Could not write the file: " + e.getMessage());
        }
        LOG.trace("< export done");
    }
}
