package io.github.symelix.stemma.gitflow;

import io.github.symelix.stemma.git.api.BranchInfo;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.MergeMode;
import io.github.symelix.stemma.git.api.MergeResult;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.TagInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Git Flow workflow, executed against the repository. Completing a branch works on the
 * <em>current</em> working tree.
 */
public final class GitFlow {

  private static final Logger LOG = LoggerFactory.getLogger(GitFlow.class);

  /** A version: a letter or digit, then letters, digits, dots, hyphens and underscores. */
  private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._-]*");

  private final GitRepository repo;

  public GitFlow(GitRepository repo) {
    this.repo = repo;
  }

  // ---- Inspection ----

  /** The configuration, read from <code>.git/config</code>, falling back to the classic defaults. */
  public GitFlowConfig config() {
    return config(null);
  }

  /**
   * The configuration, reusing an already read branch list when one is given. The
   * <code>.git/config</code> override is checked first because the defaults depend on the
   * production branch name.
   */
  private GitFlowConfig config(Set<String> branches) {
    // A gitflow.branch.master setting wins. Otherwise "master" is chosen only when master exists
    // and main does not, so an empty repository gets "main".
    String production = repo.config("gitflow.branch.master").orElseGet(() -> {
      // A caller that already listed the branches passes them in, so the list is not read a second
      // time.
      Set<String> local = branches != null ? branches : localBranches();
      return local.contains("main") || !local.contains("master") ? "main" : "master";
    });
    GitFlowConfig d = GitFlowConfig.defaults(production);
    return new GitFlowConfig(
        production,
        repo.config("gitflow.branch.develop").orElse(d.development()),
        repo.config("gitflow.prefix.feature").orElse(d.featurePrefix()),
        repo.config("gitflow.prefix.release").orElse(d.releasePrefix()),
        repo.config("gitflow.prefix.hotfix").orElse(d.hotfixPrefix()),
        repo.config("gitflow.prefix.support").orElse(d.supportPrefix()),
        repo.config("gitflow.prefix.versiontag").orElse(d.versionTagPrefix()));
  }

  /**
   * Whether the production and the development branch both exist. Deliberately not "the
   * configuration has been written": a half-initialized repository counts as uninitialized.
   */
  public boolean isInitialized() {
    // One branch listing serves both the configuration and the existence test.
    Set<String> branches = localBranches();
    GitFlowConfig c = config(branches);
    return branches.contains(c.production()) && branches.contains(c.development());
  }

  /** Everything the setup plan needs to know, read from the repository: what exists and what is written. */
  public GitFlowPlanner.Facts facts(GitFlowConfig config) {
    Set<String> local = localBranches();
    Map<String, Set<String>> remote = new LinkedHashMap<>();
    for (BranchInfo b : repo.branches()) {
      if (!b.remote()) continue;
      // For "origin/feature/x" the split is at the first slash: remote "origin", short name
      // "feature/x". A name with no slash, or one starting with it, is skipped.
      int slash = b.name().indexOf('/');
      if (slash > 0) {
        remote.computeIfAbsent(b.name().substring(0, slash), k -> new LinkedHashSet<>())
            .add(b.name().substring(slash + 1));
      }
    }
    Map<String, String> current = new LinkedHashMap<>();
    // Only the keys the setup writes are read. Absent keys stay out of the map, so the planner
    // sees them as unset.
    for (String key : GitFlowPlanner.keys(config).keySet()) {
      repo.config(key).ifPresent(v -> current.put(key, v));
    }
    // A one-entry log is enough to tell whether any commit exists.
    return new GitFlowPlanner.Facts(local, remote, !repo.log(1).isEmpty(), current);
  }

  /** The planned setup, without writing anything. */
  public GitFlowPlanner.Plan planInitialize(GitFlowConfig config, boolean initialCommit) {
    return GitFlowPlanner.plan(config, facts(config), initialCommit);
  }

  /**
   * Initialize Git Flow: create the development branch when it is missing and write the
   * configuration. The production branch must already exist.
   */
  public void initialize(GitFlowConfig config) {
    LOG.trace("> initialize(…)");
    // The development branch may be cut from production, so production has to exist before
    // anything is created or written.
    if (!branchExists(config.production())) {
      throw new GitException("The production branch " + config.production() + " does not exist yet: make the first commit there, then set up Git Flow");
    }

    if (!branchExists(config.development())) {
      // The first remote branch in listing order that ends in "/" plus the development name is
      // used.
      String remoteDevelop = repo.branches().stream()
          .filter(b -> b.remote() && b.name().endsWith("/" + config.development()))
          .map(BranchInfo::name)
          .findFirst()
          .orElse(null);
      if (remoteDevelop != null) {
        // Create the branch from the remote one and make it track it.
        repo.createBranch(config.development(), remoteDevelop, false);
        // Strip the slash and the branch name: "origin/develop" minus "/develop" leaves "origin".
        String remote = remoteDevelop.substring(0, remoteDevelop.length() - config.development().length() - 1);
        // These two keys make the new local branch track the remote one.
        repo.setConfig("branch." + config.development() + ".remote", remote);
        repo.setConfig("branch." + config.development() + ".merge", "refs/heads/" + config.development());
      } else {
        repo.createBranch(config.development(), config.production(), false);
      }
    }
    // The configuration is written only after both branches exist, so a failed check above writes
    // nothing.
    repo.setConfig("gitflow.branch.master", config.production());
    repo.setConfig("gitflow.branch.develop", config.development());
    repo.setConfig("gitflow.prefix.feature", config.featurePrefix());
    repo.setConfig("gitflow.prefix.release", config.releasePrefix());
    repo.setConfig("gitflow.prefix.hotfix", config.hotfixPrefix());
    repo.setConfig("gitflow.prefix.support", config.supportPrefix());
    repo.setConfig("gitflow.prefix.versiontag", config.versionTagPrefix());
    LOG.trace("< initialize done");
  }

  /**
   * Set up Git Flow in a repository that is still empty: make an empty first commit on the
   * production branch, initialize, and leave the user on the development branch. When the
   * production branch already exists, this is a plain {@link #initialize}.
   */
  public void initializeNew(GitFlowConfig config, String initialMessage) {
    LOG.trace("> initializeNew(initialMessage={})", initialMessage);
    if (branchExists(config.production())) {
      initialize(config);
      LOG.trace("< initializeNew done");
      return;
    }
    // Without a current branch this is "", which cannot equal a production name.
    String current = repo.currentBranch().orElse("");
    if (!current.equals(config.production())) {
      throw new GitException("The new repository is on the branch "
          + (current.isEmpty() ? "(none)" : current)
          + ", not on the production branch " + config.production());
    }
    // The empty commit lands on the unborn production branch, which makes it exist for initialize.
    repo.commitEmpty(initialMessage);
    initialize(config);
    repo.checkout(config.development());
    LOG.trace("< initializeNew done");
  }

  /** The open branches of a kind, with their prefix, sorted. */
  public List<String> openBranches(Kind kind) {
    String prefix = config().prefix(kind);
    return repo.branches().stream()
        .filter(b -> !b.remote())
        .map(BranchInfo::name)
        .filter(n -> n.startsWith(prefix) && n.length() > prefix.length())
        .sorted()
        .toList();
  }

  /** Which kind of branch this is, if it belongs to the flow. */
  public Optional<Kind> kindOf(String branch) {
    GitFlowConfig c = config();
    // Kinds are tried in declaration order, so with equal prefixes FEATURE wins over RELEASE and
    // HOTFIX.
    for (Kind kind : Kind.values()) {
      if (branch.startsWith(c.prefix(kind)) && branch.length() > c.prefix(kind).length()) {
        return Optional.of(kind);
      }
    }
    return Optional.empty();
  }

  // ---- Starting ----

  /**
   * Start a branch off its base, and check it out.
   *
   * <p>{@code throws GitException} when there is already an open release or hotfix, a branch of
   * the same name, or, for a release or hotfix, a tag of that version.
   */
  public String start(Kind kind, String name) {
    LOG.trace("> start(kind={}, name={})", kind, name);
    GitFlowConfig c = requireInitialized();
    requireName(kind, name);
    String branch = c.prefix(kind) + name;
    if (branchExists(branch)) {
      throw new GitException("The branch " + branch + " already exists");
    }
    // Several features may run in parallel, but only one release or hotfix at a time.
    if (kind != Kind.FEATURE) {
      // Only local branches count, so a release open on a remote alone does not block this.
      List<String> existing = openBranches(kind);
      if (!existing.isEmpty()) {
        throw new GitException("There already is a " + kind.label() + " branch ("
            + existing.get(0) + "): finish it before starting another one");
      }
      // The tag is the version tag prefix plus the name, for example "v1.4.0", and is the same tag
      // finish would create.
      if (tagExists(c.versionTagPrefix() + name)) {
        throw new GitException("The tag " + c.versionTagPrefix() + name + " already exists");
      }
    }
    repo.createBranch(branch, c.base(kind), true);
    String created = branch;
    LOG.trace("< start done");
    return created;
  }

  // ---- Finishing ----

  /**
   * Finish the branch of a kind: merge it, tag it where the kind calls for it, remove it.
   *
   * <p>A conflict stops the finish and is reported in the result. Running it again does not tag
   * a version whose tag already exists, and a merge already done is reported as such.
   *
   * @param name the short name of the branch
   */
  public FinishResult finish(Kind kind, String name, FinishOptions options) {
    LOG.trace("> finish(kind={}, name={})", kind, name);
    GitFlowConfig c = requireInitialized();
    String branch = c.prefix(kind) + name;
    if (!branchExists(branch)) {
      throw new GitException("The branch " + branch + " does not exist");
    }
    // A merge left open by an earlier conflict has to be committed first. Otherwise the next
    // checkout and merge would run on a half-merged tree.
    if (repo.mergeInProgress()) {
      throw new GitException("A merge is still in progress: resolve the conflicts and commit, then finish again");
    }
    // Untracked files are allowed. Any other entry blocks, because the checkouts and merges below
    // would carry it along.
    if (repo.status().stream().anyMatch(e -> e.kind() != StatusEntry.Kind.UNTRACKED)) {
      throw new GitException("There are uncommitted changes: commit or stash them before finishing " + branch);
    }

    List<String> steps = new ArrayList<>();
    // A squash merge does not make the branch an ancestor of the target, so the same flag goes to
    // the branch deletion at the end.
    boolean squash = options.squash();

    if (kind == Kind.FEATURE) {
      Optional<FinishResult> conflict =
          mergeInto(c.development(), branch, steps, squash, options.squashMessage());
      if (conflict.isPresent()) {
        LOG.trace("< finish done");
        return conflict.get();
      }
    } else {
      // Production first, then the tag and the back-merge. The squash option applies to the
      // merge into production as well.
      Optional<FinishResult> conflict =
          mergeInto(c.production(), branch, steps, squash, options.squashMessage());
      if (conflict.isPresent()) {
        LOG.trace("< finish done");
        return conflict.get();
      }
      // The merge into production left production checked out, so this tag is made there.
      String tag = c.versionTagPrefix() + name;
      // On a rerun after a conflict, the existing tag is kept as it is and never moved.
      if (tagExists(tag)) {
        steps.add("Tag " + tag + " already exists");
      } else {
        // A null or blank message becomes, for example, "Release 1.4.0" or "Hotfix 1.4.1".
        String message = options.tagMessage() == null || options.tagMessage().isBlank()
            ? (kind == Kind.RELEASE ? "Release " : "Hotfix ") + name
            : options.tagMessage();
        repo.createTag(tag, null, message);
        steps.add("Tagged " + c.production() + " as " + tag);
      }
      // The back-merge is never squashed, so the production history, including the tagged commit,
      // reaches the back-merge target.
      conflict = mergeInto(backMergeTarget(kind, c, branch), c.production(), steps, false, null);
      if (conflict.isPresent()) {
        LOG.trace("< finish done");
        // The result names the branch being finished, as the other conflicts do.
        return new FinishResult(conflict.get().outcome(), conflict.get().steps(), conflict.get().conflicts(), branch);
      }
    }

    if (!options.keepBranch()) {
      // "" when there is no current branch, which never equals a flow branch name.
      String current = repo.currentBranch().orElse("");
      if (current.equals(branch)) {
        // Never delete the branch that is checked out.
        repo.checkout(c.development());
      }
      repo.deleteBranch(branch, squash);
      steps.add("Deleted branch " + branch);
    }
    FinishResult finished = new FinishResult(FinishResult.Outcome.FINISHED, steps, List.of(), branch);
    LOG.trace("< finish done");
    return finished;
  }

  /**
   * Where a released or hotfixed version is merged back. A hotfix goes into an open release other
   * than the one being finished, if there is one, and into development otherwise.
   */
  private String backMergeTarget(Kind kind, GitFlowConfig c, String finishing) {
    if (kind == Kind.HOTFIX) {
      // The first open release in sorted order gets the hotfix.
      return openBranches(Kind.RELEASE).stream()
          .filter(b -> !b.equals(finishing))
          .findFirst()
          .orElse(c.development());
    }
    return c.development();
  }

  /**
   * Bring {@code source} into {@code target}, checking out the target first. A conflict is
   * returned as a result; an empty result means the merge went through.
   */
  private Optional<FinishResult> mergeInto(
      String target, String source, List<String> steps, boolean squash, String squashMessage) {
    LOG.trace("> mergeInto(target={}, source={}, squash={})", target, source, squash);
    // Check out only when needed. The repeated merges in finish often already sit on the target.
    if (repo.currentBranch().filter(target::equals).isEmpty()) {
      repo.checkout(target);
    }
    MergeResult result = squash
        ? repo.merge(source, MergeMode.SQUASH, squashMessage)
        : repo.merge(source, MergeMode.NO_FAST_FORWARD, "Merge branch '" + source + "' into " + target);
    switch (result.status()) {
      case ALREADY_UP_TO_DATE -> steps.add(source + " is already merged into " + target);
      case CONFLICTING -> {
        // Settled status, not an error: the command stops here and reports, it does not fail.
        FinishResult.Outcome outcome = squash
            ? FinishResult.Outcome.CONFLICTS_ROLLED_BACK
            : FinishResult.Outcome.CONFLICTS;
        // The steps done so far go into the result, so the caller sees what was merged or tagged
        // before the conflict.
        return Optional.of(new FinishResult(outcome, steps, result.conflicts(), source));
      }
      // Any other status counts as a completed merge.
      default -> steps.add((squash ? "Squash-merged " : "Merged ") + source + " into " + target);
    }
    Optional<FinishResult> noConflict = Optional.empty();
    LOG.trace("< mergeInto done");
    return noConflict;
  }

  // ---- Helpers ----

  private GitFlowConfig requireInitialized() {
    GitFlowConfig c = config();
    // The same test as isInitialized: both branches must exist locally, whatever the written
    // configuration says.
    if (branchExists(c.production()) && branchExists(c.development())) return c;
    throw new GitException("Git Flow is not set up in this repository: initialize it first (it needs the branches "
        + c.production() + " and " + c.development() + ")");
  }

  private static void requireName(Kind kind, String name) {
    if (name == null || name.isBlank()) {
      throw new GitException("Enter a " + (kind == Kind.FEATURE ? "feature name" : "version number"));
    }
    // A feature name only has to be non-blank. A version must match VERSION, so "1.4.0" passes and
    // ".1" or "1/2" do not.
    if (kind != Kind.FEATURE && !VERSION.matcher(name).matches()) {
      throw new GitException("A version may contain letters, digits, dots, hyphens and underscores: " + name);
    }
  }

  private Set<String> localBranches() {
    return repo.branches().stream()
        .filter(b -> !b.remote())
        .map(BranchInfo::name)
        .collect(Collectors.toSet());
  }

  private boolean branchExists(String name) {
    return localBranches().contains(name);
  }

  private boolean tagExists(String name) {
    return repo.tags().stream().map(TagInfo::name).anyMatch(name::equals);
  }
}
