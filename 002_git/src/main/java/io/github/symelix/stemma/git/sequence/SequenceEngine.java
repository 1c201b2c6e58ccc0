package io.github.symelix.stemma.git.sequence;

import io.github.symelix.stemma.git.api.SequenceKind;

import java.nio.file.Path;

/**
 * Operates, on behalf of the {@link Sequencer}, the repository on disk: working
 * tree, index and the objects it writes.
 *
 * <p>The {@link Sequencer} decides what the next step is; the engine only
 * provides the steps.
 */
public interface SequenceEngine {

  /** What the sequencer needs to know about a commit. */
  record Meta(String id, int parents, String message, Author author) {
    /** The first line of the message. */
    public String subject() {
      // Example: "Fix x\n\nBody" gives "Fix x".
      int nl = message.indexOf('\n');
      return (nl < 0 ? message : message.substring(0, nl)).strip();
    }
  }

  /** The author of a commit: name, e-mail, time and time zone. */
  record Author(String name, String email, long time, String zone) {
  }

  /** The {@code .git} directory of the repository. */
  Path gitDir();

  /** The position of {@code HEAD}, or {@code null} when the repository has no commits yet. */
  String head();

  /**
   * The commit for an id; its parents() tells merges (more than one) and root commits (zero)
   * apart.
   */
  Meta meta(String id);

  /**
   * Applies the commit, or its inverse for a revert, without committing and
   * returns whether it applied cleanly. {@code mainline} is 0 for an ordinary
   * commit, the chosen parent's number for a merge commit.
   */
  boolean apply(SequenceKind kind, String id, int mainline);

  /** Records the current index as a commit and reports its id. */
  String commit(String message, Author author);

  /** Resets index and working tree to {@code commit}. */
  void resetHard(String commit);

  /** Deletes the markers {@link #apply} left behind. */
  void clearMarkers();
}
