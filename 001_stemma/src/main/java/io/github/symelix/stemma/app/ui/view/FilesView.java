/*
 * Shows a JavaFX split pane with a tree of one revision's file paths on the left and a preview of
 * the chosen file on the right. Every load goes through the Source callbacks, which answer later,
 * so each request records a counter value and drops its answer once a newer request has moved that
 * counter. open sorts the fetched bytes into a missing-file note, an image, a binary note,
 * rendered markdown, highlighted code or a plain text area. While blame mode is on, open hands
 * text files to startBlame instead. startBlame chains three fetches: the file, the revision's
 * .git-blame-ignore-revs and the blame itself. blameRevision and blamePath let the view step back
 * to the parent of a line's commit.
 */
package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.markdown.Markdown;
import io.github.symelix.stemma.app.markdown.MarkdownView;
import io.github.symelix.stemma.app.syntax.Highlighter;
import io.github.symelix.stemma.app.syntax.Language;
import io.github.symelix.stemma.app.syntax.Languages;
import io.github.symelix.stemma.app.syntax.Span;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.app.ui.diff.BlamePanel;
import io.github.symelix.stemma.app.ui.diff.CodeView;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.BlameLine;
import io.github.symelix.stemma.git.api.BlameOptions;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The file browser of the commit view: the tree of the commit's files on the
 * left, a preview of the selected file on the right (text as it stands in that
 * commit, images, and rendered markdown).
 */
public final class FilesView extends SplitPane {

    /** Where the files and their contents come from. */
    public interface Source {
        /** The files of {@code target}; {@code target} is "wip" or a commit id. */
        void paths(String target, Consumer<List<String>> then);

        /** The content of a file in {@code target}; null when it is not there. */
        void bytes(String target, String path, Consumer<byte[]> then);

        /** A link inside a markdown preview was clicked. */
        void openLink(String link);

        /** Line authors of a file; result is line data or an error message. */
        default void blame(String target, String path, BlameOptions options,
                BiConsumer<List<BlameLine>, String> then) {
            // With no override, every blame ends in the error branch of startBlame, which shows a
            // note that includes this message.
            then.accept(null, "Blame is not available.");
        }

        /** Jump to the log showing a path's history; folder says whether {@code path} is one. */
        default void showHistory(String path, boolean folder) {
        }

        /** Jump to the log and select a commit (blame annotations open one). */
        default void showCommit(String commitId) {
        }

        /** Display name for a blamed line. */
        default String authorName(BlameLine line) {
            return line.authorName();
        }

        /** Whether plain text files carry syntax-highlighted colours. */
        default boolean highlightSyntax() {
            return true;
        }

        /** The active theme, so highlighted code follows it. */
        default Theme theme() {
            return Theme.LIGHT;
        }
    }

    /** Largest file blamed. */
    public static final int BLAME_BYTES_LIMIT = 1_000_000;
    /** Largest line count blamed. */
    public static final int BLAME_LINES_LIMIT = 20_000;
    /** Largest prefix of a text file loaded into the preview. */
    public static final int TEXT_LIMIT = 300_000;
    /** Largest image loaded into the preview. */
    private static final int IMAGE_LIMIT = 8_000_000;

    /**
     * Its callbacks may run after the user has moved on, which is why each answer is checked
     * against the counters below.
     */
    private final Source source;
    private final TreeView<String> tree = new TreeView<>();
    private final StackPane preview = new StackPane();
    private final Label caption = Ui.label("", 12, 500, "text-2");

    /**
     * Either "wip" or a commit id, passed unchanged to Source.paths and Source.bytes; empty until
     * the first show.
     */
    private String sel = "";
    private String label = "";
    /**
     * Path currently in the preview; empty means none. It survives a change of selection, so show
     * can reopen the same file in the new revision.
     */
    private String shown = "";
    private List<String> paths = List.of();
    /**
     * Raised by each show that loads paths; answers to paths and bytes requests compare their
     * captured value with it and return when it has moved.
     */
    private int generation;
    /**
     * True between a paths request and its answer, so a repeated show of the same target during
     * loading does not ask again.
     */
    private boolean loadingPaths;
    /**
     * Persists across files and selections: while it is set, open routes every readable text file
     * to startBlame.
     */
    private boolean blameOn;
    private String blameRevision;  // revision to blame from; null means the selected commit
    private String blamePath;      // file to blame, differing from `shown` right after a move
    private boolean ignoreWhitespace;
    /**
     * Only consulted when the blamed revision has a .git-blame-ignore-revs file.
     */
    private boolean useIgnoreRevs = true;
    /**
     * Raised by each startBlame and by each show that reloads; stale() compares a blame answer's
     * captured value with it.
     */
    private int blameGeneration;

    public FilesView(Source source) {
        this.source = source;

        tree.setShowRoot(false);
        tree.setId("files-tree");
        ContextMenu treeMenu = new ContextMenu();
        MenuItem blameItem = new MenuItem(I18n.t("Blame"));
        blameItem.setId("files-blame-menu");
        blameItem.setOnAction(e -> {
            TreeItem<String> item = tree.getSelectionModel().getSelectedItem();
            // Only a leaf whose label has no trailing "/" counts as a file; build marks folder
            // labels with that slash.
            if (item != null && item.isLeaf() && item.getValue() != null && !item.getValue().endsWith("/")) {
                openBlame(fullPath(item));
            }
        });
        MenuItem historyItem = new MenuItem(I18n.t("Show history"));
        historyItem.setId("files-history-menu");
        historyItem.setOnAction(e -> {
            TreeItem<String> item = tree.getSelectionModel().getSelectedItem();
            // The parent check excludes the hidden root, whose full path would be empty.
            if (item != null && item.getValue() != null && item.getParent() != null) {
                source.showHistory(fullPath(item), isFolder(item));
            }
        });
        treeMenu.getItems().addAll(blameItem, historyItem);
        // Enablement and wording are recomputed each time the menu opens, because the selection
        // can change between showings.
        treeMenu.setOnShowing(e -> {
            TreeItem<String> item = tree.getSelectionModel().getSelectedItem();
            blameItem.setDisable(item == null || !item.isLeaf() || item.getValue() == null
                    || item.getValue().endsWith("/"));
            historyItem.setDisable(item == null || item.getValue() == null || item.getParent() == null);
            historyItem.setText(item != null && isFolder(item)
                    ? I18n.t("Show history of this folder") : I18n.t("Show history of this file"));
        });
        tree.setContextMenu(treeMenu);
        // Only leaves open; every folder made by build holds at least one child, so selecting a
        // folder just selects it.
        tree.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, item) -> {
            if (item != null && item.isLeaf() && item.getValue() != null) {
                open(fullPath(item));
            }
        });

        preview.setAlignment(Pos.TOP_LEFT);
        preview.setId("files-preview");
        VBox right = new VBox(caption, preview);
        caption.setPadding(new Insets(10, 16, 6, 16));
        VBox.setVgrow(preview, Priority.ALWAYS);
        getItems().addAll(tree, right);
        // Gives the tree about 30% of the width.
        setDividerPositions(0.3);
        placeholder("Choose a file to see it here.");
    }

    /** Show the files of {@code sel}; unchanged input keeps the expanded tree. */
    public void show(String sel, String label) {
        // Same target with paths present or still loading: only the caption takes the new label,
        // and the tree keeps its expansion. After a failed or empty listing, paths is empty and
        // loading has ended, so the same target loads again.
        if (sel.equals(this.sel) && (!paths.isEmpty() || loadingPaths)) {
            caption.setText(shown.isEmpty() ? label : shown + "  ·  " + label);
            return;
        }
        this.sel = sel;
        this.label = label;
        // Blame navigation refers to the old revision, so it is cleared.
        this.blameRevision = null;
        this.blamePath = null;
        int mine = ++generation;
        // A blame still in flight belongs to the old selection and is dropped.
        blameGeneration++;
        loadingPaths = true;
        // The root is hidden by setShowRoot(false), so the tree looks blank until the list
        // arrives.
        tree.setRoot(new TreeItem<>("Loading …"));
        source.paths(sel, list -> {
            if (mine != generation) return;
            loadingPaths = false;
            // A null list means the listing failed; it is kept as an empty list but gets its own
            // message below.
            paths = list == null ? List.of() : list;
            tree.setRoot(build(paths));
            if (list == null) placeholder("The files could not be listed.");
            else if (paths.isEmpty()) placeholder("This commit has no files.");
            // A file still shown is read again as it stands in the new selection.
            else if (!shown.isEmpty()) open(shown);
            caption.setText(shown.isEmpty() ? label : shown + "  ·  " + label);
        });
    }

    /** A sorted tree: folders first, then files. */
    public static TreeItem<String> build(List<String> paths) {
        TreeItem<String> root = new TreeItem<>("");
        root.setExpanded(true);
        // Keyed by the full folder path, so equal names under different parents stay apart:
        // "src/a/x" and "lib/a/y" give keys "src/a" and "lib/a".
        Map<String, TreeItem<String>> folders = new HashMap<>();
        folders.put("", root);
        for (String p : paths) {
            String[] parts = p.split("/");
            String dir = "";
            TreeItem<String> parent = root;
            for (int i = 0; i < parts.length - 1; i++) {
                dir = dir.isEmpty() ? parts[i] : dir + "/" + parts[i];
                String d = dir;
                TreeItem<String> folder = folders.get(d);
                if (folder == null) {
                    // Folder labels end in "/", which sort and fullPath rely on.
                    folder = new TreeItem<>(parts[i] + "/");
                    folders.put(d, folder);
                    parent.getChildren().add(folder);
                }
                parent = folder;
            }
            // The last part is the file name. Paths are not deduplicated: a path listed twice
            // becomes two leaves.
            parent.getChildren().add(new TreeItem<>(parts[parts.length - 1]));
        }
        // Sorting happens once, after every path is inserted.
        sort(root);
        return root;
    }

    private static void sort(TreeItem<String> item) {
        // A folder is a non-leaf or a label ending in "/". Names compare ignoring case, so "b/",
        // "A.txt" and "a/" sort to "a/", "b/", "A.txt".
        item.getChildren().sort((a, b) -> {
            boolean fa = !a.isLeaf() || a.getValue().endsWith("/");
            boolean fb = !b.isLeaf() || b.getValue().endsWith("/");
            if (fa != fb) return fa ? -1 : 1;
            return a.getValue().compareToIgnoreCase(b.getValue());
        });
        item.getChildren().forEach(FilesView::sort);
    }

    private static boolean isFolder(TreeItem<String> item) {
        return item.getValue() != null && item.getValue().endsWith("/");
    }

    /**
     * Walks up to, but not including, the hidden root, prepending each label without its trailing
     * slash; "Main.java" under "src/" gives "src/Main.java".
     */
    private static String fullPath(TreeItem<String> item) {
        List<String> parts = new java.util.ArrayList<>();
        for (TreeItem<String> i = item; i != null && i.getParent() != null; i = i.getParent()) {
            parts.add(0, i.getValue().endsWith("/")
                    ? i.getValue().substring(0, i.getValue().length() - 1) : i.getValue());
        }
        return String.join("/", parts);
    }

    private void placeholder(String text) {
        Label l = Ui.label(text, 12.5, 400, "dim");
        l.setPadding(new Insets(16));
        preview.getChildren().setAll(l);
    }

    private static boolean isImage(String path) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, as with the Turkish
        // dotless i.
        String p = path.toLowerCase(Locale.ROOT);
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg")
                || p.endsWith(".gif") || p.endsWith(".bmp");
    }

    public void open(String path) {
        // Only a different file resets blame navigation; reopening the same path keeps its
        // position.
        if (!path.equals(shown)) {
            blameRevision = null;   // blame-from-parent navigation resets on a new file
            blamePath = null;
        }
        shown = path;
        caption.setText(path + "  ·  " + label);
        // open does not raise generation: a later open of another file is caught by the shown
        // check instead.
        int mine = generation;
        placeholder("Loading …");
        source.bytes(sel, path, bytes -> {
            if (mine != generation || !path.equals(shown)) return; // superseded
            // The order matters: images are recognised by extension before the binary test, since
            // image bytes usually contain NUL bytes; blame and markdown only see files that passed
            // the binary test.
            if (bytes == null) {
                placeholder("This file is not in this commit.");
            } else if (isImage(path)) {
                preview.getChildren().setAll(image(bytes));
            } else if (looksBinary(bytes)) {
                placeholder("This is a binary file ("
                        + (bytes.length / 1024) + " KB); it is not shown.");
            } else if (blameOn) {
                startBlame(path);
            } else if (Markdown.isMarkdownFile(path)) {
                ScrollPane s = new ScrollPane(MarkdownView.render(
                        Markdown.parse(new String(bytes, StandardCharsets.UTF_8)), source::openLink));
                s.setFitToWidth(true);
                s.setStyle("-fx-background-color:-st-main;");
                preview.getChildren().setAll(withBar(path, s));
            } else {
                // Only the first TEXT_LIMIT bytes are decoded. The note counts in units of 1000: a
                // 450,000-byte file shows "… shown up to 300 KB of 450 KB".
                boolean cut = bytes.length > TEXT_LIMIT;
                String text = new String(bytes, 0, Math.min(bytes.length, TEXT_LIMIT),
                        StandardCharsets.UTF_8);
                String note = cut ? "… shown up to 300 KB of " + (bytes.length / 1000) + " KB" : null;
                // A null result means the language was not recognised or highlighting is off; both
                // fall back to the plain text area.
                Node coloured = source.highlightSyntax() ? colouredText(path, text, note) : null;
                if (coloured != null) {
                    preview.getChildren().setAll(withBar(path, coloured));
                } else {
                    TextArea area = new TextArea(text + (cut ? "\n\n" + note : ""));
                    area.setEditable(false);
                    area.setWrapText(false);
                    area.getStyleClass().addAll("st-input", "st-mono");
                    area.setStyle("-fx-font-size:12px;");
                    preview.getChildren().setAll(withBar(path, area));
                }
            }
        });
    }

    /**
     * The text with syntax colours, or null when the language is not
     * recognised; then the plain text area stays.
     */
    private Node colouredText(String path, String text, String note) {
        // Null for empty text, since lines() then yields nothing; the language is looked up from
        // the path and this first line.
        String firstLine = text.lines().findFirst().orElse(null);
        Language language = Languages.of(path, firstLine).orElse(null);
        if (language == null) return null;
        // Copied into a mutable list because the note lines may be appended.
        List<String> lines = new java.util.ArrayList<>(text.lines().toList());
        List<List<Span>> spans = Highlighter.highlight(language, lines);
        if (note != null) {   // appended after highlighting: no span for these lines
            lines.add("");
            lines.add(note);
        }
        return new CodeView(lines, spans, source.theme());
    }

    /** Open the file in the git-blame view: who touched each line, last. */
    public void openBlame(String path) {
        // Clears navigation so that blame starts at the selected revision rather than at a parent
        // reached earlier.
        blameOn = true;
        blameRevision = null;
        blamePath = null;
        open(path);
    }

    /** Whether the preview shows the git-blame view. */
    public boolean blameOn() {
        return blameOn;
    }

    /**
     * Clicking flips blameOn and reopens the path, so open picks either blame or the normal
     * preview again.
     */
    private ToggleButton blameSwitch(String path) {
        ToggleButton toggle = new ToggleButton(I18n.t("Blame"));
        toggle.setId("files-blame");
        toggle.setSelected(blameOn);
        toggle.setFocusTraversable(false);
        toggle.getStyleClass().add("seg");
        toggle.setOnAction(e -> {
            blameOn = toggle.isSelected();
            blameRevision = null;
            blamePath = null;
            open(path);
        });
        Tooltips.install(toggle, "Shows who last changed every line of the file");
        return toggle;
    }

    /**
     * Puts the blame toggle above the content and lets the content take the remaining height.
     */
    private Node withBar(String path, Node content) {
        HBox segs = new HBox(blameSwitch(path));
        segs.getStyleClass().add("seg-group");
        HBox bar = new HBox(10, segs);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 16, 8, 16));
        VBox box = new VBox(bar, content);
        VBox.setVgrow(content, Priority.ALWAYS);
        return box;
    }

    private boolean stale(int mine, String path) {
        // A blame answer is dropped when another blame or show has started, when blame was
        // switched off, or when another file is shown.
        return mine != blameGeneration || !blameOn || !path.equals(shown);
    }

    private static int lineCount(byte[] bytes) {
        // Counts newlines plus one: "a\nb\n" gives 3 and an empty file gives 1.
        int n = 1;
        for (byte b : bytes) if (b == '\n') n++;
        return n;
    }

    private void startBlame(String path) {
        int mine = ++blameGeneration;
        // A parent navigation target wins; otherwise "wip" is blamed from HEAD and a commit from
        // itself. After stepping back from commit c, revision is "c^".
        String revision = blameRevision != null ? blameRevision
                : "wip".equals(sel) ? "HEAD" : sel;
        // After a move the older revision holds the file under another name, while path stays the
        // shown name used for stale checks.
        String file = blamePath != null ? blamePath : path;
        showBlameNote(path, null, true, "Blaming …");
        source.bytes(revision, file, bytes -> {   // the "Blaming …" note is on screen already
            if (stale(mine, path)) return;
            if (bytes == null) {
                // A set blameRevision means the view is looking before a commit, where a missing
                // file means the file was created there.
                showBlameNote(path, null, false, blameRevision != null
                        ? "This file does not exist before this commit."
                        : "This file is not in this commit.");
                return;
            }
            // Either bound refuses: a 500 KB file with 25,000 lines fails on the line count.
            if (bytes.length > BLAME_BYTES_LIMIT || lineCount(bytes) > BLAME_LINES_LIMIT) {
                showBlameNote(path, null, false, "This file is too large to blame (up to 1 MB and 20,000 lines).");
                return;
            }
            // Read from the revision being blamed. Its presence alone decides whether the
            // ignore-revs checkbox appears, even while that box is unticked.
            source.bytes(revision, ".git-blame-ignore-revs", revsBytes -> {
                if (stale(mine, path)) return;
                boolean hasRevs = revsBytes != null;
                // With the box unticked, no ids are passed, but hasRevs stays true so the box
                // remains visible.
                java.util.List<String> ids = hasRevs && useIgnoreRevs
                        ? BlameOptions.parseIgnoreRevs(new String(revsBytes, StandardCharsets.UTF_8))
                        : java.util.List.of();
                source.blame(revision, file, new BlameOptions(ignoreWhitespace, ids), (lines, error) -> {
                    if (stale(mine, path)) return;
                    if (lines == null) {
                        showBlameNote(path, hasRevs, false, blameRevision != null
                                ? "This file does not exist before this commit."
                                : I18n.t("Blame is not possible for this file: {0}", error));
                        return;
                    }
                    showBlame(path, lines, hasRevs);
                });
            });
        });
    }

    private void showBlame(String path, List<BlameLine> lines, boolean hasRevs) {
        if (lines.isEmpty()) {
            showBlameNote(path, hasRevs, false, "The file is empty.");
            return;
        }
        // The last callback steps back before a line's commit: it sets the parent revision and the
        // line's original path, where empty means unchanged, then blames again under the same
        // shown path.
        BlamePanel panel = new BlamePanel(lines, source::authorName, source.theme(),
                source::showCommit, line -> {
                    blameRevision = line.commitId() + "^";
                    blamePath = line.originalPath().isEmpty() ? path : line.originalPath();
                    startBlame(path);
                });
        VBox box = new VBox(blameBar(path, hasRevs), panel);
        VBox.setVgrow(panel, Priority.ALWAYS);
        preview.getChildren().setAll(box);
    }

    /**
     * Boolean rather than boolean: notes shown before the ignore-revs file was read pass null, and
     * then the ignore-revs checkbox is left out.
     */
    private Node blameBar(String path, Boolean hasRevs) {
        HBox segs = new HBox(blameSwitch(path));
        segs.getStyleClass().add("seg-group");
        HBox bar = new HBox(14, segs);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(0, 16, 8, 16));
        bar.setId("blame-bar");
        CheckBox whitespace = new CheckBox(I18n.t("Ignore white space"));
        whitespace.setId("blame-ignore-whitespace");
        whitespace.setSelected(ignoreWhitespace);
        whitespace.setFocusTraversable(false);
        // Toggling re-runs the blame at the current position; navigation state is kept.
        whitespace.setOnAction(e -> {
            ignoreWhitespace = whitespace.isSelected();
            startBlame(path);
        });
        bar.getChildren().add(whitespace);
        if (Boolean.TRUE.equals(hasRevs)) {
            CheckBox revs = new CheckBox(I18n.t("Ignore the revisions of .git-blame-ignore-revs"));
            revs.setId("blame-ignore-revs");
            revs.setSelected(useIgnoreRevs);
            revs.setFocusTraversable(false);
            revs.setOnAction(e -> {
                useIgnoreRevs = revs.isSelected();
                startBlame(path);
            });
            bar.getChildren().add(revs);
        }
        if (blameRevision != null) {
            bar.getChildren().add(Ui.spacer());
            // Shows at most the first 7 characters: "abc1234def^" shows "abc1234", while a shorter
            // "abc^" shows whole.
            Label where = Ui.label(I18n.t("Before {0}",
                    blameRevision.substring(0, Math.min(7, blameRevision.length()))),
                    12, 500, "text-2");
            where.setId("blame-where");
            // Clears navigation and blames the selected revision again.
            Button back = Ui.button("Back to the chosen commit", "plain", () -> {
                blameRevision = null;
                blamePath = null;
                startBlame(path);
            });
            back.setId("blame-back");
            bar.getChildren().addAll(where, back);
        }
        return bar;
    }

    private void showBlameNote(String path, Boolean hasRevs, boolean busy, String text) {
        Label note = Ui.label(text, 12.5, 400, "dim");
        note.setId("blame-note");
        HBox line = new HBox(10);
        line.setAlignment(Pos.CENTER_LEFT);
        line.setPadding(new Insets(16));
        if (busy) line.getChildren().add(Ui.spinner(16));
        line.getChildren().add(note);
        // The blame bar stays above every note, so blame can be switched off while it is busy or
        // after it has failed.
        preview.getChildren().setAll(new VBox(blameBar(path, hasRevs), line));
    }

    private Node image(byte[] bytes) {
        if (bytes.length > IMAGE_LIMIT) {
            // IMAGE_LIMIT / 1_000_000 gives 8 in the message.
            Label l = Ui.label(I18n.t("The image is larger than {0} MB; it is not shown.", IMAGE_LIMIT / 1_000_000),
                    12.5, 400, "dim");
            l.setPadding(new Insets(16));
            return l;
        }
        Image img = new Image(new ByteArrayInputStream(bytes));
        // isError reports that JavaFX could not decode the bytes as an image.
        if (img.isError()) {
            Label l = Ui.label("The image cannot be read.", 12.5, 400, "dim");
            l.setPadding(new Insets(16));
            return l;
        }
        ImageView view = new ImageView(img);
        view.setPreserveRatio(true);
        // Wide images are scaled down to 900 pixels; preserveRatio keeps their height in
        // proportion, and smaller images keep their natural width.
        view.setFitWidth(Math.min(img.getWidth(), 900));
        ScrollPane s = new ScrollPane(view);
        s.setStyle("-fx-background-color:-st-main;");
        s.setPadding(new Insets(12));
        return s;
    }

    /** True when the first bytes contain a NUL, the usual binary signal. */
    public static boolean looksBinary(byte[] bytes) {
        // Only the first 8000 bytes are scanned, so a NUL byte further on does not count.
        for (int i = 0, n = Math.min(bytes.length, 8000); i < n; i++) {
            if (bytes[i] == 0) return true;
        }
        return false;
    }

    /** The file paths of the selected commit. */
    List<String> paths() {
        return paths;
    }

    public TreeView<String> tree() {
        return tree;
    }
}
