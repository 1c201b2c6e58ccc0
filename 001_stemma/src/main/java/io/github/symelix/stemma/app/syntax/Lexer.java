package io.github.symelix.stemma.app.syntax;

/**
 * Splits one line of a language into coloured spans. An instance is shared by every file of its
 * language, so all progress from one line to the next lives in the {@link State}.
 */
interface Lexer {

    /**
     * Lexes one line, continuing from the state the previous line left.
     *
     * @param text  the line, without its line break
     * @param state the state carried over, updated for the next line
     * @param spans receives the spans of the line, in order
     */
    void line(String text, State state, Spans spans);
}
