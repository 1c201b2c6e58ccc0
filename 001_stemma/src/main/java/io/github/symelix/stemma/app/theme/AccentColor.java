/*
 * Turns a user's #rrggbb accent into colours for a theme. parse reads the text, and adjusted
 * shifts it toward black or white until its WCAG contrast against the theme's main colour reaches
 * 3. style then turns the result and its tints into looked-up colour tokens. Every public method
 * taking text goes through parse, so text that is not a colour yields empty, 1 or "".
 */
package io.github.symelix.stemma.app.theme;

import java.util.Locale;
import java.util.Optional;

import javafx.scene.paint.Color;

/**
 * A colour chosen by the user ({@code #rrggbb}): its contrast against a theme's
 * background ({@code -st-main}), a shade of it that reaches 3 : 1, and the inline style
 * that paints the accent tokens with it.
 */
public final class AccentColor {

    /** The swatches offered in the settings, each {name, hex}. The first is Stemma's own orange. */
    public static final String[][] PALETTE = {
            {"Orange", "#e8590c"}, {"Red", "#e03131"}, {"Pink", "#c2255c"}, {"Grape", "#9c36b5"},
            {"Violet", "#6741d9"}, {"Indigo", "#3b5bdb"}, {"Blue", "#1c7ed6"}, {"Cyan", "#0c8599"},
            {"Teal", "#099268"}, {"Green", "#2f9e44"}, {"Lime", "#66a80f"}, {"Yellow", "#f08c00"}};

    /** The contrast the accent must reach against the background. */
    private static final double MIN_CONTRAST = 3.0;

    private AccentColor() {}

    /** The red, green and blue of {@code #rrggbb} (surrounding space ignored); empty for anything else. */
    public static Optional<int[]> parse(String text) {
        if (text == null || !text.strip().matches("#[0-9a-fA-F]{6}")) {
            return Optional.empty();
        }
        // Radix 16 over the six digits: "#ff8000" gives 0xff8000, split by the shifts into 255,
        // 128 and 0.
        int v = Integer.parseInt(text.strip().substring(1), 16);
        return Optional.of(new int[]{v >> 16 & 0xff, v >> 8 & 0xff, v & 0xff});
    }

    /** The lowercase {@code #rrggbb} form. */
    public static String hex(int[] rgb) {
        // %02x pads each channel, so 5 becomes "05"; each channel must lie in 0 to 255 to print as
        // two digits.
        return String.format(Locale.ROOT, "#%02x%02x%02x", rgb[0], rgb[1], rgb[2]);
    }

    /** The WCAG contrast ratio (1 to 21) of {@code hex} against the theme's background; 1 when not a colour. */
    public static double contrastOf(String hex, Theme theme) {
        return parse(hex).map(rgb -> contrast(rgb, background(theme))).orElse(1.0);
    }

    /**
     * The colour as it is used on {@code theme}: unchanged when it reaches 3 : 1, otherwise
     * darkened (light theme) or lightened (dark theme) in small steps until it does.
     */
    public static Optional<int[]> adjusted(String hex, Theme theme) {
        return parse(hex).map(rgb -> {
            int[] bg = background(theme);
            int[] toward = theme == Theme.DARK ? new int[]{255, 255, 255} : new int[]{0, 0, 0};
            int[] c = rgb;
            // Twenty steps of 5 % end at pure black or white, which always passes.
            for (int step = 1; step <= 20 && contrast(c, bg) < MIN_CONTRAST; step++) {
                // Each step mixes from the original rgb, not from c, so rounding never builds up:
                // step 3 moves it 15 % of the way.
                c = mix(rgb, toward, step * 0.05);
            }
            return c;
        });
    }

    /**
     * The inline style that redefines the accent tokens for {@code accent} on {@code theme}, or ""
     * when it is not a colour. The soft, faint and selection tints are the accent laid over the
     * background; the text on the accent is white or near black, whichever reads better.
     */
    public static String style(String accent, Theme theme) {
        return adjusted(accent, theme).map(acc -> {
            int[] bg = background(theme);
            // Ties go to white, since >= prefers it.
            int[] onAcc = contrast(acc, new int[]{255, 255, 255}) >= contrast(acc, new int[]{26, 26, 26})
                    ? new int[]{255, 255, 255} : new int[]{26, 26, 26};
            return "-st-acc: " + hex(acc) + ";"
                    + "-st-acc-soft: " + hex(mix(bg, acc, 0.18)) + ";"
                    + "-st-acc-faint: " + hex(mix(bg, acc, 0.08)) + ";"
                    + "-st-acc-lib-sel: " + hex(mix(bg, acc, 0.12)) + ";"
                    + "-st-on-acc: " + hex(onAcc) + ";";
        }).orElse("");
    }

    private static int[] background(Theme theme) {
        Color c = theme.color("main");
        // Color channels run from 0 to 1; scaling by 255 and rounding gives the int form that mix
        // and luminance expect.
        return new int[]{(int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
                (int) Math.round(c.getBlue() * 255)};
    }

    /** {@code a} moved the fraction {@code t} of the way to {@code b}. */
    private static int[] mix(int[] a, int[] b, double t) {
        int[] c = new int[3];
        for (int i = 0; i < 3; i++) {
            // For t = 0.18 from a background channel of 255 toward 0: 255 - 45.9 = 209.1, rounded
            // to 209.
            c[i] = (int) Math.round(a[i] + (b[i] - a[i]) * t);
        }
        return c;
    }

    private static double contrast(int[] a, int[] b) {
        double la = luminance(a);
        double lb = luminance(b);
        // The +0.05 keeps the ratio finite for black. White on black gives 1.05 / 0.05 = 21, equal
        // colours give 1, and the order of the arguments does not matter.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** The relative luminance as WCAG defines it. */
    private static double luminance(int[] rgb) {
        double l = 0;
        double[] weight = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double c = rgb[i] / 255.0;
            // Each channel is linearised, the low part by a straight line and the rest by the
            // power curve, then weighted by its share of brightness.
            l += weight[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }
}
