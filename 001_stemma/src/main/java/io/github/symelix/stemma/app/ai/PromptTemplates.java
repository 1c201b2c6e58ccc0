package io.github.symelix.stemma.app.ai;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The prompts, as templates the user can edit. A template the user has saved as a file in
 * the template folder replaces the default text; reset deletes the user's version again.
 */
public final class PromptTemplates {

    private static final Logger LOG = LoggerFactory.getLogger(PromptTemplates.class);

    /** The default templates. */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();
    /** The titles of the templates, with their placeholders. */
    private static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        // The insertion order of DEFAULTS is the order names() returns.
        DEFAULTS.put("system", """
                You are an assistant inside a Git client. \
                Answer briefly and factually, in the language of the text you are given. \
                Use only the information in the request; if something is not in it, say so. \
                Never invent commit ids, file names, authors or dates.""");
        TITLES.put("system", "System prompt (sent with every request)");

        // The labels and TYPE words are fixed in English whatever {language} is, so the shape of
        // the answer does not depend on the language.
        DEFAULTS.put("commit-summary", """
                Describe the following change for a developer who reads the history. \
                Answer in exactly this shape, written in {language} \
                (the labels HEADLINE, TYPE, SUMMARY and FILES and the words for TYPE stay in English):

                HEADLINE: one line, at most 80 characters
                TYPE: one word from: feature, bugfix, hotfix, documentation, refactoring, test, chore
                SUMMARY: 2 to 5 sentences: what the change does and, as far as the messages or the code tell, why
                FILES: up to five important files, one per line (leave out if there is nothing to point at)

                Repository: {repo}
                Branch: {branch}

                {commits}

                Changes:
                {diff}
                """);
        TITLES.put("commit-summary", "Describe commits ({repo} {branch} {language} {commits} {diff})");

        DEFAULTS.put("commit-message", """
                Suggest a concise Git commit message for the changes below. \
                Preserve the structure of the provided message template exactly when one is supplied. \
                Return only the message, with no explanation or Markdown fences. Write the message in {language}.

                Repository: {repo}
                Branch: {branch}
                Message template (may be empty):
                {template}

                Recent commit messages:
                {history}

                Staged changes:
                {diff}
                """);
        TITLES.put("commit-message",
                "Suggest commit message ({repo} {branch} {template} {language} {history} {diff})");

        DEFAULTS.put("merge-message", """
                Suggest a concise Git message for a {kind} of the branch "{source}" into "{target}". \
                Return only the message: a short first line, and if useful a blank line and a few lines of detail. \
                Preserve the structure of the provided message template exactly when one is supplied. \
                No explanation, no Markdown fences. Write the message in {language}.

                Repository: {repo}
                Message template (may be empty):
                {template}

                Commits that are brought in (oldest first):
                {commits}
                """);
        TITLES.put("merge-message",
                "Suggest merge, squash and tag messages ({repo} {source} {target} {kind} {template} "
                + "{language} {commits})");

        // This template defines the answer shape: one "### CONFLICT n (level)" line per conflict,
        // followed by the resolved lines.
        DEFAULTS.put("merge-resolve", """
                Resolve the merge conflicts of the file {path}. \
                For every conflict below you get the lines before and after it, the BASE (common ancestor), \
                the OURS side ({ours}) and the THEIRS side ({theirs}). \
                Combine both changes where they do not exclude each other, keep the style of the file, \
                and invent nothing that is in none of the versions. \
                For each conflict answer with a line "### CONFLICT n (high)" \
                (use high, medium or low for how sure you are), then only the resolved lines, \
                with no conflict markers and no explanation. \
                If you cannot decide, answer with low.

                {conflicts}
                """);
        TITLES.put("merge-resolve", "Resolve merge conflicts ({path} {ours} {theirs} {conflicts})");

        DEFAULTS.put("changelog-entry", """
                Write changelog entries in the Keep a Changelog style for the changes below. \
                Group them under these headings, using only the ones that apply: {sections}. \
                Use the heading form "### Added" and one bullet "- ..." per change, each a \
                short sentence a user of the software understands (not a commit subject copied). \
                Combine commits that belong together; leave out merges and purely internal chores. \
                Answer with the headings and bullets only, in the language of the commit messages.

                Repository: {repo}

                Commits (oldest first; labels in brackets):
                {commits}
                """);
        TITLES.put("changelog-entry", "Write changelog entries ({repo} {commits} {sections})");

        // Contains {skip} and the literal =UNCHANGED= (MessageTranslator.UNCHANGED), so
        // buildPrompt does not insert its skip instruction a second time. A changed marker here
        // would no longer match that constant.
        DEFAULTS.put("translate-message", """
                Translate the Git commit messages below into {language}. Keep the meaning, the \
                structure (first line, blank line, details), ticket numbers, code, file names and \
                identifiers unchanged. Each message starts with a line "### n"; start each \
                translation with the same line, and answer with the translations only, no \
                comments. Do not translate a message that is already written in one of these \
                languages: {skip}. For such a message write only the line "### n" followed by the \
                single line =UNCHANGED=.

                {messages}
                """);
        TITLES.put("translate-message", "Translate commit messages ({language} {skip} {messages})");

        DEFAULTS.put("label-suggestion", """
                Choose the labels that fit the change that is about to be committed. \
                Choose only from this list:
                {labels}

                Answer with the label names only, separated by commas, at most three. \
                If none fits, answer NONE.

                Repository: {repo}
                Branch: {branch}
                Hints found without AI: {hint}

                Changed files (status, path, lines added and removed):
                {files}
                """);
        TITLES.put("label-suggestion",
                "Suggest labels for a commit that is made ({labels} {repo} {branch} {files} {hint})");

        DEFAULTS.put("label-estimate", """
                Choose the labels that fit the commit below. \
                Choose only from this list:
                {labels}

                Answer with the names of the fitting labels, separated by commas, and nothing \
                else. Usually one label fits; name two or three only if the commit clearly is \
                more than one kind of change. If none of them fits, answer NONE.

                Repository: {repo}
                Branch: {branch}

                {commits}

                Changes:
                {diff}
                """);
        TITLES.put("label-estimate", "Estimate labels ({labels} {repo} {branch} {commits} {diff})");
    }

    private final Path dir;

    /**
     * @param dir Where the templates are saved
     */
    public PromptTemplates(final Path dir) {
        this.dir = dir;
    }

    /**
     * @return All template names
     */
    public List<String> names() {
        // An unmodifiable copy in definition order. Callers cannot change the set of templates.
        return List.copyOf(DEFAULTS.keySet());
    }

    /**
     * @return The title of a template, or its name if it has none
     */
    public String title(final String name) {
        // A name without a title, including an unknown name, is shown as itself.
        return TITLES.getOrDefault(name, name);
    }

    /**
     * @return the default text of a template
     */
    public String defaultText(final String name) {
        // An unknown name gives an empty template rather than null.
        return DEFAULTS.getOrDefault(name, "");
    }

    /**
     * The current text: the user's version if one is saved and readable, otherwise
     * the default text.
     */
    public String get(final String name) {
        // Each template is stored as "<name>.txt" in the template folder.
        final Path file = dir.resolve(name + ".txt");
        if (Files.isRegularFile(file)) {
            try {
                // A file that exists but cannot be read falls through to the default text below.
                return Files.readString(file, StandardCharsets.UTF_8);
            } catch (final IOException e) {
                // Falls back on the default.
            }
        }
        return defaultText(name);
    }

    /**
     * @return 'true' if the user has saved his own version of the template
     */
    public boolean customised(final String name) {
        // Only checks that the file exists. An unreadable file still counts as customised, even
        // though get returns the default.
        return Files.isRegularFile(dir.resolve(name + ".txt"));
    }

    /**
     * Saves the user's version of a template.
     *
     * @param name template name
     * @param text New text
     * @throws IOException if the template is unknown or the file could not be written
     */
    public void save(final String name, final String text) throws IOException {
        LOG.trace("> save(name={})", name);
        // Only known names are written, so the folder holds no templates that names() does not
        // list.
        if (!DEFAULTS.containsKey(name)) {
            throw new IOException("Unknown template " + name);
        }
        // The folder may not exist before the first save.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(name + ".txt"), text, StandardCharsets.UTF_8);
        LOG.trace("< save done");
    }

    /**
     * Deletes the user's version of a template, so that the default text applies again.
     *
     * @param name template name
     * @throws IOException if the file could not be deleted
     */
    public void reset(final String name) throws IOException {
        LOG.trace("> reset(name={})", name);
        // Resetting a template that was never saved is not an error.
        Files.deleteIfExists(dir.resolve(name + ".txt"));
        LOG.trace("< reset done");
    }

    /**
     * Fills in the placeholder {@code {language}}. With a chosen language, a template without
     * the placeholder gets an instruction to write in that language appended; without one,
     * the placeholder becomes the language of the recent commit messages.
     *
     * @param template Template with or without the placeholder {@code {language}}
     * @param language chosen target language, or {@code null}/blank
     * @return The template with the language filled in
     */
    public static String withLanguage(final String template, final String language) {
        // Null and blank both mean no language was chosen.
        final boolean chosen = language != null && !language.isBlank();
        final String lang = chosen
                ? language.strip()
                : "the language of the recent commit messages";
        String result = template;
        // The instruction is appended only for a chosen language. Without a choice and without the
        // placeholder, the template stays as it is.
        if (chosen && !result.contains("{language}")) {
            result = result + "\n\nWrite the message in " + lang + ".";
        }
        // For example, "Write in {language}." with "  French " gives "Write in French.". With null
        // it gives "Write in the language of the recent commit messages.".
        return result.replace("{language}", lang);
    }
}
