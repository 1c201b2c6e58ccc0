/*
 * Test helpers for code that needs the JavaFX toolkit. start() brings the platform up once per
 * JVM; call() and run() hand work to the JavaFX thread and block for the result, and waitFor() and
 * fire() poll through call() until the scene shows what a test expects. nodes() and find() walk a
 * node tree depth first, and pick() fires a menu item by text or id.
 */
package io.github.symelix.stemma.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;

/** For tests that need JavaFX: starts the toolkit once, runs code on its thread and finds nodes. */
public final class FxTest {

    /**
     * Read and written only inside the synchronized start(), which guards it.
     */
    private static boolean started;

    private FxTest() {}

    /** Starts the toolkit unless it runs already; it stays up for the later tests. */
    public static synchronized void start() {
        if (!started) {
            // Set before the startup attempt, so later calls skip it even when the toolkit was
            // found already running.
            started = true;
            // Keeps the toolkit alive when a test closes its last window, so later tests can still
            // use it.
            Platform.setImplicitExit(false);
            try {
                Platform.startup(() -> {});
            } catch (IllegalStateException alreadyRunning) {
                // Started by other code in this JVM.
            }
        }
    }

    /**
     * Runs {@code action} on the JavaFX thread (at once when called there) and returns its result;
     * what it throws is thrown here.
     */
    public static <T> T call(Callable<T> action) throws Exception {
        start();
        // Running inline is needed here: blocking on a runLater from the JavaFX thread would wait
        // for the very thread that must run it.
        if (Platform.isFxApplicationThread()) {
            return action.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // A stuck action ends in a TimeoutException after 20 seconds instead of hanging the
            // test run.
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the action's own exception; an Error is wrapped in IllegalStateException,
            // since only Exception is declared.
            throw e.getCause() instanceof Exception x ? x : new IllegalStateException(e.getCause());
        }
    }

    /** Runs {@code action} on the JavaFX thread. */
    public static void run(Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Waits (up to 20 s) until the condition, read on the JavaFX thread, holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline taken from nanoTime, which is not affected by changes to the wall clock.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!call(condition)) {
            // Checked after each failed read, so the condition is always read at least once before
            // a timeout.
            assertTrue(System.nanoTime() < end, "timed out waiting");
            Thread.sleep(50);
        }
    }

    /** {@code root} and the nodes below it, in scene order; a scroll pane's content even before it has a skin. */
    public static Stream<Node> nodes(Node root) {
        // A ScrollPane's content is not among its children until a skin exists, so it is taken
        // from getContent(); null content yields no nodes.
        Stream<Node> below = root instanceof ScrollPane s ? Stream.ofNullable(s.getContent())
                : root instanceof Parent p ? p.getChildrenUnmodifiable().stream() : Stream.empty();
        return Stream.concat(Stream.of(root), below.flatMap(FxTest::nodes));
    }

    /** The nodes of this type at or below {@code root}, in scene order. */
    public static <T> List<T> find(Node root, Class<T> type) {
        return nodes(root).filter(type::isInstance).map(type::cast).toList();
    }

    /** Fires the first button below {@code root} with this text or id once it is there (screens paint anew). */
    public static void fire(Node root, String textOrId) throws Exception {
        // Finding and firing happen in one call on the JavaFX thread, so the button fired is the
        // one just found; when none is there the result is false and waitFor tries again after 50
        // ms.
        waitFor(() -> {
            Optional<ButtonBase> button = find(root, ButtonBase.class).stream()
                    .filter(b -> textOrId.equals(b.getText()) || textOrId.equals(b.getId())).findFirst();
            button.ifPresent(ButtonBase::fire);
            return button.isPresent();
        });
    }

    /** Fires the first menu item with this text or id; on the JavaFX thread. */
    public static void pick(List<MenuItem> items, String textOrId) {
        // Only the first match fires; no match fails the test with an AssertionError.
        items.stream().filter(i -> textOrId.equals(i.getText()) || textOrId.equals(i.getId())).findFirst()
                .orElseThrow(() -> new AssertionError("No menu item " + textOrId)).fire();
    }
}
