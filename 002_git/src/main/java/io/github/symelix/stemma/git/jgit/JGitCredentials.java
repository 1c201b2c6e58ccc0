package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.api.GitOptions;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;
import org.eclipse.jgit.transport.sshd.SshdSessionFactoryBuilder;

/**
 * Lets JGit authenticate against remotes:
 *
 * - HTTPS: user name plus secret from the stored credential
 * - SSH: the stored key file (with its secret as passphrase), the configured ssh
 *   directory, and optional acceptance of new host keys
 *
 * {@link CredentialLookup} delivers the credential for the account and url.
 */
final class JGitCredentials {

    private JGitCredentials() {
    }

    /** Applies the credential for {@code url}, if any, to a clone/fetch/push command. */
    static void apply(TransportCommand<?, ?> command, GitOptions options, String accountId, String url) {
        // Without a URL nothing is set and JGit's defaults apply.
        if (url == null || url.isBlank()) {
            return;
        }
        Optional<CredentialLookup.Credential> credential = options.credentialFor(accountId, url);
        // A stored HTTPS credential is used for any URL scheme, and no SSH factory is installed in
        // that case. Null parts become empty strings.
        if (credential.isPresent() && credential.get().kind() == CredentialLookup.Kind.HTTPS) {
            CredentialLookup.Credential c = credential.get();
            command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(
                    c.username() == null ? "" : c.username(), c.secret() == null ? "" : c.secret()));
            return;
        }
        if (!isSsh(url)) {
            return; // plain http or local: JGit's defaults
        }
        // Without a key, an ssh directory or host acceptance, keep JGit's defaults.
        CredentialLookup.Credential key = credential
                .filter(c -> c.kind() == CredentialLookup.Kind.SSH_KEY).orElse(null);
        if (key == null && options.sshDirectory() == null && !options.network().acceptNewSshHosts()) {
            return;
        }
        // The provider is set even without a key, because it also answers the host-key prompts.
        // With no passphrase, passphrase prompts are refused.
        command.setCredentialsProvider(new SshProvider(
                key == null ? null : key.secret(), options.network().acceptNewSshHosts()));
        // Built once per command and shared by every SSH transport the command opens.
        SshdSessionFactory factory = sshFactory(options, key == null ? null : key.keyFile());
        command.setTransportConfigCallback(transport -> {
            // Other transports keep their default session factory.
            if (transport instanceof SshTransport ssh) {
                ssh.setSshSessionFactory(factory);
            }
        });
    }

    static boolean isSsh(String url) {
        String u = url.toLowerCase(Locale.ROOT);
        if (u.startsWith("ssh://") || u.startsWith("git+ssh://")) {
            return true;
        }
        // scp style: [user@]host:path, with no slash or backslash before the colon,
        // but not a windows drive path (c:/... or c:\...).
        return !u.contains("://")
                && u.matches("^[^/\\\\]+@?[^/\\\\:]+:.*")
                && !u.matches("^[a-z]:[\\\\/].*");
    }

    /**
     * Builds an SSH session factory over the configured ssh directory (the user's
     * {@code ~/.ssh} by default) and, if given, the key file as the only identity,
     * authenticating with public keys.
     */
    private static SshdSessionFactory sshFactory(GitOptions options, java.nio.file.Path keyFile) {
        // With no config store, Host entries and options from an ssh config file do not apply.
        SshdSessionFactoryBuilder builder = new SshdSessionFactoryBuilder()
                .setHomeDirectory(new File(System.getProperty("user.home")))
                // No config store: no ssh config file is read.
                .setConfigStoreFactory((home, sshDir, user) -> null);
        java.nio.file.Path dir = options.sshDirectory();
        if (dir != null) {
            // known hosts and keys are read from the configured directory
            builder.setSshDirectory(dir.toFile());
        } else {
            // default: the user's ~/.ssh
            builder.setSshDirectory(new File(System.getProperty("user.home"), ".ssh"));
        }
        if (keyFile != null) {
            // Only the public-key method is offered, so password and keyboard-interactive logins
            // are not tried.
            builder.setDefaultIdentities(sshDir -> List.of(keyFile))
                    .setPreferredAuthentications("publickey");
        }
        return builder.build(null);
    }

    /**
     * A non-interactive provider. It answers yes/no prompts from the host-acceptance setting and
     * passphrase prompts from the stored secret.
     */
    static final class SshProvider extends CredentialsProvider {

        private final String passphrase;
        private final boolean acceptNewHosts;

        SshProvider(String passphrase, boolean acceptNewHosts) {
            this.passphrase = passphrase;
            this.acceptNewHosts = acceptNewHosts;
        }

        @Override
        public boolean isInteractive() {
            return false;
        }

        @Override
        public boolean supports(CredentialItem... items) {
            // Every requested item must be one of these four types; any other item, a user name
            // for example, makes the whole request unsupported. An empty request counts as
            // supported.
            for (CredentialItem item : items) {
                if (item instanceof CredentialItem.InformationalMessage
                        || item instanceof CredentialItem.YesNoType
                        || item instanceof CredentialItem.Password
                        || item instanceof CredentialItem.CharArrayType) {
                    continue;
                }
                return false;
            }
            return true;
        }

        @Override
        public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
            // All messages are collected first, because the yes/no answer depends on the text of
            // the whole request.
            StringBuilder said = new StringBuilder();
            for (CredentialItem item : items) {
                if (item instanceof CredentialItem.InformationalMessage m) {
                    said.append(m.getPromptText()).append(' ');
                }
            }
            // A changed or mismatching host key is announced in the informational messages.
            boolean changed = said.toString().toLowerCase(Locale.ROOT)
                    .matches("(?s).*(has changed|mismatch|man-in-the-middle).*");
            for (CredentialItem item : items) {
                if (item instanceof CredentialItem.YesNoType yesNo) {
                    // Accept unknown host keys only if configured, and never a changed one.
                    yesNo.setValue(acceptNewHosts && !changed);
                } else if (item instanceof CredentialItem.Password password) {
                    // Returning false reports the prompt as unanswered instead of sending an empty
                    // passphrase.
                    if (passphrase == null) {
                        return false;
                    }
                    password.setValue(passphrase.toCharArray());
                } else if (item instanceof CredentialItem.CharArrayType chars) {
                    if (passphrase == null) {
                        return false;
                    }
                    chars.setValue(passphrase.toCharArray());
                }
            }
            // Informational items need no answer.
            return true;
        }
    }
}
