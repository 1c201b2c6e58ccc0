/*
 * Builds a scrollable repository summary page: a header card with the name, a cleaned README line,
 * the path and an optional logo, then a panel of count tiles and a key/value table of branch and
 * remote facts. Each show call rebuilds the whole column from a RepoState. The same logo view and
 * statistics box are re-attached on every rebuild, so an image from setLogo and content from
 * setStatistics outlive later show calls. headline turns raw README text into one plain line for
 * the header by running clean over each line until one is non-empty.
 */
package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Remote;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The repository at a glance: name, welcome text with the project logo, and
 * the main facts. The statistics section is filled in separately via
 * [setStatistics].
 */
public final class OverviewView extends ScrollPane {

  private static final String CARD =
      "-fx-background-color:-st-field-alt;-fx-border-color:-st-border;"
          + "-fx-border-radius:8;-fx-background-radius:8;";

  /**
   * Holds every section; show clears and refills it, and the 1100 max width keeps it from
   * stretching across very wide windows.
   */
  private final VBox box = new VBox(18);
  /**
   * A persistent container whose children only setStatistics changes; show just re-appends it
   * after the other panels.
   */
  private final VBox statistics = new VBox();
  private final ImageView logo = new ImageView();

  public OverviewView() {
    setContent(box);
    setFitToWidth(true);
    setStyle("-fx-background-color:-st-main;");
    box.setPadding(new Insets(24, 28, 28, 28));
    box.setMaxWidth(1100);
    setId("overview");

    logo.setFitWidth(72);
    logo.setFitHeight(72);
    logo.setPreserveRatio(true);
    logo.setSmooth(true);
    logo.setId("overview-logo");
    // Starts hidden and unmanaged, so the header row reserves no space for the logo until an image
    // is set.
    setLogo(null);
  }

  /** The logo beside the welcome text; [null] hides it. */
  public void setLogo(Image image) {
    logo.setImage(image);
    logo.setVisible(image != null);
    // Unmanaged as well as invisible, so the HBox drops the 72px slot and its 16px gap instead of
    // leaving a blank area.
    logo.setManaged(image != null);
  }

  /**
   * The first non-empty line of a README, turned into prose — no `#`, no
   * `<!-- -->` comments, no image syntax, no link markup, no HTML tags.
   */
  public static String headline(String readme) {
    if (readme == null) return "";
    // \R matches any line break (\n, \r\n or \r), so Windows-style READMEs split the same way.
    for (String line : readme.split("\\R")) {
      String t = clean(line);
      if (!t.isEmpty()) return t;
    }
    return "";
  }

  static String clean(String line) {
    // Image syntax is removed before link syntax; otherwise "![alt](src)" would match the link
    // pattern and leave "!alt". Trace: "# Stemma <img src=x> **fast** [docs](u)" becomes "Stemma
    // fast docs" after the link keeps its text, the tag turns into spaces, the heading marks and
    // asterisks go, and whitespace collapses.
    String t =
        line.strip()
            .replaceAll("<!--.*?-->", " ")
            .replaceAll("!\\[[^\\]]*]\\([^)]*\\)", " ")
            .replaceAll("\\[([^\\]]*)]\\([^)]*\\)", "$1")
            .replaceAll("<[^>]*>", " ")
            .replaceFirst("^#+\\s*", "")
            .replaceAll("&nbsp;", " ")
            .replaceAll("&amp;", "&")
            .replaceAll("&lt;", "<")
            .replaceAll("&gt;", ">")
            .replaceAll("[*_`]", "");
    // Unclosed comments and rule lines carry no meaning.
    if (t.startsWith("<!--") || t.startsWith("---") || t.startsWith("===")) return "";
    // Collapses the runs of spaces that the replacements leave behind.
    return t.replaceAll("\\s+", " ").strip();
  }

  /** Fill the quick facts. */
  public void show(RepoState repo, String name, String path, String readmeLine) {
    // Also detaches the logo and the statistics box; both are added back below.
    box.getChildren().clear();

    // A min width of 0 lets the text column shrink below its preferred width, so a long wrapped
    // README line does not push the logo out of view.
    VBox head = new VBox(6, Ui.label(name, 28, 650, "text"));
    head.setMinWidth(0);
    // readmeLine must not be null; headline returns "" rather than null when there is nothing to
    // show.
    if (!readmeLine.isEmpty()) {
      Label l = Ui.label(readmeLine, 15, 400, "text-2");
      l.setWrapText(true);
      head.getChildren().add(l);
    }
    head.getChildren().add(Ui.mono(path, 12, 400, "dim"));
    HBox.setHgrow(head, Priority.ALWAYS);
    HBox top = new HBox(16, head, logo);
    top.setAlignment(Pos.TOP_LEFT);
    top.setPadding(new Insets(18, 20, 18, 20));
    top.setStyle(
        "-fx-background-color:-st-card;-fx-border-color:-st-border-strong;"
            + "-fx-border-radius:10;-fx-background-radius:10;");
    box.getChildren().add(top);

    FlowPane tiles = new FlowPane(12, 12);
    tiles
        .getChildren()
        .addAll(
            tile(String.valueOf(repo.totalCommits), "Commits"),
            tile(String.valueOf(repo.branches.size()), "Branches"),
            tile(String.valueOf(repo.tags.size()), "Tags"),
            tile(String.valueOf(repo.stashes.size()), "Stashes"),
            tile(repo.wip.isEmpty() ? "0" : String.valueOf(repo.wip.size()), "Changed files"));
    box.getChildren().add(panel("Repository", tiles));

    List<List<Object>> rows = new ArrayList<>();
    // With head "main", upstream "origin/main", 2 ahead and 0 behind, the value reads "main  →
    // origin/main   ↑2 ↓0". Without an upstream, it reads just "main".
    rows.add(
        List.of(
            "Branch",
            repo.head
                + (repo.upstream.isEmpty()
                    ? ""
                    : "  →  " + repo.upstream + "   ↑" + repo.ahead + " ↓" + repo.behind)));
    if (repo.remotes.isEmpty()) rows.add(List.of("Remotes", I18n.t("none")));
    else
      for (Remote rm : repo.remotes) {
        // A remote with no recorded URL shows an empty URL, e.g. "   (3 branches)".
        Map<String, String> urls = repo.remoteUrls;
        rows.add(
            List.of(
                I18n.t("Remote {0}", rm.name()),
                urls.getOrDefault(rm.name(), "") + "   ("
                    + I18n.n(rm.refs().size(), "{0} branch", "{0} branches", rm.refs().size()) + ")"));
      }
    // Both columns are flagged non-numeric, so values stay left-aligned and the value column takes
    // spare width.
    box.getChildren().add(panel("Branch and remotes",
        StatTable.of(List.of("Property", "Value"), rows, new boolean[] {false, false})));

    // Re-added last, so statistics always sit below the two fact panels.
    box.getChildren().add(statistics);
  }

  private static VBox panel(String title, Node body) {
    VBox p = new VBox(12, Ui.label(title, 16, 650, "text"), body);
    p.setPadding(new Insets(16, 18, 18, 18));
    p.setStyle(
        "-fx-background-color:-st-card;-fx-border-color:-st-border-strong;"
            + "-fx-border-radius:10;-fx-background-radius:10;");
    return p;
  }

  /** Replace the statistics section; [null] leaves it empty. */
  public void setStatistics(Node node) {
    // Clearing first keeps at most one statistics node in place.
    statistics.getChildren().clear();
    if (node != null) statistics.getChildren().add(node);
  }

  private static Node tile(String value, String caption) {
    VBox t =
        new VBox(2, Ui.label(value, 22, 650, "text"), Ui.label(caption, 11.5, 500, "muted"));
    t.setAlignment(Pos.CENTER_LEFT);
    t.setPadding(new Insets(12, 18, 12, 18));
    // The 120px minimum keeps short counts from producing narrow tiles when the FlowPane wraps.
    t.setMinWidth(120);
    t.setStyle(CARD);
    return t;
  }
}
