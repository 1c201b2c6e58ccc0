/*
 * Runs the commit menu's AI actions against a RepoScreen. Each builds a prompt, sends it through
 * the screen or the host's summarizer, and on completion returns to the JavaFX thread with
 * Platform.runLater before touching the UI. Descriptions are tracked in the shared RUNNING set, so
 * extras can draw a spinner between describe and the cached result. Changelog writing runs through
 * changelog, askChangelog, review and write, each step opening the next dialog. Label estimation
 * walks the commits one request at a time and starts the next only after the previous answer is
 * applied.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.ai.AiConfig;
import io.github.symelix.stemma.app.ai.Changelog;
import io.github.symelix.stemma.app.ai.CommitSummary;
import io.github.symelix.stemma.app.ai.MessageTranslator;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.git.ReleaseRange;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.label.LabelIndex;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.CommitDetail;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.dialog.GeneratedChangelogDialog;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.dialog.TranslationDialog;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The AI jobs of the commit menu: a description of the commits shown in their details (and kept
 * in the summary cache), the translation of their messages, changelog entries for them or for
 * a release, and labels for those without one.
 */
final class CommitAi {

    /** The descriptions being asked for, by repository and commit ids. */
    private static final Set<String> RUNNING = new HashSet<>();
    /** The newest tags offered as release ranges for the changelog. */
    private static final int RELEASES = 5;

    private CommitAi() {
    }

    private static List<String> ids(List<Commit> commits) {
        return commits.stream().map(Commit::id).toList();
    }

    private static String key(RepoScreen s, List<String> ids) {
        // Joins the work tree with the ids in their given order: "/w" with a1 and b2 gives
        // "/w:a1,b2". The same commits in another order therefore count as another request.
        return s.workTree() + ":" + String.join(",", ids);
    }

    /** What the details of the commits show: their description, its progress, or the button that asks for it. */
    static Node extras(RepoScreen s, List<Commit> commits) {
        AppSettings app = s.host.appSettings();
        // null means the details show no AI part at all, so callers must accept it.
        if (s.demo() || !app.aiEnabled || !app.aiSummaryEnabled || commits.isEmpty()) {
            return null;
        }
        List<String> ids = ids(commits);
        VBox box = new VBox(6);
        box.setId("ai-description");
        box.setPadding(new Insets(8, 0, 0, 0));
        Optional<CommitSummary.Summary> cached = s.host.summarizer().cached(ids);
        // A cached summary wins over a running request, and a running request wins over the
        // button. describe refreshes the screen when it starts and when it ends, so this method is
        // rebuilt in each state.
        if (cached.isPresent()) {
            CommitSummary.Summary d = cached.get();
            Label headline = wrap(d.headline(), 13, 600, "text");
            HBox title = new HBox(8, Ui.label("AI description", 11.5, 600, "muted"));
            if (!d.type().isEmpty()) {
                title.getChildren().add(Ui.mono(d.type(), 11, 600, "acc"));
            }
            box.getChildren().addAll(title, headline);
            if (!d.text().isEmpty()) {
                box.getChildren().add(wrap(d.text(), 12.5, 400, "text-2"));
            }
            if (!d.files().isEmpty()) {
                box.getChildren().add(wrap(I18n.t("Important files: {0}", String.join(", ", d.files())), 12, 400,
                        "dim"));
            }
        } else if (RUNNING.contains(key(s, ids))) {
            HBox busy = new HBox(8, Ui.spinner(14),
                    Ui.label("Describing …", 12.5, 400, "dim"));
            busy.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().add(busy);
        } else {
            box.getChildren().add(new HBox(Ui.button("Describe with AI", "secondary", () -> describe(s, commits))));
        }
        return box;
    }

    private static Label wrap(String text, double size, int weight, String token) {
        Label label = Ui.label(text, size, weight, token);
        label.setWrapText(true);
        return label;
    }

    /** Asks for a description of the commits; the details show it once it is cached. */
    static void describe(RepoScreen s, List<Commit> commits) {
        List<String> ids = ids(commits);
        String key = key(s, ids);
        // Set.add returns false when the key is already there, so a second click while a request
        // runs starts nothing.
        if (s.host.summarizer().cached(ids).isPresent() || !RUNNING.add(key)) {
            return;
        }
        s.host.aiBusy(true);
        // The refresh comes after the key is added, so extras now draws the spinner.
        s.refresh();
        s.ctl.loadCommitData(ids)
                .thenCompose(data -> s.host.summarizer().describe(s.ctl.repoName(), s.state.head, data, s.workTree())
                        .result())
                .whenComplete((summary, failure) -> Platform.runLater(() -> {
                    // The key is removed before the refresh, so after a failure the button
                    // returns, and after success the cache supplies the description.
                    RUNNING.remove(key);
                    s.host.aiBusy(false);
                    if (failure != null) {
                        s.host.toast(I18n.t("Could not describe the commits: {0}", RealRepoController.message(failure)),
                                Tone.ERROR);
                    }
                    s.refresh();
                }));
    }

    /** Shows the messages of the commits with their translation into the language chosen there. */
    static void translate(RepoScreen s, List<Commit> commits) {
        List<MessageTranslator.Message> messages = new ArrayList<>();
        for (Commit c : commits) {
            CommitDetail d = s.state.details.get(c.id());
            // A loaded detail's body is preferred to the commit's own. A blank body leaves the
            // subject alone; otherwise the message is the subject, a blank line and the stripped
            // body.
            String body = d == null ? c.body() : d.body();
            messages.add(new MessageTranslator.Message(c.sha(),
                    c.subject() + (body == null || body.isBlank() ? "" : "\n\n" + body.strip())));
        }
        AppSettings app = s.host.appSettings();
        TranslationDialog.Asker ask = (language, reply) -> {
            // The prompt is rebuilt on every ask, so each language the dialog requests gets its
            // own prompt over the same messages.
            String prompt = MessageTranslator.buildPrompt(s.host.ai().templates().get(MessageTranslator.TEMPLATE_NAME),
                    language, MessageTranslator.skipLanguages(app.translateSkipLanguages), messages);
            s.askAi(CompletableFuture.completedFuture(prompt)).whenComplete((text, failure) -> Platform.runLater(() -> {
                if (failure != null) {
                    reply.accept(null, RealRepoController.message(failure));
                    return;
                }
                // parse gets the expected count; an empty result is reported as an answer that
                // misses some message.
                List<String> parts = MessageTranslator.parse(text, messages.size());
                if (parts.isEmpty()) {
                    reply.accept(null, I18n.t("the answer does not hold a translation of every message"));
                } else {
                    reply.accept(parts, null);
                }
            }));
        };
        s.host.showDialog(new TranslationDialog(messages, app.translateLanguage, ask, s.host::closeDialog));
    }

    /** Asks which commits the entries are for: the selected ones or those of a recent release. */
    static void changelog(RepoScreen s, List<Commit> selected) {
        List<ModalSpec.Choice> choices = new ArrayList<>();
        choices.add(new ModalSpec.Choice("selected", I18n.n(selected.size(), "The selected commit",
                "The {0} selected commits", selected.size()), ""));
        Map<String, ReleaseRange.Range> releases = new HashMap<>();
        // limit comes before forTag, so tags without a range shrink the list below five rather
        // than reaching further back.
        s.state.tags.stream().limit(RELEASES).forEach(tag -> ReleaseRange.forTag(s.state.commits, tag).ifPresent(r -> {
            releases.put("tag:" + tag, r);
            choices.add(new ModalSpec.Choice("tag:" + tag, I18n.t("The release {0}", tag),
                    I18n.n(r.commits().size(), "{0} commit", "{0} commits", r.commits().size())
                            + (r.previousTag() == null ? "" : " " + I18n.t("since {0}", r.previousTag()))));
        }));
        s.host.showModal(new ModalSpec("Update the changelog",
                "The subjects of the commits and their labels are sent to the AI, nothing of the changes. "
                        + "You see the entries and the change to " + Changelog.FILE + " before it is written.",
                List.of(ModalSpec.Field.choice("range", "Entries for", "selected", choices)), "Write entries", false,
                v -> {
                    String range = v.get("range");
                    // "selected" is never a key of releases, so it falls back to the selected
                    // commits. "tag:v2" maps to its range and, through substring(4), to the title
                    // "Release v2".
                    List<Commit> commits = releases.containsKey(range) ? releases.get(range).commits() : selected;
                    askChangelog(s, commits, range.startsWith("tag:") ? I18n.t("Release {0}", range.substring(4))
                            : I18n.n(commits.size(), "{0} commit", "{0} commits", commits.size()));
                }));
    }

    private static void askChangelog(RepoScreen s, List<Commit> commits, String what) {
        // An empty release range or selection ends here, before any AI request.
        if (commits.isEmpty()) {
            s.host.toast("There are no commits to write entries for.", Tone.INFO);
            return;
        }
        List<String> lines = new ArrayList<>();
        // Lines go out in the reverse of the list's order, each like "- Fix crash [bug, ui]" when
        // the commit has labels.
        for (Commit c : commits.reversed()) {
            List<String> labels = s.labelsOf(c.id()).stream().map(LabelIndex.LabelDef::name).toList();
            lines.add("- " + c.subject() + (labels.isEmpty() ? "" : " [" + String.join(", ", labels) + "]"));
        }
        String prompt = Changelog.buildPrompt(s.host.ai().templates().get(Changelog.TEMPLATE_NAME), s.ctl.repoName(),
                lines);
        s.askAi(CompletableFuture.completedFuture(prompt)).whenComplete((text, failure) -> Platform.runLater(() -> {
            if (failure != null) {
                s.host.toast(I18n.t("Could not write the entries: {0}", RealRepoController.message(failure)),
                        Tone.ERROR);
                return;
            }
            Map<String, List<String>> entries = Changelog.parse(text);
            if (entries.isEmpty()) {
                s.host.toast("The answer holds no changelog entries.", Tone.INFO);
                return;
            }
            // The current text of the changelog file is loaded only after the answer parses, and
            // review receives it to merge into.
            s.ctl.loadFileText("wip", Changelog.FILE, existing -> review(s, entries, existing, what));
        }));
    }

    /** The entries to edit; on closing, the change of the file to edit and write. */
    private static void review(RepoScreen s, Map<String, List<String>> entries, String existing, String what) {
        // A one-element array lets the close callback read the dialog, which does not exist yet
        // when the lambda is written.
        GeneratedChangelogDialog[] dialog = new GeneratedChangelogDialog[1];
        dialog[0] = new GeneratedChangelogDialog(I18n.t("Changelog entries"),
                I18n.t("Edit them if you like. On closing you see how {0} changes, before anything is written.",
                        Changelog.FILE), what, Changelog.render(null, entries), () -> {
                    s.host.closeDialog();
                    Map<String, List<String>> edited = Changelog.parse(
                            dialog[0].text());
                    // Edited text that parses to no entries writes nothing.
                    if (!edited.isEmpty()) {
                        write(s, existing, edited);
                    }
                });
        s.host.showDialog(dialog[0]);
    }

    private static void write(RepoScreen s, String existing, Map<String, List<String>> entries) {
        String merged = Changelog.merge(existing, entries);
        // The modal shows the diff, an editable copy of the merged file and a stage box ticked by
        // default. The write receives the edited text plus a line break, and stage is true only
        // when the value reads "true".
        s.host.showModal(new ModalSpec(I18n.t("Write {0}", Changelog.FILE),
                I18n.t("What changes:") + "\n" + Changelog.diffText(existing, merged).stripTrailing(),
                List.of(ModalSpec.Field.multiline("content", Changelog.FILE, "", merged, true),
                        ModalSpec.Field.check("stage", "Stage it", true)),
                "Write", false,
                v -> s.ctl.writeChangelog(v.get("content") + "\n", Boolean.parseBoolean(v.get("stage")))));
    }

    /** For each commit without a label, one request after the other: the configured labels that fit it are set. */
    static void estimateLabels(RepoScreen s, List<Commit> commits) {
        // Commits that already carry a label are dropped, so only the rest are sent.
        List<Commit> unlabelled = commits.stream().filter(c -> s.labelsOf(c.id()).isEmpty()).toList();
        if (unlabelled.isEmpty()) {
            s.host.toast("The selected commits have labels already.", Tone.INFO);
            return;
        }
        List<LabelIndex.LabelDef> labels = s.host.labels().labels();
        // The {labels} placeholder of the label-estimate template is filled once with names() and
        // reused for every commit.
        estimate(s, s.host.ai().templates().get("label-estimate").replace("{labels}", names(labels)), labels,
                unlabelled, 0);
    }

    private static void estimate(RepoScreen s, String template, List<LabelIndex.LabelDef> labels, List<Commit> commits,
            int done) {
        if (commits.isEmpty()) {
            s.host.toast(I18n.n(done, "Set labels on {0} commit", "Set labels on {0} commits", done), Tone.OK);
            return;
        }
        // repo, branch and config are read when each request starts, so each commit's prompt uses
        // the values current at its turn.
        String id = commits.get(0).id();
        String repo = s.ctl.repoName();
        String branch = s.state.head;
        AiConfig config = s.host.ai().config();
        s.askAi(s.ctl.loadCommitData(List.of(id)).thenApply(data -> CommitSummary.buildPrompt(template, repo, branch,
                data, config))).whenComplete((answer, failure) -> Platform.runLater(() -> {
                    if (failure != null) {
                        s.host.toast(I18n.t("Could not estimate labels: {0}", RealRepoController.message(failure)),
                                Tone.ERROR);
                        // A failure returns without recursing, so the remaining commits stay
                        // unlabelled and no count toast appears.
                        return;
                    }
                    Set<String> ids = labelIds(answer, labels);
                    if (!ids.isEmpty()) {
                        s.ctl.setLabels(id, ids);
                    }
                    // subList(1, size) drops the handled commit. With the answers "bug", "NONE"
                    // and "feature, ui" for three commits, done ends at 2.
                    estimate(s, template, labels, commits.subList(1, commits.size()), done + (ids.isEmpty() ? 0 : 1));
                }));
    }

    /** The names of the labels, for a prompt: separated by commas, as the answer names them. */
    static String names(List<LabelIndex.LabelDef> labels) {
        // Joined with ", " so the names come in a form that labelIds splits on.
        return String.join(", ", labels.stream().map(LabelIndex.LabelDef::name).toList());
    }

    /** The ids of the configured labels an answer names; names are separated by commas or lines, NONE names none. */
    static Set<String> labelIds(String answer, List<LabelIndex.LabelDef> labels) {
        // The insertion-ordered set keeps the answer's order and drops a label named twice.
        Set<String> ids = new LinkedHashSet<>();
        for (String part : answer.split("[,\\n]")) {
            // Leading dashes, stars, spaces, back quotes and quotes are removed, and so are
            // trailing dots, spaces, back quotes and quotes. "- `Bug`." thus gives "Bug", which
            // matches a label named bug in any case.
            String name = part.replaceAll("^[-*\\s`\"']+|[.\\s`\"']+$", "");
            labels.stream().filter(l -> l.name().equalsIgnoreCase(name)).forEach(l -> ids.add(l.id()));
        }
        return ids;
    }
}
