package io.github.symelix.stemma.git.sequence;

import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitRepository;
import io.github.symelix.stemma.git.api.SequenceKind;
import io.github.symelix.stemma.git.api.SequenceResult;
import io.github.symelix.stemma.git.api.StatusEntry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one cherry-pick or revert one commit at a time, and persists the state
 * so the sequence can be {@link #next() continued}, {@link #skip() skipped} or
 * {@link #abort() aborted} across repeated calls.
 */
public final class Sequencer {

  private static final Logger LOG = LoggerFactory.getLogger(Sequencer.class);

  /** The folder inside {@code .git} that holds the persisted state. */
  static final String DIR = "stemma-sequence";
  private static final String FILE = "state.properties";

  private final GitRepository repo;
  private final SequenceEngine engine;
  /** Everything that has to be remembered between two calls. */
  private static final class State {
    SequenceKind kind;
    String origHead = "";
    /**
     * Persisted as one comma-joined string, so ids must not contain commas.
     */
    List<String> todo = new ArrayList<>();
    String current = "";
    boolean recordOrigin;
    int mainline;
    /**
     * done counts commits made; skipped counts steps with nothing staged and those the user
     * skipped.
     */
    int done;
    int skipped;
    /** The pending message and author of {@link #current}. */
    String message = "";
    SequenceEngine.Author author;
  }

  public Sequencer(GitRepository repo, SequenceEngine engine) {
    this.repo = repo;
    this.engine = engine;
  }

  private Path file() {
    return engine.gitDir().resolve(DIR).resolve(FILE);
  }

  /** The sequence in progress, or {@link SequenceKind#NONE} when there is none. */
  public SequenceKind inProgress() {
    Path file = file();
    if (!Files.isRegularFile(file)) {
      return SequenceKind.NONE;
    }
    try {
      return SequenceKind.valueOf(load(file).getProperty("kind", "NONE"));
    } catch (IllegalArgumentException | IOException e) {
      // an unreadable state counts as none
      return SequenceKind.NONE;
    }
  }

  private static Properties load(Path file) throws IOException {
    Properties p = new Properties();
    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      p.load(in);
    }
    return p;
  }

  private State read() {
    try {
      Properties p = load(file());
      State s = new State();
      s.kind = SequenceKind.valueOf(p.getProperty("kind"));
      s.origHead = p.getProperty("origHead", "");
      String todo = p.getProperty("todo", "");
      // An empty string needs its own case, because splitting it yields one empty id.
      s.todo = todo.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(todo.split(",")));
      s.current = p.getProperty("current", "");
      s.recordOrigin = Boolean.parseBoolean(p.getProperty("recordOrigin"));
      s.mainline = Integer.parseInt(p.getProperty("mainline", "0"));
      s.done = Integer.parseInt(p.getProperty("done", "0"));
      s.skipped = Integer.parseInt(p.getProperty("skipped", "0"));
      s.message = p.getProperty("message", "");
      // The author is only stored for cherry-picks; a revert leaves it null.
      if (p.getProperty("authorName") != null) {
        s.author = new SequenceEngine.Author(p.getProperty("authorName"),
            p.getProperty("authorEmail", ""), Long.parseLong(p.getProperty("authorTime", "0")),
            p.getProperty("authorZone", "+0000"));
      }
      return s;
    } catch (IOException | RuntimeException e) {
      // an unreadable state must not be silently taken for not-in-progress
      throw new GitException("The state of the cherry-pick or revert cannot be read: "
          + e.getMessage() + ". Delete the folder .git/" + Sequencer.DIR
          + " to get rid of it.", e);
    }
  }

  private void write(State s) {
    Properties p = new Properties();
    p.setProperty("kind", s.kind.name());
    p.setProperty("origHead", s.origHead);
    p.setProperty("todo", String.join(",", s.todo)); // ids only
    p.setProperty("current", s.current);
    p.setProperty("recordOrigin", Boolean.toString(s.recordOrigin));
    p.setProperty("mainline", Integer.toString(s.mainline));
    p.setProperty("done", Integer.toString(s.done));
    p.setProperty("skipped", Integer.toString(s.skipped));
    p.setProperty("message", s.message);
    if (s.author != null) {
      p.setProperty("authorName", s.author.name());
      p.setProperty("authorEmail", s.author.email());
      p.setProperty("authorTime", Long.toString(s.author.time()));
      p.setProperty("authorZone", s.author.zone());
    }
    try {
      Files.createDirectories(file().getParent());
      try (Writer out = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
        p.store(out, "Stemma: cherry-pick or revert in progress");
      }
    } catch (IOException e) {
      throw new GitException("Cannot write the state of the "
          + (s.kind == SequenceKind.REVERT ? "revert" : "cherry-pick") + ": " + e.getMessage(), e);
    }
  }

  /** Removes the state entirely once the sequence is done or aborted. */
  private void clear() {
    try {
      Files.deleteIfExists(file());
      // Deleting a folder that still holds files throws and is ignored here.
      Files.deleteIfExists(file().getParent());
    } catch (IOException e) {
      // not at all critical, ignored
    }
    // Markers are cleared even when deleting the state failed.
    engine.clearMarkers();
  }

  /**
   * Starts a sequence.
   *
   * @param recordOrigin whether to add "(cherry picked from commit ...)" to the message
   * @param noCommit whether to apply the changes only, without committing
   * @param mainline for merge commits, which parent's side to keep, or 0 for other commits
   */
  public SequenceResult start(SequenceKind kind, List<String> commits, boolean recordOrigin, boolean noCommit, int mainline) {
    LOG.trace("> start(kind={}, noCommit={}, mainline={})", kind, noCommit, mainline);
    String what = kind == SequenceKind.REVERT ? "revert" : "cherry-pick";
    // All checks run before anything is written or applied.
    if (inProgress() != SequenceKind.NONE) {
      throw new GitException("A cherry-pick or revert is in progress: continue it or abort it first");
    }
    if (repo.mergeInProgress() || repo.rebaseInProgress()) {
      throw new GitException("A merge or rebase is in progress: finish it first");
    }
    if (commits.isEmpty()) {
      throw new GitException("Choose at least one commit to " + what);
    }
    if (noCommit && commits.size() != 1) {
      throw new GitException("Without a commit only one commit can be applied");
    }
    // Without a single commit on the branch, applying one has no base.
    String head = engine.head();
    if (head == null) {
      throw new GitException("Cannot " + what + " in a repository without commits");
    }
    // untracked files do not block the start
    if (repo.status().stream().anyMatch(e -> e.kind() != StatusEntry.Kind.UNTRACKED)) {
      throw new GitException("Commit or stash your changes before the " + what
          + ": the working tree has uncommitted changes to tracked files");
    }

    // Check all commits before anything is changed.
    List<String> ids = new ArrayList<>();
    for (String c : commits) {
      SequenceEngine.Meta meta = engine.meta(c);
      if (meta.parents() > 1 && mainline < 1) {
        // Assumes ids of at least seven characters.
        throw new GitException(meta.id().substring(0, 7)
            + " is a merge commit: choose which parent's side to keep");
      }
      if (meta.parents() > 1 && mainline > meta.parents()) {
        throw new GitException(meta.id().substring(0, 7) + " has only " + meta.parents() + " parents");
      }
      if (kind == SequenceKind.REVERT && meta.parents() == 0) {
        throw new GitException("The first commit of a repository cannot be reverted");
      }
      // The id reported by meta is stored, not the given string.
      ids.add(meta.id());
    }

    State s = new State();
    s.kind = kind;
    s.origHead = head;
    s.todo = new ArrayList<>(ids);
    s.recordOrigin = recordOrigin;
    s.mainline = mainline;

    // No state is written in this mode, so inProgress stays NONE throughout.
    if (noCommit) {
      return applyWithoutCommit(s);
    }
    // The state exists before the first apply, so a conflict or crash can be continued or aborted.
    write(s);
    return run(s);
  }

  /**
   * "Apply without commit": the changes are left in the working tree; on
   * conflicts or errors everything is reset to the original {@code HEAD}.
   */
  private SequenceResult applyWithoutCommit(State s) {
    String id = s.todo.get(0);
    SequenceEngine.Meta meta = engine.meta(id);
    boolean clean;
    try {
      // mainline is only passed for merge commits; ordinary commits always get 0.
      clean = engine.apply(s.kind, id, meta.parents() > 1 ? s.mainline : 0);
    } catch (GitException e) {
      engine.resetHard(s.origHead); // The partial step must not be left hanging around
      engine.clearMarkers();
      throw e;
    }
    engine.clearMarkers();
    if (!clean) {
      // back to the beginning, nothing dangling
      engine.resetHard(s.origHead);
      throw new GitException("There are conflicts: nothing was changed. Apply the commit with a commit instead, to resolve the conflicts step by step.");
    }
    return new SequenceResult(SequenceResult.Status.DONE, List.of(), 0, 0, 0);
  }

  /** Applies the commits in turn until they are done or a conflict stops it. */
  private SequenceResult run(State s) {
    LOG.trace("> run(…)");
    while (!s.todo.isEmpty()) {
      String id = s.todo.remove(0);
      SequenceEngine.Meta meta = engine.meta(id);
      s.current = id;
      s.message = message(s, meta);
      // A revert is committed with a null author.
      s.author = s.kind == SequenceKind.CHERRY_PICK ? meta.author() : null;
      boolean clean;
      try {
        clean = engine.apply(s.kind, id, meta.parents() > 1 ? s.mainline : 0);
      } catch (GitException e) {
        // applying failed: do not leave a step hanging around
        undoAll(s);
        throw e;
      }
      if (!clean) {
        // Persisting here lets next, skip or abort pick up at this commit.
        write(s);
        SequenceResult conflictResult = new SequenceResult(SequenceResult.Status.CONFLICTS, conflicts(), s.done, s.skipped, s.todo.size());
        LOG.trace("< run done");
        return conflictResult;
      }
      finishStep(s);
      // Written after every step, so state on disk always matches the commits made so far.
      write(s);
    }
    clear();
    SequenceResult doneResult = new SequenceResult(SequenceResult.Status.DONE, List.of(), s.done, s.skipped, 0);
    LOG.trace("< run done");
    return doneResult;
  }

  /** Resets to the original {@code HEAD} and removes the state when a step fails. */
  private void undoAll(State s) {
    engine.resetHard(s.origHead);
    clear();
  }

  /** Builds the commit message, following Git's conventions. */
  private static String message(State s, SequenceEngine.Meta meta) {
    if (s.kind == SequenceKind.REVERT) {
      // Example: subject "Fix x" gives "Revert \"Fix x\"", a blank line, then "This reverts commit
      // <id>.".
      return "Revert \"" + meta.subject() + "\"\n\n" + "This reverts commit " + meta.id() + ".\n";
    }
    String text = meta.message().stripTrailing();
    // Trailing whitespace is stripped so the message ends in exactly one newline.
    return s.recordOrigin ? text + "\n\n" + "(cherry picked from commit " + meta.id() + ")\n" : text + "\n";
  }

  /** The conflicting paths, sorted. */
  private List<String> conflicts() {
    return repo.status().stream()
        .filter(e -> e.kind() == StatusEntry.Kind.CONFLICTED)
        .map(StatusEntry::path).distinct().sorted().toList();
  }

  /**
   * Commits the current step if it staged anything, otherwise counts it as
   * skipped.
   */
  private void finishStep(State s) {
    // Nothing staged, for example when the change is already present, counts as skipped rather
    // than an empty commit.
    if (repo.status().stream().anyMatch(StatusEntry::staged)) {
      engine.commit(s.message, s.author);
      s.done++;
    } else {
      s.skipped++;
    }
    engine.clearMarkers();
    s.current = "";
    s.message = "";
    s.author = null;
  }

  private State requireInProgress() {
    if (inProgress() == SequenceKind.NONE) {
      throw new GitException("No cherry-pick or revert in progress");
    }
    return read();
  }

  /** Commits the conflict resolution and continues with the next commit. */
  public SequenceResult next() {
    LOG.trace("> next()");
    State s = requireInProgress();
    if (!conflicts().isEmpty()) {
      throw new GitException("Resolve the conflicts and stage the files first");
    }
    // Commits with the message and author persisted for the conflicted commit.
    finishStep(s);
    write(s);
    SequenceResult nextResult = run(s);
    LOG.trace("< next done");
    return nextResult;
  }

  /** Discards the current commit and continues with the next one. */
  public SequenceResult skip() {
    LOG.trace("> skip()");
    State s = requireInProgress();
    // Resets to the current HEAD, not origHead, so commits made earlier in the sequence stay.
    engine.resetHard(engine.head()); // also undoes the conflicts in the index
    engine.clearMarkers();
    s.skipped++;
    s.current = "";
    s.message = "";
    s.author = null;
    write(s);
    SequenceResult skipResult = run(s);
    LOG.trace("< skip done");
    return skipResult;
  }

  /** Resets everything to the original {@code HEAD} and forgets the state of the cherry-pick or revert. */
  public void abort() {
    LOG.trace("> abort()");
    State s = requireInProgress();
    // Going back to origHead also drops every commit this sequence made.
    engine.resetHard(s.origHead);
    clear();
    LOG.trace("< abort done");
  }
}
