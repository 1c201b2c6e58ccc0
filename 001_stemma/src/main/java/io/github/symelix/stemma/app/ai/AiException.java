package io.github.symelix.stemma.app.ai;

/** A failed AI call; the message is shown to the user. */
public final class AiException extends Exception {

    /** Whether trying the same call again may succeed (a timeout, a busy service). */
    private final boolean retryable;

    public AiException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public AiException(String message, boolean retryable, Throwable cause) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean retryable() { return retryable; }
}
