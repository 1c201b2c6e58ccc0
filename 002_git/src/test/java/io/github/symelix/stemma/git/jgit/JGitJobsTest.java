/*
 * Runs the shared BackendJobs against the built-in JGitBackend. For the whole class, JGit's
 * process-wide SystemReader is swapped so that user and system configuration come from files in an
 * empty temporary directory. The swap happens before any job runs and is undone after all of them.
 * One extra job checks which backends ServiceLoader finds.
 */
package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.BackendJobs;
import io.github.symelix.stemma.git.api.GitBackend;

import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs through the built-in JGit backend, blind to the user's and the system's configuration. */
class JGitJobsTest extends BackendJobs {

    /**
     * The user and system files resolved inside this directory are never created by this class, so
     * JGit loads them as empty configuration.
     */
    @TempDir
    static Path noConfig;
    /**
     * Kept so restore can put back the process-wide reader, which later test classes in the same
     * JVM would otherwise inherit.
     */
    private static SystemReader original;

    @BeforeAll
    static void repositoryConfigurationOnly() {
        original = SystemReader.getInstance();
        // Delegate forwards every other call to the original reader, so only the two configuration
        // lookups change.
        SystemReader.setInstance(new SystemReader.Delegate(original) {
            @Override
            public FileBasedConfig openUserConfig(Config parent, FS fs) {
                return new FileBasedConfig(parent, noConfig.resolve("user").toFile(), fs);
            }

            @Override
            public FileBasedConfig openSystemConfig(Config parent, FS fs) {
                return new FileBasedConfig(parent, noConfig.resolve("system").toFile(), fs);
            }
        });
    }

    @AfterAll
    static void restore() {
        SystemReader.setInstance(original);
    }

    @Override
    protected GitBackend backend() {
        return new JGitBackend();
    }

    @Test
    void builtInBackendIsFoundThroughServiceLoader() {
        // Exactly one provider, the JGit one, must be registered on the test classpath; any other
        // registered backend makes this fail.
        assertEquals(List.of(JGitBackend.ID), ServiceLoader.load(GitBackend.class).stream()
                .map(p -> p.get().id()).toList());
    }
}
