package io.github.symelix.stemma.app.config;

import io.github.symelix.stemma.app.ai.AiConfig;
import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.git.api.CredentialLookup;
import io.github.symelix.stemma.git.api.GitOptions;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * User-changeable settings of the application.
 */
public final class AppSettings {

    /** How merge conflicts are resolved in Merge &amp; Rebase. */
    public enum MergeToolMode {
        /** The built-in three-way view. */
        INTERNAL,
        /** An external tool — its command is stored beside the mode. */
        EXTERNAL;

        /** The stable persisted key. */
        public String key() {
            // The key is the lowercase constant name, e.g. "external". fromKey() compares against
            // that literal, so renaming EXTERNAL would stop stored values from reading back.
            return name().toLowerCase(Locale.ROOT);
        }

        static MergeToolMode fromKey(String key) {
            // Null, unknown and mistyped keys all fall back to INTERNAL.
            return "external".equals(key) ? EXTERNAL : INTERNAL;
        }
    }

    /** Whether the first-start wizard has been completed or skipped. */
    public boolean firstStartDone;

    /** Project directory — empty means none is selected yet. */
    public String projectDir = "";

    /** Reload automatically when the window regains focus. */
    public boolean reloadOnFocus = true;

    /** Refresh the view automatically after the working tree changes on disk. */
    public boolean refreshOnChange = true;

    /** Show the support link. */
    public boolean supportLinkEnabled = true;

    /** Show Gravatar profile pictures in the commit history. */
    public boolean gravatarEnabled;

    /** Syntax highlighting in the diff view. */
    public boolean syntaxHighlighting = true;

    /** Show GitHub profile pictures beside the commit history rows. */
    public boolean githubPicturesEnabled;

    /** Log level. */
    public String logLevel = "info";

    /** Asks for confirmation before discarding changes permanently. */
    public boolean confirmDiscard = true;

    /** Discards move the file to the recycle bin instead of deleting it. */
    public boolean discardToTrash;

    /** Prune when fetching. */
    public boolean fetchPrune;

    /** Fetch regularly while the project is open. */
    public boolean autoFetch;
    /** Automatic fetch interval (minutes). */
    public int autoFetchMinutes = 10;
    /** Also fetch while the window has no focus. */
    public boolean autoFetchInBackground;

    // Safety — history changes and plain force pushes.
    public boolean confirmAmendPublished = true;
    public boolean confirmReset = true;
    public boolean resetBackup = true;
    public boolean offerForcePush = true;
    /** Allow a plain (non-lease) force push. */
    public boolean allowPlainForce;

    /** Push all local tags together with the branch (off by default). */
    public boolean pushTagsWithBranch;

    /** Where patterns added via "Add to .gitignore" are written. */
    public String ignoreTarget = "gitignore";

    /** Automatic backend selection and the external-Git flags. */
    public BackendSettings backend = BackendSettings.defaults();

    /** Identity override for new commits — empty means Git decides. */
    public String gitUserName = "";
    /**
     * The identity is used only when both name and email are non-blank. Either one alone is
     * ignored.
     */
    public String gitUserEmail = "";

    /** Extra Git settings in {@code key=value} form, one per line. */
    public String gitExtraConfig = "";

    // Conventional commits.
    /** Commit message template. */
    public String commitTemplate = "";

    /** Merge commit title template. */
    public String mergeTemplate = "";

    /** Prefill the commit message field. */
    public boolean prefillCommit = true;

    // Reference labels.
    public boolean labelsEnabled = true;

    /** Path of the label index file. */
    public String labelsIndexFile = "";

    /** Interface language code. */
    public String language = "en";

    /** Combine author identities through a user mapping file. */
    public boolean usersEnabled = true;

    /** User mapping file. */
    public String usersFile = "";

    // External integrations.
    /** Context-menu item to open the selected file in the file manager. */
    public boolean fileManagerEnabled = true;

    /** Optional file manager command override; empty uses the OS default. */
    public String fileManagerCommand = "";

    /** Context-menu item to open the selected file in the associated application. */
    public boolean openFileEnabled = true;

    /** External tool definitions. */
    public String tools = "";

    /** Commit, tag and file links — derived from well-known remotes. */
    public boolean remoteLinksEnabled = true;

    /** Extra remote hosts. */
    public String remoteHosts = "";

    // Integrated terminal.
    public boolean terminalEnabled = true;

    /** Terminal program identifier — {@code auto} picks the platform default. */
    public String terminalProgram = "auto";

    /** Custom terminal launch command. */
    public String terminalCommand = "";

    // AI.
    public boolean aiEnabled;
    public boolean aiSummaryEnabled = true;
    public boolean aiMessagesEnabled = true;
    public boolean aiLabelsEnabled = true;
    public boolean aiTranslateEnabled = true;
    /** Comma-separated list of natural languages already matching the output language. */
    public String translateSkipLanguages = "English";

    /** Language of AI-written commit messages and merge titles. */
    public String commitMessageLanguage = "English";

    public boolean aiChangelogEnabled = true;
    public boolean aiCoworkEnabled = true;
    public boolean aiMergeEnabled = true;

    /** Target language for translating first lines. */
    public String translateLanguage = "English";

    /** Shows a subtle preview of reference labels while typing a commit message. */
    public boolean labelHintsEnabled = true;

    /** Pre-selects plausible labels for the current commit draft. */
    public boolean aiLabelPreselect;

    public boolean aiLogEnabled = true;
    public AiProviderKind aiProvider = AiProviderKind.ANTHROPIC;

    /** Endpoint for OpenAI-compatible and custom providers; provider default if empty. */
    public String aiEndpoint = "";

    /** Model ID; empty takes the provider default. */
    public String aiModel = "";

    /** Account ID for providers that need one. */
    public String aiAccountId = "";

    /**
     * Raw values as entered. toAiConfig() clamps them and leaves these fields unchanged.
     */
    public int aiMaxPromptChars = 60000;
    public int aiMaxTokens = 1024;
    public int aiTimeoutSeconds = 60;
    public int aiRetries = 1;

    /** Allow only local endpoints. */
    public boolean aiLocalOnly;

    /** Glob exclusions for sensitive material beyond ignored and binary files. */
    public String aiExcludePatterns = "*.pem, *.key, *.p12, *.pfx, .env*, id_rsa*, id_ed25519*, *.kdbx";

    /** Conservatively replace matches of common credential assignment formats. */
    public boolean aiRedactSecrets = true;

    /** Command for the tool provider. */
    public String aiToolCommand = "";

    /** Optional tool working directory. */
    public String aiToolWorkDir = "";

    /** Command for the GitHub Copilot CLI provider. */
    public String aiCopilotCommand = "copilot -p $PROMPT";

    /** Extra headers for the custom provider. */
    public String aiCustomHeaders = "";

    /** Request body template; {@code $PROMPT}, {@code $SYSTEM} and {@code $MODEL} are placeholders. */
    public String aiCustomBody = "{\"model\": $MODEL, \"messages\": [{\"role\": \"system\", \"content\": "
            + "$SYSTEM}, {\"role\": \"user\", \"content\": $PROMPT}]}";

    /** Dotted response path to the answer text, e.g. {@code choices.0.message.content}. */
    public String aiCustomAnswerPath = "choices.0.message.content";

    /** How merge conflicts get resolved in Merge &amp; Rebase. */
    public MergeToolMode mergeTool = MergeToolMode.INTERNAL;

    /** The external mergetool command. */
    public String externalMergeCommand = "";

    // Network — proxy and TLS verification.
    public GitOptions.ProxyMode proxyMode = GitOptions.ProxyMode.SYSTEM;
    /** Explicit proxy URL. */
    public String proxyUrl = "";
    /** Addresses that bypass the proxy. */
    public String noProxy = "";
    /** Verify TLS certificates — disable only for trusted internal servers. */
    public boolean verifySsl = true;
    /** Trusted certificate bundle, PEM. */
    public String caBundle = "";
    /** Add unknown SSH host keys to known_hosts automatically. */
    public boolean acceptNewSshHosts;

    /** The AI configuration with the limits clamped to their allowed ranges. */
    public AiConfig toAiConfig() {
        // Ranges: prompt 500–2,000,000 chars, tokens 16–100,000, timeout 1–3600 s, retries 0–5.
        // For example, aiMaxTokens 0 becomes 16 and aiRetries 9 becomes 5. The Copilot CLI
        // provider takes aiCopilotCommand and every other provider takes aiToolCommand. The
        // account ID, headers and body are passed unstripped.
        return new AiConfig(aiEnabled, aiProvider, aiEndpoint.strip(), aiModel.strip(),
                aiAccountId, Math.max(500, Math.min(aiMaxPromptChars, 2_000_000)),
                Math.max(16, Math.min(aiMaxTokens, 100_000)),
                Math.max(1, Math.min(aiTimeoutSeconds, 3600)),
                Math.max(0, Math.min(aiRetries, 5)), aiLocalOnly,
                AiConfig.parsePatterns(aiExcludePatterns), aiRedactSecrets,
                (aiProvider == AiProviderKind.COPILOT_CLI
                        ? aiCopilotCommand : aiToolCommand).strip(), aiToolWorkDir.strip(),
                aiCustomHeaders, aiCustomBody, aiCustomAnswerPath.strip());
    }

    /** A shallow copy of all settings. */
    public AppSettings copy() {
        // Every field must be listed here; a field left out comes back at its default in the copy.
        AppSettings c = new AppSettings();
        c.firstStartDone = firstStartDone;
        c.projectDir = projectDir;
        c.reloadOnFocus = reloadOnFocus;
        c.refreshOnChange = refreshOnChange;
        c.supportLinkEnabled = supportLinkEnabled;
        c.gravatarEnabled = gravatarEnabled;
        c.syntaxHighlighting = syntaxHighlighting;
        c.githubPicturesEnabled = githubPicturesEnabled;
        c.logLevel = logLevel;
        c.confirmDiscard = confirmDiscard;
        c.discardToTrash = discardToTrash;
        c.fetchPrune = fetchPrune;
        c.autoFetch = autoFetch;
        c.autoFetchMinutes = autoFetchMinutes;
        c.autoFetchInBackground = autoFetchInBackground;
        c.aiCoworkEnabled = aiCoworkEnabled;
        c.confirmAmendPublished = confirmAmendPublished;
        c.confirmReset = confirmReset;
        c.resetBackup = resetBackup;
        c.offerForcePush = offerForcePush;
        c.allowPlainForce = allowPlainForce;
        c.pushTagsWithBranch = pushTagsWithBranch;
        c.ignoreTarget = ignoreTarget;
        // The reference is shared: the copy gets no BackendSettings object of its own.
        c.backend = backend;
        c.gitUserName = gitUserName;
        c.gitUserEmail = gitUserEmail;
        c.gitExtraConfig = gitExtraConfig;
        c.commitTemplate = commitTemplate;
        c.mergeTemplate = mergeTemplate;
        c.prefillCommit = prefillCommit;
        c.labelsEnabled = labelsEnabled;
        c.labelsIndexFile = labelsIndexFile;
        c.usersEnabled = usersEnabled;
        c.language = language;
        c.usersFile = usersFile;
        c.fileManagerEnabled = fileManagerEnabled;
        c.fileManagerCommand = fileManagerCommand;
        c.openFileEnabled = openFileEnabled;
        c.tools = tools;
        c.remoteLinksEnabled = remoteLinksEnabled;
        c.remoteHosts = remoteHosts;
        c.terminalEnabled = terminalEnabled;
        c.terminalProgram = terminalProgram;
        c.terminalCommand = terminalCommand;
        c.aiEnabled = aiEnabled;
        c.aiSummaryEnabled = aiSummaryEnabled;
        c.aiLabelsEnabled = aiLabelsEnabled;
        c.aiTranslateEnabled = aiTranslateEnabled;
        c.translateSkipLanguages = translateSkipLanguages;
        c.commitMessageLanguage = commitMessageLanguage;
        c.aiChangelogEnabled = aiChangelogEnabled;
        c.aiMergeEnabled = aiMergeEnabled;
        c.translateLanguage = translateLanguage;
        c.labelHintsEnabled = labelHintsEnabled;
        c.aiLabelPreselect = aiLabelPreselect;
        c.aiLogEnabled = aiLogEnabled;
        c.aiMessagesEnabled = aiMessagesEnabled;
        c.aiProvider = aiProvider;
        c.aiEndpoint = aiEndpoint;
        c.aiModel = aiModel;
        c.aiAccountId = aiAccountId;
        c.aiMaxPromptChars = aiMaxPromptChars;
        c.aiMaxTokens = aiMaxTokens;
        c.aiTimeoutSeconds = aiTimeoutSeconds;
        c.aiRetries = aiRetries;
        c.aiLocalOnly = aiLocalOnly;
        c.aiExcludePatterns = aiExcludePatterns;
        c.aiRedactSecrets = aiRedactSecrets;
        c.aiToolCommand = aiToolCommand;
        c.aiToolWorkDir = aiToolWorkDir;
        c.aiCopilotCommand = aiCopilotCommand;
        c.aiCustomHeaders = aiCustomHeaders;
        c.aiCustomBody = aiCustomBody;
        c.aiCustomAnswerPath = aiCustomAnswerPath;
        c.mergeTool = mergeTool;
        c.externalMergeCommand = externalMergeCommand;
        c.proxyMode = proxyMode;
        c.proxyUrl = proxyUrl;
        c.noProxy = noProxy;
        c.verifySsl = verifySsl;
        c.caBundle = caBundle;
        c.acceptNewSshHosts = acceptNewSshHosts;
        return c;
    }

    /** The effective identity and extra config as backend options. */
    public GitOptions toGitOptions() {
        // Without credentials, an askpass helper or an SSH directory.
        return toGitOptions(null, null, null);
    }

    /**
     * The effective options including credentials and network settings.
     */
    public GitOptions toGitOptions(CredentialLookup credentials,
            Path askpass, Path sshDirectory) {
        // A name without an email, or an email without a name, gives no identity, so Git decides.
        GitOptions.Identity identity = !gitUserName.isBlank() && !gitUserEmail.isBlank()
                ? new GitOptions.Identity(gitUserName.strip(), gitUserEmail.strip()) : null;
        // Unparsable lines are dropped silently here; only parseExtraConfig() reports them.
        return new GitOptions(identity, parseExtraConfig(gitExtraConfig).values,
                new GitOptions.Network(proxyMode, proxyUrl, noProxy, verifySsl, caBundle,
                        acceptNewSshHosts), credentials, askpass, sshDirectory);
    }

    /** Parsed extra config with the lines that could not be interpreted. */
    public record ParsedConfig(Map<String, String> values, List<String> errors) {}

    /**
     * Parses key=value lines. Blank lines and # comments are skipped, and null counts as empty
     * text.
     */
    public static ParsedConfig parseExtraConfig(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        int number = 0;
        for (String line : (text == null ? "" : text).split("\\R", -1)) {
            // Every line is counted, blank and comment lines too, so the numbers in errors match
            // the text.
            number++;
            String l = line.strip();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            int eq = l.indexOf('=');
            // The key ends at the first '=', so the value keeps any further '='. For example,
            // "core.autocrlf = input" gives key core.autocrlf and value input.
            String key = eq < 0 ? l : l.substring(0, eq).strip();
            // Lines without '=' and keys that GitOptions rejects are reported, not kept. An empty
            // value after '=' is kept.
            if (eq < 0 || !GitOptions.isValidKey(key)) {
                errors.add("Line " + number + ": expected section.name=value");
                continue;
            }
            // A repeated key keeps its first position but takes the last value.
            values.put(key, l.substring(eq + 1).strip());
        }
        return new ParsedConfig(values, errors);
    }
}
