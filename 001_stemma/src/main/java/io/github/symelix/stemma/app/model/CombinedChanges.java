package io.github.symelix.stemma.app.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Folds the per-commit file lists and diffs into one "combination of all commits" view. */
public final class CombinedChanges {

    private CombinedChanges() {}

    /** Merges commits listed oldest → newest into one change list: added-then-deleted
     *  and a re-add both become modified, and the +/- counts accumulate. */
    public static List<FileChange> combineFiles(List<List<FileChange>> perCommitOldestFirst) {
        // A TreeMap keeps one entry per path and returns them sorted by path.
        Map<String, FileChange> byPath = new TreeMap<>();
        for (var files : perCommitOldestFirst)
            for (FileChange f : files) {
                FileChange before = byPath.get(f.path());
                // The first sighting copies the counts; the staged flag is always cleared in the
                // result.
                if (before == null) { byPath.put(f.path(), new FileChange(f.status(), f.path(), false, f.added(), f.deleted())); continue; }
                // Any -1 (unknown) count makes the combined count -1 rather than a wrong sum, e.g.
                // 3 and -1 give -1.
                boolean unknown = before.added() < 0 || f.added() < 0 || before.deleted() < 0 || f.deleted() < 0;
                byPath.put(f.path(), new FileChange(foldStatus(before.status(), f.status()), f.path(), false,
                        unknown ? -1 : before.added() + f.added(), unknown ? -1 : before.deleted() + f.deleted()));
            }
        return new ArrayList<>(byPath.values());
    }

    /**
     * A then M stays A, and M then D becomes D; every other pair ends as M.
     */
    static char foldStatus(char before, char next) {
        if (before == 'A' && next == 'D') return 'M';        // added then deleted
        if (before == 'D' && next == 'A') return 'M';        // re-added later
        if (next == 'D') return 'D';
        if (before == 'A') return 'A';
        return 'M';
    }

    /** Concatenates the per-commit diffs under their titles. */
    public static List<DiffLine> combineDiffs(List<Segment> segments) {
        List<DiffLine> out = new ArrayList<>();
        for (Segment s : segments) {
            // Commits with no textual lines get no title line.
            if (s.lines().isEmpty()) continue;
            out.add(new DiffLine('@', null, null, "── " + s.title()));
            out.addAll(s.lines());
        }
        // A placeholder line keeps the result from ever being empty.
        if (out.isEmpty()) out.add(new DiffLine('@', null, null, "No textual changes"));
        return out;
    }

    /** +/- counts of a combined change list (unknown cells count as zero). */
    public static int[] totals(List<FileChange> files) {
        int add = 0, del = 0;
        // Unknown counts of -1 add nothing.
        for (FileChange f : files) { add += Math.max(0, f.added()); del += Math.max(0, f.deleted()); }
        return new int[] {add, del};
    }

    /** One commit's textual diff, ready for concatenation. */
    public record Segment(String title, List<DiffLine> lines) {}
}
