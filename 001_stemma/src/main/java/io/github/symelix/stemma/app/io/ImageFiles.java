package io.github.symelix.stemma.app.io;

/** Which files are images, and how their content and size are held. */
public final class ImageFiles {

  /** Larger files are not kept in memory. */
  public static final long MAX_BYTES = 20 * 1024 * 1024;

  private ImageFiles() {}

  private static final java.util.Set<String> EXTENSIONS =
      java.util.Set.of("png", "jpg", "jpeg", "jpe", "gif", "bmp");

  /** Whether the path looks like a picture by its name (case-insensitive). */
  public static boolean isImageFile(String path) {
    if (path == null) {
      return false;
    }
    int dot = path.lastIndexOf('.');
    // Only '/' counts as a separator, so "a.b/c" has no extension.
    if (dot < 0 || path.indexOf('/', dot) >= 0) {
      return false; // no extension, or the dot belongs to an earlier folder name
    }
    return EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT));
  }

  /** One side's picture. {@code bytes} is {@code null} for a file above {@link #MAX_BYTES}. */
  public record Version(byte[] bytes, long size) {
    public static Version of(byte[] content) {
      // Above the limit only the length is kept, so the size can still be shown. Content of
      // exactly MAX_BYTES is still held. Null content throws.
      return content.length > MAX_BYTES
          ? new Version(null, content.length)
          : new Version(content, content.length);
    }
  }

  public record Versions(Version before, Version after) {}

  /** A size a person reads: B, KB, MB. */
  public static String size(long bytes) {
    if (bytes < 1024) {
      return bytes + " B";
    }
    // For example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
    double kb = bytes / 1024.0;
    if (kb < 1024) {
      return String.format(java.util.Locale.ROOT, "%.1f KB", kb);
    }
    return String.format(java.util.Locale.ROOT, "%.1f MB", kb / 1024);
  }
}
