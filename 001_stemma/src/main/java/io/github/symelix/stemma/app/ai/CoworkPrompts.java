package io.github.symelix.stemma.app.ai;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.i18n.I18n;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prompts for the Cowork view: built-in defaults, the user's own file, the ones the user hid.
 */
public final class CoworkPrompts {

  private static final Logger LOG = LoggerFactory.getLogger(CoworkPrompts.class);

  /** Default category of user prompts. */
  public static final String YOURS = "Your prompts";

  /** More is ignored rather than growing the file without limit. */
  private static final int MAX_USER_PROMPTS = 200;

  /**
   * One prompt. {@code user} false marks prompts that ship with the app. {@code index} is the position among the user prompts in the file
   * ({@code -1} for built-ins). {@code favorite} keeps a prompt among the favourites.
   */
  public record Prompt(String category, String title, String text, boolean user, int index, boolean favorite) {
    Prompt(String category, String title, String text, boolean user, int index) {
      this(category, title, text, user, index, false);
    }

    /**
     * A changed flag means a new Prompt; every other field, index included, is carried over.
     */
    Prompt withFavorite(boolean f) {
      return new Prompt(category, title, text, user, index, f);
    }
  }

  /** Prompts marked as favourites by default (keyed by their English title). */
  public static final Set<String> DEFAULT_FAVORITES =
      Set.of(
          "Summarize recent work",
          "Release notes",
          "Pull request description",
          "Stand-up update",
          "Spot risky commits",
          "Commit message for my changes");

  /** Characters of a prompt's text shown to the AI when asking for a title and category. */
  private static final int MAX_TEXT_FOR_SUGGESTION = 4000;

  private CoworkPrompts() {}

  /** Where user prompts live: {@code <config>/prompts/cowork-prompts.tsv}. */
  public static Path userFile() {
    return AppDirs.configDir().resolve("prompts").resolve("cowork-prompts.tsv");
  }

  /**
   * The default prompts, best first. Placeholders are filled at run time: {@code {branch}}, {@code {commits}}, {@code {committers}}, {@code {tags}}, {@code {changes}}.
   */
  public static List<Prompt> builtIn() {
    // This order is the display order of built-ins and of their categories, since all() adds them
    // first and categories() keeps first appearances.
    List<Prompt> p = new ArrayList<>();
    // Understand
    p.add(
        p(
            "Understand",
            "Summarize recent work",
            """
            Summarize what happened in this repository recently. Group related commits, name the \
            main themes and point out anything that looks unfinished.

            Recent commits (newest first):
            {commits}"""));
    p.add(
        p(
            "Understand",
            "Explain the uncommitted changes",
            """
            Say in plain words what the changes below probably are about, judging only by the names \
            of the files and their status. Say what you cannot know without the content.

            Changed files:
            {changes}"""));
    p.add(
        p(
            "Understand",
            "Who worked on what",
            """
            From the numbers below, describe how the work is spread among the people. \
            Do not guess beyond the numbers.

            Commits per person (loaded history):
            {committers}"""));
    // Write
    p.add(
        p(
            "Write",
            "Release notes",
            """
            Write user-friendly release notes for the changes below. Group them under New, \
            Improved and Fixed, leave out internal chores and keep it short.

            Commits (newest first):
            {commits}"""));
    p.add(
        p(
            "Write",
            "Pull request description",
            """
            Write a pull request description (what changed, why, how to test it) for the branch \
            {branch}, using the commits below.

            Commits (newest first):
            {commits}"""));
    p.add(
        p(
            "Write",
            "Stand-up update",
            """
            Write a short stand-up update (done, next, blockers) from the recent commits below. \
            Keep it to five lines.

            Commits (newest first):
            {commits}"""));
    p.add(
        p(
            "Write",
            "Commit message for my changes",
            """
            Suggest a commit message for a change that touches the files below: a summary line of \
            at most 50 characters in the imperative, then a short description. The branch is \
            {branch}.

            Changed files:
            {changes}"""));
    // Review
    p.add(
        p(
            "Review",
            "Spot risky commits",
            """
            Look at the commits below and point out the ones that look risky, too big or badly \
            described. Be concrete and short.

            Commits (newest first):
            {commits}"""));
    p.add(
        p(
            "Review",
            "Improve my commit messages",
            """
            Rewrite the weak commit messages below as clear, imperative ones; keep ticket numbers. \
            Show each as old -> new, and leave good ones out.

            Commits (newest first):
            {commits}"""));
    // Git help
    p.add(
        p(
            "Git help",
            "Next version number",
            """
            Based on the tags and commits below, suggest the next version number following semantic \
            versioning and explain why in two sentences.

            Tags: {tags}

            Commits since then, newest first:
            {commits}"""));
    p.add(
        p(
            "Git help",
            "Suggest a branch name",
            """
            Suggest five branch names in Git Flow style (feature/..., bugfix/...) for the work that \
            the changed files below suggest.

            Changed files:
            {changes}"""));
    p.add(
        p(
            "Git help",
            "Undo my last commit",
            """
            Explain how to undo the last commit without losing work, with the exact git commands, the \
            risks of each way, and what to do when the commit is already pushed. My branch is {branch}."""));
    p.add(
        p(
            "Git help",
            "Resolve a merge conflict",
            """
            Explain step by step how to resolve a merge conflict in Git, how to read the conflict \
            markers, and how to check that the result is right. Keep it practical."""));
    return p;
  }

  /**
   * Built-ins carry index -1 so they are never taken for a file position; their starting favourite
   * state comes from DEFAULT_FAVORITES by English title.
   */
  private static Prompt p(String category, String title, String text) {
    return new Prompt(category, title, text, false, -1, DEFAULT_FAVORITES.contains(title));
  }

  /** Everything on disk: user prompts, what the user hid and the changes made to built-in prompts. */
  private record Content(
      List<Prompt> users, Set<String> hidden, Set<String> favs,
      Set<String> unfavs) {}

  /**
   * Parses the TSV file. Two-field lines are markers (hide, fav, unfav); lines with three or more
   * fields are user prompts. A missing or unreadable file yields empty content; write does not
   * replace a file that exists but cannot be read.
   */
  private static Content read(Path file) {
    List<Prompt> user = new ArrayList<>();
    Set<String> hidden = new LinkedHashSet<>();
    Set<String> favs = new LinkedHashSet<>();
    Set<String> unfavs = new LinkedHashSet<>();
    if (Files.isRegularFile(file)) {
      try {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
          if (line.isBlank() || line.startsWith("#")) {
            continue;
          }
          // The limit -1 keeps trailing empty fields, so the field count is always the number of
          // tabs plus one; a marker line has exactly one tab.
          String[] f = line.split("\t", -1);
          if (f.length == 2 && !f[1].isBlank()) {
            String title = unescape(f[1]).strip();
            switch (f[0]) {
              case "hide" -> hidden.add(title);
              case "fav" -> favs.add(title);
              case "unfav" -> unfavs.add(title);
              // An unknown keyword drops just that line; the rest of the file still loads.
              default -> {
                /* ignored */
              }
            }
            // A two-field line is never read as a prompt, whatever its first field says.
            continue;
          }
          // A prompt needs a non-blank title and text; only the first MAX_USER_PROMPTS of them, in
          // file order, are kept.
          if (f.length >= 3 && !f[1].isBlank() && !f[2].isBlank() && user.size() < MAX_USER_PROMPTS) {
            // A fourth field of exactly "fav" (after stripping) marks a favourite; any other extra
            // field is ignored.
            boolean favorite = f.length > 3 && f[3].strip().equals("fav");
            // index is the position among the prompts kept so far, which update, delete and
            // setFavorite later use to find this prompt again.
            user.add(
                new Prompt(
                    f[0].isBlank() ? YOURS : unescape(f[0]).strip(),
                    unescape(f[1]).strip(),
                    unescape(f[2]),
                    true,
                    user.size(),
                    favorite));
          }
        }
      } catch (IOException ignored) {
        /* unreadable: treat as empty */
      }
    }
    return new Content(user, hidden, favs, unfavs);
  }

  /** The user prompts in {@code file}, in file order. */
  public static List<Prompt> user(Path file) {
    return read(file).users();
  }

  /** Titles of the prompts the user hid (present defaults and edited ones alike). */
  public static Set<String> hidden(Path file) {
    return read(file).hidden();
  }

  /**
   * Markers are written before prompts; the reader tells them apart by field count, not position.
   * The text goes to a sibling .tmp file first and is then moved over the target, so a failed
   * write leaves the previous file in place.
   */
  private static void write(Path file, Content c) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("# Stemma Cowork prompts: category TAB title TAB text, then TAB fav for a favourite ")
        .append("(a line break in the text is written as \\n).\n")
        .append("# \"hide TAB title\" hides a ready-made prompt, \"fav TAB title\" and \"unfav TAB ")
        .append("title\" change whether one is a favourite. The file is rewritten when you edit ")
        .append("the library in Stemma.\n");
    for (String title : c.hidden()) {
      sb.append("hide\t").append(escape(title)).append('\n');
    }
    for (String title : c.favs()) {
      sb.append("fav\t").append(escape(title)).append('\n');
    }
    for (String title : c.unfavs()) {
      sb.append("unfav\t").append(escape(title)).append('\n');
    }
    for (Prompt p : c.users()) {
      // A blank category is written as YOURS, so the field is never empty on disk. A leading '#'
      // is escaped so the line is not read back as a comment.
      sb.append(p.category().isBlank() ? YOURS : (p.category().startsWith("#") ? "\\" : "") + escape(p.category()))
          .append('\t')
          .append(escape(p.title()))
          .append('\t')
          .append(escape(p.text()));
      if (p.favorite()) {
        sb.append("\tfav");
      }
      sb.append('\n');
    }
    // A file that exists but cannot be read is not replaced, so its stored prompts are kept.
    if (Files.isRegularFile(file)) {
      Files.readAllLines(file, StandardCharsets.UTF_8);
    }
    Files.createDirectories(file.getParent());
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
    try {
      Files.move(
          tmp,
          file,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      // Some file systems cannot move atomically; a plain replacing move still keeps the
      // temporary-file step.
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Saves a new prompt under the default category. */
  static void saveUser(Path file, String title, String text) throws IOException {
    add(file, YOURS, title, text);
  }

  /** Saves a new prompt under {@code category} (blank means {@link #YOURS}). */
  public static void add(Path file, String category, String title, String text) throws IOException {
    add(file, category, title, text, false);
  }

  /** Saves a new prompt under {@code category} with its favourite flag. */
  public static void add(
      Path file, String category, String title, String text, boolean favorite) throws IOException {
    LOG.trace("> add(file={}, title={})", file, title);
    Content c = read(file);
    // The new prompt goes last, so its index is the current count and existing indices do not
    // shift.
    c.users().add(new Prompt(categoryName(category), clean(title), text.strip(), true, c.users().size(), favorite));
    write(file, c);
    LOG.trace("< add done");
  }

  /** Rewrites the user prompt at {@code index}, keeping its favourite flag. */
  public static void update(
      Path file, int index, String category, String title, String text) throws IOException {
    update(file, index, category, title, text, null);
  }

  /** Rewrites the user prompt at {@code index} (position among the user prompts); {@code favorite} null keeps the flag as is. */
  public static void update(
      Path file, int index, String category, String title, String text, Boolean favorite) throws IOException {
    Content c = read(file);
    // The file may have changed since the prompt was listed; an index outside the current list is
    // reported rather than clamped.
    if (index < 0 || index >= c.users().size()) {
      throw new IOException("This prompt is not in the file any more");
    }
    // null keeps the stored flag; an explicit value wins.
    boolean fav = favorite != null ? favorite : c.users().get(index).favorite();
    c.users().set(index, new Prompt(categoryName(category), clean(title), text.strip(), true, index, fav));
    write(file, c);
  }

  /** Removes the user prompt at {@code index} (position among the user prompts). */
  public static void delete(Path file, int index) throws IOException {
    Content c = read(file);
    if (index < 0 || index >= c.users().size()) {
      throw new IOException("This prompt is not in the file any more");
    }
    // Removing shifts every later user prompt down by one, so indices taken from an earlier
    // listing are stale afterwards.
    c.users().remove(index);
    write(file, c);
  }

  /** Hides the prompt titled {@code title} (the "delete" of a built-in prompt). */
  public static void hide(Path file, String title) throws IOException {
    LOG.trace("> hide(file={}, title={})", file, title);
    Content c = read(file);
    // Hiding goes by title, so it hides every built-in with that title; hiding twice leaves one
    // entry in the set.
    c.hidden().add(title);
    write(file, c);
    LOG.trace("< hide done");
  }

  /**
   * Saves an edited copy of the built-in prompt {@code builtIn} and hides the original. The copy keeps the original's favourite flag unless {@code favorite} says otherwise.
   */
  public static void override(
      Path file, Prompt builtIn, String category, String title, String text) throws IOException {
    override(file, builtIn, category, title, text, null);
  }

  /** Like {@link #override}, with the favourite flag of the edited copy. */
  public static void override(
      Path file, Prompt builtIn, String category, String title, String text, Boolean favorite)
      throws IOException {
    Content c = read(file);
    // The favourite state is read before the original is hidden and follows the same fav/unfav
    // rules as all().
    boolean fav = favorite != null ? favorite : isFavorite(builtIn, c);
    c.users().add(
        new Prompt(categoryName(category), clean(title), text.strip(), true, c.users().size(), fav));
    // Hidden by its stored English title, which is what all() compares against.
    c.hidden().add(builtIn.title());
    write(file, c);
  }

  /** Whether {@code builtIn} counts as a favourite under {@code c}. */
  private static boolean isFavorite(Prompt builtIn, Content c) {
    // && binds tighter than ||: an explicit fav always wins, and a default favourite counts unless
    // unfav lists it.
    return c.favs().contains(builtIn.title())
        || DEFAULT_FAVORITES.contains(builtIn.title()) && !c.unfavs().contains(builtIn.title());
  }

  /** Marks a prompt as favourite (or not). Built-in prompts keep their content; only the flag is stored. */
  public static void setFavorite(Path file, Prompt p, boolean favorite) throws IOException {
    Content c = read(file);
    if (p.user()) {
      if (p.index() < 0 || p.index() >= c.users().size()) {
        throw new IOException("This prompt is not in the file any more");
      }
      c.users().set(p.index(), c.users().get(p.index()).withFavorite(favorite));
    } else {
      // For built-ins only the difference from the default is stored: fav for a non-default
      // favourite, unfav for a default one switched off. Clearing both first means a title is
      // never in both sets, and choosing the default state leaves no marker at all.
      boolean byDefault = DEFAULT_FAVORITES.contains(p.title());
      c.favs().remove(p.title());
      c.unfavs().remove(p.title());
      if (favorite && !byDefault) {
        c.favs().add(p.title());
      }
      if (!favorite && byDefault) {
        c.unfavs().add(p.title());
      }
    }
    write(file, c);
  }

  /** The favourites, in the order of {@link #all} (built-ins first, then user prompts). */
  public static List<Prompt> favorites(Path file) {
    return all(file).stream().filter(Prompt::favorite).toList();
  }

  /** The categories present in {@code file}'s merged library, in order of first appearance (built-ins first). */
  public static List<String> categories(Path file) {
    // Copied into an ArrayList because Stream.toList() is unmodifiable, so callers get a list they
    // can change.
    return new ArrayList<>(all(file).stream().map(Prompt::category).distinct().toList());
  }

  /**
   * Renames the category {@code from} into {@code to}: user prompts move their category, built-in prompts in it are hidden and re-added as user prompts
   * under the new name, so a built-in can leave a category.
   */
  public static void renameCategory(Path file, String from, String to) throws IOException {
    String target = categoryName(to);
    // Without this, renaming to the same name would still turn its built-ins into user copies.
    if (target.equals(from)) {
      return;
    }
    Content c = read(file);
    List<Prompt> out = new ArrayList<>();
    for (Prompt p : c.users()) {
      // Indices are renumbered from out.size() because this list is written whole and replaces the
      // old positions.
      out.add(p.category().equals(from) ? new Prompt(target, p.title(), p.text(), true, out.size(), p.favorite()) : p);
    }
    for (Prompt b : builtIn()) {
      // Built-ins already hidden stay hidden and get no copy; the others become user prompts under
      // the new name and their originals are hidden.
      if (b.category().equals(from) && !c.hidden().contains(b.title())) {
        // The copy takes the title as returned by I18n.t, while the original is hidden under its
        // English title; the copy keeps the current favourite state.
        out.add(new Prompt(target, I18n.t(b.title()), b.text(), true, out.size(), isFavorite(b, c)));
        c.hidden().add(b.title());
      }
    }
    write(file, new Content(out, c.hidden(), c.favs(), c.unfavs()));
  }

  /** Deletes a category: its user prompts are removed and built-in prompts in it are hidden. */
  public static void deleteCategory(Path file, String category) throws IOException {
    Content c = read(file);
    // Built-ins are hidden by title; they have no line of their own to remove.
    for (Prompt b : builtIn()) {
      if (b.category().equals(category)) {
        c.hidden().add(b.title());
      }
    }
    // User prompts of the category are dropped from the written list; the indices of the rest are
    // not renumbered here, and the next read assigns fresh ones from file order.
    write(
        file,
        new Content(
            c.users().stream().filter(p -> !p.category().equals(category)).toList(),
            c.hidden(),
            c.favs(),
            c.unfavs()));
  }

  /** How many prompts the merged library holds in {@code category}. */
  static int count(Path file, String category) {
    return (int) all(file).stream().filter(p -> p.category().equals(category)).count();
  }

  /** Empties the hidden set, bringing the ready-made prompts back. */
  public static void restore(Path file) throws IOException {
    Content c = read(file);
    // Only hide markers go; fav and unfav markers and user prompts stay, so copies made by
    // override or renameCategory remain next to the restored originals.
    c.hidden().clear();
    write(file, c);
  }

  /** A category stored as text: collapsed to one line, trimmed, length-limited; blank means {@link #YOURS}. */
  static String categoryName(String category) {
    // null counts as blank. Example: a 45-character name keeps its first 40 characters, stripped
    // again in case the cut ends on a space.
    String c = category == null ? "" : clean(category);
    if (c.length() > 40) {
      c = c.substring(0, 40).strip();
    }
    return c.isEmpty() ? YOURS : c;
  }

  /** The existing category equal to {@code typed} ignoring case; otherwise the typed text kept as a new category. */
  public static String canonicalCategory(String typed, List<String> known) {
    String name = categoryName(typed);
    for (String k : known) {
      // A known category matches by its stored name or by its translation, so typing the displayed
      // name reuses the stored key.
      if (k.equalsIgnoreCase(name) || I18n.t(k).equalsIgnoreCase(name)) {
        return k;
      }
    }
    return name;
  }

  /** The result of asking the AI to name a prompt: a short title and its category. */
  public record Suggestion(String title, String category) {}

  /**
   * The AI request that names {@code text}, a prompt being saved to the library. The known categories are listed translated, so an existing
   * category is reused rather than duplicated.
   */
  public static String suggestionPrompt(String text, List<String> categories) {
    // Long texts are cut with an ellipsis; e.g. a 5000-character text sends its first 4000.
    String shown =
        text.length() > MAX_TEXT_FOR_SUGGESTION
            ? text.substring(0, MAX_TEXT_FOR_SUGGESTION) + " …"
            : text;
    // Listed translated, so the AI sees the names the user sees; canonicalCategory maps a
    // translated answer back to the stored key.
    List<String> names = categories.stream().map(I18n::t).toList();
    return "Below is a prompt that somebody wants to keep in a library of prompts for talking to "
        + "an AI about a Git repository. Give it a short title (at most six words) that says what "
        + "the prompt does, and a category (one or two words). "
        + (names.isEmpty()
            ? ""
            : "Use one of these categories when it fits, else a new one: " + String.join(", ", names) + ". ")
        + "Write both in the language of the prompt. Answer with two lines only: the word TITLE, a "
        + "colon and the title on the first line, the word CATEGORY, a colon and the category on "
        + "the second. Nothing else.\n\nThe prompt:\n"
        + shown;
  }

  /**
   * Reads the AI's answer into a {@link Suggestion}; empty when it carries no usable title. The category is matched against {@code known} ignoring
   * case, so naming the same thing twice does not create two categories.
   */
  public static Optional<Suggestion> parseSuggestion(String answer, List<String> known) {
    if (answer == null) {
      return Optional.empty();
    }
    String title = "";
    String category = "";
    for (String raw : answer.split("\\R")) {
      // Markdown bold and code marks are removed before matching, so "**TITLE:** x" still reads as
      // a title.
      String line = raw.replace("*", "").replace("`", "").strip();
      // Locale.ROOT keeps the lower-casing independent of the user's locale; the first TITLE and
      // CATEGORY lines win.
      String low = line.toLowerCase(Locale.ROOT);
      if (low.startsWith("title:") && title.isEmpty()) {
        title = unquote(line.substring("title:".length()));
      } else if (low.startsWith("category:") && category.isEmpty()) {
        category = unquote(line.substring("category:".length()));
      }
    }
    if (title.isBlank()) {
      return Optional.empty();
    }
    // Titles are capped at 60 characters, then stripped.
    if (title.length() > 60) {
      title = title.substring(0, 60).strip();
    }
    // A missing category passes through categoryName and ends up as YOURS.
    return Optional.of(new Suggestion(title, canonicalCategory(category, known)));
  }

  /** Strips matching quotes the AI tends to add around a title. */
  private static String unquote(String s) {
    String t = s.strip();
    // Peels nested pairs, e.g. «"Release notes"» becomes Release notes. Opening and closing sets
    // differ to cover typographic quotes; the two ends are not checked to be the same kind.
    while (t.length() >= 2
        && "\"'“„«".indexOf(t.charAt(0)) >= 0
        && "\"'”“»".indexOf(t.charAt(t.length() - 1)) >= 0) {
      t = t.substring(1, t.length() - 1).strip();
    }
    return clean(t);
  }

  /** Keeps the TSV structure: no tab ever, no line break in a title. */
  private static String clean(String title) {
    // Used for titles and categories; prompt texts go through escape instead, which keeps their
    // line breaks.
    return title.replace('\t', ' ')
        .replace('\n', ' ')
        .replace('\r', ' ')
        .strip();
  }

  /** Escapes backslashes, line breaks and tabs so a text fits on one TSV line; carriage returns are dropped. */
  static String escape(String s) {
    // Backslashes are doubled first so the ones added for \n and \t are not doubled again.
    // Example: the text C:\new is stored as C:\\new and reads back as C:\new, not as a line break.
    return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "").replace("\t", "\\t");
  }

  static String unescape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Any escaped character other than n and t stands for itself, so \\ gives one backslash; a
      // lone backslash at the end is kept as is.
      if (c == '\\' && i + 1 < s.length()) {
        char n = s.charAt(++i);
        sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The merged list: built-ins first (minus hidden, with their favourite state), then user ones. */
  public static List<Prompt> all(Path userFile) {
    Content c = read(userFile);
    List<Prompt> all = new ArrayList<>();
    for (Prompt b : builtIn()) {
      // Hidden titles are matched against the English built-in titles.
      if (!c.hidden().contains(b.title())) {
        all.add(b.withFavorite(isFavorite(b, c)));
      }
    }
    // User prompts keep their own favourite flag and file order, after the built-ins.
    all.addAll(c.users());
    return all;
  }
}
