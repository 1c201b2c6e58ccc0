/*
 * Moves a file to the system trash. It tries the desktop of standard Java first and then, on Linux
 * only, gio trash. Success is judged by whether the path is gone afterwards, not by what either
 * way returned. Failures are only logged at debug level, so callers get just the boolean.
 */
package io.github.symelix.stemma.app.io;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Moves files to the system trash instead of deleting them. */
public final class Trash {

  private static final Logger LOG = LoggerFactory.getLogger(Trash.class);

  private Trash() {}

  /**
   * Moves {@code file} to the trash: through the desktop of standard Java where it can, else with
   * the system's tool ({@code gio trash} on Linux).
   *
   * @return true only when the file is gone afterwards
   */
  public static boolean move(Path file) {
    LOG.trace("> move(file={})", file);
    // NOFOLLOW_LINKS tests the link itself, so a symlink whose target is gone still counts as
    // present.
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
      return false;
    }
    if (!desktopMove(file)) {
      List<String> command = switch (FileManager.Os.current()) {
        // Windows and macOS move files to the trash through the desktop; there is no tool to try.
        case WINDOWS, MAC -> List.of();
        // "--" ends gio's options, so a file name starting with "-" is not read as one.
        case LINUX -> List.of("gio", "trash", "--", file.toString());
      };
      try {
        // A gio still running after the watch time counts as succeeded, but the existence check
        // below decides the result either way.
        if (!command.isEmpty() && !FileManager.processRunner().run(command)) {
          LOG.debug("‘{}’ did not move {} to the trash", command.get(0), file);
        }
      } catch (IOException e) {
        LOG.debug("No trash tool for {}: {}", file, e.toString());
      }
    }
    return !Files.exists(file, LinkOption.NOFOLLOW_LINKS);
  }

  private static boolean desktopMove(Path file) {
    try {
      if (GraphicsEnvironment.isHeadless()
          || !java.awt.Desktop.isDesktopSupported()
          || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH)) {
        return false;
      }
      return java.awt.Desktop.getDesktop().moveToTrash(file.toFile());
    } catch (RuntimeException | LinkageError e) {
      LOG.debug("The desktop cannot move {} to the trash: {}", file, e.toString());
      return false;
    }
  }
}
