/*
 * Colors one line of XML, HTML or, when jsp is set, JSP markup, keeping in State the mode an
 * unfinished construct leaves open so the next line resumes inside it. line() dispatches on
 * st.mode to a scanner that paints a stretch and returns the next index. text() finds the next
 * piece of markup, startOfMarkup() picks what a '<' opens, and tag() walks the inside of a tag.
 * Script, style and scriptlet bodies go through embedded() to another lexer, which gets a nested
 * State of its own.
 */
package io.github.symelix.stemma.app.syntax;

import java.util.Locale;

/** One tokenizer for XML/HTML and, when JSP is allowed, JSP pages. Embedded
 *  scripts and styles hand their bodies to the other lexers rather than paint
 *  them with this one's colors. */
final class MarkupLexer implements Lexer {

    /**
     * Values of State.mode; TEXT is zero, the mode a new State starts in. VALUE1 and VALUE2 are
     * double- and single-quoted attribute values.
     */
    private static final int TEXT = 0, TAG = 1, VALUE1 = 2, VALUE2 = 3,
        COMMENT = 4, CDATA = 5, SCRIPT = 6, STYLE = 7, SCRIPTLET = 8, JSPCOMMENT = 9, DECLARATION = 10;

    private final boolean jsp;
    private final Lexer script, style, scriptlet;

    MarkupLexer(boolean jsp, Lexer script, Lexer style, Lexer scriptlet) {
        this.jsp = jsp; this.script = script; this.style = style; this.scriptlet = scriptlet;
    }

    @Override public void line(String s, State st, Spans out) {
        int i = 0, n = s.length();
        // Each handler either returns an index past i or changes st.mode, so the loop ends. A
        // handler that hits the line's end without its closer leaves the mode set for the next
        // line.
        while (i < n) {
            switch (st.mode) {
                case COMMENT  -> i = until(s, i, i, "-->", Kind.COMMENT, st, out);
                case CDATA    -> i = until(s, i, i, "]]>", Kind.STRING, st, out);
                case JSPCOMMENT -> i = until(s, i, i, "--%>", Kind.COMMENT, st, out);
                case DECLARATION -> i = until(s, i, i, st.flag ? "?>" : ">", Kind.META, st, out);
                case VALUE1   -> i = value(s, i, '"', st, out);
                case VALUE2   -> i = value(s, i, '\'', st, out);
                case TAG      -> i = tag(s, i, st, out);
                case SCRIPT   -> i = embedded(s, i, "</script", script, st, out, Kind.PLAIN);
                case STYLE    -> i = embedded(s, i, "</style", style, st, out, Kind.PLAIN);
                case SCRIPTLET -> i = embedded(s, i, "%>", scriptlet, st, out, Kind.META);
                default       -> i = text(s, i, st, out);
            }
        }
    }

    /** Scan to {@code end}; past the end of the line, the token runs on. */
    private int until(String s, int from, int searchFrom, String end, Kind kind, State st, Spans out) {
        // searchFrom skips the opener so its own characters can't close it. In "<!-->" a search
        // from 0 would find "-->" at 2, but the search starts at 4, so the comment goes on.
        int at = s.indexOf(end, searchFrom);
        if (at < 0) { out.add(from, s.length(), kind); return s.length(); }
        out.add(from, at + end.length(), kind);
        st.mode = TEXT;
        return at + end.length();
    }

    private int value(String s, int from, char quote, State st, Spans out) {
        int at = s.indexOf(quote, from);
        if (at < 0) { out.add(from, s.length(), Kind.STRING); return s.length(); }
        out.add(from, at + 1, Kind.STRING);
        st.mode = TAG;
        return at + 1;
    }

    private int embedded(String s, int from, String end, Lexer inner, State st, Spans out, Kind endKind) {
        // "</SCRIPT" also ends a script. Only the text before the closer goes to the inner lexer,
        // and its spans are shifted by from into this line's offsets.
        int at = indexOfIgnoreCase(s, end, from);
        int stop = at < 0 ? s.length() : at;
        if (stop > from) {
            Spans part = new Spans();
            inner.line(s.substring(from, stop), st.inner(), part);
            for (Span span : part.result()) out.add(from + span.start(), from + span.end(), span.kind());
        }
        if (at < 0) return s.length();
        // A scriptlet's "%>" is painted and consumed here; clearing st.inner gives the next
        // embedded body a fresh nested state.
        if (endKind == Kind.META) { out.add(at, at + end.length(), Kind.META); st.mode = TEXT; st.inner = null; return at + end.length(); }
        st.mode = TEXT;   // leave the </script> for the tag scanner
        st.inner = null;
        return at;
    }

    private static int indexOfIgnoreCase(String s, String what, int from) {
        return s.toLowerCase(Locale.ROOT).indexOf(what, from);
    }

    /** Character data: free text, references, and JSP's ${} up to the next
     *  thing worth looking at. */
    private int text(String s, int i, State st, Spans out) {
        int n = s.length();
        // Only the nearest '<', '&' or, in JSP, "${" or "#{" matters; the text before it is
        // returned unpainted.
        int lt = s.indexOf('<', i), amp = s.indexOf('&', i);
        int el = jsp ? firstOf(s, i, "${", "#{") : -1;
        int next = n;
        for (int at : new int[]{lt, amp, el }) if (at >= 0 && at < next) next = at;
        if (next > i) return next;

        if (s.startsWith("&", i)) {
            int semi = s.indexOf(';', i);
            // An entity runs at most 10 characters from '&' to ';': "&amp;" at 0 gives semi 4 and
            // span 0..5; otherwise the '&' alone is skipped as plain text.
            if (semi > i && semi - i <= 10 && s.substring(i + 1, semi).matches("#?[A-Za-z0-9]+")) {
                out.add(i, semi + 1, Kind.META);
                return semi + 1;
            }
            return i + 1;
        }
        // An expression runs to the first '}' or to the line's end. Since st.mode is unchanged, it
        // never carries over to the next line.
        if (jsp && (s.startsWith("${", i) || s.startsWith("#{", i))) {
            int close = s.indexOf('}', i);
            int end = close < 0 ? n : close + 1;
            out.add(i, end, Kind.META);
            return end;
        }
        // s.charAt(i) == '<'
        if (s.startsWith("<!--", i))
            { st.mode = COMMENT; return until(s, i, i + 4, "-->", Kind.COMMENT, st, out); }
        return startOfMarkup(s, i, st, out);
    }

    private int startOfMarkup(String s, int i, State st, Spans out) {
        int n = s.length();
        // CDATA and "<%--" are tested before "<!" and "<%", which they begin with and which would
        // otherwise claim them.
        if (s.startsWith("<![CDATA[", i))
            { st.mode = CDATA; return until(s, i, i + 9, "]]>", Kind.STRING, st, out); }
        if (jsp && s.startsWith("<%--", i))
            { st.mode = JSPCOMMENT; return until(s, i, i + 4, "--%>", Kind.COMMENT, st, out); }
        if (jsp && s.startsWith("<%", i)) {
            // A directive is scanned like a tag; expressions, declarations and
            // scriptlets go to the embedded lexer.
            if (s.startsWith("<%@", i)) {
                // Setting tag to "%" makes tag() read the directive's attributes and close it at
                // "%>".
                out.add(i, i + 3, Kind.META);
                st.mode = TAG; st.tag = "%"; st.flag = false;
                return i + 3;
            }
            int len = s.startsWith("<%=", i) || s.startsWith("<%!", i) ? 3 : 2;
            out.add(i, i + len, Kind.META);
            st.mode = SCRIPTLET; st.inner = null;
            return i + len;
        }
        // flag tells DECLARATION mode on later lines which closer to wait for: "?>" after "<?",
        // and ">" after "<!".
        if (s.startsWith("<?", i))
            { st.mode = DECLARATION; st.flag = true; return until(s, i, i + 2, "?>", Kind.META, st, out); }
        if (s.startsWith("<!", i))
            { st.mode = DECLARATION; st.flag = false; return until(s, i, i + 2, ">", Kind.META, st, out); }

        // For "</div>", end is true, the span covers "</div" and tag becomes "div". A '<' with no
        // name character after it, as in "a < b", is skipped as text.
        int j = i + 1;
        boolean end = j < n && s.charAt(j) == '/';
        if (end) j++;
        int nameStart = j;
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || ":-._".indexOf(s.charAt(j)) >= 0)) j++;
        if (j == nameStart) return i + 1;   // a stray '<'
        out.add(i, j, Kind.TAG);
        st.mode = TAG; st.tag = s.substring(nameStart, j).toLowerCase(Locale.ROOT); st.flag = end;
        return j;
    }

    private static int firstOf(String s, int from, String first, String second) {
        int firstAt = s.indexOf(first, from), secondAt = s.indexOf(second, from);
        return firstAt < 0 ? secondAt : secondAt < 0 ? firstAt : Math.min(firstAt, secondAt);
    }

    /** Inside a tag: whitespace, names, '=', values and the closing brackets. */
    private int tag(String s, int i, State st, Spans out) {
        int n = s.length();
        char c = s.charAt(i);
        if (Character.isWhitespace(c)) return i + 1;

        // st.tag and st.flag may come from an earlier line, so a tag split across lines still
        // closes correctly.
        boolean directive = "%".equals(st.tag);
        if (directive && s.startsWith("%>", i))
            { out.add(i, i + 2, Kind.META); st.mode = TEXT; return i + 2; }

        if (c == '>' || s.startsWith("/>", i)) {
            int len = c == '>' ? 1 : 2;
            out.add(i, i + len, Kind.TAG);
            boolean selfClosing = len == 2;
            String name = st.tag; boolean endTag = st.flag;
            st.mode = TEXT; st.inner = null;
            // Only an opening, non-self-closing script or style tag hands what follows to an
            // embedded lexer.
            if (!selfClosing && !endTag && !directive && script != null) {
                if (name.equals("script")) st.mode = SCRIPT;
                else if (name.equals("style")) st.mode = STYLE;
            }
            return i + len;
        }
        if (c == '"' || c == '\'')
            { st.mode = c == '"' ? VALUE1 : VALUE2; out.add(i, i + 1, Kind.STRING); return i + 1; }
        if (c == '=') return i + 1;

        int j = i;
        while (j < n && !Character.isWhitespace(s.charAt(j)) && "=/>\"'".indexOf(s.charAt(j)) < 0
                && !(directive && s.startsWith("%>", j))) j++;
        if (j == i) return i + 1;
        // A bare word right after '=' is an unquoted value; otherwise it names an attribute.
        boolean afterEquals = i > 0 && s.charAt(i - 1) == '=';
        // Only the character just before counts, so in "a= b" the b is painted as an attribute.
        out.add(i, j, afterEquals ? Kind.STRING : Kind.ATTRIBUTE);
        return j;
    }
}
