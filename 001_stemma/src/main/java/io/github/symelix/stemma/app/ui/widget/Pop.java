package io.github.symelix.stemma.app.ui.widget;

import io.github.symelix.stemma.app.theme.Theme;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Screen;

/**
 * Shared popup chrome. Every flyout renders the {@code popover} look and is
 * styled with the given theme.
 */
public final class Pop {

    private Pop() {}

    /**
     * Shows {@code content} as a {@code popover} anchored beneath {@code anchor},
     * at the anchor's left edge plus {@code dx} and its bottom plus {@code dy}.
     */
    public static Popup show(Node anchor, Region content, Theme theme, double dx, double dy, Runnable onHidden) {
        Popup p = new Popup();
        p.setAutoHide(true);
        content.getStyleClass().add("popover");
        p.getContent().add(content);
        // The popup has its own scene, so the theme must be applied to it separately. The
        // transparent root leaves only the popover's own background visible.
        Theme.apply(p.getScene(), theme);
        p.getScene().getRoot().setStyle(Theme.accentStyle(theme) + "-fx-background-color: transparent;");
        if (onHidden != null) p.setOnHidden(e -> onHidden.run());

        // Anchor bounds in screen coordinates, which is what Popup.show takes.
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        p.show(anchor, b.getMinX() + dx, b.getMaxY() + dy);
        return p;
    }

    /**
     * Shows {@code content} as a {@code popover} with its top-left corner at
     * (x, y) on screen, shifted so it stays on the monitor under that point.
     */
    public static Popup showAt(Node owner, Region content, Theme theme,
                               double x, double y, Runnable onHidden) {
        Popup p = new Popup();
        p.setAutoHide(true);
        content.getStyleClass().add("popover");
        p.getContent().add(content);
        Theme.apply(p.getScene(), theme);
        p.getScene().getRoot().setStyle(Theme.accentStyle(theme) + "-fx-background-color: transparent;");
        if (onHidden != null) p.setOnHidden(e -> onHidden.run());

        // Show at the point, then correct by where the content's corner actually landed.
        p.show(owner, x, y);
        // Null when the content is not in a showing window, in which case no correction is made.
        Point2D corner = content.localToScreen(0, 0);
        if (corner != null) {
            p.setX(p.getX() + (x - corner.getX()));
            p.setY(p.getY() + (y - corner.getY()));
        }

        // The monitor under the point, or the primary screen when the point lies on none.
        ObservableList<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);
        Rectangle2D area = (screens.isEmpty() ? Screen.getPrimary() : screens.get(0)).getVisualBounds();
        // Sizes are read after show, once the content has been laid out.
        double w = content.getBoundsInParent().getWidth();
        double h = content.getBoundsInParent().getHeight();
        // Overflowing the right edge moves the popup left so it ends at x, but never past the
        // screen's left edge. For example, maxX 1920, x 1800 and w 300 shift it by -300.
        double shiftX = x + w > area.getMaxX() ? Math.max(area.getMinX() - x, -w) : 0;
        // Overflowing the bottom lifts the popup to sit on the screen's bottom edge, but never
        // above the top. For example, maxY 1080, y 1000 and h 200 shift it by -120.
        double shiftY = y + h > area.getMaxY() ? Math.max(area.getMinY() - y, area.getMaxY() - h - y) : 0;
        if (shiftX != 0 || shiftY != 0) {
            p.setX(p.getX() + shiftX);
            p.setY(p.getY() + shiftY);
        }
        return p;
    }
}
