/*
 * Pairs a remote's name with the names of its refs.
 */
package io.github.symelix.stemma.app.model;

import java.util.List;

public record Remote(String name, List<String> refs) {}
