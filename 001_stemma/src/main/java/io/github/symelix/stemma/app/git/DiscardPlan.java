package io.github.symelix.stemma.app.git;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.FileChange;

import java.util.ArrayList;
import java.util.List;

/**
 * Which changes "discard changes" touches, and how the confirmation words
 * it. Conflicted files are kept apart from the ordinary ones, so that a
 * mixed selection gets a separate confirmation for them.
 */
public final class DiscardPlan {

    /** How many paths a dialog names before it starts counting instead. */
    static final int LISTED = 6;

    private final List<FileChange> tracked = new ArrayList<>();
    private final List<FileChange> stagedNew = new ArrayList<>();
    private final List<FileChange> untracked = new ArrayList<>();
    private final List<FileChange> conflicted = new ArrayList<>();

    private DiscardPlan() {}

    /**
     * An "A" entry that is not staged is an untracked file, which is
     * deleted from the disk instead of reverted.
     */
    public static boolean isUntracked(FileChange f) {
        return f.status() == 'A' && !f.staged();
    }

    public static DiscardPlan of(List<FileChange> files) {
        DiscardPlan p = new DiscardPlan();
        for (FileChange f : files) {
            // 'U' is tested first, so a conflicted file never lands in another bucket. The
            // untracked test must also precede the plain 'A' test.
            if (f.status() == 'U') {
                p.conflicted.add(f);
            } else if (isUntracked(f)) {
                p.untracked.add(f);
            } else if (f.status() == 'A') {
                p.stagedNew.add(f);
            } else {
                p.tracked.add(f);
            }
        }
        return p;
    }

    /** All affected files that are not conflicted. */
    public List<FileChange> ordinary() {
        // Each call builds a new list ordered tracked, staged-new, then untracked. Conflicted
        // files are never included.
        List<FileChange> all = new ArrayList<>(tracked);
        all.addAll(stagedNew);
        all.addAll(untracked);
        return all;
    }

    /** The conflicted files, whose conflict resolution a discard abandons. */
    public List<FileChange> conflicted() {
        return List.copyOf(conflicted);
    }

    int untrackedCount() {
        return untracked.size();
    }

    boolean isEmpty() {
        return ordinary().isEmpty() && conflicted.isEmpty();
    }

    /** Whether only untracked files are affected, so the act is a deletion. */
    public boolean onlyUntracked() {
        // Conflicted files do not affect this. An empty plan is not "only untracked".
        return !untracked.isEmpty() && tracked.isEmpty() && stagedNew.isEmpty();
    }

    /**
     * The act's button and dialog label — "Delete" when only untracked
     * files remain, so the label cannot call a disk deletion a discard.
     */
    public String actionLabel() {
        int n = ordinary().size();
        if (onlyUntracked()) {
            // The English wording is a translation key; the count fills {0}.
            return n == 1 ? I18n.t("Delete") : I18n.t("Delete {0} files", n);
        }
        // A plan with no ordinary files still gets the singular "Discard changes" label.
        return n <= 1 ? I18n.t("Discard changes")
                : I18n.t("Discard changes in {0} files", n);
    }

    public String title() {
        int n = ordinary().size();
        if (onlyUntracked()) {
            return n == 1 ? I18n.t("Delete 1 untracked file?")
                    : I18n.t("Delete {0} untracked files?", n);
        }
        return I18n.n(n, "Discard changes in {0} file?", "Discard changes in {0} files?", n);
    }

    public String message() {
        List<FileChange> all = ordinary();
        StringBuilder sb = new StringBuilder(list(all));
        sb.append("\n\n");
        if (onlyUntracked()) {
            sb.append("The files are deleted from the disk."
                    + " Git does not know them, so this can't be undone.");
            return sb.toString();
        }
        sb.append("Modified and deleted files go back to their state in the last commit");
        if (!stagedNew.isEmpty()) {
            sb.append("; new files that are staged are removed");
        }
        if (!untracked.isEmpty()) {
            // This count's plural is chosen inline in English and is not passed through I18n.
            sb.append("; ").append(untracked.size())
              .append(untracked.size() == 1 ? " untracked file is" : " untracked files are")
              .append(" deleted");
        }
        sb.append(". This can't be undone.");
        return sb.toString();
    }

    public String conflictTitle() {
        int n = conflicted.size();
        return I18n.n(n, "Reset {0} file with conflicts?",
                "Reset {0} files with conflicts?", n);
    }

    public String conflictMessage() {
        return list(conflicted) + "\n\n"
                + "This also abandons the conflict resolution of "
                + (conflicted.size() == 1 ? "this file" : "these files")
                + ": it goes back to the last commit. This can't be undone.";
    }

    /** The paths, listed up to {@value #LISTED}. */
    public static String list(List<FileChange> files) {
        StringBuilder sb = new StringBuilder();
        // With 8 files, 6 paths are listed, followed by "… and 2 more". With exactly 6 files, no
        // tail is added.
        for (int i = 0; i < Math.min(LISTED, files.size()); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(files.get(i).path());
        }
        if (files.size() > LISTED) {
            sb.append("\n… and ").append(files.size() - LISTED).append(" more");
        }
        return sb.toString();
    }

    /** What happened, as one line with plural-aware counts. */
    public static String done(int discarded, int deleted) {
        // When both counts are 0, the last branch applies and reports 0 files discarded.
        if (discarded > 0 && deleted > 0) {
            return I18n.t("Discarded changes in {0} and deleted {1}",
                    I18n.n(discarded, "{0} file", "{0} files", discarded),
                    I18n.n(deleted, "{0} untracked file", "{0} untracked files", deleted));
        }
        if (deleted > 0) {
            return I18n.n(deleted, "Deleted {0} untracked file",
                    "Deleted {0} untracked files", deleted);
        }
        return I18n.n(discarded, "Discarded changes in {0} file",
                "Discarded changes in {0} files", discarded);
    }
}
