package io.github.symelix.stemma.git.api;

import java.util.ArrayList;
import java.util.List;

/** Small helpers on unified diff text shared by the backends. */
public final class UnifiedDiffs {

    /** git looks for a NUL byte in this many leading bytes to call content binary. */
    private static final int BINARY_PROBE = 8000;

    private UnifiedDiffs() {
    }

    /** Git's rule: content is binary when a NUL byte occurs within its first 8000 bytes. */
    public static boolean looksBinary(byte[] content) {
        int end = Math.min(content.length, BINARY_PROBE);
        for (int i = 0; i < end; i++) {
            if (content[i] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The hunks of a unified diff: the text from the first {@code @@} line to the end, without the
     * file headers ({@code diff --git}, {@code index}, {@code ---}, {@code +++}, mode lines) and
     * without a trailing line feed; empty when there is no hunk.
     */
    public static String hunksOnly(String unifiedDiff) {
        List<String> kept = new ArrayList<>();
        boolean inHunk = false;
        for (String line : unifiedDiff.split("\n", -1)) {
            if (line.startsWith("@@")) {
                inHunk = true;
            } else if (line.startsWith("diff --git ")) {
                inHunk = false; // the next file's headers follow
            }
            if (inHunk) {
                kept.add(line);
            }
        }
        while (!kept.isEmpty() && kept.get(kept.size() - 1).isEmpty()) {
            kept.remove(kept.size() - 1);
        }
        return String.join("\n", kept);
    }

    /**
     * The all-added diff of a new file: {@code @@ -0,0 +1,N @@} (or {@code @@ -0,0 +1 @@} for one
     * line, as git and JGit write it) and each line with {@code +}.
     */
    public static String allAdded(List<String> lines) {
        if (lines.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder("@@ -0,0 +1")
                .append(lines.size() == 1 ? "" : "," + lines.size()).append(" @@");
        for (String line : lines) {
            out.append("\n+").append(line);
        }
        return out.toString();
    }
}
