package io.github.symelix.stemma.app.git;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Line and language counts over a set of paths: which languages hold how
 * many lines, and how many lines there are per file.
 */
public final class CodeMetrics {

    /** Content above this size is skipped, not counted. */
    static final int MAX_BYTES = 2_000_000;

    /** Number of files and their total lines. */
    public final int files;
    public final long lines;

    /** Languages descending by lines, then by name. */
    public final List<Lang> languages;

    /** Whether the input was cut off (numbers are lower bounds). */
    public final boolean truncated;

    public record Lang(String name, int files, long lines) {}

    private CodeMetrics(int files, long lines, List<Lang> languages, boolean truncated) {
        this.files = files;
        this.lines = lines;
        this.languages = languages;
        this.truncated = truncated;
    }

    /** Average lines per file. */
    public double averagePerFile() {
        // With no files this returns 0 instead of NaN from 0/0.
        return files == 0 ? 0 : (double) lines / files;
    }

    /** Folds per-path line totals into the metrics. */
    static CodeMetrics of(Map<String, Integer> linesByPath, boolean truncated) {
        // Each value is {file count, line total} for one language.
        Map<String, long[]> byLanguage = new LinkedHashMap<>();
        long total = 0;
        for (Map.Entry<String, Integer> e : linesByPath.entrySet()) {
            long[] l = byLanguage.computeIfAbsent(language(e.getKey()), k -> new long[2]);
            l[0]++;
            l[1] += e.getValue();
            total += e.getValue();
        }
        List<Lang> langs = new ArrayList<>();
        byLanguage.forEach((k, v) -> langs.add(new Lang(k, (int) v[0], v[1])));
        // The name tie-break keeps the order deterministic when two languages have equal line
        // totals.
        langs.sort(Comparator.comparingLong(Lang::lines).reversed()
                .thenComparing(Lang::name));
        // files counts every path in the map, one per entry.
        return new CodeMetrics(linesByPath.size(), total, List.copyOf(langs), truncated);
    }

    /** Line count, or -1 for missing, too large or binary content. */
    static int countLines(byte[] data) {
        if (data == null || data.length > MAX_BYTES) {
            return -1;
        }
        // A zero byte in the head means binary.
        int check = Math.min(data.length, 8000);
        for (int i = 0; i < check; i++) {
            if (data[i] == 0) {
                return -1;
            }
        }
        int n = 0;
        for (byte b : data) {
            if (b == '\n') {
                n++;
            }
        }
        // Examples: "a\nb" and "a\nb\n" both count 2 lines, and an empty array counts 0.
        if (data.length > 0 && data[data.length - 1] != '\n') {
            n++;    // last line without newline still is a line
        }
        return n;
    }

    // --- language from the file name --------------------------------------

    private static final Map<String, String> BY_EXTENSION = new LinkedHashMap<>();
    static {
        String[][] table = {
            {"Java", "java"}, {"Kotlin", "kt", "kts"}, {"JavaScript", "js", "mjs", "cjs", "jsx"},
            {"TypeScript", "ts", "tsx"}, {"Python", "py"}, {"Ruby", "rb"}, {"Go", "go"},
            {"Rust", "rs"}, {"C", "c", "h"}, {"C++", "cpp", "cc", "cxx", "hpp", "hh"},
            {"C#", "cs"}, {"PHP", "php"}, {"Swift", "swift"}, {"Objective-C", "m", "mm"},
            {"Scala", "scala"}, {"Dart", "dart"}, {"Lua", "lua"}, {"Perl", "pl", "pm"},
            {"R", "r"}, {"Shell", "sh", "bash", "zsh"}, {"Batch", "bat", "cmd"},
            {"PowerShell", "ps1"}, {"HTML", "html", "htm"}, {"CSS", "css"},
            {"SCSS", "scss", "sass", "less"}, {"Vue", "vue"}, {"Svelte", "svelte"},
            {"JSON", "json"}, {"XML", "xml", "xsd", "xsl", "fxml"},
            {"YAML", "yml", "yaml"}, {"TOML", "toml"}, {"Properties", "properties"},
            {"Markdown", "md", "markdown"}, {"Text", "txt"}, {"SQL", "sql"},
            {"Gradle", "gradle"}, {"Terraform", "tf"}, {"Data (CSV/TSV)", "csv", "tsv"},
            {"SVG", "svg"}, {"Protocol Buffers", "proto"}, {"GraphQL", "graphql", "gql"}};
        for (String[] row : table) {
            for (int i = 1; i < row.length; i++) {
                // If an extension appears in two rows, the later row wins. Keys are lower case
                // because the lookup lowercases the extension.
                BY_EXTENSION.put(row[i], row[0]);
            }
        }
    }

    /** The language a file is counted under, derived from its name. */
    static String language(String path) {
        // Only '/' separates folders. A path without one is taken whole as the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("dockerfile")) {
            return "Docker";
        }
        if (lower.equals("makefile")) {
            return "Make";
        }
        // This test comes before the extension lookup, so pom.xml is counted as Maven and not as
        // XML.
        if (lower.equals("pom.xml")) {
            return "Maven (XML)";
        }
        int dot = name.lastIndexOf('.');
        // A name with no dot, or whose only dot is the first character (".gitignore"), counts as
        // Other.
        if (dot <= 0) {
            return "Other";
        }
        String ext = lower.substring(dot + 1);
        // An unknown extension is reported as itself, so "x.foo" counts under ".foo".
        return BY_EXTENSION.getOrDefault(ext, "." + ext);
    }
}
