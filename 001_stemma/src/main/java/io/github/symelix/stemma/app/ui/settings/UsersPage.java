/*
 * Shows and edits the grouping of commit names and addresses into users. build() loads a UserBook
 * from the mapping file, lays out the page and fills the row list; each action (add, edit, add
 * address, merge, remove, import) changes the book in memory and then calls save(), which writes
 * the whole book back, tells the host, shows a toast and rebuilds the rows through refresh(). The
 * switch and the location field only change the edited settings object.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.NewRepository;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * The "Users" page: the on/off switch, the mapping file, and the users in it, each with the
 * names and addresses that are one person. Every change is written to the file at once, and
 * the open window reads it again ({@link Host#usersChanged()}).
 */
public final class UsersPage {

  private final Host host;
  private final AppSettings edit;
  private final Window owner;
  /**
   * The same box is placed in the page by build() and refilled by refresh(), so later changes show
   * without building the page again.
   */
  private final VBox list = new VBox(8);
  /**
   * Set by build(); refresh() and every handler read it, so build() must run before any of them.
   */
  private UserBook book;

  UsersPage(Host host, AppSettings edit, Window owner) {
    this.host = host;
    this.edit = edit;
    this.owner = owner;
  }

  Node build() {
    // Read from the location that is configured when the page is built; editing the location field
    // later does not reload it.
    book = UserBook.load(file(edit));
    TextField file = Form.mono(edit.usersFile,
        "Empty = users.txt in the configuration folder", v -> edit.usersFile = v);
    Button browse = Ui.button("Browse…", "plain", () -> {
      FileChooser fc = new FileChooser();
      fc.setTitle("User mapping file");
      // A save dialog, so a file that does not exist yet can be chosen.
      File f = fc.showSaveDialog(owner);
      // A cancelled dialog returns null and leaves the field as it was.
      if (f != null) {
        file.setText(f.getAbsolutePath());
      }
    });

    // Fills the list before it goes into the page; it needs the book loaded above.
    refresh();
    HBox tools = new HBox(8,
        Ui.button("Add user…", "primary", this::addUser),
        Ui.button("Import a .mailmap…", "plain", this::importFile),
        Ui.button("Export as .mailmap…", "plain", this::exportFile));

    return Form.page(
        Form.check("Show the names and addresses of one person as one user", edit.usersEnabled,
            v -> edit.usersEnabled = v),
        Form.hint("Commits of one person often carry several names and e-mail addresses (work, "
            + "home, an old computer). A user gathers them, so the history, the statistics and "
            + "the search show one name. The mapping is a text file of its own; repositories are "
            + "not changed."),
        Form.heading("Mapping file"),
        Form.field("Location", Form.withButtons(file, browse),
            "Changes below are written to this file at once. After you change the location, "
                + "save the settings so the users are read from there."),
        Form.heading("Users"),
        list,
        tools);
  }

  /** The mapping file: the configured one, else users.txt in the configuration folder. */
  public static Path file(AppSettings settings) {
    // A blank setting falls back to users.txt in the configuration folder; otherwise the stripped
    // value goes through NewRepository.expandHome with user.home, or "." when that property is
    // unset, as the home directory.
    return settings.usersFile.isBlank() ? AppDirs.configDir().resolve("users.txt")
        : NewRepository.expandHome(settings.usersFile.strip(), Path.of(System.getProperty("user.home", ".")));
  }

  /** Rebuilds the list: the problems of the file first, then one row per user. */
  private void refresh() {
    // Cleared first so each call builds every row anew; handlers keep the User objects themselves,
    // not positions in the list.
    list.getChildren().clear();
    // Problems of the file come first, as failed status lines above any rows.
    for (String problem : book.problems()) {
      list.getChildren().add(Form.status(false, problem));
    }
    if (book.users().isEmpty()) {
      list.getChildren().add(Form.hint("There are no users yet. Add one, or import a .mailmap."));
    }
    for (UserBook.User u : book.users()) {
      list.getChildren().add(row(u));
    }
  }

  private Node row(UserBook.User u) {
    // E-mail addresses first, then aliases, joined by commas; an empty list shows a dash instead.
    List<String> imprints = new ArrayList<>(u.emails);
    imprints.addAll(u.aliases);
    HBox names = new HBox(8, Ui.label(u.name, 13, 600, "text"));
    names.setAlignment(Pos.CENTER_LEFT);
    if (!u.shortName.isBlank()) {
      names.getChildren().add(Ui.label(u.shortName, 12, 400, "muted"));
    }
    if (u.bot) {
      names.getChildren().add(Ui.label("bot", 11, 400, "dim"));
    }
    VBox who = new VBox(3, names,
        Ui.ellipsis(Ui.mono(imprints.isEmpty() ? "—" : String.join(", ", imprints), 11, 400, "dim")));
    // A zero minimum width lets the box shrink below its text, so the ellipsis can cut the address
    // line.
    who.setMinWidth(0);
    // Made with an empty action because the real handler below reads the button's own text, and a
    // lambda cannot refer to the variable it initialises.
    Button remove = Ui.button("Remove", "danger-ghost", () -> { });
    remove.setOnAction(e -> {
      // Armed two-click: the first click arms, the second removes.
      if (!"Really remove?".equals(remove.getText())) {
        remove.setText("Really remove?");
        return;
      }
      // The armed state lives only in the label; every save rebuilds the rows, which brings back a
      // fresh "Remove" button.
      book.remove(u);
      save(I18n.t("Removed {0}", u.name));
    });
    HBox row = new HBox(10, who, Ui.spacer(),
        Ui.button("Edit…", "plain", () -> editUser(u)),
        Ui.button("Add address…", "plain", () -> assign(u)));
    // Merging needs a second user to merge into.
    if (book.users().size() > 1) {
      row.getChildren().add(Ui.button("Merge into…", "plain", () -> merge(u)));
    }
    row.getChildren().add(remove);
    row.setAlignment(Pos.CENTER_LEFT);
    row.getStyleClass().add("table-like-row");
    return row;
  }

  private void addUser() {
    host.showModal(new ModalSpec("Add a user",
        "The name shown for this person; the address is optional and more can be added later.",
        List.of(ModalSpec.Field.of("name", "Name", "Ada Lovelace", true),
            ModalSpec.Field.of("email", "E-mail address", "ada@example.org", false)),
        "Add user", false, values -> {
          // The user is added by name first; an address is assigned only when one was typed, with
          // no alias (null).
          UserBook.User u = book.add(values.get("name"));
          if (!values.get("email").isBlank()) {
            book.assign(u, values.get("email"), null);
          }
          save(I18n.t("Added {0}", u.name));
        }));
  }

  private void editUser(UserBook.User u) {
    host.showModal(new ModalSpec("Edit " + u.name,
        "The short name, when set, is shown in lists instead of the name.",
        List.of(new ModalSpec.Field("name", "Name", "", u.name, true),
            new ModalSpec.Field("short", "Short name", "Ada", u.shortName, false),
            ModalSpec.Field.check("bot", "This is a bot (a build or release tool)", u.bot)),
        "Save", false, values -> {
          // Changes the User object in place; the bot flag comes back as text, so only "true" in
          // any letter case sets it.
          u.name = values.get("name").strip();
          u.shortName = values.get("short").strip();
          u.bot = Boolean.parseBoolean(values.get("bot"));
          // The name index must follow the changed fields.
          book.reindex();
          save(I18n.t("Saved {0}", u.name));
        }));
  }

  /** Gives the user one more address, or a name for commits that carry no known address. */
  private void assign(UserBook.User u) {
    host.showModal(new ModalSpec("Add to " + u.name,
        "An e-mail address, or a name as it appears in commits. It leaves any other user it "
            + "belonged to.",
        List.of(ModalSpec.Field.of("imprint", "Address or name", "ada@work.example", true)),
        "Add", false, values -> {
          String v = values.get("imprint").strip();
          // Anything containing an @ anywhere is taken as an address, anything else as a name as
          // it appears in commits.
          if (v.contains("@")) {
            book.assign(u, v, null);
          } else {
            book.assign(u, null, v);
          }
          save(I18n.t("Added {0} to {1}", v, u.name));
        }));
  }

  private void merge(UserBook.User from) {
    // A copy without the user being merged; the positions in this copy are the choice keys.
    List<UserBook.User> others = new ArrayList<>(book.users());
    others.remove(from);
    List<ModalSpec.Choice> choices = new ArrayList<>();
    // Example: with users A, B, C and from = B, others is [A, C], so key "0" is A and "1" is C,
    // and the default "0" picks A.
    for (int i = 0; i < others.size(); i++) {
      choices.add(new ModalSpec.Choice(String.valueOf(i), others.get(i).name, String.join(", ", others.get(i).emails)));
    }
    host.showModal(new ModalSpec("Merge " + from.name,
        "All names and addresses of " + from.name + " move to the user you choose, and "
            + from.name + " is removed.",
        List.of(ModalSpec.Field.choice("into", "Merge into", "0", choices)),
        "Merge", false, values -> {
          // The key is parsed back into an index of others, the list taken when the dialog was
          // opened.
          UserBook.User into = others.get(Integer.parseInt(values.get("into")));
          book.merge(from, into);
          save(I18n.t("Merged {0} into {1}", from.name, into.name));
        }));
  }

  private void importFile() {
    FileChooser fc = new FileChooser();
    fc.setTitle(".mailmap to import");
    // Null when the dialog is cancelled, and then nothing is imported.
    File f = fc.showOpenDialog(owner);
    if (f != null) {
      importFrom(f.toPath());
    }
  }

  /** Takes over the entries of a .mailmap: each proper identity becomes or joins a user. */
  void importFrom(Path mailmap) {
    try {
      // The whole file is read as UTF-8 and handed to the book; the count it returns goes into the
      // message. Only a failed read is caught here, since save() reports its own write errors.
      int count = book.importMailmap(Files.readString(mailmap, StandardCharsets.UTF_8));
      save(I18n.t("Imported {0} entries from {1}", count, mailmap.getFileName()));
    } catch (IOException e) {
      host.toast(I18n.t("Cannot read that file: {0}", e.getMessage()), Tone.ERROR);
    }
  }

  /**
   * Writes the book as .mailmap text to the chosen file; unlike save(), it leaves the mapping file
   * alone and does not tell the host or refresh the list.
   */
  private void exportFile() {
    FileChooser fc = new FileChooser();
    fc.setTitle("Export as .mailmap");
    fc.setInitialFileName(".mailmap");
    File f = fc.showSaveDialog(owner);
    if (f == null) {
      return;
    }
    try {
      Files.writeString(f.toPath(), book.toMailmap(), StandardCharsets.UTF_8);
      host.toast(I18n.t("Exported the users to {0}", f.getName()), Tone.OK);
    } catch (IOException e) {
      host.toast(I18n.t("Cannot write {0}: {1}", f.getName(), e.getMessage()), Tone.ERROR);
    }
  }

  /** Writes the users, lets the open window read them again, and shows the new list. */
  private void save(String done) {
    try {
      // Writes to the location now in edit, which may differ from the one build() read if the
      // field was changed since.
      book.save(file(edit));
      // Reached only after the write succeeded, so the host is never told about a change that was
      // not written.
      host.usersChanged();
      host.toast(done, Tone.OK);
    } catch (IOException e) {
      host.toast(I18n.t("Cannot write the users: {0}", e.getMessage()), Tone.ERROR);
    }
    // Runs even after a failed write, so the list shows the book in memory, which may then differ
    // from the file.
    refresh();
  }
}
