/*
 * Keeps one screen's file watcher and automatic fetch in step with the app settings by reading
 * them again on every timer tick. start runs one tick at once and then lets the endlessly
 * repeating timeline call tick every ten seconds. Each tick first builds or closes the watcher to
 * match refreshOnChange, then asks AutoFetch whether this screen is due a fetch. A watcher that
 * gives up leaves its reason in problem, which note turns into status-bar text and which keeps
 * tick from building a new watcher.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.AutoFetch;
import io.github.symelix.stemma.app.git.RepoWatcher;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.git.api.GitRepository;

import java.time.Duration;
import java.time.Instant;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;

/**
 * The background work of one open repository: the {@link RepoWatcher} that refreshes the screen
 * when files change on disk ({@code refreshOnChange}), and the automatic fetch
 * ({@code autoFetch}), checked on a timer. Nothing runs in demo mode.
 */
final class RepoBackground {

    /** How often the settings and the fetch schedule are looked at. */
    private static final javafx.util.Duration TICK = javafx.util.Duration.seconds(10);

    private final RepoScreen screen;
    /**
     * Schedule and failure streaks are kept per screen.id(), so each call passes that id.
     */
    private final AutoFetch fetch = new AutoFetch();
    private final Timeline timer = new Timeline(new KeyFrame(TICK, e -> tick(Instant.now())));
    /**
     * Null whenever files are not being watched.
     */
    private RepoWatcher watcher;
    /** Why the files are not watched, or empty. */
    private String problem = "";

    RepoBackground(RepoScreen screen) {
        this.screen = screen;
        timer.setCycleCount(Animation.INDEFINITE);
    }

    /** Starts watching and the fetch timer; does nothing without a real repository. */
    void start() {
        // In demo mode the timer is never played, so no tick runs.
        if (screen.ctl == null) {
            return;
        }
        // The first tick runs at once rather than after the first ten seconds.
        tick(Instant.now());
        timer.play();
    }

    /** Follows the settings: starts or stops the watcher and fetches when a fetch is due. */
    void tick(Instant now) {
        AppSettings app = screen.host.appSettings();
        // Once a watcher has failed, problem stays set, because nothing in this class clears it.
        // No new watcher is built for this screen after that, even if the setting stays on.
        if (app.refreshOnChange && watcher == null && problem.isEmpty()) {
            // The directory list is computed on the host's service and join waits for it. Changes
            // go to reloadIfChanged, and a failure is moved onto the FX thread with runLater
            // before problem is written.
            watcher = new RepoWatcher(screen.workTree(),
                    () -> screen.host.service().submit(screen.workTree(), GitRepository::watchableDirectories).join(),
                    screen.ctl::reloadIfChanged, reason -> Platform.runLater(() -> unwatched(reason)));
            watcher.start();
        } else if (!app.refreshOnChange && watcher != null) {
            watcher.close();
            watcher = null;
        }
        // The fetch is skipped when it is off, or when the window is not focused and background
        // fetching is not allowed. The watcher has already been brought in line above.
        if (!app.autoFetch || !(app.autoFetchInBackground || screen.host.stage().isFocused())) {
            return;
        }
        // Recomputed on every tick, so a changed interval setting takes effect without a restart.
        Duration interval = AutoFetch.interval(app.autoFetchMinutes);
        // autoFetch is only called when a fetch is due. The start is recorded only when the
        // controller returns true for it.
        if (fetch.due(screen.id(), now, interval)
                && screen.ctl.autoFetch(app.fetchPrune, outcome -> fetched(outcome, interval))) {
            fetch.started(screen.id());
        }
    }

    /** Only the first failure of a streak is shown; the others wait longer, quietly. */
    private void fetched(AutoFetch.Outcome outcome, Duration interval) {
        // A success and a failure both pass the same interval back to AutoFetch. The toast appears
        // only when failed returns true, with sign-in wording when the outcome needs a sign-in.
        if (outcome.ok()) {
            fetch.succeeded(screen.id(), Instant.now(), interval);
        } else if (fetch.failed(screen.id(), Instant.now(), interval)) {
            screen.host.toast(outcome.needsSignIn()
                    ? I18n.t("{0}: the automatic fetch needs you to sign in ({1})", screen.title(), outcome.reasons())
                    : I18n.t("{0}: the automatic fetch failed ({1})", screen.title(), outcome.reasons()), Tone.ERROR);
        }
    }

    /** The watcher gave up: the status bar says why. */
    private void unwatched(String reason) {
        // Runs on the FX thread through runLater, then asks the host to redraw the status text
        // that note builds.
        problem = reason;
        screen.host.statusChanged();
    }

    /** For the status bar: why the repository does not refresh by itself, or nothing. */
    String note() {
        // The leading " · " lets the result be appended to other status text; no problem gives an
        // empty string.
        return problem.isEmpty() ? "" : " · " + I18n.t("Not refreshing by itself: {0}", problem);
    }

    /** Stops the watcher and the timer; called when the tab closes or the program ends. */
    void stop() {
        // The timer stops first, so no later tick can build a watcher after this one closes.
        timer.stop();
        if (watcher != null) {
            watcher.close();
            watcher = null;
        }
    }
}
