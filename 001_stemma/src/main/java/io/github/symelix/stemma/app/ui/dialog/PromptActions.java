/*
 * Turns actions on the prompt library into forms and confirmations shown through the backend, and
 * each accepted one into a write to the prompt file. Every write goes through change, which runs
 * the FileChange, then the changed callback, then a success toast when a message is given. An
 * IOException skips the refresh and shows an error toast instead. User prompts are updated or
 * deleted by index, while ready-made ones are overridden or hidden, so those actions branch on
 * Prompt.user(). Typed category names are mapped through canonicalCategory against the categories
 * read when the form opened.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.ai.CoworkPrompts;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.view.CoworkView;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * The dialogs behind the Cowork prompt library: adding, editing and deleting prompts and
 * categories. They write to the prompt file and end with a refresh of the library.
 */
public final class PromptActions {
  /**
   * Shows the forms, confirmations and toasts.
   */
  private final CoworkView.Backend backend;
  /**
   * Passed to every CoworkPrompts call, both reads and writes.
   */
  private final Path file;
  /**
   * Runs only after a write finishes without an IOException.
   */
  private final Runnable changed;

  public PromptActions(CoworkView.Backend backend, Path file, Runnable changed) {
    this.backend = backend;
    this.file = file;
    this.changed = changed;
  }

  /** Applies a change to the prompt file, then refreshes the library. */
  public void change(FileChange change, String done) {
    // If run throws, the refresh and the success toast are skipped. Only IOException is caught
    // here.
    try {
      change.run();
      changed.run();
      // An empty message means a silent change, as setFavorite uses it.
      if (!done.isEmpty()) backend.toast(done, Tone.OK);
    } catch (IOException e) {
      backend.toast(I18n.t("The prompts could not be saved: {0}", e.getMessage()), Tone.ERROR);
    }
  }

  /** The fields of a prompt: title, category, favourite marker and the text itself. */
  private void promptForm(
      String heading,
      String description,
      String category,
      String title,
      String text,
      boolean favorite,
      PromptSave onSave) {
    // Read once when the form opens. The same list supplies the placeholder and the
    // canonicalCategory lookup at save time.
    List<String> known = CoworkPrompts.categories(file);
    // The category field's placeholder lists the known categories, translated and joined by ", ".
    String names = String.join(", ", known.stream().map(c -> I18n.t(c)).toList());
    backend.form(heading, description, List.of(
            new ModalSpec.Field("t", "Title", "Release notes for my team", title, true),
            new ModalSpec.Field(
                "c",
                "Category",
                names,
                category == null || category.isBlank() ? "" : I18n.t(category),
                false),
            ModalSpec.Field.check(
                "f", "Show in the favourites above the input field", favorite),
            ModalSpec.Field.multiline(
                "x", "Prompt", "What the AI should do …", text, true)),
        "Save",
        v -> {
          // Title and text are stripped and checked here. A missing or empty one shows an error
          // toast and writes nothing.
          String t = v.get("t") == null ? "" : v.get("t").strip();
          String x = v.get("x") == null ? "" : v.get("x").strip();
          if (t.isEmpty() || x.isEmpty()) {
            backend.toast(I18n.t("A prompt needs a title and a text."), Tone.ERROR);
            return;
          }
          // The favourite flag is set only when the check field returns exactly "true". The
          // category goes through canonicalCategory as typed, which may be null or empty.
          onSave.save(
              CoworkPrompts.canonicalCategory(v.get("c"), known),
              t,
              x,
              "true".equals(v.get("f")));
        });
  }

  public void newPrompt(String title, String text) {
    // A new prompt starts as a favourite with an empty category, and the caller may prefill the
    // title and text.
    promptForm(
        "New prompt",
        NEW_DESCRIPTION,
        "",
        title,
        text,
        true,
        (c, t, x, f) ->
            change(() -> CoworkPrompts.add(file, c, t, x, f), I18n.t("Prompt saved")));
  }

  public void editPrompt(CoworkPrompts.Prompt p) {
    // A user prompt is updated in place by its index.
    if (p.user()) {
      promptForm(
          "Edit prompt",
          "Changes the prompt in your library.",
          p.category(),
          p.title(),
          p.text(),
          p.favorite(),
          (c, t, x, f) ->
              change(
                  () -> CoworkPrompts.update(file, p.index(), c, t, x, f),
                  I18n.t("Prompt saved")));
    } else {
      // A ready-made prompt shows its translated title and is saved through override with the
      // whole prompt, not an index.
      promptForm(
          "Edit prompt",
          "This is a ready-made prompt. Saving makes it one of your own prompts and replaces the"
              + " original in the library; \u201cRestore built-in prompts\u201d brings the original"
              + " back.",
          p.category(),
          I18n.t(p.title()),
          p.text(),
          p.favorite(),
          (c, t, x, f) ->
              change(
                  () -> CoworkPrompts.override(file, p, c, t, x, f),
                  I18n.t("Prompt saved")));
    }
  }

  public void removePrompt(CoworkPrompts.Prompt p) {
    // A user title is shown as typed, and a built-in one is shown translated.
    String name = p.user() ? p.title() : I18n.t(p.title());
    if (p.user()) {
      backend.confirm(
          I18n.t("Delete the prompt \u201c{0}\u201d?", name),
          "It is removed from your library. This cannot be undone.",
          "Delete prompt",
          () -> change(() -> CoworkPrompts.delete(file, p.index()), I18n.t("Prompt deleted")));
    } else {
      backend.confirm(
          I18n.t("Hide the prompt \u201c{0}\u201d?", name),
          "It is a ready-made prompt, so it is only hidden: \u201cRestore built-in prompts\u201d shows it again.",
          "Hide prompt",
          () -> change(() -> CoworkPrompts.hide(file, p.title()), I18n.t("Prompt hidden")));
    }
  }

  public void setFavorite(CoworkPrompts.Prompt p, boolean favorite) {
    change(() -> CoworkPrompts.setFavorite(file, p, favorite), "");
  }

  public void restore() {
    change(() -> CoworkPrompts.restore(file), I18n.t("Built-in prompts restored"));
  }

  public void renameCategory(String category) {
    List<String> known = CoworkPrompts.categories(file);
    backend.form(
        "Rename category",
        "Gives the category another name. The ready-made prompts in it become prompts of your own."
            + " With the name of another category the two are merged.",
        List.of(new ModalSpec.Field("c", "Name", "Review", I18n.t(category), true)),
        "Rename",
        v -> {
          // A missing or blank name shows an error toast and renames nothing.
          String typed = v.get("c") == null ? "" : v.get("c").strip();
          if (typed.isEmpty()) {
            backend.toast(I18n.t("A category needs a name."), Tone.ERROR);
            return;
          }
          // Maps the typed name against the categories read before the form opened. The old name
          // is passed unchanged to renameCategory.
          String name = CoworkPrompts.canonicalCategory(typed, known);
          change(() -> CoworkPrompts.renameCategory(file, category, name), I18n.t("Category renamed"));
        });
  }

  public void removeCategory(String category) {
    // deleteCategory runs only after the user confirms.
    backend.confirm(
        I18n.t("Delete the category \u201c{0}\u201d?", I18n.t(category)),
        "All its prompts leave the library: your own are deleted for good, ready-made ones are only hidden"
            + " (\u201cRestore built-in prompts\u201d shows them again).",
        "Delete category",
        () ->
            change(
                () -> CoworkPrompts.deleteCategory(file, category), I18n.t("Category deleted")));
  }

  /** A change that may fail while writing the prompt file. */
  public interface FileChange {
    /**
     * An IOException thrown here reaches change's catch and becomes an error toast.
     */
    void run() throws IOException;
  }

  private static final String NEW_DESCRIPTION =
      "A prompt of your own. It is kept in your configuration folder (prompts/cowork-prompts.tsv)"
          + " and shows in the library. Words such as {commits} in it are replaced by data of the"
          + " repository when you send it.";

  /**
   * Receives the canonical category, the stripped title and text, and the favourite flag. Each
   * caller wraps them in its own FileChange.
   */
  private interface PromptSave {
    void save(String category, String title, String text, boolean favorite);
  }
}
