package io.github.symelix.stemma.app.ui;

/**
 * The optional support link offered to users.
 */
public final class SupportLink {

    /** The donation page. */
    public static final String URL = "https://buymeacoffee.com/stemma-maker";
    public static final String TEXT = "Buy me a coffee";

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private SupportLink() {
    }
}
