package io.github.symelix.stemma.git.api;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UnifiedDiffsTest {

    @Test
    void binaryWhenNulWithinFirst8000Bytes() {
        byte[] text = new byte[9000];
        Arrays.fill(text, (byte) 'a');
        assertFalse(UnifiedDiffs.looksBinary(text));
        assertFalse(UnifiedDiffs.looksBinary(new byte[0]));
        text[8000] = 0;
        assertFalse(UnifiedDiffs.looksBinary(text));
        text[7999] = 0;
        assertTrue(UnifiedDiffs.looksBinary(text));
    }

    @Test
    void hunksOnlyDropsHeadersAndTheFinalLineFeed() {
        String diff = """
                diff --git a/a.txt b/a.txt
                old mode 100644
                new mode 100755
                index 1111111..2222222
                --- a/a.txt
                +++ b/a.txt
                @@ -1,2 +1,2 @@ heading
                -x
                +y
                 z
                @@ -9 +9 @@
                -old
                +new
                \\ No newline at end of file
                """;
        assertEquals("@@ -1,2 +1,2 @@ heading\n-x\n+y\n z\n@@ -9 +9 @@\n-old\n+new\n\\ No newline at end of file",
                UnifiedDiffs.hunksOnly(diff));
        assertEquals("", UnifiedDiffs.hunksOnly("diff --git a/b b/b\nold mode 100644\nnew mode 100755\n"));
        assertEquals("", UnifiedDiffs.hunksOnly(""));
    }

    @Test
    void allAddedWritesTheHeaderAsGitDoes() {
        assertEquals("", UnifiedDiffs.allAdded(List.of()));
        assertEquals("@@ -0,0 +1 @@\n+only", UnifiedDiffs.allAdded(List.of("only")));
        assertEquals("@@ -0,0 +1,3 @@\n+a\n+\n+c", UnifiedDiffs.allAdded(List.of("a", "", "c")));
    }
}
