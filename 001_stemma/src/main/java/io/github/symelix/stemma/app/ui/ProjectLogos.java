package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.git.RepositoryService;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Serves project logos to the views that draw them, one load per repository on a
 * background thread, shared by everything that asks.
 *
 * <p>Found logos are reused for {@link #FOUND_AGE}, misses are remembered only for
 * {@link #MISSING_AGE}, and concurrent requests for one repository share a single
 * load.
 */
public final class ProjectLogos {

    /** Logos are decoded to fit this size. */
    static final int PIXELS = 160;

    /** The git config naming a repository's logo explicitly. */
    public static final String CONFIG_KEY = "stemma.logo";

    /** How long a found logo is reused. */
    private static final Duration FOUND_AGE = Duration.ofMinutes(10);
    /** How long a miss is remembered before looking again. */
    private static final Duration MISSING_AGE = Duration.ofMinutes(1);

    /** Never configures a logo. */
    static final ProjectLogos NONE = new ProjectLogos(workTree -> "", Clock.systemUTC());

    /** Reads the configured logo ({@code stemma.logo}) of an opened repository. */
    interface Chosen {
        /**
         * Any exception is treated by load() as no configured logo.
         */
        String of(Path workTree) throws Exception;
    }

    /** The image is null when there is none; the instant keeps even that answer fresh. */
    private record Entry(Image image, Instant at) {
    }

    private final Chosen chosen;
    private final Clock clock;
    /**
     * Both maps are guarded by this object's monitor. A key in waiting means a load for that
     * repository is in flight.
     */
    private final Map<String, Entry> cache = new HashMap<>();
    private final Map<String, List<Consumer<Image>>> waiting = new HashMap<>();

    ProjectLogos(Chosen chosen, Clock clock) {
        this.chosen = chosen;
        this.clock = clock;
    }

    /**
     * get() blocks the loading virtual thread until the service has read the config.
     */
    static ProjectLogos of(RepositoryService service) {
        return new ProjectLogos(workTree -> service
                .submit(workTree, repo -> repo.config(CONFIG_KEY).orElse(""))
                .get(), Clock.systemUTC());
    }

    /** The cache key: the normalised folder, so {@code repo} and {@code repo/} agree. */
    private static String key(String repoPath) {
        try {
            return Path.of(repoPath).toAbsolutePath().normalize().toString();
        } catch (RuntimeException e) {
            // An unparseable path is kept verbatim, so it still works as a consistent key.
            return repoPath;
        }
    }

    /** Forget this repository's logo, so the next request looks for it all over again. */
    public synchronized void invalidate(String repoPath) {
        // A load in flight is not cancelled; its result is cached once it finishes.
        cache.remove(key(repoPath));
    }

    /**
     * Deliver this repository's logo to {@code onImage} on the JavaFX thread, once
     * known; nothing is delivered when there is none. The name helps recognise
     * logo files.
     */
    void request(String repoPath, String name, Consumer<Image> onImage) {
        // A blank or null path is ignored, and the callback is never called.
        if (repoPath == null || repoPath.isBlank()) {
            return;
        }
        String repo = key(repoPath);
        boolean start;
        synchronized (this) {
            Entry known = cache.get(repo);
            if (known != null) {
                // For example, a miss from 30 s ago returns with no callback, while one from 90 s
                // ago triggers a fresh search.
                Duration age = Duration.between(known.at(), clock.instant());
                if (known.image() != null && age.compareTo(FOUND_AGE) < 0) {
                    Image image = known.image();
                    // Even a cache hit is delivered through runLater, so the callback always runs
                    // later on the JavaFX thread.
                    Platform.runLater(() -> onImage.accept(image));
                    return;
                }
                if (known.image() == null && age.compareTo(MISSING_AGE) < 0) {
                    // The callback is dropped rather than queued; this caller never hears back.
                    return; // recently proved to have none
                }
            }
            List<Consumer<Image>> list = waiting.get(repo);
            // Only the first requester starts a load and its name is the one used; later requests
            // join the list.
            start = list == null;
            if (start) {
                list = new ArrayList<>();
                waiting.put(repo, list);
            }
            list.add(onImage);
        }
        if (start) {
            // The search runs outside the lock so slow file-system work never holds the monitor.
            Thread.startVirtualThread(() -> load(repo, name));
        }
    }

    private void load(String repoPath, String name) {
        Image image = null;
        try {
            Path workTree = Path.of(repoPath);
            String configured;
            try {
                configured = chosen.of(workTree);
            } catch (Exception e) {
                configured = "";
            }
            Optional<Path> file = ProjectLogo.find(workTree, name, configured);
            if (file.isPresent()) {
                // Decoded synchronously to fit a 160 by 160 box with the aspect ratio kept, so a
                // 640×320 image becomes 160×80.
                Image loaded = new Image(file.get().toUri().toString(),
                        PIXELS, PIXELS, true, true);
                // An undecodable file yields an error image rather than an exception, so it is
                // checked here.
                if (!loaded.isError() && loaded.getWidth() > 0) {
                    image = loaded;
                }
            }
        } catch (RuntimeException e) {
            // A broken logo just leaves the project without a picture.
        }
        List<Consumer<Image>> callbacks;
        synchronized (this) {
            // Removing the waiters and storing the result under one lock means a new request sees
            // either the pending load or the fresh entry.
            callbacks = waiting.remove(repoPath);
            cache.put(repoPath, new Entry(image, clock.instant()));
        }
        // On a miss the waiting callbacks are discarded without being called.
        if (image != null && callbacks != null) {
            Image shown = image;
            Platform.runLater(() -> callbacks.forEach(c -> c.accept(shown)));
        }
    }

    /**
     * A view that shows this repository's logo once it is known. It is handed out
     * empty, invisible and unmanaged, and appears the moment a logo exists.
     */
    ImageView view(String repoPath, String name, double size) {
        ImageView view = new ImageView();
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        view.setVisible(false);
        // Unmanaged, so the hidden view takes no layout space until an image arrives.
        view.setManaged(false);
        view.setId("project-logo");
        request(repoPath, name, image -> {
            view.setImage(image);
            view.setVisible(true);
            view.setManaged(true);
        });
        return view;
    }
}
