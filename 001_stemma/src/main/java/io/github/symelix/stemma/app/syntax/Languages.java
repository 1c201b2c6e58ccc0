/*
 * Maps a file to a Language in two passes: the name first, through fixed names and an extension
 * table filled once when the class loads, then the first line, through an XML declaration or a
 * shebang. Only of is public, and it reads the table without changing it.
 */
package io.github.symelix.stemma.app.syntax;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Finds the {@link Language} of a file from its name, or else from its first line.
 */
public final class Languages {

    private static final Map<String, Language> BY_EXTENSION = new HashMap<>();

    static {
        // Each row holds a Language followed by its extensions. They are all lower case because of
        // lowers the file name before the lookup. An extension given in two rows would keep only
        // the row read last.
        Object[][] table = {
            {Language.JAVA, "java"}, {Language.KOTLIN, "kt", "kts"},
            {Language.GROOVY, "groovy", "gradle", "gvy"},
            {Language.JAVASCRIPT, "js", "mjs", "cjs", "jsx"},
            {Language.TYPESCRIPT, "ts", "mts", "cts", "tsx"}, {Language.JSON, "json"},
            {Language.C, "c", "h"}, {Language.CPP, "cpp", "cc", "cxx", "hpp", "hh", "hxx"},
            {Language.CSHARP, "cs"}, {Language.GO, "go"}, {Language.RUST, "rs"},
            {Language.PYTHON, "py", "pyw"}, {Language.SHELL, "sh", "bash", "zsh", "ksh"},
            {Language.SQL, "sql"},
            {Language.XML, "xml", "xsd", "xsl", "xslt", "fxml", "svg", "wsdl", "xhtml"},
            {Language.HTML, "html", "htm"}, {Language.JSP, "jsp", "jspf"},
            {Language.CSS, "css"}, {Language.SCSS, "scss", "less"},
            {Language.PROPERTIES, "properties"}, {Language.INI, "ini", "cfg", "editorconfig"},
            {Language.TOML, "toml"}, {Language.YAML, "yml", "yaml"},
            {Language.DOCKERFILE, "dockerfile"}, {Language.MAKEFILE, "mk", "mak"},
            {Language.CONF, "conf"}};
        for (Object[] row : table) {
            for (int i = 1; i < row.length; i++) {
                BY_EXTENSION.put((String) row[i], (Language) row[0]);
            }
        }
    }

    private Languages() {
    }

    /**
     * Finds the language of a file. The name decides first: Dockerfile and Makefile by name, other
     * files by extension, in any case. A file the name does not place is placed by a shebang or an
     * XML declaration on its first line.
     *
     * @param path      the file path, with '/' between folders
     * @param firstLine the first line of the file, or {@code null} when it is empty
     * @return the language, or empty when none fits
     */
    public static Optional<Language> of(String path, String firstLine) {
        // A path without '/' gives lastIndexOf -1, so the whole path is the name; "src/Main.JAVA"
        // becomes "main.java".
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (name.equals("dockerfile") || name.startsWith("dockerfile.")) {
            return Optional.of(Language.DOCKERFILE);
        }
        if (name.equals("makefile") || name.equals("gnumakefile")) {
            return Optional.of(Language.MAKEFILE);
        }
        // A leading dot alone, as in ".editorconfig", makes the whole name the extension.
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts: "app.min.js" gives "js", while "data.tar.gz"
        // gives "gz", which has no entry and falls through to the first line.
        Language byName = dot < 0 ? null : BY_EXTENSION.get(name.substring(dot + 1));
        if (byName != null || firstLine == null) {
            return Optional.ofNullable(byName);
        }
        String line = firstLine.strip();
        if (line.startsWith("<?xml")) {
            return Optional.of(Language.XML);
        }
        if (!line.startsWith("#!")) {
            return Optional.empty();
        }
        // "#!/bin/bash" names the interpreter itself, "#!/usr/bin/env python3 -u" names it after
        // env and its options.
        String[] words = line.substring(2).strip().split("\\s+");
        String program = words[0].substring(words[0].lastIndexOf('/') + 1);
        for (int i = 1; program.equals("env") && i < words.length; i++) {
            if (!words[i].startsWith("-")) {
                program = words[i];
            }
        }
        if (program.startsWith("python")) {
            return Optional.of(Language.PYTHON);
        }
        if (program.equals("node")) {
            return Optional.of(Language.JAVASCRIPT);
        }
        // matches needs the whole word to fit, so sh, bash, zsh, ksh and dash pass while fish or
        // shx do not.
        if (program.matches("(ba|z|k|da)?sh")) {
            return Optional.of(Language.SHELL);
        }
        return Optional.empty();
    }
}
