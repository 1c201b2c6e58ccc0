package io.github.symelix.stemma.app.syntax;

/** A run of one color within a line, by character offset. */
public record Span(int start, int end, Kind kind) { }
