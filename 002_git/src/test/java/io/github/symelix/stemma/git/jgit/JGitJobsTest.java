package io.github.symelix.stemma.git.jgit;

import io.github.symelix.stemma.git.BackendJobs;
import io.github.symelix.stemma.git.api.GitBackend;

import java.util.List;
import java.util.ServiceLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The jobs through the built-in JGit backend. */
class JGitJobsTest extends BackendJobs {

    @Override
    protected GitBackend backend() {
        return new JGitBackend();
    }

    @Test
    void builtInBackendIsFoundThroughServiceLoader() {
        assertEquals(List.of(JGitBackend.ID), ServiceLoader.load(GitBackend.class).stream()
                .map(p -> p.get().id()).toList());
    }
}
