package io.github.symelix.stemma.git.jgit;

import java.util.Locale;

import org.eclipse.jgit.api.errors.TransportException;

/**
 * Translates JGit's transport errors into something a user can act upon.
 */
final class JGitErrors {

    private JGitErrors() {
    }

    /** A message fit for a dialog, with a hint for authentication and missing-repository failures. */
    static String explain(Exception e) {
        String message = rootMessage(e);
        String lower = message.toLowerCase(Locale.ROOT);
        // Checked before the not-found case, so a message that matches both gets the
        // authentication hint.
        if (lower.contains("not authorized") || lower.contains("authentication")
                || lower.contains("auth fail") || lower.contains("401") || lower.contains("403")) {
            return "authentication failed or is required (" + message
                    + "). Add an account in Stemma's settings (Accounts), or switch to system git"
                    + " in the Git settings to use the credential helper you already have: the"
                    + " built-in Git (JGit) cannot use credential helpers.";
        }
        // The not-found hint applies only to TransportException; other exceptions with the same
        // text keep the plain message.
        if (e instanceof TransportException && lower.contains("not found")) {
            return "the repository was not found (" + message + ")";
        }
        return message;
    }

    /** The first non-blank message down the cause chain, or the class name if it has none. */
    private static String rootMessage(Throwable e) {
        Throwable t = e;
        // The walk stops at the first non-blank message and at a self-referencing cause. For
        // example, an exception with no message wrapping an IOException "x" yields "x".
        while (t.getCause() != null && t.getCause() != t
                && (t.getMessage() == null || t.getMessage().isBlank())) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
    }
}
