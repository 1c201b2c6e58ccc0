/*
 * Holds one read of a repository's state as a record: RepositoryService builds it with the
 * canonical constructor, and callers with less data use the shorter ones. Each shorter constructor
 * delegates to the canonical one and fills the fields it leaves out with fixed defaults. When
 * RepositoryService reads a full snapshot, detachedHead gets the latest commit id if no current
 * branch is present, and an empty string otherwise.
 */
package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.git.api.BranchInfo;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.RemoteInfo;
import io.github.symelix.stemma.git.api.SequenceKind;
import io.github.symelix.stemma.git.api.StashInfo;
import io.github.symelix.stemma.git.api.StatusEntry;
import io.github.symelix.stemma.git.api.TagInfo;
import io.github.symelix.stemma.git.api.TrackingInfo;
import io.github.symelix.stemma.gitflow.GitFlowConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Everything the pane shows about a repository, read at one instant. It is a
 * copy: it does not update itself.
 */
public record RepositorySnapshot(Path workTree,
                                 Optional<String> currentBranch,
                                 List<BranchInfo> branches,
                                 List<CommitInfo> commits,
                                 List<StatusEntry> status,
                                 List<TagInfo> tags,
                                 List<StashInfo> stashes,
                                 List<RemoteInfo> remotes,
                                 Optional<TrackingInfo> tracking,
                                 boolean mergeInProgress,
                                 boolean rebaseInProgress,
                                 String detachedHead,
                                 Optional<GitFlowConfig> flow,
                                 SequenceKind sequence) {

    /** Snapshot with only branches, commits and status. */
    public RepositorySnapshot(Path workTree, Optional<String> currentBranch,
                              List<BranchInfo> branches, List<CommitInfo> commits, List<StatusEntry> status) {
        // Tags, stashes and remotes become empty lists, tracking and flow empty Optionals, both
        // progress flags false, and sequence SequenceKind.NONE.
        this(workTree, currentBranch, branches, commits, status, List.of(), List.of(), List.of(),
                Optional.empty(), false, false, "", Optional.empty(), SequenceKind.NONE);
    }

    /**
     * Snapshot with no rebase or sequence in progress and no detached HEAD.
     */
    public RepositorySnapshot(Path workTree, Optional<String> currentBranch, List<BranchInfo> branches,
                              List<CommitInfo> commits, List<StatusEntry> status, List<TagInfo> tags,
                              List<StashInfo> stashes, List<RemoteInfo> remotes, Optional<TrackingInfo> tracking,
                              boolean mergeInProgress, Optional<GitFlowConfig> flow) {
        // Only rebaseInProgress, detachedHead and sequence are fixed here; every other value
        // passes through unchanged.
        this(workTree, currentBranch, branches, commits, status, tags, stashes, remotes, tracking,
                mergeInProgress, false, "", flow, SequenceKind.NONE);
    }

    /** The name of the repository to show, i.e. the folder's. */
    public String displayName() {
        // getFileName returns null for a path with no name elements, such as a file-system root.
        Path name = workTree.getFileName();
        // For example, a work tree at /home/u/proj gives "proj", while a root path like "/" is
        // shown in full.
        return name == null ? workTree.toString() : name.toString();
    }
}
