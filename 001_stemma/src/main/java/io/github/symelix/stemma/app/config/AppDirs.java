package io.github.symelix.stemma.app.config;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration directory, next to the application itself.
 *
 * <p>Resolution order: the explicit override (system property
 * {@code stemma.config.dir}, environment variable {@code STEMMA_CONFIG_DIR})
 * &rarr; {@code config} below {@code stemma.home} &rarr; {@code stemma-config}
 * directly next to the JAR &rarr; a {@code stemma-config} folder in the
 * working directory.</p>
 */
public final class AppDirs {

    /** System property with the absolute configuration directory (takes precedence). */
    public static final String CONFIG_DIR_PROPERTY = "stemma.config.dir";

    /** Environment variable with the absolute configuration directory. */
    public static final String CONFIG_DIR_ENV = "STEMMA_CONFIG_DIR";

    /**
     * System property with the installation root — configuration below
     * {@code config/}, logs below {@code logs/}.
     */
    public static final String HOME_PROPERTY = "stemma.home";

    /** System property with the directory of the log files (takes precedence). */
    public static final String LOG_DIR_PROPERTY = "stemma.log.dir";

    /** Environment variable with the directory of the log files. */
    public static final String LOG_DIR_ENV = "STEMMA_LOG_DIR";

    private AppDirs() {}

    /** The configuration directory for this installation. */
    public static Path configDir() {
        // Path.of("") made absolute is the current working directory.
        return resolve(System.getProperties(), System.getenv(),
                codeSourceDirectory(), Path.of("").toAbsolutePath());
    }

    /** The directory for log files — defaults to a {@code logs} folder next to the JAR. */
    public static Path logDir() {
        return resolveLogDir(System.getProperties(), System.getenv(),
                codeSourceDirectory(), Path.of("").toAbsolutePath());
    }

    /**
     * Order: explicit log directory (property before environment), then logs inside an explicit
     * config directory, then logs below stemma.home, next to the JAR, or in the working directory.
     */
    static Path resolveLogDir(Properties properties, Map<String, String> env,
            Path jarDirectory, Path workingDirectory) {
        // A blank property counts as unset and falls through to the environment variable.
        String explicit = properties.getProperty(LOG_DIR_PROPERTY);
        if (explicit == null || explicit.isBlank()) {
            explicit = env.get(LOG_DIR_ENV);
        }
        if (explicit != null && !explicit.isBlank()) {
            return Path.of(explicit.strip()).toAbsolutePath().normalize();
        }
        String configured = properties.getProperty(CONFIG_DIR_PROPERTY);
        if (configured == null || configured.isBlank()) {
            configured = env.get(CONFIG_DIR_ENV);
        }
        if (configured != null && !configured.isBlank()) {
            // With an explicit config directory the logs go inside it. With stemma.home they sit
            // beside config/ instead.
            return Path.of(configured.strip()).resolve("logs").toAbsolutePath().normalize();
        }
        String home = properties.getProperty(HOME_PROPERTY);
        if (home != null && !home.isBlank()) {
            return Path.of(home.strip()).resolve("logs").toAbsolutePath().normalize();
        }
        if (jarDirectory != null) {
            return jarDirectory.resolve("logs").toAbsolutePath().normalize();
        }
        return workingDirectory.resolve("logs").toAbsolutePath().normalize();
    }

    /** Resolves the configuration directory from the given sources. */
    static Path resolve(Properties properties, Map<String, String> env,
            Path jarDirectory, Path workingDirectory) {
        // The system property beats the environment variable. A blank value falls through to the
        // next source.
        String explicit = properties.getProperty(CONFIG_DIR_PROPERTY);
        if (explicit == null || explicit.isBlank()) {
            explicit = env.get(CONFIG_DIR_ENV);
        }
        if (explicit != null && !explicit.isBlank()) {
            return Path.of(explicit.strip()).toAbsolutePath().normalize();
        }
        String home = properties.getProperty(HOME_PROPERTY);
        if (home != null && !home.isBlank()) {
            return Path.of(home.strip()).resolve("config").toAbsolutePath().normalize();
        }
        if (jarDirectory != null) {
            // The JAR case uses stemma-config, while the home case uses plain config.
            return jarDirectory.resolve("stemma-config").toAbsolutePath().normalize();
        }
        return workingDirectory.resolve("stemma-config").toAbsolutePath().normalize();
    }

    /** The directory of the JAR the code runs from — {@code null} if not run from a JAR. */
    static Path codeSourceDirectory() {
        try {
            CodeSource source = AppDirs.class.getProtectionDomain().getCodeSource();
            if (source == null) {
                return null;
            }
            Path location = Path.of(source.getLocation().toURI());
            // When running from a class directory the location is a directory, so this yields null
            // and the working directory is used.
            return Files.isRegularFile(location) ? location.getParent() : null;
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Points the JavaFX cache into the configuration directory unless a cache
     * directory is already set.
     */
    public static void keepJavaFxCacheLocal() {
        // A cache directory already set, for example on the command line, stays untouched.
        if (System.getProperty("javafx.cachedir") == null) {
            System.setProperty("javafx.cachedir", configDir().resolve("cache").toString());
        }
    }
}
