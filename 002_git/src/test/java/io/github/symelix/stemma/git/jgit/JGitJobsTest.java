package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.BackendJobs;
import io.github.symelix.stemma.git.api.GitBackend;

/** The jobs through the built-in JGit backend. */
class JGitJobsTest extends BackendJobs {

    @Override
    protected GitBackend backend() {
        return new JGitBackend();
    }
}
