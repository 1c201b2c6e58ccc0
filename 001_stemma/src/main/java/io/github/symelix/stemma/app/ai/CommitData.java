package io.github.symelix.stemma.app.ai;

import java.util.List;

/**
 * The part of a commit a summary needs: header, message, and the changed files with their patch
 * text.
 *
 * @param id      the commit id; the summary is filed under it
 * @param shortId abbreviated id, as shown in the prompt
 * @param author  display name of the author
 * @param date    authored date, formatted
 * @param message the full commit message: the summary line and, after a blank line, the body if there is one
 * @param files   the changed files, in order
 * @param omitted how many changed files had to be left out (cap reached, binary, excluded path)
 */
public record CommitData(String id, String shortId, String author, String date, String message,
    List<FileData> files, int omitted) {

  public CommitData {
    // Copied so that later changes to the caller's list do not show here. List.copyOf throws on a
    // null list or null elements.
    files = List.copyOf(files);
  }

  /**
   * One changed file of the commit.
   *
   * @param path   the path as relative to the repository
   * @param status added / modified / deleted ({@link io.github.symelix.stemma.git.api.ChangedFile.Kind} in lowercase)
   * @param diff   the patch text, or the new content of an added file
   */
  public record FileData(String path, String status, String diff) {
  }

  /** First line of the commit message — the subject. */
  public String subject() {
    // A message without a newline is the whole subject. The subject is stripped of surrounding
    // whitespace.
    int nl = message.indexOf('\n');
    return (nl < 0 ? message : message.substring(0, nl)).strip();
  }
}
