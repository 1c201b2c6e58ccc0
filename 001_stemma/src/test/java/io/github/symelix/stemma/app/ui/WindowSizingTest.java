/*
 * Tests WindowSizing together with WindowMemory. The size a window had before it was maximised is
 * offered on the next start and centred on the usable screen area. Any saved size is clamped
 * between the minimum and the screen, and a screen smaller than the minimum lowers the minimum.
 */
package io.github.symelix.stemma.app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.symelix.stemma.app.config.WindowMemory;
import io.github.symelix.stemma.app.ui.WindowSizing.Area;
import io.github.symelix.stemma.app.ui.WindowSizing.Size;

import org.junit.jupiter.api.Test;

class WindowSizingTest {

    /**
     * Area(x, y, width, height): a 1600 x 900 area offset to (100, 50), as the centring result
     * below bears out.
     */
    private static final Area SCREEN = new Area(100, 50, 1600, 900);
    private static final Size MIN = new Size(800, 560);

    /**
     * The stage is faked with a mutable array of width, height and a maximised flag, read through
     * a WindowMemory.State.
     */
    @Test
    void aSizeLeftBeforeMaximisingIsRestoredCentred() {
        // As StemmaApp wires it: the stage is normal at 1000 x 700, then maximised to the screen.
        double[] stage = {1000, 700, 0};
        // The clock handed to WindowMemory; the maximise is stamped 1_000_000_000 after the
        // resize.
        long[] now = {0};
        var memory = new WindowMemory(new WindowMemory.State() {
            @Override public double width() { return stage[0]; }
            @Override public double height() { return stage[1]; }
            @Override public boolean maximized() { return stage[2] == 1; }
            @Override public boolean minimized() { return false; }
            @Override public boolean fullScreen() { return false; }
        }, () -> now[0]);
        memory.sizeChanged();
        now[0] = 1_000_000_000L;
        stage[0] = 1600;
        stage[1] = 900;
        stage[2] = 1;
        memory.stateChanged();
        // memory.last() must still give 1000 x 700 even though the stage now reports 1600 x 900
        // while maximised.
        Size size = WindowSizing.initial(memory.last(), SCREEN, WindowSizing.minimum(MIN, SCREEN));
        assertEquals(new Size(1000, 700), size);
        // Centring: x = 100 + (1600 - 1000) / 2 = 400 and y = 50 + (900 - 700) / 2 = 150.
        assertArrayEquals(new double[]{400, 150}, WindowSizing.centered(size, SCREEN));
    }

    @Test
    void theSizeStaysBetweenTheMinimumAndTheScreen() {
        // 3000 x 2000 is cut to the 1600 x 900 screen, and 300 x 200 is raised to the 800 x 560
        // minimum.
        assertEquals(new Size(1600, 900), WindowSizing.initial(new Size(3000, 2000), SCREEN, MIN));
        assertEquals(MIN, WindowSizing.initial(new Size(300, 200), SCREEN, MIN));
        // No usable saved size: the default, at most nine tenths of the screen.
        assertEquals(new Size(1280, 800), WindowSizing.initial(new Size(Double.NaN, 600), SCREEN, MIN));
        // On a 1200 x 800 screen nine tenths is 1080 x 720, which caps the default; on the 1600 x
        // 900 screen above, nine tenths is 1440 x 810, so 1280 x 800 fits uncapped.
        assertEquals(new Size(1080, 720), WindowSizing.initial(null, new Area(0, 0, 1200, 800), MIN));
        // A screen smaller than the wanted minimum lowers the minimum to the screen.
        Area small = new Area(0, 0, 700, 500);
        // 800 x 560 is cut to the 700 x 500 screen, and a window with no saved size then opens at
        // exactly that.
        Size min = WindowSizing.minimum(MIN, small);
        assertEquals(new Size(700, 500), min);
        assertEquals(min, WindowSizing.initial(null, small, min));
    }
}
