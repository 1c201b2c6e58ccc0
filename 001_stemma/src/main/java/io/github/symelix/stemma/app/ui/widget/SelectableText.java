package io.github.symelix.stemma.app.ui.widget;

import io.github.symelix.stemma.app.i18n.I18n;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Makes a read-only text view selectable like text on a page: drag to select,
 * double-click a word, triple-click a whole block, ⌘C or Copy to take it out,
 * ⌘A to take it all, right-click for the same from a menu.
 *
 * <p>The view's selectable parts are its visible {@link TextFlow}s (see
 * {@link #flow}), found in document order. The selection is drawn as shapes
 * over the flows (see {@link #refresh()}) and copied from the flows' text,
 * with each flow's {@link #PREFIX} property prepended.
 */
public final class SelectableText {

    /** Set in a flow's properties; the text copied ahead of that flow's content when the selection starts at it. */
    public static final String PREFIX = "copy-prefix";

    private final StackPane root = new StackPane();
    private final Pane layer = new Pane();
    private final Region content;
    private final ContextMenu menu = new ContextMenu();
    private final MenuItem copyItem = new MenuItem();
    /**
     * Anchor is where the selection began and caret is where it currently ends. They may come in
     * either order, and both are null while nothing is selected.
     */
    private Pos anchor;
    private Pos caret;
    private boolean dragging;

    public SelectableText(Region content) {
        this.content = content;
        // Selection shapes sit above the text but never take input.
        layer.setMouseTransparent(true);
        layer.setPickOnBounds(false);
        root.getChildren().addAll(content, layer);
        // Clicking the text takes focus, so ⌘C and ⌘A aim at the selection.
        root.setFocusTraversable(true);
        root.setId("selectable-text");
        root.setCursor(Cursor.TEXT);

        // Filters run before the children's handlers, so a child that consumes the press cannot
        // stop selection. Buttons are exempted in pressed().
        root.addEventFilter(MouseEvent.MOUSE_PRESSED, this::pressed);
        root.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::dragged);
        root.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> dragging = false);

        root.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.C) {
                copy();
                e.consume();
            } else if (e.isShortcutDown() && e.getCode() == KeyCode.A) {
                selectAll();
                e.consume();
            }
        });

        copyItem.setText(I18n.t("Copy"));
        copyItem.setOnAction(e -> copy());
        MenuItem all = new MenuItem(I18n.t("Select all"));
        all.setOnAction(e -> selectAll());
        menu.getItems().addAll(copyItem, all);
        root.setOnContextMenuRequested(e -> {
            // Copy is disabled while nothing is selected.
            copyItem.setDisable(selectedText().isEmpty());
            menu.show(root, e.getScreenX(), e.getScreenY());
            e.consume();
        });

        // Resizing moves the lines, so the selection is redrawn after layout.
        content.widthProperty().addListener((o, a, b) -> Platform.runLater(this::refresh));
        content.heightProperty().addListener((o, a, b) -> Platform.runLater(this::refresh));
    }

    public Region node() { return root; }

    /** One selectable block of text as a single flow. */
    public static TextFlow flow(String text, double size, int weight, String color) {
        Text t = new Text(text);
        t.setStyle(Ui.font(size, weight, false, color));
        TextFlow flow = new TextFlow(t);
        flow.setLineSpacing(3);
        return flow;
    }

    /** The view's flows, in document order. */
    private List<TextFlow> flows() {
        List<TextFlow> out = new ArrayList<>();
        collect(content, out);
        return out;
    }

    private static void collect(Node n, List<TextFlow> out) {
        // A hidden or unmanaged node is skipped along with its whole subtree, so its text is
        // neither hit nor copied.
        if (!n.isVisible() || !n.isManaged()) return;
        if (n instanceof TextFlow f) {
            // An empty flow carries nothing to select or copy.
            if (length(f) > 0) out.add(f);
        } else if (n instanceof Parent p) {
            // Depth-first child order is what makes the list follow document order.
            for (Node c : p.getChildrenUnmodifiable()) collect(c, out);
        }
    }

    private static int length(TextFlow f) {
        int n = 0;
        for (Node c : f.getChildren()) {
            // A non-Text child counts as one position. text() counts the same way, so indexes
            // agree between the two.
            n += c instanceof Text t ? t.getText().length() : 1;
        }
        return n;
    }

    /** The characters of a flow in [from, to): its run texts concatenated; any other child counts as one position and is copied as its label text or a space. */
    private static String text(TextFlow f, int from, int to) {
        StringBuilder sb = new StringBuilder();
        int at = 0;
        for (Node c : f.getChildren()) {
            if (c instanceof Text t) {
                String s = t.getText();
                // This is the overlap of [from, to) with this run's span [at, at + length). For
                // example, a run "hello" starting at 3 with range [5, 6) appends "l".
                int a = Math.max(from, at), b = Math.min(to, at + s.length());
                if (a < b) sb.append(s, a - at, b - at);
                at += s.length();
            } else {
                if (from <= at && at < to) {
                    sb.append(c instanceof Labeled l ? l.getText() : " ");
                }
                at += 1;
            }
        }
        return sb.toString();
    }

    /** A point as (flow, index). */
    private record Pos(int flow, int index) implements Comparable<Pos> {
        @Override
        public int compareTo(Pos o) {
            // Positions are ordered by flow first, then by index within the flow.
            return flow != o.flow ? Integer.compare(flow, o.flow) : Integer.compare(index, o.index);
        }
    }

    /** Where a scene point lies in the flows, or null when there are none. */
    private Pos hit(double sx, double sy) {
        List<TextFlow> flows = flows();
        if (flows.isEmpty()) return null;
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < flows.size(); i++) {
            Bounds b = flows.get(i).localToScene(flows.get(i).getLayoutBounds());
            double dx = sx < b.getMinX() ? b.getMinX() - sx : Math.max(0, sx - b.getMaxX());
            double dy = sy < b.getMinY() ? b.getMinY() - sy : Math.max(0, sy - b.getMaxY());
            // vertical distance dominates: being on the right line beats being near it
            double d = dy * 10_000 + dx;
            if (d < bestD) { bestD = d; best = i; }
        }
        TextFlow f = flows.get(best);
        Bounds b = f.localToScene(f.getLayoutBounds());
        // Clamped inside the flow so that points outside it resolve to its edges.
        double x = Math.max(b.getMinX() + 0.5, Math.min(b.getMaxX() - 0.5, sx));
        double y = Math.max(b.getMinY() + 0.5, Math.min(b.getMaxY() - 0.5, sy));
        int index = f.hitTest(f.sceneToLocal(new Point2D(x, y))).getInsertionIndex();
        // The index is kept within [0, length] so it is always a valid position for text() and
        // rangeShape().
        return new Pos(best, Math.max(0, Math.min(length(f), index)));
    }

    /** Whether a press target lies inside a button, which keeps the press for itself. */
    private static boolean interactive(Object target) {
        // Walks up from the target through its ancestors. A target that is not a node counts as
        // not interactive.
        for (Node n = target instanceof Node node ? node : null; n != null; n = n.getParent()) {
            if (n instanceof ButtonBase) return true;
        }
        return false;
    }

    private void pressed(MouseEvent e) {
        // Only the primary button selects. The filter does not consume the event, so buttons still
        // receive their press.
        if (e.getButton() != MouseButton.PRIMARY || interactive(e.getTarget())) return;
        // Focus on root lets the ⌘C and ⌘A handler receive the keys.
        root.requestFocus();
        Pos p = hit(e.getSceneX(), e.getSceneY());
        if (p == null) return;
        TextFlow f = flows().get(p.flow());
        if (e.getClickCount() == 2) {
            // Double-click selects the word under the pointer.
            String s = text(f, 0, length(f));
            // The index is clamped to the last character so a click past the end still picks the
            // final word; in "foo bar", index 7 selects "bar". Over whitespace, from equals to,
            // which leaves no selection.
            int a = Math.min(p.index(), Math.max(0, s.length() - 1)), from = a, to = a;
            if (!s.isEmpty() && !Character.isWhitespace(s.charAt(a))) {
                while (from > 0 && !Character.isWhitespace(s.charAt(from - 1))) from--;
                while (to < s.length() && !Character.isWhitespace(s.charAt(to))) to++;
            }
            anchor = new Pos(p.flow(), from);
            caret = new Pos(p.flow(), to);
        } else if (e.getClickCount() >= 3) {
            // Three or more clicks take the whole flow.
            anchor = new Pos(p.flow(), 0);
            caret = new Pos(p.flow(), length(f));
        } else {
            anchor = p;
            caret = p;
            // Only a single press starts a drag, so word and block selections are not extended by
            // dragging.
            dragging = true;
        }
        refresh();
    }

    private void dragged(MouseEvent e) {
        if (!dragging || e.getButton() != MouseButton.PRIMARY) return;
        Pos p = hit(e.getSceneX(), e.getSceneY());
        if (p == null) return;
        caret = p;
        refresh();
        // Scrolling happens once per drag event, so the view keeps moving only while the pointer
        // moves.
        scrollTowards(e.getSceneY());
    }

    /**
     * Dragging above or below the nearest enclosing scroll pane nudges it
     * towards the pointer, so a selection can extend past the visible text.
     */
    private void scrollTowards(double sy) {
        for (Node n = root.getParent(); n != null; n = n.getParent()) {
            if (n instanceof ScrollPane sp) {
                Bounds b = sp.localToScene(sp.getLayoutBounds());
                // Moves in steps of 0.03 in scroll value, clamped to the pane's range. Only the
                // nearest enclosing scroll pane moves.
                if (sy < b.getMinY()) sp.setVvalue(Math.max(sp.getVmin(), sp.getVvalue() - 0.03));
                else if (sy > b.getMaxY()) sp.setVvalue(Math.min(sp.getVmax(), sp.getVvalue() + 0.03));
                break;
            }
        }
    }

    /** Selects the whole view. */
    void selectAll() {
        List<TextFlow> flows = flows();
        if (flows.isEmpty()) return;
        // Runs from the start of the first flow to the end of the last.
        anchor = new Pos(0, 0);
        caret = new Pos(flows.size() - 1, length(flows.get(flows.size() - 1)));
        refresh();
    }

    /** Drops the selection. */
    public void clear() {
        anchor = null;
        caret = null;
        dragging = false;
        layer.getChildren().clear();
    }

    /** Whether anything is selected. */
    boolean hasSelection() {
        // An anchor equal to the caret is a bare insertion point, not a selection.
        return anchor != null && caret != null && !anchor.equals(caret);
    }

    /**
     * The selected text across the flows it covers, one flow per line, a flow's
     * prefix attaching only when the selection covers the flow's start.
     */
    public String selectedText() {
        if (!hasSelection()) return "";
        // Normalised so that a comes before b, whichever way the drag went.
        Pos a = anchor.compareTo(caret) <= 0 ? anchor : caret;
        Pos b = anchor.compareTo(caret) <= 0 ? caret : anchor;
        List<TextFlow> flows = flows();
        StringBuilder sb = new StringBuilder();
        // Flows are collected afresh on each call, so this bound stops the loop if fewer flows
        // exist now than when the selection was made.
        for (int i = a.flow(); i <= b.flow() && i < flows.size(); i++) {
            TextFlow f = flows.get(i);
            int from = i == a.flow() ? a.index() : 0;
            int to = i == b.flow() ? b.index() : length(f);
            String s = text(f, from, to);
            // The prefix attaches only when this flow is covered from its start and some of its
            // text is selected.
            if (from == 0 && f.getProperties().get(PREFIX) instanceof String pre && !s.isEmpty()) {
                s = pre + s;
            }
            // Flows are joined by newlines, with none before the first or after the last.
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        return sb.toString();
    }

    /** Copies the selection to the system clipboard. */
    void copy() {
        String s = selectedText();
        // An empty selection leaves the clipboard untouched.
        if (s.isEmpty()) return;
        ClipboardContent c = new ClipboardContent();
        c.putString(s);
        Clipboard.getSystemClipboard().setContent(c);
    }

    /**
     * Repaints the selection shapes over the flows, translating each flow's
     * range shape into the layer through scene coordinates.
     */
    private void refresh() {
        layer.getChildren().clear();
        if (!hasSelection()) return;
        Pos a = anchor.compareTo(caret) <= 0 ? anchor : caret;
        Pos b = anchor.compareTo(caret) <= 0 ? caret : anchor;
        List<TextFlow> flows = flows();
        for (int i = a.flow(); i <= b.flow() && i < flows.size(); i++) {
            TextFlow f = flows.get(i);
            int from = i == a.flow() ? a.index() : 0;
            int to = i == b.flow() ? b.index() : length(f);
            // Skips a flow that covers no characters, such as one where the selection ends at
            // index 0.
            if (from >= to) continue;
            // Horizontal and vertical segments become plain lines, tracking the current point.
            Path area = new Path();
            // Every point is converted using both of its coordinates, so the current point must be
            // tracked through segments that change only one axis.
            double sx = 0, sy = 0;
            for (PathElement el : f.rangeShape(from, to)) {
                if (el instanceof MoveTo m) {
                    sx = m.getX(); sy = m.getY();
                    area.getElements().add(new MoveTo(layerX(f, sx, sy), layerY(f, sx, sy)));
                } else if (el instanceof LineTo l) {
                    sx = l.getX(); sy = l.getY();
                    area.getElements().add(new LineTo(layerX(f, sx, sy), layerY(f, sx, sy)));
                } else if (el instanceof HLineTo h) {
                    sx = h.getX();
                    area.getElements().add(new LineTo(layerX(f, sx, sy), layerY(f, sx, sy)));
                } else if (el instanceof VLineTo v) {
                    sy = v.getY();
                    area.getElements().add(new LineTo(layerX(f, sx, sy), layerY(f, sx, sy)));
                } else if (el instanceof ClosePath) {
                    area.getElements().add(new ClosePath());
                }
            }
            // -st-acc is the theme's accent colour, and the translucency keeps the text readable
            // beneath it.
            area.setStyle("-fx-fill:-st-acc;-fx-stroke:transparent;");
            area.setOpacity(0.3);
            area.setMouseTransparent(true);
            layer.getChildren().add(area);
        }
    }

    private double layerX(TextFlow f, double x, double y) {
        // Converting through scene coordinates accounts for any offset or transform between the
        // flow and the layer.
        return layer.sceneToLocal(f.localToScene(x, y)).getX();
    }

    private double layerY(TextFlow f, double x, double y) {
        return layer.sceneToLocal(f.localToScene(x, y)).getY();
    }
}
