package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.CommitStat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses git log output in a record format: commits separated by ASCII
 * RS (0x1E), fields by ASCII US (0x1F).
 */
final class LogParser {

    /**
     * Field order: hash, parents, author name, author e-mail, author time in epoch seconds,
     * subject. commit() indexes depend on this order.
     */
    static final String FORMAT = "%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1e";

    /**
     * Like {@link #FORMAT} plus the body ({@code %b}) as a seventh field.
     */
    static final String FORMAT_WITH_BODY = "%H%x1f%P%x1f%an%x1f%ae%x1f%at%x1f%s%x1f%b%x1e";

    private static final String FIELD = "\u001f";
    private static final String RECORD = "\u001e";

    /**
     * A commit together with its trimmed body.
     */
    record WithBody(CommitInfo info, String body) {
    }

    /**
     * Parses {@link #FORMAT_WITH_BODY} output; each commit with its
     * stripped body.
     */
    static List<WithBody> parseWithBody(String output) {
        List<WithBody> result = new ArrayList<>();
        // Without a limit, trailing empty strings are dropped. stripLeading below removes the
        // newline git prints between records.
        for (String record : output.split("\u001E")) {
            if (record.strip().isEmpty()) {
                continue;
            }
            // The -1 limit keeps empty trailing fields. A commit with an empty body still yields
            // seven fields, with "" in the last one.
            String[] f = record.stripLeading().split("\u001F", -1);
            if (f.length < 7) {
                continue;
            }
            result.add(new WithBody(commit(f), f[6].strip()));
        }
        return result;
    }

    private LogParser() {
    }

    /**
     * A commit together with the path git attributed to it in a
     * rename-following log (the name it carried at that commit).
     */
    record WithPath(CommitInfo info, String path) {
    }

    /**
     * Parses a rename-following log whose format was
     * {@code <RS><format>\n<path>}: each commit record is followed by the
     * file name it carried back then. The first non-blank line after a
     * header is taken as that commit's path; a commit at the very end
     * without a following record gets an empty path.
     */
    static List<WithPath> parseWithPath(String output) {
        List<WithPath> result = new ArrayList<>();
        // The -1 limit keeps the last part even when it is empty, so the final header is still
        // handled.
        String[] parts = output.split("\u001E", -1);
        CommitInfo pending = null;
        String firstName = "";
        for (String part : parts) {
            StringBuilder fields = new StringBuilder();
            for (String line : part.split("\n", -1)) {
                // Header lines are the only ones that contain US; any other line may be a path.
                if (line.contains("\u001F")) {
                    fields.append(line);
                } else if (pending != null && firstName.isEmpty() && !line.isBlank()) {
                    firstName = line;
                }
            }
            if (pending != null) {
                result.add(new WithPath(pending, firstName));
                pending = null;
            }
            firstName = "";
            if (fields.length() > 0) {
                pending = commit(fields.toString().stripLeading().split("\u001F", -1));
            }
        }
        if (pending != null) {
            result.add(new WithPath(pending, ""));
        }
        return result;
    }

    private static CommitInfo commit(String[] f) {
        // %P holds space-separated parent hashes. A root commit has none, which gives an empty
        // list; a merge gives two or more.
        List<String> parents = f[1].isBlank() ? List.of() : Arrays.asList(f[1].split(" "));
        // The CommitInfo argument order (hash, subject, name, e-mail) differs from the field
        // order.
        return new CommitInfo(f[0], f[5], f[2], f[3],
            Instant.ofEpochSecond(Long.parseLong(f[4])), parents);
    }

    /**
     * Parses a log whose RS-separated commit headers are each followed by
     * {@code --numstat} lines of the form
     * {@code <added>\t<deleted>\t<path>}; a {@code -} count (binary file)
     * is read as 0.
     */
    static List<CommitStat> parseStats(String output) {
        List<CommitStat> result = new ArrayList<>();
        // Each part holds the numstat lines of the previous header and
        // possibly the next header; headers with fewer than six fields are
        // skipped.
        String[] parts = output.split("\u001E", -1);
        CommitInfo pending = null;
        for (int i = 0; i < parts.length; i++) {
            List<CommitStat.FileStat> files = new ArrayList<>();
            StringBuilder next = new StringBuilder();
            for (String line : parts[i].split("\n", -1)) {
                if (line.contains("\u001F")) {
                    next.append(line);
                } else if (pending != null && line.matches("(\\d+|-)\\t(\\d+|-)\\t.+")) {
                    // Limit 3 keeps any tabs inside the path as part of the path.
                    String[] f = line.split("\t", 3);
                    files.add(new CommitStat.FileStat(f[2],
                        f[0].equals("-") ? 0 : Integer.parseInt(f[0]),
                        f[1].equals("-") ? 0 : Integer.parseInt(f[1])));
                }
            }
            if (pending != null) {
                result.add(new CommitStat(pending, files));
            }
            // Reset so that each header gets exactly one CommitStat, even when the next header is
            // missing or too short.
            pending = null;
            if (next.length() > 0) {
                String[] f = next.toString().stripLeading().split("\u001F", -1);
                if (f.length >= 6) {
                    pending = commit(f);
                }
            }
        }
        return result;
    }

    static List<CommitInfo> parse(String output) {
        List<CommitInfo> result = new ArrayList<>();
        for (String record : output.split("\u001E")) {
            if (record.strip().isEmpty()) {
                continue;
            }
            String[] f = record.stripLeading().split("\u001F", -1);
            if (f.length < 6) {
                continue;
            }
            result.add(commit(f));
        }
        return result;
    }
}
