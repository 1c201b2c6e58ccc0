package io.github.symelix.stemma.app.syntax;

/**
 * Lexer for CSS and SCSS, optionally recognising {@code //} line comments. State: {@code 0} in
 * code, {@code 1} inside a block comment, {@code 2}/{@code 3} inside a double/single quoted
 * string.
 */
final class CssLexer implements Lexer {

    /**
     * Besides mode, the lexer keeps its place in State, and all of it carries over to the next
     * line. depth counts open braces, and flag is true while in a value after a colon. aux is 0
     * for an unclassified piece, 1 for a selector, 2 for a declaration and 3 for an at-rule
     * condition.
     */
    private static final int NORMAL = 0;
    private static final int COMMENT = 1;
    private static final int STRING_DOUBLE = 2;
    private static final int STRING_SINGLE = 3;

    private final boolean lineComments;

    /**
     * Creates a CSS-family lexer.
     *
     * @param lineComments whether {@code //} line comments are recognised
     */
    CssLexer(boolean lineComments) {
        this.lineComments = lineComments;
    }

    @Override
    public void line(String text, State state, Spans spans) {
        int length = text.length();
        int pos = 0;

        // Resume a construct continued from the previous line.
        if (state.mode == COMMENT) {
            int end = text.indexOf("*/", 0);
            if (end < 0) {
                spans.add(0, length, Kind.COMMENT);
                return;
            }
            spans.add(0, end + 2, Kind.COMMENT);
            state.mode = NORMAL;
            pos = end + 2;
        } else if (state.mode == STRING_DOUBLE || state.mode == STRING_SINGLE) {
            // The quote is recovered from the mode, and the span starts at column 0.
            pos = string(text, 0, 0, state.mode == STRING_DOUBLE ? '"' : '\'', state, spans);
        }

        while (pos < length) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                if (end < 0) {
                    spans.add(pos, length, Kind.COMMENT);
                    state.mode = COMMENT;
                    return;
                }
                spans.add(pos, end + 2, Kind.COMMENT);
                pos = end + 2;
            } else if (lineComments && text.startsWith("//", pos)) {
                spans.add(pos, length, Kind.COMMENT);
                return;
            } else if (c == '"' || c == '\'') {
                // Comments and strings are tested before the value and selector branches, so they
                // keep their kind inside values too.
                state.mode = c == '"' ? STRING_DOUBLE : STRING_SINGLE;
                pos = string(text, pos + 1, pos, c, state, spans);
            } else if (c == '{') {
                // Entering a block starts a new unclassified piece one level deeper.
                state.depth++;
                state.flag = false;
                state.aux = 0;
                pos++;
            } else if (c == '}') {
                // A stray '}' never drives the depth below zero.
                state.depth = Math.max(0, state.depth - 1);
                state.flag = false;
                state.aux = 0;
                pos++;
            } else if (c == ';') {
                // ';' ends a declaration or an at-rule, so the next piece is classified afresh.
                state.flag = false;
                state.aux = 0;
                pos++;
            } else if (state.flag) {
                // After a property or variable colon: a value.
                pos = value(text, pos, spans);
            } else if (c == '@') {
                // '@name' is either an at-rule or a variable, told apart by the colon that
                // follows a variable.
                int end = pos + 1;
                while (end < length && (Character.isLetterOrDigit(text.charAt(end))
                        || text.charAt(end) == '-' || text.charAt(end) == '_')) {
                    end++;
                }
                // Only spaces, not tabs, may stand between the name and its colon.
                int colon = end;
                while (colon < length && text.charAt(colon) == ' ') {
                    colon++;
                }
                // Known at-rule names stay keywords even before a colon. "@primary: #fff" is a
                // variable whose value follows, while "@media screen" is a keyword whose condition
                // is lexed as values.
                boolean variable = colon < length && text.charAt(colon) == ':'
                        && !isAtRule(text.substring(pos + 1, end));
                if (variable) {
                    spans.add(pos, end, Kind.META);
                    state.flag = true;
                    pos = colon + 1;
                } else {
                    spans.add(pos, end, Kind.KEYWORD);
                    state.aux = 3; // after an at-rule: the condition consumed as a value
                    pos = end;
                }
            } else if (state.aux == 3) {
                // Inside an at-rule condition: values.
                pos = value(text, pos, spans);
            } else {
                if (state.aux == 0) {
                    // Classify the piece once, until the next '{', '}' or ';'.
                    state.aux = classify(text, pos, state.depth);
                }
                if (state.aux == 2) {
                    // A declaration: the name runs up to a colon, semicolon or brace.
                    int end = pos;
                    // The name may contain spaces and stops at ':', ';' or a brace. Trailing
                    // blanks are trimmed from the span, so "color : red" colours just "color".
                    while (end < length && text.charAt(end) != ':' && text.charAt(end) != ';'
                            && text.charAt(end) != '}' && text.charAt(end) != '{') {
                        end++;
                    }
                    int nameEnd = end;
                    while (nameEnd > pos && Character.isWhitespace(text.charAt(nameEnd - 1))) {
                        nameEnd--;
                    }
                    // Custom properties and variables are highlighted as meta, not as keys.
                    boolean custom = text.charAt(pos) == '$' || text.startsWith("--", pos);
                    spans.add(pos, nameEnd, custom ? Kind.META : Kind.KEY);
                    pos = end;
                    // With no colon on this line, flag stays false and aux stays 2, so the next
                    // piece is still read as a declaration name.
                    if (pos < length && text.charAt(pos) == ':') {
                        state.flag = true;
                        pos++;
                    }
                } else {
                    // selector() and value() always advance by at least one character, which keeps
                    // this loop moving.
                    pos = selector(text, pos, spans);
                }
            }
        }
    }

    /**
     * Tells whether the name after an {@code @} is a known at-rule or directive.
     *
     * @param name the name without the {@code @}
     * @return {@code true} for a known at-rule
     */
    private static boolean isAtRule(String name) {
        switch (name) {
            case "media":
            case "import":
            case "charset":
            case "font-face":
            case "keyframes":
            case "supports":
            case "page":
            case "namespace":
            case "layer":
            case "container":
            case "property":
            case "include":
            case "mixin":
            case "extend":
            case "if":
            case "else":
            case "each":
            case "for":
            case "while":
            case "function":
            case "return":
            case "use":
            case "forward":
            case "at-root":
            case "debug":
            case "warn":
            case "error":
            case "plugin":
            case "viewport":
            case "counter-style":
            case "-webkit-keyframes":
            case "-moz-keyframes":
                return true;
            default:
                return false;
        }
    }

    /**
     * Tells whether the piece starting at a given position is a selector or a declaration: a
     * {@code $variable} is a declaration, at top level everything is a selector, otherwise a
     * {@code '{'} ahead means a selector and a {@code ';'} or {@code '}'} ahead a declaration.
     *
     * @param text  the line
     * @param from  the position the piece starts at
     * @param depth the current nesting depth
     * @return 1 for a selector, 2 for a declaration or variable
     */
    private static int classify(String text, int from, int depth) {
        // A '$' piece is a declaration even at top level, where SCSS variables are declared.
        if (text.charAt(from) == '$') {
            return 2;
        }
        // At top level everything else is a selector, including "a:hover".
        if (depth == 0) {
            return 1;
        }
        // Only the rest of this line is searched, and the first '{', ';' or '}' decides. "a:hover
        // {" is a selector and "color: red;" a declaration.
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                return 1;
            }
            if (c == ';' || c == '}') {
                return 2;
            }
        }
        // The line ends mid-piece: a colon followed by whitespace or the line end is a
        // declaration, otherwise (no colon, or a pseudo-class) it stays a selector.
        int colon = text.indexOf(':', from);
        // "color:" and "color: red" give 2, and "a:hover" gives 1. A colon at from itself, as in
        // ":root", also gives 1.
        return colon > from && (colon + 1 >= text.length()
                || Character.isWhitespace(text.charAt(colon + 1))) ? 2 : 1;
    }

    /**
     * Highlights a string up to its closing quote or the end of the line.
     *
     * @param text      the line
     * @param from      the position after the opening quote
     * @param spanStart the opening quote position (or resume position)
     * @param quote     the quote character
     * @param state     the lexer state
     * @param spans     the collected spans
     * @return the position where the string ends
     */
    private int string(String text, int from, int spanStart, char quote, State state, Spans spans) {
        int length = text.length();
        int pos = from;
        while (pos < length) {
            char c = text.charAt(pos);
            // A backslash escapes the next character, so an escaped quote does not close. Stepping
            // past the line end just ends the loop.
            if (c == '\\') {
                pos += 2;
            } else if (c == quote) {
                spans.add(spanStart, pos + 1, Kind.STRING);
                state.mode = NORMAL;
                return pos + 1;
            } else {
                pos++;
            }
        }
        spans.add(spanStart, length, Kind.STRING);
        // The string runs on only when the line ends in a backslash. An empty line or any other
        // ending resets the mode.
        if (length == 0 || text.charAt(length - 1) != '\\') {
            state.mode = NORMAL;
        }
        return length;
    }

    /**
     * Highlights a selector part at the given position: classes and IDs (types), pseudo classes
     * and elements (meta), attribute selectors, tags, and the universal and parent selectors.
     *
     * @param text  the line
     * @param pos   the position
     * @param spans the collected spans
     * @return the position after the selector part
     */
    private static int selector(String text, int pos, Spans spans) {
        int length = text.length();
        char c = text.charAt(pos);
        int end = pos + 1;
        // A '.' or '#' with no name after it is still a one-character TYPE span.
        if (c == '.' || c == '#') {
            while (end < length && isName(text.charAt(end))) {
                end++;
            }
            spans.add(pos, end, Kind.TYPE);
        } else if (c == ':') {
            // A second colon makes "::before" one pseudo-element span.
            if (end < length && text.charAt(end) == ':') {
                end++;
            }
            while (end < length && isName(text.charAt(end))) {
                end++;
            }
            spans.add(pos, end, Kind.META);
        } else if (c == '[') {
            // An attribute selector runs through ']', or to the line end if there is none.
            int close = text.indexOf(']', pos);
            end = close < 0 ? length : close + 1;
            spans.add(pos, end, Kind.ATTRIBUTE);
        } else if (Character.isLetter(c) || c == '_' || c == '-' || c == '*' || c == '&') {
            while (end < length && isName(text.charAt(end))) {
                end++;
            }
            // '*' and '&' are PLAIN, together with any name characters after them, as in "&-item".
            // Other names are tags.
            spans.add(pos, end, c == '*' || c == '&' ? Kind.PLAIN : Kind.TAG);
        }
        // An unrecognised character gives no span but still advances by one.
        return end;
    }

    /**
     * Tells whether the character is part of a name.
     *
     * @param c the character
     * @return {@code true} when the character may appear in a name
     */
    private static boolean isName(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '_';
    }

    /**
     * Consumes a value part starting at the given position: colors, numbers with units,
     * variables, identifiers, {@code !important}-style flags.
     *
     * @param text  the line
     * @param pos   the position
     * @param spans the collected spans
     * @return the position after the value part
     */
    private static int value(String text, int pos, Spans spans) {
        int length = text.length();
        char c = text.charAt(pos);
        int end = pos + 1;
        // A '#' counts as a colour only when a hex digit follows. After that any letters and
        // digits are taken, as in "#ff0000".
        if (c == '#' && end < length && Character.digit(text.charAt(end), 16) >= 0) {
            while (end < length && Character.isLetterOrDigit(text.charAt(end))) {
                end++;
            }
            spans.add(pos, end, Kind.NUMBER); // a color
        } else if (Character.isDigit(c)
                || ((c == '.' || c == '-' || c == '+') && end < length
                && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'))) {
            // Units and percent signs are part of the number, as in "12px", "1.5em", "50%", "-2px"
            // and ".5s". A leading sign or '.' counts only before a digit or '.'.
            while (end < length && (Character.isLetterOrDigit(text.charAt(end))
                    || text.charAt(end) == '.' || text.charAt(end) == '%')) {
                end++;
            }
            spans.add(pos, end, Kind.NUMBER);
        } else if (c == '$' || c == '@' || text.startsWith("--", pos)) {
            // "$x", "@x" and "--x" are variables.
            while (end < length && (isName(text.charAt(end)) || text.charAt(end) == '-')) {
                end++;
            }
            spans.add(pos, end, Kind.META);
        } else if (Character.isLetter(c) || c == '-' || c == '_') {
            // Plain words such as "red" or "solid" are consumed without a span.
            while (end < length && isName(text.charAt(end))) {
                end++;
            }
        } else if (c == '%' || c == '!') {
            // '!' marks a flag such as "!important". '%' and any letters after it stay plain.
            while (end < length && Character.isLetter(text.charAt(end))) {
                end++;
            }
            spans.add(pos, end, c == '!' ? Kind.KEYWORD : Kind.PLAIN);
        }
        // This is always at least pos + 1, even for characters no branch handles.
        return end;
    }
}
