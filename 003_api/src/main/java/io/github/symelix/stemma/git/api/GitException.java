package io.github.symelix.stemma.git.api;

/**
 * A Git operation that failed. Unchecked, so the backend interfaces throw it without declaring it;
 * the message is the sentence shown to the user.
 */
public class GitException extends RuntimeException {

    public GitException(String message) {
        super(message);
    }

    public GitException(String message, Throwable cause) {
        super(message, cause);
    }
}
