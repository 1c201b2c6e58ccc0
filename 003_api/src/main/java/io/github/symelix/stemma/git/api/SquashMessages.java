package io.github.symelix.stemma.git.api;

import java.util.List;

/** The default messages of a squash: the one of a single commit or the combined ones of the gathered
 *  commits. */
public final class SquashMessages {

    private SquashMessages() {
    }

    /**
     * The default message of a commit combining the given ones in order: a single message is suggested
     * entirely, several ones are listed as bullets under the first one. Empty without a message.
     */
    public static String combined(List<String> summaries) {
        if (summaries.isEmpty()) {
            return "";
        }
        if (summaries.size() == 1) {
            // A single message is returned unchanged, with no bullet.
            return summaries.get(0);
        }
        // The first message also appears in the list: ["Fix a", "Fix b"] gives "Fix a\n\n* Fix
        // a\n* Fix b".
        return summaries.get(0) + "\n\n" + bulletList(summaries);
    }

    /** The default message of a squash merge of {@code branch}, listing the squashed commits' summaries
     *  below the title. */
    public static String forMerge(String branch, List<String> summaries) {
        // The branch name is inserted as given, between single quotes.
        String head = "Squash merge branch '" + branch + "'";
        // Without summaries the message is the title alone.
        return summaries.isEmpty() ? head : head + "\n\n" + bulletList(summaries);
    }

    private static String bulletList(List<String> summaries) {
        StringBuilder sb = new StringBuilder();
        for (String s : summaries) {
            sb.append("* ").append(s).append('\n');
        }
        // Drops the last line feed and any trailing blanks
        return sb.toString().stripTrailing();
    }
}
