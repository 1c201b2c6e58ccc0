package io.github.symelix.stemma.app.ai;

import io.github.symelix.stemma.app.git.Diff3;
import io.github.symelix.stemma.app.git.MergeSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prompt for merge conflicts and acceptance of the proposals. */
public final class AiMerge {

    /** Name of the merge prompt template. */
    public static final String TEMPLATE_NAME = "merge-resolve";

    private AiMerge() {}

    /** Lines of shared context around a conflict. */
    private static final int CONTEXT = 3;

    /**
     * An AI proposal for one conflict.
     *
     * @param text       the proposed resolution, newline-terminated
     * @param confidence as read from the proposal (high, medium, low); medium when absent
     */
    public record Proposal(String text, String confidence) {}

    /**
     * The proposals of one answer: usable proposals per conflict index, and rejected ones
     * with the reason.
     */
    public record Outcome(Map<Integer, Proposal> accepted, Map<Integer, String> rejected) {}

    /**
     * Builds the prompt from the template: the still open conflicts with their BASE, OURS and
     * THEIRS sections plus a few lines of context.
     */
    public static String buildPrompt(String template, String path, String ours, String theirs,
                                     MergeSession session) {
        StringBuilder sb = new StringBuilder();
        List<Diff3.Chunk> chunks = session.chunks();
        // conflict++ runs only for Conflict chunks, because of the short circuit. After it,
        // conflict is the 1-based number written in the header, and parse() subtracts 1 again.
        for (int i = 0, conflict = 0; i < chunks.size(); i++) {
            if (chunks.get(i) instanceof Diff3.Conflict c && session.choice(conflict++) == MergeSession.Choice.UNRESOLVED) {
                sb.append("### CONFLICT ").append(conflict).append('\n');
                // The previous chunk gives its last lines and the next chunk gives its first
                // lines.
                sb.append("--- before\n").append(edge(chunks, i - 1, true));
                sb.append("--- BASE\n").append(join(c.base()));
                sb.append("--- OURS (").append(ours).append(")\n").append(join(c.ours()));
                sb.append("--- THEIRS (").append(theirs).append(")\n").append(join(c.theirs()));
                sb.append("--- after\n").append(edge(chunks, i + 1, false)).append('\n');
            }
        }
        // Placeholders are replaced in this order, so text inserted for one placeholder is
        // searched by the later replacements.
        return template
                .replace("{path}", path)
                .replace("{ours}", ours)
                .replace("{theirs}", theirs)
                .replace("{conflicts}", sb.toString().strip());
    }

    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        // Each line ends up newline-terminated, with an existing newline kept, not doubled.
        for (String l : lines) sb.append(l.endsWith("\n") ? l : l + "\n");
        return sb.toString();
    }

    /** The {@link #CONTEXT} lines at the respective end of a neighboring chunk. */
    private static String edge(List<Diff3.Chunk> chunks, int at, boolean tail) {
        if (at < 0 || at >= chunks.size()) {
            return "";
        }
        List<String> lines = switch (chunks.get(at)) {
            case Diff3.Stable s -> s.lines();
            case Diff3.Changed c -> c.lines();
            // A neighboring conflict contributes no context lines.
            case Diff3.Conflict c -> List.<String>of();
        };
        int n = lines.size();
        return join(tail ? lines.subList(Math.max(0, n - CONTEXT), n) : lines.subList(0, Math.min(n, CONTEXT)));
    }

    // --- parsing --------------------------------------------------------------------------

    private static final Pattern BLOCK = Pattern.compile(
            "(?m)^#{3}\\s*(?:CONFLICT\\s*)?(\\d+)\\s*(?:[\\(\\[:\\-]\\s*(high|medium|low)\\s*[\\)\\]]?)?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Splits the blocks of an answer and sorts them against the set of open conflicts. Blocks
     * with remaining conflict markers are put into the rejected list, as are open conflicts
     * without a block; blocks with unknown numbers are ignored.
     *
     * @param answer the answer text (lenient with Markdown wrappers)
     * @param path   path of the conflicted file
     * @param open   indices (0-based) of the conflicts still open
     */
    public static Outcome parse(String answer, String path, List<Integer> open) {
        Map<Integer, Proposal> accepted = new LinkedHashMap<>();
        Map<Integer, String> rejected = new LinkedHashMap<>();
        String a = answer == null ? "" : answer.replace("\r\n", "\n");
        Matcher m = BLOCK.matcher(a);
        List<int[]> marks = new ArrayList<>();
        List<String> conf = new ArrayList<>();
        while (m.find()) {
            // Each entry holds the 0-based conflict index, the header start and the header end.
            marks.add(new int[] {Integer.parseInt(m.group(1)) - 1, m.start(), m.end()});
            conf.add(m.group(2) == null ? "medium" : m.group(2).toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < marks.size(); i++) {
            int n = marks.get(i)[0];
            // A number repeated in the answer is processed again. A later block overwrites an
            // earlier entry in the same map.
            if (!open.contains(n)) {
                continue; // a chatty answer must not disturb the merge
            }
            // A body runs to the next header, even one with an unknown number, or to the end of
            // the answer.
            int end = i + 1 < marks.size() ? marks.get(i + 1)[1] : a.length();
            // This drops the line break that ends the header line.
            String body = a.substring(marks.get(i)[2], end).replaceFirst("^\\n", "");
            // Strip a surrounding Markdown code fence.
            body = body.replaceFirst("(?s)^```[a-zA-Z0-9]*\\n", "").replaceFirst("(?s)\\n```\\s*$", "\n");
            // A whitespace-only body becomes an empty proposal, which removes the conflict lines.
            // For example, "  \n\n" becomes "". A single "\n" is kept as one empty line.
            if (body.strip().isEmpty() && !body.isEmpty() && !body.equals("\n")) {
                body = "";
            }
            if (MergeSession.hasMarkers(body)) {
                rejected.put(n, "the proposal still contains conflict markers");
                continue;
            }
            // This enforces the newline-terminated rule of Proposal; an empty proposal stays
            // empty.
            if (!body.isEmpty() && !body.endsWith("\n")) {
                body = body + "\n";
            }
            accepted.put(n, new Proposal(body, conf.get(i)));
        }
        // Open conflicts with no block are rejected, so every open index lands in one of the two
        // maps.
        for (int n : open) {
            if (!accepted.containsKey(n) && !rejected.containsKey(n)) {
                rejected.put(n, "the AI gave no answer for it");
            }
        }
        return new Outcome(accepted, rejected);
    }

    /**
     * Plausibility check over the whole resolved file: JSON must parse.
     *
     * @return an empty string when it is plausible, otherwise the reason
     */
    public static String plausible(String path, String text) {
        // Only .json files, matched case-insensitively, are checked; every other file counts as
        // plausible.
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) {
            try {
                Json.parse(text);
            } catch (RuntimeException e) {
                return "the result is not valid JSON";
            }
        }
        return "";
    }
}
