/*
 * Turns toolbar, menu and sidebar commands into forms and controller calls for one repository
 * screen. Every action reads the shared RepoState, host and controller through the screen. When
 * screen.ctl is null, several actions fall back to the state's own methods followed by
 * screen.refresh; otherwise they call the controller directly or through screen.run. Forms are
 * ModalSpec values whose submit callbacks get a map of field values keyed by field id, with check
 * boxes read as the string "true". Remote-bound actions pick one remote name through remote() and
 * withRemote.
 */
package io.github.symelix.stemma.app.ui;

import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.git.RealRepoController;
import io.github.symelix.stemma.app.git.RemoteUrls;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.model.Commit;
import io.github.symelix.stemma.app.model.DiffLine;
import io.github.symelix.stemma.app.model.FileChange;
import io.github.symelix.stemma.app.model.Remote;
import io.github.symelix.stemma.app.model.RepoState;
import io.github.symelix.stemma.app.model.Stash;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.dialog.GitFlowWizard;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.settings.RepoSettingsDialog;
import io.github.symelix.stemma.app.ui.view.StashView;
import io.github.symelix.stemma.git.api.PushForce;
import io.github.symelix.stemma.git.api.StashDetails;
import io.github.symelix.stemma.git.api.StashOptions;
import io.github.symelix.stemma.gitflow.Kind;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

/**
 * The actions of the repository toolbar, the Repository menu and the sidebar: remotes, branches,
 * merges, rebases, stashes, tags, git-flow, the zip export and the repository settings. Each asks
 * for what it needs in a form and hands it to the {@link RealRepoController}, which gets the
 * credentials of network actions through {@link Host#withCredentials}. In demo mode the sample
 * model answers where it has a demo action of its own.
 */
final class RepoActions {

    /**
     * The owning screen, read afresh on each call rather than cached, so actions always use the
     * state and controller the screen holds at that moment.
     */
    private final RepoScreen screen;

    RepoActions(RepoScreen screen) {
        this.screen = screen;
    }

    private RepoState state() {
        return screen.state;
    }

    private MainView host() {
        return screen.host;
    }

    private AppSettings app() {
        return screen.host.appSettings();
    }

    /** Runs a toolbar or menu action. */
    void run(String id) {
        // An id that matches no case does nothing. With no remote, "fetch" sends the same empty
        // list as "fetchall".
        switch (id) {
            case "pull" -> screen.run(RealRepoController::pull);
            case "push" -> push();
            case "pushtags" -> withRemote(r -> screen.run(c -> c.pushAllTags(r)));
            case "fetch" -> screen.run(c -> c.fetchRemotes(remote() == null ? List.of() : List.of(remote())));
            case "fetchall" -> screen.run(c -> c.fetchRemotes(List.of()));
            case "branch" -> onTarget(c -> createBranch(c.id(), c.sha()));
            case "merge" -> merge(null);
            case "stash" -> stash();
            case "tag" -> onTarget(c -> createTag(c.id(), c.sha()));
            case "exportzip" -> onTarget(this::exportZip);
            case "openremote" -> openRemote(remote());
            // The dialog is built inside screen.run so its undo callback has the controller: it
            // closes the dialog first, then hands the backup to undoReset.
            case "reposettings" -> screen.run(c -> host().showDialog(RepoSettingsDialog.create(host(), screen.workTree(),
                    screen.title(), screen::reload, backup -> {
                        host().closeDialog();
                        c.undoReset(backup);
                    }, host()::closeDialog)));
        }
    }

    /** The selected commit (the working copy stands for HEAD). */
    private void onTarget(Consumer<Commit> action) {
        // Null when the repository has no commit yet, so none of the target-based actions sees a
        // null commit.
        Commit c = state().target();
        if (c == null) {
            host().toast("There is no commit yet.", Tone.INFO);
        } else {
            action.accept(c);
        }
    }

    /** The remote of the upstream, else origin, else the first remote; null without remotes. */
    String remote() {
        // Example: upstream "origin/main" gives slash 6 and candidate "origin", used if remoteUrls
        // has it. An upstream without a slash (-1) or starting with one (0) skips to the
        // fallbacks.
        String upstream = state().upstream;
        int slash = upstream.indexOf('/');
        if (slash > 0 && state().remoteUrls.containsKey(upstream.substring(0, slash))) {
            return upstream.substring(0, slash);
        }
        if (state().remoteUrls.containsKey("origin")) {
            return "origin";
        }
        // With neither upstream remote nor origin, the first key the map's key set yields is used;
        // an empty map gives null.
        return state().remoteUrls.keySet().stream().findFirst().orElse(null);
    }

    private void withRemote(Consumer<String> action) {
        String remote = remote();
        if (remote == null) {
            host().toast("This repository has no remotes.", Tone.INFO);
        } else {
            action.accept(remote);
        }
    }

    private void confirm(String title, String text, String cta, Runnable action) {
        // A question with no fields: the submitted values are ignored and only the action runs.
        host().showModal(new ModalSpec(title, text, List.of(), cta, true, values -> action.run()));
    }

    // ------------------------------------------------------------------ remotes

    /** Pushes the current branch; a rejected push is offered as a force push. */
    private void push() {
        // In demo mode the state counts the pushed commits, e.g. 3 gives "Pushed 3 commits", and
        // the screen is redrawn by hand. A real push goes straight to the controller.
        if (screen.ctl == null) {
            int n = state().push();
            host().toast(I18n.n(n, "Pushed {0} commit", "Pushed {0} commits", n), Tone.OK);
            screen.refresh();
            return;
        }
        screen.ctl.push();
    }

    void offerForcePush(String reason) {
        // Lease is always offered and is the default; plain force is added only when the settings
        // allow it. The choice ids are enum names, so valueOf turns the picked id straight back
        // into a PushForce.
        List<ModalSpec.Choice> choices = new ArrayList<>(List.of(new ModalSpec.Choice(PushForce.LEASE.name(),
                "Force with lease", "Overwrites the remote branch only if it is still where you last fetched it.")));
        if (app().allowPlainForce) {
            choices.add(new ModalSpec.Choice(PushForce.FORCE.name(), "Force",
                    "Overwrites the remote branch, whatever is on it now."));
        }
        host().showModal(new ModalSpec("Force push?", reason,
                List.of(ModalSpec.Field.choice("force", "How", PushForce.LEASE.name(), choices)), "Force push", true,
                values -> screen.ctl.forcePush(PushForce.valueOf(values.get("force")))));
    }

    /** Opens the web page of a remote, when its address names a server with one. */
    void openRemote(String remote) {
        // The setting is checked before any address is looked up, so nothing is parsed when links
        // are off.
        if (!app().remoteLinksEnabled) {
            host().toast("Opening remotes is switched off in Settings → Integration.", Tone.INFO);
            return;
        }
        String url = remote == null ? null : state().remoteUrls.get(remote);
        // A null url is passed on when there is no remote. The toast then says there are no
        // remotes; otherwise it names the remote and its address, e.g. "origin has no web page to
        // open: …".
        Optional<RemoteUrls.Site> site = RemoteUrls.parse(url, RemoteUrls.customHosts(app().remoteHosts));
        if (site.isPresent()) {
            host().openInBrowser(site.get().repository());
        } else {
            host().toast(remote == null ? I18n.t("This repository has no remotes.")
                    : I18n.t("{0} has no web page to open: {1}", remote, url), Tone.INFO);
        }
    }

    /** The site of {@link #remote()} for "Open on …": when remote links are on and it has detailed pages, else null. */
    RemoteUrls.Site site() {
        // Same lookup as openRemote but silent: null when links are off, the address does not
        // parse, or the site is not detailed.
        String url = remote() == null ? null : state().remoteUrls.get(remote());
        return !app().remoteLinksEnabled ? null : RemoteUrls.parse(url, RemoteUrls.customHosts(app().remoteHosts))
                .filter(RemoteUrls.Site::detailed).orElse(null);
    }

    void fetch(String remote) {
        screen.run(c -> c.fetchRemotes(List.of(remote)));
    }

    // ------------------------------------------------------------------ branches

    void checkout(String branch) {
        screen.run(c -> c.checkout(branch));
    }

    void checkoutRemote(String remote, String branch) {
        screen.run(c -> c.checkoutRemote(remote, branch));
    }

    /** A new branch at {@code start} (a commit or a branch), shown as {@code label}. */
    void createBranch(String start, String label) {
        // The checkout box starts ticked. Demo mode changes the state and redraws; otherwise the
        // controller is called directly, not through screen.run.
        host().showModal(new ModalSpec("New branch", I18n.t("The branch starts at {0}.", label),
                List.of(ModalSpec.Field.of("name", "Name", "feature/…", true),
                        ModalSpec.Field.check("checkout", "Check out the new branch", true)),
                "Create", false, values -> {
                    boolean checkout = "true".equals(values.get("checkout"));
                    if (screen.ctl == null) {
                        state().createBranch(values.get("name"), start, checkout);
                        screen.refresh();
                    } else {
                        screen.ctl.createBranch(values.get("name"), start, checkout);
                    }
                }));
    }

    /** Renames a branch; one that a remote has too may be renamed there as well. */
    void rename(String branch) {
        // Only the first remote with a branch of the same name is offered for the remote rename.
        String remote = state().remotes.stream().filter(r -> r.refs().contains(branch)).map(Remote::name)
                .findFirst().orElse(null);
        List<ModalSpec.Field> fields = new ArrayList<>(List.of(new ModalSpec.Field("name", "New name", "", branch, true)));
        if (remote != null) {
            fields.add(ModalSpec.Field.check("remote", I18n.t("Also rename it on {0}", remote), true));
        }
        host().showModal(new ModalSpec(I18n.t("Rename {0}", branch), "", fields, "Rename", false, values -> {
            // Submitting the unchanged name does nothing. Without the remote box,
            // values.get("remote") is null, "true".equals gives false and null is passed as the
            // remote.
            if (!values.get("name").equals(branch)) {
                screen.run(c -> c.renameBranch(branch, values.get("name"),
                        "true".equals(values.get("remote")) ? remote : null));
            }
        }));
    }

    /** Deletes a branch; one that is not merged only after a question. */
    void delete(String branch) {
        // The first call passes false and a callback that opens the question. Confirming calls
        // deleteBranch again with true and no callback, so it cannot ask twice.
        screen.run(c -> c.deleteBranch(branch, false, () -> confirm(I18n.t("{0} is not merged", branch),
                "Some of its commits are on no other branch and are lost when it goes.", "Delete anyway",
                () -> c.deleteBranch(branch, true, null))));
    }

    /** Merges a branch into the current one; {@code branch} null lets the form offer all. */
    void merge(String branch) {
        // Local branches other than HEAD, then every remote ref as "remote/branch". Example: head
        // main, branches main and dev, origin with main gives [dev, origin/main].
        List<String> candidates = new ArrayList<>(state().branches.stream().filter(b -> !b.equals(state().head)).toList());
        for (Remote r : state().remotes) {
            r.refs().forEach(b -> candidates.add(r.name() + "/" + b));
        }
        // A branch given from outside the list is put first, e.g. merge("feature") gives [feature,
        // dev, origin/main]. So the empty check below can only trigger when branch is null.
        if (branch != null && !candidates.contains(branch)) {
            candidates.add(0, branch);
        }
        if (candidates.isEmpty()) {
            host().toast("There is no other branch to merge.", Tone.INFO);
            return;
        }
        List<ModalSpec.Choice> choices = candidates.stream().map(b -> new ModalSpec.Choice(b, b, "")).toList();
        // The suggestion asks the controller for a message for whichever branch the form currently
        // holds, with the current HEAD as the target.
        ModalSpec.Suggest suggest = screen.suggest(
                values -> screen.ctl.mergeMessagePrompt(values.get("branch"), state().head, "merge"));
        host().showModal(new ModalSpec(I18n.t("Merge into {0}", state().head), "",
                List.of(ModalSpec.Field.choice("branch", "Branch", branch != null ? branch : candidates.get(0), choices),
                        ModalSpec.Field.multiline("message", "Message",
                                "Empty: the merge template or the usual message", "", false)),
                "Merge", false, values -> {
                    // The demo merge ignores the typed message.
                    if (screen.ctl == null) {
                        state().merge(values.get("branch"), null, false);
                        screen.refresh();
                    } else {
                        screen.ctl.merge(values.get("branch"), values.get("message"));
                    }
                }, suggest));
    }

    void rebase(String onto) {
        // Nothing is replayed until the question is confirmed.
        confirm(I18n.t("Rebase {0} onto {1}?", state().head, onto),
                "Your commits are replayed on top of it. If they were pushed, pushing again needs a force push.",
                "Rebase", () -> screen.run(c -> c.rebase(onto)));
    }

    // ------------------------------------------------------------------ stashes

    /** Stashes the changes with a message and options. */
    private void stash() {
        // Checked before the demo branch, so both modes refuse an empty working copy.
        if (state().wip.isEmpty()) {
            host().toast("There are no changes to stash.", Tone.INFO);
            return;
        }
        if (screen.ctl == null) {
            state().stash();
            screen.refresh();
            return;
        }
        // The selection is taken when the form opens, not when it is submitted.
        List<String> selected = state().selectedFiles().stream().map(FileChange::path).toList();
        List<ModalSpec.Field> fields = new ArrayList<>(List.of(ModalSpec.Field.of("message", "Message", "Optional", false),
                ModalSpec.Field.check("untracked", "Include untracked files", true),
                ModalSpec.Field.check("keep", "Keep the staged changes in the working copy", false)));
        // The "selected" box exists only with a selection. Without it values.get("selected") is
        // null and an empty list is sent, which the code uses for the case where no paths are
        // given.
        if (!selected.isEmpty()) {
            fields.add(ModalSpec.Field.check("selected", I18n.n(selected.size(), "Only the selected file",
                    "Only the {0} selected files", selected.size()), false));
        }
        host().showModal(new ModalSpec("Stash", "The changes are put aside and the working copy is clean again.",
                fields, "Stash", false, values -> screen.ctl.stash(
                        values.get("message").isEmpty() ? null : values.get("message"),
                        new StashOptions("true".equals(values.get("untracked")), "true".equals(values.get("keep")),
                                "true".equals(values.get("selected")) ? selected : List.of()))));
    }

    /** Shows a stash with its files and diffs, and its actions. */
    void openStash(int index) {
        // The stash is looked up by index when the view opens; its title reads e.g. "stash@{2}".
        Stash stash = state().stashes.get(index);
        screen.run(c -> host().showDialog(new StashView("stash@{" + index + "}", stash.label(), stash.when(),
                stashSource(index), host()::closeDialog)));
    }

    StashView.Source stashSource(int index) {
        // The index is fixed when the source is made. Details and diffs go straight to the
        // controller, while apply, pop, branch and drop route back through this class, so they
        // keep its questions and demo handling.
        return new StashView.Source() {
            @Override
            public void details(Consumer<StashDetails> callback) {
                screen.ctl.loadStashDetails(index, callback);
            }

            @Override
            public void diff(String pseudoCommitId, String path, Consumer<List<DiffLine>> callback) {
                screen.ctl.loadStashDiff(pseudoCommitId, path, callback);
            }

            @Override
            public void apply() {
                applyStash(index);
            }

            @Override
            public void pop() {
                popStash(index);
            }

            @Override
            public void branch() {
                stashBranch(index);
            }

            @Override
            public void drop() {
                dropStash(index);
            }
        };
    }

    void applyStash(int index) {
        screen.run(c -> c.applyStash(index));
    }

    void stashBranch(int index) {
        // The stash is only consumed once the name form is submitted; the controller does the work
        // inside screen.run.
        host().showModal(new ModalSpec("Branch from the stash",
                "The branch starts where the stash was made, with its changes; the stash goes.",
                List.of(ModalSpec.Field.of("name", "Name", "feature/…", true)), "Create", false,
                values -> screen.run(c -> c.stashBranch(index, values.get("name")))));
    }

    void popStash(int index) {
        // Unlike dropStash, popping asks nothing first.
        if (screen.ctl == null) {
            state().popStash(index);
            screen.refresh();
        } else {
            screen.ctl.popStash(index);
        }
    }

    void dropStash(int index) {
        confirm(I18n.t("Drop stash@{{0}}?", index), "Its changes are gone afterwards.", "Drop",
                () -> screen.run(c -> c.dropStash(index)));
    }

    // ------------------------------------------------------------------ tags

    /** A lightweight or annotated tag at a commit, optionally pushed. */
    void createTag(String commitId, String label) {
        // The remote is chosen when the form opens and the same name is used at submit.
        String remote = remote();
        List<ModalSpec.Field> fields = new ArrayList<>(List.of(ModalSpec.Field.of("name", "Name", "v1.0.0", true),
                ModalSpec.Field.multiline("message", "Message", "Empty: a lightweight tag", "", false)));
        if (remote != null) {
            fields.add(ModalSpec.Field.check("push", I18n.t("Push it to {0}", remote), false));
        }
        // An empty message is sent as null, which the placeholder names a lightweight tag. Without
        // a remote, or with the box unticked, the push remote is null. The demo tag ignores
        // message and push.
        host().showModal(new ModalSpec("New tag", I18n.t("The tag is set on {0}.", label), fields, "Create", false,
                values -> {
                    if (screen.ctl == null) {
                        state().tag(values.get("name"), commitId);
                        screen.refresh();
                    } else {
                        screen.ctl.createTag(values.get("name"), commitId,
                                values.get("message").isEmpty() ? null : values.get("message"),
                                "true".equals(values.get("push")) ? remote : null);
                    }
                }));
    }

    void deleteTag(String tag) {
        // Only the local tag is deleted; deleteRemoteTag handles a remote copy.
        confirm(I18n.t("Delete the tag {0}?", tag), "Only the tag here goes; the remotes keep theirs.", "Delete",
                () -> screen.run(c -> c.deleteTag(tag)));
    }

    void pushTag(String tag) {
        withRemote(r -> screen.run(c -> c.pushTag(r, tag)));
    }

    void pushAllTags() {
        // Shares the toolbar path, including the toast when there is no remote.
        run("pushtags");
    }

    void deleteRemoteTag(String tag) {
        // The remote is picked before the question, so the title names the remote that is then
        // deleted from.
        withRemote(r -> confirm(I18n.t("Delete the tag {0} on {1}?", tag, r), "", "Delete",
                () -> screen.run(c -> c.deleteRemoteTag(r, tag))));
    }

    void checkRemoteTags() {
        withRemote(r -> screen.run(c -> c.checkRemoteTags(r)));
    }

    // ------------------------------------------------------------------ git-flow

    /** The set-up wizard, for a first set-up or a change. */
    void flowWizard() {
        // The wizard opens only when the controller hands back its facts and configuration. The
        // flowReady state is read at that moment, and finishing the wizard calls flowSetUp on the
        // same controller.
        screen.run(c -> c.flowWizardFacts((facts, config) -> host().showDialog(new GitFlowWizard(facts, config,
                state().flowReady, c::flowSetUp, host()::closeDialog))));
    }

    void flowStart(Kind kind) {
        // Features ask for a name, every other kind for a version. The base branch comes from the
        // flow configuration for that kind.
        host().showModal(new ModalSpec(I18n.t("Start a {0}", kind.label()),
                I18n.t("The branch starts from {0}.", state().flowConfig.base(kind)),
                List.of(ModalSpec.Field.of("name", kind == Kind.FEATURE ? "Name" : "Version",
                        kind == Kind.FEATURE ? "login-form" : "1.4.0", true)),
                "Start", false, values -> screen.run(c -> c.flowStart(kind, values.get("name")))));
    }

    void flowFinish(Kind kind, String branch) {
        // Every kind but FEATURE is tagged, and only then does the tag field exist. For a feature
        // values.get("tag") is null when it reaches flowFinish.
        boolean tagged = kind != Kind.FEATURE;
        List<ModalSpec.Field> fields = new ArrayList<>(tagged
                ? List.of(ModalSpec.Field.multiline("tag", "Tag message", "Empty: the usual message", "", false))
                : List.of());
        // Both squash fields are shown for every kind.
        fields.add(ModalSpec.Field.check("squash", "Squash its commits into one", false));
        fields.add(ModalSpec.Field.multiline("squashMessage", "Squash message", "Empty: the usual message", "", false));
        host().showModal(new ModalSpec(I18n.t("Finish {0}", branch), tagged
                ? I18n.t("It is merged into {0}, tagged there, merged back into {1} and deleted.",
                        state().flowProduction, state().flowDevelopment)
                : I18n.t("It is merged into {0} and deleted.", state().flowDevelopment),
                fields, "Finish", false, values -> screen.run(c -> c.flowFinish(kind, branch, values.get("tag"),
                        "true".equals(values.get("squash")), values.get("squashMessage")))));
    }

    // ------------------------------------------------------------------ export

    /** Asks where, then writes the tree of the commit to a zip archive. */
    void exportZip(Commit c) {
        // The chooser runs inside screen.run so the export has a controller. Example: title
        // "stemma" and sha "abc1234" suggest "stemma-abc1234.zip". Cancelling returns null and
        // nothing is written.
        screen.run(ctl -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(I18n.t("Export as Zip"));
            chooser.setInitialFileName(screen.title() + "-" + c.sha() + ".zip");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(I18n.t("Zip archives"), "*.zip"));
            File target = chooser.showSaveDialog(host().stage());
            if (target != null) {
                exportZip(c, target.toPath());
            }
        });
    }

    /** Writes the tree of a commit to a zip archive, in a folder named after the repository and commit. */
    void exportZip(Commit c, Path target) {
        // The folder inside the archive gets the same "<title>-<sha>" name as the suggested file,
        // without ".zip".
        screen.ctl.exportZip(c.id(), target, screen.title() + "-" + c.sha());
    }
}
