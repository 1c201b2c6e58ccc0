/*
 * Builds theme-aware glyphs: both public methods make a style string from -st- tokens and hand it
 * to glyph, which scales a 24-unit SVG path into a fixed-size Pane that lets clicks through.
 */
package io.github.symelix.stemma.app.theme;

import javafx.scene.layout.Pane;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * Glyphs of the interface: an SVG path on a 24-unit grid, scaled to the size asked for and
 * coloured by a theme token, so an icon follows the theme and the accent like text does.
 */
public final class Icons {

    private Icons() {}

    /** A stroked glyph {@code size} px square in the colour of {@code -st-<token>}. */
    public static Pane icon(String svgPath, double size, double strokeWidth, String token) {
        // Only the stroke carries the token colour; the fill is transparent.
        return glyph(svgPath, size, "-fx-fill: transparent; -fx-stroke: -st-" + token + "; "
                + "-fx-stroke-width: " + strokeWidth + "; -fx-stroke-line-cap: round; -fx-stroke-line-join: round;");
    }

    /** Like {@link #icon}, but the shape is filled in the same colour as its outline. */
    public static Pane iconFilled(String svgPath, double size, double strokeWidth, String token) {
        return glyph(svgPath, size, "-fx-fill: -st-" + token + "; -fx-stroke: -st-" + token + "; "
                + "-fx-stroke-width: " + strokeWidth + "; -fx-stroke-line-cap: round; -fx-stroke-line-join: round;");
    }

    private static Pane glyph(String svgPath, double size, String style) {
        SVGPath glyph = new SVGPath();
        glyph.setContent(svgPath);
        // The looked-up colours resolve against the scene's stylesheets, as for text.
        glyph.setStyle(style);
        // A size of 18 gives 0.75, so a path point at 24 lands at 18.
        double scale = size / 24.0;
        // The pivot is 0,0, so the 24-unit grid maps onto [0, size].
        glyph.getTransforms().add(new Scale(scale, scale, 0, 0));
        Pane box = new Pane(glyph);
        // Min, pref and max are all size, so a layout can neither shrink nor stretch the box.
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        // A click on the glyph belongs to the button or row around it.
        box.setMouseTransparent(true);
        return box;
    }
}
