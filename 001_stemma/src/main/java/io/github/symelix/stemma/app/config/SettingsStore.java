/*
 * Keeps all settings in one key/value properties file, in three groups: the git backend choice,
 * application behaviour (`AppSettings`) and window/view layout (`ViewSettings`). Each save follows
 * the same read-modify-write pattern. It reads the whole file, overlays only its own keys and
 * rewrites the file through a temp file and an atomic move, so groups saved at different times
 * keep each other's keys. Loading does not throw: a missing or unreadable file gives defaults, and
 * each value is parsed leniently, with bad values replaced by a fallback or clamped into range.
 * View saves are gated by the `lastView` snapshot, which only `loadView` and a successful
 * `saveViewIfChanged` update.
 */
package io.github.symelix.stemma.app.config;

import io.github.symelix.stemma.app.ai.AiProviderKind;
import io.github.symelix.stemma.app.ai.MessageTranslator;
import io.github.symelix.stemma.app.git.AutoFetch;
import io.github.symelix.stemma.app.git.IgnoreFile;
import io.github.symelix.stemma.app.theme.AccentColor;
import io.github.symelix.stemma.app.theme.Theme;
import io.github.symelix.stemma.git.api.GitOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the backend, application and view settings as plain key/value properties in a
 * single settings file.
 */
public final class SettingsStore {

    /**
     * Used only for trace entry/exit markers and for warnings about unreadable files or paths,
     * never for setting values.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SettingsStore.class);

    /**
     * Written by both `save` and `saveApp` and read by `load`, so the backend choice stays
     * consistent whichever save path ran last.
     */
    private static final String KEY_BACKEND = "git.backend";
    private static final String KEY_GIT_PATH = "git.path";

    // View settings.
    private static final String KEY_THEME = "ui.theme";
    private static final String KEY_THEME_FOLLOW_SYSTEM = "ui.theme.followSystem";
    private static final String KEY_LIBRARY_LAYOUT = "ui.libraryLayout";
    private static final String KEY_REPO_LAYOUT = "ui.repoLayout";
    private static final String KEY_GRAPH_STYLE = "ui.graphStyle";
    private static final String KEY_SPLIT_DIFF = "ui.splitDiff";
    private static final String KEY_COLOR_TOOLBAR = "ui.colorToolbar";
    private static final String KEY_DIFF_CONTEXT = "ui.diffContext";
    private static final String KEY_WRAP_DIFF = "ui.wrapDiff";
    private static final String KEY_ACCENT = "ui.accent";
    private static final String KEY_GRAPH_COLORS = "ui.graphColors";
    private static final String KEY_GRAPH_RULES = "ui.graphRules";
    private static final String KEY_SIDEBAR_WIDTH = "ui.sidebarWidth";
    private static final String KEY_LIBRARY_LIST_WIDTH = "ui.libraryListWidth";
    private static final String KEY_BOTTOM_HEIGHT = "ui.bottomHeight";
    private static final String KEY_WINDOW_WIDTH = "ui.windowWidth";
    private static final String KEY_WINDOW_HEIGHT = "ui.windowHeight";
    private static final String KEY_BOTTOM_FILES_PERCENT = "ui.bottomFilesPercent";
    // App behaviour keys.
    private static final String KEY_GRAVATAR = "appearance.gravatar";
    private static final String KEY_SYNTAX = "appearance.syntaxHighlighting";
    private static final String KEY_GITHUB_PICTURES = "appearance.githubPictures";
    private static final String KEY_FIRST_START_DONE = "general.firstStartDone";
    private static final String KEY_PROJECT_DIR = "general.projectDir";
    private static final String KEY_RELOAD_ON_FOCUS = "general.reloadOnFocus";
    private static final String KEY_REFRESH_ON_CHANGE = "general.refreshOnChange";
    private static final String KEY_SUPPORT_LINK = "general.showSupportLink";
    private static final String KEY_LOG_LEVEL = "general.logLevel";
    private static final String KEY_CONFIRM_DISCARD = "git.confirmDiscard";
    private static final String KEY_DISCARD_TO_TRASH = "git.discardToTrash";
    private static final String KEY_FETCH_PRUNE = "git.fetchPrune";
    private static final String KEY_AUTO_FETCH = "git.autoFetch";
    private static final String KEY_AUTO_FETCH_MINUTES = "git.autoFetchMinutes";
    private static final String KEY_AUTO_FETCH_BACKGROUND = "git.autoFetchBackground";
    private static final String KEY_CONFIRM_AMEND_PUBLISHED = "git.confirmAmendPublished";
    private static final String KEY_CONFIRM_RESET = "git.confirmReset";
    private static final String KEY_RESET_BACKUP = "git.resetBackup";
    private static final String KEY_OFFER_FORCE_PUSH = "git.offerForcePush";
    private static final String KEY_ALLOW_PLAIN_FORCE = "git.allowPlainForce";
    private static final String KEY_PUSH_TAGS_WITH_BRANCH = "git.pushTagsWithBranch";
    private static final String KEY_IGNORE_TARGET = "git.ignoreTarget";
    private static final String KEY_GIT_USER_NAME = "git.user.name";
    private static final String KEY_GIT_USER_EMAIL = "git.user.email";
    private static final String KEY_GIT_EXTRA = "git.extraConfig";
    private static final String KEY_COMMIT_TEMPLATE = "messages.commitTemplate";
    private static final String KEY_MERGE_TEMPLATE = "messages.mergeTemplate";
    private static final String KEY_PREFILL_COMMIT = "messages.prefillCommit";
    private static final String KEY_LABELS_ENABLED = "labels.enabled";
    private static final String KEY_LABELS_FILE = "labels.indexFile";
    private static final String KEY_LANGUAGE = "ui.language";
    private static final String KEY_USERS_ENABLED = "users.enabled";
    private static final String KEY_USERS_FILE = "users.file";
    private static final String KEY_FILE_MANAGER_ENABLED = "integration.fileManagerEnabled";
    private static final String KEY_FILE_MANAGER_COMMAND = "integration.fileManagerCommand";
    private static final String KEY_OPEN_FILE_ENABLED = "integration.openFileEnabled";
    /** Custom tool shortcuts, newline separated. */
    private static final String KEY_TOOLS = "integration.tools";
    /** Master switch for the remote links. */
    private static final String KEY_REMOTE_LINKS = "integration.remoteLinksEnabled";
    /** User-maintained remote host patterns (newline separated). */
    private static final String KEY_REMOTE_HOSTS = "integration.remoteHosts";
    private static final String KEY_TERMINAL_ENABLED = "integration.terminalEnabled";
    private static final String KEY_TERMINAL_PROGRAM = "integration.terminalProgram";
    private static final String KEY_TERMINAL_COMMAND = "integration.terminalCommand";
    /** Prefix of all AI settings keys. */
    private static final String AI = "ai.";
    private static final String KEY_MERGE_TOOL = "merge.tool";
    private static final String KEY_MERGE_COMMAND = "merge.externalCommand";
    private static final String KEY_PROXY_MODE = "network.proxyMode";
    private static final String KEY_PROXY_URL = "network.proxyUrl";
    private static final String KEY_NO_PROXY = "network.noProxy";
    private static final String KEY_VERIFY_SSL = "network.verifySsl";
    private static final String KEY_CA_BUNDLE = "network.caBundle";
    private static final String KEY_SSH_ACCEPT_NEW = "network.sshAcceptNew";

    /**
     * Both reads and writes target this one path, and each operation reopens it, so nothing from
     * the file is cached here except the view snapshot.
     */
    private final Path file;

    /** Last view-settings snapshot loaded or written. */
    private Properties lastView = new Properties();

    /**
     * Does no I/O, so a store for a path that does not exist yet is valid; the file and its parent
     * directories are created on the first write.
     */
    public SettingsStore(final Path file) {
        this.file = file;
    }

    /** Canonical settings file under the platform config directory. */
    public static Path defaultFile() {
        // Only builds the path under the config directory; it does not check that the file exists
        // or create it.
        return AppDirs.configDir().resolve("settings.properties");
    }

    /** The file this store persists to. */
    public Path file() {
        return file;
    }

    /**
     * Builds a fresh `AppSettings` and overwrites each field from the file when a key is present.
     * Field initial values act as defaults, except where a literal default is passed instead
     * (empty strings, the AI switches, "auto", "English").
     */
    public AppSettings loadApp() {
        final Properties p = read();
        final AppSettings a = new AppSettings();
        // `load()` reads the file a second time on its own, so the backend part comes from its own
        // parse, not from `p`.
        a.backend = load();
        // First start = no settings file yet (a corrupt existing file keeps its
        // completed flag defaulting to true rather than re-running the wizard).
        a.firstStartDone = bool(p, KEY_FIRST_START_DONE, Files.isRegularFile(file));
        // The stored value wins when present, even if it is empty; surrounding whitespace is
        // removed in both the default and stored case.
        a.projectDir = p.getProperty(KEY_PROJECT_DIR, a.projectDir).strip();
        a.reloadOnFocus = bool(p, KEY_RELOAD_ON_FOCUS, a.reloadOnFocus);
        a.refreshOnChange = bool(p, KEY_REFRESH_ON_CHANGE, a.refreshOnChange);
        a.supportLinkEnabled = bool(p, KEY_SUPPORT_LINK, a.supportLinkEnabled);
        a.gravatarEnabled = bool(p, KEY_GRAVATAR, a.gravatarEnabled);
        a.syntaxHighlighting = bool(p, KEY_SYNTAX, a.syntaxHighlighting);
        a.githubPicturesEnabled = bool(p, KEY_GITHUB_PICTURES, a.githubPicturesEnabled);
        // Routing the raw value through `LogLevel.of` and back to `key()` stores a normalized key
        // on the settings object rather than whatever text was in the file.
        a.logLevel = LogLevel.of(p.getProperty(KEY_LOG_LEVEL)).key();
        a.confirmDiscard = bool(p, KEY_CONFIRM_DISCARD, a.confirmDiscard);
        a.discardToTrash = bool(p, KEY_DISCARD_TO_TRASH, a.discardToTrash);
        a.fetchPrune = bool(p, KEY_FETCH_PRUNE, a.fetchPrune);
        a.autoFetch = bool(p, KEY_AUTO_FETCH, a.autoFetch);
        // Unlike the AI numbers below, this value is parsed as an integer and clamped to the
        // `AutoFetch` bounds, so an out-of-range stored interval is pulled to the nearest bound
        // instead of being rejected.
        a.autoFetchMinutes = number(p, KEY_AUTO_FETCH_MINUTES, a.autoFetchMinutes, AutoFetch.MIN_MINUTES, AutoFetch.MAX_MINUTES);
        a.autoFetchInBackground = bool(p, KEY_AUTO_FETCH_BACKGROUND, a.autoFetchInBackground);
        a.confirmAmendPublished = bool(p, KEY_CONFIRM_AMEND_PUBLISHED, a.confirmAmendPublished);
        a.confirmReset = bool(p, KEY_CONFIRM_RESET, a.confirmReset);
        a.resetBackup = bool(p, KEY_RESET_BACKUP, a.resetBackup);
        a.offerForcePush = bool(p, KEY_OFFER_FORCE_PUSH, a.offerForcePush);
        a.allowPlainForce = bool(p, KEY_ALLOW_PLAIN_FORCE, a.allowPlainForce);
        a.pushTagsWithBranch = bool(p, KEY_PUSH_TAGS_WITH_BRANCH, a.pushTagsWithBranch);
        // Same normalize-through-`of`-then-`key` pattern as the log level, so `ignoreTarget`
        // always holds a key that `IgnoreFile.Target` produced.
        a.ignoreTarget = IgnoreFile.Target
                .of(p.getProperty(KEY_IGNORE_TARGET)).key();
        a.gitUserName = p.getProperty(KEY_GIT_USER_NAME, "").strip();
        a.gitUserEmail = p.getProperty(KEY_GIT_USER_EMAIL, "").strip();
        // Left unstripped so leading or trailing whitespace and line breaks in config text and
        // templates survive. `Properties.store`/`load` escape and restore real newlines
        // themselves.
        a.gitExtraConfig = p.getProperty(KEY_GIT_EXTRA, "");
        a.commitTemplate = p.getProperty(KEY_COMMIT_TEMPLATE, "");
        a.mergeTemplate = p.getProperty(KEY_MERGE_TEMPLATE, "");
        a.prefillCommit = bool(p, KEY_PREFILL_COMMIT, a.prefillCommit);
        a.labelsEnabled = bool(p, KEY_LABELS_ENABLED, a.labelsEnabled);
        a.labelsIndexFile = p.getProperty(KEY_LABELS_FILE, "").strip();
        a.fileManagerEnabled = bool(p, KEY_FILE_MANAGER_ENABLED, a.fileManagerEnabled);
        a.language = p.getProperty(KEY_LANGUAGE, a.language).strip();
        a.usersEnabled = bool(p, KEY_USERS_ENABLED, a.usersEnabled);
        a.usersFile = p.getProperty(KEY_USERS_FILE, a.usersFile).strip();
        a.fileManagerCommand = p.getProperty(KEY_FILE_MANAGER_COMMAND, "").strip();
        a.openFileEnabled = bool(p, KEY_OPEN_FILE_ENABLED, a.openFileEnabled);
        // "\n" token stays on one line in the .properties file.
        a.tools = p.getProperty(KEY_TOOLS, "").replace("\\n", "\n");
        a.remoteLinksEnabled = bool(p, KEY_REMOTE_LINKS, a.remoteLinksEnabled);
        // Undoes the encoding done in `saveApp`. For example, hosts "a" and "b" on two lines are
        // saved as a, backslash, n, b. `store` escapes the backslash and `load` restores it, so
        // this `replace` turns the two-character sequence back into a newline.
        a.remoteHosts = p.getProperty(KEY_REMOTE_HOSTS, "").replace("\\n", "\n");
        a.terminalEnabled = bool(p, KEY_TERMINAL_ENABLED, a.terminalEnabled);
        a.terminalProgram = p.getProperty(KEY_TERMINAL_PROGRAM, "auto").strip();
        a.terminalCommand = p.getProperty(KEY_TERMINAL_COMMAND, "").strip();
        // All AI keys are the `AI` prefix plus a suffix. Their defaults are literals here, not the
        // `AppSettings` initial values, so changing a field initializer does not change these
        // loaded defaults.
        a.aiEnabled = bool(p, AI + "enabled", false);
        a.aiSummaryEnabled = bool(p, AI + "summaryEnabled", true);
        a.aiMessagesEnabled = bool(p, AI + "messagesEnabled", true);
        a.aiLabelsEnabled = bool(p, AI + "labelsEnabled", true);
        a.aiTranslateEnabled = bool(p, AI + "translateEnabled", true);
        // Without a stored value the skip list is derived from the UI language; a stored value wins.
        a.translateSkipLanguages = p.containsKey(AI + "translateSkip")
                ? p.getProperty(AI + "translateSkip", "").strip()
                : MessageTranslator.defaultSkipLanguages(a.language);
        // Falls back to "English" only when the key is absent; a stored empty value stays empty.
        a.commitMessageLanguage = p.getProperty(AI + "messageLanguage", "English").strip();
        a.aiChangelogEnabled = bool(p, AI + "changelogEnabled", true);
        a.aiMergeEnabled = bool(p, AI + "mergeEnabled", true);
        a.aiCoworkEnabled = bool(p, AI + "coworkEnabled", true);
        a.translateLanguage = p.getProperty(AI + "translateLanguage", a.translateLanguage).strip();
        a.labelHintsEnabled = bool(p, "labels.hints", true);
        a.aiLabelPreselect = bool(p, AI + "labelPreselect", false);
        a.aiLogEnabled = bool(p, AI + "logEnabled", true);
        // The provider is resolved by `AiProviderKind.fromKey` from the raw value, which may be
        // null when the key is missing.
        a.aiProvider = AiProviderKind.fromKey(p.getProperty(AI + "provider"));
        a.aiEndpoint = p.getProperty(AI + "endpoint", "").strip();
        a.aiModel = p.getProperty(AI + "model", "").strip();
        a.aiAccountId = p.getProperty(AI + "account", "").strip();
        // The value is parsed as a double and cast, with no clamping. "2.9" becomes 2, "1e3"
        // becomes 1000, "NaN" becomes 0, and a value beyond int range saturates at the int limit
        // under Java's narrowing rules. Unparsable text keeps the field's initial value.
        a.aiMaxPromptChars = (int) number(p.getProperty(AI + "maxPromptChars"), a.aiMaxPromptChars);
        a.aiMaxTokens = (int) number(p.getProperty(AI + "maxTokens"), a.aiMaxTokens);
        a.aiTimeoutSeconds = (int) number(p.getProperty(AI + "timeoutSeconds"), a.aiTimeoutSeconds);
        a.aiRetries = (int) number(p.getProperty(AI + "retries"), a.aiRetries);
        a.aiLocalOnly = bool(p, AI + "localOnly", false);
        a.aiExcludePatterns = p.getProperty(AI + "excludePatterns", a.aiExcludePatterns);
        a.aiRedactSecrets = bool(p, AI + "redactSecrets", true);
        a.aiToolCommand = p.getProperty(AI + "toolCommand", "").strip();
        a.aiToolWorkDir = p.getProperty(AI + "toolWorkDir", "").strip();
        // Stored text is taken unstripped here, while `saveApp` strips it, so whitespace
        // disappears after the next save.
        a.aiCopilotCommand = p.getProperty(AI + "copilotCommand", a.aiCopilotCommand);
        a.aiCustomHeaders = p.getProperty(AI + "customHeaders", "");
        a.aiCustomBody = p.getProperty(AI + "customBody", a.aiCustomBody);
        a.aiCustomAnswerPath = p.getProperty(AI + "customAnswerPath", a.aiCustomAnswerPath);
        // Resolved by `MergeToolMode.fromKey` and written back with `key()`, so the file holds
        // that key form rather than the enum name.
        a.mergeTool = AppSettings.MergeToolMode.fromKey(p.getProperty(KEY_MERGE_TOOL));
        a.externalMergeCommand = p.getProperty(KEY_MERGE_COMMAND, "").strip();
        // Matched by exact enum constant name through `enumOr`, the same form `saveApp` writes
        // with `name()`; any other spelling keeps the current `proxyMode`.
        a.proxyMode = enumOr(GitOptions.ProxyMode.class,
                p.getProperty(KEY_PROXY_MODE), a.proxyMode);
        a.proxyUrl = p.getProperty(KEY_PROXY_URL, "").strip();
        a.noProxy = p.getProperty(KEY_NO_PROXY, "").strip();
        a.verifySsl = bool(p, KEY_VERIFY_SSL, a.verifySsl);
        a.caBundle = p.getProperty(KEY_CA_BUNDLE, "").strip();
        a.acceptNewSshHosts = bool(p, KEY_SSH_ACCEPT_NEW, a.acceptNewSshHosts);
        return a;
    }

    /**
     * Rewrites every application key from `a` on top of the current file contents. View keys and
     * any unrelated keys already in the file are carried over unchanged. Throws if the write
     * fails, and leaves the previous file in place in that case.
     */
    public void saveApp(final AppSettings a) throws IOException {
        LOG.trace("> saveApp(…)");
        final Properties p = read();
        // Backend keys are written exactly as in `save(BackendSettings)`, so one `saveApp` also
        // persists the backend choice.
        p.setProperty(KEY_BACKEND, a.backend.mode().key());
        // The key is removed before the optional set, so a backend with no configured path drops a
        // previously stored path instead of leaving it behind.
        p.remove(KEY_GIT_PATH);
        a.backend.configuredGitPath().ifPresent(path -> p.setProperty(KEY_GIT_PATH, path.toString()));
        p.setProperty(KEY_FIRST_START_DONE, Boolean.toString(a.firstStartDone));
        p.setProperty(KEY_PROJECT_DIR, a.projectDir.strip());
        p.setProperty(KEY_RELOAD_ON_FOCUS, Boolean.toString(a.reloadOnFocus));
        p.setProperty(KEY_REFRESH_ON_CHANGE, Boolean.toString(a.refreshOnChange));
        p.setProperty(KEY_SUPPORT_LINK, Boolean.toString(a.supportLinkEnabled));
        p.setProperty(KEY_GRAVATAR, Boolean.toString(a.gravatarEnabled));
        p.setProperty(KEY_SYNTAX, Boolean.toString(a.syntaxHighlighting));
        p.setProperty(KEY_GITHUB_PICTURES, Boolean.toString(a.githubPicturesEnabled));
        // Normalized through `LogLevel.of` on the way out too, so the file gets a key `LogLevel`
        // recognizes, not arbitrary text from the field.
        p.setProperty(KEY_LOG_LEVEL, LogLevel.of(a.logLevel).key());
        p.setProperty(KEY_CONFIRM_DISCARD, Boolean.toString(a.confirmDiscard));
        p.setProperty(KEY_DISCARD_TO_TRASH, Boolean.toString(a.discardToTrash));
        p.setProperty(KEY_FETCH_PRUNE, Boolean.toString(a.fetchPrune));
        p.setProperty(KEY_AUTO_FETCH, Boolean.toString(a.autoFetch));
        p.setProperty(KEY_AUTO_FETCH_MINUTES, Integer.toString(a.autoFetchMinutes));
        p.setProperty(KEY_AUTO_FETCH_BACKGROUND, Boolean.toString(a.autoFetchInBackground));
        p.setProperty(KEY_CONFIRM_AMEND_PUBLISHED, Boolean.toString(a.confirmAmendPublished));
        p.setProperty(KEY_CONFIRM_RESET, Boolean.toString(a.confirmReset));
        p.setProperty(KEY_RESET_BACKUP, Boolean.toString(a.resetBackup));
        p.setProperty(KEY_OFFER_FORCE_PUSH, Boolean.toString(a.offerForcePush));
        p.setProperty(KEY_ALLOW_PLAIN_FORCE, Boolean.toString(a.allowPlainForce));
        p.setProperty(KEY_PUSH_TAGS_WITH_BRANCH, Boolean.toString(a.pushTagsWithBranch));
        p.setProperty(KEY_IGNORE_TARGET,
                IgnoreFile.Target.of(a.ignoreTarget).key());
        p.setProperty(KEY_GIT_USER_NAME, a.gitUserName.strip());
        p.setProperty(KEY_GIT_USER_EMAIL, a.gitUserEmail.strip());
        p.setProperty(KEY_GIT_EXTRA, a.gitExtraConfig);
        p.setProperty(KEY_COMMIT_TEMPLATE, a.commitTemplate);
        p.setProperty(KEY_MERGE_TEMPLATE, a.mergeTemplate);
        p.setProperty(KEY_PREFILL_COMMIT, Boolean.toString(a.prefillCommit));
        p.setProperty(KEY_LABELS_ENABLED, Boolean.toString(a.labelsEnabled));
        p.setProperty(KEY_LABELS_FILE, a.labelsIndexFile.strip());
        p.setProperty(KEY_FILE_MANAGER_ENABLED, Boolean.toString(a.fileManagerEnabled));
        // A null language is stored as "en", and a null users file as an empty value, because
        // `setProperty` does not accept null values.
        p.setProperty(KEY_LANGUAGE, a.language == null ? "en" : a.language);
        p.setProperty(KEY_USERS_ENABLED, Boolean.toString(a.usersEnabled));
        p.setProperty(KEY_USERS_FILE, a.usersFile == null ? "" : a.usersFile);
        p.setProperty(KEY_FILE_MANAGER_COMMAND, a.fileManagerCommand.strip());
        p.setProperty(KEY_OPEN_FILE_ENABLED, Boolean.toString(a.openFileEnabled));
        // Carriage returns are dropped first so CRLF input does not leave stray characters. Each
        // newline then becomes the two characters backslash and n, which `loadApp` turns back into
        // newlines.
        p.setProperty(KEY_TOOLS, a.tools.replace("\r", "").replace("\n", "\\n"));
        p.setProperty(KEY_REMOTE_LINKS, Boolean.toString(a.remoteLinksEnabled));
        p.setProperty(KEY_REMOTE_HOSTS, a.remoteHosts.replace("\r", "").replace("\n", "\\n"));
        p.setProperty(KEY_TERMINAL_ENABLED, Boolean.toString(a.terminalEnabled));
        // A blank program is stored as "auto", matching the default `loadApp` uses when the key is
        // missing.
        p.setProperty(KEY_TERMINAL_PROGRAM, a.terminalProgram.isBlank() ? "auto" : a.terminalProgram.strip());
        p.setProperty(KEY_TERMINAL_COMMAND, a.terminalCommand.strip());
        p.setProperty(AI + "enabled", Boolean.toString(a.aiEnabled));
        p.setProperty(AI + "summaryEnabled", Boolean.toString(a.aiSummaryEnabled));
        p.setProperty(AI + "messagesEnabled", Boolean.toString(a.aiMessagesEnabled));
        p.setProperty(AI + "labelsEnabled", Boolean.toString(a.aiLabelsEnabled));
        p.setProperty(AI + "translateEnabled", Boolean.toString(a.aiTranslateEnabled));
        p.setProperty(AI + "messageLanguage", a.commitMessageLanguage == null ? "" : a.commitMessageLanguage);
        // Always written, even when it only holds the value derived from the UI language. After
        // the first save, `loadApp` reads this stored value and no longer derives a default.
        p.setProperty(AI + "translateSkip",
                a.translateSkipLanguages == null ? "" : a.translateSkipLanguages);
        p.setProperty(AI + "changelogEnabled", Boolean.toString(a.aiChangelogEnabled));
        p.setProperty(AI + "mergeEnabled", Boolean.toString(a.aiMergeEnabled));
        p.setProperty(AI + "coworkEnabled", Boolean.toString(a.aiCoworkEnabled));
        p.setProperty(AI + "translateLanguage", a.translateLanguage == null ? "English" : a.translateLanguage);
        p.setProperty("labels.hints", Boolean.toString(a.labelHintsEnabled));
        p.setProperty(AI + "labelPreselect", Boolean.toString(a.aiLabelPreselect));
        p.setProperty(AI + "logEnabled", Boolean.toString(a.aiLogEnabled));
        p.setProperty(AI + "provider", a.aiProvider.key());
        p.setProperty(AI + "endpoint", a.aiEndpoint.strip());
        p.setProperty(AI + "model", a.aiModel.strip());
        p.setProperty(AI + "account", a.aiAccountId);
        p.setProperty(AI + "maxPromptChars", Integer.toString(a.aiMaxPromptChars));
        p.setProperty(AI + "maxTokens", Integer.toString(a.aiMaxTokens));
        p.setProperty(AI + "timeoutSeconds", Integer.toString(a.aiTimeoutSeconds));
        p.setProperty(AI + "retries", Integer.toString(a.aiRetries));
        p.setProperty(AI + "localOnly", Boolean.toString(a.aiLocalOnly));
        p.setProperty(AI + "excludePatterns", a.aiExcludePatterns);
        p.setProperty(AI + "redactSecrets", Boolean.toString(a.aiRedactSecrets));
        p.setProperty(AI + "toolCommand", a.aiToolCommand.strip());
        p.setProperty(AI + "toolWorkDir", a.aiToolWorkDir.strip());
        p.setProperty(AI + "copilotCommand", a.aiCopilotCommand.strip());
        p.setProperty(AI + "customHeaders", a.aiCustomHeaders);
        p.setProperty(AI + "customBody", a.aiCustomBody);
        p.setProperty(AI + "customAnswerPath", a.aiCustomAnswerPath.strip());
        p.setProperty(KEY_MERGE_TOOL, a.mergeTool.key());
        p.setProperty(KEY_MERGE_COMMAND, a.externalMergeCommand.strip());
        p.setProperty(KEY_PROXY_MODE, a.proxyMode.name());
        p.setProperty(KEY_PROXY_URL, a.proxyUrl.strip());
        p.setProperty(KEY_NO_PROXY, a.noProxy.strip());
        p.setProperty(KEY_VERIFY_SSL, Boolean.toString(a.verifySsl));
        p.setProperty(KEY_CA_BUNDLE, a.caBundle.strip());
        p.setProperty(KEY_SSH_ACCEPT_NEW, Boolean.toString(a.acceptNewSshHosts));
        // A single write at the end, so the file changes once per `saveApp` call and no partially
        // applied set of keys is ever saved.
        write(p);
        LOG.trace("< saveApp done");
    }

    /** Integer property, clamped to {@code [min, max]}; fallback when absent or garbage. */
    private static int number(final Properties p, final String key, final int fallback,
            final int min, final int max) {
        // A missing key returns the fallback unclamped, so the fallback itself should already lie
        // within `[min, max]`.
        final String v = p.getProperty(key);
        if (v == null) {
            return fallback;
        }
        try {
            // Whitespace around the number is stripped first. For bounds 5 and 60, "3" reads as 5,
            // "90" as 60 and "15" as 15, while "15.0" or "abc" fail to parse and return the
            // fallback.
            return Math.max(min, Math.min(max, Integer.parseInt(v.strip())));
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    /** Boolean property with a default for absent values; any value other than "true" reads as false. */
    private static boolean bool(final Properties p, final String key, final boolean fallback) {
        final String v = p.getProperty(key);
        // `Boolean.parseBoolean` ignores case, so "TRUE" and " true " both read as true, and any
        // other present value such as "yes" or "1" reads as false rather than as the fallback.
        return v == null ? fallback : Boolean.parseBoolean(v.strip());
    }

    /**
     * Reads only the backend keys. An unset, blank or unparsable git path gives a null path in the
     * result, and the mode comes from `BackendMode.fromKey` on the raw value.
     */
    public BackendSettings load() {
        final Properties properties = read();
        Path gitPath = null;
        final String stored = properties.getProperty(KEY_GIT_PATH, "").strip();
        if (!stored.isEmpty()) {
            try {
                // `Path.of` throws `InvalidPathException` for strings the platform cannot
                // represent as a path. That case is logged and treated like no path, so a bad
                // entry does not stop startup.
                gitPath = Path.of(stored);
            } catch (final InvalidPathException e) {
                LOG.warn("Ignoring invalid git path in settings: {}", stored);
            }
        }
        return new BackendSettings(BackendMode.fromKey(properties.getProperty(KEY_BACKEND)), gitPath);
    }

    /**
     * Read-modify-write of just the backend keys; all other settings in the file are kept as they
     * are.
     */
    public void save(final BackendSettings settings) throws IOException {
        LOG.trace("> save(…)");
        final Properties properties = read();
        properties.setProperty(KEY_BACKEND, settings.mode().key());
        // Removed before the conditional set, so saving settings without a configured path clears
        // a previously stored one.
        properties.remove(KEY_GIT_PATH);
        settings.configuredGitPath().ifPresent(p -> properties.setProperty(KEY_GIT_PATH, p.toString()));
        write(properties);
        LOG.trace("< save done");
    }

    /** Overlays the stored view settings onto {@code v}. Absent values keep {@code v}'s
     *  existing value. */
    public void loadView(final ViewSettings v) {
        // Each field falls back to the value already on `v`, so calling this with a freshly
        // initialized `ViewSettings` gives its defaults for any missing key.
        final Properties p = read();
        // The fallback is `v`'s current theme, so an unknown theme key leaves the theme unchanged.
        v.theme = Theme.fromKey(p.getProperty(KEY_THEME), v.theme);
        // Parsed without stripping, unlike `bool()`. A missing key is replaced by the current
        // value as a string, so parsing gives that value back.
        v.followSystem = Boolean.parseBoolean(p.getProperty(KEY_THEME_FOLLOW_SYSTEM, Boolean.toString(v.followSystem)));
        // Layouts and graph style are matched by exact enum constant name, the same form
        // `viewProperties` writes with `name()`.
        v.libraryLayout = enumOr(ViewSettings.LibraryLayout.class, p.getProperty(KEY_LIBRARY_LAYOUT), v.libraryLayout);
        v.repoLayout = enumOr(ViewSettings.RepoLayout.class, p.getProperty(KEY_REPO_LAYOUT), v.repoLayout);
        v.graphStyle = enumOr(ViewSettings.GraphStyle.class, p.getProperty(KEY_GRAPH_STYLE), v.graphStyle);
        v.splitDiff = Boolean.parseBoolean(p.getProperty(KEY_SPLIT_DIFF, Boolean.toString(v.splitDiff)));
        v.colorToolbar = Boolean.parseBoolean(p.getProperty(KEY_COLOR_TOOLBAR, Boolean.toString(v.colorToolbar)));
        // A garbled stored value normalizes back to blank rather than being kept.
        v.accent = AccentColor.parse(p.getProperty(KEY_ACCENT))
                .map(AccentColor::hex).orElse("");
        // Graph colours are stripped but graph rules are kept verbatim, and each is blank when
        // missing, not the value already on `v`.
        v.graphColors = p.getProperty(KEY_GRAPH_COLORS, "").strip();
        v.graphRules = p.getProperty(KEY_GRAPH_RULES, "");
        // Branding is read from the same properties and written back in `viewProperties`, so its
        // keys take part in the change check as well.
        v.brand = Branding.read(p);
        // Cleared first so the map mirrors the file exactly; entries that are in `v` but not in
        // the file would otherwise survive a reload.
        v.repoViews.clear();
        for (final String key : p.stringPropertyNames()) {
            // At most 300 per-repository views are loaded. Which ones are kept past that limit
            // depends on the iteration order of `stringPropertyNames`, which is unordered.
            if (key.startsWith("ui.repoView.") && v.repoViews.size() < 300) {
                v.repoViews.put(key.substring("ui.repoView.".length()), p.getProperty(key));
            }
        }
        v.wrapDiff = Boolean.parseBoolean(p.getProperty(KEY_WRAP_DIFF, Boolean.toString(v.wrapDiff)));
        // Parsed as a double, clamped to `[0, 100000]` and truncated to an int. For example "-5"
        // gives 0, "7.9" gives 7 and "250000" gives 100000, while unparsable text keeps the
        // current value.
        v.diffContext = (int) Math.max(0, Math.min(100_000, number(p.getProperty(KEY_DIFF_CONTEXT), v.diffContext)));
        // Pane sizes are taken as parsed doubles with no range check; only the window size is
        // filtered below.
        v.sidebarWidth = number(p.getProperty(KEY_SIDEBAR_WIDTH), v.sidebarWidth);
        v.libraryListWidth = number(p.getProperty(KEY_LIBRARY_LIST_WIDTH), v.libraryListWidth);
        v.bottomHeight = number(p.getProperty(KEY_BOTTOM_HEIGHT), v.bottomHeight);
        // Non-positive or non-finite window sizes read back as 0 (no saved geometry).
        v.windowWidth = positive(number(p.getProperty(KEY_WINDOW_WIDTH), v.windowWidth));
        v.windowHeight = positive(number(p.getProperty(KEY_WINDOW_HEIGHT), v.windowHeight));
        // Stored as a parsed double with no range check, so values outside 0 to 100 are passed
        // through as they are.
        v.bottomFilesPercent = number(p.getProperty(KEY_BOTTOM_FILES_PERCENT), v.bottomFilesPercent);
        // The snapshot is built from the values just loaded, so an immediate `saveViewIfChanged`
        // with the same object compares equal and skips the write.
        lastView = viewProperties(v);
    }

    /**
     * Persist {@code v} only when it differs from what was last loaded/saved. Returns {@code true}
     * if a file write happened.
     */
    public boolean saveViewIfChanged(final ViewSettings v) throws IOException {
        // Compares the normalized form, not the raw fields. Widths that round to the same whole
        // number, such as 240.2 and 239.6 (both "240"), count as unchanged and cause no write.
        final Properties now = viewProperties(v);
        // Before any `loadView`, `lastView` is empty while `now` always holds at least the theme
        // key, so the first save on a fresh store always writes.
        if (now.equals(lastView)) {
            return false;
        }
        // The file is read again here so that changes written meanwhile by `saveApp` or `save` are
        // kept when the view keys are merged in.
        final Properties p = read();
        // Only keys present in now are set. A window size that is not known keeps whatever the file
        // already holds, and app settings in the same file are left untouched. A repo view that now
        // omits (back to HISTORY) is removed, so the default is read again.
        p.stringPropertyNames().stream().filter(k -> k.startsWith("ui.repoView.") && !now.containsKey(k))
                .forEach(p::remove);
        // The casts hold because `viewProperties` only adds entries through `setProperty`, so
        // every key and value is a `String`.
        now.forEach((k, val) -> p.setProperty((String) k, (String) val));
        // `lastView` is only updated after the write returns. If the write throws, the old
        // snapshot stays and the next call tries again.
        write(p);
        lastView = now;
        return true;
    }

    /** The properties {@link #saveViewIfChanged} merges over the file — and the change detector. */
    private static Properties viewProperties(final ViewSettings v) {
        // Built into a separate `Properties` so it can serve both as the change-check snapshot and
        // as the overlay merged into the file.
        final Properties incoming = new Properties();
        // Enums are written by key or by `name()` in the same form `loadView` parses them, so a
        // load/save round trip gives equal snapshots.
        incoming.setProperty(KEY_THEME, v.theme.key());
        incoming.setProperty(KEY_THEME_FOLLOW_SYSTEM, Boolean.toString(v.followSystem));
        incoming.setProperty(KEY_LIBRARY_LAYOUT, v.libraryLayout.name());
        incoming.setProperty(KEY_REPO_LAYOUT, v.repoLayout.name());
        incoming.setProperty(KEY_GRAPH_STYLE, v.graphStyle.name());
        incoming.setProperty(KEY_SPLIT_DIFF, Boolean.toString(v.splitDiff));
        incoming.setProperty(KEY_COLOR_TOOLBAR, Boolean.toString(v.colorToolbar));
        incoming.setProperty(KEY_GRAPH_COLORS, v.graphColors == null ? "" : v.graphColors);
        incoming.setProperty(KEY_GRAPH_RULES, v.graphRules == null ? "" : v.graphRules);
        (v.brand == null ? Branding.NONE : v.brand).write(incoming);
        // Counts only non-`HISTORY` entries, because `&&` short-circuits and the increment runs
        // only when the value is not `HISTORY`.
        int repoViews = 0;
        for (final Map.Entry<String, String> e : v.repoViews.entrySet()) {
            // `HISTORY` entries are skipped so their keys disappear from the file. When the
            // counter reaches 300, the 301st non-`HISTORY` entry sees 300 < 300 as false and is
            // not written.
            if (!"HISTORY".equals(e.getValue()) && repoViews++ < 300) {
                incoming.setProperty("ui.repoView." + e.getKey(), e.getValue());
            }
        }
        incoming.setProperty(KEY_WRAP_DIFF, Boolean.toString(v.wrapDiff));
        incoming.setProperty(KEY_DIFF_CONTEXT, Integer.toString(v.diffContext));
        // Normalized through `AccentColor.parse` exactly as in `loadView`, so an unparsable accent
        // is written as blank and both snapshots agree.
        incoming.setProperty(KEY_ACCENT,
                AccentColor.parse(v.accent)
                        .map(AccentColor::hex).orElse(""));
        // Rounded to whole numbers so the file holds integers; `loadView` reads them back as
        // doubles.
        incoming.setProperty(KEY_SIDEBAR_WIDTH, Long.toString(Math.round(v.sidebarWidth)));
        incoming.setProperty(KEY_LIBRARY_LIST_WIDTH, Long.toString(Math.round(v.libraryListWidth)));
        incoming.setProperty(KEY_BOTTOM_HEIGHT, Long.toString(Math.round(v.bottomHeight)));
        // The window size is written only when both dimensions are known.
        if (v.windowWidth > 0 && v.windowHeight > 0) {
            // Both keys are set together or neither is set. When either dimension is 0, the merge
            // leaves any stored size untouched instead of writing a half-known geometry.
            incoming.setProperty(KEY_WINDOW_WIDTH, Long.toString(Math.round(v.windowWidth)));
            incoming.setProperty(KEY_WINDOW_HEIGHT, Long.toString(Math.round(v.windowHeight)));
        }
        // Rounded the same way as the pane sizes, for example 37.5 is written as "38".
        incoming.setProperty(KEY_BOTTOM_FILES_PERCENT, Long.toString(Math.round(v.bottomFilesPercent)));
        return incoming;
    }

    /**
     * The null check is needed because `Enum.valueOf` throws on a null name. The match is
     * case-sensitive, so "dark" does not match a constant named `DARK` and the fallback is
     * returned.
     */
    private static <E extends Enum<E>> E enumOr(final Class<E> type, final String value, final E fallback) {
        if (value != null) {
            try {
                return Enum.valueOf(type, value);
            } catch (final IllegalArgumentException ignored) {
                // unknown/garbled value → keep the caller's current choice
            }
        }
        return fallback;
    }

    /** Zero for out-of-range values, so the store writes no geometry rather than a broken pair. */
    private static double positive(final double value) {
        // Rejects NaN, the infinities, zero and negatives, all of which `Double.parseDouble` can
        // produce from a stored string such as "NaN" or "-Infinity".
        return Double.isFinite(value) && value > 0 ? value : 0;
    }

    /**
     * Accepts anything `Double.parseDouble` takes after stripping, including "1e3", "NaN" and
     * "Infinity"; callers apply their own clamping or filtering.
     */
    private static double number(final String value, final double fallback) {
        try {
            return value == null ? fallback : Double.parseDouble(value.strip());
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Returns a new, independent `Properties` on each call, so callers may change the result
     * freely before handing it to `write`.
     */
    private Properties read() {
        LOG.trace("> read()");
        final Properties properties = new Properties();
        // A missing file, or a path that is a directory, gives empty properties, so every load
        // method then uses its defaults.
        if (!Files.isRegularFile(file)) {
            LOG.trace("< read done");
            return properties;
        }
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (final IOException | IllegalArgumentException e) {
            // A corrupt settings file must not brick the app — fall back to defaults.
            LOG.warn("Cannot read settings {}: {} — using defaults", file, e.getMessage());
            LOG.trace("< read done");
            // A new empty object is returned rather than `properties`, because a failed load may
            // have filled in only some of the keys.
            return new Properties();
        }
        LOG.trace("< read done");
        return properties;
    }

    /**
     * Writes the complete property set passed in, not a delta, so callers must start from `read()`
     * to keep keys they do not manage.
     */
    private void write(final Properties properties) throws IOException {
        LOG.trace("> write(…)");
        // The parent directory is created first, because the temp file below is created inside it.
        Files.createDirectories(file.getParent());
        // Atomic replace: temp file next to the target, then one
        // move — a crash mid-write cannot leave a truncated settings file behind.
        final var temp = Files.createTempFile(file.getParent(), "settings", ".tmp");
        // The temp file lives in the same directory as the target, so the following move stays on
        // one file system and can be done as a single rename.
        try (OutputStream out = Files.newOutputStream(temp)) {
            properties.store(out, "Stemma settings");
        } catch (final IOException e) {
            // When writing the temp file fails, it is deleted and the original exception is
            // rethrown, so the target file stays as it was.
            Files.deleteIfExists(temp);
            throw e;
        }
        // `REPLACE_EXISTING` allows replacing an existing settings file, and `ATOMIC_MOVE` means
        // readers see either the old file or the complete new one.
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        LOG.trace("< write done");
    }
}
