/*
 * Holds the settings for finishing a branch: keeping it, tag message, optional squash merge.
 */
package io.github.symelix.stemma.gitflow;

/** The options for finishing a branch. */
public record FinishOptions(
    boolean keepBranch, String tagMessage, boolean squash, String squashMessage) {

  public FinishOptions(boolean keepBranch, String tagMessage) {
    this(keepBranch, tagMessage, false, null);
  }

  public static FinishOptions defaults() {
    // A null tag message makes finish use its Release or Hotfix default.
    return new FinishOptions(false, null);
  }
}
