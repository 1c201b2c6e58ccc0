/*
 * Colors YAML one line at a time. line() handles document markers, comment lines and a leading
 * key, and value() scans the rest for quoted strings, anchors, aliases, tags, numbers and
 * literals. A '|' or '>' indicator enters BLOCK mode with st.aux set to the key's column. Later
 * lines are then painted as strings until one is indented no deeper than that column.
 */
package io.github.symelix.stemma.app.syntax;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Line-by-line YAML lexer: keys, scalars, comments, anchors and tags, and
 * block scalars that continue while lines are indented deeper than their key.
 */
final class YamlLexer implements Lexer {

    private static final int BLOCK = 1;

    /** {@code key:} after any number of list dashes; group 2 is the key. */
    private static final Pattern KEY = Pattern.compile(
        "^(\\s*(?:-\\s+)*)(\"(?:[^\"\\\\]|\\\\.)*\"|'[^']*'|[^\\s#:'\"\\[\\]{},&*!|>%@`-]"
        + "[^#]*?|-[^\\s#:][^#]*?)(\\s*:)(?=\\s|$)");

    private static final Set<String> LITERALS = Set.of(
        "true", "false", "null", "yes", "no", "on", "off", "~");

    @Override public void line(String s, State st, Spans out) {
        int n = s.length();
        int indent = 0;
        while (indent < n && s.charAt(indent) == ' ') indent++;
        // Only spaces count as indentation. Blank lines stay in the block; the first line at or
        // left of st.aux leaves it and is lexed normally.
        if (st.mode == BLOCK) {
            if (indent == n || indent > st.aux) { out.add(indent, n, Kind.STRING); return; }
            st.mode = 0;
        }
        if (indent == n) return;
        // Markers count only at column 0. The rest of the line is scanned as a value, so "--- |"
        // opens a block at column 0.
        if (s.startsWith("---") || s.startsWith("...")) {
            out.add(0, 3, Kind.META);
            value(s, 3, indent, st, out);
            return;
        }
        if (s.charAt(indent) == '#') { out.add(indent, n, Kind.COMMENT); return; }

        // KEY needs whitespace or the line's end after the colon, so "url:x" is not a key.
        // keyIndent is the key's own column: for "  - key: |" it is 4, so block lines need 5
        // spaces or more.
        Matcher m = KEY.matcher(s);
        int from = indent;
        int keyIndent = indent;
        if (m.find()) {
            out.add(m.start(2), m.end(2), Kind.KEY);
            keyIndent = m.start(2);
            from = m.end(3);
        } else if (s.startsWith("- ", indent) || (s.length() == indent + 1 && s.charAt(indent) == '-')) {
            from = indent + 1;   // skip the list dash
        }
        value(s, from, keyIndent, st, out);
    }

    private void value(String s, int from, int keyIndent, State st, Spans out) {
        int n = s.length();
        int i = from;
        while (i < n) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            if (c == '#' && (i == 0 || s.charAt(i - 1) == ' ')) { out.add(i, n, Kind.COMMENT); return; }
            if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n && s.charAt(j) != c) { if (c == '"' && s.charAt(j) == '\\') j++; j++; }
                j = Math.min(n, j + 1);
                out.add(i, j, Kind.STRING);
                i = j;
                continue;
            }
            // Only chomping and indentation indicators and a comment may follow, as in "|-" or
            // ">+2 # c". The scan goes on afterwards so that comment is painted too.
            if ((c == '|' || c == '>') && s.substring(i + 1).matches("[-+0-9]*\\s*(#.*)?")) {
                out.add(i, i + 1, Kind.META);
                st.mode = BLOCK;
                st.aux = keyIndent;
                i++;
                continue;
            }
            if (c == '&' || c == '*' || c == '!') {   // anchors, aliases, tags
                int j = i + 1;
                while (j < n && !Character.isWhitespace(s.charAt(j)) && ",]}".indexOf(s.charAt(j)) < 0) j++;
                out.add(i, j, Kind.META);
                i = j;
                continue;
            }
            if ("[]{},:-".indexOf(c) >= 0) { i++; continue; }
            // plain scalar: up to ',', ']', '}' or '#', trimmed
            int j = i;
            // The scalar stops at ',', ']', '}', '#' or a space before '#'. If it stops at once,
            // the i + 1 below still moves past that character.
            while (j < n && ",]}#".indexOf(s.charAt(j)) < 0 && !(s.charAt(j) == ' '
                    && j + 1 < n && s.charAt(j + 1) == '#')) j++;
            int end = j;
            while (end > i && s.charAt(end - 1) == ' ') end--;
            String word = s.substring(i, end);
            // Scalars such as "0x1F", "1_000" or "1.5e3" are numbers, and literals match in any
            // case. Other words stay PLAIN, which Spans drops.
            Kind kind = word.matches("[-+]?(0x[0-9a-fA-F]+|[0-9][0-9_]*(\\.[0-9_]+)?([eE][-+]?[0-9]+)?)") ? Kind.NUMBER
                : LITERALS.contains(word.toLowerCase(Locale.ROOT)) ? Kind.KEYWORD : Kind.PLAIN;
            out.add(i, end, kind);
            i = Math.max(j, i + 1);
        }
    }
}
