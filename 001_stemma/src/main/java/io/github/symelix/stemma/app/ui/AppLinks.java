package io.github.symelix.stemma.app.ui;

/**
 * Where the app points people: the project website with its FAQ, and the source
 * repository.
 */
final class AppLinks {
    /**
     * Each address is held as a complete absolute string.
     */
    static final String REPOSITORY = "https://code.example/stemma";
    static final String WEBSITE = "https://stemma.example/";
    static final String FAQ = "https://stemma.example/faq.html";

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private AppLinks() {
    }
}
