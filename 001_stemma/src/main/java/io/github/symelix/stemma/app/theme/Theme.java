package io.github.symelix.stemma.app.theme;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Scene;
import javafx.scene.paint.Color;

/**
 * Shell chrome themes. Colours live in real stylesheets keyed by {@code -st-*}
 * variables; {@link #color(String)} reads a token's hex straight out of the file so
 * canvas drawing and inline styles share one palette source.
 */
public enum Theme {

    LIGHT("theme-light.css"),
    DARK("theme-dark.css");

    private final String stylesheet;
    /**
     * Filled lazily and published whole. Two threads may each parse the file, but they build equal
     * maps.
     */
    private volatile Map<String, Color> colors;

    Theme(String stylesheet) {
        this.stylesheet = stylesheet;
    }

    /** Stable lowercase key used to store the preference. */
    public String key() {
        // For example, DARK is stored as "dark".
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Only an exact lowercase match counts. Null, "Dark" or an unknown key gives fallback.
     */
    public static Theme fromKey(String key, Theme fallback) {
        for (Theme t : values()) {
            if (t.key().equals(key)) {
                return t;
            }
        }
        return fallback;
    }

    /** The hex of a {@code -st-} token as a {@link Color}, parsed once from the stylesheet. */
    public Color color(String token) {
        Map<String, Color> map = colors;
        if (map == null) {
            map = new HashMap<>();
            try (InputStream in = Theme.class.getResourceAsStream(stylesheet)) {
                // A missing resource reads as empty CSS, so every token comes back grey.
                String css = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Only lowercase names with a 6- or 8-digit hex match. "-st-accent: #3366CC;"
                // stores key "accent"; a var() reference or rgb() value is not picked up.
                Matcher m = Pattern.compile("-st-([a-z0-9-]+)\\s*:\\s*(#[0-9A-Fa-f]{6,8})\\s*;").matcher(css);
                while (m.find()) {
                    // The first declaration of a token wins.
                    map.putIfAbsent(m.group(1), Color.web(m.group(2)));
                }
            } catch (IOException e) {
                // Unreadable stylesheet: every token falls back to grey below.
            }
            colors = map;
        }
        return map.getOrDefault(token, Color.GRAY);
    }

    public Theme toggled() {
        return this == LIGHT ? DARK : LIGHT;
    }

    /** The user's accent override (hex), or "" for the theme default. */
    private static volatile String accent = "";

    public static void setAccent(String hex) {
        // Null clears the override, the same as "".
        accent = hex == null ? "" : hex.strip();
    }

    /** The inline style painting {@code theme} with the active accent, or "" when none is set. */
    public static String accentStyle(Theme theme) {
        return accent.isEmpty() ? "" : AccentColor.style(accent, theme);
    }

    /**
     * Load the base stylesheet plus this theme onto a scene, and apply the active accent
     * override on top.
     */
    public static void apply(Scene scene, Theme theme) {
        // setAll drops earlier sheets. Base goes first so the theme sheet wins ties.
        scene.getStylesheets().setAll(
                Theme.class.getResource("theme-base.css").toExternalForm(),
                Theme.class.getResource(theme.stylesheet).toExternalForm());
        // With no root yet, the accent style is not applied by this call.
        if (scene.getRoot() != null) {
            // Inline -st-* overrides outrank stylesheet vars, so setting them at the root
            // re-colours everything (which reads the tokens) without touching the base hexes.
            scene.getRoot().setStyle(accentStyle(theme));
        }
    }
}
