package io.github.symelix.stemma.app.theme;

/**
 * Semantic colours for the top toolbar's icons. The colour is resolved from the icon's
 * SVG path, so the glyph and its colour cannot drift apart; an unknown icon is grey.
 */
public final class ToolbarColors {

    private ToolbarColors() {}

    /**
     * This is a colour token name, not a hex value.
     */
    static final String GREY = "text-4";

    /** The colour token for {@code icon}'s path, or grey when colouring is off or the icon is unknown. */
    public static String token(final String icon, boolean colored) {
        // A null icon, or colouring turned off, is always grey.
        if (colored && icon != null) {
            // Matching is on the exact path string. Changing one character of a toolbar glyph
            // drops it to grey.
            return switch (icon) {
                case "M3 12h6M15 12h6M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6" -> "ic-green";
                case "M12 4v11M7 10l5 5 5-5M5 20h14", "M12 20V9M7 14l5-5 5 5M5 4h14" -> "ic-blue";
                case "M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5" -> "ic-yellow";
                case "M6 3v12M3 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0M15 6a3 3 0 1 0 6 0a3 3 0 1 0-6 0M18 9c0 4-4 6-12 6" -> "ic-sky";
                case "M6 21V3M15 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0M6 6c0 6 4 12 9 12" -> "ic-orange";
                case "M9 14L4 9l5-5M4 9h11a5 5 0 0 1 0 10h-3" -> "ic-burnt";
                case "M3 3h8l10 10-8 8L3 11zM7.5 7.5h.01" -> "ic-purple";
                // This is the same path as FileIcons.Kind.SCRIPT.
                case "M4 5h16v14H4zM8 10l3 2-3 2M13 14h4" -> "ic-black";
                default -> GREY;
            };
        }
        return GREY;
    }
}
