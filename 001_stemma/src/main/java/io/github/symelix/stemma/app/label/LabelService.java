package io.github.symelix.stemma.app.label;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.config.AppSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The labels of the dashboard: on-off switch, the choice of the label index file, access to
 * the labels and commit assignments. JavaFX-free.
 *
 * <p>The label set is held in a single label index file (the configured path, otherwise the
 * default), not a directory with per-host files.
 */
public final class LabelService {

    private static final Logger LOG = LoggerFactory.getLogger(LabelService.class);

    private final Supplier<AppSettings> settings;
    /** The default path — fallback when the path is not set. */
    private final Path defaultFile;
    private final Clock clock;

    private LabelIndex index;
    private Path indexPath;

    public LabelService(Supplier<AppSettings> settings, Path defaultFile, Clock clock) {
        this.settings = settings;
        this.defaultFile = defaultFile;
        this.clock = clock;
    }

    /** The platform default of the label index: {@code <config dir>/labels.tsv}. */
    public static Path defaultFile() {
        return AppDirs.configDir().resolve("labels.tsv");
    }

    /** Are labels enabled in the settings. */
    public boolean enabled() {
        return settings.get().labelsEnabled;
    }

    /** The current label index file: the configured path, otherwise the default. */
    public synchronized Path file() {
        // Only a leading "~/" is expanded. A bare "~" or "~name" is used literally as a relative
        // path.
        String configured = settings.get().labelsIndexFile.strip();
        if (configured.isEmpty()) {
            return defaultFile;
        }
        return configured.startsWith("~/")
                ? Path.of(System.getProperty("user.home", ".")).resolve(configured.substring(2))
                : Path.of(configured);
    }

    private synchronized LabelIndex index() {
        Path path = file();
        // The settings are read on every call. A changed path gets a new index with a fresh cache,
        // so state from the old file is never returned for the new one.
        if (index == null || !path.equals(indexPath)) {
            // The user is looked up at each write, so a changed git name applies to the next
            // statement.
            index = new LabelIndex(path, this::user, clock);
            indexPath = path;
        }
        return index;
    }

    /** The user name recorded with a statement: the git identity, as fallback the account. */
    private String user() {
        String name = settings.get().gitUserName.strip();
        return name.isEmpty() ? System.getProperty("user.name", "") : name;
    }

    /**
     * The defined labels in the index's stable order. A label index file that does not exist
     * yet is created with the default set.
     */
    public List<LabelIndex.LabelDef> labels() {
        if (!enabled()) {
            return List.of();
        }
        LabelIndex.State state = index().read();
        // Seeding happens only when the file does not exist. A file whose labels were all deleted
        // stays empty. Each default is a separate appended line, and the first one writes the
        // header.
        if (state.labels().isEmpty() && !Files.exists(file())) {
            // fresh index: seed the default set (best effort)
            try {
                for (LabelIndex.LabelDef d : LabelIndex.defaults()) {
                    index().define(d);
                }
                state = index().read();
            } catch (IOException e) {
                LOG.warn("Cannot create the label index {}: {}", file(), e.getMessage());
            }
        }
        return List.copyOf(state.labels().values());
    }

    /** The defined label with the given id (for display-name lookup). */
    public Optional<LabelIndex.LabelDef> label(String id) {
        // This goes through labels(), so it is empty when labels are disabled and may seed a fresh
        // index.
        return labels().stream().filter(l -> l.id().equals(id)).findFirst();
    }

    /** The labels of a commit, in the index's stable order. */
    public List<LabelIndex.LabelDef> labelsOf(String repoKey, String commitId) {
        if (!enabled() || repoKey == null || repoKey.isEmpty()) {
            return List.of();
        }
        LabelIndex.State state = index().read();
        return state.labelsOf(repoKey, commitId).stream()
                .map(id -> state.labels().get(id))
                .filter(Objects::nonNull)
                .toList();
    }

    /** The commits of a repo carrying the label with the name or id {@code text} (case-insensitive). */
    public Set<String> commitsWithLabel(String repoKey, String text) {
        if (!enabled() || repoKey == null || repoKey.isEmpty()) {
            return Set.of();
        }
        LabelIndex.State state = index().read();
        Set<String> result = new LinkedHashSet<>();
        for (LabelIndex.LabelDef d : state.labels().values()) {
            // Matches by id and by name are combined. Text equal to one label's id and another
            // label's name yields the commits of both.
            if (d.id().equalsIgnoreCase(text) || d.name().equalsIgnoreCase(text)) {
                result.addAll(state.commitsWith(repoKey, d.id()));
            }
        }
        return result;
    }

    /**
     * Sets the labels of a commit to exactly {@code wanted} — as a diff against the current
     * state, i.e. only writing statements for the real changes.
     */
    public void setLabels(String repoKey, String commitId, Set<String> wanted) throws IOException {
        // Only changes are appended. Repeating the same call writes nothing, and an empty wanted
        // set removes every current label.
        LabelIndex.State state = index().read();
        Set<String> current = state.labelsOf(repoKey, commitId);
        for (String id : wanted) {
            if (!current.contains(id)) {
                index().assign(repoKey, commitId, id);
            }
        }
        for (String id : current) {
            if (!wanted.contains(id)) {
                index().remove(repoKey, commitId, id);
            }
        }
    }

    /** Defines or edits a label. */
    public void define(LabelIndex.LabelDef def) throws IOException {
        index().define(def);
    }

    /** Deletes a label from the index. */
    public void delete(String id) throws IOException {
        // Only an UNDEF is appended. The commit assignments stay in the file and reappear if the
        // id is defined again.
        index().undefine(id);
    }

    /** Maintenance: rewrites the label index to the derived state; returns [lines before, after]. */
    public int[] compact() throws IOException {
        return index().compact();
    }

    /**
     * Appends the statements of another label-index file that are not present verbatim here;
     * returns their number.
     */
    public int importFrom(Path other) throws IOException {
        return index().importFrom(other);
    }
}
