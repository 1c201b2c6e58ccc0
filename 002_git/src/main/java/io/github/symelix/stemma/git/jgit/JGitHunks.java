/*
 * Stages, unstages or discards chosen parts of one file's changes, at the level of whole hunks or
 * single lines. Each operation takes a diff of the path, refuses binary, unchanged or conflicted
 * paths, and reads two byte versions: index and working tree for staging, index and HEAD for
 * unstaging. It then lets Hunks compute the new content. Staging and unstaging store that content
 * as a new blob and point the index entry at it; discardLines is the only one that writes the
 * working-tree file instead. The helpers share one order: objects are inserted first, and the
 * index is locked only for the edit itself.
 */
package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.FileDiff;
import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.Hunks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.WorkingTreeIterator;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * Stages and unstages individual hunks and lines through the index: the
 * {@link Hunks} engine works on the bytes, and this turns the result into an
 * index entry.
 *
 * <p>Staging takes the version from the working tree, unstaging takes it from
 * {@code HEAD}.
 */
final class JGitHunks {

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private JGitHunks() {
  }

  /** Stages the given hunks of the file, taken from the working tree. */
  static void stage(Repository repository, String path, Set<String> keys, int contextLines) throws IOException {
    // Hunks.stage selects from these parsed hunks by the given keys, so the context here must
    // match the context of the diff the keys were taken from.
    FileDiff diff = JGitDiffs.diff(repository, new DiffTarget.Unstaged(), path, contextLines);
    List<Hunks.Hunk> hunks = requireHunks(diff, path, "unstaged");
    // Checked before any content is read, so a conflicted path fails without touching the index.
    requireNoConflict(repository, path);
    // Null here means the tree walk found no file at the path, for example after the file was
    // deleted.
    byte[] worktree = worktreeContent(repository, path);
    if (worktree == null) {
      throw new GitException(path
          + " does not exist in the working tree: stage the deletion of the whole file instead");
    }
    DirCache cache = repository.readDirCache();
    DirCacheEntry entry = cache.getEntry(path);
    // A path not yet in the index counts as zero bytes, so staging hunks of a new file builds up
    // from empty content.
    byte[] index = entry == null ? new byte[0] : read(repository, entry.getObjectId());
    byte[] result = Hunks.stage(index, worktree, hunks, keys);
    // An existing entry keeps its mode. A new entry takes the executable bit from the file on
    // disk.
    FileMode mode = entry != null ? entry.getFileMode()
        : Files.isExecutable(repository.getWorkTree().toPath().resolve(path))
            ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
    writeIndex(repository, path, result, mode);
  }

  /** Removes the given hunks of the file from the index again. */
  static void unstage(Repository repository, String path, Set<String> keys, int contextLines) throws IOException {
    // Unlike stage, this uses the staged diff, whose hunks separate HEAD from the index.
    FileDiff diff = JGitDiffs.diff(repository, new DiffTarget.Staged(), path, contextLines);
    List<Hunks.Hunk> hunks = requireHunks(diff, path, "staged");
    requireNoConflict(repository, path);
    DirCache cache = repository.readDirCache();
    DirCacheEntry entry = cache.getEntry(path);
    if (entry == null) {
      throw new GitException(path + " is not in the index");
    }
    byte[] index = read(repository, entry.getObjectId());
    byte[] head = headContent(repository, path);
    // A path missing from HEAD is treated as empty, so unstaging every hunk of a newly added file
    // yields zero bytes.
    byte[] result = Hunks.unstage(index, head == null ? new byte[0] : head, hunks, keys);
    // For example, a file added only in the index gives head null and result length 0 once all its
    // hunks are unstaged, so the entry is dropped rather than kept as an empty file. A file that
    // is empty in HEAD keeps an empty entry instead.
    if (head == null && result.length == 0) {
      // the file is not in HEAD and nothing of it stays staged
      remove(repository, path);
    } else {
      writeIndex(repository, path, result, entry.getFileMode());
    }
  }

  /** Stages the selected changed lines of the file, taken from the working tree. */
  static void stageLines(Repository repository, String path, Set<String> keys) throws IOException {
    // Line selection uses the diff at its default context, and the raw hunk text is passed on
    // unparsed.
    FileDiff diff = textDiff(repository, new DiffTarget.Unstaged(), path, "unstaged");
    requireNoConflict(repository, path);
    byte[] worktree = worktreeContent(repository, path);
    if (worktree == null) {
      throw new GitException(path
          + " does not exist in the working tree: stage the deletion of the whole file instead");
    }
    DirCacheEntry entry = repository.readDirCache().getEntry(path);
    byte[] index = entry == null ? new byte[0] : read(repository, entry.getObjectId());
    byte[] result = Hunks.stageLines(index, worktree, diff.hunks(), keys);
    FileMode mode = entry != null ? entry.getFileMode()
        : Files.isExecutable(repository.getWorkTree().toPath().resolve(path))
            ? FileMode.EXECUTABLE_FILE : FileMode.REGULAR_FILE;
    writeIndex(repository, path, result, mode);
  }

  /** Removes the selected changed lines of the file from the index again. */
  static void unstageLines(Repository repository, String path, Set<String> keys) throws IOException {
    FileDiff diff = textDiff(repository, new DiffTarget.Staged(), path, "staged");
    requireNoConflict(repository, path);
    DirCacheEntry entry = repository.readDirCache().getEntry(path);
    if (entry == null) {
      throw new GitException(path + " is not in the index");
    }
    byte[] index = read(repository, entry.getObjectId());
    byte[] head = headContent(repository, path);
    // Reverting selected lines of the index toward HEAD removes exactly those lines from what is
    // staged.
    byte[] result = Hunks.revertLines(index, head == null ? new byte[0] : head, diff.hunks(), keys);
    if (head == null && result.length == 0) {
      // the file is not in HEAD and nothing of it stays staged
      remove(repository, path);
    } else {
      writeIndex(repository, path, result, entry.getFileMode());
    }
  }

  /**
   * Throws away the selected changed lines by editing the working tree only.
   * Files that Git changes when storing them (line endings or a filter) are
   * refused, since they cannot be compared byte for byte.
   */
  static void discardLines(Repository repository, String path, Set<String> keys) throws IOException {
    FileDiff diff = textDiff(repository, new DiffTarget.Unstaged(), path, "unstaged");
    requireNoConflict(repository, path);
    DirCacheEntry entry = repository.readDirCache().getEntry(path);
    if (entry == null) {
      throw new GitException(path + " is not in the index: discard the whole file instead");
    }
    Path file = repository.getWorkTree().toPath().resolve(path);
    if (!Files.isRegularFile(file)) {
      throw new GitException(path + " does not exist in the working tree");
    }
    // worktreeContent returns the bytes as Git would store them. If they differ from the raw file,
    // positions in the diff would not line up with the bytes edited here.
    byte[] raw = Files.readAllBytes(file);
    if (!Arrays.equals(raw, worktreeContent(repository, path))) {
      throw new GitException(path
          + " is changed by Git when it is stored (line endings or a filter):"
          + " discard the whole file instead");
    }
    // Lines are reverted toward the index version, and only the working-tree file is rewritten.
    Files.write(file, Hunks.revertLines(raw, read(repository, entry.getObjectId()), diff.hunks(), keys));
  }

  private static FileDiff textDiff(Repository repository, DiffTarget target, String path, String what) throws IOException {
    FileDiff diff = JGitDiffs.diff(repository, target, path);
    // Only the checks are needed here, and the parsed list is dropped because callers pass the raw
    // hunks on.
    requireHunks(diff, path, what);
    return diff;
  }

  private static void requireNoConflict(Repository repository, String path) throws IOException {
    DirCacheEntry entry = repository.readDirCache().getEntry(path);
    // An entry at a stage other than 0 means the path is in an unresolved merge conflict.
    if (entry != null && entry.getStage() != DirCacheEntry.STAGE_0) {
      throw new GitException(path + " has conflicts: resolve it first");
    }
  }

  private static List<Hunks.Hunk> requireHunks(FileDiff diff, String path, String what) {
    // Binary content is rejected before parsing, since hunks of a binary diff have no lines to
    // pick.
    if (diff.binary()) {
      throw new GitException(path + " is a binary file: stage the whole file instead");
    }
    List<Hunks.Hunk> hunks = Hunks.parse(diff.hunks());
    if (hunks.isEmpty()) {
      throw new GitException("There are no " + what + " changes in " + path);
    }
    return hunks;
  }

  /**
   * Returns null when no file matches the path exactly.
   */
  private static byte[] worktreeContent(Repository repository, String path) throws IOException {
    try (TreeWalk walk = new TreeWalk(repository)) {
      walk.addTree(new FileTreeIterator(repository));
      walk.setFilter(PathFilter.create(path));
      walk.setRecursive(true);
      while (walk.next()) {
        // PathFilter also matches paths below the given one, so a directory path like "src" yields
        // entries such as "src/A.java". The exact comparison makes that case return null.
        if (walk.getPathString().equals(path)) {
          WorkingTreeIterator tree = walk.getTree(0, WorkingTreeIterator.class);
          try (InputStream in = tree.openEntryStream()) {
            // The working-tree iterator's entry stream applies Git's filters and line-ending
            // conversion, which is what discardLines compares against.
            return in.readAllBytes();
          }
        }
      }
      return null;
    }
  }

  private static byte[] headContent(Repository repository, String path) throws IOException {
    ObjectId head = repository.resolve("HEAD");
    // An unborn branch has no HEAD commit, and callers then treat the content as empty.
    if (head == null) {
      return null;
    }
    try (RevWalk walk = new RevWalk(repository);
        TreeWalk tree = TreeWalk.forPath(repository, path, walk.parseCommit(head).getTree())) {
      // forPath returns null when the path is absent from the HEAD tree.
      return tree == null ? null : read(repository, tree.getObjectId(0));
    }
  }

  private static byte[] read(Repository repository, ObjectId id) throws IOException {
    return repository.open(id, Constants.OBJ_BLOB).getBytes();
  }

  private static void writeIndex(Repository repository, String path, byte[] content, FileMode mode)
      throws IOException {
    ObjectId blob;
    // The blob is inserted and flushed before the index is locked, so the new entry always points
    // at an object already written.
    try (ObjectInserter inserter = repository.newObjectInserter()) {
      blob = inserter.insert(Constants.OBJ_BLOB, content);
      inserter.flush();
    }
    DirCache cache = repository.lockDirCache();
    try {
      DirCacheEditor editor = cache.editor();
      editor.add(new DirCacheEditor.PathEdit(path) {
        @Override public void apply(DirCacheEntry entry) {
          entry.setFileMode(mode);
          entry.setObjectId(blob);
          entry.setLength(content.length);
        }
      });
      // A failed commit becomes an IOException, and the finally block releases the lock in both
      // cases.
      if (!editor.commit()) {
        throw new IOException("the index could not be written");
      }
    } finally {
      cache.unlock();
    }
  }

  private static void remove(Repository repository, String path) throws IOException {
    // Same locking pattern as writeIndex, but the edit deletes the path's entry.
    DirCache cache = repository.lockDirCache();
    try {
      DirCacheEditor editor = cache.editor();
      editor.add(new DirCacheEditor.DeletePath(path));
      if (!editor.commit()) {
        throw new IOException("the index could not be written");
      }
    } finally {
      cache.unlock();
    }
  }
}
