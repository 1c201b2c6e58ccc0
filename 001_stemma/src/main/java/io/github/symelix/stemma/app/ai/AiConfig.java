package io.github.symelix.stemma.app.ai;

import java.util.Arrays;
import java.util.List;

/**
 * Configuration of an AI call.
 */
public record AiConfig(
        boolean enabled,
        AiProviderKind provider,
        /** Endpoint of the web service. */
        String endpoint,
        /** Model name. */
        String model,
        /** Account ID for the custom provider. */
        String accountId,
        int maxPromptChars,
        int maxTokens,
        int timeoutSeconds,
        int retries,
        boolean localOnly,
        List<String> excludePatterns,
        boolean redactSecrets,
        /** Command line of the tool for Copilot CLI and the local tool. */
        String toolCommand,
        /** Working folder for tool calls. */
        String toolWorkDir,
        /** Custom web service: extra headers. */
        String customHeaders,
        /** Custom web service: body template. */
        String customBody,
        /** Custom web service: path to the answer text within the answer. */
        String customAnswerPath
) {

    /** Patterns of files that never leave the computer given as the default. */
    public static final String DEFAULT_EXCLUDES =
            "*.pem, *.key, *.p12, *.pfx, .env*, id_rsa*, id_ed25519*, *.kdbx";

    public AiConfig {
        // This is an immutable copy. A null list or a null element throws NullPointerException.
        excludePatterns = List.copyOf(excludePatterns);
    }

    /** Whether sending can start at all. */
    public boolean configured() {
        if (!enabled) {
            return false;
        }
        // The switch is exhaustive, so a new provider kind needs a case here. A null model,
        // endpoint or tool command throws here.
        return switch (provider) {
            case ANTHROPIC, OPENAI, GITHUB_MODELS -> !model.isBlank();
            case CUSTOM -> !endpoint.isBlank();
            case LOCAL_TOOL, COPILOT_CLI -> !toolCommand.isBlank();
        };
    }

    /** Splits the exclude list by commas or line breaks. */
    public static List<String> parsePatterns(String text) {
        // A null text counts as empty. Blank entries are dropped, and strip also removes the \r of
        // \r\n. For example, "*.pem, ,\r\n.env*" gives [*.pem, .env*].
        return Arrays.stream((text == null ? "" : text).split("[,\\n]"))
                .map(String::strip).filter(s -> !s.isEmpty()).toList();
    }
}
