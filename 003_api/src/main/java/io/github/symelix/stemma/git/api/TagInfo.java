package io.github.symelix.stemma.git.api;

/** A tag. */
public record TagInfo(String name, String commitId, boolean annotated, String message) {
}
