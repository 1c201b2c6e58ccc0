/*
 * Builds the library window as a JavaFX StackPane: an empty-state prompt, or a cards,
 * list-with-preview or launcher layout chosen from the settings. The layout is wrapped by page()
 * between an optional brand bar and an optional support footer. Every layout filters the app's
 * library through the shared search text in visible(), and each search edit rebuilds only the
 * affected rows, not the whole view. Rows and cards never change app state themselves; clicks are
 * forwarded to MainView (openRepo, selectLibrary, actClone and so on). A drag-and-drop filter on
 * the whole view hands dropped folders to the app.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.Branding;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.FileManager;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.LibraryEntry;
import io.github.symelix.stemma.app.model.SampleData;
import io.github.symelix.stemma.app.theme.Icons;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.widget.AutoGrid;
import io.github.symelix.stemma.app.ui.widget.SplitWidth;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/** Library window: the empty state or one of the cards, list and launcher layouts. */
final class LibraryView extends StackPane {

  /**
   * Owning window; supplies the library, settings, search text, selection and every action this
   * view triggers.
   */
  private final MainView app;
  /**
   * Persistent container for the cards grid: the cards header stays in place while renderCards
   * swaps only this host's content.
   */
  private final VBox listHost = new VBox();

  /**
   * The layout is chosen once here, so a changed layout setting or a library that becomes
   * non-empty needs a new LibraryView. An empty library shows the empty state whatever the layout
   * setting is.
   */
  LibraryView(MainView app) {
    this.app = app;
    Node layout =
        app.library().isEmpty()
            ? emptyState()
            : switch (app.settings().libraryLayout) {
              case CARDS -> cards();
              case LIST -> listPreview();
              case LAUNCHER -> launcher();
            };
    // Installed on the view itself, so folder drops work over every layout, not only over the
    // launcher's drop zone.
    installFolderDrop();
    getChildren()
        .add(page(
            brandBar(app.settings().effectiveBrand(), AppDirs.configDir(), app::openInBrowser),
            layout,
            supportFooter(app.appSettings().supportLinkEnabled,
                () -> app.openInBrowser("https://support.example/stemma"))));
  }

  // Folder drop-target: the library view accepts folders dragged from a file
  // manager and hands them to the app as files.
  private void installFolderDrop() {
    // Filters run in the capture phase, before child nodes see the event. Only drags carrying
    // files are accepted, so text or URL drags fall through to normal handling.
    addEventFilter(DragEvent.DRAG_OVER, e -> {
      if (e.getDragboard().hasFiles()) {
        e.acceptTransferModes(TransferMode.COPY, TransferMode.LINK);
        e.consume();
      }
    });
    addEventFilter(DragEvent.DRAG_ENTERED, e -> {
      // The highlight class is added only for file drags, but removed on every exit and drop so it
      // cannot linger.
      if (e.getDragboard().hasFiles()) getStyleClass().add("drop-active");
    });
    addEventFilter(DragEvent.DRAG_EXITED, e -> getStyleClass().remove("drop-active"));
    addEventFilter(DragEvent.DRAG_DROPPED, e -> {
      getStyleClass().remove("drop-active");
      // The file list is copied before being handed to the app. Drop completion reports false when
      // the drag had no files.
      var files = e.getDragboard().hasFiles();
      if (files) app.dropFolders(List.copyOf(e.getDragboard().getFiles()));
      e.setDropCompleted(files);
      e.consume();
    });
  }

  // Optional support link below the layout; null when disabled.
  static Node supportFooter(boolean enabled, Runnable open) {
    // Returning null rather than an empty box lets page() skip the footer entirely.
    if (!enabled) return null;
    var box = new HBox(SupportLogo.button(open));
    box.setAlignment(Pos.CENTER);
    box.setPadding(new Insets(10, 0, 14, 0));
    box.getStyleClass().add("support-footer");
    return box;
  }

  // Library window branding: one full-width bar above every layout, carrying
  // the logo, the branding name and the web link. Null when the brand is not
  // shown on the library or has nothing to show.
  static Node brandBar(Branding brand, Path configDir, Consumer<String> open) {
    // A null brand, or one not meant for the library window, yields no bar at all.
    if (brand == null || !brand.showsOnLibrary(configDir)) return null;
    HBox bar = new HBox(14);
    bar.setId("library-branding");
    bar.getStyleClass().add("brand-bar");
    bar.setAlignment(Pos.CENTER_LEFT);
    bar.setPadding(new Insets(10, 24, 10, 24));
    bar.setStyle("-fx-border-color:transparent transparent -st-line transparent;");
    brand.logoFile(configDir).ifPresent(f -> {
      // The logo is decoded at height 64 with smooth scaling and preserved ratio, then displayed
      // at a fit height of 32. A file that fails to decode is skipped silently, and the bar keeps
      // its text.
      var img = new Image(f.toUri().toString(), 0, 64, true, true);
      if (!img.isError()) {
        var view = new ImageView(img);
        view.setId("library-branding-logo");
        view.setPreserveRatio(true);
        view.setFitHeight(32);
        bar.getChildren().add(view);
      }
    });
    var text = new VBox(1);
    text.setAlignment(Pos.CENTER_LEFT);
    // Name and web lines are each added only when non-empty; with neither and no logo, the bar has
    // no children and null is returned.
    if (!brand.name().isEmpty()) {
      var name = Ui.label(brand.name(), 14, 600, "text");
      name.setId("library-branding-name");
      text.getChildren().add(name);
    }
    if (!brand.web().isEmpty()) {
      // The web text uses the accent colour and becomes clickable only when webUrl yields a link;
      // otherwise it is plain secondary text with no handlers.
      var web = Ui.label(brand.web(), 12, 400, brand.webUrl().isPresent() ? "acc" : "text-2");
      web.setId("library-branding-web");
      brand.webUrl().ifPresent(url -> {
        web.setCursor(Cursor.HAND);
        web.setOnMouseEntered(e -> web.setUnderline(true));
        web.setOnMouseExited(e -> web.setUnderline(false));
        web.setOnMouseClicked(e -> open.accept(url));
      });
      text.getChildren().add(web);
    }
    if (!text.getChildren().isEmpty()) bar.getChildren().add(text);
    return bar.getChildren().isEmpty() ? null : bar;
  }

  /**
   * Overload for callers with no header: same as passing a null header.
   */
  static Node page(Node layout, Node footer) {
    return page(null, layout, footer);
  }

  // Window column: header bar above the layout, footer below, layout
  // filling the remaining height. With neither configured, layout returns unchanged.
  static Node page(Node header, Node layout, Node footer) {
    // With no header or footer the layout is returned as is, so it keeps its own max height and
    // grow settings.
    if (header == null && footer == null) return layout;
    // Let the layout grow past its preferred height so it fills the window.
    if (layout instanceof Region r) r.setMaxHeight(Double.MAX_VALUE);
    var page = new VBox();
    if (header != null) page.getChildren().add(header);
    page.getChildren().add(layout);
    if (footer != null) page.getChildren().add(footer);
    // Vertical grow makes the layout take all height left after header and footer, keeping the
    // footer pinned to the bottom.
    VBox.setVgrow(layout, Priority.ALWAYS);
    return page;
  }

  // Empty library: three entry paths.
  private Node emptyState() {
    var title = Ui.label("No repositories yet", 22, 600, "text");
    var hint = Ui.label(
        "Clone a repository, create a new one, or open a folder that already contains one.",
        13,
        400,
        "muted");
    hint.setWrapText(true);
    hint.setMaxWidth(420);
    hint.setTextAlignment(TextAlignment.CENTER);
    // Clone is the only primary action; the same three handlers appear in every layout.
    var actions = new HBox(
        10,
        iconText("Clone", "M12 3v12M7 10l5 5 5-5M4 21h16", "primary", app::actClone),
        iconText("Create", "M12 5v14M5 12h14", "secondary", app::actCreate),
        iconText("Open", "M3 6h6l2 2h10v11H3z", "secondary", app::actOpen));
    actions.setAlignment(Pos.CENTER);
    var box = new VBox(14, MainView.logo(56), title, hint, actions);
    box.setAlignment(Pos.CENTER);
    box.setPadding(new Insets(40));
    // Grow only has an effect when page() places this box in a VBox, which happens when a header
    // or footer exists.
    VBox.setVgrow(box, Priority.ALWAYS);
    return box;
  }

  // Library entries whose name or path contains the current search.
  private List<LibraryEntry> visible() {
    // The search is lower-cased once, and each entry's name and path are lower-cased per test, so
    // matching ignores case.
    var q = app.search().toLowerCase();
    // Name and path are joined with no separator, so a query can span the boundary: name "core"
    // and path "/src" form "core/src", which matches "e/s". An empty query keeps every entry.
    return app.library().stream()
        .filter(r -> q.isEmpty() || (r.name() + r.path()).toLowerCase().contains(q))
        .toList();
  }

  // Colour token per language.
  private static String langToken(String lang) {
    // Unknown languages fall back to the accent token rather than failing.
    return switch (lang) {
      case "Java" -> "lang-java";
      case "Kotlin" -> "lang-kotlin";
      case "HCL" -> "lang-hcl";
      case "Shell" -> "lang-shell";
      default -> "acc";
    };
  }

  /**
   * Ahead and behind counts as arrows, with a space only when both exist: ahead 2, behind 3 gives
   * "↑2 ↓3"; ahead 2, behind 0 gives "↑2"; both zero gives "", which callers test to skip the
   * label.
   */
  private static String sync(LibraryEntry r) {
    return (r.ahead() > 0 ? "↑" + r.ahead() : "")
        + (r.ahead() > 0 && r.behind() > 0 ? " " : "")
        + (r.behind() > 0 ? "↓" + r.behind() : "");
  }

  // Number of changes, or "Clean".
  private static String status(LibraryEntry r) {
    // The change count goes both to the plural lookup and into the pattern, so 1 and 3 changes
    // pick the singular and plural texts.
    return r.changes() > 0
        ? I18n.n(r.changes(), "{0} change", "{0} changes", r.changes())
        : I18n.t("Clean");
  }

  private static String statusToken(LibraryEntry r) {
    // Dirty trees are highlighted; clean ones are muted.
    return r.changes() > 0 ? "acc" : "muted";
  }

  // One initial per alphanumeric word, max two characters, upper-cased.
  private static String mono(String name) {
    // Example: "stemma-core" becomes "stemma core", giving "sc", then "SC"; "my_app_v2" gives
    // "mav", cut to "MA". A name of only symbols splits to one empty word and yields "".
    var builder = new StringBuilder();
    for (var w : name.replaceAll("[^A-Za-z0-9]", " ").trim().split("\\s+"))
      if (!w.isEmpty()) builder.append(w.charAt(0));
    return builder.substring(0, Math.min(2, builder.length())).toUpperCase();
  }

  // Text field bound to the shared library search; runs the callback after every edit.
  private TextField searchInput(String prompt, Runnable on) {
    var t = Ui.input(prompt, app.search());
    t.textProperty()
        .addListener((o, prev, text) -> {
          app.setSearch(text);
          on.run();
        });
    return t;
  }

  // Branch-fork glyph.
  private static Node branchIcon(String token) {
    return Icons.icon(
        "M6 3v12M3 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0M15 6a3 3 0 1 0 6 0a3 3 0 1 0-6 0M18 9c0 4-4 6-12 6",
        12,
        2.2,
        token);
  }

  // Cards layout: header with search and actions above a grid of cards.
  private Node cards() {
    var col = new VBox(24);
    col.setMaxWidth(1240);
    col.setPadding(new Insets(36, 40, 56, 40));
    // Header: titles on the left, the toolbar on the right.
    var h1 = Ui.label("Repositories", 24, 600, "text");
    var count = Ui.label(
        I18n.t("{0} repositories · {1} open", app.library().size(), app.openCount()),
        13,
        400,
        "text-2");
    var titles = new VBox(6, h1, count);
    HBox.setHgrow(titles, Priority.ALWAYS);
    // Search edits rebuild only the cards grid, so the search field keeps its focus.
    var search = searchInput("Search repositories", this::renderCards);
    var open = iconText("Open", "M3 6h6l2 2h10v11H3z", "secondary", app::actOpen);
    var create = iconText("Create", "M12 5v14M5 12h14", "secondary", app::actCreate);
    var clone = iconText("Clone", "M12 3v12M7 10l5 5 5-5M4 21h16", "primary", app::actClone);
    var actions = new HBox(10, Ui.searchField(search, 260), open, create, clone);
    actions.setAlignment(Pos.CENTER_LEFT);
    actions.setId("library-actions");
    var header = new HBox(10, titles, actions);
    header.setAlignment(Pos.BOTTOM_LEFT);
    col.getChildren().addAll(header, listHost);
    // First render must run after listHost is in the column, so the initial grid is visible.
    renderCards();
    var sp = new ScrollPane(wrapCentered(col));
    // Fit to width lets the centred column follow the window width up to its max width.
    sp.setFitToWidth(true);
    return sp;
  }

  // Centers the content horizontally at the top.
  private static Node wrapCentered(Region content) {
    var p = new StackPane(content);
    p.setAlignment(Pos.TOP_CENTER);
    return p;
  }

  // Ui.button with a leading icon.
  private Button iconText(String text, String icon, String variant, Runnable action) {
    var b = Ui.button(text, variant, action);
    // Primary buttons draw their icon in the on-accent colour so it stays readable on the filled
    // background.
    b.setGraphic(Icons.icon(
        icon, 14, 2.2, variant.equals("primary") ? "on-acc" : "text-btn"));
    return b;
  }

  private void renderCards() {
    var grid = new AutoGrid(280, 14);
    for (var r : visible()) grid.getChildren().add(card(r));
    // setAll replaces the previous grid, so repeated renders do not stack grids.
    listHost.getChildren().setAll(grid);
  }

  // The repository's logo view, or null for entries not on disk.
  private ImageView logoOf(LibraryEntry r, double size) {
    // Sample entries have no folder to read a logo from, so they get null and callers keep their
    // text or dot fallback.
    return r.real() ? app.logos().view(r.path(), r.name(), size) : null;
  }

  // Card: tile with logo overlay, open chip, path, branch, status line.
  private Node card(LibraryEntry r) {
    var tile = Ui.mono(mono(r.name()), 12, 600, langToken(r.lang()));
    tile.setAlignment(Pos.CENTER);
    tile.setMinSize(36, 36);
    tile.setPrefSize(36, 36);
    tile.setMaxSize(36, 36);
    tile.getStyleClass().add("avatar-tile");
    var tileBox = new StackPane(tile);
    var cardLogo = logoOf(r, 28);
    // The logo is stacked over the initials tile. When its visibility changes, the listener blanks
    // the initials while the logo shows and restores them when it hides.
    if (cardLogo != null) {
      var initials = tile.getText();
      tileBox.getChildren().add(cardLogo);
      cardLogo.visibleProperty().addListener((o, was, shown) -> tile.setText(shown ? "" : initials));
    }

    var nameRow = new HBox(8, Ui.ellipsis(Ui.label(r.name(), 14, 600, "text")));
    nameRow.setAlignment(Pos.CENTER_LEFT);
    // The chip marks repositories that already have an open window.
    if (app.isOpen(r.id())) {
      var chip = Ui.label("Open", 10.5, 500, "acc");
      chip.getStyleClass().add("chip-open");
      nameRow.getChildren().add(chip);
    }
    var info = new VBox(5, nameRow, Ui.ellipsis(Ui.mono(r.path(), 11.5, 400, "dim")));
    // Zero min width lets the ellipsized name and path shrink instead of widening the card.
    info.setMinWidth(0);
    HBox.setHgrow(info, Priority.ALWAYS);

    var top = new HBox(12, tileBox, info);
    top.setAlignment(Pos.TOP_LEFT);

    var branch =
        new HBox(5, branchIcon("text-2"), Ui.ellipsis(Ui.mono(r.branch(), 11.5, 400, "muted")));
    branch.setAlignment(Pos.CENTER_LEFT);
    branch.setMinWidth(0);
    var foot = new HBox(12, branch);
    foot.setAlignment(Pos.CENTER_LEFT);
    // The sync label is added only when there is something to show, so a clean, in-sync card has
    // no empty gap.
    if (!sync(r).isEmpty()) foot.getChildren().add(Ui.mono(sync(r), 11.5, 400, "muted"));
    // The spacer pushes the time to the card's right edge.
    foot.getChildren().addAll(Ui.label(status(r), 12, 400, statusToken(r)), Ui.spacer(), Ui.label(r.time(), 12, 400, "dim"));
    foot.setPadding(new Insets(12, 0, 0, 0));
    foot.setStyle("-fx-border-color:-st-row-divider transparent transparent transparent;");

    var card = new VBox(14, top, foot);
    card.setPadding(new Insets(16));
    card.getStyleClass().add("card");
    card.setOnMouseClicked(e -> app.openRepo(r.id()));
    return card;
  }

  // List layout: left column (toolbar, rows) plus preview, split draggable.
  private Node listPreview() {
    var rows = new VBox();
    rows.setPadding(new Insets(6));
    var preview = new VBox();
    var rowScroll = new ScrollPane(rows);
    rowScroll.setFitToWidth(true);
    VBox.setVgrow(rowScroll, Priority.ALWAYS);

    // Rebuilds rows from the filtered library and the preview from the current selection; with
    // nothing selected, an empty Region holds the pane.
    Runnable render =
        () -> {
          rows.getChildren().clear();
          for (var r : visible()) rows.getChildren().add(listRow(r));
          var sel = app.selected();
          preview.getChildren().setAll(sel == null ? new Region() : previewPane(sel));
        };

    var search = searchInput("Filter repositories", render);
    var tools = new HBox(
        6,
        Ui.searchField(search, 0),
        Ui.iconButton("M12 3v12M7 10l5 5 5-5M4 21h16", 14, "primary", "Clone", app::actClone),
        Ui.iconButton("M12 5v14M5 12h14", 14, "secondary", "Create", app::actCreate),
        Ui.iconButton("M3 6h6l2 2h10v11H3z", 14, "secondary", "Open folder", app::actOpen));
    // The first child, the search field, takes all spare width; the three icon buttons keep their
    // size.
    HBox.setHgrow(tools.getChildren().get(0), Priority.ALWAYS);
    tools.setPadding(new Insets(12));
    tools.setAlignment(Pos.CENTER_LEFT);
    tools.setStyle("-fx-border-color:transparent transparent -st-line transparent;");

    var left = new VBox(tools, rowScroll);
    left.getStyleClass().add("sidebar");
    var right = new ScrollPane(preview);
    right.setFitToWidth(true);
    // Rendered once before the split is built so both panes have content on first show.
    render.run();
    var split = new SplitPane(left, right);
    split.getStyleClass().add("repo-split");
    // The divider starts at the saved list width, kept between 260 and 760. Each drag writes the
    // new width back to the settings and notifies the app so it can be persisted.
    SplitWidth.bind(
        split,
        left,
        app.settings().libraryListWidth,
        260.0,
        760.0,
        w -> {
          app.settings().libraryListWidth = w;
          app.viewSettingsChanged();
        });
    return split;
  }

  // List row: name/time line, path, then branch/sync/status line.
  private Node listRow(LibraryEntry r) {
    // A row is marked selected by id, so the mark follows the entry even when the filter changes
    // row positions.
    var on = r.id().equals(app.libSel());
    var listName = Ui.ellipsis(Ui.label(r.name(), 13, 600, "text"));
    var nameLine = new HBox(8, listName, Ui.label(r.time(), 11.5, 400, "dim"));
    var rowLogo = logoOf(r, 18);
    if (rowLogo != null) nameLine.getChildren().add(0, rowLogo);
    nameLine.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(listName, Priority.ALWAYS);
    var statusLine = new HBox(10, Ui.ellipsis(Ui.mono(r.branch(), 11.5, 400, "muted")));
    statusLine.setAlignment(Pos.CENTER_LEFT);
    if (!sync(r).isEmpty()) statusLine.getChildren().add(Ui.mono(sync(r), 11.5, 400, "muted"));
    statusLine.getChildren().add(Ui.label(status(r), 11.5, 400, statusToken(r)));
    var v = new VBox(5, nameLine, Ui.ellipsis(Ui.mono(r.path(), 11.5, 400, "dim")), statusLine);
    v.setPadding(new Insets(10, 12, 10, 12));
    v.getStyleClass().add("lib-row");
    // Selected row: soft accent fill plus a 2 px accent edge.
    v.setStyle(
        on
            ? "-fx-background-color:-st-acc-lib-sel;"
                + "-fx-border-color:transparent transparent transparent -st-acc;"
                + "-fx-border-width:0 0 0 2;"
            : "");
    // A double click also delivers a first click with count 1, so the row is selected before it is
    // opened.
    v.setOnMouseClicked(e -> {
      if (e.getClickCount() >= 2) app.openRepo(r.id());
      else app.selectLibrary(r.id());
    });
    return v;
  }

  private void showInFileManager(LibraryEntry r) {
    // Sample entries have no path on disk, so a toast explains this instead of opening the file
    // manager.
    if (!r.real()) {
      app.toast("This is a sample repository: it is not on disk.", Tone.INFO);
      return;
    }
    app.showInFileManager(Path.of(r.path()), null);
  }

  // Preview: header, action row, stat grid and recent commits.
  private Node previewPane(LibraryEntry r) {
    var box = new VBox(28);
    box.setMaxWidth(780);
    box.setPadding(new Insets(40, 48, 40, 48));
    var titles = new VBox(8, Ui.label(r.name(), 26, 600, "text"), Ui.mono(r.path(), 12.5, 400, "muted2"));
    var head = new HBox(16, titles);
    head.setAlignment(Pos.CENTER_LEFT);

    var previewLogo = logoOf(r, 56);
    if (previewLogo != null) head.getChildren().add(0, previewLogo);
    var actions = new HBox(
        8,
        Ui.button("Open repository", "primary", () -> app.openRepo(r.id())));
    if (app.appSettings().fileManagerEnabled)
      actions.getChildren().add(Ui.button(FileManager.Os.current().label(), "secondary", () -> showInFileManager(r)));
    actions
        .getChildren()
        .add(Ui.button("Remove from library", "ghost", () -> app.removeFromLibrary(r.id())));
    // The cast holds because each child added above comes from Ui.button, which returns a Button.
    actions.getChildren().forEach(n -> ((Button) n).setPrefHeight(34));

    var stats = new HBox(
        stat("Current branch", Ui.mono(r.branch(), 13, 500, "text"), true),
        stat(
            "Working tree",
            new HBox(6, Ui.label(status(r), 13, 500, statusToken(r)), Ui.mono(sync(r), 13, 400, "muted")),
            true),
        stat("Remotes", Ui.mono(r.remotes(), 13, 500, "text"), false));
    // All three stat cells grow equally to share the row's width.
    stats.getChildren().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
    stats.getStyleClass().add("stat-grid");

    var commits = new VBox();
    var ch = Ui.label("RECENT COMMITS", 11, 600, "dim");
    ch.setPadding(new Insets(0, 0, 10, 0));
    commits.getChildren().add(ch);
    for (Commit c : SampleData.recentCommits()) {
      var sha = Ui.mono(c.sha(), 11.5, 400, "dim");
      sha.setMinWidth(62);
      var d = Ui.label(c.date(), 12.5, 400, "dim");
      d.setMinWidth(76);
      d.setAlignment(Pos.CENTER_RIGHT);
      var row = new HBox(12, sha, Ui.ellipsis(Ui.label(c.subject(), 12.5, 400, "text")), Ui.label(c.author().fullName(), 12.5, 400, "muted2"), d);
      HBox.setHgrow(row.getChildren().get(1), Priority.ALWAYS);
      row.setAlignment(Pos.CENTER_LEFT);
      row.setMinHeight(36);
      row.setStyle("-fx-border-color:-st-divider transparent transparent transparent;");
      commits.getChildren().add(row);
    }

    box.getChildren().addAll(head, actions, stats);
    // The recent commits are sample data: a repository on disk does not show them as its own.
    if (!r.real()) box.getChildren().add(commits);
    return box;
  }

  // Stat cell: label over value, optional right divider.
  private Node stat(String label, Node value, boolean divider) {
    var v = new VBox(6, Ui.label(label, 11.5, 400, "faint"), value);
    v.setPadding(new Insets(14, 16, 14, 16));
    // Zero min width lets the stat cell shrink below its content instead of overflowing the grid.
    v.setMinWidth(0);
    // Only the first two cells get the right-divider class, so the last cell has no trailing line.
    if (divider) v.getStyleClass().add("stat-cell-r");
    return v;
  }

  // Launcher layout: brand and actions on the left, recent repositories on the right.
  private Node launcher() {
    var brand = new VBox(10, MainView.logo(44), Ui.label("Stemma", 30, 600, "text"));
    var actions = new VBox(
        4,
        launchRow(
            "M12 3v12M7 10l5 5 5-5M4 21h16",
            true,
            "Clone repository",
            "From a URL over HTTPS or SSH",
            "Ctrl ⇧ C",
            app::actClone),
        launchRow(
            "M12 5v14M5 12h14",
            false,
            "Create new repository",
            "git init with optional git flow setup",
            "Ctrl ⇧ N",
            app::actCreate),
        launchRow(
            "M3 6h6l2 2h10v11H3z",
            false,
            "Open existing repository",
            "Any folder that contains .git",
            "Ctrl O",
            app::actOpen));
    var drop = Ui.label("Drop a folder here to add it to the library", 12.5, 400, "faint");
    drop.setMaxWidth(Double.MAX_VALUE);
    drop.setAlignment(Pos.CENTER);
    drop.setPadding(new Insets(20));
    // A visual hint only: the actual drop is handled by the view-wide filter from
    // installFolderDrop.
    drop.getStyleClass().add("dropzone");

    var leftCol = new VBox(28, brand, actions, drop);

    var recent = new VBox();
    recent.getStyleClass().add("recent-box");
    Runnable render =
        () -> {
          recent.getChildren().clear();
          for (var r : visible()) recent.getChildren().add(recentRow(r));
        };
    // Search edits rebuild only the recent list; the left column stays as built.
    var search = searchInput("Search", render);
    search.setPrefHeight(30);
    search.setStyle("-fx-padding:0 10 0 10;");
    search.setMinWidth(200);
    search.setPrefWidth(200);
    // Min, pref and max all 200 keep the field a fixed width whatever the header's width.
    search.setMaxWidth(200);

    var recentHead = new HBox(12, Ui.label("RECENT", 11, 600, "dim"), Ui.spacer(), search);
    recentHead.setAlignment(Pos.CENTER_LEFT);
    render.run();
    var rightCol = new VBox(12, recentHead, recent);

    var grid = new GridPane();
    grid.setHgap(56);
    grid.setMaxWidth(1000);
    var a = new ColumnConstraints();
    // The two column percentages sum to 100, so the columns split the grid's width between them
    // with no leftover.
    a.setPercentWidth(42.5531914893617);
    var b = new ColumnConstraints();
    b.setPercentWidth(57.4468085106383);
    grid.getColumnConstraints().addAll(a, b);
    grid.add(leftCol, 0, 0);
    grid.add(rightCol, 1, 0);
    GridPane.setValignment(leftCol, VPos.TOP);

    var center = new StackPane(grid);
    center.setPadding(new Insets(48));
    center.setAlignment(Pos.CENTER);
    var sp = new ScrollPane(center);
    sp.setFitToWidth(true);
    // Fitting to height lets the centred StackPane fill the viewport, so the grid is centred
    // vertically when it is shorter than the window.
    sp.setFitToHeight(true);
    return sp;
  }

  // Launch row: 38 px radius-9 icon tile, title/subtitle, mono shortcut pill.
  private Node launchRow(String icon, boolean accent, String title, String sub, String shortcut, Runnable action) {
    Pane ic = Icons.icon(icon, 18, 2.0, accent ? "acc" : "text");
    var tile = new StackPane(ic);
    tile.setMinSize(38, 38);
    tile.setMaxSize(38, 38);
    // The tile background and the icon colour both switch on accent, so the accent row differs in
    // tile and glyph.
    tile.setStyle("-fx-background-color:-st-" + (accent ? "acc-soft" : "raised") + ";-fx-background-radius:9;");

    var kbd = Ui.mono(shortcut, 11, 500, "dim");
    kbd.getStyleClass().add("kbd");

    var text = new VBox(3, Ui.label(title, 13.5, 600, "text"), Ui.label(sub, 12, 400, "muted2"));
    HBox.setHgrow(text, Priority.ALWAYS);

    var row = new HBox(14, tile, text, kbd);
    row.setAlignment(Pos.CENTER_LEFT);
    row.setPadding(new Insets(12));
    row.getStyleClass().add("launch-row");
    row.setOnMouseClicked(e -> action.run());
    return row;
  }

  // Recent row: title left, branch right, monospace path below, date right.
  private Node recentRow(LibraryEntry r) {
    var dot = Ui.dot(7, langToken(r.lang()));
    var name = new HBox(8, dot, Ui.ellipsis(Ui.label(r.name(), 13, 600, "text")));
    var recentLogo = logoOf(r, 18);
    if (recentLogo != null) {
      // A visible logo replaces the row's language dot.
      name.getChildren().add(0, recentLogo);
      // While the logo is visible the dot is hidden and unmanaged, so it also gives up its layout
      // space and the name moves left.
      recentLogo.visibleProperty().addListener((o, was, shown) -> {
        dot.setVisible(!shown);
        dot.setManaged(!shown);
      });
    }
    name.setAlignment(Pos.CENTER_LEFT);

    var g = new GridPane();
    g.setHgap(16);
    g.setVgap(4);
    var c1 = new ColumnConstraints();
    c1.setHgrow(Priority.ALWAYS);
    // The first column grows and may shrink to zero, so name and path ellipsize while branch and
    // time in the second column keep their natural width.
    c1.setMinWidth(0);
    g.getColumnConstraints().addAll(c1, new ColumnConstraints());

    g.add(name, 0, 0);
    var branch = Ui.mono(r.branch(), 11.5, 400, "muted");
    GridPane.setHalignment(branch, HPos.RIGHT);
    g.add(branch, 1, 0);
    var path = Ui.ellipsis(Ui.mono(r.path(), 11.5, 400, "dim"));
    // Indent under the name: 7 dot + 8 gap, or 18 logo + 8 gap.
    path.setPadding(new Insets(0, 0, 0, 15));
    if (recentLogo != null) {
      recentLogo
          .visibleProperty()
          .addListener((o, was, shown) -> path.setPadding(new Insets(0, 0, 0, shown ? 26 : 15)));
    }
    g.add(path, 0, 1);
    var time = Ui.label(r.time(), 11.5, 400, "dim");
    GridPane.setHalignment(time, HPos.RIGHT);
    g.add(time, 1, 1);
    g.setPadding(new Insets(12, 16, 12, 16));
    g.getStyleClass().add("recent-row");
    // A single click on a recent row opens the repository directly; the launcher has no selection
    // step.
    g.setOnMouseClicked(e -> app.openRepo(r.id()));
    return g;
  }
}
