package io.github.symelix.stemma.git.api;

/** The diff of a single path — a textual unified diff, or a binary marker. */
public record FileDiff(String path, boolean binary, String hunks) {
}
