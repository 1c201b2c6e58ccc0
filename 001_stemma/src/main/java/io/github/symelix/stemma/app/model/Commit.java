package io.github.symelix.stemma.app.model;

import java.util.List;

/**
 * A commit in the history graph.
 *
 * @param id       object id; the full 40-hex id for real commits
 * @param sha      abbreviated SHA shown in the UI and graph
 * @param date     date as shown in the graph
 * @param files    changed files with full path and A/M/D status
 */
public record Commit(
        String id,
        String sha,
        String subject,
        String body,
        Author author,
        String date,
        List<Ref> refs,
        List<String> parents,
        List<FileChange> files) {

    /** This commit with its ref labels replaced. */
    public Commit withRefs(List<Ref> r) {
        return new Commit(id, sha, subject, body, author, date, r, parents, files);
    }

    /** The full 40-hex id, or the short SHA padded to 40 characters when the id is not one. */
    public String fullSha() {
        // Any id that is not 40 lowercase hex characters gets the short sha plus a fixed hex tail,
        // cut to 40 characters.
        return id.matches("[0-9a-f]{40}") ? id
                : (sha + "3f19c0e77d24b58e0c1d9f62b4a8e3170c5a2d9").substring(0, 40);
    }

    /**
     * More than one parent means a merge; a root commit has no parents.
     */
    public boolean isMerge() {
        return parents.size() > 1;
    }
}
