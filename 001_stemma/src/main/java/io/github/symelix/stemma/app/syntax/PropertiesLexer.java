/*
 * Colors one line of a .properties, INI or TOML file, with style choosing the comment characters
 * and key separators. Properties values are painted as one string and may continue onto later
 * lines through st.mode. INI and TOML values go to value(), which tells strings, numbers and
 * literal words apart and paints a trailing comment.
 */
package io.github.symelix.stemma.app.syntax;

import java.util.Locale;
import java.util.Set;

/**
 * Lexer for .properties, INI and TOML files: comments, [section] headers,
 * keys and values. A trailing backslash continues a properties value onto
 * the next line.
 */
final class PropertiesLexer implements Lexer {

    enum Style { PROPERTIES, INI, TOML }

    /** A properties value continued from the previous line. */
    private static final int VALUE = 1;

    private static final Set<String> LITERALS = Set.of(
        "true", "false", "yes", "no", "on", "off", "null", "none");

    private final Style style;

    PropertiesLexer(Style style) { this.style = style; }

    @Override public void line(String s, State st, Spans out) {
        int n = s.length();
        // A continued line is all value, and it continues again if it too ends in an odd number of
        // backslashes.
        if (st.mode == VALUE) {
            st.mode = continues(s) ? VALUE : 0;
            out.add(0, n, Kind.STRING);
            return;
        }
        int i = 0;
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        if (i == n) return;
        char c = s.charAt(i);
        if (c == '#' || (c == '!' && style == Style.PROPERTIES) || (c == ';' && style == Style.INI)) {
            out.add(i, n, Kind.COMMENT);
            return;
        }
        if (c == '[' && style != Style.PROPERTIES) {
            // The header runs to the last ']' on the line, so "[[table]]" is one span; with no ']'
            // it runs to the line's end.
            int close = s.lastIndexOf(']');
            int end = close < 0 ? n : close + 1;
            out.add(i, end, Kind.TAG);
            comment(s, end, out);
            return;
        }

        int j = i;
        while (j < n) {
            char d = s.charAt(j);
            // A backslash escapes the next character, so in a\ b=c the key is a\ b. The jump may
            // pass n, hence the clamp below.
            if (d == '\\' && style == Style.PROPERTIES) { j += 2; continue; }
            if (d == '=' || (d == ':' && style != Style.TOML)
                    || (style == Style.PROPERTIES && Character.isWhitespace(d))) break;
            j++;
        }
        j = Math.min(j, n);
        // Trailing blanks are dropped from the key; with no separator the whole line is the key.
        int keyEnd = j;
        while (keyEnd > i && Character.isWhitespace(s.charAt(keyEnd - 1))) keyEnd--;
        out.add(i, keyEnd, Kind.KEY);
        if (j >= n) return;

        while (j < n && Character.isWhitespace(s.charAt(j))) j++;
        if (j < n && (s.charAt(j) == '=' || s.charAt(j) == ':')) j++;
        while (j < n && Character.isWhitespace(s.charAt(j))) j++;
        if (j >= n) return;

        if (style == Style.PROPERTIES) {
            out.add(j, n, Kind.STRING);
            st.mode = continues(s) ? VALUE : 0;
            return;
        }
        value(s, j, out);
    }

    private static boolean continues(String s) {
        int count = 0;
        // An odd count means the last backslash is not itself escaped: a line ending in one
        // backslash continues, one ending in two does not.
        for (int i = s.length() - 1; i >= 0 && s.charAt(i) == '\\'; i--) count++;
        return count % 2 == 1;
    }

    private void value(String s, int from, Spans out) {
        int n = s.length();
        int i = from;
        char first = s.charAt(i);
        if (first == '"' || first == '\'') {
            int j = i + 1;
            // Backslash escapes count only inside double quotes; an unclosed quote runs to the
            // line's end.
            while (j < n && s.charAt(j) != first) { if (s.charAt(j) == '\\' && first == '"') j++; j++; }
            j = Math.min(n, j + 1);
            out.add(i, j, Kind.STRING);
            comment(s, j, out);
            return;
        }
        int end = n;
        int hash = commentAt(s, i);
        if (hash >= 0) end = hash;
        // The value stops at a comment and loses its trailing blanks. "1.2.3", "10ms" and "0x1F"
        // count as numbers, and literals such as "Yes" match in any case.
        int trimmed = end;
        while (trimmed > i && Character.isWhitespace(s.charAt(trimmed - 1))) trimmed--;
        String text = s.substring(i, trimmed);
        // The whole value has to look like a number: decimal, date- or
        // version-like, or 0x/0o/0b.
        boolean number = text.matches("[-+]?[0-9][0-9_.:eE+-]*[A-Za-z]*")
            || text.matches("0[xob][0-9a-fA-F_]+");
        Kind kind = number ? Kind.NUMBER
            : LITERALS.contains(text.toLowerCase(Locale.ROOT)) ? Kind.KEYWORD : Kind.STRING;
        out.add(i, trimmed, kind);
        if (hash >= 0) out.add(hash, n, Kind.COMMENT);
    }

    private void comment(String s, int from, Spans out) {
        int at = commentAt(s, from);
        if (at >= 0) out.add(at, s.length(), Kind.COMMENT);
    }

    private int commentAt(String s, int from) {
        for (int i = Math.max(from, 0); i < s.length(); i++) {
            char c = s.charAt(i);
            // A comment starts only at from or after whitespace, so "a#b" stays part of the value.
            if ((c == '#' || (c == ';' && style == Style.INI)) && (i == from || Character.isWhitespace(s.charAt(i - 1)))) return i;
        }
        return -1;
    }
}
