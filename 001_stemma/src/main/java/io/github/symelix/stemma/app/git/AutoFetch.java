package io.github.symelix.stemma.app.git;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Schedules background fetches per branch.
 *
 * <p>A fetch is due when the configured interval has passed since the
 * last one of this branch. Failures push the next attempt out (doubling,
 * capped at an hour, or at the interval if that is longer); success
 * resets the pushback. While a fetch of a branch runs, no other one is
 * due for it.
 *
 * <p>Only the first failure of an error streak is reported; repeats stay
 * quiet until a fetch succeeds again.
 */
public final class AutoFetch {

    static final Duration MAX_BACKOFF = Duration.ofHours(1);
    static final Duration FIRST_DELAY = Duration.ofMinutes(1);
    public static final int MIN_MINUTES = 1;
    public static final int MAX_MINUTES = 1440;

    /** Clamps a configured value into the supported minute range. */
    public static Duration interval(int minutes) {
        // Out-of-range values are clamped rather than rejected: 0 or a negative value gives 1
        // minute, and 5000 gives 1440 (one day).
        return Duration.ofMinutes(Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, minutes)));
    }

    /**
     * due is the earliest instant the next fetch may start. failures counts consecutive failures,
     * and announced records whether the current streak was already reported.
     */
    private static final class Entry {
        Instant due;
        int failures;
        boolean announced;
        boolean running;
    }

    /** id -> per-branch fetch schedule. */
    private final Map<String, Entry> entries = new HashMap<>();

    /**
     * Whether a background fetch is due for this branch now. A branch
     * seen for the first time is not fetched at once; its clock starts
     * here and the first fetch is due after the interval or
     * {@link #FIRST_DELAY}, whichever is shorter.
     */
    public synchronized boolean due(String id, Instant now, Duration interval) {
        Entry e = entries.get(id);
        if (e == null) {
            e = new Entry();
            // With a 10-minute interval the first fetch is due 1 minute after the branch is first
            // seen. With a 30-second interval it is due after 30 seconds.
            e.due = now.plus(interval.compareTo(FIRST_DELAY) < 0
                    ? interval : FIRST_DELAY);
            entries.put(id, e);
        }
        // running is tested first, so a branch with a fetch in flight is never due, even when
        // overdue. A fetch is due from the due instant itself, not only after it.
        return !e.running && !now.isBefore(e.due);
    }

    /** A fetch of this branch has begun. */
    public synchronized void started(String id) {
        // This creates the entry when due() never saw the id. Its due instant is then set once
        // succeeded() or failed() reports the end.
        entries.computeIfAbsent(id, k -> new Entry()).running = true;
    }

    /** The fetch succeeded: next one in a full interval, errors reset. */
    public synchronized void succeeded(String id, Instant now, Duration interval) {
        Entry e = entries.computeIfAbsent(id, k -> new Entry());
        e.running = false;
        e.failures = 0;
        e.announced = false;
        e.due = now.plus(interval);
    }

    /** The fetch failed: back off. True when this is the first failure of
     * the current error streak — the one the user is told about. */
    public synchronized boolean failed(String id, Instant now, Duration interval) {
        Entry e = entries.computeIfAbsent(id, k -> new Entry());
        e.running = false;
        e.failures++;
        // With a 10-minute interval, the 1st failure waits 20 minutes, the 2nd 40 and the 3rd or
        // later 60 (the cap).
        e.due = now.plus(backoff(interval, e.failures));
        // announced stays set until succeeded() clears it, so only the first failure of a streak
        // returns true.
        boolean first = !e.announced;
        e.announced = true;
        return first;
    }

    /** Interval doubled per consecutive failure, capped at the maximum
     * backoff — and never below the regular interval itself. */
    static Duration backoff(Duration interval, int failures) {
        // The cap is the larger of one hour and the interval. A 2-hour interval therefore backs
        // off by 2 hours and never by less than the interval.
        Duration cap = MAX_BACKOFF.compareTo(interval) < 0 ? interval : MAX_BACKOFF;
        Duration wait = interval;
        // The loop stops once wait reaches the cap. A large failure count cannot overflow the
        // Duration, and 0 failures give the plain interval.
        for (int i = 0; i < failures && wait.compareTo(cap) < 0; i++) {
            wait = wait.multipliedBy(2);
        }
        // Doubling can overshoot the cap, for example 40 to 80 minutes, so the result is clamped
        // back to it.
        return wait.compareTo(cap) > 0 ? cap : wait;
    }

    /** The branch no longer exists: drop its schedule. */
    public synchronized void forget(String id) {
        entries.remove(id);
    }

    /** Drops every schedule. */
    public synchronized void reset() {
        entries.clear();
    }

    /**
     * Result of one fetch round: the branches that were fetched and the
     * ones that failed, with their error text so a failure can be
     * explained instead of just counted.
     */
    public record Outcome(List<String> fetched, Map<String, String> failed) {
        public boolean ok() {
            return failed.isEmpty();
        }

        /**
         * Whether every failure means "not signed in / not allowed" — the
         * one failure the user can fix on the spot.
         */
        public boolean needsSignIn() {
            // An empty failure map is not a sign-in problem. Every failure must match, and a
            // single network error makes this false.
            return !failed.isEmpty() && failed.values().stream().allMatch(AutoFetch::isSignInProblem);
        }

        /** All failures, joined with "; ". */
        public String reasons() {
            return String.join("; ",
                    failed.entrySet().stream()
                            .map(e -> e.getKey() + ": " + e.getValue()).toList());
        }
    }

    private static final Set<String> SIGN_IN_WORDS = Set.of(
            "authentication", "authenticate", "credentials",
            "could not read username", "could not read password",
            "permission denied", "not authorized", "unauthorized", "401",
            "403", "access denied", "publickey", "terminal prompts disabled",
            "not authorised", "sign in", "login");

    /** The error text points at missing permission rather than the network. */
    static boolean isSignInProblem(String message) {
        if (message == null) {
            return false;
        }
        String text = message.toLowerCase(Locale.ROOT);
        // The words are lower case and matched as substrings of the lowercased text. "401"
        // therefore matches anywhere in the message, not only as a status code.
        return SIGN_IN_WORDS.stream().anyMatch(text::contains);
    }
}
