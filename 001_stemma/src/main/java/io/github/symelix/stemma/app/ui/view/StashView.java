/*
 * Overlay dialog that lists a stash's tracked and untracked files and shows the diff of one
 * selected file, with buttons for the stash actions. The constructor builds the layout and then
 * asks Source for the stash details. Its callback, show, fills the file list and selects the first
 * file. select asks Source for that file's diff against either the stash commit or its
 * untracked-files commit. Two fields are shared across callbacks: details, which select reads and
 * show must set first, and selected, which lets a late diff reply for a file the user has left be
 * discarded.
 */
package io.github.symelix.stemma.app.ui.view;

import io.github.symelix.stemma.app.git.SnapshotMapper;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.DiffLine;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.ui.diff.DiffView;
import io.github.symelix.stemma.app.ui.widget.Tooltips;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.StashDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Inspect a stash: its files on the left, one file's diff on the right, and the
 * actions to take on it. Shown as a dialog over the window; clicking outside
 * or pressing Escape closes it.
 */
public final class StashView extends StackPane {

  /** What this screen needs from the repository. */
  public interface Source {
    /**
     * Results come through callbacks, so both details and diff may arrive after the call returns.
     */
    void details(Consumer<StashDetails> callback);

    /**
     * pseudoCommitId is whichever stash commit id select chooses for the file.
     */
    void diff(String pseudoCommitId, String path, Consumer<List<DiffLine>> callback);

    void apply();

    void pop();

    void branch();

    void drop();
  }

  private final Source source;
  private final VBox files = new VBox(2);
  private final VBox diff = new VBox();
  private final Label state = Ui.label("Loading …", 12, 400, "dim");
  /**
   * Stays null until the details callback runs; select reads it, so no file can be selected before
   * then.
   */
  private StashDetails details;
  /**
   * Path whose diff is currently wanted; a diff callback applies its lines only if this still
   * matches.
   */
  private String selected = "";

  public StashView(
      String title, String message, String when, Source source, Runnable close) {
    this.source = source;
    getStyleClass().add("scrim");
    setAlignment(Pos.TOP_CENTER);
    // A press on the dark backdrop closes the view; presses inside the dialog never get here
    // because the dialog consumes them.
    setOnMousePressed(e -> close.run());
    setId("stash-view");

    Label heading =
        Ui.label(title + (when.isEmpty() ? "" : " · " + when), 15, 600, "text");
    Label text = Ui.label(message, 12.5, 400, "text-2");
    text.setWrapText(true);
    VBox head = new VBox(4, heading, text);
    head.setPadding(new Insets(18, 20, 10, 20));

    ScrollPane fileScroll = new ScrollPane(files);
    fileScroll.setFitToWidth(true);
    fileScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    fileScroll.setPrefWidth(280);
    fileScroll.setMinWidth(220);
    files.setPadding(new Insets(4));

    ScrollPane diffScroll = new ScrollPane(diff);
    diffScroll.setFitToWidth(true);
    HBox.setHgrow(diffScroll, Priority.ALWAYS);
    diff.setId("stash-diff");

    HBox body = new HBox(fileScroll, diffScroll);
    body.setPrefHeight(440);
    body.setMinHeight(200);
    VBox center = new VBox(6, state, body);
    center.setPadding(new Insets(0, 20, 6, 20));
    VBox.setVgrow(body, Priority.ALWAYS);

    HBox actions =
        new HBox(
            8,
            Ui.button("Drop…", "danger", () -> {
              // Every action closes the overlay before handing the work to Source.
              close.run();
              source.drop();
            }),
            Ui.spacer(),
            Ui.button("Create branch…", "plain", () -> {
              close.run();
              source.branch();
            }),
            Ui.button("Apply", "secondary", () -> {
              close.run();
              source.apply();
            }),
            Ui.button("Apply and remove (pop)", "secondary", () -> {
              close.run();
              source.pop();
            }),
            Ui.button("Close", "primary", close));
    actions.setAlignment(Pos.CENTER_RIGHT);
    actions.setPadding(new Insets(12, 20, 16, 20));

    VBox dialog = new VBox(head, center, actions);
    dialog.getStyleClass().add("dialog");
    dialog.setMaxWidth(1000);
    // Negative infinity equals Region.USE_PREF_SIZE, so the dialog keeps its preferred height
    // instead of filling the overlay.
    dialog.setMaxHeight(Double.NEGATIVE_INFINITY);
    dialog.setOnMousePressed(e -> e.consume());
    StackPane.setAlignment(dialog, Pos.TOP_CENTER);
    // Drops the dialog by 4% of the overlay height, e.g. 32px on an 800px window, and follows
    // resizes through the binding.
    dialog.translateYProperty().bind(heightProperty().multiply(0.04));
    getChildren().add(dialog);

    setOnKeyPressed(
        e -> {
          if (e.getCode() == KeyCode.ESCAPE) close.run();
        });
    // Runs last so that show finds the list, label and diff pane already built, even when the
    // callback fires at once.
    source.details(this::show);
  }

  private void show(StashDetails stash) {
    details = stash;
    files.getChildren().clear();
    List<FileChange> tracked =
        stash.files().stream().map(SnapshotMapper::file).toList();
    List<FileChange> untracked =
        stash.untrackedFiles().stream().map(SnapshotMapper::file).toList();
    // An empty stash leaves no selection, so the diff pane stays blank.
    if (tracked.isEmpty() && untracked.isEmpty()) {
      state.setText(I18n.t("This stash holds no files."));
      return;
    }
    // With 3 tracked and 1 untracked file, the count is 4 and the untracked suffix carries 1.
    state.setText(
        I18n.n(tracked.size() + untracked.size(), "{0} file", "{0} files", tracked.size() + untracked.size())
            + (untracked.isEmpty()
                ? ""
                : " · " + I18n.t("{0} of them untracked", untracked.size())));
    // Tracked rows come before untracked ones, which decides which file is selected first.
    for (FileChange f : tracked) files.getChildren().add(row(f, false));
    for (FileChange f : untracked) files.getChildren().add(row(f, true));
    // The first tracked file is chosen if there is one; otherwise the first untracked file,
    // flagged untracked because tracked is empty.
    FileChange first = !tracked.isEmpty() ? tracked.get(0) : untracked.get(0);
    select(first, tracked.isEmpty());
  }

  private Node row(FileChange f, boolean untracked) {
    Label status =
        Ui.mono(String.valueOf(f.status()), 11, 600, DiffView.statusToken(f.status()));
    Label name = Ui.ellipsis(Ui.label(f.base(), 12.5, 500, "text"));
    HBox row = new HBox(8, status, name);
    if (untracked) row.getChildren().add(Ui.label("untracked", 11, 400, "dim"));
    row.setAlignment(Pos.CENTER_LEFT);
    row.setPadding(new Insets(5, 8, 5, 8));
    row.getStyleClass().add("lib-row");
    row.setCursor(Cursor.HAND);
    // select matches this path to find and highlight the row.
    row.setUserData(f.path());
    row.setId("stash-file-" + f.base());
    row.setOnMouseClicked(e -> select(f, untracked));
    Tooltips.install(row, f.path());
    return row;
  }

  void select(FileChange f, boolean untracked) {
    selected = f.path();
    // Highlights the matching row and clears the style on every other row.
    for (Node n : files.getChildren())
      n.setStyle(
          f.path().equals(n.getUserData())
              ? "-fx-background-color:-st-acc-soft;-fx-background-radius:6;"
              : "");
    diff.getChildren().setAll(Ui.label("Loading …", 12, 400, "dim"));
    // Untracked files live in the stash's separate untracked commit, so their diff is read from
    // there.
    String commit = untracked ? details.untrackedCommitId() : details.commitId();
    source.diff(
        commit,
        f.path(),
        lines -> {
          if (!f.path().equals(selected)) return; // moved on while it loaded
          List<Node> rows = new ArrayList<>();
          // Caps the rendered rows: 4500 lines give 4000 rows plus "… and 500 more lines".
          for (DiffLine l : lines.subList(0, Math.min(lines.size(), MAX_LINES))) rows.add(line(l));
          if (lines.size() > MAX_LINES)
            rows.add(
                Ui.label(I18n.t("… and {0} more lines", lines.size() - MAX_LINES), 12, 400, "dim"));
          // An empty diff list gets an explanatory line instead of a blank pane.
          if (rows.isEmpty())
            rows.add(Ui.label("No text changes (a binary file, or only the mode changed).", 12, 400, "dim"));
          diff.getChildren().setAll(rows);
        });
  }

  /** Diff lines shown per file; the rest is summarised in one line. */
  private static final int MAX_LINES = 4000;

  String selectedPath() {
    return selected;
  }

  private static Node line(DiffLine l) {
    // Old 12 and new 14 give "12 14", a single side gives just its number, and neither gives "".
    String number =
        (l.oldNo() == null ? "" : String.valueOf(l.oldNo()))
            + (l.newNo() == null ? "" : (l.oldNo() == null ? "" : " ") + l.newNo());
    Label no = Ui.mono(number, 11, 400, "dim");
    no.setMinWidth(70);
    // '@' and 'S' lines show their text without a marker; other lines are prefixed with their type
    // character, e.g. "+ text". '@' lines use the muted style.
    Label text =
        Ui.mono(
            (l.type() == '@' || l.type() == 'S' ? "" : l.type() + " ")
                + (l.text() == null ? "" : l.text()),
            12,
            400,
            l.type() == '@' ? "muted" : "text");
    HBox row = new HBox(8, no, text);
    row.setPadding(new Insets(0, 8, 0, 8));
    if (l.type() == '+') row.setStyle("-fx-background-color:-st-add-bg;");
    else if (l.type() == '-') row.setStyle("-fx-background-color:-st-del-bg;");
    return row;
  }
}
