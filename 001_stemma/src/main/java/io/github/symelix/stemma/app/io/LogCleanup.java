package io.github.symelix.stemma.app.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Deletes old daily log files, those of the application and those of the AI requests. */
public final class LogCleanup {

  private static final Logger LOG = LoggerFactory.getLogger(LogCleanup.class);

  /** Days of logs kept. */
  public static final int KEEP_DAYS = 31;

  // Matches stemma-yyyy-MM-dd.log, stemma-ai-yyyy-MM-dd.log and their size-rolled siblings
  // such as stemma-yyyy-MM-dd.log.1; the date is group 1.
  private static final Pattern DAILY_FILE =
      Pattern.compile("stemma(?:-ai)?-(\\d{4}-\\d{2}-\\d{2})\\.log(?:\\.\\d+)?");

  private LogCleanup() {}

  /**
   * Deletes daily log files in {@code dir} older than today minus {@code keepDays} days.
   *
   * @return the names of the deleted files, sorted
   */
  public static List<String> deleteOlderThan(Path dir, int keepDays, LocalDate today) {
    LOG.trace("> deleteOlderThan(dir={}, keepDays={}, today={})", dir, keepDays, today);
    List<String> deleted = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      LOG.trace("< deleteOlderThan done");
      return deleted;
    }
    // isBefore is strict: with 31 days kept, a file dated exactly 31 days ago stays and one dated
    // 32 days ago is deleted.
    LocalDate oldestToKeep = today.minusDays(keepDays);
    try (var files = Files.newDirectoryStream(dir)) {
      for (Path file : files) {
        Matcher m = DAILY_FILE.matcher(file.getFileName().toString());
        // A directory whose name matches is skipped.
        if (!m.matches() || !Files.isRegularFile(file)) {
          continue;
        }
        try {
          // The pattern lets impossible dates such as month 13 through. They fail to parse, and
          // the file stays.
          if (LocalDate.parse(m.group(1)).isBefore(oldestToKeep)) {
            Files.delete(file);
            deleted.add(file.getFileName().toString());
          }
        } catch (DateTimeParseException | IOException ignored) {
          // Not a valid date, or the file cannot be deleted: leave it.
        }
      }
    } catch (IOException ignored) {
      // The folder cannot be read: nothing to clean.
    }
    // The directory stream's order is unspecified; sorting makes the result stable.
    Collections.sort(deleted);
    LOG.trace("< deleteOlderThan done");
    return deleted;
  }
}
