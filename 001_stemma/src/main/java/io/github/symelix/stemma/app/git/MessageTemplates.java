package io.github.symelix.stemma.app.git;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands the user's message templates (commit, merge).
 * <p>
 * Placeholders are written as {@code {name}}. Empty brackets {@code []} and {@code ()} left behind by empty
 * placeholders are removed, and a line that then starts with a connecting symbol loses it as well.
 */
public final class MessageTemplates {

    /**
     * Everything that can stand in a template.
     */
    public record Context(String repo, String branch, String source, String target, LocalDate date) {

        public static Context commit(String repo, String branch) {
            return new Context(repo, branch, "", "", LocalDate.now());
        }

        public static Context merge(String repo, String source, String target) {
            // For a merge, {branch}, {type}, {name} and {ticket} are all derived from the target
            // branch.
            return new Context(repo, target, source, target, LocalDate.now());
        }
    }

    /**
     * The placeholders with their meaning.
     */
    public static final Map<String, String> PLACEHOLDERS = new LinkedHashMap<>();

    static {
        PLACEHOLDERS.put("{branch}", "the current branch");
        PLACEHOLDERS.put("{type}", "branch prefix: feature, bugfix, hotfix …");
        PLACEHOLDERS.put("{name}", "branch name without the prefix");
        PLACEHOLDERS.put("{ticket}", "issue key in the branch name, e.g. ABC-123");
        PLACEHOLDERS.put("{repo}", "repository name");
        PLACEHOLDERS.put("{date}", "today, e.g. 2026-11-17");
        PLACEHOLDERS.put("{source}", "merge: the branch that is merged");
        PLACEHOLDERS.put("{target}", "merge: the branch merged into");
    }

    /**
     * Only these names are replaced; an unknown "{foo}" stays in the text as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(branch|type|name|ticket|repo|date|source|target)}");

    /**
     * The issue key in the branch name — {@code feature/ABC-123-x} gives {@code ABC-123}.
     */
    private static final Pattern TICKET = Pattern.compile("(?<![A-Za-z0-9])([A-Za-z][A-Za-z0-9]+-\\d+)(?![A-Za-z0-9])");

    private MessageTemplates() {
    }

    /**
     * Expands the template. Empty placeholders take their surrounding brackets along — if that leaves a line that
     * starts with a connecting symbol, the symbol is removed as well.
     */
    public static String render(String template, Context context) {
        if (template == null || template.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // The limit -1 keeps empty lines, including trailing ones, and \R turns CRLF into "\n".
        // Trailing blank lines are then dropped by stripTrailing().
        String[] lines = template.split("\\R", -1);
        for (int i = 0; i < lines.length; i++) {
            out.append(renderLine(lines[i], context));
            if (i < lines.length - 1) {
                out.append('\n');
            }
        }
        return out.toString().stripTrailing();
    }

    private static String renderLine(String line, Context c) {
        Matcher m = PLACEHOLDER.matcher(line);
        StringBuilder sb = new StringBuilder();
        boolean leadingEmpty = false;
        while (m.find()) {
            String value = value(m.group(1), c);
            // Only a placeholder at column 0 counts as leading; an empty placeholder in the middle
            // of a line leaves its neighbours alone.
            if (m.start() == 0 && value.isEmpty()) {
                leadingEmpty = true;
            }
            // quoteReplacement keeps '$' and '\' in values (branch names, repo names) from being
            // read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        String raw = sb.toString();
        // Empty brackets left by empty placeholders are dropped; a leading separator goes with them.
        String result = raw.replace("[]", "").replace("()", "");
        if (leadingEmpty || (!result.equals(raw) && result.startsWith(" "))) {
            result = result.replaceFirst("^[\\s:\\-–—]+", "");
        }
        // Runs of whitespace shrink to one space.
        return result.replaceAll("\\s{2,}", " ").stripTrailing();
    }

    private static String value(String key, Context c) {
        return switch (key) {
            case "branch" -> nullToEmpty(c.branch());
            case "type" -> type(c.branch());
            case "name" -> name(c.branch());
            case "ticket" -> ticket(c.branch());
            case "repo" -> nullToEmpty(c.repo());
            case "date" -> c.date().toString();
            case "source" -> nullToEmpty(c.source());
            case "target" -> nullToEmpty(c.target());
            default -> "";
        };
    }

    static String type(String branch) {
        String b = nullToEmpty(branch);
        int slash = b.indexOf('/');
        // Only the first slash splits. "feature/a/b" gives type "feature" and name "a/b". "/x"
        // gives no type but name "x".
        return slash > 0 ? b.substring(0, slash) : "";
    }

    static String name(String branch) {
        String b = nullToEmpty(branch);
        int slash = b.indexOf('/');
        return slash >= 0 ? b.substring(slash + 1) : b;
    }

    /**
     * The first issue key in the branch name, uppercase — {@code feature/abc-123-x} is {@code ABC-123}.
     */
    static String ticket(String branch) {
        Matcher m = TICKET.matcher(nullToEmpty(branch));
        return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
