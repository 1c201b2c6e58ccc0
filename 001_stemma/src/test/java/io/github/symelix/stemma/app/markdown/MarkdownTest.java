/*
 * Checks the Markdown parser and the HTML renderer together. Each test runs source text through
 * Markdown.parse, renders the blocks with MarkdownHtml.fragment and compares the exact HTML
 * string. The cases cover headings, inline marks, links, images, quotes, rules and fenced code,
 * then nested and numbered lists, tables that need a delimiter row, and markers that stay literal
 * because they are unclosed, escaped or inside words.
 */
package io.github.symelix.stemma.app.markdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class MarkdownTest {

    /**
     * Parsing and rendering in one step means each assertion pins both the block structure and the
     * inline output.
     */
    private static String html(String md) {
        return MarkdownHtml.fragment(Markdown.parse(md));
    }

    @Test
    void rendersAMarkdownAnswerAsHtml() {
        // The heading's trailing hashes are dropped and the link title is not rendered. The image
        // becomes bracketed alt text, the two quote lines join with a space, and the fence's
        // language tag is left out while the code keeps its indentation.
        assertEquals("<h2>Plan</h2><p>Use <b>this</b>, <i>not</i> <s>that</s>: <code>a&lt;b</code> "
                + "<a href=\"https://x.org\">docs</a> [image: logo]</p><blockquote>quoted text</blockquote>"
                + "<hr><pre><code>  int x;</code></pre>",
                html("## Plan ##\nUse **this**, *not* ~~that~~: `a<b`\n[docs](https://x.org \"t\") ![logo](l.png)"
                        + "\n\n> quoted\ntext\n\n---\n```java\n  int x;\n```"));
        // The extension check ignores case and accepts both .md and .markdown, while "md.txt"
        // fails because only the ending counts.
        assertTrue(Markdown.isMarkdownFile("docs/README.MD") && Markdown.isMarkdownFile("a.markdown"));
        assertFalse(Markdown.isMarkdownFile("md.txt"));
    }

    @Test
    void nestsListsByIndent() {
        assertEquals("<ul><li>a<ul><li>b<ol><li>c</li><li>d</li></ol></li></ul></li><li>e more</li></ul>"
                + "<p>text</p><ul><li>f</li></ul>",
                html("- a\n  - b\n    1. c\n    2. d\n- e\nmore\n\ntext\n  * f"));
        // The "7)" marker keeps its start number 7 on the parsed list block.
        assertEquals(7, Markdown.parse("7) x").get(0).number());
    }

    @Test
    void readsTablesOnlyWithADelimiterRow() {
        // The unindented "c | d" line still joins the table. The escaped pipe stays inside one
        // cell without its backslash, and "**" stays raw in the cell text.
        var table = Markdown.parse("| A | B |\n|---|:-:|\n| 1 | **2** \\| 3 |\nc | d\n\nafter").get(0);
        assertEquals(List.of(List.of("A", "B"), List.of("1", "**2** | 3"), List.of("c", "d")), table.rows());
        assertTrue(html("| A | B |\n|---|:-:|\n| 1 | **2** |").endsWith("<tr><td>1</td><td><b>2</b></td></tr></table>"));
        // No delimiter row, or one of another width: a paragraph.
        assertEquals("<p>a | b c | d</p><p>a | b --- | --- | ---</p>", html("a | b\nc | d\n\na | b\n--- | --- | ---"));
    }

    @Test
    void leavesUnclosedMarkersLiteral() {
        assertEquals("<p>**bold and <i>it</i> a * b 2*3 snake_case_name <i>x</i> `open ~~no [x](y</p>",
                html("**bold and *it* a * b 2*3 snake_case_name _x_ `open ~~no [x](y"));
        // A link with mixed content becomes one anchor per run. The javascript link is reduced to
        // its plain text, while the mailto link is kept.
        assertEquals("<p><i><b>both</b></i> <a href=\"mailto:a@b\"><b>l</b></a><a href=\"mailto:a@b\"> t</a> j"
                + " *lit* <code>a`b</code></p>", html("***both*** [**l** t](mailto:a@b) [j](javascript:x) \\*lit\\* `` a`b ``"));
        assertEquals("<pre><code>unclosed\n\nstill</code></pre>", html("```\nunclosed\n\nstill"));
    }
}
