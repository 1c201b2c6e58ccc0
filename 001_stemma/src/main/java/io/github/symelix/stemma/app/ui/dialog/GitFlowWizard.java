/*
 * Builds a modal overlay that collects a Git Flow configuration and its follow-up options, and
 * re-plans after every edit. Each branch editor, prefix field and checkbox has a listener that
 * calls update, which builds the current Choice, asks GitFlowPlanner.plan for steps, problems and
 * notes, and enables the confirm button only when the plan is ok. Confirming plans once more, runs
 * the close callback, then hands the Choice to onDone. A press on the scrim or Escape closes
 * without a result; presses inside the dialog are consumed so they never reach the scrim.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.gitflow.GitFlowConfig;
import io.github.symelix.stemma.gitflow.GitFlowPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The dialog for setting up Git Flow in a repository or changing an existing
 * set-up: branch roles, prefixes and follow-up options, with a live preview of
 * the steps that {@link GitFlowPlanner} would run, its problems and notes.
 */
public final class GitFlowWizard extends StackPane {

    /** The user's choice: the configuration plus the follow-up options. */
    public record Choice(GitFlowConfig config, boolean checkoutDevelop, boolean push, String pushRemote,
            boolean initialCommit) {}

    /**
     * Repository facts passed unchanged to the planner, both in update and in the confirm action.
     */
    private final GitFlowPlanner.Facts facts;
    private final boolean alreadySetUp;

    private final ComboBox<String> production = new ComboBox<>();
    private final ComboBox<String> development = new ComboBox<>();
    private final TextField feature = field("feature/");
    private final TextField release = field("release/");
    private final TextField hotfix = field("hotfix/");
    private final TextField support = field("support/");
    private final TextField versionTag = field("v");
    private final CheckBox checkout = new CheckBox(I18n.t("Check out the development branch afterwards"));
    private final CheckBox push = new CheckBox();
    private final CheckBox initial = new CheckBox(I18n.t("Make an empty first commit (the repository has none yet)"));
    private final Label preview = Ui.label("", 12, 400, "text-2");
    private final Label problems = Ui.label("", 12, 400, "danger");
    private final Label notes = Ui.label("", 12, 400, "dim");
    private final Button go;
    /**
     * First key of facts.remote(), or an empty string when there are no remotes; the empty value
     * hides the push option entirely.
     */
    private final String remoteName;

    public GitFlowWizard(GitFlowPlanner.Facts facts, GitFlowConfig defaults, boolean alreadySetUp,
            Consumer<Choice> onDone, Runnable close) {
        this.facts = facts;
        this.alreadySetUp = alreadySetUp;
        // Which remote counts as first depends on the iteration order of the map that facts
        // supplies.
        this.remoteName = facts.remote().keySet().stream().findFirst().orElse("");

        getStyleClass().add("scrim");
        setAlignment(Pos.TOP_CENTER);
        // A press anywhere on the scrim closes the dialog; the dialog box itself consumes its own
        // presses further down.
        setOnMousePressed(e -> close.run());

        // Branch roles: editable combos, so any name can be typed. Development
        // candidates: local branches plus remote ones missing locally.
        List<String> locals = new ArrayList<>(facts.local());
        production.setItems(FXCollections.observableArrayList(locals));
        production.setEditable(true);
        // Both the value and the editor text are set because text() reads the editor, so a value
        // alone would leave the branch name empty.
        production.setValue(defaults.production());
        production.getEditor().setText(defaults.production());
        development.setItems(FXCollections.observableArrayList(developCandidates(locals)));
        development.setEditable(true);
        development.setValue(defaults.development());
        development.getEditor().setText(defaults.development());
        production.getStyleClass().add("st-combo");
        development.getStyleClass().add("st-combo");

        feature.setText(defaults.featurePrefix());
        release.setText(defaults.releasePrefix());
        hotfix.setText(defaults.hotfixPrefix());
        support.setText(defaults.supportPrefix());
        versionTag.setText(defaults.versionTagPrefix());

        checkout.setSelected(true);
        push.setText(I18n.t("Push the development branch and set its upstream")
                + (remoteName.isEmpty() ? "" : " (" + remoteName + ")"));
        // Visible and managed are switched together so a hidden checkbox also takes no layout
        // space; choice() checks visibility, so a hidden but selected box never yields a push.
        push.setVisible(!remoteName.isEmpty());
        push.setManaged(!remoteName.isEmpty());
        initial.setSelected(true);                     // only offered when the repository has no commits

        // Although selected above, the initial commit counts only while this box is visible,
        // because choice() checks visibility as well as selection.
        initial.setVisible(!facts.hasCommits());
        initial.setManaged(!facts.hasCommits());

        // The checkboxes are not focus-traversable; every change refreshes the preview.
        for (CheckBox c : new CheckBox[] {checkout, push, initial}) {
            c.setFocusTraversable(false);
            c.selectedProperty().addListener((o, a, b) -> update());
        }
        for (ComboBox<String> c : List.of(production, development)) {
            // Listening to the editor text rather than the value refreshes the preview on every
            // typed character, before the entry is committed.
            c.getEditor().textProperty().addListener((o, a, b) -> update());
        }
        for (TextField t : List.of(feature, release, hotfix, support, versionTag)) {
            t.textProperty().addListener((o, a, b) -> update());
        }

        preview.setWrapText(true);
        problems.setWrapText(true);
        notes.setWrapText(true);

        // ---- header

        Label title = Ui.label(alreadySetUp ? "Change the Git Flow set-up" : "Set up Git Flow", 15, 600, "text");
        Label desc = Ui.label(alreadySetUp
                ? "Changing prefixes does not rename existing branches."
                : "Creates the development branch and saves the configuration (compatible with the git flow command line tool).",
                12.5, 400, "text-2");
        desc.setWrapText(true);
        VBox head = new VBox(6, title, desc);
        head.setPadding(new Insets(18, 20, 6, 20));

        // ---- body

        VBox body = new VBox(10,
                labelled("Production branch", production, "The branch that holds released code."),
                labelled("Development branch", development, "Where features are merged. Created when it does not exist."),
                new HBox(10, labelled("Feature prefix", feature, null), labelled("Release prefix", release, null)),
                new HBox(10, labelled("Hotfix prefix", hotfix, null), labelled("Support prefix", support, null)),
                labelled("Version tag prefix", versionTag, "Put in front of the version in a tag, for example v1.4.0."),
                checkout,
                push,
                initial,
                Ui.label("What will happen", 11.5, 500, "muted"),
                preview,
                problems,
                notes);
        body.setPadding(new Insets(10, 20, 4, 20));

        // The button is assigned before the first update() call; all defaults were set before the
        // listeners were registered, so no listener runs while go is still null.
        go = Ui.button(alreadySetUp ? "Change" : "Set up", "primary", () -> {
            Choice c = choice();
            // Re-checked here even though the button is disabled on problems.
            if (!GitFlowPlanner.plan(c.config(), this.facts, c.initialCommit()).ok()) {
                return;
            }
            // The overlay is closed first, so onDone runs after the dialog has gone.
            close.run();
            onDone.accept(c);
        });

        HBox actions = new HBox(8, Ui.spacer(), Ui.button("Cancel", "plain", close), go);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(14, 20, 18, 20));

        VBox dialog = new VBox(head, body, actions);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(520);
        // Negative infinity means use the preferred size, so the dialog keeps its natural height
        // instead of stretching to fill the scrim.
        dialog.setMaxHeight(Double.NEGATIVE_INFINITY);
        dialog.setOnMousePressed(e -> e.consume());
        StackPane.setAlignment(dialog, Pos.TOP_CENTER);
        // Keeps the dialog 6% of the overlay height below the top, for example 48 pixels in an
        // 800-pixel overlay, following resizes through the binding.
        dialog.translateYProperty().bind(heightProperty().multiply(0.06));
        this.getChildren().add(dialog);

        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                close.run();
            }
        });
        update();
    }

    /**
     * Returns local branches first, then each remote branch name not already listed, in iteration
     * order, with develop put at the front when absent; locals [main] and a remote holding {main,
     * feature/x} give [develop, main, feature/x].
     */
    private List<String> developCandidates(List<String> locals) {
        List<String> all = new ArrayList<>(locals);
        for (Set<String> names : facts.remote().values()) {
            for (String n : names) {
                if (!all.contains(n)) {
                    all.add(n);
                }
            }
        }
        if (!all.contains("develop")) {
            all.add(0, "develop");
        }
        return all;
    }

    // ---- helpers

    private static TextField field(String prompt) {
        // The prompt shows the default prefix whenever the field is empty.
        TextField t = new TextField();
        t.setPromptText(prompt);
        t.getStyleClass().addAll("st-input", "st-mono");
        t.setPrefHeight(32);
        return t;
    }

    private static VBox labelled(String label, Node control, String hint) {
        VBox v = new VBox(4, Ui.label(label, 11.5, 500, "muted"), control);
        if (hint != null) {
            v.getChildren().add(Ui.label(hint, 11.5, 400, "dim"));
        }
        // Lets the labelled block grow inside an HBox row, and widens combos to fill it, since a
        // ComboBox otherwise keeps its preferred width.
        HBox.setHgrow(v, Priority.ALWAYS);
        if (control instanceof ComboBox<?> c) {
            c.setMaxWidth(Double.MAX_VALUE);
        }
        return v;
    }

    /** The user's current choice. */
    Choice choice() {
        // Branch names come from the stripped editor text, while the prefixes are taken exactly as
        // typed, including any surrounding spaces.
        GitFlowConfig c = new GitFlowConfig(
                text(production), text(development),
                feature.getText(), release.getText(), hotfix.getText(), support.getText(), versionTag.getText());
        // Push and initial commit are true only when their checkbox is both shown and ticked.
        return new Choice(c, checkout.isSelected(), push.isVisible() && push.isSelected(),
                remoteName, initial.isVisible() && initial.isSelected());
    }

    /** The editor's text, stripped: {@code getValue()} stays stale for typed branch names. */
    private static String text(ComboBox<String> box) {
        // A null editor text is treated as an empty branch name.
        String t = box.getEditor().getText();
        return t == null ? "" : t.strip();
    }

    private void update() {
        Choice c = choice();
        GitFlowPlanner.Plan plan = GitFlowPlanner.plan(c.config(), facts, c.initialCommit());
        List<String> lines = new ArrayList<>();
        for (String s : plan.steps()) {
            lines.add("• " + s);
        }
        // The checkout step is listed only when the plan is ok, but the push step below is listed
        // whatever the plan's state.
        if (c.checkoutDevelop() && plan.ok()) {
            lines.add("• check out " + c.config().development());
        }
        if (c.push()) {
            lines.add("• push " + c.config().development() + " to " + c.pushRemote() + " and set its upstream");
        }
        // A blank line separates the steps from the example branch names, which are joined on one
        // line with a dot separator.
        lines.add("");
        lines.add(String.join("   ·   ", GitFlowPlanner.examples(c.config())));
        preview.setText(String.join("\n", lines));
        problems.setText(String.join("\n", plan.problems()));
        notes.setText(String.join("\n", plan.notes()));
        // The same ok flag that the confirm action checks decides whether the button can be
        // pressed.
        go.setDisable(!plan.ok());
    }
}
