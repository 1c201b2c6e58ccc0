/*
 * Produces DiffLine lists for files. parse reads unified diff hunks and numbers each line. forFile
 * serves a cached list per status and path, built by generate either from a bundled sample for a
 * modified file or from a synthesized body written as a hunk and fed back through parse. added and
 * removed count the plus and minus lines in any such list.
 */
package io.github.symelix.stemma.app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Diff lines: parsed from unified diff text, loaded from sample resources or generated. */
public final class Diffs {

    private static final Pattern HUNK = Pattern.compile("-(\\d+)(?:,\\d+)? \\+(\\d+)");
    /**
     * Keys join status and path, so status M with docs/a.md gives Mdocs/a.md, and the same path
     * under another status gets its own entry.
     */
    private static final Map<String, List<DiffLine>> CACHE = new ConcurrentHashMap<>();

    private Diffs() {}

    /** Parses unified diff text for one file (no file header expected). */
    public static List<DiffLine> parse(String src) {
        var out = new ArrayList<DiffLine>();
        int o = 0, n = 0;
        // The -1 limit keeps trailing empty strings, which then become empty context lines.
        for (String l : src.split("\n", -1)) {
            if (l.startsWith("@@")) {
                Matcher m = HUNK.matcher(l);
                // If the header does not match the pattern, the previous counters carry on.
                if (m.find()) {
                    o = Integer.parseInt(m.group(1));
                    n = Integer.parseInt(m.group(2));
                }
                out.add(new DiffLine('@', null, null, l));
            } else if (!l.startsWith("\\")) { // skip "\ No newline at end of file"
                char t = l.isEmpty() ? ' ' : l.charAt(0);
                String text = l.isEmpty() ? "" : l.substring(1);
                // Plus lines advance only the new counter, minus lines only the old one, and
                // context lines both. After @@ -3,2 +3,3 @@, the lines " a", "+b", " c" get
                // old/new numbers 3/3, none/4 and 4/5.
                if (t == '+') out.add(new DiffLine('+', null, n++, text));
                else if (t == '-') out.add(new DiffLine('-', o++, null, text));
                else out.add(new DiffLine(' ', o++, n++, text));
            }
        }
        return out;
    }

    /** Sample-repository diff for a file, generated if no resource exists. */
    public static List<DiffLine> forFile(FileChange f) {
        // computeIfAbsent runs generate at most once per key; later calls return the same list.
        return CACHE.computeIfAbsent(f.status() + f.path(), k -> generate(f));
    }

    public static int added(List<DiffLine> lines) {
        return (int) lines.stream().filter(l -> l.type() == '+').count();
    }

    public static int removed(List<DiffLine> lines) {
        return (int) lines.stream().filter(l -> l.type() == '-').count();
    }

    private static List<DiffLine> generate(FileChange f) {
        String base = f.base();
        if (f.status() == 'M') {
            String sample = loadSample(base);
            if (sample != null) return parse(sample);
        }
        String name = base.replaceFirst("\\.\\w+$", "");
        String pkg = "app.stemma";
        // The package comes from the directories after the first /java/ segment, so
        // src/main/java/a/b/C.java gives a.b.
        if (f.path().contains("/java/")) {
            String[] parts = f.path().split("/java/")[1].split("/");
            pkg = String.join(".", List.of(parts).subList(0, parts.length - 1));
        }
        List<String> body = base.endsWith(".java") ? List.of(
                "package " + pkg + ";",
                "",
                "import java.util.List;",
                "import java.util.Objects;",
                "",
                "public final class " + name + " {",
                "",
                "    private final RepositoryService repo;",
                "",
                "    public " + name + "(RepositoryService repo) {",
                "        this.repo = Objects.requireNonNull(repo);",
                "    }",
                "",
                "    public List<String> entries() {",
                "        return repo.stashList().stream()",
                "            .map(RevCommit::getShortMessage)",
                "            .toList();",
                "    }",
                "}") : List.of("# " + base, "", "Initial version");
        var sb = new StringBuilder();
        if (f.status() == 'A') {
            sb.append("@@ -0,0 +1,").append(body.size()).append(" @@");
            body.forEach(l -> sb.append("\n+").append(l));
        } else if (f.status() == 'D') {
            sb.append("@@ -1,").append(body.size()).append(" +0,0 @@");
            body.forEach(l -> sb.append("\n-").append(l));
        } else {
            // A modified file keeps the body as context and inserts one added import after the
            // first four lines, so the new count is one more than the old.
            sb.append("@@ -1,").append(body.size()).append(" +1,").append(body.size() + 1).append(" @@");
            body.subList(0, Math.min(4, body.size())).forEach(l -> sb.append("\n ").append(l));
            sb.append("\n+import java.util.Optional;");
            body.subList(Math.min(4, body.size()), body.size()).forEach(l -> sb.append("\n ").append(l));
        }
        return parse(sb.toString());
    }

    private static String loadSample(String baseName) {
        try (InputStream in = Diffs.class.getResourceAsStream(
                "/io/github/symelix/stemma/app/sample/diffs/" + baseName + ".diff")) {
            if (in == null) return null;
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Drops one trailing newline so that the split in parse does not add an empty final
            // context line.
            return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
