/*
 * Turns commit ids into CommitData by reading each commit's details, filtering its changed files
 * and loading a patch only for the files it keeps. A file is left out and counted in omitted when
 * its path matches the exclusion patterns, when it is binary, when the per-commit cap is already
 * reached, or when its diff turns out binary.
 */
package io.github.symelix.stemma.app.ai;

import io.github.symelix.stemma.git.api.ChangedFile;
import io.github.symelix.stemma.git.api.CommitDetails;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.FileDiff;
import io.github.symelix.stemma.git.api.GitRepository;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gathers the git-side context of a commit for a summary: the changed files with their patch text,
 * at most 30 per commit and with the exclusion rules applied.
 */
public final class CommitDataLoader {

  /**
   * Author time as year-month-day hour:minute in this machine's time zone.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
      .withZone(ZoneId.systemDefault());

  private CommitDataLoader() {
  }

  public static List<CommitData> load(GitRepository repo, List<String> commitIds, AiConfig config) {
    var result = new ArrayList<CommitData>();
    for (String id : commitIds) {
      CommitDetails details = repo.commitDetails(id);
      var files = new ArrayList<CommitData.FileData>();
      int omitted = 0;
      for (ChangedFile f : details.files()) {
        // Checked before the cap, so excluded or binary files never take up one of the capped
        // slots.
        if (PromptGuard.excluded(f.path(), config.excludePatterns()) || f.isBinary()) {
          omitted++;
          continue;
        }
        // Once the cap is reached, the remaining files are only counted and their diffs are never
        // loaded.
        if (files.size() >= CommitSummary.MAX_FILES_PER_COMMIT) {
          omitted++;
          continue;
        }
        // The diff itself can still report binary content even when the file's metadata did not.
        FileDiff diff = repo.diff(new DiffTarget.OfCommit(id), f.path());
        if (diff.binary()) {
          omitted++;
          continue;
        }
        files.add(new CommitData.FileData(f.path(), f.kind().name().toLowerCase(Locale.ROOT), diff.hunks()));
      }
      // The body follows a blank line only when it is non-empty, which keeps CommitData.subject()
      // returning just the summary line.
      String message = details.body().isEmpty() ? details.info().summary()
          : details.info().summary() + "\n\n" + details.body();
      result.add(new CommitData(id, details.info().shortId(), details.info().authorName(),
          DATE.format(details.info().authorTime()), message, files, omitted));
    }
    // One entry per id, in the order the ids were given.
    return result;
  }
}
