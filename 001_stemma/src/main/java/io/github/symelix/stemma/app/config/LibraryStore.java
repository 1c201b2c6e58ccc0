package io.github.symelix.stemma.app.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the library as plain {@code key=value} pairs in a {@code .properties}
 * file: the ordered list of repositories, each saved as {@code repo.0},
 * {@code repo.1}, … Missing files load as empty; corrupt files are reported and
 * treated as empty as well, so a damaged configuration never prevents the app
 * from starting.
 */
public final class LibraryStore {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryStore.class);

    private static final String PREFIX = "repo.";

    private final Path file;

    /** Creates a store that persists to the given file. */
    public LibraryStore(Path file) {
        this.file = file;
    }

    /** The default location, next to the settings file in the config directory. */
    public static Path defaultFile() {
        // The library file sits in the same directory as the settings file.
        return SettingsStore.defaultFile().resolveSibling("library.properties");
    }

    /** Loads the library; empty when the file is missing or unreadable. */
    public List<Path> load() {
        LOG.trace("> load()");
        if (!Files.isRegularFile(file)) {
            LOG.trace("< load done");
            return List.of();
        }
        var properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            LOG.warn("Cannot read library {}: {} — starting with an empty library", file, e.getMessage());
            LOG.trace("< load done");
            return List.of();
        }
        var result = new ArrayList<Path>();
        // Reading stops at the first missing index, so with repo.0 and repo.2 only repo.0 is
        // loaded; save always writes contiguous indices.
        for (int i = 0; properties.containsKey(PREFIX + i); i++) {
            try {
                // An invalid path skips only that entry; the loop goes on with the next index.
                result.add(Path.of(properties.getProperty(PREFIX + i)));
            } catch (InvalidPathException e) {
                LOG.warn("Ignoring invalid library entry {}", properties.getProperty(PREFIX + i));
            }
        }
        LOG.trace("< load done");
        return result;
    }

    /** Saves the library, overwriting any previous content. */
    public void save(List<Path> repositories) throws IOException {
        LOG.trace("> save(…)");
        var properties = new Properties();
        for (int i = 0; i < repositories.size(); i++) {
            properties.setProperty(PREFIX + i, repositories.get(i).toString());
        }
        Files.createDirectories(file.getParent());
        // The temp file sits in the target directory so the move can be atomic; readers never see
        // a half-written library.
        var temp = Files.createTempFile(file.getParent(), "library", ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            properties.store(out, "Stemma library");
        } catch (IOException e) {
            // On a write failure the temp file is removed and the previous library file stays
            // untouched.
            Files.deleteIfExists(temp);
            throw e;
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        LOG.trace("< save done");
    }

}
