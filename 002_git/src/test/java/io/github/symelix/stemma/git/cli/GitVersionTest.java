/*
 * Checks that GitVersion.parse pulls major, minor and patch out of the strings git prints, rejects
 * other tools and bad input, and that isAtLeast orders versions against MINIMUM.
 */
package io.github.symelix.stemma.git.cli;

import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GitVersionTest {

    @Test
    void parsesTheFormsGitReports() {
        assertEquals(Optional.of(new GitVersion(2, 39, 5)), GitVersion.parse("git version 2.39.5"));
        // Platform suffixes after the third number are dropped.
        assertEquals(Optional.of(new GitVersion(2, 45, 1)), GitVersion.parse("git version 2.45.1.windows.1"));
        // Text after the version, such as a vendor note in parentheses and a trailing newline, is
        // ignored.
        assertEquals(Optional.of(new GitVersion(2, 39, 3)), GitVersion.parse("git version 2.39.3 (Apple Git-145)\n"));
        // A bare two-part version with no leading words still parses, and the patch becomes zero.
        assertEquals(Optional.of(new GitVersion(2, 30, 0)), GitVersion.parse("2.30"));
        assertEquals(Optional.empty(), GitVersion.parse("hub version 2.14.2"));
        // A component too large for an int yields empty rather than an exception.
        assertEquals(Optional.empty(), GitVersion.parse("git version 99999999999.1"));
        assertEquals(Optional.empty(), GitVersion.parse(null));
        assertEquals("2.45.1", GitVersion.parse("git version 2.45.1.windows.1").orElseThrow().toString());
    }

    @Test
    void minimumIsTwoThirty() {
        assertTrue(new GitVersion(2, 30, 0).isAtLeast(GitVersion.MINIMUM));
        assertTrue(new GitVersion(3, 0, 0).isAtLeast(GitVersion.MINIMUM));
        assertFalse(new GitVersion(2, 29, 9).isAtLeast(GitVersion.MINIMUM));
        assertFalse(new GitVersion(1, 99, 0).isAtLeast(GitVersion.MINIMUM));
        // When major and minor match, the patch number alone decides.
        assertFalse(new GitVersion(2, 39, 4).isAtLeast(new GitVersion(2, 39, 5)));
    }
}
