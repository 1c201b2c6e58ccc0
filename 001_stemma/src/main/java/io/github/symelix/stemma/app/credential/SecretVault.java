package io.github.symelix.stemma.app.credential;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The secrets of the accounts, encrypted with a master password.
 *
 * <ul>
 *   <li><b>PBKDF2</b> (HmacSHA256) with a random salt turns the password into the AES key;</li>
 *   <li><b>AES-GCM</b> authenticates the ciphertext. A wrong password is <b>not</b> recognised by a
 *       comparison with a stored password hash but by the integrity check decrypting fails with;</li>
 *   <li>The iteration count and the salt are part of the <b>authenticated</b> header: changing them in
 *       the file makes decryption fail;</li>
 *   <li>The password itself is not kept after the derivation, only the derived key.</li>
 * </ul>
 */
public final class SecretVault {

    private static final Logger LOG = LoggerFactory.getLogger(SecretVault.class);

    /**
     * Thrown by {@link #unlock} when the password does not open the file. A dedicated type instead of a
     * bare {@code IOException} so callers can tell "try again" apart from "the file is broken".
     */
    public static final class WrongPasswordException extends Exception {
        WrongPasswordException() {
            super("Wrong master password, or the credential file is damaged");
        }
    }

    /**
     * File layout: magic (12 bytes), iteration count (4-byte big-endian int), salt (16), IV (12),
     * then the ciphertext with the 16-byte GCM tag at its end. The first three fields form the
     * authenticated header.
     */
    private static final byte[] MAGIC = "STEMMAVAULT1".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int KEY_BITS = 256;
    private static final int TAG_BITS = 128;
    static final int DEFAULT_ITERATIONS = 310_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path file;
    private final int iterations;
    private SecretKey key;
    private byte[] salt;
    private final Map<String, String> secrets = new TreeMap<>();

    public SecretVault(Path file) {
        this(file, DEFAULT_ITERATIONS);
    }

    public SecretVault(Path file, int iterations) {
        this.file = file;
        this.iterations = iterations;
    }

    public boolean exists() {
        return Files.isRegularFile(file);
    }

    public boolean unlocked() {
        return key != null;
    }

    /**
     * Creates a new, empty file and opens it with the given password.
     */
    public synchronized void create(char[] password) throws IOException {
        LOG.trace("> create(\u2026)");
        if (exists()) {
            throw new IOException("There already is a credential file");
        }
        salt = new byte[SALT_BYTES];
        // A fresh random salt per file means the same password gives different keys in different
        // files.
        RANDOM.nextBytes(salt);
        key = derive(password, salt, iterations);
        secrets.clear();
        save();
        LOG.trace("< create done");
    }

    /**
     * Opens the file with the password; throws on wrong password or a damaged file.
     */
    public synchronized void unlock(char[] password) throws IOException, WrongPasswordException {
        LOG.trace("> unlock(\u2026)");
        byte[] data = Files.readAllBytes(file);
        // The shortest valid file is 12 + 4 + 16 + 12 + 16 = 60 bytes: an empty ciphertext with
        // only the tag.
        if (data.length < MAGIC.length + 4 + SALT_BYTES + IV_BYTES + TAG_BITS / 8
                || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
            throw new WrongPasswordException();
        }
        var in = ByteBuffer.wrap(data, MAGIC.length, data.length - MAGIC.length);
        // ByteBuffer reads big-endian, which matches the putInt in header().
        int rounds = in.getInt();
        // A silly count is treated like a wrong password: both fail the same way.
        if (rounds < 1 || rounds > 10_000_000) {
            throw new WrongPasswordException();
        }
        byte[] fileSalt = new byte[SALT_BYTES];
        in.get(fileSalt);
        byte[] iv = new byte[IV_BYTES];
        in.get(iv);
        byte[] ciphertext = new byte[in.remaining()];
        in.get(ciphertext);

        // This uses the file's count, not this instance's, so a file written with a different
        // count still opens.
        SecretKey derived = derive(password, fileSalt, rounds);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, derived, new GCMParameterSpec(TAG_BITS, iv));
            // The header is rebuilt from the parsed fields, so any change to the count or salt in
            // the file breaks the tag check.
            cipher.updateAAD(header(rounds, fileSalt));
            byte[] plain = cipher.doFinal(ciphertext);
            var p = new Properties();
            p.load(new ByteArrayInputStream(plain));
            // Secrets are replaced only after the tag has verified. A wrong password leaves the
            // key, salt and secrets as they were.
            secrets.clear();
            p.forEach((k, v) -> secrets.put((String) k, (String) v));
            Arrays.fill(plain, (byte) 0);
        } catch (GeneralSecurityException e) {
            throw new WrongPasswordException();
        }

        // The key is set last, so unlocked() turns true only once the secrets are loaded.
        key = derived;
        salt = fileSalt;
        LOG.trace("< unlock done");
    }

    /**
     * Closes the file: the key and the secrets are reset.
     */
    public synchronized void lock() {
        LOG.trace("> lock()");
        key = null;
        salt = null;
        secrets.clear();
        LOG.trace("< lock done");
    }

    // Package-private: the secrets are read and changed through the CredentialService.
    synchronized Optional<String> get(String id) {
        requireUnlocked();
        return Optional.ofNullable(secrets.get(id));
    }

    synchronized void put(String id, String secret) throws IOException {
        LOG.trace("> put(id={})", id);
        requireUnlocked();
        secrets.put(id, secret);
        save();
        LOG.trace("< put done");
    }

    synchronized void remove(String id) throws IOException {
        LOG.trace("> remove(id={})", id);
        requireUnlocked();
        // A save happens only when something was removed. Removing an absent id writes nothing.
        if (secrets.remove(id) != null) {
            save();
        }
        LOG.trace("< remove done");
    }

    synchronized void retainOnly(Set<String> ids) throws IOException {
        LOG.trace("> retainOnly(\u2026)");
        requireUnlocked();
        if (secrets.keySet().retainAll(ids)) {
            save();
        }
        LOG.trace("< retainOnly done");
    }

    /**
     * Changes the password: the secrets are rewritten with a fresh salt, the key afterwards is the new one.
     *
     * <p>The store must be {@linkplain #unlocked unlocked}, and the old password is still checked against
     * the current key.
     */
    public synchronized void changePassword(char[] oldPassword, char[] newPassword)
            throws IOException, WrongPasswordException {
        LOG.trace("> changePassword(\u2026)");
        requireUnlocked();
        // Derive the old password's key from the file header, without decrypting the file once more.
        byte[] data = Files.readAllBytes(file);
        // The count and salt are read at fixed header offsets 12 and 16, without checking the
        // magic.
        int rounds = ByteBuffer.wrap(data, MAGIC.length, 4).getInt();
        byte[] fileSalt = Arrays.copyOfRange(data, MAGIC.length + 4, MAGIC.length + 4 + SALT_BYTES);
        byte[] check = derive(oldPassword, fileSalt, rounds).getEncoded();
        // The comparison takes constant time, so its duration does not reveal how many bytes
        // matched.
        if (!MessageDigest.isEqual(check, key.getEncoded())) {
            throw new WrongPasswordException();
        }
        salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        // The new key uses this instance's count, which may differ from the file's old count.
        // derive() records it, so save() writes the new count into the header.
        key = derive(newPassword, salt, iterations);
        save();
        LOG.trace("< changePassword done");
    }

    private void requireUnlocked() {
        if (key == null) {
            throw new IllegalStateException("The credential store is locked");
        }
    }

    private void save() throws IOException {
        try {
            var p = new Properties();
            p.putAll(secrets);
            var plain = new ByteArrayOutputStream();
            p.store(plain, null);

            byte[] iv = new byte[IV_BYTES];
            // Every save gets a fresh IV, because GCM must never reuse an IV under the same key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            // The header must carry the count and salt the key was derived with, or the next
            // unlock derives a different key.
            cipher.updateAAD(header(iterationsOfCurrentKey(), salt));
            byte[] encrypted = cipher.doFinal(plain.toByteArray());

            var out = ByteBuffer.allocate(MAGIC.length + 4 + SALT_BYTES + IV_BYTES + encrypted.length);
            out.put(header(iterationsOfCurrentKey(), salt)).put(iv).put(encrypted);
            write(out.array());
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt the credentials: " + e.getMessage(), e);
        }
    }

    // The iteration count of the most recent derivation, remembered by derive().
    private int keyIterations = -1;

    private int iterationsOfCurrentKey() {
        // Before any derivation (-1), the constructor's count is used.
        return keyIterations > 0 ? keyIterations : iterations;
    }

    private static byte[] header(int rounds, byte[] salt) {
        return ByteBuffer.allocate(MAGIC.length + 4 + SALT_BYTES)
                .put(MAGIC).putInt(rounds).put(salt).array();
    }

    /**
     * As a side effect this records rounds in keyIterations, which save() writes into the header.
     * It happens even when the caller then rejects the key.
     */
    private SecretKey derive(char[] password, byte[] salt, int rounds) {
        try {
            var factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            var spec = new PBEKeySpec(password, salt, rounds, KEY_BITS);
            SecretKey derived = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            // Clears the spec's copy of the password once the key is derived.
            spec.clearPassword();
            keyIterations = rounds;
            return derived;
        } catch (GeneralSecurityException e) {
            // The JVM lacks PBKDF2; not a user error.
            throw new IllegalStateException("PBKDF2 is not available: " + e.getMessage(), e);
        }
    }

    private void write(byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = Files.createTempFile(file.getParent(), "credentials", ".tmp");
        try {
            // 0600 before the content is there: the inverse order leaves a readable window.
            try {
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // Not a POSIX filesystem: no mode to set.
            }
            try (OutputStream out = Files.newOutputStream(temp)) {
                out.write(content);
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // This also runs after a successful move, when the temp file no longer exists. After a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
