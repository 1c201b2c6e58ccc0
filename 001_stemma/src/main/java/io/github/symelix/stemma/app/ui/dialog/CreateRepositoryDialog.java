/*
 * Builds a modal overlay that collects a folder name, a parent location and a branch, and hands a
 * Request to the caller only when the user confirms. Every edit to the three text fields or the
 * Git Flow box reruns update(). That method asks NewRepository for the resolved path, a problem
 * message and the Git Flow summary, then refreshes the preview, the warning line and the Create
 * button's disabled state. Enter and the Create button both go through submit(), which rechecks
 * that state and the path, then runs close before passing on the request. The stored home path is
 * what "~" means in both directions.
 */
package io.github.symelix.stemma.app.ui.dialog;

import io.github.symelix.stemma.app.git.NewRepository;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.ui.widget.Ui;

import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * The <em>Create repository</em> modal: name, location and branch (with an
 * optional Git Flow layout), a live preview of the full path and the line
 * explaining why the button is disabled. Nothing happens until Create, and
 * the caller only receives the validated request.
 */
public final class CreateRepositoryDialog extends StackPane {

    /** What a confirmed dialog hands back: where to create, on which branch. */
    public record Request(Path target, String branch, boolean gitFlow) {}

    /**
     * Directory that "~" in the location field expands to and that displayPath collapses back to;
     * create() takes it from user.home, falling back to ".".
     */
    private final Path home;
    private final TextField name = Ui.input("my-project", "");
    private final TextField location;
    private final TextField branch = Ui.input("main", "main");
    private final Label branchCaption = Ui.label("Default branch",
            11.5, 500, "muted");
    private final CheckBox gitFlow = new CheckBox(I18n.t("Use Git Flow"));
    private final Label gitFlowHint = Ui.label("", 12, 400, "text-2");
    private final Label preview = Ui.mono("", 12, 400, "text");
    private final Label problem = Ui.label("", 12, 400, "red");
    private final Button create;

    CreateRepositoryDialog(String defaultLocation, Window owner, Path home,
                           Consumer<Request> onCreate, Runnable close) {
        this.home = home;
        this.location = Ui.input("~/projects", defaultLocation);

        getStyleClass().add("scrim");
        setAlignment(Pos.TOP_CENTER);
        // Any press on the scrim closes the dialog; the card consumes its own presses below, so
        // only clicks outside it arrive here.
        setOnMousePressed(e -> close.run());

        VBox head = new VBox(6, Ui.label("Create repository", 15, 600, "text"));
        var desc = Ui.label("Creates a new folder and runs git init in it.", 12.5, 400, "text-2");
        desc.setWrapText(true);
        head.getChildren().add(desc);
        head.setPadding(new Insets(18, 20, 6, 20));

        // Monospace fields on the alternate field background; Enter submits,
        // Escape closes.
        for (var t : new TextField[] {name, location, branch}) {
            t.getStyleClass().add("st-mono");
            t.setStyle("-fx-font-size:12.5px;-fx-background-color:-st-field-alt;"
                    + "-fx-border-color:-st-border-strong;");
            t.setPrefHeight(34);
            // Enter calls submit directly rather than firing the button, so submit itself must
            // honour the disabled state.
            t.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    submit(onCreate, close);
                } else if (e.getCode() == KeyCode.ESCAPE) {
                    close.run();
                }
            });
            // Each keystroke reruns update, so the preview, the problem line and the button never
            // lag behind the fields.
            t.textProperty().addListener((o, a, b) -> update());
        }

        var browse = Ui.button("Browse\u2026", "plain", "M3 6h6l2 2h10v11H3z",
                () -> chooseLocation(owner));
        browse.setPrefHeight(34);
        var locationRow = new HBox(8, location, browse);
        HBox.setHgrow(location, Priority.ALWAYS);

        gitFlow.setFocusTraversable(false);
        gitFlow.selectedProperty().addListener((o, was, on) -> {
            // The branch text is rewritten from the new toggle state and the current text. When
            // that leaves the text unchanged, no change event fires, so the explicit update call
            // is still needed to switch the caption and hint.
            branch.setText(NewRepository.branchAfterToggle(on, branch.getText()));
            update();
        });
        gitFlowHint.setWrapText(true);
        gitFlowHint.setPadding(new Insets(0, 0, 0, 24));

        preview.setWrapText(true);
        preview.setPadding(new Insets(8, 10, 8, 10));
        preview.getStyleClass().add("recent-box");
        preview.setMaxWidth(Double.MAX_VALUE);
        problem.setWrapText(true);

        var fields = new VBox(12,
                new VBox(6, Ui.label("Name", 11.5, 500, "muted"), name),
                new VBox(6, Ui.label("Location", 11.5, 500, "muted"), locationRow),
                new VBox(6, branchCaption, branch),
                new VBox(4, gitFlow, gitFlowHint),
                new VBox(6, Ui.label("Full path of the new repository", 11.5, 500, "muted"),
                        preview, problem));
        fields.setPadding(new Insets(10, 20, 4, 20));

        create = Ui.button("Create", "primary", () -> submit(onCreate, close));
        var actions = new HBox(8, Ui.spacer(),
                Ui.button("Cancel", "plain", close), create);
        actions.setAlignment(Pos.CENTER_RIGHT);
        actions.setPadding(new Insets(16, 20, 18, 20));

        var dialog = new VBox(head, fields, actions);
        dialog.getStyleClass().add("dialog");
        dialog.setMaxWidth(520);
        dialog.setMaxHeight(Double.NEGATIVE_INFINITY);
        // Consuming the press keeps a click on the card from reaching the scrim handler that
        // closes.
        dialog.setOnMousePressed(e -> e.consume());
        StackPane.setAlignment(dialog, Pos.TOP_CENTER);
        // The card floats a tenth of the overlay height below the top and follows resizes; for an
        // 800px overlay that is 80px.
        dialog.translateYProperty().bind(heightProperty().multiply(0.10));
        getChildren().add(dialog);

        // Catches Escape when focus is outside the three fields, for example on a button.
        setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                close.run();
            }
        });
        // Must run after create is assigned, because update disables it. No text change has fired
        // yet, so this call sets the first preview and button state.
        update();
    }

    /** Build a modal prefilled with {@code defaultLocation}. */
    public static CreateRepositoryDialog create(String defaultLocation, Window owner,
                                                Consumer<Request> onCreate, Runnable close) {
        return new CreateRepositoryDialog(defaultLocation, owner,
                Path.of(System.getProperty("user.home", ".")), onCreate, close);
    }

    /** Focus the name field. */
    @Override
    public void requestFocus() {
        name.requestFocus();
    }

    /**
     * Opens the system folder chooser and writes the pick back in "~" form; cancelling returns
     * null and leaves the field as typed.
     */
    private void chooseLocation(Window owner) {
        var chooser = new DirectoryChooser();
        chooser.setTitle("Where to create the repository");
        // Start in the typed location when it exists.
        var current = NewRepository.expandHome(location.getText(), home).toFile();
        if (current.isDirectory()) {
            chooser.setInitialDirectory(current);
        }
        var selected = chooser.showDialog(owner);
        if (selected != null) {
            location.setText(displayPath(selected.toPath()));
        }
    }

    /** Collapse the home prefix back to the {@code ~} the fields speak. */
    private String displayPath(Path p) {
        var abs = p.toAbsolutePath().normalize();
        var h = home.toAbsolutePath().normalize();
        // With home /home/u, /home/u gives "~", /home/u/code/x gives "~/code/x" and /opt/x stays
        // absolute. Path.startsWith compares whole name elements, so /home/u2 is not treated as
        // under /home/u.
        return abs.equals(h) ? "~"
                : abs.startsWith(h) ? "~/" + h.relativize(abs) : abs.toString();
    }

    private void update() {
        boolean flow = gitFlow.isSelected();
        branchCaption.setText(flow ? "Production branch" : "Default branch");
        gitFlowHint.setVisible(flow);
        gitFlowHint.setManaged(flow);
        gitFlowHint.setText(NewRepository.gitFlowSummary(branch.getText()));

        var full = NewRepository.fullPath(location.getText(), name.getText(), home);
        preview.setText(full != null
                ? full.toString()
                : NewRepository.expandHome(location.getText(), home).resolve("…").toString());

        var why = NewRepository.problem(location.getText(), name.getText(), branch.getText(),
                flow, home);
        // While the name is blank the message is hidden, but the button still follows the problem,
        // so it stays disabled if one exists.
        boolean quiet = name.getText().isBlank(); // nothing typed yet: no wall of warnings
        problem.setText(quiet ? "" : why);
        problem.setVisible(!quiet && !why.isEmpty());
        problem.setManaged(problem.isVisible());
        // An empty problem string is the only state in which Create is enabled.
        create.setDisable(!why.isEmpty());
    }

    private void submit(Consumer<Request> onCreate, Runnable close) {
        if (create.isDisabled()) {
            return; // Enter bypasses the button; honour its disabled state
        }
        var target = NewRepository.fullPath(location.getText(), name.getText(), home);
        // Second guard: a null path never produces a Request, even if the button was enabled.
        if (target == null) {
            return;
        }
        // The branch is stripped of surrounding whitespace. close runs before onCreate, so the
        // overlay is already gone when the caller starts work.
        var b = branch.getText().strip();
        close.run();
        onCreate.accept(new Request(target, b, gitFlow.isSelected()));
    }
}
