package io.github.symelix.stemma.app.avatar;

import io.github.symelix.stemma.app.git.RemoteUrls;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Author;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The faces next to names: a GitHub profile picture when the author is known
 * as a GitHub account, a Gravatar when not, and initials when neither has one.
 *
 * <p>The two providers are asked in order, GitHub first, and exactly one
 * answers for a given author.
 *
 * <p>What is kept on disk is filed under the SHA-256 of the address: the
 * picture as PNG bytes and the profile as a small text file. Providers are
 * only ever sent the hash, never the address itself.</p>
 *
 * <p>The network is reached through {@link Source}.</p>
 */
public final class Avatars {

    /**
     * Lookups run on pool threads and keep or write only when the answer is conclusive. A failure
     * is held in memory for RETRY_AFTER, a confirmed miss for MISSING_AGE, and a profile on disk
     * for PROFILE_AGE.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Avatars.class);

    /** How long a kept profile is used before it is asked for again. */
    static final Duration PROFILE_AGE = Duration.ofDays(7);
    /**
     * An address with no picture today may have one tomorrow, so absence
     * expires as well.
     */
    static final Duration MISSING_AGE = Duration.ofDays(1);
    /**
     * A failed attempt — no network, rate limited, timeout — is neither
     * remembered nor forgotten: it is retried once this has passed.
     */
    static final Duration RETRY_AFTER = Duration.ofMinutes(10);
    /** How long GitHub is not asked for commit logins after it asked for fewer requests. */
    static final Duration GITHUB_PAUSE = Duration.ofMinutes(30);
    /** The picture size asked for, in pixels. */
    static final int PIXELS = 96;

    /** Where logins, pictures and profile pages come from. */
    interface Source {
        /**
         * The GitHub login that authored {@code commit}, an empty string
         * when the commit has none, or {@code null} when none is known.
         */
        String githubLoginOfCommit(String owner, String repo, String commit)
                throws IOException, InterruptedException;

        /**
         * A login's picture.
         *
         * @return the picture bytes, or {@code null} when the account has none
         */
        byte[] githubPicture(String login, int pixels) throws IOException, InterruptedException;

        /** A Gravatar by its hash — NEVER by the address it hashes. */
        byte[] gravatarPicture(String hash, int pixels) throws IOException, InterruptedException;

        /** The Gravatar profile page behind a picture, for the link. */
        String gravatarProfile(String hash) throws IOException, InterruptedException;
    }

    /** Thrown when a provider asks for fewer requests. */
    static final class RateLimited extends IOException {
        RateLimited(String message) {
            super(message);
        }
    }

    /** A source that knows nobody. */
    public static final Source NOTHING = new Source() {
        @Override
        public String githubLoginOfCommit(String owner, String repo, String commit) {
            return null;
        }

        @Override
        public byte[] githubPicture(String login, int pixels) {
            return null;
        }

        @Override
        public byte[] gravatarPicture(String hash, int pixels) {
            return null;
        }

        @Override
        public String gravatarProfile(String hash) {
            return null;
        }
    };

    /**
     * Avatars that are switched off, ask {@link #NOTHING} and keep nothing
     * on disk.
     */
    public static final Avatars NONE = new Avatars(null, () -> false, () -> false, NOTHING, url -> {});

    // GitHub writes the owner of a noreply-address *into* the name: the login
    // sits between "+" and "@users.noreply…", so it is known without asking.
    private static final Pattern NOREPLY =
            Pattern.compile("^(?:\\d+\\+)?([A-Za-z0-9](?:[A-Za-z0-9-]{0,38}))@users\\.noreply\\.github\\.com$",
                    Pattern.CASE_INSENSITIVE);
    // GitHub's rule for a login; anything else is never asked for.
    private static final Pattern LOGIN = Pattern.compile("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,38})$");

    private final Path dir; // null when nothing is kept on disk
    private final BooleanSupplier githubOn;
    private final BooleanSupplier gravatarOn;
    private final Source source;
    private final java.util.function.Consumer<String> opener;
    private final Clock clock;

    /** What is already answered, by the hash of the address it was got for. */
    private final Map<String, Profile> profiles = new HashMap<>();
    /** Who is not on either provider — and WHICH providers said so. */
    private final Map<String, Missing> missing = new HashMap<>();
    /** Tried and failed: retried once the failure has aged. */
    private final Map<String, Instant> failed = new HashMap<>();
    /** Callbacks waiting for a lookup — one lookup per author, and every
     *  caller still learns the answer. */
    private final Map<String, List<java.util.function.Consumer<Profile>>> waiting = new HashMap<>();
    /** GitHub is not asked for commit logins before this. */
    private Instant githubPausedUntil = Instant.MIN;

    /** Three lookups at a time. */
    private final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "avatars");
        t.setDaemon(true);
        return t;
    });

    public Avatars(Path dir, BooleanSupplier githubOn, BooleanSupplier gravatarOn,
                   Source source, java.util.function.Consumer<String> opener) {
        this(dir, githubOn, gravatarOn, source, opener, Clock.systemUTC());
    }

    public Avatars(Path dir, BooleanSupplier githubOn, BooleanSupplier gravatarOn,
                   Source source, java.util.function.Consumer<String> opener, Clock clock) {
        this.dir = dir;
        this.githubOn = githubOn;
        this.gravatarOn = gravatarOn;
        this.source = source;
        this.opener = opener;
        this.clock = clock;
    }

    /** Whether any provider may be asked at all. */
    public boolean enabled() { return githubOn.getAsBoolean() || gravatarOn.getAsBoolean(); }

    /** The providers that may be asked, GitHub first. */
    private Set<Provider> active() {
        Set<Provider> set = EnumSet.noneOf(Provider.class);
        if (githubOn.getAsBoolean()) set.add(Provider.GITHUB);
        if (gravatarOn.getAsBoolean()) set.add(Provider.GRAVATAR);
        return set;
    }

    /**
     * The hash of an email: stripped and lower-cased, then SHA-256 in hex —
     * the hash Gravatar looks addresses up by.
     */
    static String hash(String email) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(email.strip().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // no JRE lacks SHA-256
        }
    }

    /**
     * A GitHub login recognised in a noreply-address, without asking anybody,
     * or {@code null}.
     */
    static String noreplyLogin(String email) {
        if (email == null) return null;
        Matcher m = NOREPLY.matcher(email.strip());
        return m.matches() ? m.group(1) : null;
    }

    /** A repository on GitHub. */
    public record Repo(String owner, String name) {

        /** {@code null} for everything that is not GitHub's. */
        public static Repo of(String remoteUrl) {
            Optional<RemoteUrls.Site> site = RemoteUrls.parse(remoteUrl, Map.of());
            if (site.isEmpty() || site.get().service() != RemoteUrls.Service.GITHUB) return null;
            String base = site.get().base(); // "https://github.com/{owner}/{name}"
            String prefix = "https://github.com/";
            if (!base.toLowerCase(Locale.ROOT).startsWith(prefix)) return null;
            // Example: "owner/name" splits into two parts. Any further segments are ignored, and
            // fewer than two gives null.
            String[] parts = base.substring(prefix.length()).split("/");
            if (parts.length < 2 || parts[0].isBlank() || parts[1].isBlank()) return null;
            return new Repo(parts[0], parts[1]);
        }
    }

    /**
     * Who is looked up: the author, and the commit and repository through
     * which GitHub may name their account.
     */
    public record Lookup(Author author, String commit, Repo repo) {}

    /** Which provider has answered. */
    enum Provider { GITHUB, GRAVATAR }

    /**
     * A resolved profile: the provider, the GitHub login (none for Gravatar),
     * the profile page to link to, and the picture, if any.
     */
    record Profile(Provider provider, String login, String page, Image image) {}

    /** One resolution's outcome: what is found, the picture as bytes so it
     *  can be kept, and whether a miss is worth remembering at all. */
    private record Found(Profile profile, byte[] picture, boolean conclusive) {}

    /** Which providers found nothing for an author, and when. */
    private record Missing(Instant at, Set<Provider> asked) {}

    /* ---------- The face ---------- */

    /**
     * The author as a face: their profile picture when one is known, their
     * initials on their colour otherwise — always one circle of
     * {@code size}. The initials show at once, and a picture replaces them
     * when it arrives.
     */
    public Node node(Lookup who, double size) {
        Author author = who.author();
        // The font is 0.38 of the size but never below 8. Size 24 gives 9.12, and size 16 gives 8
        // rather than 6.08.
        Label initials = Ui.label(author.initials(), Math.max(8, size * 0.38), 600, "text");
        initials.setAlignment(Pos.CENTER);
        // The label is held to exactly the circle's diameter.
        initials.setMinSize(size, size);
        initials.setPrefSize(size, size);
        initials.setMaxSize(size, size);
        initials.setStyle(initials.getStyle()
                + "-fx-background-color:-st-" + author.avatarToken() + ";-fx-background-radius:" + size + ";");
        StackPane box = new StackPane(initials);
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        box.getStyleClass().add("avatar");
        resolve(who, profile -> {
            if (profile.image() != null) {
                ImageView view = new ImageView(profile.image());
                view.setFitWidth(size);
                view.setFitHeight(size);
                view.setSmooth(true);
                // Example: for size 32 the clip is centred at 16,16 with radius 16, so the picture
                // fills the same circle as the initials.
                view.setClip(new Circle(size / 2, size / 2, size / 2));
                box.getChildren().setAll(view); // the picture replaces the initials
                box.setId("avatar-picture");
            }
            makeLink(box, profile);
        });
        return box;
    }

    /**
     * Turn a node into a link to the author's profile page — arriving late,
     * exactly as the face does, and only when there is a page.
     */
    public <N extends Node> N link(N node, Lookup who) {
        resolve(who, profile -> makeLink(node, profile));
        return node;
    }

    private void makeLink(Node node, Profile profile) {
        String page = profile.page();
        if (page == null) return; // no page to link to
        node.setCursor(Cursor.HAND);
        node.getProperties().put("profilePage", page);
        // Consuming the primary press keeps it from reaching a parent such as a selectable row, so
        // the click opens the page and does nothing else.
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) e.consume();
        });
        // The page opens on a primary click.
        node.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                e.consume();
                opener.accept(page);
            }
        });
        String tip = profile.provider() == Provider.GITHUB
                ? I18n.t("Open the GitHub profile of {0}", profile.login())
                : I18n.t("Open the Gravatar profile");
        Tooltip.install(node, new Tooltip(tip));
        if (node instanceof Labeled labeled) {
            node.setOnMouseEntered(e -> labeled.setUnderline(true));
            node.setOnMouseExited(e -> labeled.setUnderline(false));
        }
    }

    /* ---------- Resolution ---------- */

    /**
     * Looks up who's profile; the callback arrives on the JavaFX thread, and
     * only when a profile is found.
     */
    void resolve(Lookup who, java.util.function.Consumer<Profile> onProfile) {
        String email = who.author() == null ? null : who.author().email();
        if (!enabled() || email == null || email.isBlank()) return;
        String hash = hash(email);
        // The set of active providers is taken once and passed to the worker, so switching a
        // provider mid-lookup does not change what this lookup asks or records.
        Set<Provider> active = active();
        Instant now = clock.instant();
        boolean start;
        // The lookup of a profile, a miss or a failure and the claim of the waiting slot happen
        // under one lock. Otherwise two threads could both see no entry and both start a lookup.
        synchronized (this) {
            Profile known = profiles.get(hash);
            // A known profile is used while its provider is still on.
            if (known != null && active.contains(known.provider())) {
                Platform.runLater(() -> onProfile.accept(known));
                return;
            }
            Missing gone = missing.get(hash);
            // A fresh miss counts only if every provider now on was asked.
            if (gone != null && gone.asked().containsAll(active)
                    && Duration.between(gone.at(), now).compareTo(MISSING_AGE) < 0) return;
            Instant bad = failed.get(hash);
            if (bad != null && Duration.between(bad, now).compareTo(RETRY_AFTER) < 0) return;
            List<java.util.function.Consumer<Profile>> list = waiting.get(hash);
            start = list == null;
            if (start) {
                list = new ArrayList<>();
                waiting.put(hash, list);
            }
            list.add(onProfile);
        }
        // Only the first caller for a hash submits work. Later callers are only added to the
        // waiting list, so three views of one author cost one lookup.
        if (start) pool.execute(() -> load(who, hash, active));
    }

    private void load(Lookup who, String hash, Set<Provider> active) {
        Profile profile = null;
        try {
            profile = fromDisk(hash, active);
            if (profile == null && !missingOnDisk(hash, active)) {
                Found found = find(who, hash, active);
                profile = found.profile();
                if (found.conclusive()) {
                    // Only a clear answer is kept: a login that could not be
                    // asked for, a rate limit or a failed request is none.
                    if (profile != null) store(hash, profile, found.picture());
                    else rememberMissing(hash, active);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            LOG.debug("No profile for an author this time: {}", e.getMessage());
            synchronized (this) { failed.put(hash, clock.instant()); }
        }
        // The waiting entry is removed on every path, including failure and interrupt, so the next
        // resolve for this hash can start a new lookup. Callers hear only of a found profile; on a
        // miss the initials stay.
        List<java.util.function.Consumer<Profile>> callbacks;
        synchronized (this) {
            callbacks = waiting.remove(hash);
            // A profile is kept in memory even from an inconclusive answer. Only the disk copy
            // depends on the answer being conclusive.
            if (profile != null) profiles.put(hash, profile);
        }
        if (profile != null && callbacks != null) {
            Profile shown = profile;
            Platform.runLater(() -> callbacks.forEach(c -> c.accept(shown)));
        }
    }

    private Found find(Lookup who, String hash, Set<Provider> active)
            throws IOException, InterruptedException {
        // A miss is conclusive only when every provider could be asked.
        boolean conclusive = true;

        // GitHub first.
        if (active.contains(Provider.GITHUB)) {
            String login = githubLogin(who);
            // No login could be had: no repository or commit, GitHub paused, or the request
            // failed. The miss is then not trusted.
            if (login == null) conclusive = false;
            else if (!login.isEmpty() && LOGIN.matcher(login).matches()) {
                byte[] bytes = source.githubPicture(login, PIXELS);
                // A login with no picture still gives a profile, with a page but no image, so the
                // name links even though the initials remain.
                return new Found(new Profile(Provider.GITHUB, login,
                        "https://github.com/" + login, decode(bytes)), bytes, true);
            }
        }
        if (active.contains(Provider.GRAVATAR)) {
            byte[] bytes = source.gravatarPicture(hash, PIXELS); // hash, ALWAYS
            String page = null;
            try {
                page = source.gravatarProfile(hash);
            } catch (IOException e) {
                conclusive = false;
            }
            Image image = decode(bytes);
            // Neither a picture nor a page is no Gravatar profile.
            if (image != null || page != null) {
                return new Found(new Profile(Provider.GRAVATAR, null,
                        page == null ? null : gravatarPage(page, hash), image),
                        image == null ? null : bytes, conclusive);
            }
        }
        return new Found(null, null, conclusive);
    }

    /**
     * The commit's login — from the noreply-address, or by asking GitHub;
     * {@code null} when it could not be asked.
     */
    private String githubLogin(Lookup who) throws InterruptedException {
        String noreply = noreplyLogin(who.author().email());
        if (noreply != null) return noreply;
        if (who.repo() == null || who.commit() == null || who.commit().isBlank()) return null;
        // The pause stops only commit lookups. Noreply logins above still resolve while it lasts.
        if (clock.instant().isBefore(githubPausedUntil)) return null;
        try {
            return source.githubLoginOfCommit(who.repo().owner(), who.repo().name(), who.commit());
        } catch (RateLimited e) {
            synchronized (this) { githubPausedUntil = clock.instant().plus(GITHUB_PAUSE); }
            LOG.debug("GitHub asks for fewer requests: {}", e.getMessage());
            return null;
        } catch (IOException e) {
            LOG.debug("Cannot ask GitHub: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The named profile page when it is an https page on gravatar.com;
     * otherwise the page built from the hash, so the link never leaves
     * gravatar.com.
     */
    private static String gravatarPage(String named, String hash) {
        try {
            URI uri = URI.create(named);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            if ("https".equalsIgnoreCase(uri.getScheme())
                    && (host.equals("gravatar.com") || host.endsWith(".gravatar.com"))) return named;
        } catch (IllegalArgumentException e) {
            // not an address at all
        }
        return "https://gravatar.com/" + hash;
    }

    /** A working image, or none — a broken image is not an avatar. */
    private static Image decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        Image image = new Image(new ByteArrayInputStream(bytes));
        // Image loads synchronously from a stream. Undecodable bytes set isError rather than
        // throw, and a zero width is treated the same way.
        return image.isError() || image.getWidth() <= 0 ? null : image;
    }

    /* ---------- Persistence ---------- */

    private void store(String hash, Profile profile, byte[] picture) {
        if (dir == null) return;
        try {
            Files.createDirectories(dir);
            // A picture kept before is replaced, or removed when there is none.
            if (picture != null) Files.write(dir.resolve(hash + ".png"), picture);
            else Files.deleteIfExists(dir.resolve(hash + ".png"));
            StringBuilder text = new StringBuilder("provider=").append(profile.provider()).append('\n');
            if (profile.login() != null) text.append("login=").append(profile.login()).append('\n');
            if (profile.page() != null) text.append("page=").append(profile.page()).append('\n');
            Files.writeString(dir.resolve(hash + ".profile"), text.toString(), StandardCharsets.UTF_8);
            // A stale ".none" note is removed, so an old miss cannot hide a profile found now.
            Files.deleteIfExists(dir.resolve(hash + ".none"));
        } catch (IOException e) {
            LOG.debug("Cannot keep a profile: {}", e.getMessage());
        }
    }

    /**
     * The profile kept by an earlier session — used while younger than
     * {@link #PROFILE_AGE} and while its provider is on.
     */
    private Profile fromDisk(String hash, Set<Provider> active) {
        if (dir == null) return null;
        Path file = dir.resolve(hash + ".profile");
        try {
            // Age is taken from the file's modification time, so each rewrite restarts the
            // PROFILE_AGE clock.
            if (!Files.isRegularFile(file) || age(file).compareTo(PROFILE_AGE) >= 0) return null;
            Map<String, String> values = new HashMap<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                // The line is split at the first '=' only, so a page address holding '=' in its
                // query stays whole. Lines without a key are skipped.
                if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1));
            }
            // A missing or unknown provider makes valueOf throw. That is caught below, and the
            // entry counts as not kept.
            Provider provider = Provider.valueOf(values.getOrDefault("provider", ""));
            if (!active.contains(provider)) return null; // kept by a provider that is now off
            Path pic = dir.resolve(hash + ".png");
            Image image = null;
            if (Files.isRegularFile(pic)) {
                Image loaded = new Image(pic.toUri().toString());
                image = loaded.isError() ? null : loaded;
            }
            return new Profile(provider, values.get("login"), values.get("page"), image);
        } catch (IOException | RuntimeException e) {
            return null; // a broken cache is treated as empty
        }
    }

    private void rememberMissing(String hash, Set<Provider> active) {
        // The provider set is copied, so the note keeps the providers asked at that moment. On
        // disk it is written as e.g. "GITHUB,GRAVATAR".
        synchronized (this) { missing.put(hash, new Missing(clock.instant(), Set.copyOf(active))); }
        if (dir == null) return;
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(hash + ".none"),
                    String.join(",", active.stream().map(Enum::name).toList()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.debug("Cannot keep a note: {}", e.getMessage());
        }
    }

    private boolean missingOnDisk(String hash, Set<Provider> active) {
        if (dir == null) return false;
        Path file = dir.resolve(hash + ".none");
        try {
            if (!Files.isRegularFile(file) || age(file).compareTo(MISSING_AGE) >= 0) return false;
            Set<Provider> asked = EnumSet.noneOf(Provider.class);
            for (String name : Files.readString(file, StandardCharsets.UTF_8).split(",")) {
                try { asked.add(Provider.valueOf(name.strip())); } catch (IllegalArgumentException ignored) { /* unknown names are skipped */ }
            }
            if (!asked.containsAll(active)) return false; // a provider now on was not asked
            // A miss found on disk is also held in memory, so later resolves stop before reaching
            // the pool.
            synchronized (this) { missing.put(hash, new Missing(clock.instant(), asked)); }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Duration age(Path file) throws IOException {
        return Duration.between(Files.getLastModifiedTime(file).toInstant(), clock.instant());
    }
}
