/*
 * Turns Markdown text into a flat list of Blocks whose text is already split into styled Spans.
 * parse feeds the lines one at a time to a Parser, which tests each line against the block
 * patterns in a fixed order. The Parser keeps at most one paragraph, quote or list item open while
 * later lines extend it, and turns the collected text into spans through inline when the block is
 * flushed. Fenced code and tables consume several lines at once and hand back the last index
 * taken. inline runs an Inline scanner that toggles bold, italic and strike flags and emits a span
 * whenever the style changes.
 */
package io.github.symelix.stemma.app.markdown;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses the common subset of Markdown into blocks of styled inline spans. */
public final class Markdown {
    private Markdown() {}

    /** Block kinds; the renderers show PARAGRAPH through their default branch. */
    public enum Kind { PARAGRAPH, HEADING, ITEM, CODE, QUOTE, RULE, TABLE }

    /**
     * One block. level is a heading's level (1 to 6) or an item's list depth (from 0); number is
     * the number an ordered item was written with; code is a code block's text; rows are a table's
     * raw cells, the header row first, to be parsed with {@link #inline}.
     */
    public record Block(Kind kind, int level, boolean ordered, int number, List<Span> spans, String code,
                        List<List<String>> rows) {}

    /** A run of text in one style. An image's text is its alt text; href is empty without a link. */
    public record Span(String text, boolean bold, boolean italic, boolean strike, boolean code, boolean image,
                       String href) {}

    /**
     * Group 1 is the fence's indent and group 2 its marker run; the rest may hold no backtick, so
     * "```x`" is not a fence.
     */
    private static final Pattern FENCE = Pattern.compile("^([ \t]*)(`{3,}|~{3,})[^`]*$");
    /**
     * Text must follow the hashes after whitespace, so "#tag" is no heading. A trailing run of
     * hashes after whitespace is dropped, and "###" alone gives an empty heading.
     */
    private static final Pattern HEADING = Pattern.compile("^ {0,3}(#{1,6})(?:[ \t]+(.*?))?(?:[ \t]+#+)?[ \t]*$");
    private static final Pattern UNDERLINE = Pattern.compile("^ {0,3}(=+|-+)[ \t]*$");
    /**
     * Three or more of one character, with spaces allowed between, so both "- - -" and "***"
     * match.
     */
    private static final Pattern RULE = Pattern.compile("^ {0,3}([-*_])[ \t]*(?:\\1[ \t]*){2,}$");
    /**
     * Matches a row of dash cells such as "|:--|--:|"; each cell needs at least one dash, with
     * optional colons.
     */
    private static final Pattern DELIMITER = Pattern.compile("^[ \t]*\\|?[ \t]*:?-+:?[ \t]*(\\|[ \t]*:?-+:?[ \t]*)*\\|?[ \t]*$");
    private static final Pattern QUOTE = Pattern.compile("^ {0,3}> ?(.*)$");
    /**
     * Group 3 is an ordered item's number, at most nine digits, so parseInt cannot overflow; group
     * 4 is the text, absent for a bare marker.
     */
    private static final Pattern ITEM = Pattern.compile("^([ \t]*)([-*+]|(\\d{1,9})[.)])(?:[ \t]+(.*))?$");
    private static final String PUNCTUATION = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    /** Whether the path names a Markdown file by its extension, in any case. */
    public static boolean isMarkdownFile(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".md") || p.endsWith(".markdown");
    }

    /**
     * Splits the text into blocks. Consecutive lines of a paragraph, quote or list item are joined
     * with a space; a blank line ends them. An item's depth follows its indent against the items
     * above it; an unindented line of another block starts the next list afresh.
     */
    public static List<Block> parse(String text) {
        var p = new Parser();
        // \R splits at any line break, so CRLF text gives the same lines as LF; the -1 limit keeps
        // trailing empty lines.
        String[] lines = text.split("\\R", -1);
        // line returns the last index it consumed, so the loop's i++ steps past a whole table or
        // code block.
        for (int i = 0; i < lines.length; i++) i = p.line(lines, i);
        p.flush();
        return p.blocks;
    }

    /** The block parser's state: the blocks so far and the paragraph, quote or item still open. */
    private static final class Parser {
        final List<Block> blocks = new ArrayList<>();
        /** indents of the open list levels, outermost first */
        final List<Integer> indents = new ArrayList<>();
        /**
         * open is the kind of block being collected, null when none; text, level, ordered and
         * number are its pending values.
         */
        Kind open;
        StringBuilder text;
        int level, number;
        boolean ordered;

        /** Handles the line at i and returns the index of the last line it took. */
        int line(String[] lines, int i) {
            String line = lines[i];
            // A blank line closes the open block but keeps the list indents, so items separated by
            // blank lines keep their depths.
            if (line.isBlank()) { flush(); return i; }
            Matcher m;
            if ((m = FENCE.matcher(line)).matches()) {
                end(line);
                return code(lines, i, m.group(1).length(), m.group(2));
            }
            if ((m = HEADING.matcher(line)).matches()) {
                end(line);
                add(Kind.HEADING, m.group(1).length(), m.group(2) == null ? "" : m.group(2));
                return i;
            }
            // Only with a paragraph open; this runs before RULE, so "---" under a paragraph makes
            // a level-2 heading. open is cleared without flush, so the paragraph is not also
            // emitted.
            if (open == Kind.PARAGRAPH && (m = UNDERLINE.matcher(line)).matches()) {
                // A paragraph underlined with '=' or '-' is a heading of level 1 or 2.
                String heading = text.toString();
                open = null;
                add(Kind.HEADING, m.group(1).charAt(0) == '=' ? 1 : 2, heading);
                return i;
            }
            // RULE is tested before ITEM, so "- - -" is a rule, not a list.
            if (RULE.matcher(line).matches()) {
                end(line);
                blocks.add(new Block(Kind.RULE, 0, false, 0, List.of(), "", List.of()));
                return i;
            }
            // The next line must be a delimiter row with the same cell count, as "a | b" over
            // "--|--"; otherwise the line falls through to the later tests.
            if (line.contains("|") && i + 1 < lines.length && lines[i + 1].contains("|")
                    && DELIMITER.matcher(lines[i + 1]).matches()
                    && cells(line).size() == cells(lines[i + 1]).size()) {
                end(line);
                return table(lines, i);
            }
            if ((m = QUOTE.matcher(line)).matches()) {
                // Only lines starting with ">" extend a quote here; one marker is removed, so "> >
                // x" keeps "> x" as text.
                if (open == Kind.QUOTE) text.append(' ').append(m.group(1).strip());
                else {
                    end(line);
                    start(Kind.QUOTE, 0, m.group(1).strip());
                }
                return i;
            }
            if ((m = ITEM.matcher(line)).matches()) {
                int indent = indent(line);
                while (!indents.isEmpty() && indents.get(indents.size() - 1) > indent) indents.remove(indents.size() - 1);
                if (indents.isEmpty() || indents.get(indents.size() - 1) < indent) indents.add(indent);
                start(Kind.ITEM, indents.size() - 1, m.group(4) == null ? "" : m.group(4).strip());
                // Set after start, because start's flush resets ordered and number.
                ordered = m.group(3) != null;
                number = ordered ? Integer.parseInt(m.group(3)) : 0;
                return i;
            }
            // Any other line continues the open paragraph, quote or item.
            if (open != null) text.append(' ').append(line.strip());
            else {
                end(line);
                start(Kind.PARAGRAPH, 0, line.strip());
            }
            return i;
        }

        /** Ends the open block before another kind; an unindented one also ends the list. */
        void end(String line) {
            flush();
            // An indented block leaves the list stack, so items after it keep their depths.
            if (indent(line) == 0) indents.clear();
        }

        /** A fenced code block up to the closing fence or the end; its lines lose the fence's indent. */
        int code(String[] lines, int i, int indent, String fence) {
            var code = new StringBuilder();
            int j = i + 1;
            for (; j < lines.length; j++) {
                String l = lines[j];
                String t = l.strip();
                // A closing fence is a stripped line of at least as many of the opening character,
                // so "````" closes "```" but "~~~" does not.
                if (t.length() >= fence.length() && t.chars().allMatch(c -> c == fence.charAt(0))) break;
                int cut = 0;
                while (cut < indent && cut < l.length() && (l.charAt(cut) == ' ' || l.charAt(cut) == '\t')) cut++;
                // A newline goes between lines only, so the code has no trailing newline.
                if (j > i + 1) code.append('\n');
                code.append(l.substring(cut));
            }
            blocks.add(new Block(Kind.CODE, 0, false, 0, List.of(), code.toString(), List.of()));
            // j is the closing fence's index, or lines.length when it never closes; min keeps the
            // index inside the array, so parsing then ends.
            return Math.min(j, lines.length - 1);
        }

        /** A table: the header, the delimiter row (left out) and every following line with a '|'. */
        int table(String[] lines, int i) {
            List<List<String>> rows = new ArrayList<>();
            rows.add(cells(lines[i]));
            int j = i + 2;
            // Body rows end at a blank line or one without '|'; their cell counts may differ from
            // the header's.
            for (; j < lines.length && !lines[j].isBlank() && lines[j].contains("|"); j++) rows.add(cells(lines[j]));
            blocks.add(new Block(Kind.TABLE, 0, false, 0, List.of(), "", rows));
            return j - 1;
        }

        void start(Kind kind, int level, String first) {
            // The previous block is emitted before this one replaces it.
            flush();
            open = kind;
            this.level = level;
            text = new StringBuilder(first);
        }

        void flush() {
            // Inline parsing happens only here, on the joined text, so emphasis can span the lines
            // joined into one block.
            if (open != null) blocks.add(new Block(open, level, ordered, number, inline(text.toString()), "", List.of()));
            open = null;
            ordered = false;
            number = 0;
        }

        void add(Kind kind, int level, String content) {
            // add emits a finished block at once and leaves open untouched; its callers end or
            // clear the open block first.
            blocks.add(new Block(kind, level, false, 0, inline(content.strip()), "", List.of()));
        }
    }

    /** Leading whitespace width, a tab counting 4. */
    private static int indent(String line) {
        // A tab then two spaces give 6, whatever column the tab starts in.
        int w = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ') w++;
            else if (c == '\t') w += 4;
            else break;
        }
        return w;
    }

    /** The cells of a table row, trimmed; the outer pipes are optional and "\|" is a pipe inside a cell. */
    private static List<String> cells(String row) {
        String s = row.strip();
        if (s.startsWith("|")) s = s.substring(1);
        // A trailing "\|" is an escaped pipe in the last cell, so it stays. "| a | b \| c |" gives
        // "a" and "b | c".
        if (s.endsWith("|") && !s.endsWith("\\|")) s = s.substring(0, s.length() - 1);
        List<String> cells = new ArrayList<>();
        var cell = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '|') { cell.append('|'); i++; }
            else if (c == '|') { cells.add(cell.toString().strip()); cell.setLength(0); }
            else cell.append(c);
        }
        // The last cell is added even when empty, so a row always has at least one cell.
        cells.add(cell.toString().strip());
        return cells;
    }

    /**
     * Splits text into styled spans: `code`, **bold** or __bold__, *italic* or _italic_, ~~strike~~,
     * [links](url) and ![images](url). A marker without a matching closer stays literal text, and a
     * backslash makes the punctuation after it literal.
     */
    public static List<Span> inline(String text) {
        return new Inline(text).run();
    }

    /** The inline parser's state: the styles in force and the text not yet emitted. */
    private static final class Inline {
        final String s;
        final List<Span> out = new ArrayList<>();
        final StringBuilder buf = new StringBuilder();
        boolean bold, italic, strike;

        Inline(String s) { this.s = s; }

        List<Span> run() {
            int n = s.length();
            for (int i = 0; i < n; ) {
                char c = s.charAt(i);
                // An escaped character goes into the buffer as plain text, so "\*" never reaches
                // emphasis.
                if (c == '\\' && i + 1 < n && PUNCTUATION.indexOf(s.charAt(i + 1)) >= 0) { buf.append(s.charAt(i + 1)); i += 2; }
                else if (c == '`') i = code(i);
                else if (c == '[' || (c == '!' && i + 1 < n && s.charAt(i + 1) == '[')) i = link(i);
                else if (c == '*' || c == '_' || (c == '~' && s.startsWith("~~", i))) i = emphasis(i);
                else { buf.append(c); i++; }
            }
            flush();
            return out;
        }

        /** A code span ends at the next run of as many backticks; without one the run is literal. */
        int code(int i) {
            // k is the opening run's length, and only a run of exactly k closes.
            int k = run(i, '`');
            // Runs of another length are skipped whole: in "``a`b``" the single backtick at index
            // 3 is passed and the pair at 5 closes, giving a`b.
            for (int j = s.indexOf('`', i + k); j >= 0; j = s.indexOf('`', j + run(j, '`'))) {
                if (run(j, '`') != k) continue;
                String code = s.substring(i + k, j);
                // One space on both sides is padding, so "`` `x` ``" shows `x`.
                if (code.length() > 2 && code.startsWith(" ") && code.endsWith(" ") && !code.isBlank())
                    code = code.substring(1, code.length() - 1);
                flush();
                // The code span takes the styles in force, but its text is not parsed further.
                out.add(new Span(code, bold, italic, strike, true, false, ""));
                return j + k;
            }
            // Without a closer, the whole run becomes literal and scanning resumes after it.
            buf.append(s, i, i + k);
            return i + k;
        }

        /** A link's label keeps its own styling; an image's label is its alt text. */
        int link(int i) {
            boolean image = s.charAt(i) == '!';
            int open = image ? i + 1 : i;
            int close = matching(open, '[', ']');
            // A link needs "(" right after "]" and a balanced closing parenthesis; otherwise end
            // is -1.
            int end = close < 0 || close + 1 >= s.length() || s.charAt(close + 1) != '(' ? -1 : matching(close + 1, '(', ')');
            // Only the first character becomes literal: after a failed "![" the "[" is tried again
            // as a link, and the label's content is still scanned for styling.
            if (end < 0) { buf.append(s.charAt(i)); return i + 1; }
            String label = s.substring(open + 1, close);
            String href = s.substring(close + 2, end).strip();
            // The destination may be in <...>; a title after it is dropped.
            if (href.startsWith("<") && href.indexOf('>') > 0) href = href.substring(1, href.indexOf('>'));
            else if (href.indexOf(' ') > 0) href = href.substring(0, href.indexOf(' '));
            flush();
            if (image) out.add(new Span(label, bold, italic, strike, false, true, href));
            else for (Span p : inline(label))
                out.add(new Span(p.text(), p.bold() || bold, p.italic() || italic, p.strike() || strike, p.code(), p.image(), href));
            return end + 1;
        }

        /**
         * A marker opens only before a non-space with a closer further on, and closes only after a
         * non-space; '_' also needs a non-word character on its outer side, so snake_case stays.
         */
        int emphasis(int i) {
            char c = s.charAt(i);
            // A doubled '*' or '_' is one bold marker; '~' arrives here only as "~~". In "***a***"
            // the first two stars toggle bold and the third italic, both closing at the end.
            int len = c == '~' || (i + 1 < s.length() && s.charAt(i + 1) == c) ? 2 : 1;
            boolean on = c == '~' ? strike : len == 2 ? bold : italic;
            // A style already on can only close; one that is off opens only when a closer follows,
            // so "*a" stays literal.
            if (on ? closes(i, len, c) : opens(i, len, c) && closerAfter(i + len, len, c)) {
                flush();
                if (c == '~') strike = !strike;
                else if (len == 2) bold = !bold;
                else italic = !italic;
            } else {
                buf.append(s, i, i + len);
            }
            return i + len;
        }

        boolean opens(int i, int len, char c) {
            // In "snake_case" the '_' follows 'e', so it cannot open and stays literal.
            return i + len < s.length() && !Character.isWhitespace(s.charAt(i + len))
                    && (c != '_' || i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)));
        }

        boolean closes(int i, int len, char c) {
            return i > 0 && !Character.isWhitespace(s.charAt(i - 1))
                    && (c != '_' || i + len >= s.length() || !Character.isLetterOrDigit(s.charAt(i + len)));
        }

        /** Whether a closing run follows: a double marker needs a run of two or more, a single one any but two. */
        boolean closerAfter(int from, int len, char c) {
            for (int j = from; j < s.length(); ) {
                // A backslash skips the character after it, so an escaped marker never counts as a
                // closer.
                if (s.charAt(j) == '\\') { j += 2; continue; }
                if (s.charAt(j) != c) { j++; continue; }
                int r = run(j, c);
                // A single marker rejects a run of exactly two, which would be a bold marker.
                if ((len == 2 ? r >= 2 : r != 2) && closes(j, Math.min(r, len), c)) return true;
                j += r;
            }
            return false;
        }

        int run(int i, char c) {
            int j = i;
            while (j < s.length() && s.charAt(j) == c) j++;
            return j - i;
        }

        /** The index of the bracket closing the one at from, or -1. */
        int matching(int from, char open, char close) {
            // Scanning starts on the opening bracket, making depth 1 there, so nested pairs such
            // as "[a [b] c]" are skipped over.
            int depth = 0;
            for (int j = from; j < s.length(); j++) {
                char c = s.charAt(j);
                // An escaped bracket is skipped, so "\]" does not close.
                if (c == '\\') j++;
                else if (c == open) depth++;
                else if (c == close && --depth == 0) return j;
            }
            return -1;
        }

        void flush() {
            // Called before every style change and special span, so each span has one style; empty
            // text gives no span.
            if (buf.isEmpty()) return;
            out.add(new Span(buf.toString(), bold, italic, strike, false, false, ""));
            buf.setLength(0);
        }
    }
}
