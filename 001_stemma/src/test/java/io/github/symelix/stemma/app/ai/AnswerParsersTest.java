package io.github.symelix.stemma.app.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules by which the AI's answers are read back. */
class AnswerParsersTest {

    @Test
    void commitSummary() {
        CommitSummary.Summary s = CommitSummary.parse("""
                Sure, here it is:
                HEADLINE: Cache commit summaries
                TYPE: `Bug fix.`
                SUMMARY:

                Summaries are stored on disk.

                Asking again is free.
                FILES:
                - `src/SummaryCache.java`
                * README.md
                """);
        assertEquals("Cache commit summaries", s.headline());
        assertEquals("bugfix", s.type());
        assertEquals("Summaries are stored on disk.\n\nAsking again is free.", s.text());
        assertEquals(List.of("src/SummaryCache.java", "README.md"), s.files());

        CommitSummary.Summary loose = CommitSummary.parse("Adds a cache\nfor summaries.\r\nTYPE: invented");
        assertEquals("Adds a cache", loose.headline());
        assertEquals("for summaries.", loose.text());
        assertEquals("", loose.type());
    }

    @Test
    void aiMerge() {
        AiMerge.Outcome o = AiMerge.parse("""
                Here you go.
                ### CONFLICT 1 (high)
                ```java
                int a = 1;
                ```
                ### 2
                <<<<<<< ours
                x
                ### CONFLICT 9
                noise
                ### CONFLICT 4 [low]
                  \s
                """, "A.java", List.of(0, 1, 2, 3));
        assertEquals(Map.of(0, new AiMerge.Proposal("int a = 1;\n", "high"), 3, new AiMerge.Proposal("", "low")),
                o.accepted());
        assertEquals(Map.of(1, "the proposal still contains conflict markers", 2, "the AI gave no answer for it"),
                o.rejected());
    }

    @Test
    void messageTranslator() {
        assertEquals(List.of("Fix the cache\n\nDetails.", MessageTranslator.UNCHANGED),
                MessageTranslator.parse("```text\n### 2\n" + MessageTranslator.UNCHANGED
                        + "\n### 1\nFix the cache\n\nDetails.\n### 7\nextra\n```", 2));
        assertEquals(List.of(), MessageTranslator.parse("### 1\nOne\n### 2\n", 2));
        assertEquals(List.of("Only one"), MessageTranslator.parse("Only one", 1));
        assertEquals(List.of(), MessageTranslator.parse("No marks", 2));
    }

    @Test
    void changelog() {
        Map<String, List<String>> entry = Changelog.parse("""
                ```markdown
                ## [Unreleased]
                ### New
                - Cowork tab
                  with a wrapped line
                - Cowork tab
                  with a wrapped line
                ### [Bug fixes]:
                * Crash on empty repositories
                ### Whatever
                - Faster graph
                stray text
                ```""");
        assertEquals(Map.of(
                "Added", List.of("- Cowork tab with a wrapped line"),
                "Fixed", List.of("- Crash on empty repositories"),
                "Changed", List.of("- Faster graph")), entry);
        assertEquals(List.of("Added", "Fixed", "Changed"), List.copyOf(entry.keySet()));
    }
}
