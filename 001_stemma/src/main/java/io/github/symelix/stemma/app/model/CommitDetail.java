package io.github.symelix.stemma.app.model;

import java.util.List;

/** Body and changed files of a commit. */
public record CommitDetail(String body, List<FileChange> files) {}
