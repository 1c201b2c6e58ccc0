package io.github.symelix.stemma.app.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the log directory for the log viewer.
 *
 * <p>A file can be tailed rather than read whole. The viewer shows the application log and the AI
 * request log ({@link Kind#AI}); the files are filtered by name, one pattern per kind, so an
 * application log is never offered among the AI requests nor the other way round.
 */
public final class LogFiles {

  private static final Logger LOG = LoggerFactory.getLogger(LogFiles.class);

  // Matches stemma-yyyy-MM-dd.log and the size-rolled siblings stemma-yyyy-MM-dd.log.1.
  private static final Pattern DAILY_FILE =
      Pattern.compile("stemma-\\d{4}-\\d{2}-\\d{2}\\.log(?:\\.\\d+)?");
  // The AI request log: stemma-ai-yyyy-MM-dd.log and its size-rolled siblings.
  private static final Pattern AI_FILE =
      Pattern.compile("stemma-ai-\\d{4}-\\d{2}-\\d{2}\\.log(?:\\.\\d+)?");

  /** The most bytes of a file the viewer reads. */
  public static final long MAX_BYTES = 2L * 1024 * 1024;

  /** Which log the viewer shows. */
  public enum Kind {
    APPLICATION("Application"),
    AI("AI requests");

    public final String label;

    Kind(String label) {
      this.label = label;
    }
  }

  private LogFiles() {}

  /** The application log files in the log directory, newest first. */
  public static List<Path> list(Path dir) {
    return list(dir, Kind.APPLICATION);
  }

  /** The files of one kind in the log directory, newest first. */
  public static List<Path> list(Path dir, Kind kind) {
    // A null or missing folder gives an empty list rather than an error.
    if (dir == null || !Files.isDirectory(dir)) {
      return List.of();
    }
    var pattern = kind == Kind.AI ? AI_FILE : DAILY_FILE;
    try (var files = Files.list(dir)) {
      // Within one day, the size-rolled siblings sort before the plain .log file.
      return files.filter(Files::isRegularFile)
          .filter(f -> pattern.matcher(f.getFileName().toString()).matches())
          // Names carry the ISO date, so reverse alphabetical is reverse chronological.
          .sorted(Comparator.comparing((Path f) -> f.getFileName().toString()).reversed())
          .toList();
    } catch (IOException e) {
      return List.of();
    }
  }

  /**
   * The end of a file: at most {@code maxBytes} trailing bytes, cut forward to a line boundary so
   * the first shown line is whole.
   *
   * @param totalBytes the file's full size, so the viewer can report how much it is not showing
   */
  public record Content(String text, boolean cut, long totalBytes) {}

  /**
   * The window is read into one array, so maxBytes must fit in an int.
   */
  public static Content tail(Path file, long maxBytes) throws IOException {
    LOG.trace("> tail(file={}, maxBytes={})", file, maxBytes);
    try (var in = new java.io.RandomAccessFile(file.toFile(), "r")) {
      long size = in.length();
      // For example, a 5 MB file with the 2 MB limit is read from byte 3 MB onward.
      long start = Math.max(0, size - maxBytes);
      byte[] bytes = new byte[(int) (size - start)];
      in.seek(start);
      in.readFully(bytes);
      // A window starting inside a multi-byte UTF-8 character decodes it to replacement
      // characters. They sit before the first newline and are dropped below.
      String text = new String(bytes, StandardCharsets.UTF_8);
      boolean cut = start > 0;
      if (cut) {
        // The window most likely begins mid-line; show from the next whole line.
        int nl = text.indexOf('\n');
        // With no newline in the window, no line is whole, so the text is empty.
        text = nl < 0 ? "" : text.substring(nl + 1);
      }
      var result = new Content(text, cut, size);
      LOG.trace("< tail done");
      return result;
    }
  }

  /**
   * Lines of {@code text} containing {@code query} (case-insensitive), with counts. A blank query
   * keeps everything.
   */
  public record Filtered(String text, int shown, int total) {}

  static Filtered filter(String text, String query) {
    // The -1 limit keeps trailing empty strings so the count stays exact: "a\nb\n" splits into
    // "a", "b", "" and totals 2. \R treats \r\n as one break.
    String[] lines = text.isEmpty() ? new String[0] : text.split("\\R", -1);
    // A trailing newline leaves a phantom empty line at the end; it is not a log line.
    int total =
        lines.length > 0 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
    String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
    if (q.isEmpty()) {
      // The text is returned unchanged. The filtered paths below always end each line with '\n'.
      return new Filtered(text, total, total);
    }
    StringBuilder sb = new StringBuilder();
    int shown = 0;
    for (int i = 0; i < total; i++) {
      if (lines[i].toLowerCase(Locale.ROOT).contains(q)) {
        sb.append(lines[i]).append('\n');
        shown++;
      }
    }
    return new Filtered(sb.toString(), shown, total);
  }

  /** How much of the log to show. */
  public enum Level {
    ALL("All", 0),
    INFO("Info and above", 2),
    WARN("Warnings and errors", 3);

    public final String label;
    final int rank;

    Level(String label, int rank) {
      this.label = label;
      this.rank = rank;
    }
  }

  // The level token of a log line: the third whitespace-separated field.
  private static final Pattern LEVEL =
      Pattern.compile("^\\S+\\s+\\S+\\s+(TRACE|DEBUG|INFO|WARN|ERROR)\\b");

  /**
   * The rank of the record's level; a line continuing a record (a stack frame) carries {@code
   * -1}, so it follows the record above. A stack frame can begin with any word, hence the anchored
   * match, not a contains check.
   */
  static int rank(String line) {
    Matcher m = LEVEL.matcher(line);
    if (!m.find()) {
      return -1;
    }
    // Only ERROR reaches the default, since the pattern admits just five tokens.
    return switch (m.group(1)) {
      case "TRACE" -> 0;
      case "DEBUG" -> 1;
      case "INFO" -> 2;
      case "WARN" -> 3;
      default -> 4;
    };
  }

  /**
   * Filters by level and then by text. A continuation line carries the level of the record above
   * it, so a stack trace is never cut off from its message.
   */
  public static Filtered view(String text, Level level, String query) {
    String[] lines = text.isEmpty() ? new String[0] : text.split("\\R", -1);
    int total =
        lines.length > 0 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
    String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
    if (level == Level.ALL && q.isEmpty()) {
      return new Filtered(text, total, total);
    }
    StringBuilder sb = new StringBuilder();
    int shown = 0;
    int current = 0; // the rank of the record a continuation line belongs to; TRACE before any record
    for (int i = 0; i < total; i++) {
      int r = rank(lines[i]);
      if (r >= 0) {
        current = r;
      }
      // The ranks are 0, 2 and 3. INFO hides TRACE and DEBUG records together with their
      // continuation lines. The text query is applied per line, so a matching stack frame can
      // appear without its message.
      if (current >= level.rank && (q.isEmpty() || lines[i].toLowerCase(Locale.ROOT).contains(q))) {
        sb.append(lines[i]).append('\n');
        shown++;
      }
    }
    return new Filtered(sb.toString(), shown, total);
  }

  /** The last {@code count} lines of {@code text}. */
  public static String lastLines(String text, int count) {
    String[] lines = text.isEmpty() ? new String[0] : text.split("\\R", -1);
    int total =
        lines.length > 0 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
    // A count above the line total gives all lines; zero or less gives the empty string.
    int from = Math.max(0, total - count);
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < total; i++) {
      sb.append(lines[i]).append('\n');
    }
    return sb.toString();
  }

  /** A size a person reads: bytes, KB, MB. */
  public static String size(long bytes) {
    if (bytes < 1024) {
      return bytes + " bytes";
    }
    if (bytes < 1024 * 1024) {
      // %.0f rounds half up, so 1536 bytes gives "2 KB".
      return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
    }
    return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
  }
}
