package io.github.symelix.stemma.app.theme;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.scene.layout.Pane;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * Icon-only type markers for the project tree: a stroked glyph and a per-type colour.
 * Vector paths are drawn on a 24-unit grid.
 *
 * <p>The kind is picked from the lowercased file name after the last separator. Whole
 * names are matched first, so {@code .gitignore} is config; otherwise the text after the
 * last dot is the extension. A dotfile with no known extension reads as config, and a
 * name without a dot is a document if it is a known project file (readme, license, ...)
 * and a generic file otherwise.
 */
public final class FileIcons {

    /**
     * Static helpers only; never instantiated.
     */
    private FileIcons() {}

    /** One glyph path plus the colour it is drawn in. */
    public enum Kind {
        /**
         * Each path is SVG path data on a 24×24 grid, and each colour is a CSS hex that icon()
         * drops straight into the stroke style. Several kinds can share a colour, as FILE and LOCK
         * do.
         */
        FOLDER("M3 6h6l2 2h10v11H3z", "#D4A24C"),
        FILE("M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8zM14 3v5h5", "#8A8F96"),
        CODE("M8 7l-5 5 5 5M16 7l5 5-5 5M14 4l-4 16", "#4F8CC9"),
        WEB("M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18M3 12h18M12 3c3 3 3 15 0 18M12 3c-3 3-3 15 0 18", "#E0733F"),
        STYLE("M8 4c-2 0-3 1-3 3v2c0 1-1 3-2 3 1 0 2 2 2 3v2c0 2 1 3 3 3M16 4c2 0 3 1 3 3v2c0 1 1 3 2 3-1 0-2 2-2 3v2c0 2-1 3-3 3", "#9B6BD1"),
        IMAGE("M4 5h16v14H4zM4 16l5-5 4 4 3-3 4 4M15.5 9.5a1 1 0 1 0 .01 0", "#3FA37A"),
        DOC("M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8zM14 3v5h5M9 13h6M9 17h6", "#6C8BA6"),
        DATA("M4 6c0-1.7 3.6-3 8-3s8 1.3 8 3-3.6 3-8 3-8-1.3-8-3zM4 6v12c0 1.7 3.6 3 8 3s8-1.3 8-3V6M4 12c0 1.7 3.6 3 8 3s8-1.3 8-3", "#26A0A8"),
        CONFIG("M4 7h10M18 7h2M4 17h2M10 17h10M16 4v6M8 14v6", "#8A9B3A"),
        SCRIPT("M4 5h16v14H4zM8 10l3 2-3 2M13 14h4", "#5BA85B"),
        ARCHIVE("M4 4h16v4H4zM6 8v12h12V8M10 12h4", "#B5793B"),
        BUILD("M12 3l8 4.5v9L12 21l-8-4.5v-9zM12 12l8-4.5M12 12v9M12 12L4 7.5", "#C2569E"),
        LOCK("M6 11h12v9H6zM8 11V8a4 4 0 0 1 8 0v3", "#8A8F96"),
        MEDIA("M5 4l14 8-14 8z", "#D1566B"),
        FONT("M5 20l7-16 7 16M8 14h8", "#7A7FD1");

        /**
         * Read by icon(): path becomes the SVGPath content and color becomes the stroke.
         */
        final String path;
        final String color;

        Kind(String path, String color) {
            this.path = path;
            this.color = color;
        }
    }

    /**
     * Keys must be lowercase because kind() lowercases before every lookup. Extension keys carry
     * no leading dot. If a key is registered twice, the later put wins.
     */
    private static final Map<String, Kind> BY_EXTENSION = new HashMap<>();
    private static final Map<String, Kind> BY_NAME = new HashMap<>();

    static {
        ext(Kind.CODE, "java", "kt", "kts", "groovy", "scala", "py", "rb", "go", "rs", "c", "h", "cpp",
                "hpp", "cc", "cxx", "cs", "swift", "js", "mjs", "cjs", "ts", "tsx", "jsx", "php",
                "lua", "pl", "r", "dart", "vue", "svelte", "clj", "ex", "exs", "erl", "hs", "ml",
                "fs", "m", "mm", "vb", "tf", "hcl", "gradle", "jsp", "ftl", "proto", "graphql");
        ext(Kind.WEB, "html", "htm", "xhtml", "xml", "xsl", "xsd", "wsdl", "plist");
        ext(Kind.STYLE, "css", "scss", "sass", "less");
        ext(Kind.IMAGE, "png", "jpg", "jpeg", "gif", "bmp", "ico", "svg", "webp", "tif", "tiff", "psd",
                "icns", "heic", "avif");
        ext(Kind.DOC, "md", "markdown", "txt", "rst", "adoc", "asciidoc", "pdf", "doc", "docx", "odt",
                "rtf", "tex", "pptx", "ppt", "xlsx", "xls", "log");
        ext(Kind.DATA, "json", "csv", "tsv", "sql", "db", "sqlite", "parquet", "jsonl", "ndjson",
                "geojson");
        // Besides ordinary extensions, these entries also catch dotfiles not named in BY_NAME. For
        // example, ".npmrc" reaches the dotfile branch and looks up "npmrc".
        ext(Kind.CONFIG, "yml", "yaml", "toml", "ini", "properties", "conf", "cfg", "env", "editorconfig",
                "gitignore", "gitattributes", "npmrc", "gitmodules", "mailmap", "cnf", "tfvars");
        ext(Kind.SCRIPT, "sh", "bash", "zsh", "fish", "bat", "cmd", "ps1", "psm1");
        ext(Kind.ARCHIVE, "zip", "jar", "war", "ear", "tar", "gz", "tgz", "bz2", "xz", "7z", "rar",
                "dmg", "iso", "deb", "rpm");
        ext(Kind.LOCK, "lock", "gpg", "asc", "pem", "key", "p12", "jks");
        ext(Kind.MEDIA, "mp3", "wav", "ogg", "flac", "m4a", "mp4", "mov", "avi", "mkv", "webm");
        ext(Kind.FONT, "ttf", "otf", "woff", "woff2", "eot");

        // Whole names, for files the extension test gets wrong. They are checked first,
        // so lockfiles are not read as generic `.json`/`.yaml` data.
        name(Kind.BUILD, "pom.xml", "build.gradle", "build.gradle.kts", "settings.gradle",
                "settings.gradle.kts", "makefile", "dockerfile", "cmakelists.txt", "package.json",
                "cargo.toml", "go.mod", "gemfile", "rakefile", "justfile", "docker-compose.yml",
                "docker-compose.yaml", "mvnw", "mvnw.cmd", "gradlew", "gradlew.bat");
        name(Kind.LOCK, "package-lock.json", "yarn.lock", "pnpm-lock.yaml", "cargo.lock",
                "gemfile.lock", "poetry.lock");
        // These are the same names as NO_EXTENSION_DOCS.
        name(Kind.DOC, "readme", "license", "licence", "notice", "changelog", "authors",
                "contributing", "copying");
        name(Kind.CONFIG, ".gitignore", ".gitattributes", ".editorconfig", ".mailmap", ".gitmodules",
                ".env");
    }

    /** Project/document names whose name IS the file, with no extension behind them. */
    private static final Set<String> NO_EXTENSION_DOCS =
            Set.of("readme", "license", "licence", "notice", "changelog", "authors",
                    "contributing", "copying");

    /**
     * Registers every extension for one kind. A repeated extension is overwritten by the last
     * call.
     */
    private static void ext(Kind k, String... es) {
        for (String e : es) {
            BY_EXTENSION.put(e, k);
        }
    }

    private static void name(Kind k, String... ns) {
        for (String n : ns) {
            BY_NAME.put(n, k);
        }
    }

    /** The kind for a path or bare name; directories always read as {@link Kind#FOLDER}. */
    static Kind kind(String path, boolean directory) {
        if (directory) {
            return Kind.FOLDER;
        }
        // The name is read off the last `/` OR `\`, so Windows paths split correctly too.
        String p = path == null ? "" : path;
        // lastIndexOf gives -1 when a separator is absent, and max keeps the later of the two. So
        // "a\\b/c.txt" yields "c.txt".
        int slash = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
        String name = slash >= 0 ? p.substring(slash + 1) : p;
        // ROOT keeps lowercasing locale-independent, so "README.MD" always becomes "readme.md".
        String key = name.toLowerCase(Locale.ROOT);
        // A whole-name hit wins over the extension. For example, "package.json" is BUILD, not
        // DATA.
        Kind byName = BY_NAME.get(key);
        if (byName != null) {
            return byName;
        }
        // Only the last dot counts, so "site.tar.gz" looks up "gz" and reads as ARCHIVE.
        int dot = key.lastIndexOf('.');
        if (dot < 0) {
            return NO_EXTENSION_DOCS.contains(key) ? Kind.DOC : Kind.FILE;
        }
        // Only a name whose sole dot is the leading one gets here. ".eslintrc.json" has a later
        // dot and reads as "json".
        if (dot == 0) {
            // A dotfile ("/.env") — its "extension" is the rest of the name.
            return BY_EXTENSION.getOrDefault(key.substring(1), Kind.CONFIG);
        }
        // A trailing dot, as in "notes.", looks up the empty extension and gives FILE.
        return BY_EXTENSION.getOrDefault(key.substring(dot + 1), Kind.FILE);
    }

    /** A fitted, coloured glyph {@code size} px square, ready to sit in the tree. */
    public static Pane icon(String path, boolean directory, double size) {
        return icon(kind(path, directory), size);
    }

    /** A fitted, coloured glyph for an explicit kind. */
    public static Pane icon(Kind kind, double size) {
        SVGPath glyph = new SVGPath();
        glyph.setContent(kind.path);
        glyph.setFill(null);
        // The inline style sets a transparent fill and the stroke, and it outranks any stylesheet
        // rule that could target the path.
        glyph.setStyle("-fx-fill: transparent; -fx-stroke: " + kind.color + "; "
                + "-fx-stroke-width: 1.8; -fx-stroke-line-cap: round; -fx-stroke-line-join: round;");
        // This maps the 24-unit grid onto the box. Size 16 gives a scale of about 0.667, and the
        // 1.8 stroke is scaled with it to about 1.2 px.
        double scale = size / 24.0;
        // The pivot is 0,0, so the glyph grows from the top-left corner and stays inside [0,
        // size].
        glyph.getTransforms().add(new Scale(scale, scale, 0, 0));

        Pane box = new Pane(glyph);
        // Equal min, pref and max pin the box, so the tree row cannot stretch or squeeze it.
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        // The type mark must not steal the row: clicks, double-clicks and the drag
        // gesture all belong to the whole row, not to the glyph inside it.
        box.setMouseTransparent(true);
        // The kind is kept on the node under "fileKind" so other code can read it back from the
        // pane.
        box.getProperties().put("fileKind", kind);
        return box;
    }
}
