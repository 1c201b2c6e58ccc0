package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.api.ChangedFile;
import io.github.symelix.stemma.git.api.DiffTarget;
import io.github.symelix.stemma.git.api.FileDiff;
import io.github.symelix.stemma.git.api.UnifiedDiffs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.patch.FileHeader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

/**
 * Diffs over JGit's object database.
 */
final class JGitDiffs {

    /** The amount of context lines around the changes, the git standard. */
    private static final int CONTEXT_LINES = 3;

    private JGitDiffs() {
    }

    /**
     * The name-status of a commit: what changed against the first parent
     * (against the empty tree for roots). Binary changes carry -1/-1 like
     * {@code --numstat}.
     */
    static List<ChangedFile> changedFiles(Repository repository, RevCommit commit) throws IOException {
        try (ObjectReader reader = repository.newObjectReader();
                DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            formatter.setRepository(repository);
            formatter.setDetectRenames(false); // renames show as a delete plus an add

            List<ChangedFile> result = new ArrayList<>();
            // A merge commit lists only its changes against the first parent.
            for (DiffEntry entry : formatter.scan(parentTree(reader, commit), commitTree(reader, commit))) {
                FileHeader header = formatter.toFileHeader(entry);
                boolean binary = header.getPatchType() == FileHeader.PatchType.BINARY;
                int added = 0;
                int deleted = 0;
                if (!binary) {
                    // Edit lengths count lines: replacing 2 old lines with 3 new ones adds 3 to
                    // added and 2 to deleted.
                    for (Edit edit : header.toEditList()) {
                        deleted += edit.getLengthA();
                        added += edit.getLengthB();
                    }
                }
                // A deleted entry has no new path, so its old path is reported.
                result.add(new ChangedFile(
                        entry.getChangeType() == DiffEntry.ChangeType.DELETE
                                ? entry.getOldPath() : entry.getNewPath(),
                        kind(entry.getChangeType()),
                        binary ? -1 : added,
                        binary ? -1 : deleted));
            }
            // Sorted by plain string comparison of the path, independent of the scan order.
            result.sort(Comparator.comparing(ChangedFile::path));
            return result;
        }
    }

    /** The patch of {@code path} under {@code target} with 3 lines of context. */
    static FileDiff diff(Repository repository, DiffTarget target, String path) throws IOException {
        return diff(repository, target, path, CONTEXT_LINES);
    }

    /**
     * The patch of {@code path} under {@code target} with an adjustable number of
     * unchanged {@code contextLines} around the changes.
     */
    static FileDiff diff(Repository repository, DiffTarget target, String path, int contextLines)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectReader reader = repository.newObjectReader();
                RevWalk walk = new RevWalk(repository);
                DiffFormatter formatter = new DiffFormatter(out)) {
            formatter.setRepository(repository);
            formatter.setDetectRenames(false);
            // A negative count is clamped to 0, which shows only the changed lines.
            formatter.setContext(Math.max(0, contextLines));
            formatter.setPathFilter(PathFilter.create(path));

            AbstractTreeIterator oldTree;
            AbstractTreeIterator newTree;
            if (target instanceof DiffTarget.OfCommit ofCommit) {
                // resolve accepts any revision string, such as an abbreviated id.
                RevCommit commit = walk.parseCommit(repository.resolve(ofCommit.commitId()));
                oldTree = parentTree(reader, commit);
                newTree = commitTree(reader, commit);
            } else if (target instanceof DiffTarget.Unstaged) {
                // Unstaged compares the index with the working tree.
                oldTree = new DirCacheIterator(repository.readDirCache());
                newTree = new FileTreeIterator(repository);
            } else if (target instanceof DiffTarget.Staged) {
                ObjectId head = repository.resolve("HEAD");
                // Staged compares HEAD with the index. Without a HEAD commit it compares against
                // the empty tree, so every staged file shows as added.
                oldTree = head == null ? new EmptyTreeIterator() : treeOf(reader, walk.parseCommit(head));
                newTree = new DirCacheIterator(repository.readDirCache());
            } else { // any other target: HEAD against the working tree
                ObjectId head = repository.resolve("HEAD");
                oldTree = head == null ? new EmptyTreeIterator() : treeOf(reader, walk.parseCommit(head));
                newTree = new FileTreeIterator(repository);
            }

            List<DiffEntry> entries = formatter.scan(oldTree, newTree);
            // An unchanged path gives an empty, non-binary diff.
            if (entries.isEmpty()) {
                return new FileDiff(path, false, "");
            }
            // Only the first matching entry is formatted.
            DiffEntry entry = entries.get(0);
            // A binary file is flagged, and no patch text is produced for it.
            if (formatter.toFileHeader(entry).getPatchType() == FileHeader.PatchType.BINARY) {
                return new FileDiff(path, true, "");
            }
            formatter.format(entry); // writes the patch of this entry to out
        }
        // keep only the hunks of the patch
        return new FileDiff(path, false, UnifiedDiffs.hunksOnly(out.toString(StandardCharsets.UTF_8)));
    }

    /** The empty tree for a root commit, the first parent's tree otherwise. */
    private static AbstractTreeIterator parentTree(ObjectReader reader, RevCommit commit) throws IOException {
        if (commit.getParentCount() == 0) {
            return new EmptyTreeIterator();
        }
        // Diff against the first parent only; parse it to get its tree.
        RevCommit parent = commit.getParent(0);
        // The walk uses the caller's reader, so closing the walk leaves that reader open.
        try (RevWalk walk = new RevWalk(reader)) {
            return treeOf(reader, walk.parseCommit(parent));
        }
    }

    private static AbstractTreeIterator commitTree(ObjectReader reader, RevCommit commit) throws IOException {
        return treeOf(reader, commit);
    }

    private static AbstractTreeIterator treeOf(ObjectReader reader, RevCommit commit) throws IOException {
        CanonicalTreeParser parser = new CanonicalTreeParser();
        parser.reset(reader, commit.getTree());
        return parser;
    }

    /** Rename/copy collapse to modified or added (rename detection is off), type changes too. */
    private static ChangedFile.Kind kind(DiffEntry.ChangeType type) {
        return switch (type) {
            case ADD, COPY -> ChangedFile.Kind.ADDED;
            case DELETE -> ChangedFile.Kind.DELETED;
            // Every remaining change type, including any added later, maps to MODIFIED.
            default -> ChangedFile.Kind.MODIFIED;
        };
    }
}
