package io.github.symelix.stemma.app.ai;

import java.util.concurrent.CompletableFuture;

/** A handle to a call running in the background. */
public final class AiCall {

    private final CompletableFuture<AiResult> result = new CompletableFuture<>();
    /**
     * The field is volatile so that cancel(), running on another thread, sees the attached worker.
     */
    private volatile Thread worker;

    public CompletableFuture<AiResult> result() { return result; }

    /**
     * Aborts the call: the result fails with a cancellation error and the worker is interrupted.
     */
    public void cancel() {
        // This has no effect if the result already completed, but the worker is still interrupted.
        result.completeExceptionally(new AiException("Cancelled", false));
        // A local copy is taken so the null check and the interrupt act on the same thread.
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
    }

    /** Remembers the thread running the call. */
    void attach(Thread thread) { this.worker = thread; }

    void fail(AiException e) { result.completeExceptionally(e); }

    void succeed(AiResult r) { result.complete(r); }
}
