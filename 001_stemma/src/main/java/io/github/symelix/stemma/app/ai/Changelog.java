package io.github.symelix.stemma.app.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A changelog entry fitted into the changelog as it is, and showing what that means before it is written.
 *
 * <p>The document is not rearranged. A new entry goes under {@code ## [Unreleased]} as
 * {@code ### Added / Changed / Fixed} with bullets, and what is already there stays exactly as it
 * is, character by character. The diff shows what changes in the file.
 */
public final class Changelog {

  public static final String TEMPLATE_NAME = "changelog-entry";
  public static final String FILE = "CHANGELOG.md";

  /** The sections the format knows, in the Keep-a-Changelog order. */
  static final List<String> SECTIONS = List.of("Added", "Changed", "Deprecated", "Removed", "Fixed", "Security");

  private Changelog() {
  }

  // ── parsing and building an entry ──────────────────────────────────────────────────────

  /** Normalizes a model heading to a known section. Synonyms map; unknown ones fall to "Changed". */
  static String section(String heading) {
    String h = heading.strip().toLowerCase(Locale.ROOT);
    for (String s : SECTIONS) {
      if (h.equals(s.toLowerCase(Locale.ROOT))) {
        return s;
      }
    }
    return switch (h) {
      case "new", "features", "feature", "added features" -> "Added";
      case "fixes", "bug fixes", "bugfixes", "fix" -> "Fixed";
      default -> "Changed";
    };
  }

  /** Fills the template's {@code {repo}}, {@code {sections}} and {@code {commits}} placeholders. */
  public static String buildPrompt(String template, String repo, List<String> commitLines) {
    return template.replace("{repo}", repo).replace("{sections}", String.join(", ", SECTIONS))
        .replace("{commits}", commitLines.isEmpty() ? "(none)" : String.join("\n", commitLines));
  }

  /**
   * Parses a model answer into bullets per section. Tolerates a code fence around it and skips an
   * {@code ## [Unreleased]} heading.
   */
  public static Map<String, List<String>> parse(String text) {
    var result = new LinkedHashMap<String, List<String>>();
    if (text == null) {
      return result;
    }
    // Only a fence at the very start (with an optional language tag) and one at the very end are
    // removed. Fences inside the text stay.
    String unfenced = text.replaceAll("(?s)^```[a-z]*\\s*|\\s*```$", "");
    String current = null;
    StringBuilder bullet = null;
    for (String line : unfenced.split("\\R")) {
      String t = line.stripTrailing();
      String tt = t.strip();
      // Headings of level 2 to 4 start a section. "## [" headings such as "## [Unreleased]" are
      // skipped, and the current section carries on past them.
      if (tt.matches("#{2,4}\\s+.*") && !tt.startsWith("## [")) {
        flush(result, current, bullet);
        bullet = null;   // a new section starts a new bullet
        // Brackets and colons go first, e.g. "### [Bug fixes]:" becomes "Bug fixes", which maps to
        // "Fixed".
        current = section(tt.replaceFirst("^#+\\s+", "").replaceAll("[\\[\\]:]", ""));
      } else if (current != null && (tt.startsWith("- ") || tt.startsWith("* "))) {
        flush(result, current, bullet);
        bullet = new StringBuilder("- " + tt.substring(2).strip());
      } else if (current != null && bullet != null && !tt.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
        bullet.append(' ').append(tt);   // a wrapped line of the bullet above
      } else if (tt.isEmpty()) {
        flush(result, current, bullet);
        bullet = null;
      }
    }
    flush(result, current, bullet);
    return result;
  }

  private static void flush(Map<String, List<String>> result, String section, StringBuilder bullet) {
    if (section == null || bullet == null) {
      return;
    }
    var list = result.computeIfAbsent(section, k -> new ArrayList<>());
    String b = bullet.toString();
    // Only an exact duplicate within the same section is dropped.
    if (!list.contains(b)) {
      list.add(b);   // the model repeats itself; a changelog does not need that twice
    }
  }

  /** A fresh changelog with one {@code Unreleased} — for a project that has none yet. */
  static String create(Map<String, List<String>> entries) {
    return "# Changelog\n\nAll notable changes to this project are documented in this file. The format is based on"
        + " [Keep a Changelog](https://keepachangelog.com/en/1.1.0/).\n\n## [Unreleased]\n\n" + block(entries);
  }

  /** Renders an entry as it is parsed, without putting it anywhere yet: an optional {@code ## title} and the
   *  sections in the canonical order. */
  public static String render(String title, Map<String, List<String>> entries) {
    String sections = block(entries).stripTrailing() + "\n";
    if (title != null && !title.isBlank()) {
      return "## " + title.strip() + "\n\n" + sections;
    }
    return sections;
  }

  /** The entry block in one canonical order, for rendering and appending. */
  private static String block(Map<String, List<String>> entries) {
    var sb = new StringBuilder();
    for (String s : SECTIONS) {
      var bullets = entries.get(s);
      if (bullets == null || bullets.isEmpty()) {
        continue;
      }
      sb.append("### ").append(s).append('\n');
      for (String b : bullets) {
        sb.append(b).append('\n');
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  // ── merging the entry into the existing changelog ──────────────────────────────────────

  /**
   * The changelog with the entry fitted in. Lines stay as they are, character by character; the
   * entry goes under {@code [Unreleased]}, there, where it belongs in Keep a Changelog, and no
   * section is moved.
   */
  public static String merge(String existing, Map<String, List<String>> entries) {
    if (existing == null || existing.isBlank()) {
      return create(entries);
    }
    // The split keeps trailing empty strings (limit -1), so joining with "\n" restores unchanged
    // text exactly, final newline included.
    var lines = new ArrayList<>(List.of(existing.split("\n", -1)));
    int unreleased = -1;
    for (int i = 0; i < lines.size(); i++) {
      String l = lines.get(i).strip().toLowerCase(Locale.ROOT);
      // Only the first Unreleased heading is used. Case and any suffix after "[unreleased" are
      // ignored.
      if (l.startsWith("## [unreleased")) {
        unreleased = i;
        break;
      }
    }
    if (unreleased < 0) {
      // No Unreleased yet: before the first released version, after the preamble.
      int first = -1;
      for (int i = 0; i < lines.size(); i++) {
        // Not stripped: only an unindented "## " heading counts as the first version.
        if (lines.get(i).startsWith("## ")) {
          first = i;
          break;
        }
      }
      var add = new ArrayList<String>(List.of("## [Unreleased]", ""));
      add.addAll(List.of(block(entries).strip().split("\n")));
      add.add("");
      if (first < 0) {
        // existing is not blank, so there is a last line. A blank line is added only if the text
        // does not already end in one.
        if (!lines.get(lines.size() - 1).isEmpty()) {
          lines.add("");
        }
        lines.addAll(add);
      } else {
        lines.addAll(first, add);
      }
      return String.join("\n", lines);
    }

    for (String s : SECTIONS) {
      var bullets = entries.get(s);
      if (bullets == null || bullets.isEmpty()) {
        continue;
      }
      // The Unreleased section and where it ends (the next version heading).
      int end = unreleased + 1;
      while (end < lines.size() && !lines.get(end).startsWith("## ")) {
        end++;
      }
      int head = -1;
      for (int i = unreleased + 1; i < end; i++) {
        // There is no break, so with two equal headings the last one gets the bullets.
        if (lines.get(i).strip().equalsIgnoreCase("### " + s)) {
          head = i;
        }
      }
      if (head < 0) {
        // The heading is new: it goes in at the end of the Unreleased section.
        int at = end;
        // The insertion goes before trailing blank lines, so the gap before the next version
        // heading stays below the entry.
        while (at > unreleased + 1 && lines.get(at - 1).isBlank()) {
          at--;
        }
        var add = new ArrayList<String>();
        add.add("");
        add.add("### " + s);
        add.addAll(bullets);
        lines.addAll(at, add);
        continue;
      }
      // The heading exists: a bullet goes in at the end of that section, a duplicate does not.
      int sectionEnd = head + 1;
      // A section ends at the next "### " line or at the end of Unreleased, whichever comes first.
      while (sectionEnd < end && !lines.get(sectionEnd).startsWith("### ")) {
        sectionEnd++;
      }
      int at = sectionEnd;
      while (at > head + 1 && lines.get(at - 1).isBlank()) {
        at--;
      }
      var fresh = new ArrayList<String>();
      for (String b : bullets) {
        // A bullet the section already has, ignoring surrounding whitespace, is not added again.
        boolean present = false;
        for (int i = head + 1; i < sectionEnd; i++) {
          // Only lines of this section are compared. The same bullet under another heading is
          // added anyway.
          if (lines.get(i).strip().equals(b.strip())) {
            present = true;
          }
        }
        if (!present) {
          fresh.add(b);
        }
      }
      lines.addAll(at, fresh);
    }
    return String.join("\n", lines);
  }

  // ── the display ────────────────────────────────────────────────────────────────────────

  /** A line of a diff; {@code ' '} unchanged, {@code '+'} added. */
  record DiffLine(char kind, String text) {
  }

  /**
   * The diff is a greedy in-order match of before's lines. It is enough because merge only inserts
   * lines, so no '-' kind is needed.
   */
  static List<DiffLine> diff(String before, String after) {
    var a = new ArrayList<>(List.of((before == null ? "" : before).split("\n", -1)));
    var out = new ArrayList<DiffLine>();
    int i = 0;
    for (String line : after.split("\n", -1)) {
      if (i < a.size() && a.get(i).equals(line)) {
        out.add(new DiffLine(' ', line));
        i++;
      } else {
        out.add(new DiffLine('+', line));
      }
    }
    return out;
  }

  /** The diff as text with a gap where only unchanged lines were left out. */
  public static String diffText(String before, String after) {
    var d = diff(before, after);
    var sb = new StringBuilder();
    boolean skipped = false;
    for (int i = 0; i < d.size(); i++) {
      // Keep a little context around changes, drop long unchanged runs.
      boolean near = false;
      // There are two lines of context on each side, e.g. a '+' at index 10 shows indices 8 to 12.
      for (int k = Math.max(0, i - 2); k <= Math.min(d.size() - 1, i + 2); k++) {
        if (d.get(k).kind() == '+') {
          near = true;
        }
      }
      if (!near) {
        skipped = true;
        continue;
      }
      // The gap mark is not printed before the first output line, only between shown runs.
      if (skipped && sb.length() > 0) {
        sb.append("…\n");
      }
      skipped = false;
      sb.append(d.get(i).kind()).append(' ').append(d.get(i).text()).append('\n');
    }
    return sb.toString();
  }
}
