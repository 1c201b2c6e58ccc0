package io.github.symelix.stemma.gitflow;

/**
 * The names involved in the Git Flow workflow: the two main branches and the prefix of each branch
 * kind. A branch name is its prefix followed by its short name, so
 * <code>start(Kind.FEATURE, "x")</code> creates <code>feature/x</code> with the default prefix.
 *
 * <p>Defaults are the classic <code>git-flow</code> ones.
 */
public record GitFlowConfig(
    String production,
    String development,
    String featurePrefix,
    String releasePrefix,
    String hotfixPrefix,
    String supportPrefix,
    String versionTagPrefix) {

  public static final String DEFAULT_DEVELOPMENT = "develop";

  public static final String DEFAULT_VERSION_TAG_PREFIX = "v";

  /** The classic names, with the given production branch. */
  public static GitFlowConfig defaults(String production) {
    // defaults("main") gives main, develop, feature/, release/, hotfix/, support/ and the tag
    // prefix "v".
    return new GitFlowConfig(production, DEFAULT_DEVELOPMENT, "feature/", "release/", "hotfix/", "support/", DEFAULT_VERSION_TAG_PREFIX);
  }

  public String prefix(Kind kind) {
    // There is no support kind, so support branches are never listed, started or finished here.
    return switch (kind) {
      case FEATURE -> featurePrefix;
      case RELEASE -> releasePrefix;
      case HOTFIX -> hotfixPrefix;
    };
  }

  /** The branch a new branch of a kind starts from. */
  public String base(Kind kind) {
    // Only a hotfix starts from production. Features and releases start from development.
    return kind == Kind.HOTFIX ? production : development;
  }
}
