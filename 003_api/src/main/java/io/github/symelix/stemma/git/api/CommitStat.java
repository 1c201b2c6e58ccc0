package io.github.symelix.stemma.git.api;

import java.util.List;
import java.util.Objects;

/**
 * Per-commit change counts: lines added/deleted per file plus the commit's totals.
 *
 * @param commit the commit
 * @param files  per-file line changes
 */
public record CommitStat(CommitInfo commit, List<FileStat> files) {

    /** Lines {@code added}/{@code deleted} for one path. */
    public record FileStat(String path, int added, int deleted) {
        public FileStat {
            Objects.requireNonNull(path, "path");
        }
    }

    public CommitStat {
        Objects.requireNonNull(commit, "commit");
        // Immutable copy. A null list or a null element throws here.
        files = List.copyOf(files);
    }

    /**
     * Recomputed from files on every call. An empty list gives 0.
     */
    public int added() {
        return files.stream().mapToInt(FileStat::added).sum();
    }

    public int deleted() {
        return files.stream().mapToInt(FileStat::deleted).sum();
    }
}
