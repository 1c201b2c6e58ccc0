package io.github.symelix.stemma.git.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * How annotations are computed.
 *
 * @param ignoreWhitespace treat lines that differ only in whitespace as unchanged
 * @param ignoreRevisions  commits to skip when attributing lines
 */
public record BlameOptions(boolean ignoreWhitespace,
                           List<String> ignoreRevisions) {

    public static final BlameOptions DEFAULT = new BlameOptions(false, List.of());

    public BlameOptions {
        // Null means no ignored revisions. Otherwise the list is copied into an immutable list, so
        // later changes to the caller's list do not leak in.
        ignoreRevisions = ignoreRevisions == null ? List.of() : List.copyOf(ignoreRevisions);
    }

    /**
     * Reads an ignore-revs file: one commit id per line, {@code #} starts a
     * comment, and anything that is not a plausible object id is skipped
     * rather than failing the whole file. Ids are returned in lower case.
     */
    public static List<String> parseIgnoreRevs(String fileText) {
        List<String> ids = new ArrayList<>();
        // Null text yields an empty, mutable list rather than failing.
        if (fileText == null) {
            return ids;
        }
        for (String line : fileText.split("\\R")) {
            // Everything from the first # on is a comment, so "abc1234 # reformat" yields abc1234.
            int hash = line.indexOf('#');
            String id = (hash >= 0 ? line.substring(0, hash) : line).strip();
            // Only 4 to 64 hex digits count. Blank lines and names like "HEAD" are dropped
            // silently.
            if (id.matches("[0-9a-fA-F]{4,64}")) {
                ids.add(id.toLowerCase(Locale.ROOT));
            }
        }
        return ids;
    }
}
