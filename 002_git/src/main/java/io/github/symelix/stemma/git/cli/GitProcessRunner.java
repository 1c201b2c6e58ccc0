package io.github.symelix.stemma.git.cli;

import io.github.symelix.stemma.git.api.GitException;
import io.github.symelix.stemma.git.api.GitOptions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@code git} subprocesses for the CLI backend: builds the command
 * line, applies the hardened and configured environment, and returns the
 * raw byte output.
 *
 * <p>The current {@link GitOptions}'s {@link GitOptions#effectiveConfig()
 * effective configuration} is read at every spawn and passed as one-shot
 * {@code git -c k=v} flags, so a live reconfiguration is picked up by the
 * next process without writing any repository configuration.
 *
 * <p>Output is drained on virtual threads so that neither pipe can fill up
 * and block the child. Children that exceed their deadline get their whole
 * descendant tree destroyed.
 */
final class GitProcessRunner {

    private static final Logger LOG = LoggerFactory.getLogger(GitProcessRunner.class);

    /**
     * stdout stays raw bytes for callers that need exact output; only stderr is decoded, as UTF-8,
     * since it is only used for messages.
     */
    record Result(int exitCode, byte[] stdout, String stderr) {
        boolean succeeded() {
            return exitCode == 0;
        }

        String stdoutText() {
            return new String(stdout, StandardCharsets.UTF_8);
        }
    }

    /**
     * How long a "normal" git command may run before it is declared hung.
     */
    static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);
    /**
     * Generous deadline for network operations, which may legitimately be
     * slow.
     */
    static final Duration NETWORK_TIMEOUT = Duration.ofMinutes(10);

    /**
     * Shared executor for the I/O drainers.
     */
    private static final ExecutorService IO = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Total {@code git} processes spawned through this class.
     */
    static final java.util.concurrent.atomic.AtomicLong STARTED =
        new java.util.concurrent.atomic.AtomicLong();

    private final Path executable;
    /**
     * Per-runner environment additions, applied over the hardened base
     * environment.
     */
    private final Map<String, String> extraEnvironment;

    /**
     * The toolkit options, read at every spawn so a live reconfiguration
     * takes effect on the next process. Passed as one-shot {@code -c}
     * flags only.
     */
    private final java.util.concurrent.atomic.AtomicReference<GitOptions> options;

    /**
     * Extra one-shot {@code key=value} config of a scoped runner, applied
     * after the options' entries.
     */
    private final List<String> extraConfig;

    GitProcessRunner(Path executable) {
        this(executable, Map.of());
    }

    GitProcessRunner(Path executable, Map<String, String> extraEnvironment) {
        this(executable, extraEnvironment,
            new java.util.concurrent.atomic.AtomicReference<>(GitOptions.none()), List.of());
    }

    private GitProcessRunner(Path executable, Map<String, String> extraEnvironment,
                             java.util.concurrent.atomic.AtomicReference<GitOptions> options,
                             List<String> extraConfig) {
        this.executable = executable;
        // Copied so later changes to the caller's map or list cannot alter a runner. Map.copyOf
        // and List.copyOf throw on null keys, values or elements.
        this.extraEnvironment = Map.copyOf(extraEnvironment);
        // The options reference is shared, not copied: runners made by with() see every setOptions
        // call on this runner, and this runner sees theirs.
        this.options = options;
        this.extraConfig = List.copyOf(extraConfig);
    }

    /**
     * A scoped runner sharing this one's options, layering the extra
     * environment and one-shot config on top.
     */
    GitProcessRunner with(Map<String, String> environment, List<String> configuration) {
        // Keys in the new environment override inherited ones. New config pairs are appended after
        // the inherited ones, so they come later on the command line.
        Map<String, String> env = new java.util.LinkedHashMap<>(extraEnvironment);
        env.putAll(environment);
        List<String> config = new java.util.ArrayList<>(extraConfig);
        config.addAll(configuration);
        return new GitProcessRunner(executable, env, options, config);
    }

    Path executable() {
        return executable;
    }

    /**
     * The current options (read at every spawn).
     */
    GitOptions options() {
        return options.get();
    }

    /**
     * Atomically replaces the options used for the next spawns; a
     * {@code null} resets them to {@link GitOptions#none()}.
     */
    void setOptions(GitOptions newOptions) {
        options.set(newOptions == null ? GitOptions.none() : newOptions);
    }

    /**
     * Runs {@code git <args>} in {@code workDir} and returns its stdout,
     * or throws on a non-zero exit.
     */
    byte[] run(Path workDir, String... args) {
        // Always uses DEFAULT_TIMEOUT; network commands need execute with NETWORK_TIMEOUT instead.
        Result result = execute(workDir, DEFAULT_TIMEOUT, args);
        if (!result.succeeded()) {
            throw new GitException(describeFailure(args, result));
        }
        return result.stdout();
    }

    /**
     * Runs {@code git <args>} in {@code workDir} and reports the result
     * without interpreting the exit code.
     */
    Result execute(Path workDir, Duration timeout, String... args) {
        return execute(workDir, timeout, null, args);
    }

    /**
     * Runs {@code git <args>} feeding {@code stdin}, if not {@code null},
     * to the process's standard input.
     */
    Result execute(Path workDir, Duration timeout, byte[] stdin, String... args) {
        LOG.trace("> git {} in {}", subcommand(args), workDir);
        long startedAt = System.nanoTime();

        List<String> command = new java.util.ArrayList<>();
        command.add(executable.toString());
        // Keeps git from piping output through a pager.
        command.add("--no-pager");
        // Never allow the ext:: remote helper, which runs arbitrary commands.
        command.add("-c");
        command.add("protocol.ext.allow=never");
        // Toolkit options as one-shot -c flags, read at every spawn so a
        // live reconfiguration takes effect on the next process.
        GitOptions current = options.get();
        addConfig(command, current);
        // Arguments go last: every -c flag has to come before the subcommand, because git reads it
        // only as a global option.
        command.addAll(List.of(args));

        ProcessBuilder builder = new ProcessBuilder(command);
        if (workDir != null) {
            builder.directory(workDir.toFile());
        }
        // The map starts as a copy of this JVM's environment. Order matters: hardening first, then
        // the options' changes, then extraEnvironment. Each step can override the ones before it.
        Map<String, String> env = builder.environment();
        harden(env);
        applyEnvironment(env, current);
        env.putAll(extraEnvironment);

        // Subcommands that may create commits get the default identity
        // through the environment when no author is set or configured.
        if (current.defaultIdentity() != null && current.defaultIdentity().isComplete()
                && NEEDS_IDENTITY.contains(subcommand(args))) {
            addIdentityFallback(env, workDir, current.defaultIdentity());
        }

        Process process;
        try {
            // Counted before start(), so a spawn that fails to start is still counted.
            STARTED.incrementAndGet();
            process = builder.start();
        } catch (java.io.IOException e) {
            throw new GitException("Cannot run git (" + executable + "): " + e.getMessage(), e);
        }
        CompletableFuture<byte[]> stdout = CompletableFuture.supplyAsync(
            () -> readAll(process.getInputStream()), IO);
        CompletableFuture<byte[]> stderr = CompletableFuture.supplyAsync(
            () -> readAll(process.getErrorStream()), IO);

        // stdin is always closed, even when there is no input. A git that reads stdin then sees
        // EOF instead of waiting until the deadline.
        try (java.io.OutputStream in = process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin);
            }
        } catch (java.io.IOException ignored) {
            // The process may exit without draining stdin (e.g. a usage
            // error before reading it); the exit code reports the failure.
        }

        try {
            // On timeout the tree is killed before throwing, so the child's pipes close and the
            // drainer threads can finish.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                killTree(process);
                throw new GitException("git " + subcommand(args) + " timed out after "
                    + timeout.toSeconds() + " s");
            }
            // Once the child has exited, EOF should come quickly. The 5 s bound stops a descendant
            // that still holds the pipes from blocking this call forever.
            byte[] out = stdout.get(5, TimeUnit.SECONDS);
            byte[] err = stderr.get(5, TimeUnit.SECONDS);
            LOG.trace("< git {} exit {} after {} ms", subcommand(args), process.exitValue(),
                (System.nanoTime() - startedAt) / 1_000_000);
            return new Result(process.exitValue(), out, new String(err, StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            killTree(process);
            // The interrupt flag is restored after killing the child, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new GitException("Interrupted while running git " + subcommand(args), e);
        } catch (ExecutionException | java.util.concurrent.TimeoutException e) {
            killTree(process);
            throw new GitException(
                "Cannot read output of git " + subcommand(args) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Applied before the options' environment and extraEnvironment, so both can still override
     * these values.
     */
    private static void harden(Map<String, String> env) {
        // Stable messages (error parsing, test assertions).
        env.put("LC_ALL", "C");
        // Never block on a terminal prompt (credentials, ssh passphrase).
        env.put("GIT_TERMINAL_PROMPT", "0");
        // Reads must not write to the repository (opportunistic index
        // refresh by commands such as `git status`).
        env.put("GIT_OPTIONAL_LOCKS", "0");
        // No editor may ever open: a needed message must be provided.
        env.put("GIT_EDITOR", "true");
        // No editor on auto-merge messages either.
        env.put("GIT_MERGE_AUTOEDIT", "no");
        // The environment never redirects repository resolution: git
        // discovers the repository from its working directory, and an
        // inherited GIT_DIR is scrubbed, not obeyed.
        env.remove("GIT_DIR");
        env.remove("GIT_WORK_TREE");
        env.remove("GIT_INDEX_FILE");
    }

    /**
     * Applies the declarative {@link GitOptions.EnvChange} to the
     * environment map: {@code remove} strips, explicit {@code set} wins,
     * {@code setIfAbsent} only fills gaps.
     */
    private static void applyEnvironment(Map<String, String> env, GitOptions options) {
        GitOptions.EnvChange change = options.environment();
        // Removal runs before setIfAbsent, so a removed key can be filled again. For example,
        // removing X and then setIfAbsent X=1 leaves X=1.
        change.remove().forEach(env::remove);
        env.putAll(change.set());
        for (Map.Entry<String, String> entry : change.setIfAbsent().entrySet()) {
            env.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Subcommands that may create commits and therefore need an identity.
     */
    private static final java.util.Set<String> NEEDS_IDENTITY =
        java.util.Set.of("commit", "merge", "stash", "tag", "pull",
            "cherry-pick", "revert", "rebase", "am");

    /**
     * Environment-based fallback for the default identity: the author and
     * committer variables are set only for a name or e-mail that is
     * neither already in the environment nor configured for this
     * repository ({@code user.name}/{@code user.email}). Nothing is
     * written anywhere.
     */
    private void addIdentityFallback(Map<String, String> env, Path workDir,
                                     GitOptions.Identity identity) {
        // Only the author variables are checked. The committer variables are set alongside them
        // and never decide anything on their own.
        boolean hasName = env.containsKey("GIT_AUTHOR_NAME");
        boolean hasEmail = env.containsKey("GIT_AUTHOR_EMAIL");
        if (!hasName || !hasEmail) {
            // One probe for both keys.
            Result configured = probeConfig(workDir, "user.name", "user.email");
            // A failed or timed-out probe has empty stdout, so both keys count as unconfigured and
            // the fallback applies.
            hasName |= configured.stdoutText().lines().anyMatch(l -> l.startsWith("user.name "));
            hasEmail |= configured.stdoutText().lines().anyMatch(l -> l.startsWith("user.email "));
        }
        if (!hasName) {
            env.put("GIT_AUTHOR_NAME", identity.name());
            env.put("GIT_COMMITTER_NAME", identity.name());
        }
        if (!hasEmail) {
            env.put("GIT_AUTHOR_EMAIL", identity.email());
            env.put("GIT_COMMITTER_EMAIL", identity.email());
        }
    }

    /** Adds the options' config and, on top, the scoped per-runner config as -c flags. */
    private void addConfig(List<String> command, GitOptions current) {
        for (Map.Entry<String, String> entry : current.effectiveConfig().entrySet()) {
            command.add("-c");
            command.add(entry.getKey() + "=" + entry.getValue());
        }
        for (String pair : extraConfig) {
            command.add("-c");
            command.add(pair);
        }
    }

    /**
     * Reads the repository-effective values of the given keys
     * ({@code git config --get-regexp}) with a separate git process.
     */
    private Result probeConfig(Path workDir, String... keys) {
        java.util.List<String> command = new java.util.ArrayList<>(List.of(
            executable.toString(), "--no-pager"));
        GitOptions current = options.get();
        addConfig(command, current);
        command.addAll(List.of("config", "--get-regexp",
            "^(" + String.join("|", keys).replace(".", "\\.") + ")$"));
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workDir != null) {
            builder.directory(workDir.toFile());
        }
        harden(builder.environment());
        // Uses the same hardening, options' environment and per-runner environment as the command
        // it probes for.
        applyEnvironment(builder.environment(), current);
        builder.environment().putAll(extraEnvironment);
        try {
            STARTED.incrementAndGet();
            Process process = builder.start();
            // Closed at once: the probe never reads input.
            process.getOutputStream().close();
            CompletableFuture<byte[]> out = CompletableFuture.supplyAsync(
                () -> readAll(process.getInputStream()), IO);
            CompletableFuture<byte[]> err = CompletableFuture.supplyAsync(
                () -> readAll(process.getErrorStream()), IO);
            if (!process.waitFor(DEFAULT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                killTree(process);
                return new Result(-1, new byte[0], "timed out");
            }
            return new Result(process.exitValue(), out.get(5, TimeUnit.SECONDS),
                new String(err.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8));
        } catch (java.io.IOException | ExecutionException | java.util.concurrent.TimeoutException e) {
            // The probe never throws. Every failure becomes exit code -1 with a short reason in
            // stderr.
            return new Result(-1, new byte[0], String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(-1, new byte[0], "interrupted");
        }
    }

    /**
     * An I/O error reads as empty output rather than failing the whole call.
     */
    private static byte[] readAll(java.io.InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            return new byte[0];
        }
    }

    private static void killTree(Process process) {
        // Descendants are destroyed before the parent, while they can still be found through it.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /**
     * Returns the first argument not starting with "-". For example, {"--no-optional-locks",
     * "status"} gives "status". Returns "" when args is empty or every argument starts with "-".
     */
    private static String subcommand(String[] args) {
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                return arg;
            }
        }
        return "";
    }

    static String describeFailure(String[] args, Result result) {
        // Only the first line of stderr is kept; empty stderr gives "no error output".
        String firstLine = result.stderr().strip().lines().findFirst().orElse("no error output");
        return "git " + subcommand(args) + " failed (exit " + result.exitCode() + "): " + firstLine;
    }
}
