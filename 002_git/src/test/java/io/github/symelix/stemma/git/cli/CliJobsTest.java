/*
 * Runs the inherited BackendJobs against a CliGitBackend that drives one git installation, chosen
 * when the class loads.
 */
package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.BackendJobs;
import io.github.symelix.stemma.git.api.GitBackend;

import java.util.Map;

/** The jobs through the system git that discovery finds, blind to the user's global and system configuration. */
class CliJobsTest extends BackendJobs {

    /**
     * Resolved once when the class loads, so a missing or too old git fails the whole class at
     * load time instead of skipping its jobs.
     */
    private static final GitInstallation GIT = new GitDiscovery().findBest()
            .orElseThrow(() -> new IllegalStateException("No system git 2.30+ found"));

    @Override
    protected GitBackend backend() {
        // Pointing the global config at /dev/null and setting GIT_CONFIG_NOSYSTEM leaves only
        // repository configuration for git to read.
        return new CliGitBackend(GIT, Map.of("GIT_CONFIG_GLOBAL", "/dev/null", "GIT_CONFIG_NOSYSTEM", "1"));
    }
}
