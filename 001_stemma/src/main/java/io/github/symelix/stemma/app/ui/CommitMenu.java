/*
 * Builds the context menu of a history row and runs what its items pick. menu() decides whether
 * the right-clicked commit stands alone or with the current selection, adds single-commit items
 * only for one commit, and adds AI and label items according to the settings. Most items open a
 * ModalSpec through a private helper whose confirm callback hands the git work to s.run(ctl -> …).
 * The selection list is newest first: cherry-pick reverses it, and revert keeps it. item() is
 * shared with FileMenu.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.RemoteUrls;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.Ref;
import io.github.symelix.stemma.app.model.RefKind;
import io.github.symelix.stemma.app.ui.dialog.InteractiveRebaseOverlay;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.git.api.ResetMode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * The menu of a history row. It acts on the selected commits (a right-click selects the row
 * first): cherry-pick and revert, squash, reset, interactive rebase, a branch or a tag here, copy
 * the id, export, the AI jobs of {@link CommitAi} and the labels.
 */
final class CommitMenu {

    private CommitMenu() {
    }

    static void show(RepoScreen s, Commit c, double screenX, double screenY) {
        menu(s, c).show(s, screenX, screenY);
    }

    /** The items for {@code c} and the selection it is part of. */
    static ContextMenu menu(RepoScreen s, Commit c) {
        // A right-click on a selected row acts on the whole selection; on an unselected row it
        // acts on that commit alone.
        List<Commit> sel = s.state.isSelected(c.id()) ? s.state.selectedCommits() : List.of(c);
        boolean one = sel.size() == 1;
        AppSettings app = s.host.appSettings();
        ContextMenu menu = new ContextMenu();
        ObservableList<MenuItem> items = menu.getItems();
        items.add(item("commit-cherrypick", one ? I18n.t("Cherry-pick onto {0}…", s.state.head)
                : I18n.t("Cherry-pick {0} commits onto {1}…", sel.size(), s.state.head), () -> cherryPick(s, sel)));
        items.add(item("commit-revert", one ? I18n.t("Revert…") : I18n.t("Revert {0} commits…", sel.size()),
                () -> revert(s, sel)));
        if (one) {
            // The chain runs from HEAD down to c, with its last element the oldest; an empty chain
            // means c cannot be squashed down to, and the item is disabled.
            List<Commit> chain = s.state.squashChain(c);
            MenuItem squash = item("commit-squash", chain.isEmpty() ? I18n.t("Squash down to here…")
                    : I18n.t("Squash down to here ({0} commits)…", chain.size()), () -> squash(s, chain));
            // The oldest commit needs a parent to rest on.
            squash.setDisable(chain.isEmpty() || chain.getLast().parents().isEmpty());
            // A root commit has no parent to replay onto, so the chain is left empty and the item
            // disabled.
            List<Commit> rebase = c.parents().isEmpty() ? List.of() : s.state.firstParentChain(c);
            MenuItem interactive = item("commit-rebase", I18n.t("Interactive rebase from here…"),
                    () -> rebase(s, rebase));
            interactive.setDisable(rebase.isEmpty());
            items.addAll(squash, item("commit-reset", I18n.t("Reset {0} to here…", s.state.head), () -> reset(s, c)),
                    interactive, new SeparatorMenuItem(),
                    item("commit-branch", I18n.t("Create a branch here…"), () -> s.actions.createBranch(c.id(), c.sha())),
                    item("commit-tag", I18n.t("Create a tag here…"), () -> s.actions.createTag(c.id(), c.sha())));
            // One checkout item for each branch pointing at this commit, except the branch already
            // checked out; tags and other ref kinds get none.
            for (Ref r : c.refs()) {
                if (r.kind() == RefKind.BRANCH && !r.name().equals(s.state.head)) {
                    items.add(item("commit-checkout-" + r.name(), I18n.t("Check out {0}", r.name()),
                            () -> s.actions.checkout(r.name())));
                }
            }
            // The full id goes to the system clipboard, not the sha that labels show.
            items.addAll(item("commit-copy", I18n.t("Copy the id"), () -> {
                ClipboardContent content = new ClipboardContent();
                content.putString(c.id());
                Clipboard.getSystemClipboard().setContent(content);
            }), item("commit-zip", I18n.t("Export as zip…"), () -> s.actions.exportZip(c)));
            RemoteUrls.Site site = s.actions.site();
            if (site != null) {
                items.add(item("commit-web", I18n.t("Open on {0}", site.service().label),
                        () -> s.host.openInBrowser(site.commit(c.id()))));
            }
        }
        // Estimating labels needs both the AI label setting and labels being enabled for the
        // repository.
        boolean estimate = app.aiLabelsEnabled && s.host.labels().enabled();
        // The separator and section are added only when at least one AI job is on, so no empty
        // section appears.
        if (app.aiEnabled && !s.demo() && (app.aiSummaryEnabled || app.aiTranslateEnabled || app.aiChangelogEnabled
                || estimate)) {
            items.add(new SeparatorMenuItem());
            if (app.aiSummaryEnabled) {
                items.add(item("commit-describe", I18n.t("Describe with AI"), () -> CommitAi.describe(s, sel)));
            }
            if (app.aiTranslateEnabled) {
                items.add(item("commit-translate", one ? I18n.t("Translate the message…")
                        : I18n.t("Translate {0} messages…", sel.size()), () -> CommitAi.translate(s, sel)));
            }
            if (app.aiChangelogEnabled) {
                items.add(item("commit-changelog", I18n.t("Update the changelog…"), () -> CommitAi.changelog(s, sel)));
            }
            if (estimate) {
                items.add(item("commit-estimate", one ? I18n.t("Estimate labels for the commit")
                        : I18n.t("Estimate labels for {0} commits", sel.size()), () -> CommitAi.estimateLabels(s, sel)));
            }
        }
        if (s.host.labels().enabled() && !s.demo()) {
            items.addAll(new SeparatorMenuItem(), item("commit-labels", I18n.t("Labels…"), () -> labels(s, sel)));
            // "Clear the labels" appears only when at least one selected commit has labels; it
            // sets an empty set on each of them.
            if (sel.stream().anyMatch(x -> !s.labelsOf(x.id()).isEmpty())) {
                items.add(item("commit-clearlabels", I18n.t("Clear the labels"),
                        () -> sel.forEach(x -> s.ctl.setLabels(x.id(), Set.of()))));
            }
        }
        return menu;
    }

    /**
     * Gives each item a fixed id and runs the action without its event; FileMenu builds its items
     * with this too.
     */
    static MenuItem item(String id, String text, Runnable action) {
        MenuItem item = new MenuItem(text);
        item.setId(id);
        item.setOnAction(e -> action.run());
        return item;
    }

    private static List<String> ids(List<Commit> commits) {
        return commits.stream().map(Commit::id).toList();
    }

    /**
     * Boolean.parseBoolean gives false for null and for anything but "true" in any case, so a
     * field the dialog did not have (like nocommit with several commits) counts as unchecked.
     */
    private static boolean on(Map<String, String> values, String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    /**
     * The short sha for one commit, or a count such as "3 commits" for several.
     */
    private static String what(List<Commit> commits) {
        return commits.size() == 1 ? commits.get(0).sha() : I18n.t("{0} commits", commits.size());
    }

    /** For a merge among the commits: which parent's side counts as the base. */
    private static void addMainline(RepoScreen s, List<ModalSpec.Field> fields, List<Commit> commits) {
        // Only the first merge among the commits gets a field, and its answer applies to the whole
        // operation. Choices are numbered from 1, default "1"; a parent not loaded in the state
        // shows its raw id instead of sha and subject.
        commits.stream().filter(Commit::isMerge).findFirst().ifPresent(merge -> {
            List<ModalSpec.Choice> choices = new ArrayList<>();
            for (int i = 0; i < merge.parents().size(); i++) {
                Commit p = s.state.commit(merge.parents().get(i));
                choices.add(new ModalSpec.Choice(String.valueOf(i + 1), I18n.t("Parent {0}: {1}", i + 1,
                        p == null ? merge.parents().get(i) : p.sha() + " " + p.subject()), ""));
            }
            fields.add(ModalSpec.Field.choice("mainline",
                    I18n.t("{0} is a merge: its changes are taken against", merge.sha()), "1", choices));
        });
    }

    /**
     * 0 when the dialog had no mainline field, meaning no merge; otherwise the 1-based parent
     * number from the choice key, which is always digits.
     */
    private static int mainline(Map<String, String> values) {
        String m = values.get("mainline");
        return m == null || m.isEmpty() ? 0 : Integer.parseInt(m);
    }

    private static void cherryPick(RepoScreen s, List<Commit> sel) {
        List<ModalSpec.Field> fields = new ArrayList<>();
        fields.add(ModalSpec.Field.check("origin", "Record the origin in the message (cherry picked from …)", false));
        // Applying without a commit is offered only for a single commit.
        if (sel.size() == 1) {
            fields.add(ModalSpec.Field.check("nocommit", "Only apply the changes, without a commit", false));
        }
        if (s.host.labels().enabled()) {
            fields.add(ModalSpec.Field.check("labels", "Copy the labels to the new commits", true));
        }
        addMainline(s, fields, sel);
        // Oldest first, as they were made.
        List<String> ids = ids(sel.reversed());
        // The ids are computed before the dialog opens, so the commits picked are the ones the
        // menu was opened on even if the selection changes.
        s.host.showModal(new ModalSpec(I18n.t("Cherry-pick {0}", what(sel)),
                I18n.t("The changes are applied onto {0}, oldest first. On a conflict the cherry-pick stops until "
                        + "you continue it.", s.state.head), fields, "Cherry-pick", false,
                v -> s.run(ctl -> ctl.cherryPick(ids, on(v, "origin"), on(v, "nocommit"), mainline(v),
                        on(v, "labels")))));
    }

    private static void revert(RepoScreen s, List<Commit> sel) {
        List<ModalSpec.Field> fields = new ArrayList<>();
        if (sel.size() == 1) {
            fields.add(ModalSpec.Field.check("nocommit", "Only change the files, without a commit", false));
        }
        addMainline(s, fields, sel);
        s.host.showModal(new ModalSpec(I18n.t("Revert {0}", what(sel)),
                I18n.t("New commits on {0} undo the changes, newest first.", s.state.head), fields, "Revert", false,
                v -> s.run(ctl -> ctl.revert(ids(sel), on(v, "nocommit"), mainline(v)))));
    }

    /** Squashes the chain from HEAD down to its last commit into one commit. */
    private static void squash(RepoScreen s, List<Commit> chain) {
        // Precondition: the chain is non-empty and its oldest commit has a parent; the menu
        // disables the item otherwise. The base is that commit's first parent.
        String base = chain.getLast().parents().get(0);
        // A detached HEAD has an empty head name, so the prompt gets "HEAD" instead.
        String branch = s.state.head.isEmpty() ? "HEAD" : s.state.head;
        ModalSpec.Suggest suggest = s.suggest(v -> s.ctl.mergeMessagePrompt(branch, base, "squash"));
        s.host.showModal(new ModalSpec(I18n.t("Squash {0} commits", chain.size()),
                I18n.t("{0} to {1} become one commit.", chain.getLast().sha(), chain.get(0).sha()),
                List.of(ModalSpec.Field.multiline("message", "Message",
                        "Empty: the messages of the commits, oldest first", "", false)),
                "Squash", false, v -> s.run(ctl -> ctl.squash(chain.size(), v.get("message"))), suggest));
    }

    private static void reset(RepoScreen s, Commit c) {
        AppSettings app = s.host.appSettings();
        // previewReset first counts the commits that would leave the branch and calls back with
        // that count; a negative count means it is unknown, and the text is left empty. I18n.n
        // picks the singular or plural form, for example "1 commit leaves…" or "4 commits leave…".
        s.run(ctl -> ctl.previewReset(c.id(), count -> s.host.showModal(new ModalSpec(
                I18n.t("Reset {0} to {1}", s.state.head, c.sha()),
                count < 0 ? "" : I18n.n(count, "{0} commit leaves the branch.", "{0} commits leave the branch.", count),
                List.of(ModalSpec.Field.choice("mode", "What happens to the changes", "mixed", List.of(
                        new ModalSpec.Choice("soft", "Soft", "They stay, staged."),
                        new ModalSpec.Choice("mixed", "Mixed", "They stay in the working tree, unstaged."),
                        new ModalSpec.Choice("hard", "Hard",
                                "They are thrown away, with the uncommitted changes.")))),
                "Reset", false, v -> {
                    // The choice keys soft, mixed and hard are uppercased to the ResetMode
                    // constants; Locale.ROOT keeps the case mapping the same in every locale (a
                    // Turkish locale would turn the i of "mixed" into a dotted capital).
                    ResetMode mode = ResetMode.valueOf(v.get("mode").toUpperCase(Locale.ROOT));
                    Runnable go = () -> ctl.reset(c.id(), c.sha(), mode);
                    // Only a hard reset with confirmReset on asks a second time; its text says
                    // whether resetBackup keeps a backup. Soft and mixed resets run at once.
                    if (mode == ResetMode.HARD && app.confirmReset) {
                        s.host.showModal(new ModalSpec("Reset hard?", app.resetBackup
                                ? "The changes are thrown away. A backup is kept: Undo in the message brings them back."
                                : "The changes are thrown away, and no backup is kept.",
                                List.of(), "Reset hard", true, w -> go.run()));
                    } else {
                        go.run();
                    }
                }))));
    }

    /** The first-parent chain from HEAD down to the chosen commit, replayed onto its parent. */
    private static void rebase(RepoScreen s, List<Commit> chain) {
        // The chain is non-empty here because the item is disabled otherwise; onto is the first
        // parent of its oldest commit. The overlay gets the chain oldest first. When the parent is
        // not loaded, its raw id is cut to at most 7 characters for display.
        String onto = chain.getLast().parents().get(0);
        Commit base = s.state.commit(onto);
        s.run(ctl -> s.host.showDialog(new InteractiveRebaseOverlay(chain.reversed(),
                base == null ? onto.substring(0, Math.min(7, onto.length())) : base.sha(),
                steps -> ctl.rebaseInteractive(onto, steps), s.host::closeDialog)));
    }

    /** Sets the checked labels on each of the commits; the first commit's labels are checked first. */
    private static void labels(RepoScreen s, List<Commit> sel) {
        // Only the first commit's labels are pre-checked, in their order; the chosen set then
        // replaces the labels of every selected commit, so different labels on the others are
        // overwritten.
        Set<String> have = new LinkedHashSet<>();
        s.labelsOf(sel.get(0).id()).forEach(l -> have.add(l.id()));
        s.pickLabels(I18n.t("Labels of {0}", what(sel)), "", "Set", have,
                chosen -> sel.forEach(x -> s.ctl.setLabels(x.id(), chosen)));
    }
}
