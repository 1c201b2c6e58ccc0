/*
 * Shows a repository folder, or a file selected inside it, in the platform's file manager and
 * reports the outcome as a Result carrying a message for the user. show builds a list of words and
 * hands it to a Runner. The words come either from the operating system's own launcher or from a
 * user command with $DIR and $FILE replaced. The public overload supplies the current Os and
 * processRunner, while the package-level one takes both as parameters. processRunner delegates to
 * TerminalLauncher's process starter, which WebBrowser and Trash use through it as well.
 */
package io.github.symelix.stemma.app.io;

import io.github.symelix.stemma.git.cli.OperatingSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a repository folder or one of its files in the system file manager, with the operating
 * system's own way ({@code explorer /select,}, {@code open -R}, {@code xdg-open}) or a configured
 * command.
 */
public final class FileManager {

  private static final Logger LOG = LoggerFactory.getLogger(FileManager.class);

  private FileManager() {}

  /** The operating systems with a way of their own to show and open files. */
  public enum Os {
    WINDOWS("Show in Explorer"),
    MAC("Show in Finder"),
    LINUX("Show in file manager");

    private final String label;

    Os(String label) {
      this.label = label;
    }

    /** The operating system this program runs on; anything not Windows or macOS counts as Linux. */
    public static Os current() {
      // valueOf needs OperatingSystem's constant names to be exactly WINDOWS, MAC or LINUX; any
      // other name would throw IllegalArgumentException.
      return valueOf(OperatingSystem.current().name());
    }

    /** The text of the button that shows a folder in the file manager. */
    public String label() {
      return label;
    }
  }

  /** Whether an action worked, and if not, a message for the user. */
  public record Result(boolean ok, String message) {
    /**
     * One shared success value with an empty message; WebBrowser returns it too.
     */
    public static final Result OK = new Result(true, "");
  }

  /** Runs a command; {@code true} when it succeeded. */
  public interface Runner {
    boolean run(List<String> command) throws IOException;
  }

  /**
   * Runs the command as a process and waits a bounded time: {@code true} when it ends with exit
   * code 0 or is still running then.
   */
  public static Runner processRunner() {
    // A null folder starts the command in this process's current folder.
    return command -> TerminalLauncher.processStarter().start(command, null);
  }

  /**
   * Shows {@code relPath} of {@code repo} selected in its folder, or the repository folder itself
   * when {@code relPath} is null. A non-blank {@code command} replaces the system's way; it is
   * split into words without a shell, and {@code $DIR} (the folder) and {@code $FILE} (the file,
   * or the folder when no file is meant) are replaced in each word.
   */
  public static Result show(Path repo, String relPath, String command) {
    return show(Os.current(), repo, relPath, command, processRunner());
  }

  static Result show(Os os, Path repo, String relPath, String command, Runner runner) {
    LOG.trace("> show(os={}, repo={}, relPath={})", os, repo, relPath);
    // For relPath "src/A.java" under /r, file is /r/src/A.java and dir is /r/src. For a null
    // relPath both are /r, so $FILE then names the folder. dir also falls back to repo when the
    // resolved path has no parent.
    Path file = relPath == null ? repo : repo.resolve(relPath);
    Path dir = relPath == null || file.getParent() == null ? repo : file.getParent();
    // Checked before any command is built, so a file that has vanished yields a message instead of
    // a launcher error.
    if (!Files.exists(file)) {
      return new Result(false, file.getFileName() + " does not exist (any more).");
    }
    boolean own = command == null || command.isBlank();
    List<String> words = new ArrayList<>();
    if (own) {
      boolean select = relPath != null;
      words.addAll(switch (os) {
        // Explorer reads "/select," and the path as one argument, so they are joined into a single
        // word with no space between.
        case WINDOWS -> select ? List.of("explorer", "/select," + file) : List.of("explorer", dir.toString());
        case MAC -> select ? List.of("open", "-R", file.toString()) : List.of("open", dir.toString());
        // xdg-open cannot select a file, so it opens the folder the file is in.
        case LINUX -> List.of("xdg-open", dir.toString());
      });
    } else {
      for (String word : ExternalMergeTool.tokenize(command)) {
        // Replacement happens per word after splitting, so a folder containing spaces still stays
        // one argument.
        words.add(word.replace("$DIR", dir.toString()).replace("$FILE", file.toString()));
      }
    }
    try {
      // explorer ends with exit code 1 even when it showed the folder, so its code is ignored.
      if (runner.run(words) || own && os == Os.WINDOWS) {
        return Result.OK;
      }
      // Only a configured command gets the Settings hint.
      return new Result(false, "Could not show " + file.getFileName() + ": ‘" + words.get(0)
          + "’ did not succeed." + (own ? "" : " Check its command in Settings → Integration."));
    } catch (IOException e) {
      return new Result(false, "Could not show " + file.getFileName() + ": ‘" + words.get(0)
          + "’ could not be started (" + e.getMessage() + ")."
          + (own ? "" : " Check its command in Settings → Integration."));
    }
  }
}
