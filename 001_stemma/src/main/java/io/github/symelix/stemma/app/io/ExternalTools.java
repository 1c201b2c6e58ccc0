package io.github.symelix.stemma.app.io;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The tools of the Tools setting, each offered as "Open in &lt;name&gt;" for a file. One tool a
 * line: {@code Name = command}, or {@code Name [java, xml] = command} for files with those
 * extensions only; a line that starts with {@code #} is switched off. In the command {@code $FILE}
 * is the file with its full path, {@code $REL} its path in the repository, {@code $DIR} the
 * repository's folder and {@code $LINE} a line number.
 */
public final class ExternalTools {

  /** Known tools, all switched off, for the "Add known tools" button. */
  public static final String PRESETS = """
      # Remove the # in front of a tool that is installed to offer it.
      # VS Code = code --goto $FILE:$LINE
      # IntelliJ IDEA = idea --line $LINE $FILE
      # Sublime Text = subl $FILE:$LINE
      # Zed = zed $FILE:$LINE
      # Notepad++ = notepad++ -n$LINE $FILE
      # Emacs = emacs +$LINE $FILE
      # GIMP [png, jpg, jpeg, gif, webp] = gimp $FILE
      # Typora [md, markdown] = typora $FILE
      """;

  private ExternalTools() {}

  /**
   * A tool of the setting.
   *
   * @param name the name shown in "Open in &lt;name&gt;"
   * @param extensions the extensions it is offered for, lower case; empty for every file
   * @param command the command line with its placeholders
   */
  public record Tool(String name, List<String> extensions, String command) {

    /**
     * The command that opens {@code relPath} of {@code repo} at {@code line} (1 when no line is
     * meant): split into words without a shell, the placeholders replaced in each word.
     */
    public List<String> command(Path repo, String relPath, int line) {
      List<String> words = new ArrayList<>();
      for (String word : ExternalMergeTool.tokenize(command)) {
        words.add(word.replace("$FILE", repo.resolve(relPath).toString())
            .replace("$REL", relPath)
            .replace("$DIR", repo.toString())
            .replace("$LINE", Integer.toString(line)));
      }
      return words;
    }
  }

  /** The tools of the setting text {@code tools} that are offered for the file {@code relPath}. */
  public static List<Tool> forFile(String tools, String relPath) {
    String name = relPath.substring(relPath.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    List<Tool> offered = new ArrayList<>();
    for (String line : tools == null ? new String[0] : tools.split("\n")) {
      String text = line.strip();
      int eq = text.indexOf('=');
      if (text.startsWith("#") || eq < 0) {
        continue;
      }
      String head = text.substring(0, eq).strip();
      String command = text.substring(eq + 1).strip();
      List<String> extensions = new ArrayList<>();
      int open = head.indexOf('[');
      if (open >= 0 && head.endsWith("]")) {
        for (String e : head.substring(open + 1, head.length() - 1).split(",")) {
          String x = e.strip().toLowerCase(Locale.ROOT);
          // ".java" and "java" mean the same.
          x = x.startsWith(".") ? x.substring(1) : x;
          if (!x.isEmpty()) {
            extensions.add(x);
          }
        }
        head = head.substring(0, open).strip();
      }
      if (!head.isEmpty() && !command.isEmpty() && (extensions.isEmpty() || extensions.contains(ext))) {
        offered.add(new Tool(head, List.copyOf(extensions), command));
      }
    }
    return offered;
  }
}
