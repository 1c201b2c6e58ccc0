/*
 * Builds the AI settings page as one long form whose controls write their values straight into the
 * working AppSettings object given to the constructor. build creates every node and wires each
 * field to its setting, then calls showProvider. The provider box calls showProvider again on each
 * change, so only the sections that fit the chosen provider stay visible. The account box lists
 * HTTPS accounts from the credential store plus a no-key entry and keeps aiAccountId in step;
 * addKey creates an account and reselects it through refreshAccounts. testConnection runs a
 * one-off call built from a copy of the working settings, tracks it in running so Cancel can stop
 * it, and reports the result on the JavaFX thread.
 */
package io.github.symelix.stemma.app.ui.settings;

import io.github.symelix.stemma.app.ai.AiCall;
import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.app.ai.AiService;
import io.github.symelix.stemma.app.ai.ToolLookup;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.app.credential.CredentialService;
import io.github.symelix.stemma.app.git.UrlHost;
import io.github.symelix.stemma.app.i18n.I18n;
import io.github.symelix.stemma.app.io.ExternalMergeTool;
import io.github.symelix.stemma.app.theme.Tone;
import io.github.symelix.stemma.app.ui.Host;
import io.github.symelix.stemma.app.ui.dialog.ModalSpec;
import io.github.symelix.stemma.app.ui.widget.Form;
import io.github.symelix.stemma.app.ui.widget.Ui;
import io.github.symelix.stemma.git.api.CredentialLookup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The AI page of the settings dialog: provider, endpoint, account, model, the feature
 * switches, limits and privacy settings, the connection test, and the prompt templates.
 *
 * <p>Edits the working copy of {@link AppSettings}.
 */
final class AiPage {

    private final Host host;
    /**
     * The working settings; every control built here writes into this object as the user edits,
     * and the connection test reads it when the test starts.
     */
    private final AppSettings edit;

    /**
     * The four provider sections are filled once in build and then only shown or hidden by
     * showProvider, so switching provider keeps what was typed in each of them.
     */
    private final VBox web = new VBox(14);
    private final VBox custom = new VBox(14);
    private final VBox tool = new VBox(14);
    private final VBox copilot = new VBox(14);
    /**
     * These two hints start empty; showProvider sets their text for the current provider.
     */
    private final Label endpointHint = Form.hint("");
    private final Label keyHint = Form.hint("");
    /**
     * Not final because the text fields are created in build; showProvider only changes their
     * prompt text.
     */
    private TextField modelField;
    private TextField endpointField;
    private final VBox templates = new VBox(8);
    private final Label testResult = new Label();
    /**
     * Holds the connection test that is in flight, or null when none is. It is shared by
     * testConnection (which refuses to start a second test), the Cancel button and the completion
     * handler that clears it.
     */
    private final AtomicReference<AiCall> running = new AtomicReference<>();
    private final ComboBox<CredentialService.Account> account = new ComboBox<>();

    /**
     * A sentinel entry for "no key". It is compared by identity (a == NONE) in the converter and
     * cell factory, so it is shown by its label rather than by describe().
     */
    private static final CredentialService.Account NONE = new CredentialService.Account(
            "", "No key (for servers that need none)", CredentialLookup.Kind.HTTPS,
            "", "", "", false);

    /**
     * Only stores its arguments; no node exists until build is called.
     */
    AiPage(Host host, AppSettings edit) {
        this.host = host;
        this.edit = edit;
    }

    /**
     * The order of steps matters. The text fields are stored in modelField and endpointField
     * before showProvider first runs, so their prompt text can be set. The account box is set up
     * before the web section places it. showProvider runs only after all four sections are filled,
     * so the first view already matches edit.aiProvider.
     */
    Node build() {
        var enable = Form.check("Use AI features", edit.aiEnabled, v -> edit.aiEnabled = v);

        var providers = new ComboBox<AiProviderKind>();
        providers.getStyleClass().add("st-combo");
        providers.getItems().addAll(AiProviderKind.values());
        providers.setMaxWidth(Double.MAX_VALUE);
        // The box is not editable, so only toString is used; fromString can return null. A null
        // value is shown as empty text.
        providers.setConverter(new StringConverter<>() {
            @Override
            public String toString(AiProviderKind k) {
                return k == null ? "" : k.label;
            }

            @Override
            public AiProviderKind fromString(String s) {
                return null;
            }
        });
        providers.setValue(edit.aiProvider);
        // A null value is ignored, so clearing the selection never writes null into the settings.
        // Any real choice is stored and the visible sections are switched at once.
        providers.valueProperty().addListener((o, old, v) -> {
            if (v != null) {
                edit.aiProvider = v;
                showProvider();
            }
        });

        var endpoint = Form.mono(edit.aiEndpoint, "Empty = the usual address of the service",
                v -> edit.aiEndpoint = v);
        var model = Form.mono(edit.aiModel, "e.g. claude-sonnet-5-5, gpt-4o, llama3",
                v -> edit.aiModel = v);
        // Kept as fields so showProvider can change their prompt text when the provider changes.
        this.endpointField = endpoint;
        this.modelField = model;

        // Must run before the web section is built, because that section places the account box.
        setUpAccountChoice();
        var addKey = Ui.button("Add API key…", "plain", this::addKey);

        web.getChildren().setAll(
                new VBox(6, Ui.label("Address of the service", 12, 500, "muted"), endpoint, endpointHint),
                Form.field("Model", model, null),
                new VBox(6, Ui.label("API key", 12, 500, "muted"),
                        Form.withButtons(account, addKey), keyHint));
        // Lets the account box take the spare width of its row when its parent is an HBox, so the
        // add button stays at its natural size.
        HBox.setHgrow(account, Priority.ALWAYS);
        account.setMaxWidth(Double.MAX_VALUE);

        custom.getChildren().setAll(
                Form.field("Headers (one Name: value per line)",
                        Form.area(edit.aiCustomHeaders, "Authorization: Bearer $API_KEY", 3,
                                v -> edit.aiCustomHeaders = v),
                        "$API_KEY is replaced by the key of the chosen account."),
                Form.field("Request body (JSON)",
                        Form.area(edit.aiCustomBody, "", 5, v -> edit.aiCustomBody = v),
                        "$PROMPT, $SYSTEM and $MODEL are replaced by JSON strings (with their quotes)."),
                Form.field("Where the answer is in the reply",
                        Form.mono(edit.aiCustomAnswerPath, "choices.0.message.content",
                                v -> edit.aiCustomAnswerPath = v),
                        "Keys and list positions separated by dots. Empty = the whole reply is the answer."));
        Label found = Ui.label("", 12, 400, "text-2");
        // Reports whether the program named by the first token of the Copilot command can be
        // found. A name without / or \ is looked up with ToolLookup.find. Anything else is taken
        // as a path and must be a regular file. For example, "copilot -p $PROMPT" looks up
        // "copilot", while "/opt/bin/copilot -p" checks that exact file.
        Runnable detect = () -> {
            String exe = ExternalMergeTool.tokenize(edit.aiCopilotCommand).stream()
                    .findFirst()
                    .orElse("");
            Optional<Path> path = !exe.contains("/") && !exe.contains("\\")
                    ? ToolLookup.find(exe)
                    : Optional.of(Path.of(exe)).filter(Files::isRegularFile);
            // An empty command shows nothing. A found program shows its path. A missing one shows
            // install advice in red; the style only turns red when exe is not empty and no path
            // was found.
            found.setText(exe.isEmpty() ? ""
                    : path.isPresent() ? "Found: " + path.get()
                    : "\"" + exe + "\" was not found on this computer. Install the GitHub "
                            + "Copilot CLI (npm install -g @github/copilot) and sign in with /login.");
            found.setStyle(Ui.font(12, 400, false, path.isPresent() || exe.isEmpty()
                    ? "text-2" : "red-text"));
        };
        found.setWrapText(true);
        copilot.getChildren().setAll(
                Form.field("Command",
                        Form.mono(edit.aiCopilotCommand, "copilot -p $PROMPT",
                                v -> {
                                    edit.aiCopilotCommand = v;
                                    // Runs the check again on every edit, so the found label
                                    // follows the command as it is typed.
                                    detect.run();
                                }),
                        "Uses the Copilot subscription you are signed in with in the "
                                + "Copilot CLI. $PROMPT is replaced by the prompt, which "
                                + "therefore has to fit on the command line: very long "
                                + "prompts are refused (see Longest prompt). Check the "
                                + "options your version of the CLI offers (for example "
                                + "--model)."),
                found);
        // A first run fills the found label for the command that is already saved.
        detect.run();
        tool.getChildren().setAll(
                Form.field("Command",
                        Form.mono(edit.aiToolCommand, "claude -p",
                                v -> edit.aiToolCommand = v),
                        "Started without a shell. The prompt is sent to its standard input; "
                                + "if the command contains $PROMPT, that is replaced by the "
                                + "prompt instead. The answer is what the command prints."),
                Form.field("Working folder",
                        Form.mono(edit.aiToolWorkDir, "Empty = the repository's folder",
                                v -> edit.aiToolWorkDir = v),
                        "Where the tool runs. Empty, . or ./ means the folder of the "
                                + "repository the request is about (a tool such as claude "
                                + "then sees the project); another relative path is taken "
                                + "from there, and an absolute path is used as it is. The "
                                + "connection test has no repository and runs in Stemma's "
                                + "configuration folder."));

        // Each row parses its text as an int and writes it through the given setter; see numberRow
        // for input that does not parse.
        var limits = new VBox(10,
                numberRow("Longest prompt (characters)", edit.aiMaxPromptChars,
                        v -> edit.aiMaxPromptChars = v,
                        "Longer text is cut (at a line break) before it is sent."),
                numberRow("Longest answer (tokens)", edit.aiMaxTokens,
                        v -> edit.aiMaxTokens = v, null),
                numberRow("Time limit per try (seconds)", edit.aiTimeoutSeconds,
                        v -> edit.aiTimeoutSeconds = v, null),
                numberRow("Repeat a failed try (times)", edit.aiRetries,
                        v -> edit.aiRetries = v,
                        "For network trouble, an overloaded service (429) and server errors (5xx)."));

        // Fills the templates box once here; the Edit and Reset actions of each row rebuild it
        // afterwards.
        buildTemplates();

        var test = Ui.button("Test connection", "primary", this::testConnection);
        // Does nothing when no test is running. Cancelling does not clear running; the completion
        // handler in testConnection does that once the call finishes.
        var cancel = Ui.button("Cancel", "plain", () -> {
            AiCall c = running.get();
            if (c != null) {
                c.cancel();
            }
        });
        testResult.setWrapText(true);

        // Sets the initial visibility and hint texts from the provider stored in the settings.
        showProvider();

        return Form.page(
                enable,
                Form.hint("AI is off until you switch it on here. Nothing is sent anywhere before "
                        + "that, and each feature that uses AI will say what it sends. Stemma "
                        + "itself sends only what you see on this page."),

                Form.heading("Service"),
                providers,
                web,
                custom,
                tool,
                copilot,
                new HBox(8, test, cancel),
                testResult,
                Form.hint("The test sends the single sentence \"Reply with the single word OK.\" "
                        + "and no repository data."),

                Form.heading("Features"),
                Form.check("Cowork: talk to the AI about the repository (tab Cowork)",
                        edit.aiCoworkEnabled, v -> edit.aiCoworkEnabled = v),
                Form.hint("Sends, when you press \"Send\" in the Cowork tab: your prompt, "
                        + "the repository and branch name and what the prompt asks for by "
                        + "name: {commits} (short id, subject, date and labels of the last "
                        + "40 commits), {changes} (status and path of the changed files), "
                        + "{tags}, {committers} (the names of the people and their number "
                        + "of commits). Never the content of files; files that match the "
                        + "privacy patterns are left out. The prompts of the library are "
                        + "copied into the input field first, where you can change them."),
                Form.check("Describe commits with AI (button in the details of a commit)",
                        edit.aiSummaryEnabled, v -> edit.aiSummaryEnabled = v),
                Form.check("Suggest commit messages with AI",
                        edit.aiMessagesEnabled, v -> edit.aiMessagesEnabled = v),
                Form.check("Resolve merge conflicts with AI (button in the merge tool)",
                        edit.aiMergeEnabled, v -> edit.aiMergeEnabled = v),
                Form.hint("Sends, when you press \"Resolve with AI\" in the merge tool: the "
                        + "path of the file, the names of both sides and, for every open "
                        + "conflict, its three versions with a few lines around it. Files "
                        + "that match the privacy patterns are never sent. The proposals "
                        + "are marked, nothing is saved or staged until you press \"Mark "
                        + "as resolved\", and each side stays one click away."),
                Form.check("Write changelog entries with AI (in the context menu of commits)",
                        edit.aiChangelogEnabled, v -> edit.aiChangelogEnabled = v),
                Form.hint("Sends, when you choose \"Tools → AI: Update changelog…\": the "
                        + "subjects of the selected commits with their labels and the "
                        + "repository name, nothing of the changes. You see the proposal "
                        + "and the change to CHANGELOG.md and can edit both before "
                        + "anything is written; existing entries are never rewritten."),
                Form.field("Language of suggested messages",
                        Form.mono(edit.commitMessageLanguage, "English",
                                v -> edit.commitMessageLanguage = v),
                        "The language in which the AI writes the messages it suggests for "
                                + "commits, merges, squashes and tags (a name such as English or "
                                + "German). Empty: the language of the recent commit messages."),
                Form.check("Translate commit messages with AI (in the context menu of commits)",
                        edit.aiTranslateEnabled, v -> edit.aiTranslateEnabled = v),
                Form.hint("Sends, when you choose \"Tools → AI: Translate message(s)…\": the "
                        + "messages of the selected commits and the language you pick, nothing "
                        + "of the changes. The translation is shown and can be copied; the "
                        + "commits are not changed."),
                Form.field("Languages that are not translated",
                        Form.mono(edit.translateSkipLanguages, "German, English",
                                v -> edit.translateSkipLanguages = v),
                        "Names of languages, separated by commas. A message that is already "
                                + "written in one of them is left as it is when you translate "
                                + "messages (for example your own languages). The AI recognises "
                                + "the language; the names are sent with the messages."),
                Form.check("Estimate labels with AI (in the context menu of commits)",
                        edit.aiLabelsEnabled, v -> edit.aiLabelsEnabled = v),
                Form.hint("Sends, when you choose \"Tools → AI: Estimate labels for "
                        + "commit(s)\": for each selected commit that has no label yet, one "
                        + "request with the names of your labels, the repository and branch "
                        + "name, the commit's message, author and date and the names and "
                        + "changes of its files. Files that match the privacy patterns, and "
                        + "binary files, are left out; secrets are masked. Only your "
                        + "configured labels can come back, and they are applied to that "
                        + "commit."),
                Form.check("Preselect labels while files are staged (sends file names automatically)",
                        edit.aiLabelPreselect, v -> edit.aiLabelPreselect = v),
                Form.hint("Off by default. When on, about a second and a half after you "
                        + "change the staged files, one request is sent with the names of "
                        + "your labels, the repository and branch name and the paths of the "
                        + "staged files with their line counts (not the changes themselves). "
                        + "Files that match the privacy patterns and binary files are left "
                        + "out. The labels it proposes are marked and written only when you "
                        + "commit; the *Suggest labels* button in the commit form does the "
                        + "same on request."),
                Form.hint("When requested, sends the staged changes (or all working tree changes if nothing is staged), repository and branch names, your message template, and recent commit messages. The suggestion is placed in the editable message fields and is never committed automatically."),
                Form.hint("Sends, when you press \"Describe with AI\": the message, author name and date "
                        + "of the selected commits, the repository and branch name, the names of the "
                        + "changed files and their changes (the diff). Files that match the privacy "
                        + "patterns below, and binary files, are left out; secrets are masked; at most "
                        + "the length set under Limits is sent. Answers are remembered in the ai-cache "
                        + "folder of the configuration, so asking again is free."),
                new HBox(8, Ui.button("Forget remembered descriptions", "plain", () -> {
                    // clear() returns how many cached answers were removed. For example, 0 shows
                    // "Nothing was remembered", 1 shows "Forgot 1 description" and 3 shows "Forgot
                    // 3 descriptions".
                    int n = host.summarizer().cache().clear();
                    host.toast(n == 0 ? I18n.t("Nothing was remembered")
                            : I18n.n(n, "Forgot {0} description", "Forgot {0} descriptions", n), Tone.INFO);
                })),

                Form.heading("AI log"),
                Form.check("Write an AI log: every request with its settings, prompts, data and the answer",
                        edit.aiLogEnabled, v -> edit.aiLogEnabled = v),
                Form.hint("A file of its own, apart from the application log: "
                        + "stemma-ai-YYYY-MM-DD.log in the log folder, shown in About → Logs "
                        + "(choose \"AI requests\"). It holds exactly what is sent: the address, "
                        + "the headers with keys and tokens hidden, the request body (or the "
                        + "command line and folder of a local tool), the system prompt, the "
                        + "prompt and the answer. The prompts contain text from your "
                        + "repositories (messages, file names, changes), so keep the log folder "
                        + "private. Files are deleted after 31 days."),

                Form.heading("Limits"),
                limits,

                Form.heading("Privacy"),
                Form.check("Local only: allow only the local tool and addresses on this computer",
                        edit.aiLocalOnly, v -> edit.aiLocalOnly = v),
                Form.hint("Then nothing leaves this computer, whatever else is set above."),
                Form.check("Mask secrets in what is sent (tokens, private keys, passwords in the text) by ***",
                        edit.aiRedactSecrets, v -> edit.aiRedactSecrets = v),
                Form.field("Files that are never sent",
                        Form.area(edit.aiExcludePatterns,
                                "*.pem, *.key, *.p12, *.pfx, .env*, id_rsa*, id_ed25519*, *.kdbx", 3,
                                v -> edit.aiExcludePatterns = v),
                        "Comma or line separated patterns. A pattern without / matches the file name "
                                + "(*.pem, .env*); with / the path (secrets/**). Binary files are never sent."),

                Form.heading("Prompts"),
                Form.hint("The texts Stemma adds around your data. Edit them to change how the AI "
                        + "answers; Reset brings the original back. They are plain files in the "
                        + "prompts folder of the configuration."),
                templates);
    }

    /**
     * Shows and hides the sections for provider k. Each setVisible call is paired with setManaged,
     * so a hidden section also gives up its space in the layout. The web section is shown for
     * every provider except LOCAL_TOOL and COPILOT_CLI, so CUSTOM shows both web and custom.
     * LOCAL_TOOL shows only tool, and COPILOT_CLI shows only copilot.
     */
    private void showProvider() {
        AiProviderKind k = edit.aiProvider;
        boolean isTool = k == AiProviderKind.LOCAL_TOOL;
        boolean isCopilot = k == AiProviderKind.COPILOT_CLI;
        web.setVisible(!isTool && !isCopilot);
        web.setManaged(!isTool && !isCopilot);
        copilot.setVisible(isCopilot);
        copilot.setManaged(isCopilot);
        // The null checks guard against a call before build has stored the fields. Inside build
        // the fields are already set when showProvider first runs.
        if (modelField != null) {
            modelField.setPromptText(k == AiProviderKind.GITHUB_MODELS ? "e.g. openai/gpt-4.1"
                    : k == AiProviderKind.OPENAI ? "e.g. gpt-4o, llama3" : "e.g. claude-sonnet-5-5");
        }
        if (endpointField != null) {
            // Three providers have a known default address, so an empty field means that address.
            // Every other provider gets a generic prompt, because its endpoint must be typed in
            // full.
            endpointField.setPromptText(switch (k) {
                case ANTHROPIC -> "Empty = https://api.anthropic.com";
                case OPENAI -> "Empty = https://api.openai.com/v1";
                case GITHUB_MODELS -> "Empty = https://models.github.ai/inference";
                default -> "https://…";
            });
        }
        endpointHint.setText(switch (k) {
            case OPENAI -> "The base address. For Ollama or LM Studio on this computer, "
                    + "for example http://localhost:11434/v1.";
            case GITHUB_MODELS -> "The inference API of GitHub Models.";
            case ANTHROPIC -> "Only needed for a gateway or proxy.";
            default -> "The full address the request is sent to.";
        });
        // Only GITHUB_MODELS gets its own key text; every other provider gets the general note
        // about the credential store.
        keyHint.setText(k == AiProviderKind.GITHUB_MODELS
                ? "A GitHub token that may use models (a fine-grained token with the Models "
                        + "permission). It is kept in the encrypted credential store, never in the "
                        + "settings file. GitHub Models is a separate service from Copilot chat: "
                        + "its limits and costs follow your GitHub account."
                : "The key is kept in the encrypted credential store (Settings → Accounts), "
                        + "never in the settings file.");
        custom.setVisible(k == AiProviderKind.CUSTOM);
        custom.setManaged(k == AiProviderKind.CUSTOM);
        tool.setVisible(isTool);
        tool.setManaged(isTool);
    }

    /**
     * Builds a labelled numeric field that writes through set on each change. The text is stripped
     * before parsing, so " 30 " stores 30. Text that does not parse, such as "3O", an empty field
     * or a number too large for an int such as "99999999999", leaves the setting at its last good
     * value.
     */
    private static VBox numberRow(String label, int value, IntConsumer set,
            String hint) {
        var field = Form.text(Integer.toString(value), "", v -> {
            try {
                set.accept(Integer.parseInt(v.strip()));
            } catch (NumberFormatException ignored) {
                // Keep the previous value while the user is typing.
            }
        });
        field.setMaxWidth(140);
        return Form.field(label, field, hint);
    }

    /**
     * refreshAccounts runs before the value listener is added. Its first setValue therefore fills
     * the box without writing aiAccountId back, and the stored id survives unchanged.
     */
    private void setUpAccountChoice() {
        account.getStyleClass().add("st-combo");
        // The converter and the cell factory render the same text, so the list and the shown
        // selection read alike. Only NONE uses label(); real accounts use describe().
        account.setConverter(new StringConverter<>() {
            @Override
            public String toString(CredentialService.Account a) {
                return a == null ? ""
                        : a == NONE ? a.label() : a.describe();
            }

            @Override
            public CredentialService.Account fromString(String s) {
                return null;
            }
        });
        account.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(CredentialService.Account a, boolean empty) {
                super.updateItem(a, empty);
                setText(empty || a == null ? null
                        : a == NONE ? a.label() : a.describe());
            }
        });
        refreshAccounts();
        // Stores the id of whatever account is chosen, or "" when the value becomes null, for
        // example while refreshAccounts clears the items.
        account.valueProperty().addListener((o, old, v) ->
                edit.aiAccountId = v == null ? "" : v.id());
    }

    /**
     * Rebuilds the account list with NONE first, followed only by HTTPS-kind accounts from the
     * credential store when one exists. It then selects the account whose id matches the stored
     * one. If no account matches, for example one that was deleted, NONE is selected and the
     * listener writes NONE's id into the settings.
     */
    private void refreshAccounts() {
        // Read first: clearing the items clears the value, and the listener then empties the id.
        String id = edit.aiAccountId;
        account.getItems().clear();
        account.getItems().add(NONE);
        if (host.credentials() != null) {
            host.credentials().accounts().stream()
                    .filter(a -> a.kind() == CredentialLookup.Kind.HTTPS)
                    .forEach(account.getItems()::add);
        }
        account.setValue(account.getItems().stream()
                .filter(a -> a.id().equals(id)).findFirst().orElse(NONE));
    }

    /**
     * Does nothing when the host has no credential service. Otherwise the modal opens only once
     * AccountsPage.ensureReady runs its callback.
     */
    private void addKey() {
        if (host.credentials() == null) {
            return;
        }
        new AccountsPage(host).ensureReady(() -> host.showModal(new ModalSpec(
                "Add an API key",
                "Stored encrypted with your master password. Use the key of the service chosen above.",
                List.of(new ModalSpec.Field("label", "Name", "Anthropic API key", defaultName(), true),
                        ModalSpec.Field.password("key", "API key", true)),
                "Add key", false, v -> {
            try {
                // The new account is tied to the host of the current endpoint, using the
                // provider's default address when the field is blank; see endpointHost.
                String hostName = endpointHost();
                var a = host.credentials().add(v.get("label"),
                        CredentialLookup.Kind.HTTPS, hostName, "api", "");
                host.credentials().setSecret(a.id(), v.get("key"));
                // The new id is stored before refreshAccounts runs, so the refresh finds it and
                // selects the new account in the box.
                edit.aiAccountId = a.id();
                host.toast(I18n.t("Added the key {0}", a.label()), Tone.OK);
            } catch (IOException e) {
                host.toast(I18n.t("Cannot save the key: {0}", e.getMessage()), Tone.ERROR);
            }
            // Runs after success and after failure alike, so the list always reflects the
            // credential store after the attempt.
            refreshAccounts();
        })));
    }

    /**
     * Gives the name field a default that matches the chosen provider; providers without a case
     * get a general name.
     */
    private String defaultName() {
        return switch (edit.aiProvider) {
            case ANTHROPIC -> "Anthropic API key";
            case OPENAI -> "OpenAI-compatible API key";
            case GITHUB_MODELS -> "GitHub token (Models)";
            default -> "AI service key";
        };
    }

    /** The host part of the endpoint, used to attribute the credential to the right origin. */
    private String endpointHost() {
        // A blank endpoint falls back to the same default addresses showProvider names for these
        // three providers. Other providers use the field exactly as typed, even when it is blank.
        String url = switch (edit.aiProvider) {
            case ANTHROPIC -> edit.aiEndpoint.isBlank() ? "https://api.anthropic.com" : edit.aiEndpoint;
            case OPENAI -> edit.aiEndpoint.isBlank() ? "https://api.openai.com/v1" : edit.aiEndpoint;
            case GITHUB_MODELS -> edit.aiEndpoint.isBlank() ? "https://models.github.ai/inference" : edit.aiEndpoint;
            default -> edit.aiEndpoint;
        };
        // When the URL cannot be parsed or has an empty host, the result is "ai.invalid", a name
        // under the reserved .invalid domain, so the account still gets a host.
        return UrlHost.parse(url)
                .map(UrlHost.Parts::host)
                .filter(h -> !h.isEmpty())
                .orElse("ai.invalid");
    }

    /**
     * Only one test runs at a time: a second press while running holds a call returns at once.
     */
    private void testConnection() {
        if (running.get() != null) {
            return;
        }
        // The trial always runs — even while the feature itself is switched off.
        AiService trial = host.ai().withConfig(() -> {
            AppSettings copy = edit.copy();
            copy.aiEnabled = true;
            return copy.toAiConfig();
        });
        host.withCredentials(() -> {
            testResult.setText("Trying …");
            testResult.setStyle(Ui.font(12, 400, false, "text-2"));
            // running is set right after the call starts, so the Cancel button can reach it until
            // it completes.
            AiCall call = trial.test();
            running.set(call);
            // whenComplete may run on a worker thread, so the label updates are moved to the
            // JavaFX thread. running is cleared first on that thread, which allows the next test.
            call.result().whenComplete((r, e) -> Platform.runLater(() -> {
                running.set(null);
                if (e != null) {
                    // The call fails with the AiException itself, whose message is for the user.
                    testResult.setText("Failed: " + e.getMessage());
                    testResult.setStyle(Ui.font(12, 400, false, "red-text"));
                } else {
                    // The try count is added only when more than one was needed. For example, the
                    // text "  OK\n" after 850 ms and 2 tries shows: It works. Answer: "OK" (850
                    // ms, 2 tries).
                    testResult.setText("It works. Answer: \"" + shorten(r.text()) + "\" ("
                            + r.millis() + " ms" + (r.tries() > 1 ? ", " + r.tries() + " tries" : "") + ")");
                    testResult.setStyle(Ui.font(12, 400, false, "green"));
                }
            }));
        });
    }

    /**
     * Strips the text and turns every run of whitespace, line breaks included, into one space.
     * Text longer than 80 characters is cut to its first 80 plus "…", so a 100-character answer
     * becomes 81 characters.
     */
    private static String shorten(String s) {
        String one = s.strip().replaceAll("\\s+", " ");
        return one.length() > 80 ? one.substring(0, 80) + "…" : one;
    }

    /**
     * Rebuilds every row from scratch. Save and Reset call it again, so each label reads "edited"
     * or "original" and each Reset button's disabled state follows the store.
     */
    private void buildTemplates() {
        templates.getChildren().clear();
        var store = host.ai().templates();
        for (String name : store.names()) {
            var title = Ui.label(store.title(name), 13, 600, "text");
            // A customised template reads "edited" and an uncustomised one "original"; the same
            // check decides whether Reset is enabled.
            var state = Ui.label(store.customised(name) ? "edited" : "original", 11, 400, "dim");
            var reset = Ui.button("Reset", "plain", () -> {
                try {
                    store.reset(name);
                } catch (IOException e) {
                    host.toast(I18n.t("Cannot reset the template: {0}", e.getMessage()), Tone.ERROR);
                }
                // The list is rebuilt even after a failed reset, so the row shows the template
                // state as the store reports it.
                buildTemplates();
            });
            // Reset is offered only for templates that differ from the original.
            reset.setDisable(!store.customised(name));
            var row = new HBox(10, title, state, Ui.spacer(),
                    Ui.button("Edit…", "plain", () -> host.showModal(new ModalSpec(
                            store.title(name),
                            "Saved as a file in the prompts folder.",
                            List.of(ModalSpec.Field.multiline("text", "Text", "", store.get(name), true)),
                            "Save", false, v -> {
                        try {
                            // The modal opens with the current text of the template; saving writes
                            // the new text under the same name, and a failure is shown as a toast
                            // before the list is rebuilt.
                            store.save(name, v.get("text"));
                        } catch (IOException e) {
                            host.toast(I18n.t("Cannot save the template: {0}", e.getMessage()), Tone.ERROR);
                        }
                        buildTemplates();
                    }))),
                    reset);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("table-like-row");
            templates.getChildren().add(row);
        }
    }
}
