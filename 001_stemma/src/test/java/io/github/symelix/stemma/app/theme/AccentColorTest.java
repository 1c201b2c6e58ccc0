/*
 * Checks the user's accent colour. AccentColor parses only "#rrggbb" hex, measures contrast
 * against a theme and darkens or lightens a colour to reach 3:1. It also builds a style string of
 * "-st-" tokens, which Theme.apply puts on a scene. The JavaFX test reads the painted text fills
 * after a CSS pass and sets the shared accent back to "" at the end.
 */
package io.github.symelix.stemma.app.theme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.symelix.stemma.app.FxTest;
import io.github.symelix.stemma.app.ui.widget.Ui;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class AccentColorTest {

    @Test
    void theThemeAndTheAccentColourTheWindow() throws Exception {
        // FxTest.call runs the block on the JavaFX thread. The labels need a scene and an applyCss
        // pass before getTextFill reflects the stylesheet.
        FxTest.call(() -> {
            Label text = Ui.label("x", 12, 400, "text");
            Label accent = Ui.label("x", 12, 400, "acc");
            Scene scene = new Scene(new StackPane(text, accent));
            // With an empty accent the theme's own "acc" colour is painted, as the next assertion
            // checks.
            Theme.setAccent("");
            Theme.apply(scene, Theme.LIGHT);
            scene.getRoot().applyCss();
            assertEquals(Theme.LIGHT.color("acc"), accent.getTextFill());
            // A dark navy accent on the dark theme is lightened to 3 : 1 and painted in its place.
            Theme.setAccent("#1a237e");
            Theme.apply(scene, Theme.DARK);
            scene.getRoot().applyCss();
            assertEquals(Theme.DARK.color("text"), text.getTextFill());
            // The expected fill comes from the same adjusted call rather than fixed numbers, so
            // the check holds whichever shade the adjustment picks.
            int[] shade = AccentColor.adjusted("#1a237e", Theme.DARK).orElseThrow();
            assertEquals(Color.rgb(shade[0], shade[1], shade[2]), accent.getTextFill());
            Theme.setAccent("");
            return null;
        });
    }

    @Test
    void onlyHexColoursParse() {
        // Surrounding spaces are stripped and uppercase digits are accepted, while hex always
        // prints lowercase.
        assertArrayEquals(new int[]{232, 89, 12}, AccentColor.parse(" #E8590C ").orElseThrow());
        assertEquals("#e8590c", AccentColor.hex(new int[]{232, 89, 12}));
        // null, empty, three-digit, missing "#", eight-digit and non-hex inputs all give an empty
        // Optional.
        for (String bad : new String[]{null, "", "#abc", "e8590c", "#e8590c00", "#e8590g"}) {
            assertTrue(AccentColor.parse(bad).isEmpty(), bad);
        }
        // A colour name does not parse, so style returns an empty string instead of a style.
        assertEquals("", AccentColor.style("orange", Theme.LIGHT));
    }

    @Test
    void aColourBelowThreeToOneIsDarkenedOnLightAndLightenedOnDark() {
        assertTrue(AccentColor.contrastOf("#ffe066", Theme.LIGHT) < 3);
        int[] darker = AccentColor.adjusted("#ffe066", Theme.LIGHT).orElseThrow();
        assertTrue(AccentColor.contrastOf(AccentColor.hex(darker), Theme.LIGHT) >= 3);
        // The channel sum falls below the original 255 + 224 + 102, which shows that the colour
        // was darkened on the light theme.
        assertTrue(darker[0] + darker[1] + darker[2] < 255 + 224 + 102);
        int[] lighter = AccentColor.adjusted("#1a237e", Theme.DARK).orElseThrow();
        assertTrue(AccentColor.contrastOf(AccentColor.hex(lighter), Theme.DARK) >= 3);
        assertTrue(lighter[0] + lighter[1] + lighter[2] > 26 + 35 + 126);
        // Enough contrast already: unchanged.
        assertEquals("#1c7ed6", AccentColor.hex(AccentColor.adjusted("#1c7ed6", Theme.LIGHT).orElseThrow()));
        // Black against the light theme measures 21, the top of the contrast-ratio scale.
        assertEquals(21, AccentColor.contrastOf("#000000", Theme.LIGHT), 0.01);
        String style = AccentColor.style("#1c7ed6", Theme.LIGHT);
        for (String token : new String[]{"acc", "acc-soft", "acc-faint", "acc-lib-sel", "on-acc"}) {
            assertTrue(style.contains("-st-" + token + ": #"), token);
        }
        // The style starts with the unchanged accent and every declaration ends with ";".
        assertTrue(style.startsWith("-st-acc: #1c7ed6;") && style.endsWith(";"));
    }
}
