package io.github.symelix.stemma.app.config;

/**
 * Which Git implementation Stemma uses. BUILT_IN is the default;
 * SYSTEM_GIT uses the installed {@code git} program.
 */
public enum BackendMode {

    /** The built-in implementation. */
    BUILT_IN("builtin"),

    /** The installed {@code git} program. */
    SYSTEM_GIT("system");

    private final String key;

    BackendMode(String key) {
        this.key = key;
    }

    /** Stable key used when persisting the mode. */
    public String key() {
        return key;
    }

    /** Looks up a mode again; anything unknown falls back to {@link #BUILT_IN}. */
    public static BackendMode fromKey(String key) {
        for (var mode : values()) {
            // Comparing from the constant's side lets a null key fall through to BUILT_IN instead
            // of throwing; matching is exact and case-sensitive.
            if (mode.key.equals(key)) return mode;
        }
        return BUILT_IN;
    }

}
