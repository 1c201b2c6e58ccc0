/*
 * Holds a commit author's name and email, and derives the initials and the avatar colour token the
 * UI shows for them.
 */
package io.github.symelix.stemma.app.model;

import java.util.Map;

public record Author(String fullName, String email) {

    public static final Author LH = new Author("Lara Holt", "lara.holt@stemma.example");
    public static final Author TW = new Author("Tom Weiss", "t.weiss@stemma.example");
    public static final Author PR = new Author("Paula Roth", "paula@stemma.example");
    public static final Author JK = new Author("Jan Kruse", "jan.kruse@stemma.example");

    /**
     * Fixed emails keep fixed tokens. The lookup is exact, so an email in different letter case
     * falls through to the hash below.
     */
    private static final Map<String, String> KNOWN = Map.of(
            LH.email, "av-lh",
            TW.email, "av-tw",
            PR.email, "av-pr",
            JK.email, "av-jk");

    private static final String[] AVATARS = {"av-lh", "av-tw", "av-pr", "av-jk"};

    /** Up to two initials taken from the full name, e.g. "Lara Holt" → "LH". */
    public String initials() {
        var sb = new StringBuilder();
        for (String w : fullName.trim().split("\\s+"))
            if (!w.isEmpty() && sb.length() < 2)
                sb.append(Character.toUpperCase(w.charAt(0)));
        return sb.length() == 0 ? "?" : sb.toString();
    }

    /** Stable avatar colour for any email — known demo authors keep their slot. */
    public String avatarToken() {
        String known = KNOWN.get(email);
        if (known != null) return known;
        // floorMod keeps the index in 0 to 3 even when the hash is negative. Lowercasing gives
        // emails that differ only in case the same slot.
        return AVATARS[Math.floorMod(email.toLowerCase().hashCode(), AVATARS.length)];
    }
}
