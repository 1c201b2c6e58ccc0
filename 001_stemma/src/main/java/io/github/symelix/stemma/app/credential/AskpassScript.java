package io.github.symelix.stemma.app.credential;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.git.api.Askpass;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.slf4j.LoggerFactory;

/**
 * Installs the {@link Askpass} helper script as an ordinary, executable file in stemma's
 * configuration directory.
 */
public final class AskpassScript {
    private AskpassScript() {
    }

    /**
     * Where the helper is placed: the {@code ssh} directory below the configuration directory.
     */
    public static Path directory() {
        return AppDirs.configDir().resolve("ssh");
    }

    /**
     * Writes the script if it is missing or out of date and returns its path, or {@code null} if
     * it cannot be written.
     */
    public static Path install(Path directory) {
        // The script's file name comes from Askpass; this class only decides the directory it
        // lands in.
        Path script = directory.resolve(Askpass.fileName());
        try {
            Files.createDirectories(directory);
            byte[] wanted = Askpass.script().getBytes(StandardCharsets.UTF_8);
            // Rewrite only when the file is missing or its content differs.
            if (!Files.isRegularFile(script) || !Arrays.equals(Files.readAllBytes(script), wanted)) {
                Files.write(script, wanted);
            }
            // This runs even when the file was not rewritten, so an existing copy that lost its
            // executable bit gets it back. The second true makes it executable for the owner only.
            script.toFile().setExecutable(true, true);
            return script;
        } catch (IOException e) {
            LoggerFactory.getLogger(AskpassScript.class).warn(
                    "Cannot write {}: {}", script, e.getMessage());
            // Callers get null rather than an exception, so a failure to install never propagates.
            return null;
        }
    }
}
