package io.github.symelix.stemma.app.git;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jgit.ignore.FastIgnoreRule;
import org.eclipse.jgit.ignore.IgnoreNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds gitignore patterns for the <em>Ignore</em> action of the status view and appends them to {@code .gitignore} or
 * {@code .git/info/exclude}.
 * <p>
 * Exact rules are emitted in repository-root form ({@code /folder/}). Everything that would be interpreted as glob
 * syntax is escaped, so that a name like {@code my[1].txt} is not matched as a character class.
 * <p>
 * Before appending we check that the pattern is not already covered by an existing rule. Covered means: adding another
 * rule would not change anything, because every sample path is already ignored.
 */
public final class IgnoreFile {

    private static final Logger LOG = LoggerFactory.getLogger(IgnoreFile.class);

    private IgnoreFile() {
    }

    /**
     * Which file an ignore pattern is written to. {@code .gitignore} is shared and versioned, the local exclude only
     * applies to this clone.
     */
    public enum Target {
        GITIGNORE(".gitignore", "shared, committed"),
        EXCLUDE(".git/info/exclude", "only in this clone");

        /**
         * The file, relative to the work tree.
         */
        public final String file;
        /**
         * What this means for everyone cloning the repository.
         */
        public final String note;

        Target(String file, String note) {
            this.file = file;
            this.note = note;
        }

        Path in(Path workTree) {
            return workTree.resolve(file);
        }

        /**
         * The lowercase key of this target.
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The target for a key; anything unknown falls back to {@code .gitignore}, the shared file.
         */
        public static Target of(String key) {
            return "exclude".equalsIgnoreCase(key == null ? "" : key.strip()) ? EXCLUDE : GITIGNORE;
        }

        /**
         * The other file.
         */
        public Target other() {
            return this == GITIGNORE ? EXCLUDE : GITIGNORE;
        }
    }

    /**
     * The result of {@link #add}. When nothing was added, {@code coveredBy} states which existing pattern already covers
     * the selection (otherwise empty).
     */
    record Outcome(boolean added, String pattern, String coveredBy) {
    }

    /**
     * Escapes a name so that it is matched literally.
     */
    static String escape(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean leading = i == 0;
            // '#' and '!' only start a comment or a negation as the first character, so they are
            // escaped only there; '\', '*', '?' and '[' are escaped everywhere. For example, "!a*"
            // becomes "\!a\*".
            if (c == '\\' || c == '*' || c == '?' || c == '[' || (leading && (c == '#' || c == '!' || c == ' '))) {
                sb.append('\\');
            }
            sb.append(c);
        }
        // Git ignores trailing spaces unless they are backslash-escaped.
        int end = sb.length();
        // Count the unescaped trailing spaces, cut them off and add them back as "\ " each. For
        // example, "log  " becomes "log\ \ ". A space that is already escaped ends the run.
        while (end > 0 && sb.charAt(end - 1) == ' ' && (end < 2 || sb.charAt(end - 2) != '\\')) {
            end--;
        }
        int trailing = sb.length() - end;
        sb.setLength(end);
        for (int i = 0; i < trailing; i++) {
            sb.append("\\ ");
        }
        return sb.toString();
    }

    /**
     * Matches exactly this path from the root. For a folder the trailing slash is appended, so that the rule does not
     * also match a file with the same name.
     */
    public static String exact(String relPath, boolean folder) {
        StringBuilder sb = new StringBuilder();
        // Empty segments are skipped, so leading, doubled or trailing slashes do not create empty
        // path parts. For example, "a//b/" with folder=true gives "/a/b/". An empty path gives ""
        // or "/".
        for (String part : relPath.split("/")) {
            if (!part.isEmpty()) {
                sb.append('/').append(escape(part));
            }
        }
        return sb + (folder ? "/" : "");
    }

    /**
     * Matches the extension in the whole repository, e.g. {@code *.log}. Returns {@code null} for names without an
     * extension.
     */
    public static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot <= 0 means a dotfile like ".env" has no extension, and neither does a name ending in
        // a dot. Only the last dot counts: "a.tar.gz" gives "*.gz".
        if (dot <= 0 || dot == fileName.length() - 1) {
            return null;
        }
        return "*." + escape(fileName.substring(dot + 1));
    }

    /**
     * The extension including the dot, e.g. {@code .tmp}. Returns {@code null} for names without an extension.
     */
    public static String extensionText(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot <= 0 || dot == fileName.length() - 1 ? null : fileName.substring(dot);
    }

    /**
     * Matches every entry with this name anywhere in the repository.
     */
    public static String anywhere(String fileName) {
        return escape(fileName);
    }

    /**
     * Up to {@code max} folder patterns for the enclosing folders, nearest first.
     */
    public static List<String> folders(String relPath, int max) {
        List<String> parts = new ArrayList<>(List.of(relPath.split("/")));
        List<String> result = new ArrayList<>();
        // The path itself is excluded and the longest prefix comes first. For example, "a/b/c.txt"
        // with max 2 gives "/a/b/" and "/a/".
        for (int len = parts.size() - 1; len >= 1 && result.size() < max; len--) {
            result.add(exact(String.join("/", parts.subList(0, len)), true));
        }
        return result;
    }

    /**
     * Appends a pattern to an ignore file — unless it already is covered by an existing rule. Creates the file if
     * needed and keeps the existing line separator.
     *
     * @param file        {@code .gitignore} or {@code .git/info/exclude} in the work tree
     * @param pattern     the rule to append, as produced by the builders of this class
     * @param samplePaths example paths of what the rule would match, for checking
     */
    static Outcome add(Path file, String pattern, List<String> samplePaths) throws IOException {
        LOG.trace("> add(file={}, pattern={})", file, pattern);
        String text = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
        // An identical line (ignoring surrounding whitespace) is reported before JGit parses
        // anything. The limit -1 keeps a trailing empty line, which never equals a pattern.
        for (String line : text.split("\\R", -1)) {
            if (line.strip().equals(pattern)) {
                return new Outcome(false, pattern, line.strip());
            }
        }
        String covering = coveredBy(text, samplePaths);
        if (covering != null) {
            return new Outcome(false, pattern, covering);
        }
        // If any line already ends in CRLF, the whole append uses CRLF.
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        StringBuilder sb = new StringBuilder(text);
        // Without this separator the new pattern would be glued onto the last line of a file that
        // has no final newline.
        if (!text.isEmpty() && !text.endsWith("\n") && !text.endsWith("\r")) {
            sb.append(eol);
        }
        sb.append(pattern).append(eol);
        // .git/info may not exist yet in a fresh clone.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, sb, StandardCharsets.UTF_8);
        Outcome outcome = new Outcome(true, pattern, "");
        LOG.trace("< add done");
        return outcome;
    }

    /**
     * Whether the selection is already ignored by an existing rule. The sample paths are checked against the rules
     * with JGit's own matcher — only if <em>every</em> one of them is ignored, the selection counts as covered.
     *
     * @param text        the content of an ignore file
     * @param samplePaths example paths of the entries the selection stands for
     * @return the rule that covers the selection, or {@code null} if it is <em>not</em> covered
     */
    static String coveredBy(String text, List<String> samplePaths) throws IOException {
        // With no sample paths nothing counts as covered, because "all of none are ignored" would
        // otherwise block every append.
        if (samplePaths.isEmpty() || text.isBlank()) {
            return null;
        }
        IgnoreNode node = new IgnoreNode();
        node.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        String covering = null;
        for (String path : samplePaths) {
            String rule = ignoringRule(node, path);
            if (rule == null) {
                return null;
            }
            // Only the rule for the first sample path is reported, although each path may be
            // ignored by a different rule.
            if (covering == null) {
                covering = rule;
            }
        }
        return covering;
    }

    /**
     * Checks a path the way Git does: an ignored folder also ignores everything inside it. Without the intermediate
     * folders a rule like {@code docs/} would look ineffective for a file {@code docs/x.txt}, because the pattern
     * itself only matches the folder.
     */
    private static String ignoringRule(IgnoreNode node, String path) {
        // Each enclosing folder is checked from the shallowest down, and the first ignored one
        // decides. A leading slash (slash == 0) never produces an empty folder name.
        for (int slash = path.indexOf('/'); slash > 0; slash = path.indexOf('/', slash + 1)) {
            String folder = decide(node, path.substring(0, slash), true);
            if (folder != null) {
                return folder;
            }
        }
        return decide(node, path, false);
    }

    /**
     * @return the rule that ignores the path, or {@code null} if no rule matches or the last matching rule un-ignores it
     */
    private static String decide(IgnoreNode node, String path, boolean folder) {
        List<FastIgnoreRule> rules = node.getRules();
        // Rules are scanned from the last to the first, because in gitignore the last matching
        // rule wins. A matching negation rule therefore un-ignores the path.
        for (int i = rules.size() - 1; i >= 0; i--) {
            FastIgnoreRule rule = rules.get(i);
            if (rule.isMatch(path, folder, true)) {
                return rule.getResult() ? rule.toString() : null;
            }
        }
        return null;
    }
}
