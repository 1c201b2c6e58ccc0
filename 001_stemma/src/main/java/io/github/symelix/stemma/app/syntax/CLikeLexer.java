package io.github.symelix.stemma.app.syntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lexer for C-like languages, configured per language by a {@link Lang}. It recognises line and
 * block comments (block comments may span lines), the language's string literal forms (including
 * multi-line forms), numbers, keywords, type names, annotations, shell variables and preprocessor
 * directives.
 *
 * <p>{@link State#mode} is {@code 0} in code, {@code 1} inside a block comment, {@code 2} inside a
 * string literal (with {@link State#aux} holding the string form index) and {@code 3} continuing a
 * preprocessor directive.
 */
final class CLikeLexer implements Lexer {

    /**
     * These values persist in State.mode from one line to the next, so each must stay distinct. A
     * line that starts in STRING also relies on State.aux still indexing the same Lang.strings
     * list.
     */
    private static final int NORMAL = 0;
    private static final int BLOCK_COMMENT = 1;
    private static final int STRING = 2;
    private static final int MACRO = 3;

    /**
     * Definition of a string literal form.
     *
     * @param open        the opening delimiter
     * @param close       the closing delimiter (usually the same as {@code open})
     * @param escape      the escape character, or {@code '\0'} for none (raw strings)
     * @param multiline   whether a string form that reaches the end of the line still runs on
     * @param kind        the kind the literal is highlighted as
     * @param doubledClose whether a doubled closing delimiter is escaped data
     */
    record Str(String open, String close, char escape, boolean multiline, Kind kind,
               boolean doubledClose) {

        /**
         * One-line literal with {@code \} escapes.
         *
         * @param quote the delimiter
         * @return the string form
         */
        static Str of(String quote) {
            // Backslash escapes and no multi-line flag. An unclosed literal runs on only when the
            // line ends in a backslash inside the literal.
            return new Str(quote, quote, '\\', false, Kind.STRING, false);
        }

        /**
         * Multi-line literal with {@code \} escapes.
         *
         * @param quote the delimiter
         * @return the string form
         */
        static Str multi(String quote) {
            return new Str(quote, quote, '\\', true, Kind.STRING, false);
        }

        /**
         * Raw multi-line literal without escape processing.
         *
         * @param quote the delimiter
         * @return the string form
         */
        static Str raw(String quote) {
            // An escape of '\0' turns escape handling off in string(). A backslash is then plain
            // data, and only the closing delimiter ends the literal.
            return new Str(quote, quote, '\0', true, Kind.STRING, false);
        }
    }

    /** Per-language configuration handed to {@link CLikeLexer}. */
    static final class Lang {

        /** Reserved words of the language. */
        Set<String> keywords = Set.of();

        /** Built-in type or constant names highlighted as {@link Kind#TYPE}. */
        Set<String> types = Set.of();

        /** Whether word comparison ignores case. */
        boolean ignoreCase;

        /** Line comment prefixes. */
        List<String> lineComments = List.of("//");

        /** Block comment opener, or {@code null} when there is none. */
        String blockStart = "/*";

        /** Block comment closer. */
        String blockEnd = "*/";

        /** String literal forms, longest opening delimiter first. */
        List<Str> strings = List.of(Str.of("\""), Str.of("'"));

        /** Whether {@code @Name} is an annotation in this language. */
        boolean annotations;

        /** Whether preprocessor directives are supported. */
        boolean preprocessor;

        /** Whether {@code $name}, {@code ${...}} and {@code $(...)} are variables. */
        boolean dollarVariables;

        /** Whether string literals followed by a colon are highlighted as keys. */
        boolean keyedStrings;

        /** Whether capitalised identifiers containing a lower-case letter are type names. */
        boolean capitalizedTypes;

        /** Characters that may start or continue an identifier besides letters and digits. */
        String identifierExtra = "_$";

        /**
         * Sets the keywords, lower-cased when the language ignores case.
         *
         * @param words the reserved words, separated by whitespace
         * @return this configuration
         */
        Lang keywords(String words) {
            // The lower-casing reads ignoreCase at this call, so ignoreCase must be set before
            // keywords() or types() is called. Setting it later leaves mixed-case words that
            // wordKind() never matches.
            keywords = CLikeLexer.words(words, ignoreCase);
            return this;
        }

        /**
         * Sets the built-in type names, lower-cased when the language ignores case.
         *
         * @param words the type names, separated by whitespace
         * @return this configuration
         */
        Lang types(String words) {
            types = CLikeLexer.words(words, ignoreCase);
            return this;
        }

        /**
         * Sets the line comment prefixes.
         *
         * @param prefixes the prefixes, for example {@code //}
         * @return this configuration
         */
        Lang lineComments(String... prefixes) {
            lineComments = List.of(prefixes);
            return this;
        }

        /**
         * Sets the block comment delimiters (pass {@code null} for none).
         *
         * @param start the opener, or {@code null}
         * @param end   the closer
         * @return this configuration
         */
        Lang block(String start, String end) {
            // A null start turns block comments off everywhere, including the directive cut in
            // commentStart(). The end is read only after the start has matched.
            blockStart = start;
            blockEnd = end;
            return this;
        }

        /**
         * Sets the string forms. Longer opening delimiters are tried first so that a triple quote
         * wins over a single one.
         *
         * @param defs the string forms
         * @return this configuration
         */
        Lang strings(Str... defs) {
            List<Str> sorted = new ArrayList<>(List.of(defs));
            // Longest opener first, so a triple quote is tried before a single one and is not read
            // as an empty string. List.sort is stable, so openers of equal length keep the given
            // order. State.aux stores indexes into this sorted list.
            sorted.sort(Comparator.<Str>comparingInt(s -> s.open().length()).reversed());
            strings = sorted;
            return this;
        }
    }

    /**
     * Builds a word set, lower-cased when requested.
     *
     * @param text  the words, separated by whitespace
     * @param lower whether to lower-case the words
     * @return the word set
     */
    static Set<String> words(String text, boolean lower) {
        Set<String> set = new HashSet<>();
        // An empty or blank text splits into a single empty string. The check below drops it,
        // giving an empty set.
        for (String word : text.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                // Locale.ROOT keeps lower-casing independent of the default locale, so "INT"
                // becomes "int" even under a Turkish locale.
                set.add(lower ? word.toLowerCase(Locale.ROOT) : word);
            }
        }
        return set;
    }

    private final Lang lang;

    /**
     * Creates a lexer for the given language configuration.
     *
     * @param lang the language configuration
     */
    CLikeLexer(Lang lang) {
        this.lang = lang;
    }

    @Override
    public void line(String text, State state, Spans spans) {
        int length = text.length();
        int pos = 0;
        // A construct continued from the previous line is resumed at column 0, and its span starts
        // there. The rest of the line is then lexed normally from where the construct closed.
        if (state.mode == BLOCK_COMMENT) {
            pos = blockComment(text, 0, state, spans);
        } else if (state.mode == STRING) {
            pos = string(text, 0, lang.strings.get(state.aux), state, spans);
        } else if (state.mode == MACRO) {
            // A continued directive colours the whole line as META and returns early, so comments
            // and strings on it are not lexed. It stays MACRO only while each line ends with a
            // backslash.
            state.mode = NORMAL;
            spans.add(0, length, Kind.META);
            if (text.endsWith("\\")) {
                state.mode = MACRO;
            }
            return;
        }

        int firstNonBlank = 0;
        while (firstNonBlank < length
                && (text.charAt(firstNonBlank) == ' ' || text.charAt(firstNonBlank) == '\t')) {
            firstNonBlank++;
        }

        while (pos < length) {
            char c = text.charAt(pos);
            if (c == ' ' || c == '\t') {
                pos++;
            } else if (lang.preprocessor && c == '#' && pos == firstNonBlank) {
                // The directive stops at the first "//" or block opener. In "#include <a.h> // x"
                // the META span covers "#include <a.h> ", and the comment is lexed next. This test
                // comes before line comments, so in a language with both, a leading '#' is a
                // directive.
                int end = commentStart(text, pos + 1);
                spans.add(pos, end, Kind.META);
                // The directive runs on only when no comment cut it short and the last character
                // is a backslash.
                if (end == length && text.endsWith("\\")) {
                    state.mode = MACRO;
                }
                pos = end;
            } else if (lang.dollarVariables && c == '$') {
                // With dollar variables on, '$' is taken here before the identifier branch. In
                // such languages the default identifierExtra '$' therefore never starts a word.
                pos = variable(text, pos, spans);
            } else if (isLineComment(text, pos)) {
                // The rest of the line is comment. The state is left untouched, so the next line
                // starts in the same mode.
                spans.add(pos, length, Kind.COMMENT);
                return;
            } else if (lang.blockStart != null && text.startsWith(lang.blockStart, pos)) {
                state.mode = BLOCK_COMMENT;
                pos = blockComment(text, pos + lang.blockStart.length(), state, spans, pos);
            } else {
                // Strings are tried only after comments, so a quote inside a comment is never an
                // opener.
                int opened = opening(text, pos);
                if (opened >= 0) {
                    Str def = lang.strings.get(opened);
                    // Mode and form index are set before scanning. string() puts the mode back to
                    // NORMAL when the literal closes or cannot run on.
                    state.mode = STRING;
                    state.aux = opened;
                    pos = string(text, pos + def.open().length(), def, state, spans, pos);
                } else if (lang.annotations && c == '@' && pos + 1 < length
                        && Character.isLetter(text.charAt(pos + 1))) {
                    // The name may contain dots, so "@java.lang.Deprecated" is one span. A bare
                    // '@', or an '@' before a non-letter, falls through.
                    int end = pos + 1;
                    while (end < length && (Character.isLetterOrDigit(text.charAt(end))
                            || text.charAt(end) == '_' || text.charAt(end) == '.')) {
                        end++;
                    }
                    spans.add(pos, end, Kind.META);
                    pos = end;
                } else if (Character.isDigit(c) || (c == '.' && pos + 1 < length
                        && Character.isDigit(text.charAt(pos + 1)))) {
                    // Numbers are tested before identifiers. A leading digit or ".5" is therefore
                    // a number, and letters after it, as in "10L", belong to it.
                    int end = number(text, pos);
                    spans.add(pos, end, Kind.NUMBER);
                    pos = end;
                } else if (isIdentifierStart(c)) {
                    int end = pos + 1;
                    while (end < length && isIdentifierPart(text.charAt(end))) {
                        end++;
                    }
                    spans.add(pos, end, wordKind(text.substring(pos, end)));
                    pos = end;
                } else {
                    // Any other character, such as an operator or a bracket, gets no span and is
                    // skipped one at a time.
                    pos++;
                }
            }
        }
    }

    /**
     * Tells whether the character can start an identifier.
     *
     * @param c the character
     * @return {@code true} for letters and the configured extra characters
     */
    private boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || lang.identifierExtra.indexOf(c) >= 0;
    }

    /**
     * Tells whether the character can continue an identifier.
     *
     * @param c the character
     * @return {@code true} for letters, digits and the configured extra characters
     */
    private boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || lang.identifierExtra.indexOf(c) >= 0;
    }

    /**
     * Classifies an identifier as a keyword, a type name, or plain code.
     *
     * @param word the identifier
     * @return the kind
     */
    private Kind wordKind(String word) {
        // The sets were built lower-case in this mode, so the word is lower-cased the same way
        // before lookup.
        String key = lang.ignoreCase ? word.toLowerCase(Locale.ROOT) : word;
        if (lang.keywords.contains(key)) {
            return Kind.KEYWORD;
        }
        if (lang.types.contains(key)) {
            return Kind.TYPE;
        }
        // A capital followed later by at least one lower-case letter is a type: "String" is one,
        // while "MAX" and "A" stay plain. The word is never empty here.
        if (lang.capitalizedTypes && Character.isUpperCase(word.charAt(0))) {
            for (int i = 1; i < word.length(); i++) {
                if (Character.isLowerCase(word.charAt(i))) {
                    return Kind.TYPE;
                }
            }
        }
        return Kind.PLAIN;
    }

    /**
     * Tells whether a line comment starts at the given position.
     *
     * @param text the line
     * @param pos  the position
     * @return {@code true} when a line comment starts here
     */
    private boolean isLineComment(String text, int pos) {
        for (String prefix : lang.lineComments) {
            if (!text.startsWith(prefix, pos)) {
                continue;
            }
            // A '#' only starts a comment at the beginning of a word or after ';', '&', '|' or '('.
            if (prefix.equals("#") && pos > 0 && !Character.isWhitespace(text.charAt(pos - 1))
                    && ";&|(".indexOf(text.charAt(pos - 1)) < 0) {
                // So in "a#b" the '#' stays code, while in "x #c" or "x;#c" a comment starts.
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Finds where a comment starts after a preprocessor directive.
     *
     * @param text the line
     * @param from the scanning position
     * @return the start of the first comment, or the end of the line
     */
    private int commentStart(String text, int from) {
        // Only "//" is searched here, whatever lang.lineComments holds, plus the block opener if
        // there is one. The earlier of the two ends the directive.
        int lineCommentAt = text.indexOf("//", from);
        int blockAt = lang.blockStart == null ? -1 : text.indexOf(lang.blockStart, from);
        int end = text.length();
        if (lineCommentAt >= 0) {
            end = Math.min(end, lineCommentAt);
        }
        if (blockAt >= 0) {
            end = Math.min(end, blockAt);
        }
        return end;
    }

    /**
     * Finds the string form opening at the given position.
     *
     * @param text the line
     * @param pos  the position
     * @return the index of the string form in {@link Lang#strings}, or {@code -1}
     */
    private int opening(String text, int pos) {
        // The first match wins, which relies on Lang.strings() having put longer openers first.
        for (int i = 0; i < lang.strings.size(); i++) {
            if (text.startsWith(lang.strings.get(i).open(), pos)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highlights a block comment continued from the previous line.
     *
     * @param text  the line
     * @param from  the scanning position
     * @param state the lexer state
     * @param spans the collected spans
     * @return the position where the comment ends, or the end of the line
     */
    private int blockComment(String text, int from, State state, Spans spans) {
        return blockComment(text, from, state, spans, 0);
    }

    /**
     * Highlights a block comment starting at the given position.
     *
     * @param text   the line
     * @param from   the scanning position
     * @param state  the lexer state
     * @param spans  the collected spans
     * @param spanStart where the comment span starts (covers the opening delimiter)
     * @return the position where the comment ends, or the end of the line
     */
    private int blockComment(String text, int from, State state, Spans spans, int spanStart) {
        // Comments do not nest: the first closer at or after from ends the comment.
        int end = text.indexOf(lang.blockEnd, from);
        if (end < 0) {
            // With no closer, the mode is left as BLOCK_COMMENT so the next line resumes the
            // comment.
            spans.add(spanStart, text.length(), Kind.COMMENT);
            return text.length();
        }
        state.mode = NORMAL;
        spans.add(spanStart, end + lang.blockEnd.length(), Kind.COMMENT);
        return end + lang.blockEnd.length();
    }

    /**
     * Highlights a string literal continued from the previous line.
     *
     * @param text  the line
     * @param from  the scanning position
     * @param def   the string form definition
     * @param state the lexer state
     * @param spans the collected spans
     * @return the position where the literal ends, or the end of the line
     */
    private int string(String text, int from, Str def, State state, Spans spans) {
        return string(text, from, def, state, spans, 0);
    }

    /**
     * Highlights a string literal starting at the given position.
     *
     * @param text      the line
     * @param from      the scanning position
     * @param def       the string form definition
     * @param state     the lexer state
     * @param spans     the collected spans
     * @param spanStart where the literal span starts (covers the opening delimiter)
     * @return the position where the literal ends, or the end of the line
     */
    private int string(String text, int from, Str def, State state, Spans spans, int spanStart) {
        int length = text.length();
        int pos = from;
        while (pos < length) {
            char c = text.charAt(pos);
            // The escape is checked before the closer, so an escaped quote does not end the
            // literal. Skipping two characters may step past the line end, which just ends the
            // loop.
            if (def.escape() != '\0' && c == def.escape()) {
                pos += 2;
            } else if (text.startsWith(def.close(), pos)) {
                int end = pos + def.close().length();
                // With doubled closers, 'it''s' stays one literal: the pair '' is data, and only
                // the last quote closes.
                if (def.doubledClose() && text.startsWith(def.close(), end)) {
                    pos = end + def.close().length();
                } else {
                    state.mode = NORMAL;
                    Kind kind = def.kind();
                    // With keyed strings, "name": 1 makes the whole literal, quotes included, a
                    // KEY.
                    if (lang.keyedStrings && keyFollows(text, end)) {
                        kind = Kind.KEY;
                    }
                    spans.add(spanStart, end, kind);
                    return end;
                }
            } else {
                pos++;
            }
        }
        // Multi-line forms always run on. An escaped one-line form runs on only when the last
        // character is the escape and lies at or after from.
        boolean goesOn = def.multiline()
                || (def.escape() != '\0' && length > 0
                && text.charAt(length - 1) == def.escape() && length - 1 >= from);
        // An unclosed literal is never checked for a following colon, so it keeps the kind of its
        // form.
        spans.add(spanStart, length, def.kind());
        // A one-line literal left open is ended here, so the next line starts back in code.
        if (!goesOn) {
            state.mode = NORMAL;
        }
        return length;
    }

    /**
     * Tells whether a colon follows after optional whitespace, marking a key.
     *
     * @param text the line
     * @param from the position after the closing quote
     * @return {@code true} when a colon follows
     */
    private static boolean keyFollows(String text, int from) {
        int pos = from;
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() && text.charAt(pos) == ':';
    }

    /**
     * Consumes a numeric literal, including hexadecimal, separators, suffixes and exponents.
     *
     * @param text the line
     * @param from the number start
     * @return the position where the number ends
     */
    static int number(String text, int from) {
        int length = text.length();
        int pos = from;
        // In hex, 'e' and 'E' are digits and signs are not consumed: "0x1e+2" ends before '+',
        // while "1e+2" is one number.
        boolean hex = text.startsWith("0x", pos) || text.startsWith("0X", pos);
        while (pos < length) {
            char c = text.charAt(pos);
            // Letters and underscores are taken as digits, hex digits or suffixes, so "1_000",
            // "0xFF" and "10L" are single tokens.
            if (Character.isLetterOrDigit(c) || c == '_') {
                pos++;
            } else if (c == '.' && pos + 1 < length && Character.isDigit(text.charAt(pos + 1))) {
                // A '.' joins only before a digit. "1.5" is one number, but "1..2" and "1.foo"
                // stop at the first '.'.
                pos++;
            } else if ((c == '+' || c == '-') && !hex && pos > from
                    && (text.charAt(pos - 1) == 'e' || text.charAt(pos - 1) == 'E')) {
                pos++;
            } else {
                break;
            }
        }
        return pos;
    }

    /**
     * Consumes a shell variable starting with {@code $}.
     *
     * @param text  the line
     * @param pos   the {@code $} position
     * @param spans the collected spans
     * @return the position where the variable ends
     */
    private static int variable(String text, int pos, Spans spans) {
        int length = text.length();
        int end = pos + 1;
        // A '$' at the line end gets no span.
        if (end >= length) {
            return end;
        }
        char c = text.charAt(end);
        if (c == '{' || c == '(') {
            char closer = c == '{' ? '}' : ')';
            // Depth starts at 0, and the first character is the opener itself, so depth rises to 1
            // at once. Nested pairs, as in "${a{b}}", are balanced before the span ends.
            int depth = 0;
            while (end < length) {
                if (text.charAt(end) == c) {
                    depth++;
                } else if (text.charAt(end) == closer && --depth == 0) {
                    break;
                }
                end++;
            }
            // This takes in the closer. An unclosed "${x" runs to the line end.
            end = Math.min(length, end + 1);
        } else if (Character.isLetter(c) || c == '_') {
            while (end < length && (Character.isLetterOrDigit(text.charAt(end))
                    || text.charAt(end) == '_')) {
                end++;
            }
        } else if ("$?#@*!-0123456789".indexOf(c) >= 0) {
            // Special parameters are one character long, so "$10" highlights only "$1".
            end++;
        }
        // Any other character after '$' leaves a span of just the '$'.
        spans.add(pos, end, Kind.META);
        return end;
    }
}
