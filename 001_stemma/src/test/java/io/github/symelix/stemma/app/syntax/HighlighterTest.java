/*
 * Checks syntax highlighting per language. Languages.of picks a language from the path and the
 * first line, Highlighter.highlight returns a list of Span ranges for each line, and lex turns
 * those ranges into a readable "text:KIND" string to compare. The tests cover one sample per lexer
 * family, state carried across lines for block comments, XML comments and triple-quoted strings,
 * and detection by file name, extension case, shebang and XML declaration.
 */
package io.github.symelix.stemma.app.syntax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class HighlighterTest {

    /** Each line's coloured pieces as "text:KIND", lines joined by " | ". */
    private static String lex(String path, String text) {
        // text.lines() drops the line ends, so span offsets index into bare lines. The first line
        // also goes to Languages.of for shebang and declaration detection.
        List<String> lines = text.lines().toList();
        // orElseThrow makes an unrecognised path fail the test instead of quietly highlighting
        // nothing.
        List<List<Span>> spans = Highlighter.highlight(Languages.of(path, lines.get(0)).orElseThrow(), lines);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            var b = new StringBuilder();
            for (Span s : spans.get(i))
                b.append(b.isEmpty() ? "" : " ").append(lines.get(i), s.start(), s.end()).append(':').append(s.kind());
            out.add(b.toString());
        }
        return String.join(" | ", out);
    }

    @Test
    void highlightsEachLexerFamily() {
        assertEquals("@Override:META public:KEYWORD String:TYPE int:TYPE return:KEYWORD \"a\\\"b\":STRING"
                + " 0x1F:NUMBER // done:COMMENT",
                lex("src/Main.java", "@Override public String f(int x) { return \"a\\\"b\" + 0x1F; } // done"));
        // In HTML, the script content is lexed as JavaScript and carries on into the next line
        // until the closing tag. The style content is lexed as CSS.
        assertEquals("<p:TAG class:ATTRIBUTE \"x\":STRING >:TAG &amp;:META </p><script>:TAG let:KEYWORD 'a':STRING"
                + " // c:COMMENT | var:KEYWORD 1:NUMBER </script>:TAG | <style>a:TAG color:KEY #fff:NUMBER </style>:TAG",
                lex("web/index.HTML", "<p class=\"x\">&amp;</p><script>let n = 'a'; // c\nvar x = 1;</script>\n"
                        + "<style>a { color: #fff }</style>"));
        // In YAML, a "|" after a key starts a block scalar, so the indented line after it is one
        // string even though it contains a colon.
        assertEquals("key:KEY # note:COMMENT | 12:NUMBER | on:KEYWORD | block:KEY |:META | text: here:STRING"
                + " | next:KEY 'q':STRING",
                lex("ci.yml", "key: value # note\n- 12\non\nblock: |\n  text: here\nnext: 'q'"));
        // The trailing backslash continues the properties value onto the next line, and ":"
        // separates a key like "=" does.
        assertEquals("# c:COMMENT | name:KEY a value \\:STRING |   more:STRING | other:KEY x:STRING",
                lex("app.properties", "# c\nname = a value \\\n  more\nother:x"));
        assertEquals(".cls:TYPE a:TAG :hover:META margin:KEY 10px:NUMBER | @media:KEYWORD",
                lex("a.css", ".cls > a:hover { margin: 10px; }\n@media screen {"));
    }

    @Test
    void carriesCommentsAndStringsAcrossLines() {
        // The preprocessor line is META up to the line comment, and the C block comment opened on
        // line two is still a comment at the start of line three.
        assertEquals("#include <a.h> :META // x:COMMENT | int:TYPE /* a:COMMENT |  b */:COMMENT return:KEYWORD",
                lex("a.c", "#include <a.h> // x\nint main() { /* a\n b */ return x; }"));
        assertEquals("/* open:COMMENT |  still */:COMMENT .a:TYPE", lex("a.css", "/* open\n still */ .a {"));
        assertEquals("<!-- c:COMMENT |  d -->:COMMENT <b>:TAG", lex("x.xml", "<!-- c\n d --><b>"));
        assertEquals("'''x:STRING | y''':STRING None:KEYWORD", lex("x.py", "x = '''x\ny''' + None"));
    }

    /**
     * An empty CSV column becomes null, so an empty first line means no first line is given and an
     * empty expected value means no language is found.
     */
    @ParameterizedTest
    @CsvSource({
        "Dockerfile,, DOCKERFILE", "build/Makefile, all:, MAKEFILE", "A.JAVA,, JAVA", "x/.editorconfig,, INI",
        "bin/run, #!/usr/bin/env -S python3 -u, PYTHON", "deploy, #!/bin/bash, SHELL",
        "data, <?xml version='1.0'?>, XML", "readme, hello,", "x.unknown,,"})
    void findsTheLanguageByNameOrFirstLine(String path, String firstLine, Language expected) {
        // orElse(null) lets the cases with no expected language compare against an empty result.
        assertEquals(expected, Languages.of(path, firstLine).orElse(null));
    }
}
