package io.github.symelix.stemma.git.api;

import java.time.Instant;
import java.util.Objects;

/**
 * Last-modification (annotation) for a single line of a file: which commit
 * introduced it and where the line originally lived.
 *
 * @param line           number of the line in the annotated revision
 * @param commitId       the commit that last set this line
 * @param originalLine   the line's number in {@code originalPath}
 * @param originalPath   the path the line came from; empty when unknown
 * @param authorName     author of {@code commitId}
 * @param authorEmail    email of {@code commitId}'s author
 * @param time           the commit's timestamp
 * @param summary        the commit's first message line
 * @param text           the line's content
 */
public record BlameLine(int line, String commitId, int originalLine,
                        String originalPath, String authorName, String authorEmail,
                        Instant time, String summary, String text) {

    /**
     * commitId and text must never be null. The other strings are normalized to "", so display
     * code can render them without null checks. time is not checked and may stay null.
     */
    public BlameLine {
        Objects.requireNonNull(commitId, "commitId");
        Objects.requireNonNull(text, "text");
        originalPath = originalPath == null ? "" : originalPath;
        authorName = authorName == null ? "" : authorName;
        authorEmail = authorEmail == null ? "" : authorEmail;
        summary = summary == null ? "" : summary;
    }
}
