package io.github.symelix.stemma.app.io;

import io.github.symelix.stemma.app.config.AppDirs;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies of a file as it stands in a commit, written under {@code <config>/opened/} and made
 * read-only so that they cannot be saved over.
 */
public final class OpenedFiles {

  private static final Logger LOG = LoggerFactory.getLogger(OpenedFiles.class);

  private OpenedFiles() {}

  /** The folder for the copies, under the configuration directory. */
  public static Path root() {
    return AppDirs.configDir().resolve("opened");
  }

  /**
   * Stores the content of {@code path} in the commit {@code commitId} and returns where it
   * lies; writing the same version twice overwrites the existing copy.
   */
  public static Path write(Path root, String commitId, String path, byte[] content)
      throws IOException {
    LOG.trace("> write(commitId={}, path={})", commitId, path);
    // The folder is the first 12 characters of the commit id, or the whole id if it is shorter.
    Path dir = root.resolve(commitId.substring(0, Math.min(12, commitId.length())));
    Path target = dir.resolve(path).normalize();
    // Normalizing first lets ".." segments be caught. An absolute path replaces dir on resolve and
    // is rejected too.
    if (!target.startsWith(dir)) {
      throw new IOException("The path " + path + " leaves the folder for opened files");
    }
    java.nio.file.Files.createDirectories(target.getParent());
    // An earlier copy is read-only; without this step, writing over it would fail.
    if (java.nio.file.Files.exists(target)) {
      target.toFile().setWritable(true);
    }
    java.nio.file.Files.write(target, content);
    target.toFile().setWritable(false); // what is seen must not be saved over
    LOG.trace("< write done");
    return target;
  }

  /** Removes every copy. */
  public static void deleteAll(Path root) {
    LOG.trace("> deleteAll(root={})", root);
    if (!java.nio.file.Files.isDirectory(root)) {
      return;
    }
    try (var files = java.nio.file.Files.walk(root)) {
      // Reverse order puts a folder's contents before the folder, so each folder is empty when its
      // turn comes.
      files
          .sorted(java.util.Comparator.reverseOrder())
          .forEach(
              p -> {
                p.toFile().setWritable(true); // the copies were made read-only
                try {
                  java.nio.file.Files.deleteIfExists(p);
                } catch (IOException ignored) {
                  LOG.debug("Cannot delete an opened copy {}: {}", p, ignored.getMessage());
                }
              });
    } catch (IOException ignored) {
      // The folder cannot be walked: leave it.
    }
    LOG.trace("< deleteAll done");
  }
}
