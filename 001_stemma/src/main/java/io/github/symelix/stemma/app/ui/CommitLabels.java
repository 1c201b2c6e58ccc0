/*
 * Builds the row of label chips for the commit form and keeps RepoState.pendingLabels in step with
 * what the user picked and what is only proposed. node() runs on every refresh: it builds a key
 * from the head, whether files are staged, and the commit's paths, and only when that key changes
 * does it withdraw the old proposals, propose the hint labels and restart the preselect timer.
 * suggest(), called by the button or the timer, asks the AI asynchronously and proposes the answer
 * on the FX thread before refreshing. The set proposed is kept a subset of pendingLabels, so
 * clearing the pending labels also clears the proposals.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.label.LabelIndex;
import io.github.symelix.stemma.app.markdown.Markdown;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.util.Duration;

/**
 * The labels of the commit form: a click picks a label for the next commit or drops it. Proposals
 * stand among them with a dashed border until a click takes them over: the hints of the branch
 * name and the files ({@link AppSettings#labelHintsEnabled}) and the AI's answer on "Suggest
 * labels" or, with {@link AppSettings#aiLabelPreselect}, a second and a half after the staged
 * files change. Picked and proposed labels are {@link RepoState#pendingLabels}, which the commit
 * writes.
 */
final class CommitLabels {

    /**
     * Owner of the state, host and AI access; each change to the pending labels is followed by
     * screen.refresh() so that node() rebuilds the chips.
     */
    private final RepoScreen screen;
    /** The pending labels that are only proposed. */
    private final Set<String> proposed = new HashSet<>();
    /** The names of the labels the hints propose, for the AI. */
    private List<String> hints = List.of();
    /** The branch and the files of the commit the hints were made for; null before the first. */
    private String files;
    /**
     * Restarted by playFromStart on each change of the file key, so several changes within 1.5
     * seconds lead to one suggest() call, made 1.5 seconds after the last of them.
     */
    private final PauseTransition preselect = new PauseTransition(Duration.seconds(1.5));

    CommitLabels(RepoScreen screen) {
        this.screen = screen;
        preselect.setOnFinished(e -> suggest());
    }

    private RepoState state() {
        return screen.state;
    }

    /** The labels for the form; null when there are none to show. */
    Node node() {
        // In demo mode or without defined labels, no chips are shown and the pending and proposed
        // sets are left untouched.
        AppSettings app = screen.host.appSettings();
        List<LabelIndex.LabelDef> labels = screen.host.labels().labels();
        if (screen.demo() || labels.isEmpty()) {
            return null;
        }
        // A commit has written and cleared the pending labels.
        proposed.retainAll(state().pendingLabels);
        // The files of the commit: the staged ones, or all when none is staged.
        List<String> paths = state().wip.stream().filter(FileChange::staged).map(FileChange::path).toList();
        boolean staged = !paths.isEmpty();
        if (!staged) {
            paths = state().wip.stream().map(FileChange::path).toList();
        }
        // Whether they are the staged ones counts too: staging every changed file changes the staged set.
        String now = state().head + ":" + staged + ":" + paths;
        // Example key: head "main", staged files ["a.md"] gives "main:true:[a.md]". The first call
        // always differs, because files is still null.
        if (!now.equals(files)) {
            // The timer is not started on the first key, so opening the form does not call the AI
            // by itself; it is also skipped when there are no changed files at all.
            if (files != null && app.aiEnabled && app.aiLabelPreselect && !paths.isEmpty()) {
                preselect.playFromStart();
            }
            files = now;
            hints = app.labelHintsEnabled ? hints(state().head, paths) : List.of();
            // Only proposals are withdrawn; labels the user clicked are no longer in proposed and
            // stay pending across file changes.
            state().pendingLabels.removeAll(proposed);
            proposed.clear();
            // The hint names go through the same name-to-id mapping as an AI answer, joined with
            // ", " the way such an answer is read.
            propose(CommitAi.labelIds(String.join(", ", hints), labels));
        }
        FlowPane row = new FlowPane(6, 6);
        for (LabelIndex.LabelDef l : labels) {
            Button chip = Ui.button(l.name(), "plain", () -> {
                // A click has three outcomes. A proposed label leaves proposed but stays pending,
                // so the click adopts it. A picked label is removed. A label that is not pending
                // is added as picked.
                if (!proposed.remove(l.id()) && !state().pendingLabels.remove(l.id())) {
                    state().pendingLabels.add(l.id());
                }
                screen.refresh();
            });
            chip.setId("label-" + l.id());
            // Only a six-digit hex colour is accepted, because "55" is appended as the alpha byte
            // below; anything else falls back to the grey.
            String color = l.color().matches("#[0-9a-fA-F]{6}") ? l.color() : "#868e96";
            if (state().pendingLabels.contains(l.id())) {
                chip.setStyle("-fx-background-color:" + color + "55;-fx-border-color:" + color + ";"
                        + (proposed.contains(l.id()) ? "-fx-border-style:dashed;" : ""));
            }
            row.getChildren().add(chip);
        }
        // The AI button appears only when AI is enabled; label hints work without it.
        if (app.aiEnabled) {
            row.getChildren().add(Ui.button("Suggest labels", "secondary", this::suggest));
        }
        return row;
    }

    /** Adds the labels with these ids, the ones not pending yet, as proposals. */
    private void propose(Set<String> ids) {
        for (String id : ids) {
            // Set.add returns false for a label that is already pending, so a label the user
            // picked never becomes a proposal that a later file change would withdraw.
            if (state().pendingLabels.add(id)) {
                proposed.add(id);
            }
        }
    }

    /**
     * The names the branch and the files propose: a branch hotfix/… Hotfix, only documentation
     * files Documentation, only test files Test.
     */
    static List<String> hints(String branch, List<String> paths) {
        List<String> names = new ArrayList<>();
        // Example: branch "hotfix/login" gives "Hotfix"; "feature/x" gives nothing.
        if (branch.startsWith("hotfix/")) {
            names.add("Hotfix");
        }
        // Every path must qualify, and an empty list never does. For example, "docs/guide.txt" and
        // "notes.rst" both match, but one "src/App.java" among them drops "Documentation".
        if (!paths.isEmpty() && paths.stream().allMatch(p -> Markdown.isMarkdownFile(p)
                || p.matches("(?i)(.*/)?docs?/.*|.*\\.(adoc|rst)"))) {
            names.add("Documentation");
        }
        // Matches files under a test, tests or __tests__ folder, names starting with test_, and
        // names like FooTest.java or app.spec.ts. For example, "src/FooTest.java" and
        // "lib/test_util.py" qualify.
        if (!paths.isEmpty() && paths.stream().allMatch(p -> p.matches(
                "(.*/)?(tests?|__tests__)/.*|(.*/)?test_[^/]*|.*(Tests?|[._-](test|spec)s?)\\.\\w+"))) {
            names.add("Test");
        }
        return names;
    }

    /** Asks the AI which labels fit the commit that is made; the labels it names are proposed. */
    private void suggest() {
        List<LabelIndex.LabelDef> labels = screen.host.labels().labels();
        // The prompt always gets a hint value; "none" stands for no hints.
        String hint = hints.isEmpty() ? "none" : String.join(", ", hints);
        screen.askAi(screen.ctl.labelSuggestionPrompt(CommitAi.names(labels), hint))
                .whenComplete((answer, failure) -> Platform.runLater(() -> {
                    if (failure != null) {
                        screen.host.toast(I18n.t("Could not suggest labels: {0}", RealRepoController.message(failure)),
                                Tone.ERROR);
                        return;
                    }
                    // The answer is proposed even if the files changed while the AI was asked. Ids
                    // already pending are skipped, so picked labels stay picked.
                    propose(CommitAi.labelIds(answer, labels));
                    screen.refresh();
                }));
    }
}
