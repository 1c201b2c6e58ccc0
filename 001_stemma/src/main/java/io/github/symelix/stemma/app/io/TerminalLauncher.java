/*
 * Starts a terminal window in a folder and reports the outcome as a Result. open either splits a
 * user command and replaces $DIR, or picks a Terminal from the per-system list. It picks by
 * settings key, falling back to the first one that locate finds installed. locate searches PATH
 * through ToolLookup, or on macOS a few application folders. The words then go to a Starter, by
 * default processStarter. The folder is also always passed as the working directory, which is how
 * entries without $DIR open there.
 */
package io.github.symelix.stemma.app.io;

import io.github.symelix.stemma.app.ai.ToolLookup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a terminal in a folder: a configured command, the chosen terminal, or the first terminal
 * of this operating system that is installed.
 */
public final class TerminalLauncher {

  private static final Logger LOG = LoggerFactory.getLogger(TerminalLauncher.class);

  /** How long a started program is watched for a failure; one still running by then counts as started. */
  private static final long WATCH_SECONDS = 5;

  private TerminalLauncher() {}

  /**
   * A terminal program.
   *
   * @param key the name stored in the settings
   * @param label the name shown
   * @param program what must be installed: a program on the PATH, on macOS an application bundle
   * @param command the words that start it, {@code $DIR} standing for the folder
   */
  public record Terminal(String key, String label, String program, List<String> command) {

    /** The terminals offered on {@code os}, the usual one first. */
    public static List<Terminal> of(FileManager.Os os) {
      // List order matters: with "auto", open takes the first entry that is installed.
      return switch (os) {
        case WINDOWS -> List.of(
            new Terminal("wt", "Windows Terminal", "wt", List.of("wt", "-d", "$DIR")),
            new Terminal("pwsh", "PowerShell 7", "pwsh", List.of("cmd", "/c", "start", "", "pwsh", "-NoExit")),
            new Terminal("powershell", "Windows PowerShell", "powershell",
                List.of("cmd", "/c", "start", "", "powershell", "-NoExit")),
            new Terminal("cmd", "Command Prompt", "cmd", List.of("cmd", "/c", "start", "", "cmd")));
        case MAC -> List.of(
            new Terminal("terminal", "Terminal", "Terminal.app", List.of("open", "-a", "Terminal", "$DIR")),
            new Terminal("iterm", "iTerm2", "iTerm.app", List.of("open", "-a", "iTerm", "$DIR")));
        case LINUX -> List.of(
            new Terminal("gnome-terminal", "GNOME Terminal", "gnome-terminal",
                List.of("gnome-terminal", "--working-directory=$DIR")),
            new Terminal("konsole", "Konsole", "konsole", List.of("konsole", "--workdir", "$DIR")),
            new Terminal("xfce4-terminal", "Xfce Terminal", "xfce4-terminal",
                List.of("xfce4-terminal", "--working-directory=$DIR")),
            new Terminal("kitty", "kitty", "kitty", List.of("kitty", "--directory", "$DIR")),
            new Terminal("alacritty", "Alacritty", "alacritty", List.of("alacritty", "--working-directory", "$DIR")),
            new Terminal("wezterm", "WezTerm", "wezterm", List.of("wezterm", "start", "--cwd", "$DIR")),
            new Terminal("xterm", "XTerm", "xterm", List.of("xterm")));
      };
    }
  }

  /** Whether the terminal is installed, looking along the PATH of {@code env}. */
  public static boolean installed(FileManager.Os os, Terminal terminal, Map<String, String> env) {
    return locate(os, terminal, env) != null;
  }

  /** Where the terminal is installed, or null. */
  private static Path locate(FileManager.Os os, Terminal terminal, Map<String, String> env) {
    if (os != FileManager.Os.MAC) {
      // The "Path" spelling is tried when "PATH" is absent; with neither set, an empty search path
      // is passed.
      return ToolLookup.onPath(terminal.program(), env.getOrDefault("PATH", env.getOrDefault("Path", "")),
          os == FileManager.Os.WINDOWS).orElse(null);
    }
    // macOS terminals are application bundles, found as folders named after program in these
    // places; without HOME the last one becomes the root's Applications folder again.
    for (String dir : List.of("/Applications", "/System/Applications/Utilities", "/Applications/Utilities",
        env.getOrDefault("HOME", "/") + "/Applications")) {
      Path app = Path.of(dir, terminal.program());
      if (Files.isDirectory(app)) {
        return app;
      }
    }
    return null;
  }


  /** Whether the terminal opened, and if not, a message for the user. */
  public record Result(boolean ok, String message) {}

  /** Starts a command in a folder; {@code false} when it ended unsuccessfully. */
  public interface Starter {
    boolean start(List<String> command, Path workDir) throws IOException;
  }

  /**
   * Starts the command as a process in {@code workDir} (the current folder when null) and watches
   * it for a few seconds: {@code false} when it ends with an exit code other than 0 in that time.
   */
  public static Starter processStarter() {
    return (command, workDir) -> {
      // Output and errors are merged and discarded, so the child cannot block on a full pipe.
      Process process = new ProcessBuilder(command)
          .directory(workDir == null ? null : workDir.toFile())
          .redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .start();
      // Input is closed at once, so the child does not wait on this program for input.
      process.getOutputStream().close();
      try {
        // waitFor returns false on timeout, which counts as started. Only an exit within the watch
        // time with a nonzero code reports failure: a terminal failing at once with code 1 gives
        // false, one still open after 5 seconds gives true.
        return !process.waitFor(WATCH_SECONDS, TimeUnit.SECONDS) || process.exitValue() == 0;
      } catch (InterruptedException e) {
        // The interrupt flag is restored for the caller, and the launch counts as started because
        // the process was created.
        Thread.currentThread().interrupt();
        return true;
      }
    };
  }

  /**
   * Opens a terminal in {@code dir}. A non-blank {@code command} wins (split into words without a
   * shell, {@code $DIR} replaced); else {@code choice} names the terminal, and "auto" (or a name
   * not known) takes the first one that is installed.
   */
  public static Result open(Path dir, String choice, String command) {
    return open(FileManager.Os.current(), dir, choice, command, System.getenv(), processStarter());
  }

  static Result open(FileManager.Os os, Path dir, String choice, String command, Map<String, String> env,
      Starter starter) {
    LOG.trace("> open(os={}, dir={}, choice={})", os, dir, choice);
    List<String> words = new ArrayList<>();
    boolean own = command == null || command.isBlank();
    if (own) {
      List<Terminal> all = Terminal.of(os);
      // A key from settings is used even when that terminal is not installed; locate then finds
      // nothing, the bare program word is run, and a failure to start comes back as the
      // IOException message. "auto" matches no key, so it falls to the first installed entry.
      Terminal terminal = all.stream().filter(t -> t.key().equals(choice)).findFirst()
          .orElseGet(() -> all.stream().filter(t -> installed(os, t, env)).findFirst().orElse(null));
      if (terminal == null) {
        return new Result(false, "No terminal was found. Choose one or enter a command in "
            + "Settings → Integration → Terminal.");
      }
      Path found = locate(os, terminal, env);
      for (String word : terminal.command()) {
        words.add(word.replace("$DIR", dir.toString()));
      }
      // The program is started from where it was found, so the same PATH decides as in installed().
      if (found != null && os != FileManager.Os.MAC && words.get(0).equals(terminal.program())) {
        // Only a first word equal to the program is swapped, so the cmd-based Windows entries and
        // macOS's "open" keep their first word.
        words.set(0, found.toString());
      }
    } else {
      for (String word : ExternalMergeTool.tokenize(command)) {
        // Only $DIR is replaced here; there is no $FILE for a terminal.
        words.add(word.replace("$DIR", dir.toString()));
      }
    }
    // The hint points to Settings only when the user's own command failed.
    String hint = own ? "" : " Check the command in Settings → Integration → Terminal.";
    try {
      return starter.start(words, dir) ? new Result(true, "")
          : new Result(false, "‘" + words.get(0) + "’ did not succeed." + hint);
    } catch (IOException e) {
      return new Result(false, "Could not start the terminal ‘" + words.get(0) + "’ (" + e.getMessage() + ")."
          + hint);
    }
  }
}
