package io.github.symelix.stemma.app.git;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Three-way merge: {@code ours} and {@code theirs} are each aligned
 * against the common-ancestor {@code base}.
 *
 * <p>The base lines that both sides kept are stable; the spans between
 * them are classified:
 *
 * <ul>
 *     <li>only {@code theirs} differs from base &rarr; theirs' lines</li>
 *     <li>only {@code ours} differs from base &rarr; ours' lines</li>
 *     <li>both differ in the same way &rarr; that change</li>
 *     <li>otherwise &rarr; a conflict</li>
 * </ul>
 *
 * The alignment is a plain LCS (dynamic programming, O(n&middot;m)).
 * Big inputs are limited by {@link #MAX_CELLS}.
 */
public final class Diff3 {

    /**
     * Above this many cells the LCS table is not computed; only the
     * matching prefix and suffix are aligned then.
     */
    static final long MAX_CELLS = 4_000_000L;

    public enum Origin {
        /** Only "our" side changed this hunk. */
        OURS,
        /** Only "their" side changed this hunk. */
        THEIRS,
        /** Same change on both sides. */
        BOTH
    }

    /** One stretch of text of the merge result. */
    public sealed interface Chunk permits Stable, Changed, Conflict {}

    /** Undisputed text — taken as is. */
    public record Stable(List<String> lines) implements Chunk {}

    /** A change resolved without a conflict. */
    public record Changed(List<String> lines, Origin origin) implements Chunk {}

    /** A real conflict between the two sides. */
    public record Conflict(List<String> base, List<String> ours, List<String> theirs) implements Chunk {}

    private Diff3() {}

    /** Splits text into lines keeping the newline — reassembly stays exact. */
    static List<String> lines(String text) {
        List<String> result = new ArrayList<>();
        int start = 0;
        // Only '\n' ends a line, so "\r\n" stays inside one line. "a\nb" gives ["a\n", "b"], and
        // "" gives an empty list.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                result.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) {
            result.add(text.substring(start));
        }
        return result;
    }

    /** Merges the three versions into chunks. */
    static List<Chunk> merge(List<String> base, List<String> ours, List<String> theirs) {
        int[] matchOurs = match(base, ours);
        int[] matchTheirs = match(base, theirs);
        int n = base.size();

        List<Chunk> chunks = new ArrayList<>();
        int i = 0;
        int po = 0;
        int pt = 0;
        while (i < n || po < ours.size() || pt < theirs.size()) {
            // Everything up to the next base line that both sides kept.
            int j = i;
            // This skips base lines that at least one side dropped or changed. The gap ends at a
            // line both sides kept.
            while (j < n && (matchOurs[j] < 0 || matchTheirs[j] < 0)) {
                j++;
            }
            // With no anchor left, the gap runs to the end of both sides.
            int endOurs = j < n ? matchOurs[j] : ours.size();
            int endTheirs = j < n ? matchTheirs[j] : theirs.size();

            List<String> a = base.subList(i, j);
            List<String> o = ours.subList(po, endOurs);
            List<String> t = theirs.subList(pt, endTheirs);
            // A gap that is empty on all three sides (adjacent anchors) adds no chunk.
            if (!a.isEmpty() || !o.isEmpty() || !t.isEmpty()) {
                chunks.add(classify(a, o, t));
            }
            i = j;
            po = endOurs;
            pt = endTheirs;
            if (i >= n) {
                break;
            }
            // The stable run extends as far as the line mapping stays block-wise.
            int k = i + 1;
            // The run continues only while both sides map consecutive base lines to consecutive
            // lines. An insertion on either side ends it and starts a new gap.
            while (k < n && matchOurs[k] == matchOurs[k - 1] + 1
                    && matchTheirs[k] == matchTheirs[k - 1] + 1) {
                k++;
            }
            chunks.add(new Stable(List.copyOf(base.subList(i, k))));
            i = k;
            // Both side cursors resume just after the last line that belongs to the stable run.
            po = matchOurs[k - 1] + 1;
            pt = matchTheirs[k - 1] + 1;
        }
        return chunks;
    }

    private static Chunk classify(List<String> a, List<String> o, List<String> t) {
        // The order of the tests matters. A span that both sides left as in base comes out as
        // THEIRS with the unchanged text.
        if (o.equals(a)) {
            return new Changed(List.copyOf(t), Origin.THEIRS);
        }
        if (t.equals(a)) {
            return new Changed(List.copyOf(o), Origin.OURS);
        }
        // This includes both sides deleting the same span, where both lists are empty.
        if (o.equals(t)) {
            return new Changed(List.copyOf(o), Origin.BOTH);
        }
        return new Conflict(List.copyOf(a), List.copyOf(o), List.copyOf(t));
    }

    /**
     * Maps each line of {@code a} to the matching line in {@code b} (or
     * -1), along a longest common subsequence.
     */
    static int[] match(List<String> a, List<String> b) {
        // merge() relies on the matched indices rising strictly with the index into a, because it
        // cuts subList ranges between them.
        int[] result = new int[a.size()];
        Arrays.fill(result, -1);

        // Shared ends are matched greedily — it keeps the table small for
        // the common case.
        int prefix = 0;
        while (prefix < a.size() && prefix < b.size() && a.get(prefix).equals(b.get(prefix))) {
            result[prefix] = prefix;
            prefix++;
        }
        int suffix = 0;
        // The bound keeps the suffix from overlapping the prefix. For a = [x] and b = [x, x] the
        // prefix takes the x and the suffix stays 0.
        while (suffix < a.size() - prefix && suffix < b.size() - prefix
                && a.get(a.size() - 1 - suffix).equals(b.get(b.size() - 1 - suffix))) {
            result[a.size() - 1 - suffix] = b.size() - 1 - suffix;
            suffix++;
        }

        int n = a.size() - prefix - suffix;
        int m = b.size() - prefix - suffix;
        // The long product avoids int overflow. A 2000 × 2000 middle (4,000,000 cells) is still
        // computed, while 2001 × 2000 is not; its middle lines then stay unmatched and merge into
        // one span.
        if (n == 0 || m == 0 || (long) n * m > MAX_CELLS) {
            return result;
        }
        // lcs[x][y] is the LCS length of the middle suffixes starting at x and y. Row n and column
        // m stay 0 as the boundary.
        int[][] lcs = new int[n + 1][m + 1];
        for (int x = n - 1; x >= 0; x--) {
            for (int y = m - 1; y >= 0; y--) {
                lcs[x][y] = a.get(prefix + x).equals(b.get(prefix + y))
                        ? lcs[x + 1][y + 1] + 1
                        : Math.max(lcs[x + 1][y], lcs[x][y + 1]);
            }
        }
        int x = 0;
        int y = 0;
        while (x < n && y < m) {
            if (a.get(prefix + x).equals(b.get(prefix + y))) {
                result[prefix + x] = prefix + y;
                x++;
                y++;
            } else if (lcs[x + 1][y] >= lcs[x][y + 1]) {
                x++;
            } else {
                y++;
            }
        }
        return result;
    }
}
