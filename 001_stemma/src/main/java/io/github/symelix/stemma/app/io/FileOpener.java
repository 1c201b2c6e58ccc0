package io.github.symelix.stemma.app.io;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a file with the program the operating system registered for it.
 *
 * <p>The operating system's own launcher is used: {@code open}, {@code xdg-open}, and {@code
 * rundll32} with the file protocol handler. When that command fails, {@link #open} hands the file
 * to a fallback, which by default lets the desktop open it.
 */
public final class FileOpener {

  private static final Logger LOG = LoggerFactory.getLogger(FileOpener.class);

  private FileOpener() {}

  // --- Which program ---------------------------------------------------------

  /** The command that opens {@code file} with the registered program, ready to start. */
  public static List<String> command(FileManager.Os os, Path file) {
    String path = file.toString();
    // The switch has no default, so a new operating system constant fails to compile here until it
    // gets a command.
    return switch (os) {
      case WINDOWS -> List.of("rundll32", "url.dll,FileProtocolHandler", path);
      case MAC -> List.of("open", path);
      case LINUX -> List.of("xdg-open", path);
    };
  }

  /**
   * Whether a file is built to run.
   *
   * <p>A file counts if its extension is in the list, or, outside Windows, if it is a regular file
   * with the execute bit set. On Windows only the extension means anything.
   */
  public static boolean isRunnable(Path file) {
    // A root path has no file name, so it counts as having no extension.
    String name =
        file.getFileName() == null ? "" : file.getFileName().toString().toLowerCase(Locale.ROOT);
    int dot = name.lastIndexOf('.');
    // The name is checked first, without touching the disk. A dot file such as ".sh" counts; a
    // name ending in a dot does not.
    if (dot >= 0 && RUNNABLE.contains(name.substring(dot + 1))) {
      return true;
    }
    // The execute bit only counts when the os.name property does not contain "win".
    return java.nio.file.Files.isRegularFile(file)
        && java.nio.file.Files.isExecutable(file)
        && !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
  }

  /** Extensions of files that the operating system is built to execute. */
  private static final java.util.Set<String> RUNNABLE =
      java.util.Set.of(
          "exe", "com", "bat", "cmd", "msi", "msp", "scr", "pif", "ps1", "psm1", "vbs", "vbe", "wsf",
          "wsh", "js", "jse", "hta", "lnk", "reg", "cpl", "jar", "app", "command", "pkg", "dmg", "sh",
          "bash", "zsh", "csh", "run", "bin", "appimage", "desktop", "workflow", "action", "scpt",
          "terminal");

  /**
   * Opens {@code file} with the registered program.
   *
   * @param os the operating system, which decides the command
   * @param file the file to open
   * @param runner starts the command
   * @param fallback opens the file when the command fails
   * @return ok, unless the file is missing or both the command and the fallback failed
   */
  public static FileManager.Result open(
      FileManager.Os os,
      Path file,
      FileManager.Runner runner,
      WebBrowser.Browse fallback) {
    LOG.trace("> open(os={}, file={})", os, file);
    // A missing file is reported as missing rather than as a launcher failure.
    if (!Files.isRegularFile(file)) {
      return new FileManager.Result(false, file.getFileName() + " does not exist (any more).");
    }
    var command = command(os, file);
    String reason;
    try {
      if (runner.run(command)) {
        return FileManager.Result.OK;
      }
      // The reason is kept only for the message shown when the fallback fails too.
      reason = "‘" + command.get(0) + "’ did not succeed";
    } catch (IOException e) {
      reason = "‘" + command.get(0) + "’ could not be started (" + e.getMessage() + ")";
    }
    // The launcher failed: let the fallback try.
    if (fallback.browse(file.toUri())) {
      return FileManager.Result.OK;
    }
    return new FileManager.Result(
        false,
        "Could not open " + file.getFileName() + ": " + reason + ". There may be no program for this kind of file.");
  }

  /** Opens {@code file} with the program this operating system has registered for it. */
  public static FileManager.Result open(Path file) {
    return open(FileManager.Os.current(), file, FileManager.processRunner(), desktopOpen());
  }

  /**
   * Lets the desktop open a file through standard Java. Answers {@code false} when there is no
   * desktop, it cannot open files, or opening fails.
   */
  static WebBrowser.Browse desktopOpen() {
    return uri -> {
      try {
        // The headless check comes first, because the desktop cannot be obtained in a headless
        // environment.
        if (GraphicsEnvironment.isHeadless()
            || !java.awt.Desktop.isDesktopSupported()) {
          return false;
        }
        var desktop = java.awt.Desktop.getDesktop();
        if (!desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
          return false;
        }
        desktop.open(new java.io.File(uri));
        return true;
      } catch (IOException | RuntimeException | LinkageError e) {
        LOG.debug("The desktop cannot open {}: {}", uri, e.toString());
        return false;
      }
    };
  }
}
