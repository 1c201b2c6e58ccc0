package io.github.symelix.stemma.git.api;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HunksTest {

    /** index "a b c d" against worktree "a B c d e": b replaced by B, e added at the end. */
    private static final String INDEX = "a\nb\nc\nd\n";
    private static final String WORKTREE = "a\nB\nc\nd\ne\n";
    private static final String DIFF = "@@ -1,4 +1,5 @@\n a\n-b\n+B\n c\n d\n+e";

    private static String stage(Set<String> keys) {
        return new String(Hunks.stageLines(bytes(INDEX), bytes(WORKTREE), DIFF, keys), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void changeLinesAreNumberedOnTheirOwnSide() {
        assertEquals(List.of("-2", "+2", "+5"), Hunks.lineKeys(DIFF, "-1,4 +1,5"));
        assertEquals(List.of(new Hunks.Hunk(1, 1, 1, 2)), Hunks.parse("@@ -1 +1,2 @@ f()\n-x\n+y\n+z"));
    }

    @Test
    void stagesOnlyThePickedLines() {
        assertEquals("a\nb\nc\nd\ne\n", stage(Set.of("+5")));
        assertEquals("a\nc\nd\n", stage(Set.of("-2")));
        assertEquals("a\nb\nB\nc\nd\n", stage(Set.of("+2")));
        assertEquals(WORKTREE, stage(Set.of("-2", "+2", "+5")));
        assertEquals(INDEX, stage(Set.of()));
        assertThrows(GitException.class, () -> stage(Set.of("+9")));
    }

    @Test
    void revertsOnlyThePickedLines() {
        byte[] back = Hunks.revertLines(bytes(WORKTREE), bytes(INDEX), DIFF, Set.of("-2", "+2"));
        assertEquals("a\nb\nc\nd\ne\n", new String(back, StandardCharsets.UTF_8));
        // "a" without line feed became "a\nb" without line feed: bringing the old "a" back before the
        // kept "b" would join two lines, so it is refused; taking "b" out alone is fine.
        String diff = "@@ -1 +1,2 @@\n-a\n\\ No newline at end of file\n+a\n+b\n\\ No newline at end of file";
        assertThrows(GitException.class, () -> Hunks.revertLines(bytes("a\nb"), bytes("a"), diff, Set.of("-1", "+1")));
        assertEquals("a\n", new String(Hunks.revertLines(bytes("a\nb"), bytes("a"), diff, Set.of("+2")),
                StandardCharsets.UTF_8));
    }

    @Test
    void hunkStagingTakesTheSelectedHunksOnly() {
        String index = "1\n2\n3\n4\n5\n6\n7\n8\n9\n";
        String worktree = "1\nTWO\n3\n4\n5\n6\n7\nEIGHT\n9\n";
        List<Hunks.Hunk> hunks = Hunks.parse("@@ -2 +2 @@\n-2\n+TWO\n@@ -8 +8 @@\n-8\n+EIGHT");
        assertEquals("1\n2\n3\n4\n5\n6\n7\nEIGHT\n9\n", new String(Hunks.stage(bytes(index), bytes(worktree), hunks,
                Set.of("-8,1 +8,1")), StandardCharsets.UTF_8));
        assertEquals("1\nTWO\n3\n4\n5\n6\n7\n8\n9\n", new String(Hunks.unstage(bytes(worktree), bytes(index), hunks,
                Set.of("-8,1 +8,1")), StandardCharsets.UTF_8));
        assertThrows(GitException.class, () -> Hunks.stage(bytes(index), bytes(worktree), hunks, Set.of("-3,1 +3,1")));
    }
}
