package io.github.symelix.stemma.app.ai;

/** A successful AI call with metadata. */
public record AiResult(
        String text,
        long millis,
        /** Number of attempts. */
        int tries,
        /** Whether the prompt was trimmed to the allowed size. */
        boolean truncated,
        /** Number of redactions before sending. */
        int redactions
) {}
