package io.github.symelix.stemma.app.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class HistoryListTest {

    @Test
    void onlyTheRowsInViewAreCreatedAndPainted() throws Exception {
        FxTest.call(() -> {
            double[] heights = new double[1000];
            Arrays.fill(heights, 20);
            heights[1] = 50;
            List<Integer> made = new ArrayList<>();
            int[] painted = new int[2];
            ScrollPane scroll = new ScrollPane();
            HistoryList list = new HistoryList(1000, 20, heights, 30, i -> {
                made.add(i);
                return new Label("row " + i);
            }, (g, from, to) -> {
                painted[0] = from;
                painted[1] = to;
            }, scroll);
            scroll.setContent(list);
            new Scene(scroll, 300, 200);
            scroll.applyCss();
            scroll.layout();
            // About 200 px of rows: row 0, the tall row 1 and about six more.
            assertTrue(made.size() >= 8 && made.size() <= 10, made.toString());
            assertEquals(0, painted[0]);
            assertEquals(made.size(), painted[1]);
            made.clear();
            scroll.setVvalue(1);
            assertEquals(999, made.get(made.size() - 1));
            assertTrue(made.get(0) > 985 && painted[0] == made.get(0) && painted[1] == 1000);
            // The rows that left the view are gone: the canvas and the rows in view remain.
            assertEquals(made.size() + 1, list.getChildrenUnmodifiable().size());

            assertEquals(0, list.rowAtY(19.9));
            assertEquals(1, list.rowAtY(20));
            assertEquals(1, list.rowAtY(69.9));
            assertEquals(2, list.rowAtY(70));
            assertEquals(999, list.rowAtY(20 * 999 + 49));
            assertEquals(-1, list.rowAtY(-1));
            assertEquals(-1, list.rowAtY(20 * 999 + 50));
            return null;
        });
    }

    @Test
    void theLanesHaveEightColoursOfTheirOwnInEachTheme() {
        for (Theme theme : Theme.values()) {
            var colours = new HashSet<Color>();
            for (int lane = 0; lane < 8; lane++) {
                Color c = GraphColors.defaults().base(theme, lane);
                assertNotEquals(Color.GRAY, c, "lane " + lane + " is not in the stylesheet");
                colours.add(c);
            }
            assertEquals(8, colours.size());
            assertEquals(GraphColors.defaults().base(theme, 0), GraphColors.defaults().base(theme, 8));
        }
    }
}
