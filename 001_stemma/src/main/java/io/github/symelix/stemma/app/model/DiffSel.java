package io.github.symelix.stemma.app.model;

/** Diff selection: a commit id and a file path. */
public record DiffSel(String commitId, String path) {}
