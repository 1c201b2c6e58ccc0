package io.github.symelix.stemma.app.ai;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Orchestration of summarizing commits: prompt from a template, call to the service, parsing into
 * a summary, storing in the cache. Works for a single commit and for a set of commits.
 */
public final class CommitSummarizer {

  /** In-flight summarization that can be cancelled — before and during the request. */
  public static final class Task {
    private final CompletableFuture<CommitSummary.Summary> result = new CompletableFuture<>();
    private volatile AiCall call;
    private volatile boolean cancelled;

    /** Completes with the finished summary, or exceptionally with the cause — cancellation included. */
    public CompletableFuture<CommitSummary.Summary> result() {
      return result;
    }

    public void cancel() {
      // The flag is set before call is read, and describe sets call before reading the flag. With
      // both volatile, at least one side sees the other and cancels the request.
      cancelled = true;
      AiCall c = call;
      if (c != null) {
        c.cancel();
      }
      // The task fails at once. A later completion from the call is then ignored, since a
      // CompletableFuture completes only once.
      result.completeExceptionally(new AiException("Cancelled", false));
    }
  }

  private final AiService ai;
  private final SummaryCache cache;
  private final Supplier<String> language;

  public CommitSummarizer(AiService ai, SummaryCache cache) {
    // The language is the empty string, so it is marked as "[]" in the cache key.
    this(ai, cache, () -> "");
  }

  /** With the summary language read per call: a changed setting is honoured by the next summary. */
  public CommitSummarizer(AiService ai, SummaryCache cache, Supplier<String> language) {
    this.ai = ai;
    this.cache = cache;
    this.language = language;
  }

  public SummaryCache cache() {
    return cache;
  }

  /** The cache key: provider, model, template and language — and the ids. Changing the prompt
   *  makes the old summaries no-longer-looked-up, not wrongly shown. */
  private String cacheKey(List<String> ids) {
    AiConfig c = ai.config();
    // The language is appended to the template text, so a changed language gives a different key.
    return SummaryCache.key(c.provider().key(), c.model(),
        ai.templates().get("commit-summary") + "\n[" + language.get() + "]", ids);
  }

  /** An already available summary for these commits, if there is one. */
  public Optional<CommitSummary.Summary> cached(List<String> commitIds) {
    return cache.get(cacheKey(commitIds));
  }

  /** Asks the service and caches the result under the commit ids. The template is read now, at
   *  request time. */
  public Task describe(String repo, String branch, List<CommitData> data) {
    return describe(repo, branch, data, null);
  }

  /** As above, with the repository's path: a local tool works in it. */
  public Task describe(String repo, String branch, List<CommitData> data, Path repository) {
    var task = new Task();
    List<String> ids = data.stream().map(CommitData::id).toList();
    // The key is taken at request time, so a settings change during the request does not file the
    // summary under the new settings.
    String key = cacheKey(ids);
    String prompt = CommitSummary.buildPrompt(ai.templates().get("commit-summary"), repo, branch, data,
        ai.config(), language.get());
    AiCall call = ai.ask(prompt, repository);
    task.call = call;
    // A cancel may arrive before the call was handed over.
    if (task.cancelled) {
      call.cancel();
    }
    call.result().whenComplete((r, e) -> {
      if (e != null) {
        task.result.completeExceptionally(e);
        return;
      }
      CommitSummary.Summary s = CommitSummary.parse(r.text());
      // This still runs when the task was cancelled but the call succeeded anyway. The summary is
      // cached while the task stays failed.
      cache.put(key, s);
      task.result.complete(s);
    });
    return task;
  }
}
