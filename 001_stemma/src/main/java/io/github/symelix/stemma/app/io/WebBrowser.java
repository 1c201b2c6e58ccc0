/*
 * Opens a web address in the default browser and reports a FileManager.Result. open parses and
 * checks the address, then runs the system launcher through a FileManager.Runner. Only when that
 * fails or cannot start does it ask the Browse fallback, by default the desktop of standard Java.
 * The package-level overload takes the Os, runner and fallback as parameters.
 */
package io.github.symelix.stemma.app.io;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens a web address in the default browser: the operating system's launcher first, the desktop
 * of standard Java when that fails.
 */
public final class WebBrowser {

  private static final Logger LOG = LoggerFactory.getLogger(WebBrowser.class);

  private WebBrowser() {}

  /** Hands an address to a program; {@code true} when that worked. */
  public interface Browse {
    boolean browse(URI uri);
  }

  /** Opens {@code url}, which must be an http or https address. */
  public static FileManager.Result open(String url) {
    return open(FileManager.Os.current(), url, FileManager.processRunner(), desktopBrowse());
  }

  static FileManager.Result open(FileManager.Os os, String url, FileManager.Runner runner, Browse fallback) {
    LOG.trace("> open(os={}, url={})", os, url);
    URI uri;
    try {
      // Surrounding whitespace is stripped first; a null url throws NullPointerException here,
      // which is caught and reported like a malformed address.
      uri = new URI(url.strip());
    } catch (java.net.URISyntaxException | NullPointerException e) {
      return new FileManager.Result(false, "Not a web address: " + url);
    }
    // Only web addresses: a file: or other address could start a program.
    if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
      return new FileManager.Result(false, "Only http and https addresses are opened: " + url);
    }
    // The parsed URI's text is passed on, not the raw input.
    String address = uri.toString();
    List<String> command = switch (os) {
      case WINDOWS -> List.of("rundll32", "url.dll,FileProtocolHandler", address);
      case MAC -> List.of("open", address);
      case LINUX -> List.of("xdg-open", address);
    };
    String reason;
    try {
      if (runner.run(command)) {
        return FileManager.Result.OK;
      }
      reason = "‘" + command.get(0) + "’ did not succeed";
    } catch (IOException e) {
      reason = "‘" + command.get(0) + "’ could not be started (" + e.getMessage() + ")";
    }
    // The launcher's reason is kept for the message because the fallback reports none.
    if (fallback.browse(uri)) {
      return FileManager.Result.OK;
    }
    return new FileManager.Result(false, "Could not open " + address + ": " + reason + ".");
  }

  /** Lets the desktop of standard Java browse; {@code false} when there is none or it fails. */
  private static Browse desktopBrowse() {
    return uri -> {
      try {
        if (GraphicsEnvironment.isHeadless()
            || !java.awt.Desktop.isDesktopSupported()
            || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
          return false;
        }
        // browse returns nothing, so getting past it without an exception counts as success.
        java.awt.Desktop.getDesktop().browse(uri);
        return true;
      } catch (IOException | RuntimeException | LinkageError e) {
        LOG.debug("The desktop cannot browse {}: {}", uri, e.toString());
        return false;
      }
    };
  }
}
