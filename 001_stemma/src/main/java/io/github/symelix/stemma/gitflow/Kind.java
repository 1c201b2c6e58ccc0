package io.github.symelix.stemma.gitflow;

import java.util.Locale;

/** The kind of a flow branch. */
public enum Kind {
  /** A feature: off the development branch, finished into it. */
  FEATURE,
  /** A release: off the development branch, tagged, finished into production and into development. */
  RELEASE,
  /** A hotfix: off the production branch, tagged, finished into production and into an open release or development. */
  HOTFIX;

  /**
   * The lower-case name for messages, for example "release".
   */
  public String label() {
    return name().toLowerCase(Locale.ROOT);
  }
}
