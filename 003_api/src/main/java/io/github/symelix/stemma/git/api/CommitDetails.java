package io.github.symelix.stemma.git.api;

import java.util.List;

/** The commit plus the files it touched and the rest of its message beyond the summary line. */
public record CommitDetails(CommitInfo info, String body, List<ChangedFile> files) {

    /**
     * Immutable copy. A null list or a null element throws here.
     */
    public CommitDetails {
        files = List.copyOf(files);
    }
}
