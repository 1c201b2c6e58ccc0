package io.github.symelix.stemma.gitflow;

import java.util.List;

/** The outcome of finishing a branch. */
public record FinishResult(FinishResult.Outcome outcome, List<String> steps, List<String> conflicts, String branch) {

  /**
   * Frozen copies, so later additions to the caller's step list do not change a result already
   * returned.
   */
  public FinishResult {
    steps = List.copyOf(steps);
    conflicts = List.copyOf(conflicts);
  }

  public boolean finished() {
    return outcome == Outcome.FINISHED;
  }

  public enum Outcome {
    /** Everything is done. */
    FINISHED,
    /**
     * The merge stopped on a conflict. Resolve the files, <code>git add</code> them and
     * <code>git commit</code>, then finish again.
     */
    CONFLICTS,
    /** A squash merge hit a conflict and was rolled back: resolve and retry. */
    CONFLICTS_ROLLED_BACK
  }
}
