package io.github.symelix.stemma.app.ai;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls an API compatible with the OpenAI Chat Completions API - the OpenAI endpoint by default.
 *
 * <p>Used for OpenAI, GitHub Models and compatible services: they differ in the endpoint
 * and headers, the form of the call is the same.</p>
 */
final class OpenAiProvider implements AiProvider {

    /**
     * Used by the no-argument constructor and by url(String).
     */
    static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1";

    /** The OpenAI-compatible endpoint of GitHub Models. */
    static final String GITHUB_MODELS_ENDPOINT = "https://models.github.ai/inference";

    private final String defaultEndpoint;

    /** Headers sent with every request, with or without a key. */
    private final Map<String, String> extraHeaders;

    OpenAiProvider() {
        this(DEFAULT_ENDPOINT, Map.of());
    }

    /**
     * The header map is kept as given and copied on each request.
     */
    OpenAiProvider(final String defaultEndpoint, final Map<String, String> extraHeaders) {
        this.defaultEndpoint = defaultEndpoint;
        this.extraHeaders = extraHeaders;
    }

    /**
     * @return A provider for GitHub Models: its own default endpoint, the GitHub Accept header
     *         and a pinned API version
     */
    static OpenAiProvider gitHubModels() {
        // These headers go with every GitHub Models request, even one without a key.
        return new OpenAiProvider(GITHUB_MODELS_ENDPOINT, Map.of(
                "Accept", "application/vnd.github+json",
                "X-GitHub-Api-Version", "2022-11-28"));
    }

    @Override
    public String complete(final AiConfig config, final String system, final String prompt,
            final String apiKey, final Path repository) throws AiException, InterruptedException {
        if (config.model().isBlank()) {
            throw new AiException("Enter a model name in the AI settings", false);
        }
        final List<Map<String, String>> messages = new ArrayList<>();
        if (!system.isBlank()) {
            messages.add(Map.of("role", "system", "content", system));
        }
        messages.add(Map.of("role", "user", "content", prompt));

        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", config.model());
        body.put("max_tokens", config.maxTokens());
        body.put("messages", messages);

        // The extra headers are sent even without a key
        final Map<String, String> headers = new LinkedHashMap<>(extraHeaders);
        if (apiKey != null && !apiKey.isBlank()) {
            headers.put("Authorization", "Bearer " + apiKey);
        }
        final HttpSupport.Response r = HttpSupport.post(
                url(defaultEndpoint, config.endpoint()), headers,
                Json.write(body), config.timeoutSeconds(), apiKey);
        // Any status outside 200..299 becomes an exception.
        if (r.status() / 100 != 2) {
            throw HttpSupport.failure(r, apiKey);
        }
        return answer(r.body());
    }

    /**
     * @return The chat-completions URL for an endpoint that may be just a base URL
     */
    static String url(final String endpoint) {
        return url(DEFAULT_ENDPOINT, endpoint);
    }

    /**
     * @return As above, with the given default endpoint used when no endpoint is configured;
     *         a configured endpoint always wins
     */
    static String url(final String defaultEndpoint, final String endpoint) {
        String base = endpoint == null || endpoint.isBlank() ? defaultEndpoint
                : endpoint.strip().replaceAll("/+$", "");
        return base.endsWith("/chat/completions") ? base : base + "/chat/completions";
    }

    /**
     * The text of the answer of the service.
     *
     * @throws AiException If the answer cannot be read or carries no text
     */
    static String answer(final String body) throws AiException {
        try {
            // Only the first choice is read. Content that is not a non-blank string falls through
            // to "has no text".
            final Object content = Json.path(Json.parse(body), "choices.0.message.content");
            if (content instanceof String s && !s.isBlank()) {
                return s.strip();
            }
        } catch (final RuntimeException e) {
            throw new AiException("The answer of the service could not be read: " + e.getMessage(),
                    false, e);
        }
        throw new AiException("The answer of the service has no text", false);
    }
}
