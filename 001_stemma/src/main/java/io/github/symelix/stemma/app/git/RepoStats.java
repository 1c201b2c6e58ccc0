/*
 * Filters the given commit stats to a start day, then walks the kept commits once, filling the
 * public counters and the local maps keyed by author identity, file path, top-level folder, file
 * pair and extension. After that loop the constructor turns the maps into sorted, capped lists and
 * works out the busiest day and the longest streak from the per-day counts. Every field is set in
 * the constructor only. The CSV methods afterwards read only the committers and hot-file lists.
 * Authors are grouped by the key that the UserBook gives for each name and email pair, not by the
 * raw email.
 */
package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.avatar.UserBook;
import io.github.symelix.stemma.app.model.Author;
import io.github.symelix.stemma.git.api.CommitInfo;
import io.github.symelix.stemma.git.api.CommitStat;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Repository statistics over a history scope: who committed how much, at what
 * tempo, which files and folders change most, which files change together, the
 * activity pattern as punchcard (weekday, hour of day) and per month, the net
 * size change per month and changed lines per file extension.
 */
public final class RepoStats {

    /** One contributor: commits, changed lines, activity span. */
    public record Committer(String name, String email, String commitId,  int commits, int added, int deleted,
                            int activeDays, Instant first, Instant last, double share) {
    }

    /** One hot file or folder: commit count and changed lines in scope. */
    public record Hot(String path, int commits, int lines) {
    }

    /**
     * Two file paths, with a before b in sorted order, and the number of scoped commits that
     * touched both; only pairs seen in at least two commits are kept.
     */
    public record Coupled(String a, String b, int together) {
    }

    public final int commits;
    public final int merges;
    final Instant first;
    final Instant last;
    /** Average hours between two consecutive commits over the scope's time span. */
    public final double averageGapHours;
    /** Commits per calendar day (zone-local). */
    public final Map<LocalDate, Integer> perDay = new TreeMap<>();
    /** Changed lines (added + deleted) per calendar day. */
    final Map<LocalDate, Integer> linesPerDay = new TreeMap<>();
    public final LocalDate busiestDay;
    public final int busiestDayCommits;
    public final int longestStreak;
    /** Commits per weekday, Monday-based (index 0 = Monday .. 6 = Sunday). */
    public final int[] perWeekday = new int[7];
    /** Commits per hour of day (0..23, zone-local). */
    public final int[] perHour = new int[24];
    public final List<Committer> committers = new ArrayList<>();
    /** Top files by commit count in the scope. */
    public final List<Hot> hotFiles = new ArrayList<>();
    /** Top top-level folders by commit count in the scope. */
    public final List<Hot> hotFolders = new ArrayList<>();
    /** File pairs that change in the same commit most often. */
    public final List<Coupled> coupled = new ArrayList<>();
    /** Commits per month. */
    public final Map<YearMonth, Integer> perMonth = new TreeMap<>();
    /** Net added lines (added - deleted) per month — the size over time in
        deltas. */
    final Map<YearMonth, Long> sizeOverTime = new TreeMap<>();
    /** Changed lines per file extension — crude, but language-independent. */
    final Map<String, Integer> languages = new LinkedHashMap<>();

    private static final int TOP = 15;

    /** Commits touching more files than this are left out of coupling. */
    private static final int COUPLING_MAX_FILES = 20;

    public RepoStats(List<CommitStat> stats, LocalDate since, UserBook users, ZoneId zone) {
        List<CommitStat> in = new ArrayList<>();
        for (CommitStat s : stats) {
            // The since day is inclusive: a commit whose zone-local day equals since is kept, and
            // a null since keeps every commit.
            if (since == null || !day(s.commit(), zone).isBefore(since)) {
                in.add(s);
            }
        }
        commits = in.size();
        merges = (int) in.stream().filter(s -> s.commit().isMerge()).count();
        first = in.stream().map(s -> s.commit().authorTime()).min(Comparator.naturalOrder()).orElse(null);
        last = in.stream().map(s -> s.commit().authorTime()).max(Comparator.naturalOrder()).orElse(null);
        // For example, with first and last 30 hours apart and 4 commits this gives 1800 / 60 / 3 =
        // 10.0. Fewer than two commits gives 0, which also avoids using a null first or last and
        // dividing by zero.
        averageGapHours = commits < 2 ? 0 : Duration.between(first, last).toMinutes() / 60.0 / (commits - 1);

        // Per identity, the array holds commits, added lines and deleted lines, in that order.
        Map<String, int[]> people = new LinkedHashMap<>();
        Map<String, java.util.Set<LocalDate>> peopleDays = new HashMap<>();
        Map<String, Instant[]> peopleSpan = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        Map<String, String> emails = new HashMap<>();
        Map<String, String> lastCommits = new HashMap<>();
        Map<String, int[]> files = new HashMap<>();
        Map<String, int[]> folders = new HashMap<>();
        Map<String, Integer> pairs = new HashMap<>();
        Map<String, Integer> extLines = new HashMap<>();
        for (CommitStat s : in) {
            CommitInfo c = s.commit();
            ZonedDateTime t = c.authorTime().atZone(zone);
            LocalDate d = t.toLocalDate();
            perDay.merge(d, 1, Integer::sum);
            linesPerDay.merge(d, s.added() + s.deleted(), Integer::sum);
            // getValue() runs from 1 (Monday) to 7 (Sunday), so subtracting one gives the
            // Monday-based index.
            perWeekday[t.getDayOfWeek().getValue() - 1]++;
            perHour[t.getHour()]++;
            perMonth.merge(YearMonth.from(d), 1, Integer::sum);
            sizeOverTime.merge(YearMonth.from(d), (long) (s.added() - s.deleted()), Long::sum);

            Author author = new Author(c.authorName(), c.authorEmail());
            String key = users.identity(author);
            // putIfAbsent keeps the display name, email and commit id of the first commit met for
            // this identity in the input order; later commits by the same identity do not replace
            // them.
            names.putIfAbsent(key, users.displayName(author));
            emails.putIfAbsent(key, c.authorEmail() == null ? "" : c.authorEmail());
            lastCommits.putIfAbsent(key, c.id());
            int[] p = people.computeIfAbsent(key, k -> new int[3]);
            p[0]++;
            p[1] += s.added();
            p[2] += s.deleted();
            peopleDays.computeIfAbsent(key, k -> new HashSet<>()).add(d);
            // A new identity starts with its span at this commit's time on both ends, and the
            // checks below only widen it.
            Instant[] span = peopleSpan.computeIfAbsent(key, k -> new Instant[]{c.authorTime(), c.authorTime()});
            if (c.authorTime().isBefore(span[0])) {
                span[0] = c.authorTime();
            }
            if (c.authorTime().isAfter(span[1])) {
                span[1] = c.authorTime();
            }

            // The TreeSet drops a path listed twice in one commit and sorts the paths, so each
            // pair is always built in the same order and two files share one key whatever order
            // the commit lists them in.
            Set<String> paths = new TreeSet<>();
            for (CommitStat.FileStat f : s.files()) {
                paths.add(f.path());
                int[] fa = files.computeIfAbsent(f.path(), k -> new int[2]);
                fa[0]++;
                fa[1] += f.added() + f.deleted();
                // The folder is the text before the first slash, so "src/a/B.java" counts under
                // "src" and a file at the root counts under "(root)". The folder count rises once
                // per file, so one commit that touches three files in src adds 3.
                String top = f.path().contains("/") ? f.path().substring(0, f.path().indexOf('/')) : "(root)";
                int[] fo = folders.computeIfAbsent(top, k -> new int[2]);
                fo[0]++;
                fo[1] += f.added() + f.deleted();
                extLines.merge(extension(f.path()),  f.added() + f.deleted(), Integer::sum);
            }
            // Only commits with 2 to 20 distinct paths feed coupling; a 20-file commit yields 20 *
            // 19 / 2 = 190 pairs.
            if (paths.size() >= 2 && paths.size() <= COUPLING_MAX_FILES) {
                List<String> list = new ArrayList<>(paths);
                for (int i = 0; i < list.size(); i++) {
                    for (int j = i + 1; j < list.size(); j++) {
                        pairs.merge(list.get(i) + "\0" + list.get(j), 1, Integer::sum);
                    }
                }
            }
        }
        for (Map.Entry<String, int[]> e : people.entrySet()) {
            Instant[] span = peopleSpan.get(e.getKey());
            committers.add(new Committer(names.get(e.getKey()), emails.get(e.getKey()), lastCommits.get(e.getKey()),
                                   e.getValue()[0], e.getValue()[1], e.getValue()[2],
                                   peopleDays.get(e.getKey()).size(), span[0], span[1],
                                   commits == 0 ? 0 : e.getValue()[0] * 100.0 / commits));
        }
        // Most commits first, and equal counts fall back to name order.
        committers.sort(Comparator.comparingInt(Committer::commits).reversed().thenComparing(Committer::name));
        hotFiles.addAll(top(files));
        hotFolders.addAll(top(folders));
        // Pairs that changed together at least twice are ranked by count, then by key, and the top
        // 10 are kept.
        pairs.entrySet().stream().filter(e -> e.getValue() >= 2)
        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry::getKey))
        .limit(10)
        .forEach(e -> {
            String[] ab = e.getKey().split("\0");
            coupled.add(new Coupled(ab[0], ab[1], e.getValue()));
        });
        // Extensions with a positive line total are ranked the same way, and the top 10 are put
        // into the LinkedHashMap in rank order so that iteration keeps the ranking.
        extLines.entrySet().stream().filter(e -> e.getValue() > 0)
        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry::getKey))
        .limit(10)
        .forEach(e -> languages.put(e.getKey(), e.getValue()));

        // perDay iterates in ascending date order and only a strictly larger count replaces the
        // leader, so a tie keeps the earliest day. An empty scope leaves null and 0.
        LocalDate busiest = null;
        int most = 0;
        for (Map.Entry<LocalDate, Integer> e : perDay.entrySet()) {
            if (e.getValue() > most) {
                most = e.getValue();
                busiest = e.getKey();
            }
        }
        this.busiestDay = busiest;
        this.busiestDayCommits = most;

        // The streak counts consecutive calendar days that have commits. For days 1, 2, 3 and 5
        // the run goes 1, 2, 3, 1, so best is 3. No days gives 0.
        int best = 0, run = 0;
        LocalDate prev = null;
        for (LocalDate d : perDay.keySet()) {
            run = (prev != null && prev.plusDays(1).equals(d)) ? run + 1 : 1;
            best = Math.max(best, run);
            prev = d;
        }
        this.longestStreak = best;
    }

    /**
     * Ranks entries by commit count, highest first, then by path, and keeps the first TOP (15).
     * The line total only rides along and plays no part in the ranking.
     */
    private static List<Hot> top(Map<String, int[]> map) {
        List<Hot> out = new ArrayList<>();
        map.entrySet().stream()
        .sorted((a, b) -> a.getValue()[0] != b.getValue()[0] ? Integer.compare(b.getValue()[0], a.getValue()[0])
                          : a.getKey().compareTo(b.getKey()))
        .limit(TOP)
        .forEach(e -> out.add(new Hot(e.getKey(), e.getValue()[0], e.getValue()[1])));
        return out;
    }

    private static LocalDate day(CommitInfo c, ZoneId zone) {
        return c.authorTime().atZone(zone).toLocalDate();
    }

    /** The extension of a changed path; a name without a dot after its first character has none. */
    static String extension(String path) {
        // Only the last path segment is read, so a dot in a folder name does not count.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // "src/Foo.JAVA" gives ".java", while ".gitignore" (dot at index 0) and "Makefile" (no
        // dot) both give "(none)".
        return dot <= 0 ? "(none)" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    /** Label for a weekday index of {@link #perWeekday}. */
    public static DayOfWeek weekday(int index) {
        // Index 0 maps to MONDAY; an index outside 0..6 makes DayOfWeek.of throw.
        return DayOfWeek.of(index + 1);
    }

    private static String csv(String s) {
        // A field without a comma, quote or newline is written as is. Otherwise it is wrapped in
        // quotes with inner quotes doubled, so a"b,c becomes "a""b,c".
        if (!s.contains(",") && !s.contains("\"") && !s.contains("\n")) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public String committersCsv() {
        // Email and commit id are not exported. first and last are printed through Instant's
        // toString, and the share uses Locale.ROOT so the decimal separator is always a dot.
        StringBuilder sb = new StringBuilder("name,commits,added,deleted,active_days,first,last,share_percent\n");
        for (Committer c : committers) {
            sb.append(csv(c.name())).append(',')
            .append(c.commits()).append(',')
            .append(c.added()).append(',')
            .append(c.deleted()).append(',')
            .append(c.activeDays()).append(',')
            .append(c.first()).append(',')
            .append(c.last()).append(',')
            .append(String.format(Locale.ROOT, "%.1f", c.share())).append('\n');
        }
        return sb.toString();
    }

    public String filesCsv() {
        // One row per hot file, in the same order as hotFiles, so at most 15 rows.
        StringBuilder sb = new StringBuilder("path,commits,lines_changed\n");
        for (Hot h : hotFiles) {
            sb.append(csv(h.path())).append(',').append(h.commits()).append(',').append(h.lines()).append('\n');
        }
        return sb.toString();
    }
}
