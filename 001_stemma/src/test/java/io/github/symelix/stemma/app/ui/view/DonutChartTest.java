/*
 * Draws a DonutChart for the values 3 and 1, snapshots its canvas and samples three points in the
 * middle of the ring. The samples check that each value's colour covers its share, measured
 * clockwise from the top.
 */
package io.github.symelix.stemma.app.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.symelix.stemma.app.FxTest;

import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class DonutChartTest {

    @Test
    void eachValueGetsItsShareOfTheRingClockwiseFromTheTop() throws Exception {
        // Three quarters for the first value, the last quarter (top left) for the second.
        PixelReader pixels = FxTest.call(() -> {
            // The ring canvas is the chart's first child. The pixel coordinates below assume its
            // centre is at (50, 50).
            Canvas ring = (Canvas) new DonutChart(List.of(3.0, 1.0), 100, "4", "lines").getChildren().get(0);
            // Snapshotting needs the FX thread, so the pixels are read there and handed back.
            return ring.snapshot(null, null).getPixelReader();
        });
        // Points in the middle of the ring (radius about 43) at 45°, 315° and 135°.
        assertEquals(DonutChart.color(0), opaque(pixels.getColor(80, 20)));
        assertEquals(DonutChart.color(0), opaque(pixels.getColor(80, 80)));
        assertEquals(DonutChart.color(1), opaque(pixels.getColor(20, 20)));
    }

    /**
     * Alpha is dropped as well, so only the rounded colour channels are compared.
     */
    private static Color opaque(Color c) {
        // Snapshots round the channels to bytes; compare in the same form.
        return Color.rgb((int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255));
    }
}
