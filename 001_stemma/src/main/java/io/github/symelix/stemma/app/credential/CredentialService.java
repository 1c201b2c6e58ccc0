/*
 * Keeps the list of accounts in memory and mirrors it to a properties file, which the constructor
 * loads once and each change rewrites whole. The secrets live apart in the SecretVault, keyed by
 * account id, and the properties file holds only a hasSecret flag per account. find parses the
 * URL, picks an account through choose and fits, and builds an SSH-key or HTTPS credential,
 * reading the secret only while the vault is unlocked. Methods that read or change the list are
 * synchronized on the service, so list changes and file rewrites happen under one lock.
 */
package io.github.symelix.stemma.app.credential;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.git.UrlHost;
import io.github.symelix.stemma.git.api.CredentialLookup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The accounts stemma answers for, and where their secrets come from.
 *
 * <p>Three rules, in this order:
 * <ol>
 *   <li>A host <b>without</b> a fitting account gets no credential at all;</li>
 *   <li>A host with an account gets that account's login;</li>
 *   <li>The explicit choice of an account beats both, so a second account on the same host is still
 *       reachable, while a choice that does not fit the URL falls back to the host lookup.</li>
 * </ol>
 */
public final class CredentialService implements CredentialLookup {

    private static final Logger LOG = LoggerFactory.getLogger(CredentialService.class);
    private final Path file;
    private final SecretVault vault;

    /**
     * hasSecret is stored as the account's "secret" property and is kept in step with the vault by
     * setSecret, so find can decide without opening the vault whether a secret is expected.
     */
    public record Account(String id, String label, Kind kind, String host, String username, String keyFile, boolean hasSecret) {

        /**
         * Copies every field and changes only the flag; setSecret passes the copy to update, which
         * swaps it in by id.
         */
        Account withSecret(boolean value) {
            return new Account(id, label, kind, host, username, keyFile, value);
        }

        public String describe() {
            // With label "Work", host "example.org" and username "" this gives "Work
            // (example.org)"; with username "me" it gives "Work (example.org, me)".
            return label + " (" + host + (username.isEmpty() ? "" : ", " + username) + ")";
        }
    }

    private final List<Account> accounts = new ArrayList<>();

    public CredentialService(Path file, SecretVault vault) {
        this.file = file;
        this.vault = vault;
        // A missing or unreadable file leaves the list empty instead of failing the constructor.
        load();
    }

    public static Path defaultFile() {
        return AppDirs.configDir().resolve("accounts.properties");
    }

    public static Path defaultVaultFile() {
        return AppDirs.configDir().resolve("credentials.vault");
    }

    public SecretVault vault() {
        return vault;
    }

    public synchronized List<Account> accounts() {
        // Returns a copy, so callers cannot change the list outside the lock.
        return List.copyOf(accounts);
    }

    public synchronized Optional<Account> account(String id) {
        return accounts.stream().filter(a -> a.id().equals(id)).findFirst();
    }

    public synchronized Account add(String label, Kind kind, String host, String username,
                                    String keyFile) throws IOException {
        LOG.trace("> add(label={}, kind={}, host={})", label, kind, host);
        // The id is the first 8 characters of a random UUID. A null username or key file becomes
        // "" because save passes each field to Properties.setProperty, which does not accept null;
        // label and host are stripped directly, so they must not be null.
        var account = new Account(UUID.randomUUID().toString().substring(0, 8),
                label.strip(), kind, host.strip(),
                username == null ? "" : username.strip(),
                keyFile == null ? "" : keyFile.strip(), false);
        accounts.add(account);
        save();
        LOG.trace("< add done");
        return account;
    }

    public synchronized void update(Account changed) throws IOException {
        LOG.trace("> update(\u2026)");
        // An unknown id matches nothing: the method returns without saving.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).id().equals(changed.id())) {
                accounts.set(i, changed);
                save();
                LOG.trace("< update done");
                return;
            }
        }
        LOG.trace("< update done");
    }

    public synchronized void remove(String id) throws IOException {
        LOG.trace("> remove(id={})", id);
        // The file is saved before the vault is touched. While the vault is locked its entry for
        // the id stays until cleanUp runs on an unlocked vault.
        accounts.removeIf(a -> a.id().equals(id));
        save();
        if (vault.unlocked()) {
            vault.remove(id);
        }
        LOG.trace("< remove done");
    }

    /** Stores or clears one account's secret; an absent or empty one clears it. */
    public synchronized void setSecret(String id, String secret) throws IOException {
        LOG.trace("> setSecret(id={})", id);
        // An unknown id throws here, before the vault is written; the vault is written before the
        // flag, and put and remove need an unlocked vault.
        var account = account(id).orElseThrow();
        if (secret == null || secret.isEmpty()) {
            vault.remove(id);
            update(account.withSecret(false));
        } else {
            vault.put(id, secret);
            update(account.withSecret(true));
        }
        LOG.trace("< setSecret done");
    }

    /**
     * Drops the vault entries of accounts which no longer exist.
     */
    public synchronized void cleanUp() {
        LOG.trace("> cleanUp()");
        try {
            vault.retainOnly(accounts.stream().map(Account::id).collect(Collectors.toSet()));
        } catch (IOException e) {
            LOG.warn("Cannot clean up the credential store: {}", e.getMessage());
        }
        LOG.trace("< cleanUp done");
    }

    /**
     * Whether a secret waits for a master password.
     */
    public synchronized boolean needsUnlock() {
        // True only if the vault file exists, it is still locked, and at least one account is
        // flagged as having a secret.
        return vault.exists() && !vault.unlocked() && accounts.stream().anyMatch(Account::hasSecret);
    }

    public synchronized Optional<Credential> find(String accountId, String url) {
        LOG.trace("> find(accountId={})", accountId);
        Optional<UrlHost.Parts> parts = UrlHost.parse(url);
        // An unparsable URL yields no credential at all.
        if (parts.isEmpty()) {
            LOG.trace("< find done");
            return Optional.empty();
        }
        Optional<Account> chosen = choose(accountId, parts.get());
        if (chosen.isEmpty()) {
            LOG.trace("< find done");
            return Optional.empty();
        }
        var a = chosen.get();
        String secret = null;
        if (a.hasSecret()) {
            // When the vault is locked, an SSH account is still returned with a null passphrase,
            // while an HTTPS account with a secret gets no credential.
            if (!vault.unlocked()) {
                LOG.info("The credential store is locked: not using the account {} for {}", a.label(), parts.get().host());
                Optional<Credential> locked = a.kind() == Kind.SSH_KEY
                        ? Optional.of(sshCredential(a, null)) : Optional.empty();
                LOG.trace("< find done");
                return locked;
            }
            // If the flag is set but the vault holds no entry, the secret stays null: an SSH key
            // gets a null passphrase and HTTPS gets "".
            secret = vault.get(a.id()).orElse(null);
        }
        if (a.kind() == Kind.SSH_KEY) {
            Optional<Credential> ssh = Optional.of(sshCredential(a, secret));
            LOG.trace("< find done");
            return ssh;
        }
        // An account without a username takes the user part of the URL.
        String user = a.username().isEmpty() ? parts.get().user() : a.username();
        Optional<Credential> https = Optional.of(Credential.https(user, secret == null ? "" : secret));
        LOG.trace("< find done");
        return https;
    }

    private static Credential sshCredential(Account a, String passphrase) {
        try {
            // A key file string that is not a valid path falls back to ".", so find returns a
            // credential instead of throwing.
            return Credential.sshKey(Path.of(a.keyFile()), passphrase);
        } catch (InvalidPathException e) {
            return Credential.sshKey(Path.of("."), passphrase);
        }
    }

    /**
     * Explicit choice first if it fits the URL; otherwise, among the accounts for the host, the one
     * with the URL's user, and the first match if there is none.
     */
    private Optional<Account> choose(String accountId, UrlHost.Parts parts) {
        // An explicit account only has to match the URL's kind, not its host; if it does not fit,
        // the host lookup below decides.
        if (accountId != null && !accountId.isBlank()) {
            Optional<Account> explicit = account(accountId).filter(a -> fits(a, parts));
            if (explicit.isPresent()) {
                return explicit;
            }
        }
        var candidates = accounts.stream()
                .filter(a -> fits(a, parts) && UrlHost.matches(a.host(), parts.host()))
                .toList();
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        // With accounts "ci" and "dev" on one host and URL user "DEV", the case-insensitive match
        // picks "dev". With no URL user or no match, the first candidate in list order wins, which
        // is the order of add and load.
        if (!parts.user().isEmpty()) {
            Optional<Account> sameUser = candidates.stream()
                    .filter(a -> a.username().equalsIgnoreCase(parts.user()))
                    .findFirst();
            if (sameUser.isPresent()) {
                return sameUser;
            }
        }
        return Optional.of(candidates.get(0));
    }

    private static boolean fits(Account a, UrlHost.Parts parts) {
        // SSH-key accounts fit only SSH URLs, and HTTPS accounts fit only HTTP URLs.
        return a.kind() == Kind.SSH_KEY ? parts.isSsh() : parts.isHttp();
    }

    private void load() {
        accounts.clear();
        if (!Files.isRegularFile(file)) {
            return;
        }
        var p = new Properties();
        try (var in = Files.newInputStream(file)) {
            p.load(in);
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("Cannot read the accounts {}: {}", file, e.getMessage());
            return;
        }
        // An empty "accounts" value splits to one blank id, which is skipped, as are ids without a
        // host. Any kind other than "ssh" reads as HTTPS, and a missing label defaults to the
        // unstripped id.
        for (String id : p.getProperty("accounts", "").split(",")) {
            String prefix = "account." + id.strip() + ".";
            if (id.isBlank() || p.getProperty(prefix + "host") == null) {
                continue;
            }
            accounts.add(new Account(id.strip(),
                    p.getProperty(prefix + "label", id),
                    "ssh".equals(p.getProperty(prefix + "kind")) ? Kind.SSH_KEY : Kind.HTTPS,
                    p.getProperty(prefix + "host"),
                    p.getProperty(prefix + "username", ""),
                    p.getProperty(prefix + "keyFile", ""),
                    Boolean.parseBoolean(p.getProperty(prefix + "secret", "false"))));
        }
    }

    private void save() throws IOException {
        var p = new Properties();
        // The ids are written in list order, so the fallback choice in choose survives a reload.
        p.setProperty("accounts", accounts.stream().map(Account::id).collect(Collectors.joining(",")));
        for (Account a : accounts) {
            String prefix = "account." + a.id() + ".";
            p.setProperty(prefix + "label", a.label());
            p.setProperty(prefix + "kind", a.kind() == Kind.SSH_KEY ? "ssh" : "https");
            p.setProperty(prefix + "host", a.host());
            p.setProperty(prefix + "username", a.username());
            p.setProperty(prefix + "keyFile", a.keyFile());
            p.setProperty(prefix + "secret", Boolean.toString(a.hasSecret()));
        }
        Files.createDirectories(file.getParent());
        // The temp file is created in the target's own directory and then moved over it
        // atomically, so readers see either the old file or the new one, never a partial write.
        Path temp = Files.createTempFile(file.getParent(), "accounts", ".tmp");
        try (var out = Files.newOutputStream(temp)) {
            p.store(out, "Stemma accounts (the secrets are in the encrypted credential file)");
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
