/*
 * Builds the settings page for commit labels: two switches and the index file path write into the
 * AppSettings being edited, while the label list and its buttons act on host.labels() directly.
 * refresh rebuilds the list box after each change to the index, so the page keeps one list node.
 * The list and the on/off state it shows come from host.labels(), not from the edited settings, so
 * flipping the switch here does not change the list.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.label.LabelIndex;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The "Labels" page: the on/off switch, the commit hint mechanism, the
 * index file location, label maintenance and import.
 */
final class LabelsPage {

  private final Host host;
  /**
   * Settings copy that the switches and the path field write to through their callbacks.
   */
  private final AppSettings edit;
  /**
   * Parent window for both file choosers.
   */
  private final Window owner;
  /**
   * Label rows, rebuilt in place by refresh.
   */
  private final VBox list = new VBox(8);

  LabelsPage(Host host, AppSettings edit, Window owner) {
    this.host = host;
    this.edit = edit;
    this.owner = owner;
  }

  Node build() {
    // The field starts at the current path and writes each typed value back to
    // edit.labelsIndexFile; an empty value means the default file named in the prompt.
    TextField file = Form.mono(edit.labelsIndexFile,
        "Empty = labels.tsv in the configuration folder",
        v -> edit.labelsIndexFile = v);
    Button browse = Ui.button("Browse…", "plain", () -> {
      FileChooser fc = new FileChooser();
      fc.setTitle("Label index file");
      // A save dialog lets the user name a file that does not exist yet; cancelling returns null
      // and leaves the field unchanged.
      File f = fc.showSaveDialog(owner);
      if (f != null) {
        file.setText(f.getAbsolutePath());
      }
    });

    // Fills the list before it is placed on the page.
    refresh();
    HBox tools = new HBox(8,
        Ui.button("Add label…", "primary", () -> editLabel(null)),
        Ui.button("Merge labels from a file…", "plain", this::importFile),
        Ui.button("Compact the index", "plain", this::compact));

    return Form.page(
        Form.check("Use labels (feature, bugfix, …) on commits", edit.labelsEnabled,
            v -> edit.labelsEnabled = v),
        Form.hint("A label is stored in the label index, a text file that records which commits "
            + "have which labels. It is not part of the repository. Turn this off and the labels "
            + "disappear from the screens; the file stays as it is."),
        Form.check("Propose labels in the commit form from the branch name and the files",
            edit.labelHintsEnabled, v -> edit.labelHintsEnabled = v),
        Form.hint("No AI and no service: a branch that starts with hotfix/ proposes a label named "
            + "Hotfix, only documentation files propose Documentation, only test files propose Test. "
            + "Proposed labels are marked with a dashed border; a click on any label takes them over. "
            + "Nothing is written until you commit."),
        Form.heading("Index file"),
        Form.field("Location", Form.withButtons(file, browse),
            "To share labels with others, put the file in a folder you all can reach (a network "
                + "share, or a folder that a sync tool keeps in step) and enter the same path on "
                + "every computer. Save the settings before you change labels, so the new location "
                + "is used. See docs/label-index.md."),
        Form.heading("Labels"),
        list,
        tools);
  }

  /** Rebuilds the label list from the current index. */
  private void refresh() {
    list.getChildren().clear();
    // When labels are off the list is treated as empty even if the index has labels, and the hint
    // then says so instead of saying there are none.
    List<LabelIndex.LabelDef> labels = host.labels().enabled()
        ? host.labels().labels() : List.of();
    if (labels.isEmpty()) {
      list.getChildren().add(Form.hint(host.labels().enabled()
          ? "There are no labels yet."
          : "Labels are off (turn them on and save to edit them)."));
    }
    for (LabelIndex.LabelDef def : labels) {
      list.getChildren().add(row(def));
    }
  }

  private Node row(LabelIndex.LabelDef def) {
    Region swatch = Ui.fixed(14, 14);
    // Only a #rrggbb colour reaches the inline style; anything else, including the empty colour
    // the dialog allows, is drawn in a fixed grey.
    String color = def.color().matches("#[0-9a-fA-F]{6}") ? def.color() : "#868e96";
    swatch.setStyle("-fx-background-color:" + color + ";-fx-background-radius:4;");
    // Created with an empty action and wired below, because the handler must read and change this
    // same button's text.
    javafx.scene.control.Button remove = Ui.button("Remove", "danger-ghost", () -> { });
    remove.setOnAction(e -> {
      // Armed two-click: the first click arms, the second removes.
      if (!"Really remove?".equals(remove.getText())) {
        remove.setText("Really remove?");
        return;
      }
      try {
        host.labels().delete(def.id());
        host.toast(I18n.t("Removed the label {0}", def.name()), Tone.INFO);
      } catch (IOException ex) {
        host.toast(I18n.t("Cannot write the label index: {0}", ex.getMessage()), Tone.ERROR);
      }
      // Rebuilding the list replaces this row, which also resets the armed label.
      refresh();
    });
    HBox row = new HBox(10, swatch,
        Ui.label(def.name(), 13, 600, "text"),
        Ui.mono(def.id(), 11, 400, "dim"), Ui.spacer(),
        Ui.button("Edit…", "plain", () -> editLabel(def)), remove);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getStyleClass().add("table-like-row");
    return row;
  }

  /** Opens the name and colour dialog for a new or an existing label. */
  private void editLabel(LabelIndex.LabelDef existing) {
    boolean isNew = existing == null;
    host.showModal(new ModalSpec(isNew ? "Add a label" : "Edit " + existing.name(),
        "The colour is written as #rrggbb, for example #2f9e44; leave it empty for grey.",
        List.of(
            new ModalSpec.Field("name", "Name", "Needs review",
                isNew ? "" : existing.name(), true),
            new ModalSpec.Field("color", "Colour", "#2f9e44",
                isNew ? "" : existing.color(), false)),
        isNew ? "Add label" : "Save", false, values -> {
          String color = values.get("color");
          // An empty colour is accepted; a bad one such as #2f9e4 (five digits) re-opens the
          // dialog with the original values, so the typed input is lost.
          if (!color.isEmpty() && !color.matches("#[0-9a-fA-F]{6}")) {
            host.toast("The colour must look like #2f9e44", Tone.ERROR);
            editLabel(existing);
            return;
          }
          try {
            // A new label gets an id derived from its name by LabelIndex.idFor; an edited one
            // keeps its id, so a rename does not change the id.
            String id = isNew ? LabelIndex.idFor(values.get("name")) : existing.id();
            host.labels().define(new LabelIndex.LabelDef(id, values.get("name"), color));
            host.toast((isNew ? "Added " : "Saved ") + values.get("name"), Tone.OK);
          } catch (IOException e) {
            host.toast(I18n.t("Cannot write the label index: {0}", e.getMessage()), Tone.ERROR);
          }
          refresh();
        }));
  }

  /** Compacts the index file and reports its line count before and after. */
  private void compact() {
    try {
      // compact returns the line counts before and after as the first and second entries.
      int[] sizes = host.labels().compact();
      host.toast(I18n.t("Compacted the label index: {0} → {1} lines", sizes[0], sizes[1]), Tone.OK);
    } catch (IOException e) {
      host.toast(I18n.t("Cannot compact the label index: {0}", e.getMessage()), Tone.ERROR);
    }
    refresh();
  }

  /** Merges the entries of another index file into this one. */
  private void importFile() {
    FileChooser fc = new FileChooser();
    fc.setTitle("Label index file to merge in");
    File file = fc.showOpenDialog(owner);
    // A cancelled chooser returns null: nothing is merged and the list is not rebuilt.
    if (file == null) {
      return;
    }
    try {
      int added = host.labels().importFrom(file.toPath());
      // A count of zero gets its own message instead of reporting 0 merged entries.
      host.toast(added == 0
          ? I18n.t("Nothing new in that file")
          : I18n.t("Merged {0} entries from {1}", added, file.getName()), Tone.OK);
    } catch (IOException e) {
      host.toast(I18n.t("Cannot read that file: {0}", e.getMessage()), Tone.ERROR);
    }
    refresh();
  }
}
