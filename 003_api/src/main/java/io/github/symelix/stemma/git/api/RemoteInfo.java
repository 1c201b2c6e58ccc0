/*
 * Holds a name and a URL together as an immutable record, with no checks.
 */
package io.github.symelix.stemma.git.api;

public record RemoteInfo(String name, String url) {
}
