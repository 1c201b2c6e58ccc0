package io.github.symelix.stemma.app.config;

import io.github.symelix.stemma.app.ui.WindowSizing;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.LongSupplier;

/**
 * Watches the window size while it is in the normal state — neither
 * maximised nor minimised nor full-screen — and remembers the last such size.
 * <p>
 * Every valid normal size is recorded with its time. When the window leaves
 * the normal state, the most recent size that was recorded at least
 * {@link #SETTLE_NANOS} earlier is frozen, so sizes reported just before the
 * state change do not count.
 */
public final class WindowMemory {

    /** The window state the memory observes. */
    public interface State {
        double width();

        double height();

        boolean maximized();

        boolean minimized();

        boolean fullScreen();
    }

    /** How old a size must be to count as settled. */
    static final long SETTLE_NANOS = 250_000_000;

    /** How long recorded sizes are kept around. */
    private static final long KEEP_NANOS = 5_000_000_000L;

    private final State state;

    private final LongSupplier nanos;

    /** One snapshot: the size that was on stage and when it was seen. */
    private record Seen(WindowSizing.Size size, long at) {
    }

    private final Deque<Seen> history = new ArrayDeque<>();

    private WindowSizing.Size before;

    /**
     * @param nanos a monotonic clock, for example {@code System::nanoTime}
     */
    public WindowMemory(State state, LongSupplier nanos) {
        this.state = state;
        this.nanos = nanos;
    }

    private boolean normal() {
        return !state.maximized() && !state.minimized() && !state.fullScreen();
    }

    /**
     * A size change: records the current size, if the window is normal and the
     * size valid, and drops snapshots that are no longer needed.
     */
    public void sizeChanged() {
        if (!normal()) return;
        var size = new WindowSizing.Size(state.width(), state.height());
        if (!size.valid()) return;
        long now = nanos.getAsLong();
        // Timestamps come from the monotonic clock, so their differences are elapsed nanoseconds.
        history.addLast(new Seen(size, now));
        // Keep only one snapshot older than KEEP_NANOS, so a settled size
        // always remains available.
        while (history.size() > 1) {
            // ArrayDeque has no accessor for its second element, so it is taken via the stream.
            var second = history.stream().skip(1).findFirst().orElseThrow();
            // The oldest snapshot is dropped only when the next one is also older than KEEP_NANOS,
            // so one settled snapshot always remains.
            if (now - second.at() <= KEEP_NANOS) break;
            history.removeFirst();
        }
    }

    /**
     * A state change: returning to the normal state clears the frozen size;
     * leaving it freezes the most recent settled snapshot.
     */
    public void stateChanged() {
        if (normal()) {
            before = null;
            return;
        }
        // Only the first state change freezes; going from maximised to full screen keeps the size
        // frozen on leaving normal.
        if (before != null) return; // one answer per non-normal phase
        long limit = nanos.getAsLong() - SETTLE_NANOS;
        Seen chosen = null;
        // History runs oldest first, so the last match is the newest settled one: snapshots at 0
        // s, 1.0 s and 1.9 s with a change at 2.0 s give a limit of 1.75 s and choose the 1.0 s
        // size.
        for (var seen : history) {
            if (seen.at() <= limit) chosen = seen;
        }
        // Null when no snapshot exists or all are younger than SETTLE_NANOS.
        before = chosen == null ? null : chosen.size();
    }

    /**
     * The last normal size: the current one while the window is normal
     * ({@code null} when invalid), otherwise the size frozen when it left the
     * normal state ({@code null} when none was settled).
     */
    public WindowSizing.Size last() {
        if (normal()) {
            var size = new WindowSizing.Size(state.width(), state.height());
            return size.valid() ? size : null;
        }
        return before;
    }

}
