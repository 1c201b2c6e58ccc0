package io.github.symelix.stemma.app.ai;

import java.nio.file.Path;

/**
 * A backend that answers an AI consultation.
 */
interface AiProvider {

    /**
     * Runs one consultation.
     *
     * @param config provider, model, timeout and further settings
     * @param system system prompt
     * @param prompt prompt text
     * @param apiKey key for cloud services
     * @param workDir folder for tool calls
     * @return the assistant text
     * @throws AiException when the consultation fails
     */
    String complete(AiConfig config, String system, String prompt, String apiKey, Path workDir)
            throws AiException, InterruptedException;
}
