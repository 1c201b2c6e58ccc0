package io.github.symelix.stemma.git.api;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Supplies stored credentials for operations that authenticate with an account.
 */
public interface CredentialLookup {

    /** What a stored secret looks like. */
    enum Kind {
        /** A username and a token/password. */
        HTTPS,
        /** A private-key file on disk with its passphrase. */
        SSH_KEY
    }

    /**
     * A stored secret. {@link #toString} hides the secret so it never ends up
     * in a log line or an exception message.
     */
    record Credential(Kind kind, String username, String secret, Path keyFile) {

        /** An HTTPS username/token pair. */
        public static Credential https(String username, String secret) {
            // HTTPS credentials carry no key file.
            return new Credential(Kind.HTTPS, username, secret, null);
        }

        /** An SSH key file and its passphrase. */
        public static Credential sshKey(Path keyFile, String passphrase) {
            // The username is empty and the passphrase sits in the secret slot.
            return new Credential(Kind.SSH_KEY, "", passphrase, keyFile);
        }

        @Override
        public String toString() {
            // Kind, username and key path appear only when present. The secret field is never
            // appended, so logging a credential stays readable without revealing it.
            return "Credential[" + kind
                    + (username == null || username.isEmpty() ? "" : ", " + username)
                    + (keyFile == null ? "" : ", " + keyFile)
                    + ", secret hidden]";
        }
    }

    /**
     * @param accountId the account to use, or null to let the lookup choose
     * @param url       the remote URL the credential is for
     */
    Optional<Credential> find(String accountId, String url);

    /** A lookup that knows no accounts. */
    static CredentialLookup none() {
        // Ignores both arguments and always returns empty.
        return (accountId, url) -> Optional.empty();
    }
}
