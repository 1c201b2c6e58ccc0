package io.github.symelix.stemma.app.ai;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Any other service through a request template: the user writes the JSON body (with {@code $PROMPT}, {@code $SYSTEM} and {@code $MODEL}) and names the path to the answer text in the response.
 */
final class CustomProvider implements AiProvider {

  @Override
  public String complete(
      AiConfig config, String system, String prompt, String apiKey, Path repository)
      throws AiException, InterruptedException {
    if (config.endpoint().isBlank()) {
      throw new AiException("Enter the address of the service in the AI settings", false);
    }
    if (config.customBody().isBlank()) {
      throw new AiException("Enter a request template in the AI settings", false);
    }
    String body = fill(config.customBody(), system, prompt, config.model());
    // Checked before sending, so a broken template fails with its parse error and no request is
    // made.
    try {
      Json.parse(body);
    } catch (RuntimeException e) {
      throw new AiException(
          "The request template does not produce valid JSON: " + e.getMessage(), false, e);
    }
    HttpSupport.Response r =
        HttpSupport.post(
            config.endpoint(), headers(config.customHeaders(), apiKey), body, config.timeoutSeconds(), apiKey);
    // Any 2xx status counts as success; every other status, redirects included, becomes an
    // AiException through failure.
    if (r.status() / 100 != 2) {
      throw HttpSupport.failure(r, apiKey);
    }
    return answer(r.body(), config.customAnswerPath());
  }

  /** The template with its placeholders replaced by the values, quoted as JSON. */
  static String fill(String template, String system, String prompt, String model) {
    // Values go in as JSON-quoted strings, so the template puts the bare placeholder where a
    // string belongs, e.g. "content": $PROMPT.
    return template
        .replace("$PROMPT", Json.quote(prompt))
        .replace("$SYSTEM", Json.quote(system))
        .replace("$MODEL", Json.quote(model));
  }

  /** One {@code Name: value} line per header; {@code $API_KEY} in a value becomes the typed key. */
  static Map<String, String> headers(String lines, String apiKey) throws AiException {
    Map<String, String> headers = new LinkedHashMap<>();
    for (String line : lines.split("\\R")) {
      if (line.isBlank()) {
        continue;
      }
      int colon = line.indexOf(':');
      // colon <= 0 rejects lines without a colon and lines with an empty name. Only the first
      // colon splits, so values may contain colons. The offending line is shown with the key
      // hidden.
      if (colon <= 0) {
        throw new AiException(
            "A header must look like Name: value, not \"" + HttpSupport.hide(line, apiKey) + "\"", false);
      }
      String value = line.substring(colon + 1).strip();
      if (value.contains("$API_KEY")) {
        if (apiKey == null || apiKey.isBlank()) {
          throw new AiException("The headers use $API_KEY: choose an account in the AI settings", false);
        }
        value = value.replace("$API_KEY", apiKey);
      }
      headers.put(line.substring(0, colon).strip(), value);
    }
    return headers;
  }

  /** The answer text at {@code path}; without a path the whole body is taken as plain text. */
  static String answer(String body, String path) throws AiException {
    if (path == null || path.isBlank()) {
      return body.strip();
    }
    try {
      Object v = Json.path(Json.parse(body), path);
      // Numbers and booleans at the path are returned as text; objects, arrays, blank strings and
      // a missing value end in the exception below.
      if (v instanceof String s && !s.isBlank()) {
        return s.strip();
      }
      if (v != null && !(v instanceof Map) && !(v instanceof List)) {
        return String.valueOf(v);
      }
    } catch (RuntimeException e) {
      throw new AiException(
          "The answer of the service could not be read: " + e.getMessage(), false, e);
    }
    throw new AiException("The answer has no text at \"" + path + "\"", false);
  }
}
