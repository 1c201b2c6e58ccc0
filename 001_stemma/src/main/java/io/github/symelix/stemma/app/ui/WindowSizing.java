/*
 * Works out the main window's starting size and place from a saved size and the usable screen
 * area. A caller first shrinks its wanted minimum to the area with minimum(), passes that minimum
 * and the saved size to initial(), then places the result with centered(). All three are pure
 * functions over the small Size and Area records and keep no state.
 */
package io.github.symelix.stemma.app.ui;

/**
 * The main window's size and place at start: the saved size when it fits the screen, otherwise a
 * default that does, and never below a minimum the screen can hold.
 */
public final class WindowSizing {

    /** The default size for a first start, when the screen has room for it. */
    private static final Size DEFAULT = new Size(1280, 800);

    /** A window size in pixels. */
    public record Size(double width, double height) {

        /** Whether both sides are real, positive numbers; a stage reports NaN before it is shown. */
        public boolean valid() {
            // NaN fails every comparison, so the two positive checks already reject it; isFinite
            // also rules out infinity.
            return width > 0 && height > 0 && Double.isFinite(width) && Double.isFinite(height);
        }
    }

    /** The usable part of a screen: its corner and size. */
    public record Area(double x, double y, double width, double height) {}

    private WindowSizing() {}

    /** The wanted minimum, made smaller where the screen is smaller. */
    public static Size minimum(Size wanted, Area area) {
        return new Size(Math.min(wanted.width(), area.width()), Math.min(wanted.height(), area.height()));
    }

    /**
     * The saved size kept between {@code min} and the screen; without a valid saved size, the
     * default size, shrunk to nine tenths of the screen where that is smaller.
     */
    public static Size initial(Size saved, Area area, Size min) {
        // Example: with no saved size on a 1366 by 768 area, the default becomes min(1280, 1229.4)
        // by min(800, 691.2), that is 1229.4 by 691.2.
        Size wanted = saved != null && saved.valid() ? saved
                : new Size(Math.min(DEFAULT.width(), area.width() * 0.9),
                        Math.min(DEFAULT.height(), area.height() * 0.9));
        // Capped at the area first, then raised to min; when min comes from minimum() it never
        // exceeds the area, so the cap still holds.
        return new Size(Math.max(min.width(), Math.min(wanted.width(), area.width())),
                Math.max(min.height(), Math.min(wanted.height(), area.height())));
    }

    /** The top-left corner {x, y} that centres {@code size} on the area. */
    public static double[] centered(Size size, Area area) {
        // A size larger than the area gives a negative offset, so the corner lies left of or above
        // the area.
        return new double[]{area.x() + (area.width() - size.width()) / 2,
                area.y() + (area.height() - size.height()) / 2};
    }
}
