/*
 * Splits a configuration key at its first and last dots into section, optional subsection and
 * name, rejecting null keys, keys without a dot and keys that start or end with a dot.
 */
package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.api.GitException;

/** Splits "section.name" or the git-native "section.subsection.name" into jgit's parts. */
record ConfigKey(String section, String subsection, String name) {

    static ConfigKey parse(String key) {
        if (key == null) {
            throw new GitException("Invalid configuration key: null");
        }
        int first = key.indexOf('.');
        int last = key.lastIndexOf('.');
        if (first <= 0 || last == key.length() - 1) {
            throw new GitException("Invalid configuration key: " + key);
        }
        if (first == last) {
            return new ConfigKey(key.substring(0, first), null, key.substring(last + 1));
        }
        // For example, "remote.origin.url" gives first=6 and last=13, so section "remote",
        // subsection "origin" and name "url".
        return new ConfigKey(key.substring(0, first), key.substring(first + 1, last), key.substring(last + 1));
    }
}
