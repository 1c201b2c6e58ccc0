package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.api.StatusEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Maps {@code git status --porcelain=v2 -z} records to
 * {@link StatusEntry} objects.
 *
 * <p>Records are NUL-separated, so paths are taken verbatim and may
 * contain spaces. Entries are sorted by path, then by staged flag.
 *
 * <p>Entry shapes used: {@code 1 XY sub mH mI mW hH hI path} (ordinary),
 * {@code 2 XY sub mH mI mW hH hI Xscore path} followed by the original
 * path in the next record (rename, copy),
 * {@code u XY sub m1 m2 m3 mW h1 h2 h3 path} (unmerged) and
 * {@code ? path} (untracked). Other records are skipped.
 */
final class StatusParser {

    private StatusParser() {
    }

    static List<StatusEntry> parse(String output) {
        List<StatusEntry> result = new ArrayList<>();
        // The record list ends with a NUL; split drops the trailing empty string this leaves.
        String[] records = output.split("\0");
        for (int i = 0; i < records.length; i++) {
            String record = records[i];
            // The shortest record handled, "? x", has three characters; anything shorter is
            // skipped.
            if (record.length() < 3) {
                continue;
            }
            switch (record.charAt(0)) {
                // The type-1 header "1 XY sub mH mI mW hH hI" has eight spaces before the path.
                case '1' -> ordinary(result, record, pathAfter(record, 8), null);
                case '2' -> {
                    // The original path arrives as the next NUL record.
                    String original = i + 1 < records.length ? records[++i] : null;
                    ordinary(result, record, pathAfter(record, 9), original);
                }
                case 'u' -> result.add(new StatusEntry(
                    pathAfter(record, 10), StatusEntry.Kind.CONFLICTED, false));
                case '?' -> result.add(new StatusEntry(
                    record.substring(2), StatusEntry.Kind.UNTRACKED, false));
                default -> {
                    // '!' ignored entries and anything else are skipped.
                }
            }
        }
        // Boolean ordering puts the unstaged entry (false) before the staged one (true) for the
        // same path.
        result.sort(Comparator.comparing(StatusEntry::path)
            .thenComparing(StatusEntry::staged));
        return result;
    }

    /**
     * The XY pair splits into the staged entry (index vs HEAD) and the
     * unstaged entry (work tree vs index), so a file can appear twice. A
     * staged rename additionally produces a DELETED entry for its origin.
     */
    private static void ordinary(List<StatusEntry> result, String record,
                                 String path, String originalPath) {
        // X and Y sit right after the type character and its space.
        char index = record.charAt(2);
        char workTree = record.charAt(3);

        StatusEntry.Kind staged = kindOf(index);
        if (staged != null) {
            result.add(new StatusEntry(path, staged, true));
            // Only a rename adds the DELETED origin entry; a copy leaves its source in place.
            if (originalPath != null && index == 'R') {
                result.add(new StatusEntry(originalPath, StatusEntry.Kind.DELETED, true));
            }
        }
        StatusEntry.Kind unstaged = kindOf(workTree);
        if (unstaged != null) {
            result.add(new StatusEntry(path, unstaged, false));
        }
    }

    private static StatusEntry.Kind kindOf(char code) {
        return switch (code) {
            case 'A', 'R', 'C' -> StatusEntry.Kind.ADDED;
            case 'D' -> StatusEntry.Kind.DELETED;
            case 'M', 'T' -> StatusEntry.Kind.MODIFIED;
            default -> null; // '.' unmodified, 'U' conflict codes
        };
    }

    /**
     * The path is everything after {@code separators} spaces: every
     * earlier token is space-free, while the path, the last token, may
     * contain spaces. Returns an empty string if there are fewer spaces.
     */
    private static String pathAfter(String record, int separators) {
        int index = -1;
        for (int i = 0; i < separators; i++) {
            index = record.indexOf(' ', index + 1);
            if (index < 0) {
                return "";
            }
        }
        // For example, pathAfter("1 .M N... 100644 100644 100644 h1 h2 a b.txt", 8) returns "a
        // b.txt".
        return record.substring(index + 1);
    }

}
