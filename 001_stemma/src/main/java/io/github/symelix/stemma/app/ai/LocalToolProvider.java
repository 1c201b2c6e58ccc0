package io.github.symelix.stemma.app.ai;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.io.ExternalMergeTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a command-line tool installed on this computer instead of calling an online service.
 *
 * <p>In the configured command the token {@code $PROMPT} stands for the complete prompt and
 * {@code $MODEL} for the chosen model. A command without {@code $PROMPT} gets the prompt on its
 * standard input. What the tool prints on standard output is the answer.</p>
 */
final class LocalToolProvider implements AiProvider {

    @Override
    public String complete(AiConfig config, String system, String prompt, String apiKey,
            Path repository) throws AiException, InterruptedException {
        // An empty or blank command yields no words, and there is no program to start.
        final List<String> words = ExternalMergeTool.tokenize(config.toolCommand());
        if (words.isEmpty()) {
            throw new AiException("Enter the command of the tool in the AI settings", false);
        }
        // With $PROMPT in the command the prompt is handed over as an argument;
        // otherwise the tool reads it from its standard input.
        final boolean promptAsArgument = words.stream().anyMatch(word -> word.contains("$PROMPT"));
        // A blank system prompt is left out. Otherwise it comes first, separated from the prompt
        // by one blank line.
        final String input = system.isBlank() ? prompt : system + "\n\n" + prompt;
        final List<String> command = new ArrayList<>();
        for (final String word : words) {
            // $MODEL is replaced before $PROMPT. Text "$MODEL" inside the prompt therefore stays
            // literal, because the prompt is inserted afterwards.
            command.add(word.replace("$MODEL", config.model()).replace("$PROMPT", input));
        }
        // The length of command-line arguments is limited by the system: a longer prompt
        // would make the start of the tool fail, so it is refused here with a clear message.
        if (promptAsArgument && input.length() > maxArgumentChars()) {
            throw new AiException(
                    "The prompt is too long to hand to the tool as an argument ("
                            + input.length() + " characters, at most about "
                            + maxArgumentChars()
                            + " fit): lower \"Longest prompt\" in the AI settings, or use a tool"
                            + " that reads its standard input.", false);
        }
        // A bare program name is looked up with ToolLookup, and the tool is started
        // with the search path found there.
        String program = words.get(0);
        // Only a word with no '/' or '\' is looked up. Any word with a separator, even a relative
        // one, is started as given.
        final boolean bare = !program.contains("/") && !program.contains("\\");
        String searchPath = null;
        if (bare) {
            final Optional<Path> found = ToolLookup.find(program);
            if (found.isEmpty()) {
                throw new AiException("The program \"" + program
                        + "\" was not found: not on the PATH of Stemma, nor on the PATH of your"
                        + " login shell, nor in the usual folders (~/.local/bin, /opt/homebrew/bin,"
                        + " /usr/local/bin \u2026). Enter its full path in the AI settings, for example"
                        + " /Users/you/.local/bin/" + program + ".", false);
            }
            // The first word becomes the resolved path. The found search path is also set as PATH
            // so that programs the tool starts itself can be found.
            command.set(0, found.get().toString());
            searchPath = ToolLookup.searchPath();
        }
        final Path dir = workDir(config.toolWorkDir(), repository);
        if (AiLog.enabled()) {
            final List<String> shown = new ArrayList<>(command);
            // The log shows the program as configured, with each word quoted as needed;
            // the resolved path follows on its own line.
            shown.set(0, program);
            // Only built when logging is on, so the quoting work is skipped otherwise.
            AiLog.info("COMMAND", String.join(" ", shown.stream()
                    .map(LocalToolProvider::quoted).toList())
                    + (bare ? "\nprogram: " + command.get(0) : "")
                    + "\nworking folder: " + dir
                    + "\nprompt goes to: " + (promptAsArgument ? "the arguments ($PROMPT)"
                            : "standard input"));
        }
        final Process process;
        try {
            // No shell is involved. Quotes, '$' and other special characters in the words reach
            // the tool unchanged.
            final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
            if (searchPath != null) {
                builder.environment().put("PATH", searchPath);
            }
            process = builder.start();
        } catch (final IOException e) {
            throw new AiException("Cannot start the tool \"" + words.get(0) + "\": " + e.getMessage(),
                    false, e);
        }
        try {
            // Both output streams are read at the same time, so that the pipes never fill up.
            final CompletableFuture<byte[]> out =
                    CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
            final CompletableFuture<byte[]> err =
                    CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            // Closing standard input signals end of input. Without it, a tool that reads its input
            // would wait until the timeout.
            try (OutputStream stdin = process.getOutputStream()) {
                // A tool that takes the prompt as an argument only gets a closed input
                if (!promptAsArgument) {
                    stdin.write(input.getBytes(StandardCharsets.UTF_8));
                }
            } catch (final IOException e) {
                // A tool that does not read its input may close the pipe
            }
            // On timeout the exception leaves through the finally block, which kills the tool.
            if (!process.waitFor(config.timeoutSeconds(), TimeUnit.SECONDS)) {
                throw new AiException(
                        "The tool did not finish within " + config.timeoutSeconds() + " seconds",
                        true);
            }
            // The process has exited, but the reader may still be draining the pipe. It gets up to
            // 5 more seconds.
            final String text = new String(out.get(5, TimeUnit.SECONDS),
                    StandardCharsets.UTF_8).strip();
            AiLog.info("EXIT", "code " + process.exitValue());
            if (process.exitValue() != 0) {
                // Only the first line of the error output goes into the message. An empty error
                // output gives just the exit code.
                final String why = new String(err.get(5, TimeUnit.SECONDS),
                        StandardCharsets.UTF_8).strip().lines().findFirst().orElse("");
                throw new AiException("The tool ended with code " + process.exitValue()
                        + (why.isEmpty() ? "" : ": " + why), false);
            }
            if (text.isEmpty()) {
                throw new AiException("The tool printed nothing", false);
            }
            return text;
        } catch (final ExecutionException | TimeoutException e) {
            throw new AiException("Cannot read the output of the tool: " + e.getMessage(), false, e);
        } finally {
            // Child processes of the tool must not outlive it: descendants first, then the tool.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    /** The word as it would have to be written on a shell command line (for the log). */
    private static String quoted(final String word) {
        // Shell single-quoting for the log only. For example, it's becomes 'it'\''s', and an empty
        // word becomes ''.
        return word.isEmpty() || word.matches(".*[\\s\"'$&|;<>()`\\\\].*")
                ? "'" + word.replace("'", "'\\''") + "'" : word;
    }

    /** How long the prompt may be as an argument - less on Windows. */
    static int maxArgumentChars() {
        // Compared in chars against the prompt length: 28,000 when the OS name contains "win",
        // 100,000 otherwise.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                .contains("win") ? 28_000 : 100_000;
    }

    /**
     * The folder the tool is started in: the configured one (absolute, or relative to the
     * repository) if it exists, otherwise the repository itself, and without a repository
     * the configuration folder. If none can be used, the current folder.
     */
    static Path workDir(final String configured, final Path repository) {
        try {
            // A repository that is null or not an existing folder counts as none, so relative
            // settings then fall back further.
            final Path repo = repository != null && Files.isDirectory(repository) ? repository : null;
            final String text = configured == null ? "" : configured.strip();
            if (!text.isEmpty()) {
                final Path p = Path.of(text);
                if (p.isAbsolute()) {
                    if (Files.isDirectory(p)) {
                        return p;
                    }
                } else if (repo != null) {
                    // The relative setting is resolved against the repository and normalized.
                    // "../x" therefore points beside the repository.
                    final Path inRepo = repo.resolve(p).normalize();
                    if (Files.isDirectory(inRepo)) {
                        return inRepo;
                    }
                }
            }
            if (repo != null) {
                return repo;
            }
            final Path def = AppDirs.configDir();
            // The configuration folder is created so that ProcessBuilder gets an existing working
            // folder.
            Files.createDirectories(def);
            return def;
        } catch (final InvalidPathException | IOException e) {
            // An unparsable configured path or a failed folder creation both end here.
            return Path.of(System.getProperty("user.dir", "."));
        }
    }

    /**
     * A read error yields no bytes. A failed standard output then surfaces as "printed nothing" or
     * through the exit code.
     */
    private static byte[] readAll(final InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (final IOException e) {
            return new byte[0];
        }
    }
}
