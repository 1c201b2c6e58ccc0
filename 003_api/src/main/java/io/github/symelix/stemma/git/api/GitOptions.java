package io.github.symelix.stemma.git.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Configuration applied to a backend, grouped into behaviors instead of raw config keys:
 *
 * <ul>
 *   <li><b>proxy</b> — {@code http.proxy} and the proxy environment variables. {@code SYSTEM}
 *       leaves both untouched.</li>
 *   <li><b>sslVerify</b> — off becomes {@code http.sslVerify=false}.</li>
 *   <li><b>caBundle</b> — {@code http.sslCAInfo}.</li>
 *   <li><b>defaultIdentity</b> — the default {@code user.name}/{@code user.email}.</li>
 *   <li><b>acceptNewSshHosts</b> — sets {@code GIT_SSH_COMMAND=ssh -o StrictHostKeyChecking=accept-new}
 *       when the variable is absent, accepting the host key of a first connection but refusing a
 *       changed one.</li>
 * </ul>
 */
public record GitOptions(Identity defaultIdentity, Map<String, String> extraConfig, Network network,
                         CredentialLookup credentials, Path askpass, Path sshDirectory) {

    /**
     * The three-argument form leaves credentials, askpass and sshDirectory null, so credentialFor
     * always returns empty.
     */
    public GitOptions(Identity defaultIdentity, Map<String, String> extraConfig, Network network) {
        this(defaultIdentity, extraConfig, network, null, null, null);
    }

    /** The default user.name / user.email pair. */
    public record Identity(String name, String email) {
        public Identity {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(email, "email");
        }

        /** True when both name and email are non-blank. */
        public boolean isComplete() {
            return !name.isBlank() && !email.isBlank();
        }
    }

    /** How the proxy is chosen. */
    public enum ProxyMode {
        /** Git's own default — configuration and environment stay untouched. */
        SYSTEM,
        /** Direct connection: empty {@code http.proxy} and no proxy variables. */
        NONE,
        /** The proxy configured in {@link Network#proxyUrl}. */
        MANUAL
    }

    /**
     * Network settings.
     *
     * @param proxyMode  how the proxy is chosen
     * @param proxyUrl   the proxy URL for {@link ProxyMode#MANUAL}
     * @param noProxy    bypass list, applied for every mode but {@link ProxyMode#SYSTEM}
     * @param verifySsl  verify server certificates
     * @param caBundle   extra CA bundle ({@code http.sslCAInfo}), empty = none
     * @param acceptNewSshHosts accept the host key of a first SSH connection
     */
    public record Network(ProxyMode proxyMode, String proxyUrl, String noProxy,
                          boolean verifySsl, String caBundle, boolean acceptNewSshHosts) {

        public Network {
            Objects.requireNonNull(proxyMode, "proxyMode");
            // Null and surrounding whitespace become "", so the isEmpty checks in effectiveConfig
            // and environment treat them as unset.
            proxyUrl = proxyUrl == null ? "" : proxyUrl.strip();
            noProxy = noProxy == null ? "" : noProxy.strip();
            caBundle = caBundle == null ? "" : caBundle.strip();
        }

        /** System proxy, TLS verified, nothing else changed. */
        public static Network defaults() {
            // Equivalent to passing null for network to the canonical constructor.
            return new Network(ProxyMode.SYSTEM, "", "", true, "", false);
        }
    }

    /**
     * A change to the environment of git child processes.
     *
     * @param set         variables to set or overwrite
     * @param remove      variables to remove from the child environment
     * @param setIfAbsent variables to set only when currently absent
     */
    public record EnvChange(Map<String, String> set, Set<String> remove,
                            Map<String, String> setIfAbsent) {
        public static EnvChange none() {
            return new EnvChange(Map.of(), Set.of(), Map.of());
        }
    }

    public GitOptions {
        // Null means no extra config. The result is immutable, and Map.copyOf rejects null keys or
        // values.
        extraConfig = extraConfig == null ? Map.of() : Map.copyOf(new LinkedHashMap<>(extraConfig));
        network = network == null ? Network.defaults() : network;
        // Every key is validated up front, so a malformed key fails when the options are built
        // rather than when git is run.
        for (String key : extraConfig.keySet()) {
            if (!isValidKey(key)) {
                throw new IllegalArgumentException("Not a valid git configuration key: " + key);
            }
        }
    }

    /** Options that configure nothing. */
    public static GitOptions none() {
        return new GitOptions(null, Map.of(), Network.defaults());
    }

    /**
     * Looks up stored credentials for {@code url}; empty when there is no lookup or no URL.
     */
    public Optional<CredentialLookup.Credential> credentialFor(String accountId, String url) {
        // A null or blank URL short-circuits before the lookup is consulted. accountId is passed
        // through as given and may be null.
        return credentials == null || url == null || url.isBlank()
                ? Optional.empty() : credentials.find(accountId, url);
    }

    /** A git configuration key: {@code section.key} or {@code section.subsection.key}. */
    private static final Pattern KEY =
            Pattern.compile("[A-Za-z][A-Za-z0-9-]*(\\.[^\\s=]+)?\\.[A-Za-z][A-Za-z0-9-]*");

    /**
     * "user.name" and "branch.main.remote" match. "user", "1user.name" and "user.na me" do not.
     * Null is false.
     */
    public static boolean isValidKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /**
     * The effective {@code git config} values: the extra config plus what the network settings
     * dictate.
     */
    public Map<String, String> effectiveConfig() {
        // extraConfig goes in first, so network-derived keys overwrite the same key from
        // extraConfig. For example, an extra http.proxy loses to MANUAL's URL.
        Map<String, String> result = new LinkedHashMap<>(extraConfig);
        switch (network.proxyMode()) {
            // NONE is written as an empty http.proxy, as ProxyMode.NONE describes.
            case NONE -> result.put("http.proxy", "");
            case MANUAL -> {
                // MANUAL with a blank URL writes nothing and behaves like SYSTEM here.
                if (!network.proxyUrl().isEmpty()) {
                    result.put("http.proxy", network.proxyUrl());
                }
            }
            case SYSTEM -> { /* git's own default: the configuration stays untouched */ }
        }
        // Only the off state is written. With verification on, any existing setting is left alone.
        if (!network.verifySsl()) {
            result.put("http.sslVerify", "false");
        }
        if (!network.caBundle().isEmpty()) {
            result.put("http.sslCAInfo", network.caBundle());
        }
        return result;
    }

    /**
     * The environment change for git child processes — see {@link EnvChange}. The bypass list is
     * written in both the upper- and lower-case spelling.
     */
    public EnvChange environment() {
        Map<String, String> set = new LinkedHashMap<>();
        Set<String> remove = new LinkedHashSet<>();
        // Both spellings are listed because a child process may read either case.
        List<String> proxyVariables =
                List.of("HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY",
                        "http_proxy", "https_proxy", "all_proxy");
        switch (network.proxyMode()) {
            // NONE strips all six proxy variables.
            case NONE -> remove.addAll(proxyVariables);
            case MANUAL -> {
                if (!network.proxyUrl().isEmpty()) {
                    // MANUAL sets the HTTP and HTTPS variables in both cases but leaves ALL_PROXY
                    // exactly as found.
                    for (String variable : List.of("HTTP_PROXY", "HTTPS_PROXY",
                            "http_proxy", "https_proxy")) {
                        set.put(variable, network.proxyUrl());
                    }
                }
            }
            case SYSTEM -> {
            } // git's own default: the variables stay exactly as found
        }
        // The bypass list is applied only for NONE and MANUAL. SYSTEM leaves NO_PROXY untouched,
        // as the Network doc states.
        if (network.proxyMode() != ProxyMode.SYSTEM && !network.noProxy().isEmpty()) {
            set.put("NO_PROXY", network.noProxy());
            set.put("no_proxy", network.noProxy());
        }
        Map<String, String> ifAbsent = new LinkedHashMap<>();
        // Goes into setIfAbsent, so a GIT_SSH_COMMAND already in the environment is never
        // replaced.
        if (network.acceptNewSshHosts()) {
            ifAbsent.put("GIT_SSH_COMMAND", "ssh -o StrictHostKeyChecking=accept-new");
        }
        return new EnvChange(set, remove, ifAbsent);
    }
}
