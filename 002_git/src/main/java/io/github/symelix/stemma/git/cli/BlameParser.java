package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.api.BlameLine;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translation of {@code git blame --porcelain} into {@link BlameLine}s. Porcelain prints the
 * full header of a commit only the first time it appears; later lines of the same commit are
 * bare headers without metadata, so header state is carried per commit.
 */
final class BlameParser {

    /**
     * Hash of 40 (SHA-1) to 64 (SHA-256) hex digits, original line, final line, then the group
     * size, which porcelain prints only on the first header of a group.
     */
    private static final Pattern HEADER = Pattern.compile(
        "^([0-9a-f]{40,64}) (\\d+) (\\d+)(?: (\\d+))?$");

    private BlameParser() {}

    /** The author metadata emitted in porcelain output alongside a commit hash. */
    private static final class Commit {
        String author = "";
        String mail = "";
        Instant time = Instant.EPOCH;
        String summary = "";
        String filename = "";
    }

    static List<BlameLine> parse(String porcelain) {
        List<BlameLine> lines = new ArrayList<>();
        Map<String, Commit> commits = new HashMap<>();
        // The limit of -1 keeps trailing empty strings. The final empty row matches no header and
        // is skipped by the resync branch.
        String[] rows = porcelain.split("\n", -1);

        int i = 0;
        while (i < rows.length) {
            Matcher h = HEADER.matcher(rows[i]);
            if (!h.matches()) {
                // Defensive. Everything that is not a blame header at a block boundary is
                // skipped, so the parser resyncs instead of dropping the rest of the file.
                i++;
                continue;
            }
            String id = h.group(1);
            int original = Integer.parseInt(h.group(2));
            int target = Integer.parseInt(h.group(3));
            // A header without a group size stands for a group of one line.
            int count = h.group(4) == null ? 1 : Integer.parseInt(h.group(4));

            // One Commit per hash, shared by every line of that commit. Metadata read on its first
            // appearance is reused for its later bare headers.
            Commit commit = commits.computeIfAbsent(id, k -> new Commit());
            i++;

            // Metadata lines until the tab-prefixed content line of the current line.
            while (i < rows.length && !rows[i].startsWith("\t")) {
                String row = rows[i++];
                int space = row.indexOf(' ');
                String key = space < 0 ? row : row.substring(0, space);
                String value = space < 0 ? "" : row.substring(space + 1);
                switch (key) {
                    case "author" -> commit.author = value;
                    case "author-mail" -> commit.mail = value.startsWith("<") && value.endsWith(">")
                        ? value.substring(1, value.length() - 1) : value;
                    case "author-time" -> commit.time = parseTime(value);
                    case "summary" -> commit.summary = value;
                    case "filename" -> commit.filename = value;
                    default -> {
                    }
                }
            }
            // Output that ends before the content line produces no entry for that header.
            if (i >= rows.length) {
                break;
            }
            // Without a filename header (malformed input) keep the last known one.
            lines.add(new BlameLine(target, id, original, commit.filename,
                commit.author, commit.mail, commit.time, commit.summary, rows[i].substring(1)));
            i++;

            // The remaining lines of group count are abbreviated repeat headers.
            for (int k = 1; k < count && i < rows.length; k++) {
                Matcher next = HEADER.matcher(rows[i]);
                // A non-header ends the group early. The outer loop then resyncs on the same row.
                if (!next.matches()) {
                    break;
                }
                i++;
                while (i < rows.length && !rows[i].startsWith("\t")) {
                    String row = rows[i++];
                    if (row.startsWith("filename ")) {
                        commit.filename = row.substring("filename ".length());
                    }
                }
                if (i >= rows.length) {
                    break;
                }
                lines.add(new BlameLine(Integer.parseInt(next.group(3)), next.group(1),
                    Integer.parseInt(next.group(2)), commit.filename,
                    commit.author, commit.mail, commit.time, commit.summary, rows[i].substring(1)));
                i++;
            }
        }
        // Blocks arrive grouped by commit, so sorting by final line number puts the result in file
        // order.
        lines.sort(Comparator.comparingInt(BlameLine::line));
        return lines;
    }

    /**
     * A missing or non-numeric author-time yields EPOCH, the same as the Commit default.
     */
    private static Instant parseTime(String value) {
        try {
            return Instant.ofEpochSecond(Long.parseLong(value.strip()));
        } catch (NumberFormatException e) {
            return Instant.EPOCH;
        }
    }
}
