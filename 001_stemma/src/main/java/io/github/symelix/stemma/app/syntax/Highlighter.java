package io.github.symelix.stemma.app.syntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a {@link Lexer} over all lines of a file and produces the spans per line.
 */
public final class Highlighter {

    /** Lines longer than this are left plain. */
    public static final int MAX_LINE = 2_000;

    private Highlighter() {
    }

    /**
     * Highlights the given lines in order, carrying the lexer state across lines.
     *
     * @param language the language of the file
     * @param lines    the document lines
     * @return one span list per line
     */
    public static List<List<Span>> highlight(Language language, List<String> lines) {
        // The lexer is cached per language, so the same instance serves every file. All progress
        // between lines lives in state.
        Lexer lexer = language.lexer();
        State state = new State();
        List<List<Span>> result = new ArrayList<>(lines.size());
        for (String line : lines) {
            // A long line is left plain and skipped without touching the state, so a comment or
            // string open before it is still open after it. A line of exactly MAX_LINE characters
            // is still highlighted.
            if (line.length() > MAX_LINE) {
                result.add(List.of());
                continue;
            }
            Spans spans = new Spans();
            try {
                lexer.line(line, state, spans);
            } catch (RuntimeException e) {
                // Fall back to plain text for this line and restart with a fresh state.
                state = new State();
                spans = new Spans();
            }
            // After a failure this adds the fresh, empty Spans, so the line comes out plain.
            result.add(spans.result());
        }
        return result;
    }
}
