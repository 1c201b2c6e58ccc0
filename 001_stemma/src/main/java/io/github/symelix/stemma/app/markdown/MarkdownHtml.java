/*
 * Turns parsed markdown blocks into one HTML string. fragment walks the blocks in order and keeps
 * a stack of open list tags, so runs of items nest into ul and ol elements; every other block kind
 * maps to its own tag. Inline spans go through inline, which escapes the text before wrapping it.
 * Table cells are raw strings, parsed with Markdown.inline before that same step.
 */
package io.github.symelix.stemma.app.markdown;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/** Renders markdown blocks to HTML. */
public final class MarkdownHtml {
    private MarkdownHtml() {}

    static String document(List<Markdown.Block> blocks) {
        return "<html><body>" + fragment(blocks) + "</body></html>";
    }

    public static String fragment(List<Markdown.Block> blocks) {
        StringBuilder h = new StringBuilder();
        // Stack of open list tags with the innermost on top. Its size is the current nesting
        // depth, and each open list still holds one unclosed li.
        Deque<String> open = new ArrayDeque<>();
        for (var b : blocks) {
            if (b.kind() == Markdown.Kind.ITEM) {
                String tag = b.ordered() ? "ol" : "ul";
                int depth = b.level() + 1;
                while (open.size() > depth) h.append("</li></").append(open.pop()).append('>');
                // At the same depth, a switch between ordered and unordered closes the old list,
                // so the loop below opens a new list of the other kind.
                if (open.size() == depth && !open.peek().equals(tag))
                    h.append("</li></").append(open.pop()).append('>');
                // A sibling item closes the previous li. When a deeper list opens, that li stays
                // open so the nested list lands inside it. Items at levels 0, 1, 0 give: ul, li a,
                // ul, li b, close li and ul, close li, then li c.
                if (open.size() == depth) h.append("</li>");
                else while (open.size() < depth) { open.push(tag); h.append('<').append(tag).append('>'); }
                h.append("<li>").append(inline(b.spans()));
                continue;
            }
            while (!open.isEmpty()) h.append("</li></").append(open.pop()).append('>');
            switch (b.kind()) {
                case HEADING -> {
                    // Clamps the level to 1 through 6, the range of HTML heading tags, so level 0
                    // becomes h1 and level 9 becomes h6.
                    int l = Math.max(1, Math.min(6, b.level()));
                    h.append("<h").append(l).append('>').append(inline(b.spans())).append("</h").append(l).append('>');
                }
                case CODE -> h.append("<pre><code>").append(escape(b.code().stripTrailing())).append("</code></pre>");
                case QUOTE -> h.append("<blockquote>").append(inline(b.spans())).append("</blockquote>");
                case RULE -> h.append("<hr>");
                case TABLE -> h.append(table(b.rows()));
                default -> h.append("<p>").append(inline(b.spans())).append("</p>");
            }
        }
        while (!open.isEmpty()) h.append("</li></").append(open.pop()).append('>');
        return h.toString();
    }

    private static String table(List<List<String>> rows) {
        var t = new StringBuilder("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">");
        for (int r = 0; r < rows.size(); r++) {
            t.append("<tr>");
            String cell = r == 0 ? "th" : "td";
            for (String c : rows.get(r))
                t.append('<').append(cell).append('>').append(inline(Markdown.inline(c))).append("</").append(cell)
                        .append('>');
            t.append("</tr>");
        }
        return t.append("</table>").toString();
    }

    static String inline(List<Markdown.Span> spans) {
        var sb = new StringBuilder();
        for (var s : spans) {
            // Text is escaped before any tags are added, so only the generated tags act as markup.
            // Code sits innermost and a link, when present, wraps everything.
            String text = escape(s.image() ? "[image: " + s.text() + "]" : s.text());
            if (s.code()) text = "<code>" + text + "</code>";
            if (s.bold()) text = "<b>" + text + "</b>";
            if (s.italic()) text = "<i>" + text + "</i>";
            if (s.strike()) text = "<s>" + text + "</s>";
            if (!s.href().isEmpty() && !s.image() && safe(s.href()))
                text = "<a href=\"" + escape(s.href()) + "\">" + text + "</a>";
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Accepts only hrefs that start with http, https or mailto in any letter case; other spans
     * stay plain text.
     */
    private static boolean safe(String href) {
        String h = href.toLowerCase(Locale.ROOT);
        return h.startsWith("http://") || h.startsWith("https://") || h.startsWith("mailto:");
    }

    /**
     * Ampersands are replaced first; done later, they would re-escape the entities the other
     * replacements produce.
     */
    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
