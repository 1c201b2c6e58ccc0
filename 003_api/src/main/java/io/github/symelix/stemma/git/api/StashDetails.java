package io.github.symelix.stemma.git.api;

import java.util.List;

/** The content of a stash entry: the saved changes, and the ones of its untracked files when it kept
 *  any. */
public record StashDetails(String commitId, String untrackedCommitId, List<ChangedFile> files,
                           List<ChangedFile> untrackedFiles) {

    public StashDetails {
        // Both lists are copied; a null list or element throws NullPointerException.
        files = List.copyOf(files);
        untrackedFiles = List.copyOf(untrackedFiles);
    }
}
