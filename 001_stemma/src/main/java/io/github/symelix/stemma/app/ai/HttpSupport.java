package io.github.symelix.stemma.app.ai;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * One HTTP request with one response, shared by all providers. The client uses the default proxy settings, follows no
 * redirects, and never lets the key into a message shown to the user or written to a log. Requests and answers go to {@link AiLog} when logging is on.
 */
final class HttpSupport {

  record Response(int status, String body) {}

  private HttpSupport() {}

  /**
   * POSTs {@code body} as JSON and returns the status and the answer body; network trouble becomes a readable, retryable {@link AiException}. {@code secretToHide} is
   * replaced with {@code ***} in the request log, in the response log and in every error message.
   */
  static Response post(
      String url,
      Map<String, String> headers,
      String body,
      int timeoutSeconds,
      String secretToHide)
      throws AiException, InterruptedException {
    URI uri;
    try {
      // Only http and https with a host are accepted; URI.create throws IllegalArgumentException
      // on malformed text, which is reported the same way.
      uri = URI.create(url.strip());
      if (uri.getScheme() == null
          || (!uri.getScheme().equals("https") && !uri.getScheme().equals("http"))
          || uri.getHost() == null) {
        throw new AiException("Not a valid web address: " + url, false);
      }
    } catch (IllegalArgumentException e) {
      throw new AiException("Not a valid web address: " + url, false);
    }
    // At least one second, since HttpRequest.Builder rejects a zero or negative timeout. The
    // connect timeout is the smaller of this and 15 seconds: 120 gives 15, 5 gives 5.
    Duration timeout = Duration.ofSeconds(Math.max(1, timeoutSeconds));
    // No redirects are followed, so a 3xx reaches the caller as a non-2xx status.
    HttpClient client =
        HttpClient.newBuilder()
            .connectTimeout(timeout.compareTo(Duration.ofSeconds(15)) < 0 ? timeout : Duration.ofSeconds(15))
            .proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    HttpRequest.Builder request =
        HttpRequest.newBuilder(uri)
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    headers.forEach(request::header);
    if (AiLog.enabled()) {
      StringBuilder sent = new StringBuilder("POST ").append(uri);
      sent.append("\nContent-Type: application/json");
      // Header values go through AiLog.maskHeaders and the whole text through AiLog.hide before it
      // is logged.
      AiLog.maskHeaders(headers).forEach((name, value) -> sent.append('\n').append(name).append(": ").append(value));
      sent.append("\n\n").append(body);
      AiLog.info("HTTP REQUEST", AiLog.hide(sent.toString(), secretToHide));
    }
    long start = System.nanoTime();
    try {
      HttpResponse<String> response =
          client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      String answered =
          "HTTP " + response.statusCode() + " after " + (System.nanoTime() - start) / 1_000_000
              + " ms\n\n" + AiLog.hide(response.body(), secretToHide);
      if (response.statusCode() / 100 == 2) {
        AiLog.info("HTTP RESPONSE", answered);
      } else {
        AiLog.warn("HTTP RESPONSE", answered);
      }
      return new Response(response.statusCode(), response.body());
    } catch (HttpTimeoutException e) {
      AiLog.warn("HTTP FAILED", "no answer within " + timeoutSeconds + " seconds");
      throw new AiException(
          "The service did not answer within " + timeoutSeconds + " seconds", true, e);
    } catch (IOException e) {
      AiLog.warn("HTTP FAILED", hide(String.valueOf(e), secretToHide));
      throw new AiException(
          // A refused connection or an unknown host name comes without a message.
          "Cannot reach " + uri.getHost() + ": "
              + (e.getMessage() == null ? "no connection could be made" : hide(e.getMessage(), secretToHide)),
          true,
          e);
    }
  }

  /** A one-line message for a status outside 2xx, with the service's own complaint when it sent one. */
  static AiException failure(Response r, String secretToHide) {
    String detail = errorText(r.body());
    detail = hide(detail, secretToHide);
    String s;
    switch (r.status()) {
      case 401, 403 -> s = "The service refused the API key";
      case 429 -> s = "The service says there were too many requests";
      case 404 -> s = "The address or the model was not found";
      case 400 -> s = "The service rejected the request";
      default ->
          s = r.status() >= 500 ? "The service has a problem" : "The service answered with an error";
    }
    String what = s;
    // Only 429 and 5xx are retryable; e.g. 503 reads "The service has a problem (HTTP 503):
    // <detail>".
    boolean retry = r.status() == 429 || r.status() >= 500;
    return new AiException(
        what + " (HTTP " + r.status() + ")" + (detail.isEmpty() ? "" : ": " + detail), retry);
  }

  /** The complaint a service puts in its error body: the common {@code error.message} shape first. */
  private static String errorText(String body) {
    if (body == null || body.isBlank()) {
      return "";
    }
    try {
      Object json = Json.parse(body);
      // Paths are tried in order and the first non-blank string wins; an error value that is not a
      // string falls through to the next path.
      for (String path : new String[] {"error.message", "error", "message", "detail"}) {
        Object v = Json.path(json, path);
        if (v instanceof String s && !s.isBlank()) {
          return shorten(s);
        }
      }
    } catch (RuntimeException ignored) {
      // not JSON, use the raw body below
    }
    // Non-JSON bodies, and JSON without a usable message, are shown raw.
    return shorten(body);
  }

  private static String shorten(String s) {
    // Whitespace runs collapse to one space to keep the message on one line; beyond 300 characters
    // it is cut and ends in an ellipsis.
    String one = s.strip().replaceAll("\\s+", " ");
    return one.length() > 300 ? one.substring(0, 300) + "…" : one;
  }

  /** A copy of {@code text} with the key replaced by {@code ***}, so a message can be shown. */
  static String hide(String text, String key) {
    // A blank key leaves the text alone; String.replace with an empty target would put *** between
    // every character.
    return key == null || key.isBlank() ? text : text.replace(key, "***");
  }
}
