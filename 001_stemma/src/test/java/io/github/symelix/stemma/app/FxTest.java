package io.github.symelix.stemma.app;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** For tests that need JavaFX: starts the toolkit once and runs code on its thread. */
public final class FxTest {

    private static boolean started;

    private FxTest() {}

    /** Starts the toolkit unless it runs already; it stays up for the later tests. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Platform.setImplicitExit(false);
            try {
                Platform.startup(() -> {});
            } catch (IllegalStateException alreadyRunning) {
                // Started by other code in this JVM.
            }
        }
    }

    /** Runs {@code action} on the JavaFX thread and returns its result; what it throws is thrown here. */
    public static <T> T call(Callable<T> action) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception x ? x : new IllegalStateException(e.getCause());
        }
    }
}
