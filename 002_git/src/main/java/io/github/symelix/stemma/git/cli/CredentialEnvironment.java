package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.api.GitOptions;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Environment injection for HTTPS and SSH credentials.
 * Credentials reach the {@code git} process only through the environment and are never put
 * on the command line.
 *
 * @param environment      environment variables added to the {@code git} process.
 * @param configuration    {@code -c} settings added to the command, overriding the
 *                         configured ones.
 */
record CredentialEnvironment(Map<String, String> environment, List<String> configuration) {

    /**
     * An empty environment marks this value; the clone path filters it out and uses the plain
     * runner.
     */
    static final CredentialEnvironment NONE = new CredentialEnvironment(Map.of(), List.of());

    static CredentialEnvironment of(CredentialLookup.Credential credential, GitOptions options) {
        Path askpass = options.askpass();
        Map<String, String> env = new LinkedHashMap<>();
        if (credential.kind() == CredentialLookup.Kind.HTTPS) {
            // Without an askpass helper the credential cannot be handed to git.
            if (askpass == null) {
                return NONE;
            }
            env.put("GIT_ASKPASS", askpass.toString());
            // Null username and secret become empty strings, so both variables are always set for
            // the askpass helper.
            env.put("STEMMA_GIT_USERNAME", credential.username() == null
                ? "" : credential.username());
            env.put("STEMMA_GIT_PASSWORD", credential.secret() == null
                ? "" : credential.secret());
            // Disable configured credential helpers.
            return new CredentialEnvironment(env, List.of("credential.helper="));
        }
        // Any kind other than HTTPS is handled as a key-based SSH credential, so keyFile must be
        // non-null. IdentitiesOnly limits ssh to this key.
        StringBuilder ssh = new StringBuilder("ssh -i ")
            .append(quote(credential.keyFile().toString()))
            .append(" -o IdentitiesOnly=yes");
        // accept-new trusts unknown hosts on first contact but still rejects changed host keys.
        if (options.network().acceptNewSshHosts()) {
            ssh.append(" -o StrictHostKeyChecking=accept-new");
        }
        env.put("GIT_SSH_COMMAND", ssh.toString());
        // Passphrase of an encrypted key, handed over through the askpass helper.
        if (askpass != null && credential.secret() != null && !credential.secret().isEmpty()) {
            env.put("SSH_ASKPASS", askpass.toString());
            // Makes ssh use the askpass helper even when a terminal is attached.
            env.put("SSH_ASKPASS_REQUIRE", "force");
            env.put("STEMMA_GIT_PASSWORD", credential.secret());
        }
        return new CredentialEnvironment(env, List.of());
    }

    /** Quotes a word for the shell, since the ssh command is run through a shell. */
    static String quote(String word) {
        // Example: it's becomes 'it'\''s'. The single quote is closed, an escaped quote is added,
        // then quoting reopens.
        return "'" + word.replace("'", "'\\''") + "'";
    }

}
