package io.github.symelix.stemma.app.ui.diff;

import io.github.symelix.stemma.app.git.LineSelection;
import io.github.symelix.stemma.app.graph.HistoryList;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.ImageFiles;
import io.github.symelix.stemma.app.markdown.Markdown;
import io.github.symelix.stemma.app.markdown.MarkdownView;
import io.github.symelix.stemma.app.model.DiffLine;
import io.github.symelix.stemma.app.model.Diffs;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.Hunks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.util.StringConverter;

/**
 * The diff of one file: a header with navigation and view options, then the lines in
 * Unified or Split mode. Line numbers sit in their own fixed-width gutters so the columns
 * stay aligned. Moving to another file works through {@link Actions#open(FileChange)}
 * without leaving the view.
 */
public final class DiffView extends VBox {

    /** The context sizes offered in the "Context" picker. */
    static final int[] CONTEXT_CHOICES = {0, 1, 3, 5, 10, 25, 100000};

    /** The {@link #CONTEXT_CHOICES} size that shows the whole file as one hunk. */
    public static final int ALL_LINES = 100000;

    /** The label of one {@link #CONTEXT_CHOICES} entry in the picker. */
    static String contextLabel(int lines) {
        // Any size of ALL_LINES or more reads as "all lines". Otherwise 1 gives "1 line" and 5
        // gives "5 lines".
        return lines >= ALL_LINES ? "Context: all lines" : "Context: " + lines + (lines == 1 ? " line" : " lines");
    }

    /** Row height of one diff line. */
    static final double ROW_H = 20;
    private static double charWidth;

    /** Callbacks into the application. */
    public interface Actions {
        /** Close this view and go back to the history. */
        void close();

        /** Navigate to another file's diff within the view. */
        void open(FileChange file);

        /** Switches between Unified and Split mode. */
        void setSplit(boolean split);

        /** Whether long lines are soft-wrapped. Defaults to {@code false}. */
        default boolean wrapLines() {
            return false;
        }

        /** Records the "wrap lines" choice. */
        default void setWrapLines(boolean wrap) {}

        /**
         * The file has a rendered form to show. Defaults to {@code false}.
         */
        default boolean previewAvailable() {
            return false;
        }

        /** Loads the file's text for the preview; {@code null} when it cannot be shown as text. */
        default void loadPreview(Consumer<String> onText) {
            // The default delivers null at once, which shows the "cannot be shown as text"
            // message.
            onText.accept(null);
        }

        /** Whether the Preview tab is the one shown. */
        default boolean previewSelected() {
            return false;
        }

        /** Records which tab is shown. */
        default void setPreviewSelected(boolean on) {}

        /**
         * The Old/New/Slider comparison applies to this version pair (raster images). Defaults
         * to {@code false}.
         */
        default boolean imagesAvailable() {
            return false;
        }

        /**
         * Loads the image versions. The body shows a "Loading …" placeholder until the
         * callback delivers.
         */
        default void loadImages(Consumer<ImageFiles.Versions> onLoaded) {
            // The default delivers null at once instead of leaving the placeholder up.
            onLoaded.accept(null);
        }

        /** Opens a link clicked in the rendered Markdown. */
        default void openLink(String href) {}

        /** The context size of the text diff shown. */
        default int contextLines() {
            return 3;
        }

        /**
         * Applies a context size from the picker.
         */
        default void setContext(int lines) {}

        /** Stages an unstaged hunk (header line) or unstages a staged one. */
        default void hunk(String action, String hunkHeader) {}

        /** The line selection used for picking single lines, or {@code null} when not offered. */
        default LineSelection lineSelection() {
            return null;
        }

        /** Stages or unstages the selected changed lines of the current hunks. */
        default void lines(String action, Set<String> keys) {}

        /**
         * Discards the given lines; {@code hunk} is true when they are the whole of one hunk
         * (the "Discard hunk" button) and false for a picked line selection.
         */
        default void discardLines(Set<String> keys, boolean hunk) {}
    }

    /**
     * Builds the diff view for {@code files.get(index)}.
     */
    public DiffView(List<FileChange> files, int index, List<DiffLine> lines, String summary, boolean split, Actions a) {
        FileChange f = files.get(index);
        // The image viewer is used only when the path is an image and the Actions support the
        // comparison. Otherwise the file gets a text diff and the +/− counts.
        boolean images = ImageFiles.isImageFile(f.path()) && a.imagesAvailable();
        int add = images ? 0 : Diffs.added(lines);
        int del = images ? 0 : Diffs.removed(lines);

        Button back = new Button("History", Icons.icon("M15 6l-6 6 6 6", 12, 2.6, "muted"));
        back.getStyleClass().add("back-btn");
        back.setFocusTraversable(false);
        back.setOnAction(e -> a.close());

        Label stat = Ui.mono(String.valueOf(f.status()), 11, 600, statusToken(f.status()));
        Label base = Ui.label(f.base(), 13, 600, "text");
        Label dir = Ui.ellipsis(Ui.label(f.dir(), 11.5, 400, "dim"));
        var name = new HBox(8, base, dir);
        name.setAlignment(Pos.BASELINE_LEFT);
        name.setMinWidth(0);
        HBox.setHgrow(name, Priority.ALWAYS);

        ToggleGroup g = new ToggleGroup();
        ToggleButton uni = seg("Unified", g, !split);
        ToggleButton spl = seg("Split", g, split);
        g.selectedToggleProperty().addListener((o, was, v) -> {
            // A ToggleGroup lets the selected button be clicked off. Reselecting the previous one
            // keeps a mode always chosen.
            if (v == null) was.setSelected(true); // keep exactly one mode selected
        });
        uni.setOnAction(e -> a.setSplit(false));
        spl.setOnAction(e -> a.setSplit(true));
        var segs = new HBox(2, uni, spl);
        segs.getStyleClass().add("seg-group");

        Button prev = Ui.iconButton("M6 15l6-6 6 6", 13, "plain", "Previous file",
                () -> a.open(files.get((index - 1 + files.size()) % files.size())));
        Button next = Ui.iconButton("M6 9l6 6 6-6", 13, "plain", "Next file",
                () -> a.open(files.get((index + 1) % files.size())));
        for (Button b : new Button[]{prev, next}) {
            b.getStyleClass().setAll("button", "nav-btn");
            b.setGraphic(Icons.icon(b == prev ? "M6 15l6-6 6 6" : "M6 9l6 6 6-6", 13, 2.4, "muted"));
        }
        Label pos = Ui.mono((index + 1) + "/" + files.size(), 11, 400, "dim");
        pos.setMinWidth(34);
        pos.setAlignment(Pos.CENTER);

        // Context size of hunks: how many unchanged lines to show around each change.
        ComboBox<Integer> ctx = new ComboBox<>();
        ctx.getStyleClass().add("st-combo");
        for (int n : CONTEXT_CHOICES) ctx.getItems().add(n);
        ctx.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer n) {
                // The converter also receives null when no value is set.
                return n == null ? "" : contextLabel(n);
            }

            @Override
            public Integer fromString(String s) {
                // Only an editable ComboBox parses typed text, and this one is not made editable.
                return null;
            }
        });
        int cur = a.contextLines();
        // A size that is not in CONTEXT_CHOICES shows as 3. The value is set before the listener
        // below is added, so this does not call setContext().
        ctx.setValue(ctx.getItems().contains(cur) ? cur : 3);
        Tooltips.install(ctx, "How many unchanged lines are shown before and after each change");
        ctx.valueProperty().addListener((o, was, v) -> {
            // Ignores a cleared value and a reselection of the same size.
            if (v != null && !v.equals(was)) a.setContext(v);
        });

        // Toggles soft wrapping of long lines.
        CheckBox wrapBox = Form.check("Wrap lines", a.wrapLines(), a::setWrapLines);
        wrapBox.setId("wrap-lines");
        // Image files have no text diff, so the text-only controls (wrap, context, mode) stay
        // off; only the navigation belongs in the header.
        var head = new HBox(10, back, Ui.vline(20, 0), stat, name, Ui.mono(summary, 11.5, 400, "dim"),
                Ui.mono(add > 0 ? "+" + add : "", 11.5, 500, "green"),
                Ui.mono(del > 0 ? "−" + del : "", 11.5, 500, "red"));
        if (!images) head.getChildren().addAll(wrapBox, ctx, segs);
        head.getChildren().add(new HBox(2, prev, pos, next));
        head.setAlignment(Pos.CENTER_LEFT);
        head.setFillHeight(false);
        head.setPadding(new Insets(0, 10, 0, 8));
        head.setMinHeight(44);
        head.setPrefHeight(44);
        head.setMaxHeight(44);
        head.getStyleClass().add("panel-bottom");

        if (images) {
            // The image comparison body; until the versions arrive a "Loading …" placeholder
            // keeps the layout steady.
            Region body = imageBody(a);
            VBox.setVgrow(body, Priority.ALWAYS);
            getChildren().addAll(head, body);
            // Without this, the VBox minimum would follow the body's content and stop the window
            // from shrinking.
            setMinHeight(0); // let a compact window shrink below the body's content size
        } else {
            boolean wrap = a.wrapLines();
            // Line picking is offered only in Unified mode.
            Picking picking = split ? null : Picking.of(lines, a);
            Node node = split ? splitPanes(pairs(lines), a, wrap)
                    : unifiedPane(lines, a, wrap, picking);
            VBox.setVgrow(node, Priority.ALWAYS);
            Node bar = picking == null ? null : picking.bar();
            // Markdown files get a Text/Preview switch under the body.
            if (Markdown.isMarkdownFile(f.path()) && a.previewAvailable() && f.status() != 'D') {
                getChildren().addAll(head, previewStack((Region) node, a), previewTabs(a));
            } else {
                getChildren().addAll(head, node);
            }
            // The picking bar goes at index 1, directly under the header and above the body. This
            // runs after the addAll above, so index 1 already exists.
            if (bar != null) getChildren().add(1, bar);
            setMinHeight(0);
        }
    }

    /** The image comparison body: "Loading …" until the versions arrive, then the viewer. */
    private static StackPane imageBody(Actions a) {
        Label loading = Ui.label("Loading the preview …", 12.5, 400, "dim");
        loading.setPadding(new Insets(16));
        StackPane body = new StackPane(loading);
        body.setAlignment(Pos.TOP_LEFT);
        // The callback swaps out the placeholder; the body keeps its size and alignment.
        a.loadImages(v -> body.getChildren().setAll(ImageDiffView.of(v)));
        return body;
    }

    // --- markdown preview panes ---

    /**
     * The Text pane with a Preview {@link ScrollPane} stacked on top of it. Only the chosen one
     * is shown, and the text pane is <em>not</em> rebuilt on a tab switch, which also keeps
     * its scroll position.
     */
    private StackPane previewStack(Region text, Actions a) {
        ScrollPane preview = new ScrollPane();
        preview.setFitToWidth(true);
        preview.setStyle("-fx-background-color:-st-main;");
        preview.setId("markdown-preview");

        StackPane stack = new StackPane(text, preview);
        VBox.setVgrow(stack, Priority.ALWAYS);

        // The preview is loaded only the first time it is shown.
        boolean[] loaded = {false};
        Runnable show = () -> {
            boolean on = a.previewSelected();
            text.setVisible(!on);
            text.setManaged(!on);
            preview.setVisible(on);
            preview.setManaged(on);
            // The flag is set before loading starts, so switching tabs again before the text
            // arrives does not start a second load.
            if (on && !loaded[0]) {
                loaded[0] = true;
                preview.setContent(Ui.label("Loading the preview …", 12.5, 400, "dim"));
                a.loadPreview(c ->
                        preview.setContent(c == null
                                ? Ui.label("The file cannot be shown as text.", 12.5, 400, "dim")
                                : MarkdownView.render(Markdown.parse(c), a::openLink)));
            }
        };
        // The tab buttons call this through previewRefresh. It is assigned here, before
        // previewTabs() builds those buttons.
        previewRefresh = show;
        show.run();
        return stack;
    }

    private Runnable previewRefresh = () -> {};

    private HBox previewTabs(Actions a) {
        ToggleGroup g = new ToggleGroup();
        ToggleButton text = seg("Text", g, !a.previewSelected());
        ToggleButton preview = seg("Preview", g, a.previewSelected());
        g.selectedToggleProperty().addListener((o, was, v) -> {
            // Same rule as the mode switch: clicking the selected tab reselects it.
            if (v == null) was.setSelected(true); // exactly one pane stays on screen
        });
        text.setOnAction(e -> {
            a.setPreviewSelected(false);
            previewRefresh.run();
        });
        preview.setOnAction(e -> {
            a.setPreviewSelected(true);
            previewRefresh.run();
        });
        var segs = new HBox(2, text, preview);
        segs.getStyleClass().add("seg-group");

        var bar = new HBox(segs);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 10, 0, 10));
        bar.setMinHeight(34);
        bar.setPrefHeight(34);
        bar.setMaxHeight(34);
        bar.getStyleClass().add("panel-top");
        bar.setId("preview-tabs");
        return bar;
    }

    private static ToggleButton seg(String text, ToggleGroup g, boolean sel) {
        ToggleButton b = new ToggleButton(text);
        b.getStyleClass().add("seg");
        b.setToggleGroup(g);
        b.setSelected(sel);
        b.setFocusTraversable(false);
        return b;
    }

    public static String statusToken(char s) {
        return switch (s) {
            case 'A' -> "green";
            case 'D' -> "red";
            case 'U' -> "red"; // conflicted
            default -> "acc";
        };
    }

    // --- line rendering ---

    private static String bg(char t) {
        // DiffLine.type values: '+' added, '-' removed, '@' hunk header; anything else
        // (the ' ' context marker) has no row background.
        return switch (t) {
            case '+' -> "-st-add-bg";
            case '-' -> "-st-del-bg";
            case '@' -> "-st-hunk-bg";
            default -> "transparent";
        };
    }

    private static String gutter(char t) {
        return switch (t) {
            case '+' -> "-st-add-gut";
            case '-' -> "-st-del-gut";
            default -> "transparent";
        };
    }

    private static Label cell(String text, double w, String tok, String bg, Pos a) {
        Label l = Ui.mono(text, 12, 400, tok);
        l.setMinWidth(w);
        l.setPrefWidth(w);
        l.setMaxWidth(w);
        // The narrow gutters are centered; numbers are right-aligned with a right-edge inset.
        l.setAlignment(a == Pos.CENTER_RIGHT ? Pos.TOP_RIGHT : Pos.TOP_CENTER);
        // Cells are top-aligned, so in a grown (wrapped) row the gutters stay on the
        // first visual line instead of floating mid-height.
        l.setStyle(l.getStyle() + "-fx-background-color:" + bg + ";");
        // Only the right-aligned number cells get the 10 px right inset.
        l.setPadding(new Insets(2.5, a == Pos.CENTER_RIGHT ? 10 : 0, 0, 0));
        l.setMinHeight(ROW_H);
        return l;
    }

    private static Button hunkButton(DiffLine l, Actions a) {
        Button b = Ui.button("stage".equals(l.action()) ? "Stage hunk" : "Unstage hunk", "plain",
                () -> a.hunk(l.action(), l.text()));
        b.setStyle("-fx-font-size:11px;-fx-padding:0 8 0 8;-fx-min-height:18;-fx-pref-height:18;-fx-max-height:18;");
        return b;
    }

    private static final double WRAP_LINE_H = 15;
    private static final double UNIFIED_GUTTER = 158;
    private static final double HUNK_BUTTON = 110;
    private static final double HALF_GUTTER = 84;

    private static Label sectionTitle(DiffLine l) {
        Label t = Ui.label(l.text(), 11.5, 600, "text-2");
        t.setPadding(new Insets(0, 12, 0, 12));
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum width follows the text.
        t.setMinWidth(Double.NEGATIVE_INFINITY); // never narrower than its text
        t.setMinHeight(ROW_H);
        t.setPrefHeight(ROW_H);
        t.setMaxHeight(ROW_H);
        t.setStyle(t.getStyle() + "-fx-background-color:-st-chrome;");
        return t;
    }

    /** The advance width of one monospace character (measured once, from the mono font). */
    private static double charWidth() {
        // 0 means not measured yet. The value is cached in a static field, so every view shares
        // the first measurement.
        if (charWidth == 0) {
            var probe = Ui.mono("0", 12, 400, "text");
            // The probe must sit in a Scene for applyCss() to resolve the monospace font from the
            // stylesheet.
            new Scene(new Group(probe)); // attach so CSS (the font) applies
            probe.applyCss();
            var t = new Text("0".repeat(100));
            t.setFont(probe.getFont());
            // Averaging over 100 characters limits rounding error: 720 px for 100 zeros gives 7.2
            // px. The 4 px floor keeps charsIn() from dividing by a tiny width.
            charWidth = Math.max(4, t.getLayoutBounds().getWidth() / 100);
        }
        return charWidth;
    }

    /** The height of a soft-wrapped row that spans {@code rows} visual lines. */
    private static double heightOf(int rows) {
        // heightOf(1) = 20 px and heightOf(3) = 20 + 2 × 15 = 50 px.
        return ROW_H + (rows - 1) * WRAP_LINE_H;
    }

    /** Expands tab characters to 4-column stops, so the text length matches the drawn width
     *  used for the wrap breaks. */
    static String expand(String s) {
        if (s.indexOf('\t') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Pads to the next multiple of 4. "ab" then a tab adds 2 spaces (length 4), and a tab
            // at length 4 adds a full 4.
            if (c == '\t') b.append(" ".repeat(4 - b.length() % 4));
            else b.append(c);
        }
        return b.toString();
    }

    /** Splits {@code text} into {@code perRow}-char visual lines joined by newlines. */
    static String wrapped(String text, int perRow) {
        // "abcdefghij" with perRow 4 becomes "abcd\nefgh\nij". perRow must be positive.
        if (text.length() <= perRow) return text;
        var b = new StringBuilder();
        for (int at = 0; at < text.length(); at += perRow) {
            if (at > 0) b.append('\n');
            b.append(text, at, Math.min(text.length(), at + perRow));
        }
        return b.toString();
    }

    /** The code-column char budget of a viewport of {@code code} pixels. */
    static int charsIn(double code) {
        // The floor of 8 keeps perRow positive even for a tiny viewport, so wrapped() and the
        // ceiling divisions never see 0. For example, 900 - 158 = 742 px / 7.2 gives 103 chars.
        return Math.max(8, (int) Math.floor(code / charWidth()));
    }

    /**
     * Line picking for staging, unstaging or discarding single changed lines. Created only
     * when the Actions offer a LineSelection and the diff has at least one pickable line.
     */
    static final class Picking {
        /** Presses left of this x (the line-number and sign columns) pick a line. */
        static final double GUTTER = 126;

        private final List<DiffLine> lines;

        /** The action of the hunk each line belongs to, or null outside any hunk. */
        private final String[] section;
        private final LineSelection selection;
        private final Actions actions;
        private HistoryList list;
        private HBox bar;
        private Label count;
        private Button stage, unstage, discard;
        private boolean paintOn = true; // the checked-state of the press in progress
        private int lastRow = -1;       // the previous row of that press

        private Picking(List<DiffLine> lines, LineSelection selection, Actions actions) {
            this.lines = lines;
            this.selection = selection;
            this.actions = actions;
            this.section = new String[lines.size()];
            String current = null;
            for (int i = 0; i < section.length; i++) {
                DiffLine l = lines.get(i);
                // Each line inherits the action of the nearest '@' header above it, and an 'S'
                // strip resets it to null. Lines before the first header, or after a strip and
                // before the next header, therefore have no section and can never be picked.
                if (l.type() == 'S') current = null;
                else if (l.type() == '@') current = l.action();
                section[i] = current;
            }
            if (!selection.isEmpty()) {
                // Keep only the picked lines that still exist in this diff.
                Set<String> existing = new HashSet<>();
                for (int i = 0; i < section.length; i++) {
                    // selectable(i) guarantees section[i] is non-null here. Picked keys that are
                    // not in this diff, or that belong to a hunk of another action, are dropped.
                    if (selectable(i) && section[i].equals(selection.action())) existing.add(key(i));
                }
                selection.retain(existing);
            }
        }

        /** The Picking for these lines, or null when picking does not apply. */
        static Picking of(List<DiffLine> lines, Actions actions) {
            LineSelection selection = actions.lineSelection();
            if (selection == null) return null;
            var picking = new Picking(lines, selection, actions);
            boolean any = false;
            // Stops at the first pickable line. A diff with none gets no picking and no bar.
            for (int i = 0; i < lines.size() && !any; i++) any = picking.selectable(i);
            return any ? picking : null;
        }

        boolean selectable(int row) {
            // Any row outside the list, or outside every hunk, is not pickable.
            if (row < 0 || row >= lines.size() || section[row] == null) return false;
            DiffLine l = lines.get(row);
            return (l.type() == '+' && l.newNo() != null)
                    || (l.type() == '-' && l.oldNo() != null);
        }

        String key(int row) {
            DiffLine l = lines.get(row);
            // '+' lines are keyed by their new line number and '-' lines by their old one.
            // selectable() has already checked that this number is present.
            return Hunks.lineKey(l.type(), l.type() == '+' ? l.newNo() : l.oldNo());
        }

        boolean selected(int row) {
            return selectable(row) && selection.contains(section[row], key(row));
        }

        /** The keys of every clickable change line of the hunk whose header sits at {@code header}. */
        Set<String> hunkKeys(int header) {
            Set<String> keys = new LinkedHashSet<>();
            for (int i = header + 1; i < lines.size(); i++) {
                DiffLine l = lines.get(i);
                // Stops at the next hunk header or section strip.
                if (l.type() == '@' || l.type() == 'S') break; // the next hunk or section
                if (selectable(i)) keys.add(key(i));
            }
            return keys;
        }

        /** The keys of the clickable lines of {@code section} between two rows, in row order. */
        private List<String> range(int from, int to, String section) {
            List<String> keys = new ArrayList<>();
            for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                if (selectable(i) && this.section[i].equals(section)) keys.add(key(i));
            }
            return keys;
        }

        void attach(HistoryList list) {
            this.list = list;
            list.setOnMousePressed(e -> {
                // Only primary presses in the gutter pick lines. GUTTER equals the two number
                // cells plus the sign cell: 52 + 52 + 22 = 126 px.
                if (e.getButton() != MouseButton.PRIMARY || e.getX() >= GUTTER) return;
                int row = list.rowAtY(e.getY());
                if (!selectable(row)) return; // leave other clicks alone
                press(row, e.isShiftDown());
                e.consume();
            });
            // Dragging paints every row between the last one and the pointer.
            list.setOnMouseDragged(e -> {
                // lastRow is >= 0 only between a press on a pickable row and the release, so a
                // drag that started elsewhere paints nothing.
                if (e.getButton() == MouseButton.PRIMARY && lastRow >= 0) drag(list.rowAtY(e.getY()));
            });
            // Releasing ends the drag, so later drag events paint nothing until the next press.
            list.setOnMouseReleased(e -> lastRow = -1);
        }

        /** A press on one line: toggle it, or — with Shift, inside the anchor's section — select
         *  the whole run from the anchor. */
        void press(int row, boolean shift) {
            String section = this.section[row];
            // Shift extends only when the anchor is a valid row in the same hunk section as the
            // pressed row. Otherwise the press falls back to a plain toggle.
            if (shift && selection.anchor() >= 0 && selection.anchor() < lines.size()
                    && section.equals(this.section[selection.anchor()])) {
                paintOn = true; // a Shift range always selects
                selection.paint(section, range(selection.anchor(), row, section), true, row);
            } else {
                // toggle() returns the line's new state, and a following drag paints every row it
                // crosses to that same state.
                paintOn = selection.toggle(section, key(row), row);
            }
            lastRow = row;
            changed();
        }

        /** A drag over one line: paint it and everything since the last row to the press's state. */
        void drag(int row) {
            // If the pointer stays on the same row, there is nothing new to paint. range() accepts
            // the two rows in either order and skips unpickable rows in between.
            if (row == lastRow || row < 0 || !selectable(lastRow)) return;
            String section = this.section[lastRow];
            if (section == null) return;
            selection.paint(section, range(lastRow, row, section), paintOn, row);
            lastRow = row;
            changed();
        }

        private void changed() {
            // The list is null until attach(). A rebuild repaints the selection backgrounds.
            if (list != null) list.rebuild();
            refreshBar();
        }

        /** The action bar for the picked lines; hidden while nothing is picked. */
        Node bar() {
            count = Ui.label("", 12, 500, "text");
            stage = Ui.button("Stage lines", "primary", () -> act("stage"));
            stage.setId("lines-stage");
            unstage = Ui.button("Unstage lines", "primary", () -> act("unstage"));
            unstage.setId("lines-unstage");
            discard = Ui.button("Discard lines", "plain", () -> {
                // The keys are copied before the selection is cleared, so the callback still
                // receives them.
                Set<String> keys = selection.keys();
                selection.clear();
                actions.discardLines(keys, false);
            });
            discard.setId("lines-discard");
            Button clear = Ui.button("Clear", "plain", () -> {
                selection.clear();
                changed();
            });
            clear.setId("lines-clear");
            Region fill = new Region();
            HBox.setHgrow(fill, Priority.ALWAYS);
            bar = new HBox(8, count, fill, stage, unstage, discard, clear);
            bar.setAlignment(Pos.CENTER_LEFT);
            bar.setPadding(new Insets(0, 12, 0, 12));
            bar.setMinHeight(36);
            bar.setPrefHeight(36);
            bar.setMaxHeight(36);
            bar.getStyleClass().add("panel-bottom");
            bar.setId("lines-bar");
            refreshBar();
            return bar;
        }

        private void act(String action) {
            Set<String> keys = selection.keys();
            selection.clear();
            actions.lines(action, keys);
        }

        private void refreshBar() {
            if (bar == null) return; // not built yet
            boolean any = !selection.isEmpty();
            bar.setVisible(any);
            bar.setManaged(any);
            boolean staging = "stage".equals(selection.action());
            // Lines of unstaged hunks ("stage") can be staged or discarded. Lines of staged hunks
            // can only be unstaged.
            show(stage, any && staging);
            show(discard, any && staging);
            show(unstage, any && !staging);
            count.setText(selection.size() == 1
                    ? I18n.t("1 line selected") : I18n.t("{0} lines selected", selection.size()));
        }

        private static void show(Node n, boolean on) {
            n.setVisible(on);
            n.setManaged(on);
        }
    }

    private static ScrollPane pane() {
        ScrollPane p = new ScrollPane();
        p.setStyle("-fx-background-color:-st-main;");
        return p;
    }

    /** The pane's viewport width, or 900 before it has been laid out. */
    private static double viewportWidth(ScrollPane p) {
        // Empty or zero-width bounds, as before the first layout, fall back to 900 px.
        return p.getViewportBounds() != null && !(p.getViewportBounds().getWidth() <= 0)
                ? p.getViewportBounds().getWidth() : 900;
    }

    /** Unified mode: one pane with the gutter columns ahead of the code text. */
    private static ScrollPane unifiedPane(List<DiffLine> lines, Actions a, boolean wrap, Picking picking) {
        var body = pane();
        double[] shown = {0};
        Runnable mount = () -> {
            shown[0] = viewportWidth(body);
            body.setContent(unifiedBody(lines, a, body, wrap, shown[0], picking));
        };
        mount.run();
        // The wrap budget and the row widths follow the viewport, so rebuild when its width changes.
        body.viewportBoundsProperty().addListener((o, was, b) -> {
            // A rebuild happens only when the width moves by more than half a pixel. Height-only
            // changes and sub-pixel jitter keep the current content.
            if (b != null && b.getWidth() > 0 && Math.abs(b.getWidth() - shown[0]) > 0.5) mount.run();
        });
        return body;
    }

    /** Unified mode's list: one row per line, with heights and width derived from the text. */
    private static Node unifiedBody(List<DiffLine> lines, Actions a,
                                    ScrollPane scroll, boolean wrap, double viewport, Picking picking) {
        // Wrapped rows get one height step per extra visual line.
        int perRow = charsIn(viewport - UNIFIED_GUTTER);
        double[] heights = new double[lines.size()];
        int longest = 0;
        for (int i = 0; i < heights.length; i++) {
            DiffLine l = lines.get(i);
            // Section strips count as empty, so they never widen the list.
            int len = l.type() == 'S' ? 0 : expand(l.text()).length();
            longest = Math.max(longest, len);
            // Section strips and hunk headers stay one line.
            heights[i] = wrap && l.type() != 'S' && l.type() != '@'
                    ? heightOf(Math.max(1, (len + perRow - 1) / perRow)) : ROW_H;
        }
        HistoryList list = new HistoryList(lines.size(), ROW_H, heights, 0,
                i -> unifiedRow(lines.get(i), a, wrap, perRow, picking, i), null, scroll);
        if (picking != null) picking.attach(list);
        // Unwrapped, the list is as wide as its longest line plus room for the hunk buttons,
        // but never narrower than the viewport.
        double width = wrap ? viewport
                : Math.max(viewport, UNIFIED_GUTTER + longest * charWidth()
                    + HUNK_BUTTON + (picking == null ? 0 : HUNK_BUTTON));
        list.setMinWidth(width);
        list.setPrefWidth(width);
        list.setMaxWidth(width);
        return list;
    }

    private static Node unifiedRow(DiffLine l, Actions a, boolean wrap, int perRow, Picking picking, int index) {
        if (l.type() == 'S') return new HBox(sectionTitle(l));
        String sign = l.type() == '+' || l.type() == '-' ? String.valueOf(l.type()) : "";
        boolean hunk = l.type() == '@';
        String shown = expand(l.text());
        if (wrap && !hunk) shown = wrapped(shown, perRow);
        // The label never shrinks below its text, so long lines scroll instead of being cut off.
        var label = Ui.mono(shown.isEmpty() ? " " : shown, 12, 400, hunk ? "hunk-fg" : "text");
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        label.setAlignment(Pos.TOP_LEFT);
        // The right inset leaves a gap before the hunk buttons.
        label.setPadding(new Insets(2.5, 32, 0, 0));
        HBox.setHgrow(label, Priority.ALWAYS);
        var row = new HBox(
                cell(l.oldNo() == null ? "" : l.oldNo().toString(), 52, "dim", gutter(l.type()), Pos.CENTER_RIGHT),
                cell(l.newNo() == null ? "" : l.newNo().toString(), 52, "dim", gutter(l.type()), Pos.CENTER_RIGHT),
                cell(sign, 22, l.type() == '+' ? "green" : "red", "transparent", Pos.CENTER),
                label);
        boolean picked = picking != null && picking.selected(index);
        // A picked line's highlight replaces its add/remove background.
        row.setStyle("-fx-background-color:" + (picked ? "-st-line-sel" : bg(l.type())) + ";");
        if (picking != null && picking.selectable(index)) {
            // The hand cursor marks the same three gutter cells that accept picking presses.
            for (int c = 0; c < 3; c++) row.getChildren().get(c).setCursor(Cursor.HAND);
        }
        if (hunk && l.action() != null) {
            var b = hunkButton(l, a);
            HBox.setMargin(b, new Insets(1, 12, 1, 0));
            row.getChildren().add(b);
            // The unstaged hunks of a local diff get a second button beside "Stage hunk".
            if (picking != null && "stage".equals(l.action())) {
                var d = Ui.button("Discard hunk", "plain",
                    () -> {
                        // The keys cover every pickable line up to the next header or strip. A
                        // hunk with none of them sends nothing.
                        Set<String> keys = picking.hunkKeys(index);
                        if (!keys.isEmpty()) a.discardLines(keys, true);
                    });
                d.setStyle("-fx-font-size:11px;-fx-padding:0 8 0 8;-fx-min-height:18;-fx-pref-height:18;-fx-max-height:18;");
                d.getStyleClass().add("discard-hunk");
                HBox.setMargin(d, new Insets(1, 12, 1, 0));
                row.getChildren().add(d);
            }
        }
        return row;
    }

    // --- split (side-by-side) mode ---

    /** Split mode: each run of '-' lines followed by '+' lines aligns row by row; the shorter
     *  side is padded with empty (null) entries. */
    private static List<DiffLine[]> pairs(List<DiffLine> lines) {
        List<DiffLine[]> pairs = new ArrayList<>();
        int i = 0;
        while (i < lines.size()) {
            DiffLine l = lines.get(i);
            boolean standalone = l.type() == '@' || l.type() == ' ' || l.type() == 'S';
            if (standalone) {
                // Headers, context lines and section strips fill both sides of one row. A header's
                // right side is an empty header that keeps the action for the button. A strip's
                // right side has empty text, so half() leaves that row blank.
                pairs.add(new DiffLine[]{l,
                        l.type() == '@' ? new DiffLine('@', null, null, "", l.action())
                                : l.type() == 'S' ? new DiffLine('S', null, null, "") : l});
                i++;
                continue;
            }
            List<DiffLine> ds = new ArrayList<>(), as = new ArrayList<>();
            while (i < lines.size() && lines.get(i).type() == '-') ds.add(lines.get(i++));
            while (i < lines.size() && lines.get(i).type() == '+') as.add(lines.get(i++));
            for (int j = 0; j < Math.max(ds.size(), as.size()); j++)
                pairs.add(new DiffLine[]{j < ds.size() ? ds.get(j) : null, j < as.size() ? as.get(j) : null});
        }
        return pairs;
    }

    /**
     * Split mode: one {@link HistoryList} per side, each in its own scroll pane. Both sides
     * share one height array and their vertical scroll positions are bound together, so
     * rows stay aligned.
     */
    private static Region splitPanes(List<DiffLine[]> pairs, Actions a, boolean wrap) {
        ScrollPane left = pane(), right = pane();
        left.getStyleClass().add("diff-left");
        // Both halves scroll as one. The same vvalue reaches the same row on each side only
        // because both lists get the same heights array and so the same total height.
        left.vvalueProperty().bindBidirectional(right.vvalueProperty());
        double[] shown = {0};
        Runnable mount = () -> {
            // Both halves share one width, so the right pane's viewport stands for both.
            shown[0] = viewportWidth(right);
            int perRow = charsIn(shown[0] - HALF_GUTTER);
            double[] heights = new double[pairs.size()];
            int[] longest = {0, 0};
            for (int i = 0; i < heights.length; i++) {
                int rows = 1;
                for (int side = 0; side < 2; side++) {
                    DiffLine l = pairs.get(i)[side];
                    if (l == null || l.type() == 'S') continue;
                    int len = expand(l.text()).length();
                    longest[side] = Math.max(longest[side], len);
                    // A row is as tall as its taller side. Headers and section strips never add
                    // wrapped lines.
                    if (l.type() != '@') rows = Math.max(rows, (len + perRow - 1) / perRow);
                }
                heights[i] = wrap ? heightOf(rows) : ROW_H;
            }
            left.setContent(splitSide(pairs, true, a, left, wrap, perRow, heights, shown[0], longest[0]));
            right.setContent(splitSide(pairs, false, a, right, wrap, perRow, heights, shown[0], longest[1]));
        };
        mount.run();
        // Only `right` is watched: both halves share one width, so one trigger rebuilds both.
        right.viewportBoundsProperty().addListener((o, was, b) -> {
            // Same rule as in unified mode: only a width change of more than half a pixel
            // rebuilds.
            if (b != null && b.getWidth() > 0 && Math.abs(b.getWidth() - shown[0]) > 0.5) mount.run();
        });
        var both = new HBox(left, right);
        // Each pane takes half of the width.
        left.prefWidthProperty().bind(both.widthProperty().divide(2));
        right.prefWidthProperty().bind(both.widthProperty().divide(2));
        left.setMinWidth(0);
        right.setMinWidth(0);
        return both;
    }

    /**
     * One half of the side-by-side split; the shared {@code heights} keep its rows level
     * with the other half.
     */
    private static Node splitSide(List<DiffLine[]> pairs, boolean left, Actions a, ScrollPane scroll,
                                  boolean wrap, int perRow, double[] heights, double viewport, int longest) {
        HistoryList list = new HistoryList(pairs.size(), ROW_H, heights, 0,
            i -> {
                DiffLine[] pair = pairs.get(i);
                return left ? half(pair[0], true, a, null, wrap, perRow)
                            : half(pair[1], false, a, pair[0], wrap, perRow);
            }, null, scroll);
        double width = wrap ? viewport
                : Math.max(viewport, HALF_GUTTER + longest * charWidth() + HUNK_BUTTON);
        list.setMinWidth(width);
        list.setPrefWidth(width);
        list.setMaxWidth(width);
        return list;
    }

    private static Region half(DiffLine l, boolean left, Actions a, DiffLine leftLine, boolean wrap, int perRow) {
        var h = new HBox();
        h.setMinWidth(0);
        if (l != null && l.type() == 'S') {
            if (!l.text().isEmpty()) h.getChildren().add(sectionTitle(l)); // gap rows stay empty
            return h;
        }
        if (l == null) {
            h.setStyle("-fx-background-color:-st-chrome;");
            // A missing side shows an empty number cell on the chrome background and keeps the
            // minimum row height.
            h.getChildren().add(cell("", 52, "dim", "transparent", Pos.CENTER_RIGHT));
            h.setMinHeight(ROW_H);
        } else {
            Integer no = left ? l.oldNo() : l.newNo();
            String sign = l.type() == '+' || l.type() == '-' ? String.valueOf(l.type()) : "";
            boolean hunk = l.type() == '@';
            String shown = expand(l.text());
            if (wrap && !hunk) shown = wrapped(shown, perRow);
            var label = Ui.mono(shown.isEmpty() ? " " : shown, 12, 400, hunk ? "hunk-fg" : "text");
            label.setMinWidth(Double.NEGATIVE_INFINITY);
            label.setAlignment(Pos.TOP_LEFT);
            label.setPadding(new Insets(2.5, 12, 0, 0));
            HBox.setHgrow(label, Priority.ALWAYS);
            h.getChildren().addAll(
                cell(no == null ? "" : no.toString(), 52, "dim", gutter(l.type()), Pos.CENTER_RIGHT),
                cell(sign, 20, left ? "red" : "green", "transparent", Pos.CENTER),
                label);
            h.setStyle("-fx-background-color:" + bg(l.type()) + ";");
            // Only the right half gets a hunk button, so a split header row shows one button, not
            // two.
            if (!left && l.type() == '@' && l.action() != null) { // one button only
                // The header text sits on the pair's left line.
                var b = hunkButton(new DiffLine('@', null, null, leftLine.text(), l.action()), a);
                HBox.setMargin(b, new Insets(1, 12, 1, 0));
                h.getChildren().add(b);
            }
        }
        // A right border separates the left half from the right one.
        if (left) h.setStyle(h.getStyle()
                + "-fx-border-color:transparent -st-line transparent transparent;");
        return h;
    }
}
