package io.github.symelix.stemma.gitflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/** What the Git Flow setup would write into the repository, computed without writing anything. */
public final class GitFlowPlanner {

  private GitFlowPlanner() {}

  /** The steps of the setup, the problems that block it, and notes for the user. */
  public record Plan(List<String> steps, List<String> problems, List<String> notes) {

    public boolean ok() {
      return problems.isEmpty();
    }
  }

  /** What the planner needs to know about the repository, as a value rather than the repository. */
  public record Facts(
      Set<String> local, Map<String, Set<String>> remote, boolean hasCommits, Map<String, String> current) {}

  public static Plan plan(GitFlowConfig config, Facts facts, boolean initialCommit) {
    return plan(config, facts.local(), facts.remote(), facts.hasCommits(), facts.current(), initialCommit);
  }

  /** Whether a name can be used as a branch name. */
  public static boolean validBranchName(String name) {
    // Null and blank names are rejected before the pattern is tried.
    return name != null && !name.isBlank() && !BAD_NAME.matcher(name).find();
  }

  /**
   * Rejects whitespace, ~ ^ : ? * [ and backslash, "..", "@{", "//", a leading - or /, a trailing
   * / or ., and a ".lock" ending. "feature/x" passes, while "feature/" fails on its trailing
   * slash.
   */
  private static final Pattern BAD_NAME =
      Pattern.compile("[\\s~^:?*\\[\\\\]|\\.\\.|@\\{|//|^[-/]|[/.]$|\\.lock$");

  /** Every key the setup writes, with its value. */
  public static Map<String, String> keys(GitFlowConfig c) {
    // Insertion order is kept, so the steps and counts follow the same key order every time.
    Map<String, String> m = new LinkedHashMap<>();
    m.put("gitflow.branch.master", c.production());
    m.put("gitflow.branch.develop", c.development());
    m.put("gitflow.prefix.feature", c.featurePrefix());
    m.put("gitflow.prefix.release", c.releasePrefix());
    m.put("gitflow.prefix.hotfix", c.hotfixPrefix());
    m.put("gitflow.prefix.support", c.supportPrefix());
    m.put("gitflow.prefix.versiontag", c.versionTagPrefix());
    return m;
  }

  /**
   * The plan to go from this repository to the requested configuration.
   *
   * @param local the local branches
   * @param remote the remote branches, grouped by remote name, short names
   * @param hasCommits whether the repository has any commit yet
   * @param current what the {@code gitflow.*} keys already say, absent keys left out
   * @param initialCommit whether to create the empty first commit when there is none
   */
  public static Plan plan(
      GitFlowConfig config,
      Set<String> local,
      Map<String, Set<String>> remote,
      boolean hasCommits,
      Map<String, String> current,
      boolean initialCommit) {
    List<String> steps = new ArrayList<>();
    List<String> problems = new ArrayList<>();
    List<String> notes = new ArrayList<>();
    // A null name becomes "", which validBranchName rejects, so it is reported as a problem
    // instead of throwing.
    String prod = config.production() == null ? "" : config.production().strip();
    String dev = config.development() == null ? "" : config.development().strip();

    if (!validBranchName(prod))
      problems.add("The production branch “" + prod + "” is not a valid branch name.");
    if (!validBranchName(dev))
      problems.add("The development branch “" + dev + "” is not a valid branch name.");
    // The emptiness test avoids a third complaint when both names are already reported as empty.
    if (!prod.isEmpty() && prod.equals(dev))
      problems.add("The production and the development branch must be different.");

    Map<String, String> prefixes = new LinkedHashMap<>();
    prefixes.put("feature", config.featurePrefix());
    prefixes.put("release", config.releasePrefix());
    prefixes.put("hotfix", config.hotfixPrefix());
    prefixes.put("support", config.supportPrefix());
    for (Map.Entry<String, String> e : prefixes.entrySet()) {
      String p = e.getValue() == null ? "" : e.getValue();
      // A null or empty prefix is reported as lacking its slash.
      if (p.isEmpty() || !p.endsWith("/")) {
        problems.add("The " + e.getKey() + " prefix must end with a slash, for example "
            + e.getKey() + "/.");
      } else if (!validBranchName(p.substring(0, p.length() - 1))) {
        // The prefix without its slash must itself be a valid branch name.
        problems.add("The " + e.getKey() + " prefix “" + p + "” is not valid.");
      } else if (local.contains(p.substring(0, p.length() - 1))) {
        // The branch “feature” sits in the namespace of “feature/x”: once it exists, no branch
        // with that prefix can be created.
        problems.add("A branch named “" + p.substring(0, p.length() - 1) + "” exists, so " + p
            + " cannot be used as a prefix.");
      }
    }
    // Two prefixes the same would make the branches of one kind count as the other's.
    List<String> seen = new ArrayList<>();
    for (Map.Entry<String, String> e : prefixes.entrySet()) {
      // Empty prefixes were reported above and are not compared.
      if (e.getValue() == null || e.getValue().isEmpty()) continue;
      // Each repeat adds one problem, so three equal prefixes give two.
      if (seen.contains(e.getValue()))
        problems.add("Two prefixes are the same: " + e.getValue());
      seen.add(e.getValue());
    }
    // The tag prefix may be empty. Only forbidden characters are checked, with no slash rule.
    String tag = config.versionTagPrefix() == null ? "" : config.versionTagPrefix();
    if (tag.matches(".*[\\s~^:?*\\[\\\\].*"))
      problems.add("The version tag prefix “" + tag + "” is not valid.");

    // The commit checks are only made when the production branch name is usable.
    if (problems.isEmpty() || validBranchName(prod)) {

      // Without any commit, the branches need an empty first commit to start from.
      if (!hasCommits) {
        if (initialCommit) {
          steps.add("make an empty first commit on " + prod);
        } else {
          steps.add("no commit yet: " + prod + " cannot be the start of " + dev);
          problems.add("The repository has no commit yet: allow the empty first commit, or commit something first.");
        }
      } else if (!local.contains(prod)) {
        problems.add("The production branch " + prod + " does not exist.");
      }
    }
    // A development branch that exists on a remote is tracked rather than created anew.
    if (validBranchName(dev)) {
      if (local.contains(dev)) {
        steps.add(dev + " exists and is kept as it is");
      } else {
        // The first remote in map order that has the branch is the one tracked.
        String from = remote.entrySet().stream()
            .filter(e -> e.getValue().contains(dev))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
        steps.add(from != null
            ? "create " + dev + " as a tracking branch of " + from + "/" + dev
                + " (not a new branch from " + prod + ")"
            : "create " + dev + " from " + prod);
      }
    }

    // The keys whose value differs from what is already written.
    long changed = keys(config).entrySet().stream().filter(e -> !Objects.equals(e.getValue(), current.get(e.getKey()))).count();
    steps.add(changed == 0 ? "the configuration is already written" : "write " + changed + " key" + (changed == 1 ? "" : "s") + " to .git/config");

    // A prefix that changed orphans the branches which carry the old one.
    String[][] old = {
      {"feature", current.get("gitflow.prefix.feature"), config.featurePrefix()},
      {"release", current.get("gitflow.prefix.release"), config.releasePrefix()},
      {"hotfix", current.get("gitflow.prefix.hotfix"), config.hotfixPrefix()},
      {"support", current.get("gitflow.prefix.support"), config.supportPrefix()},
    };
    for (String[] row : old) {
      // Only a prefix that was written before and now differs can orphan anything.
      if (row[1] != null && !row[1].equals(row[2])) {
        // With "feature/" changed to "feat/", a branch "feature/login" is listed here.
        List<String> orphans = local.stream().filter(b -> b.startsWith(row[1])).sorted().toList();
        if (!orphans.isEmpty())
          notes.add("Existing " + row[0] + " branches are not renamed and will no longer match: "
              + String.join(", ", orphans));
      }
    }
    return new Plan(steps, problems, notes);
  }

  /** The branch and tag names these settings produce, for the preview. */
  public static List<String> examples(GitFlowConfig c) {
    return List.of(
        c.featurePrefix() + "login",
        c.releasePrefix() + "1.4.0",
        c.hotfixPrefix() + "1.4.1",
        c.supportPrefix() + "1.x",
        "tag " + c.versionTagPrefix() + "1.4.0");
  }
}
