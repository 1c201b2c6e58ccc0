package io.github.symelix.stemma.app.model;

/** One line of a unified diff, with old/new line numbers where applicable. */
public record DiffLine(
        char type, // '+', '-', ' ' or '@' (hunk header)
        Integer oldNo,
        Integer newNo,
        String text,
        String action // optional action label, or null
) {
    /** Common case: a plain content/header line without an action. */
    public DiffLine(char type, Integer oldNo, Integer newNo, String text) {
        // A null action means no action label.
        this(type, oldNo, newNo, text, null);
    }

    /**
     * This returns a copy with only the action replaced.
     */
    public DiffLine withAction(String newAction) {
        return new DiffLine(type, oldNo, newNo, text, newAction);
    }
}
