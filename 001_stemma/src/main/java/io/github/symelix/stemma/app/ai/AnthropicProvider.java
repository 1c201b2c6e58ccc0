/*
 * Builds a request for Anthropic's messages API from the configuration, posts it through
 * HttpSupport and reads the reply's text back out of the JSON. The complete method checks the
 * model name and key before anything is sent, resolves the address with url and hands the response
 * body to answer. The url method falls back to the default base and adds the messages path unless
 * it is already there.
 */
package io.github.symelix.stemma.app.ai;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Anthropic's messages API: key in a header, the answer among content blocks. */
final class AnthropicProvider implements AiProvider {

  static final String DEFAULT_ENDPOINT = "https://api.anthropic.com";
  /**
   * Sent as the anthropic-version header on every request.
   */
  static final String VERSION = "2023-06-01";

  @Override
  public String complete(AiConfig config, String system, String prompt, String apiKey, Path repository)
      throws AiException, InterruptedException {
    // Both checks throw non-retryable exceptions, so AiService's retry loop stops at once and
    // nothing goes out.
    if (config.model().isBlank()) {
      throw new AiException("Enter a model name in the AI settings", false);
    }
    if (apiKey == null || apiKey.isBlank()) {
      throw new AiException("This service needs an API key: choose an account in the AI settings", false);
    }
    var body = new LinkedHashMap<String, Object>();
    body.put("model", config.model());
    body.put("max_tokens", config.maxTokens());
    // A blank system prompt leaves the system field out of the body entirely.
    if (!system.isBlank()) {
      body.put("system", system);
    }
    body.put("messages", List.of(Map.of("role", "user", "content", prompt)));

    HttpSupport.Response r = HttpSupport.post(url(config.endpoint()),
        Map.of("x-api-key", apiKey, "anthropic-version", VERSION), Json.write(body),
        config.timeoutSeconds(), apiKey);
    // Any status outside 200–299 becomes the exception that HttpSupport.failure builds from the
    // response.
    if (r.status() / 100 != 2) {
      throw HttpSupport.failure(r, apiKey);
    }
    return answer(r.body());
  }

  static String url(String endpoint) {
    String base = endpoint == null || endpoint.isBlank() ? DEFAULT_ENDPOINT : endpoint.strip().replaceAll("/+$", "");
    if (base.endsWith("/v1/messages")) {
      return base;
    }
    return base.endsWith("/v1") ? base + "/messages" : base + "/v1/messages";
  }

  /** The text blocks of the answer, in order. */
  static String answer(String body) throws AiException {
    try {
      Object content = Json.path(Json.parse(body), "content");
      if (content instanceof List<?> blocks) {
        var texts = new ArrayList<String>();
        for (Object b : blocks) {
          // Blocks of another type, or whose text is not a string, are skipped.
          if (Json.path(b, "type") instanceof String t && t.equals("text")
              && Json.path(b, "text") instanceof String s) {
            texts.add(s);
          }
        }
        if (!texts.isEmpty()) {
          // The text blocks are joined with no separator and then stripped as a whole.
          return String.join("", texts).strip();
        }
      }
    } catch (RuntimeException e) {
      // Malformed JSON surfaces here as a non-retryable failure.
      throw new AiException("The answer of the service could not be read: " + e.getMessage(), false, e);
    }
    // Reached when content is not a list or holds no text block.
    throw new AiException("The answer of the service has no text", false);
  }
}
