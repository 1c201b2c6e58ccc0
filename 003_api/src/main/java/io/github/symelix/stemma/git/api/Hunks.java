package io.github.symelix.stemma.git.api;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a unified diff into its hunks and builds, out of selected hunks or change lines, the content a side
 * of the file should get: the index with the chosen changes taken in, or a side with the chosen changes
 * taken back.
 */
public final class Hunks {

    /** `@@ -oldStart,oldLines +newStart,newLines @@` where the count defaults to 1 when absent. */
    private static final Pattern HEADER =
            Pattern.compile("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@");

    /** A hunk header: the position of the removed and the added range. */
    public record Hunk(int oldStart, int oldCount, int newStart, int newCount) {

        /**
         * Two hunks with the same four numbers share a key, so a selection made on an older diff
         * only matches a hunk whose ranges are unchanged, e.g. "-3,2 +3,4".
         */
        public String key() {
            return "-" + oldStart + "," + oldCount + " +" + newStart + "," + newCount;
        }
    }

    private Hunks() {
    }

    /** The hunks of a whole diff, in the order they appear. */
    public static List<Hunk> parse(String hunks) {
        List<Hunk> result = new ArrayList<>();
        // Only header lines count: body lines and file headers before the first `@@` are skipped.
        for (String line : hunks.split("\n", -1)) {
            Hunk h = parseHeader(line);
            if (h != null) { result.add(h); }
        }
        return result;
    }

    /** The hunk of a header line (`@@ -1,3 +1,4 @@ context`), or null when the line is not one. */
    public static Hunk parseHeader(String line) {
        Matcher m = HEADER.matcher(line);
        if (!m.find()) { return null; }
        // A missing count means one line, so `@@ -5 +5,2 @@` gives Hunk(5, 1, 5, 2); digits beyond
        // the int range throw NumberFormatException.
        return new Hunk(Integer.parseInt(m.group(1)),
                m.group(2) == null ? 1 : Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)),
                m.group(4) == null ? 1 : Integer.parseInt(m.group(4)));
    }

    /** The identifier of the hunk a header line opens, or null when the line is not a header. */
    public static String keyOf(String headerLine) {
        Hunk h = parseHeader(headerLine);
        return h == null ? null : h.key();
    }

    /** The content the index gets when the selected hunks are staged (`index` with the selected hunks
     *  taken from `worktree`). */
    public static byte[] stage(byte[] index, byte[] worktree, List<Hunk> hunks, Set<String> selected) {
        return merge(index, worktree, hunks, selected, false);
    }

    /** The content the index must get so the hunks re-selected to unstage leave it (`index` with the
     *  selected hunks returned to their `head` content). */
    public static byte[] unstage(byte[] index, byte[] head, List<Hunk> hunks, Set<String> selected) {
        return merge(index, head, hunks, selected, true);
    }

    /** `from` with the selected hunks replaced by their content in `to`; when `reversed` is true, the
     *  hunks are read from the new side towards the old one. */
    private static byte[] merge(byte[] from, byte[] to, List<Hunk> hunks, Set<String> selected,
                                boolean reversed) {
        // Each selected key must name one of the given hunks, otherwise the diff is out of date.
        for (String key : selected) {
            if (hunks.stream().noneMatch(h -> h.key().equals(key))) {
                throw new GitException("The file has changed in the meantime: reload the diff and try again");
            }
        }
        // The hunks are sliced line by line, so both sides must end with a line feed
        requireFinalNewline(from);
        requireFinalNewline(to);
        List<byte[]> fromLines = lines(from);
        List<byte[]> toLines = lines(to);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Index of the first line of `from` not yet written; hunks must come in ascending order.
        int pos = 0;
        for (Hunk h : hunks) {
            int fromStart = start(reversed ? h.newStart() : h.oldStart(), reversed ? h.newCount() : h.oldCount());
            int fromCount = reversed ? h.newCount() : h.oldCount();
            int toStart = start(reversed ? h.oldStart() : h.newStart(), reversed ? h.oldCount() : h.newCount());
            int toCount = reversed ? h.oldCount() : h.newCount();
            // Rejects hunks that overlap or run backwards, and ranges past the end of either side.
            if (fromStart < pos || fromStart + fromCount > fromLines.size()
                    || toStart + toCount > toLines.size()) {
                throw new GitException(
                        "The file has changed in the meantime: reload the diff and try again");
            }
            append(out, fromLines, pos, fromStart); // the unchanged lines before the hunk
            if (selected.contains(h.key())) {
                append(out, toLines, toStart, toStart + toCount);
            } else {
                append(out, fromLines, fromStart, fromStart + fromCount);
            }
            // The next unchanged run starts right after this hunk's lines on the `from` side.
            pos = fromStart + fromCount;
        }
        // The lines after the last hunk are kept from `from` as they are.
        append(out, fromLines, pos, fromLines.size());
        return out.toByteArray();
    }

    /** One added or removed line, addressed by its hunk and its own number. */
    public record ChangeLine(String key, String hunkKey, char type, int number) {
    }

    /** The identifier of an added or removed line: its type, and its line number on its own side. */
    public static String lineKey(char type, int number) {
        // For example '+' and 12 give "+12"; the type keeps an added and a removed line with the
        // same number apart.
        return type + Integer.toString(number);
    }

    /** The context, added and removed lines of one hunk, with the number of its first line on each side. */
    private record Body(Hunk hunk, String types, int firstOld, int firstNew) {
    }

    /** The bodies of a whole diff: the type of each line under every hunk header. */
    private static List<Body> bodies(String hunksText) {
        List<Body> result = new ArrayList<>();
        Hunk current = null;
        StringBuilder types = new StringBuilder();
        for (String line : hunksText.split("\n", -1)) {
            Hunk header = parseHeader(line);
            if (header != null) {
                if (current != null) { result.add(body(current, types.toString())); }
                current = header;
                types.setLength(0);
            } else if (current != null && !line.isEmpty()
                    && (line.charAt(0) == ' ' || line.charAt(0) == '+' || line.charAt(0) == '-')) {
                types.append(line.charAt(0));
            }
        }
        if (current != null) { result.add(body(current, types.toString())); }
        return result;
    }

    /** The body of a hunk; an empty range names the line before it, so its first line is the next one. */
    private static Body body(Hunk h, String types) {
        return new Body(h, types, h.oldCount() == 0 ? h.oldStart() + 1 : h.oldStart(),
                h.newCount() == 0 ? h.newStart() + 1 : h.newStart());
    }

    /** The change lines of a whole diff, each attached to the number it keeps on its own side. */
    public static List<ChangeLine> changeLines(String hunksText) {
        List<ChangeLine> result = new ArrayList<>();
        for (Body b : bodies(hunksText)) {
            // Removed lines are numbered on the old side and added ones on the new side; context
            // lines advance both.
            int old = b.firstOld;
            int now = b.firstNew;
            for (char c : b.types.toCharArray()) {
                if (c == '-') {
                    result.add(new ChangeLine(lineKey('-', old), b.hunk.key(), '-', old));
                    old++;
                } else if (c == '+') {
                    result.add(new ChangeLine(lineKey('+', now), b.hunk.key(), '+', now));
                    now++;
                } else {
                    // A context line is on both sides, so both counters move past it.
                    old++;
                    now++;
                }
            }
        }
        return result;
    }

    /** The keys of the change lines of one hunk, in body order. */
    public static List<String> lineKeys(String hunksText, String hunkKey) {
        // Reparses the whole diff on each call.
        return changeLines(hunksText).stream()
                .filter(l -> l.hunkKey().equals(hunkKey)).map(ChangeLine::key).toList();
    }

    /** The content the index gets when the picked change lines are staged (`index` with the picked
     *  added lines taken from `worktree` and the picked removed lines dropped). */
    public static byte[] stageLines(byte[] index, byte[] worktree, String hunksText, Set<String> keys) {
        return walk(index, worktree, hunksText, keys, false);
    }

    /** `newSide` with the picked change lines reverted to `oldSide`: the picked added lines leave it and
     *  the picked removed lines come back. */
    public static byte[] revertLines(byte[] newSide, byte[] oldSide, String hunksText, Set<String> keys) {
        return walk(newSide, oldSide, hunksText, keys, true);
    }

    private static byte[] walk(byte[] base, byte[] other, String hunksText, Set<String> keys, boolean reverted) {
        List<Body> bodies = bodies(hunksText);
        Set<String> existing = new HashSet<>();
        // Every picked key must be a change line of this diff, otherwise the diff is out of date.
        for (ChangeLine l : changeLines(hunksText)) { existing.add(l.key()); }
        for (String key : keys) {
            if (!existing.contains(key)) {
                throw new GitException("The file has changed in the meantime: reload the diff and try again");
            }
        }
        // Unlike `lines`, this keeps a last line without line feed, so such a file can still be
        // walked.
        List<byte[]> baseLines = splitLines(base);
        List<byte[]> otherLines = splitLines(other);
        List<byte[]> out = new ArrayList<>();
        int pos = 0;
        for (Body b : bodies) {
            // Zero-based index of the hunk's first line on each side.
            int oldAt = b.firstOld - 1;
            int newAt = b.firstNew - 1;
            int baseAt = reverted ? newAt : oldAt;
            int otherAt = reverted ? oldAt : newAt;
            // The hunk must start at or after the lines already written, inside both sides.
            if (baseAt < pos || baseAt > baseLines.size() || otherAt > otherLines.size()) {
                throw new GitException("The file has changed in the meantime: reload the diff and try again");
            }
            // Copies the unchanged lines between the previous hunk and this one.
            while (pos < baseAt) { out.add(baseLines.get(pos++)); }
            int oldNo = b.firstOld;
            int newNo = b.firstNew;
            for (char c : b.types.toCharArray()) {
                if (c == ' ') {
                    // Context lines come from `base`, which holds them on either direction.
                    need(baseLines, pos);
                    out.add(baseLines.get(pos++));
                    oldNo++;
                    newNo++;
                } else if (c == '-') {
                    boolean chosen = keys.contains(lineKey('-', oldNo));
                    // Staging: `base` is the old side and still holds the removed line, so `pos`
                    // moves past it either way.
                    if (!reverted) {
                        need(baseLines, pos);
                        if (!chosen) { out.add(baseLines.get(pos)); } // the picked lines leave the index
                        pos++;
                    } else if (chosen) {
                        need(otherLines, oldNo - 1);
                        out.add(otherLines.get(oldNo - 1)); // the picked removed lines come back
                    }
                    oldNo++;
                } else { // '+'
                    boolean chosen = keys.contains(lineKey('+', newNo));
                    if (!reverted) {
                        // Staging: `base` lacks the added line; a picked one is read from
                        // `worktree` by its new number, and `pos` stays.
                        if (chosen) {
                            need(otherLines, newNo - 1);
                            out.add(otherLines.get(newNo - 1));
                        }
                    } else {
                        need(baseLines, pos);
                        if (!chosen) { out.add(baseLines.get(pos)); } // the picked added lines leave
                        pos++;
                    }
                    // The new-side number advances whether or not the line was taken.
                    newNo++;
                }
            }
        }
        // The lines after the last hunk are kept from `base` as they are.
        while (pos < baseLines.size()) { out.add(baseLines.get(pos++)); }
        return join(out);
    }

    /**
     * Any index outside the list means the sides no longer match the diff.
     */
    private static void need(List<byte[]> lines, int index) {
        if (index < 0 || index >= lines.size()) {
            throw new GitException("The file has changed in the meantime: reload the diff and try again");
        }
    }

    private static List<byte[]> splitLines(byte[] content) {
        List<byte[]> result = lines(content);
        int end = 0;
        for (byte[] l : result) { end += l.length; }
        if (end < content.length) {
            // Bytes after the last line feed form one more line without a line feed.
            result.add(Arrays.copyOfRange(content, end, content.length)); // the last partial line
        }
        return result;
    }

    private static byte[] join(List<byte[]> lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < lines.size(); i++) {
            byte[] l = lines.get(i);
            // Only the final line may lack a line feed; otherwise it would run into the next line
            // when joined.
            if (i < lines.size() - 1 && (l.length == 0 || l[l.length - 1] != '\n')) {
                throw new GitException("These lines cannot be taken one by one: the file has no line feed"
                        + " at its end. Take the whole file instead");
            }
            out.writeBytes(l);
        }
        return out.toByteArray();
    }

    /** The first line number of a range: the hunk counts it from one, except when the range is empty. */
    private static int start(int start, int count) {
        // start(3, 2) gives 2 and start(3, 0) gives 3.
        return count == 0 ? start : start - 1;
    }

    private static void append(ByteArrayOutputStream out, List<byte[]> lines, int from, int to) {
        for (int i = from; i < to; i++) {
            out.writeBytes(lines.get(i));
        }
    }

    private static void requireFinalNewline(byte[] content) {
        // `lines` drops bytes after the last line feed, so such a file would lose its end.
        if (content.length > 0 && content[content.length - 1] != '\n') {
            throw new GitException("Single hunks cannot be staged in a file that does not end with a newline:"
                    + " stage the whole file instead");
        }
    }

    /** The lines of a file, each with its line feed. */
    private static List<byte[]> lines(byte[] content) {
        List<byte[]> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < content.length; i++) {
            if (content[i] == '\n') {
                // Each line keeps its line feed, so writing the lines back in order rebuilds the
                // bytes.
                result.add(Arrays.copyOfRange(content, start, i + 1));
                start = i + 1;
            }
        }
        return result;
    }
}
