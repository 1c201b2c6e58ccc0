package io.github.symelix.stemma.app.avatar;

import io.github.symelix.stemma.app.model.Author;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local user mapping — names, short names, email addresses,
 * registered imprints and bot flags.
 *
 * <p>It lives in a plain text file with tab-separated values
 * ({@code kind<TAB>user-id<TAB>value}) and maps by user identity.</p>
 */
public final class UserBook {

    /**
     * Callers that change public User fields directly must call reindex() before resolve() sees
     * the change.
     */
    private static final Logger LOG = LoggerFactory.getLogger(UserBook.class);

    /** A single user. */
    public static final class User {

        /** Stable identity; the key used in the file. */
        final String id;
        public String name;
        /**
         * Keep this non-null: shown() and toText() call isBlank() on it.
         */
        public String shortName = "";
        public boolean bot;
        /**
         * Stored lowercased and free of duplicates. assign() and parse() lowercase before adding,
         * so exact contains() checks are enough.
         */
        public final List<String> emails = new ArrayList<>();
        /** Registered imprints that are not email addresses (names only). */
        public final List<String> aliases = new ArrayList<>();

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The name shown in lists: the short name if set, otherwise the name. */
        String shown() {
            return shortName.isBlank() ? name : shortName;
        }
    }

    /** An empty mapping. */
    public static final UserBook EMPTY = new UserBook();

    /**
     * Keyed by id in insertion order, which is also the order toText() and toMailmap() write.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * problems() returns this list itself, not a copy.
     */
    private final List<String> problems = new ArrayList<>();
    private Map<String, User> byEmail = new HashMap<>();
    private Map<String, User> byName = new HashMap<>();

    public List<User> users() {
        // A copy, so adding to it or removing from it leaves the book unchanged.
        return new ArrayList<>(users.values());
    }

    /** Problems found while loading — skipped lines or read errors. */
    public List<String> problems() {
        return problems;
    }

    boolean isEmpty() {
        return users.isEmpty();
    }

    /** Creates a new user to be registered. */
    public User add(String name) {
        // The id is the first 8 hex characters of a random UUID. The name is stripped, so it must
        // not be null.
        User u = new User(UUID.randomUUID().toString().substring(0, 8), name.strip());
        users.put(u.id, u);
        reindex();
        return u;
    }

    /** Removes a user. */
    public void remove(User u) {
        users.remove(u.id);
        reindex();
    }

    /**
     * Assigns an imprint to a user. Whatever else was registered under this
     * imprint leaves there — one imprint belongs to one user.
     *
     * @param email the address, or empty if the imprint consists of a name only
     * @param name  the name, or empty
     */
    public void assign(User u, String email, String name) {
        // Normalised like the index keys, so the same address in another case counts as the same
        // imprint.
        String e = email == null ? "" : email.strip().toLowerCase(Locale.ROOT);
        String n = name == null ? "" : name.strip();
        for (User other : users.values()) {
            if (other == u) {
                continue;
            }
            // An address moves: it is taken from every other user before it is added to u.
            other.emails.remove(e);
            // A name is stored only when no email is given. Together with an email, the name
            // argument is not stored at all.
            if (e.isEmpty()) {
                other.aliases.removeIf(a -> a.equalsIgnoreCase(n));
            }
        }
        if (!e.isEmpty() && !u.emails.contains(e)) {
            u.emails.add(e);
        }
        if (e.isEmpty() && !n.isEmpty() && u.aliases.stream()
                .noneMatch(a -> a.equalsIgnoreCase(n))) {
            u.aliases.add(n);
        }
        reindex();
    }

    /** Merges {@code from} into {@code into}: all imprints of {@code from} move over. */
    public void merge(User from, User into) {
        if (from == into) {
            return;
        }
        for (String e : from.emails) {
            if (!into.emails.contains(e)) {
                into.emails.add(e);
            }
        }
        for (String a : from.aliases) {
            if (into.aliases.stream().noneMatch(x -> x.equalsIgnoreCase(a))) {
                into.aliases.add(a);
            }
        }
        // from's own name becomes an alias of into, so authors matched by that name still resolve.
        // This is skipped when into already has it as its name or an alias, ignoring case.
        if (!from.name.isBlank() && into.aliases.stream()
                .noneMatch(x -> x.equalsIgnoreCase(from.name))
                && !from.name.equalsIgnoreCase(into.name)) {
            into.aliases.add(from.name);
        }
        // remove() also reindexes. from keeps its lists but is no longer part of the book.
        remove(from);
    }

    /** Rebuilds the lookup indexes (called after every change). */
    public void reindex() {
        Map<String, User> e = new HashMap<>();
        Map<String, User> n = new HashMap<>();
        // On equal keys later users overwrite earlier ones, so on a shared name the last user in
        // insertion order wins.
        for (User u : users.values()) {
            for (String mail : u.emails) {
                e.put(mail.toLowerCase(Locale.ROOT), u);
            }
            n.put(u.name.toLowerCase(Locale.ROOT), u);
            for (String a : u.aliases) {
                n.put(a.toLowerCase(Locale.ROOT), u);
            }
        }
        // The maps are replaced as a whole and never edited in place.
        byEmail = e;
        byName = n;
    }

    /** Finds the user an author belongs to — preferably by email, then by name. */
    public Optional<User> resolve(Author a) {
        if (a == null || users.isEmpty()) {
            return Optional.empty();
        }
        // Email wins over name: the name is looked up only when the email is absent or unknown.
        // Both are stripped and lowercased to match the index keys.
        User u = a.email() == null ? null
                : byEmail.get(a.email().strip().toLowerCase(Locale.ROOT));
        if (u == null && a.fullName() != null) {
            u = byName.get(a.fullName().strip().toLowerCase(Locale.ROOT));
        }
        return Optional.ofNullable(u);
    }

    /** The name to show for an author — the registered one, otherwise as in the commit. */
    public String displayName(Author a) {
        // Unregistered authors keep their commit name, which may be null.
        return resolve(a).map(u -> u.name).orElse(a.fullName());
    }

    /** The text a search compares against — includes every imprint of the user. */
    public String searchText(Author a) {
        return resolve(a).map(u -> u.name + " " + u.shortName + " "
                        + String.join(" ", u.emails) + " " + String.join(" ", u.aliases))
                .orElse(a.fullName() + " " + a.email());
    }

    /** A key identifying the author: the user id if registered, otherwise the lowercased email. */
    public String identity(Author a) {
        // The user: prefix keeps user ids apart from email keys. Every unregistered author without
        // an email gets the same empty key.
        return resolve(a).map(u -> "user:" + u.id)
                .orElse(a.email() == null ? "" : a.email().toLowerCase(Locale.ROOT));
    }

    // -- persistence -------------------------------------------------------

    /** Parses the mapping text; broken lines are skipped and recorded as problems. */
    public static UserBook parse(String text) {
        UserBook b = new UserBook();
        int lineNo = 0;
        // \R accepts LF, CRLF and CR files alike.
        for (String line : text.split("\\R", -1)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Limit 3 lets the value itself contain tabs. An empty kind is not rejected here; it
            // ends in the unknown-kind branch.
            String[] f = line.split("\t", 3);
            if (f.length < 3 || f[1].isBlank() || f[2].isBlank()) {
                b.problems.add("Line " + lineNo + " is skipped: "
                        + (line.length() > 60 ? line.substring(0, 60) + "…" : line));
                continue;
            }
            String kind = f[0].strip().toLowerCase(Locale.ROOT);
            String id = f[1].strip();
            String value = f[2].strip();
            // Any line that passes the field check creates its user, even one of unknown kind.
            // Until a name line appears, the name is the id.
            User u = b.users.computeIfAbsent(id, k -> new User(k, id));
            switch (kind) {
                case "name" -> u.name = value;
                case "short" -> u.shortName = value;
                // Only "true", in any case, sets the flag; any other text clears it.
                case "bot" -> u.bot = Boolean.parseBoolean(value);
                case "email" -> {
                    String e = value.toLowerCase(Locale.ROOT);
                    // Same rule as assign(): an address belongs to one user, so the last line
                    // naming it wins.
                    for (User other : b.users.values()) {
                        if (other != u) {
                            other.emails.remove(e);
                        }
                    }
                    if (!u.emails.contains(e)) {
                        u.emails.add(e);
                    }
                }
                case "alias" -> {
                    for (User other : b.users.values()) {
                        if (other != u) {
                            // Same rule for aliases, compared ignoring case. The alias keeps its
                            // spelling from the file.
                            other.aliases.removeIf(a -> a.equalsIgnoreCase(value));
                        }
                    }
                    if (u.aliases.stream().noneMatch(a -> a.equalsIgnoreCase(value))) {
                        u.aliases.add(value);
                    }
                }
                default -> b.problems.add("Line " + lineNo
                        + " is skipped: unknown kind “" + kind + "”");
            }
        }
        // Built once after all lines, because the email and alias branches bypass assign() and
        // reindex().
        b.reindex();
        return b;
    }

    /** Serializes the mapping — users in insertion order. */
    String toText() {
        StringBuilder sb = new StringBuilder(
                "# Stemma user mapping: kind TAB user TAB value (name, short, bot, email, alias)\n");
        for (User u : users.values()) {
            // The name line comes first for each user, so parse() recreates the users in the same
            // order.
            sb.append("name\t").append(u.id).append('\t').append(u.name).append('\n');
            if (!u.shortName.isBlank()) {
                sb.append("short\t").append(u.id).append('\t')
                        .append(u.shortName).append('\n');
            }
            if (u.bot) {
                sb.append("bot\t").append(u.id).append("\ttrue\n");
            }
            for (String e : u.emails) {
                sb.append("email\t").append(u.id).append('\t').append(e).append('\n');
            }
            for (String a : u.aliases) {
                sb.append("alias\t").append(u.id).append('\t').append(a).append('\n');
            }
        }
        return sb.toString();
    }

    /** Loads the mapping — a missing file means an empty book. */
    public static UserBook load(Path file) {
        LOG.trace("> load(file={})", file);
        // A null path, missing file or directory gives a fresh book rather than EMPTY, so the
        // caller may add to it.
        if (file == null || !Files.isRegularFile(file)) {
            return new UserBook();
        }
        try {
            return parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Read failures are reported through problems() instead of being thrown.
            UserBook b = new UserBook();
            b.problems.add("The file cannot be read: " + e.getMessage());
            return b;
        } finally {
            LOG.trace("< load done");
        }
    }

    /** Saves the mapping atomically (temporary file + replace). */
    public void save(Path file) throws IOException {
        LOG.trace("> save(file={})", file);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        // The temporary file sits beside the target. If writing fails, the existing file is left
        // as it was.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, toText(), StandardCharsets.UTF_8);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        LOG.trace("< save done");
    }

    // -- mailmap import and export -----------------------------------------

    private static final Pattern MAILMAP = Pattern.compile(
            "^\\s*(?:([^<]*?)\\s*)?<([^>]+)>(?:\\s+(?:([^<]*?)\\s*)?<([^>]+)>)?\\s*$");

    /**
     * Imports a {@code .mailmap} — the proper name and email become the user,
     * the commit email and commit name additional imprints of that user. An
     * existing user with the proper email is reused and gets the proper name.
     *
     * @return the number of entries taken over
     */
    public int importMailmap(String text) {
        // MAILMAP groups: 1 proper name (optional), 2 proper email, 3 commit name (optional), 4
        // commit email (optional). "P <p>" fills only groups 1 and 2.
        int count = 0;
        for (String line : text.split("\\R")) {
            if (line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }
            Matcher m = MAILMAP.matcher(line);
            // Lines that do not match are skipped silently and are not counted.
            if (!m.matches()) {
                continue;
            }
            String properName = m.group(1) == null ? "" : m.group(1).strip();
            String properMail = m.group(2).strip().toLowerCase(Locale.ROOT);
            // add() and assign() reindex, so addresses taken over by earlier lines of the same
            // import are found here.
            User u = byEmail.get(properMail);
            if (u == null) {
                // Without a proper name, the address serves as the name.
                u = add(properName.isEmpty() ? properMail : properName);
                assign(u, properMail, null);
            } else if (!properName.isEmpty()) {
                u.name = properName;
                reindex();
            }
            if (m.group(4) != null) {
                // assign() strips and lowercases the commit address and takes it away from any
                // other user.
                assign(u, m.group(4), null);
                String commitName = m.group(3) == null ? "" : m.group(3).strip();
                // A commit name equal to the user's name needs no alias, because the name index
                // already covers it.
                if (!commitName.isEmpty() && !commitName.equalsIgnoreCase(u.name)) {
                    assign(u, null, commitName);
                }
            }
            // Every matched line counts, including lines that changed nothing.
            count++;
        }
        return count;
    }

    /** Writes a {@code .mailmap}; users without an email address are left out. */
    public String toMailmap() {
        StringBuilder sb = new StringBuilder("# written by Stemma\n");
        for (User u : users.values()) {
            // Without an address there is no proper identity to write.
            if (u.emails.isEmpty()) {
                continue;
            }
            // The first address is the proper one. Each further address becomes a line mapping to
            // it, so a user with one address and no aliases writes nothing.
            String proper = u.name + " <" + u.emails.get(0) + ">";
            for (int i = 1; i < u.emails.size(); i++) {
                sb.append(proper).append(" <").append(u.emails.get(i)).append(">\n");
            }
            for (String a : u.aliases) {
                // Aliases are written as commit names paired with the first address.
                sb.append(proper).append(' ').append(a).append(" <")
                        .append(u.emails.get(0)).append(">\n");
            }
        }
        return sb.toString();
    }
}
