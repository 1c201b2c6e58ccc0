package io.github.symelix.stemma.app.label;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single label index (TSV, append-only) — JavaFX-free.
 *
 * <pre>
 * #stemma-labels	1
 * DEF	id	name	color	ISO-Instant	user          label defined
 * UNDEF	id	ISO-Instant	user                    label deleted
 * SET	repoKey	commitId	labelId	ISO-Instant	user   label assigned to a commit
 * UNSET	repoKey	commitId	labelId	ISO-Instant	user   label removed from a commit
 * </pre>
 *
 * <ul>
 * <li>append-only, written under a file lock where one can be taken;</li>
 * <li>the state is derived per key last-write-wins (by instant, on a tie the later line) —
 *     assignments of different labels to the same commit are thereby merged (set union);</li>
 * <li>the index is a single file, not one per host;</li>
 * <li>the label <b>id</b> is the stable key (slug from the name), the name/color are editable.</li>
 * </ul>
 */
public final class LabelIndex {

    private static final Logger LOG = LoggerFactory.getLogger(LabelIndex.class);

    /** The header line that identifies a label index. */
    static final String HEADER = "#stemma-labels\t1";

    /** A label as shown in the views: a stable id plus freely editable name and color. */
    public record LabelDef(String id, String name, String color) {
    }

    /** The derived index state: the defined labels and the label ids of every commit. */
    record State(Map<String, LabelDef> labels, Map<String, Map<String, Set<String>>> assignments) {

        Set<String> labelsOf(String repo, String commit) {
            Set<String> assigned = assignments.getOrDefault(repo, Map.of()).getOrDefault(commit, Set.of());
            // in the defined order of the labels
            Set<String> ordered = new LinkedHashSet<>();
            // Ids without a current definition are dropped, so the result follows the label order.
            for (String id : labels.keySet()) {
                if (assigned.contains(id)) {
                    ordered.add(id);
                }
            }
            return ordered;
        }

        /** The commits of a repo that carry the label with the given id. */
        Set<String> commitsWith(String repo, String labelId) {
            Set<String> result = new LinkedHashSet<>();
            assignments.getOrDefault(repo, Map.of()).forEach((commit, ids) -> {
                if (ids.contains(labelId)) {
                    result.add(commit);
                }
            });
            return result;
        }
    }

    /**
     * The sentinels -2 differ from the -1 set for a missing file and from any real time or size,
     * so the first existing file always gets parsed.
     */
    private final Path file;
    private final Supplier<String> user;
    private final Clock clock;

    private State cached;
    private long cachedModified = -2, cachedSize = -2;

    LabelIndex(Path file, Supplier<String> user, Clock clock) {
        this.file = file;
        this.user = user;
        this.clock = clock;
    }

    Path file() {
        return file;
    }

    /**
     * The current state of the label index — cached, re-derived only when the file changes
     * on disk.
     */
    synchronized State read() {
        try {
            if (!Files.isRegularFile(file)) {
                cached = new State(Map.of(), Map.of());
                cachedModified = -1;
                cachedSize = -1;
                return cached;
            }
            long modified = Files.getLastModifiedTime(file).toMillis();
            long size = Files.size(file);
            if (cached == null || modified != cachedModified || size != cachedSize) {
                cached = parse(Files.readAllLines(file, StandardCharsets.UTF_8));
                cachedModified = modified;
                cachedSize = size;
            }
        } catch (IOException e) {
            LOG.warn("Cannot read the label index {}: {}", file, e.getMessage());
            // On a read error the last good state is kept. Only without one is an empty state
            // used.
            if (cached == null) {
                cached = new State(Map.of(), Map.of());
            }
        }
        return cached;
    }

    /**
     * Derives the state from the lines: per key (label id / triple) only the newest statement
     * wins (by instant; on a tie the later line), invalid lines are skipped.
     */
    static State parse(List<String> lines) {
        Map<String, Event> latestDefinition = new LinkedHashMap<>();
        Map<String, Event> latestAssignment = new LinkedHashMap<>();
        Map<String, Instant> firstDefined = new LinkedHashMap<>();
        for (String line : lines) {
            Event e = Event.parse(line);
            if (e == null) {
                continue;
            }
            if (e.type().equals("DEF")) {
                // The order key is the earliest DEF instant ever seen, including superseded DEFs,
                // so renaming or recoloring a label, or deleting and redefining it, never moves it
                // in the list.
                firstDefined.merge(e.fields().get(0), e.time(), (a, b) -> a.isBefore(b) ? a : b);
            }
            Map<String, Event> target = e.isDefinition() ? latestDefinition : latestAssignment;
            Event old = target.get(e.key());
            // Only a strictly older instant is skipped. With equal instants the later line
            // replaces the earlier, so line order breaks ties.
            if (old != null && e.time().compareTo(old.time()) < 0) {
                continue; // older statement loses
            }
            target.put(e.key(), e); // newer or equally old: the later line wins
        }

        Map<String, LabelDef> labels = new LinkedHashMap<>();
        // A label whose newest definition event is an UNDEF is dropped here. Survivors are ordered
        // by first definition, then by id.
        latestDefinition.values().stream()
                .filter(e -> e.type().equals("DEF"))
                .sorted(Comparator.comparing((Event e) -> firstDefined.get(e.fields().get(0)))
                        .thenComparing(e -> e.fields().get(0)))
                .forEach(e -> labels.put(e.fields().get(0),
                        new LabelDef(e.fields().get(0), e.fields().get(1),
                                e.fields().size() > 2 ? e.fields().get(2) : "")));

        // TreeMaps make the repo and commit order sorted, independent of line order.
        Map<String, Map<String, Set<String>>> assignments = new TreeMap<>();
        // Assignments are kept even for labels that are no longer defined. labelsOf hides them,
        // and redefining the id makes them visible again.
        for (Event e : latestAssignment.values()) {
            if (!e.type().equals("SET")) {
                continue; // the latest statement removed the label
            }
            assignments.computeIfAbsent(e.fields().get(0), k -> new TreeMap<>())
                    .computeIfAbsent(e.fields().get(1), k -> new LinkedHashSet<>())
                    .add(e.fields().get(2));
        }
        return new State(Collections.unmodifiableMap(labels), assignments);
    }

    /** An index line, parsed into fields independent of the event kind. */
    private record Event(String type, Instant time, String user, List<String> fields) {

        static Event parse(String line) {
            if (line == null || line.isBlank() || line.startsWith("#")) {
                return null;
            }
            // The limit -1 keeps trailing empty columns, so a line with an empty user or color
            // keeps its full column count.
            String[] f = line.split("\t", -1);
            // The shortest possible statement is UNDEF with type, id, instant and user, which is 4
            // columns.
            if (f.length < 4) {
                return null;
            }
            String type = f[0];
            int n = switch (type) {
                case "DEF" -> 3; // id, name, color
                case "UNDEF" -> 1; // id
                case "SET", "UNSET" -> 3; // repoKey, commitId, labelId
                default -> -1;
            };
            // A valid line needs the type, n fields, the instant and the user. That is 6 columns
            // for DEF, SET and UNSET and 4 for UNDEF. Extra trailing columns are ignored.
            if (n < 0 || f.length < 1 + n + 2) {
                return null;
            }
            Instant time;
            try {
                time = Instant.parse(f[1 + n]);
            } catch (DateTimeParseException e) {
                return null;
            }
            List<String> fields = new ArrayList<>(List.of(f).subList(1, 1 + n));
            // key fields must not be empty; a DEF without a name would be useless
            if (fields.get(0).isBlank() || (n == 3 && !type.equals("DEF")
                    && (fields.get(1).isBlank() || fields.get(2).isBlank()))) {
                return null;
            }
            if (type.equals("DEF") && fields.get(1).isBlank()) {
                return null; // a definition without a name
            }
            return new Event(type, time, f[2 + n], fields);
        }

        boolean isDefinition() {
            return type.equals("DEF") || type.equals("UNDEF");
        }

        String key() {
            // The fields come from a tab split and can hold no tab, so the tab-joined triple is an
            // unambiguous key.
            return isDefinition() ? fields.get(0)
                    : fields.get(0) + "\t" + fields.get(1) + "\t" + fields.get(2);
        }
    }

    // ---------- writing (every write is a new line appended, under a lock where possible) ----------

    void define(LabelDef label) throws IOException {
        append("DEF", clean(label.id()), clean(label.name()), clean(label.color()));
    }

    void undefine(String labelId) throws IOException {
        append("UNDEF", clean(labelId));
    }

    void assign(String repo, String commit, String labelId) throws IOException {
        append("SET", clean(repo), clean(commit), clean(labelId));
    }

    void remove(String repo, String commit, String labelId) throws IOException {
        append("UNSET", clean(repo), clean(commit), clean(labelId));
    }

    /** Field-unsafe characters (tab, line end) would corrupt the format — replace instead. */
    private static String clean(String s) {
        // A null or blank value becomes "". Event.parse rejects that line when it is read back, so
        // it is appended but never takes effect.
        return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').strip();
    }

    private synchronized void append(String type, String... fields) throws IOException {
        StringBuilder line = new StringBuilder(type);
        for (String f : fields) {
            line.append('\t').append(f);
        }
        // Instant.toString writes ISO-8601, which Instant.parse in Event.parse reads back.
        line.append('\t').append(Instant.now(clock).toString()).append('\t').append(clean(user.get())).append('\n');

        Files.createDirectories(file.toAbsolutePath().getParent());
        // This is decided before opening, because CREATE would make the file exist. The header and
        // the first statement then go out in one write.
        boolean fresh = !Files.exists(file) || Files.size(file) == 0;
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            FileLock lock = tryLock(channel);
            try {
                String text = (fresh ? HEADER + '\n' : "") + line;
                channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }
        }
        // Forces a re-parse on the next read, independent of the modified-time and size
        // comparison.
        cached = null; // the next read() sees the new statement
    }

    /** Lock failed → write unsynchronized (the lock is only protection against concurrent appends). */
    private static FileLock tryLock(FileChannel channel) {
        try {
            // Returns null when another process holds the lock. OverlappingFileLockException,
            // thrown when this JVM already holds it, is a RuntimeException and also yields null.
            return channel.tryLock();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---------- maintenance: compact / import ----------

    /**
     * Rewrites the index to the derived state (superseded statements are dropped), with the
     * current instant as timestamp. Returns [lines before, lines after].
     */
    synchronized int[] compact() throws IOException {
        if (!Files.isRegularFile(file)) {
            return new int[] { 0, 0 };
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        State state = parse(lines);
        Instant now = Instant.now(clock);
        List<String> out = new ArrayList<>();
        out.add(HEADER);
        String who = clean(user.get());
        // Every surviving statement gets the same instant. After compaction all labels tie on
        // first definition, so their order falls back to id. UNDEF and UNSET lines disappear.
        state.labels().values().forEach(d -> out.add(String.join("\t",
                "DEF", d.id(), d.name(), d.color(), now.toString(), who)));
        state.assignments().forEach((repo, commits) -> commits.forEach((commit, ids) ->
                ids.forEach(id -> out.add(String.join("\t", "SET", repo, commit, id, now.toString(), who)))));

        // The temp file is in the target directory, so the move replaces the index within one file
        // system.
        Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), "labels", ".tmp");
        Files.write(temp, out, StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        cached = null;
        // Both counts include header, comment and blank lines.
        return new int[] { lines.size(), out.size() };
    }

    /**
     * Appends the valid statements of another label-index file that are not present verbatim
     * in this one. Returns the number of imported statements.
     */
    synchronized int importFrom(Path other) throws IOException {
        List<String> mine = Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        java.util.Set<String> known = new LinkedHashSet<>(mine);
        List<String> add = new ArrayList<>();
        for (String line : Files.readAllLines(other, StandardCharsets.UTF_8)) {
            // Deduplication is exact text. A statement differing only in user or instant is
            // imported again. The other file's header and invalid lines are skipped, and repeats
            // within it are added once.
            if (Event.parse(line) != null && known.add(line)) { // value-dedup, verbatim copy
                add.add(line);
            }
        }
        if (add.isEmpty()) {
            return 0;
        }
        Files.createDirectories(file.toAbsolutePath().getParent());
        // An existing but empty file also counts as fresh and gets the header.
        boolean fresh = mine.isEmpty();
        try (FileChannel channel = FileChannel.open(file,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            StringBuilder text = new StringBuilder(fresh ? HEADER + '\n' : "");
            add.forEach(l -> text.append(l).append('\n'));
            channel.write(ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8)));
        }
        cached = null;
        return add.size();
    }

    // ---------- default set ----------

    /** The labels seeded into a fresh index. */
    static List<LabelDef> defaults() {
        return List.of(
                new LabelDef("feature", "Feature", "#2f9e44"),
                new LabelDef("bugfix", "Bugfix", "#e03131"),
                new LabelDef("hotfix", "Hotfix", "#c92a2a"),
                new LabelDef("documentation", "Documentation", "#1971c2"),
                new LabelDef("refactoring", "Refactoring", "#7048e8"),
                new LabelDef("test", "Test", "#0c8599"),
                new LabelDef("chore", "Chore", "#868e96"));
    }

    /** A stable id derived from a label name (lowercase slug). */
    public static String idFor(String name) {
        // For example, "  Bug Fix! " becomes "bug-fix". Non-ASCII letters are removed, so distinct
        // names can share an id, and then the later DEF wins.
        String id = name.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        // A name made only of symbols or non-ASCII letters gets the fixed id "label".
        return id.isEmpty() ? "label" : id;
    }
}
