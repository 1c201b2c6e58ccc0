package io.github.symelix.stemma.app.ai;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Asks the AI. A call is a {@link AiCall}: once started in the background ({@link #ask}) it reports its outcome through the
 * handle and can be cancelled, so nothing blocks.
 *
 * <p>{@link #ask} is the whole pipeline: switched on at all, local-only, key. Switched off or local-only, it never gets so far as
 * a connection. The prompt goes through {@link PromptGuard} on the way out.
 */
public final class AiService {

  /** Where the API keys live. */
  public interface ApiKeys {
    Optional<String> key(String accountId, String endpoint) throws AiException;
  }

  private final Supplier<AiConfig> config;
  private final ApiKeys keys;
  private final PromptTemplates templates;

  public AiService(Supplier<AiConfig> config, ApiKeys keys, PromptTemplates templates) {
    this.config = config;
    this.keys = keys;
    this.templates = templates;
  }

  /** The same service over a different configuration source. */
  public AiService withConfig(Supplier<AiConfig> other) {
    return new AiService(other, keys, templates);
  }

  public AiConfig config() {
    return config.get();
  }

  public boolean enabled() {
    return config.get().enabled();
  }

  public PromptTemplates templates() {
    return templates;
  }

  /** Sends a short fixed prompt to check that the configured service answers. */
  public AiCall test() {
    return ask("Reply with the single word OK.");
  }

  /** Sends {@code prompt} to the configured service in a background thread and reports the answer through the handle. */
  public AiCall ask(String prompt) {
    return ask(prompt, null);
  }

  /** As above, with the repository's path: local tools work in it. */
  public AiCall ask(String prompt, Path repository) {
    var call = new AiCall();
    // The config is read once per call, so the check and the background request both use the same
    // settings even if they change in between.
    AiConfig c = config.get();
    try {
      check(c);
    } catch (AiException e) {
      call.fail(e);
      return call;
    }
    // The thread is created unstarted and attached to the handle first, so the handle already
    // holds it before the request can report anything.
    var t = Thread.ofVirtual().name("ai-request").unstarted(() -> {
      try {
        call.succeed(run(c, prompt, repository));
      } catch (AiException e) {
        call.fail(e);
      } catch (InterruptedException e) {
        // An interrupt between tries or during the back-off sleep ends up here and is reported as
        // a cancellation that is not retried.
        call.fail(new AiException("Cancelled", false));
      } catch (RuntimeException e) {
        call.fail(new AiException("Unexpected problem: " + e, false, e));
      }
    });
    call.attach(t);
    t.start();
    return call;
  }

  /** Whether {@code c} may send anything out at all; throws the reason if not. */
  static void check(AiConfig c) throws AiException {
    if (!c.enabled()) {
      throw new AiException("AI is switched off in the settings", false);
    }
    if (c.localOnly() && c.provider() == AiProviderKind.COPILOT_CLI) {
      throw new AiException("\"Local only\" is on in the AI settings: GitHub Copilot sends the data to GitHub. Use the local tool"
          + " or a local address.", false);
    }
    // Only the HTTP providers are checked by address. An endpoint that cannot be parsed yields an
    // empty host, which is not local, so it is refused.
    if (c.localOnly() && c.provider() != AiProviderKind.LOCAL_TOOL && c.provider() != AiProviderKind.COPILOT_CLI
        && !isLocalUrl(endpointOf(c))) {
      throw new AiException("\"Local only\" is on in the AI settings: " + hostOf(endpointOf(c))
          + " is not on this computer. Use the local tool or a local address.", false);
    }
  }

  /** The endpoint {@code c} talks to — and the address whose account's key it gets. */
  static String endpointOf(AiConfig c) {
    return switch (c.provider()) {
      case ANTHROPIC -> AnthropicProvider.url(c.endpoint());
      case OPENAI -> OpenAiProvider.url(c.endpoint());
      case GITHUB_MODELS -> OpenAiProvider.url("https://models.github.ai/inference", c.endpoint());
      case CUSTOM -> c.endpoint();
      // Tool providers have no URL. The empty string is never parsed as an address here, because
      // check rules them out first.
      case LOCAL_TOOL, COPILOT_CLI -> "";
    };
  }

  static boolean isLocalUrl(String url) {
    String host = hostOf(url).toLowerCase(Locale.ROOT);
    // The "127." prefix covers the whole IPv4 loopback range. URI.getHost returns IPv6 literals in
    // brackets, hence "[::1]".
    return host.equals("localhost") || host.endsWith(".localhost") || host.startsWith("127.")
        || host.equals("::1") || host.equals("[::1]");
  }

  private static String hostOf(String url) {
    try {
      // URI.create throws IllegalArgumentException on bad syntax. A string without a scheme has a
      // null host. Both give "".
      String h = URI.create(url.strip()).getHost();
      return h == null ? "" : h;
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  // Runs on the request's background thread; the AiLog trace is therefore bracketed per thread.
  private AiResult run(AiConfig c, String prompt, Path repository) throws AiException, InterruptedException {
    AiLog.begin();
    try {
      return doRun(c, prompt, repository);
    } finally {
      AiLog.end();
    }
  }

  private AiResult doRun(AiConfig c, String prompt, Path repository) throws AiException, InterruptedException {
    long start = System.nanoTime();

    // The guard runs once before the retry loop, so every try sends the same cut and masked text.
    var guarded = PromptGuard.apply(prompt, c.redactSecrets(), c.maxPromptChars());
    String system = templates.get("system");
    if (AiLog.enabled()) {
      AiLog.info("REQUEST", c.provider() + " model=" + c.model() + " endpoint=" + endpointOf(c)
          + " maxTokens=" + c.maxTokens() + " timeout=" + c.timeoutSeconds() + "s retries=" + c.retries()
          + " maxPromptChars=" + c.maxPromptChars() + " localOnly=" + c.localOnly()
          + " redactSecrets=" + c.redactSecrets()
          + (c.accountId().isBlank() ? "" : " account=" + c.accountId())
          + (repository == null ? "" : "\nrepository: " + repository));
      AiLog.info("SYSTEM PROMPT (" + system.length() + " characters)", system);
      AiLog.info("PROMPT (" + guarded.text().length() + " characters"
          + (guarded.truncated() ? ", cut to the limit" : "")
          + (guarded.redactions() > 0 ? ", " + guarded.redactions() + " secret(s) masked" : "") + ")", guarded.text());
    }

    // Local tools get no key from us; everyone else gets a saved account's key where there is one.
    String key = null;
    boolean viaTool = c.provider() == AiProviderKind.LOCAL_TOOL || c.provider() == AiProviderKind.COPILOT_CLI;
    if (!viaTool && !c.accountId().isBlank()) {
      // The key is looked up by account and address, so one account can hold different keys for
      // different endpoints.
      key = keys.key(c.accountId(), c.provider() == AiProviderKind.CUSTOM ? c.endpoint() : endpointOf(c)).orElse(null);
    }

    AiProvider provider = switch (c.provider()) {
      case ANTHROPIC -> new AnthropicProvider();
      case OPENAI -> new OpenAiProvider();
      case GITHUB_MODELS -> OpenAiProvider.gitHubModels();
      case CUSTOM -> new CustomProvider();
      case LOCAL_TOOL, COPILOT_CLI -> new LocalToolProvider();
    };

    int tries = 0;
    AiException last = null;
    // A negative retries counts as 0. The loop makes retries + 1 tries, e.g. retries=2 gives at
    // most 3.
    for (int attempt = 0; attempt <= Math.max(0, c.retries()); attempt++) {
      // Checked before each try, so a cancel during a failed try stops here without sending
      // another request.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedException();
      }
      tries++;
      if (attempt > 0) {
        AiLog.info("RETRY", "try " + (attempt + 1) + " of " + (Math.max(0, c.retries()) + 1));
      }
      try {
        String text = provider.complete(c, system, guarded.text(), key, repository);
        long millis = (System.nanoTime() - start) / 1_000_000;
        AiLog.info("ANSWER (" + text.length() + " characters, " + millis + " ms, " + tries
            + (tries == 1 ? " try)" : " tries)"), text);
        return new AiResult(text, millis, tries, guarded.truncated(), guarded.redactions());
      } catch (AiException e) {
        last = e;
        AiLog.warn("ERROR", e.getMessage() + (e.retryable() ? " (may be tried again)" : ""));
        if (!e.retryable()) {
          throw e;
        }
        // There is no sleep after the last try. With retries=2 the waits are 1 s and then 2 s.
        if (attempt < c.retries()) {
          Thread.sleep(1000L * (attempt + 1));   // back off a little longer before each further try
        }
      }
    }
    // After all tries failed, the last retryable error is thrown as it is.
    throw last == null ? new AiException("No answer", false) : last;
  }
}
