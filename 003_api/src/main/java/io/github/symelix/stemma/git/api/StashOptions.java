package io.github.symelix.stemma.git.api;

import java.util.List;

/**
 * The options of a stash storing.
 *
 * @param includeUntracked also store (and clean) the working tree files that git does not track.
 * @param keepIndex     leave the staged changes in place.
 * @param paths         stash only the changes recorded in these paths, leaving the rest in the
 *                         working tree; an empty list stashes all changes.
 */
public record StashOptions(boolean includeUntracked, boolean keepIndex, List<String> paths) {

    public StashOptions {
        // Copies the list; a null list or element throws NullPointerException.
        paths = List.copyOf(paths);
    }

    /** Stores everything, untracked files included. */
    public static StashOptions everything() {
        // Stores untracked files too, does not keep the index and stashes all paths.
        return new StashOptions(true, false, List.of());
    }

    /** Whether these options ask for something beyond git's plain stash: keeping the index or a
     *  pathspec. */
    public boolean needsOptions() {
        // Including untracked files alone does not count here.
        return keepIndex || !paths.isEmpty();
    }
}
