package io.github.symelix.stemma.git.api;

import java.util.Objects;

/** A line of the rebase todo: an action and the commit it applies to. {@code message} is the new message
 *  of a {@code REWORD} step. */
public record RebaseStep(RebaseAction action, String commitId, String message) {

    /**
     * The message may be null; only the action and the commit are required.
     */
    public RebaseStep {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(commitId, "commitId");
    }

    public static RebaseStep pick(String commitId) {
        return new RebaseStep(RebaseAction.PICK, commitId, null);
    }

    /**
     * Leaves the message null, so a REWORD built here carries no new message.
     */
    public static RebaseStep of(RebaseAction action, String commitId) {
        return new RebaseStep(action, commitId, null);
    }

    public static RebaseStep reword(String commitId, String message) {
        return new RebaseStep(RebaseAction.REWORD, commitId, message);
    }
}
