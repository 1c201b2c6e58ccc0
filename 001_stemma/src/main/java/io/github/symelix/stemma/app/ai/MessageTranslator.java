package io.github.symelix.stemma.app.ai;

import io.github.symelix.stemma.app.i18n.I18n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates commit messages with one AI request.
 *
 * <p>The messages are sent under numbered marks ("### n"), and the answer is split again
 * at the same marks.</p>
 */
public final class MessageTranslator {

    /** The name of the prompt template used for translations. */
    public static final String TEMPLATE_NAME = "translate-message";

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private MessageTranslator() {
    }

    /** The target languages offered, keyed by their lower-case English name. */
    public static final Map<String, String> LANGUAGES = new LinkedHashMap<>();
    /**
     * What the answer holds for a message that is already in one of the skipped languages
     * and so stays as it is.
     */
    public static final String UNCHANGED = "=UNCHANGED=";

    static {
        // Keys are lower case so that a setting can be matched without regard to case. The
        // insertion order is the order offered.
        for (final String l : new String[] { "English", "French", "German", "Luxembourgish",
                "Polish", "Portuguese", "Spanish", "Dutch", "Danish", "Swedish", "Swiss German",
                "Hindi", "Simplified Chinese", "Cantonese", "Norwegian", "Thai", "Italian" }) {
            LANGUAGES.put(l.toLowerCase(Locale.ROOT), l);
        }
    }

    /** A message with its short id and its full text. */
    public record Message(String shortId, String text) {
    }

    /**
     * The mark "### n" on a line of its own that starts each message; it separates the
     * translations, which may contain line breaks.
     */
    private static final Pattern MARK = Pattern.compile("(?m)^\\s*#{3}\\s*(\\d+)\\s*$");

    /** The messages under 1-based marks. */
    public static String numbered(final List<Message> messages) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            // Two messages "a" and "b" give "### 1\na\n\n### 2\nb". The final strip removes the
            // trailing blank line.
            sb.append("### ").append(i + 1).append('\n')
                    .append(messages.get(i).text().strip()).append("\n\n");
        }
        return sb.toString().strip();
    }

    /**
     * The English name of a UI language code. 'fr' becomes 'French'; anything unknown
     * becomes 'English'.
     */
    public static String englishName(final String code) {
        // Codes must match exactly. "fr-FR" and null both become English.
        return switch (code == null ? "" : code) {
            case "fr" -> "French";
            case "de" -> "German";
            case "lb" -> "Luxembourgish";
            case "pl" -> "Polish";
            case "pt-PT" -> "Portuguese";
            case "es" -> "Spanish";
            case "nl" -> "Dutch";
            case "da" -> "Danish";
            case "sv" -> "Swedish";
            case "gsw-CH" -> "Swiss German";
            case "hi" -> "Hindi";
            case "zh-Hans" -> "Simplified Chinese";
            case "yue-Hant-HK" -> "Cantonese";
            case "nb" -> "Norwegian";
            case "th" -> "Thai";
            case "it" -> "Italian";
            default -> "English";
        };
    }

    /**
     * The languages not translated by default: English and the UI language of the given
     * setting, if that is not English.
     */
    public static String defaultSkipLanguages(final String languageSetting) {
        final String own = englishName(I18n.resolve(languageSetting, Locale.getDefault()));
        // English is always skipped. The UI language is added only when it differs.
        return own.equals("English") ? "English" : "English, " + own;
    }

    /**
     * The language list of the settings, separated by commas, semicolons or line breaks,
     * without blanks and duplicates.
     */
    public static List<String> skipLanguages(final String setting) {
        final List<String> out = new ArrayList<>();
        if (setting == null) {
            return out;
        }
        // Runs of separators count as one. "German;;french,German" gives [German, french], and the
        // first spelling of a duplicate is kept.
        for (final String s : setting.split("[,;\\n\\r]+")) {
            final String t = s.strip();
            if (!t.isEmpty() && out.stream().noneMatch(x -> x.equalsIgnoreCase(t))) {
                out.add(t);
            }
        }
        return out;
    }

    /** The prompt for the given template, target language and messages, with no language skipped. */
    public static String buildPrompt(final String template, final String language,
            final List<Message> messages) {
        return buildPrompt(template, language, List.of(), messages);
    }

    /**
     * The prompt as {@link #buildPrompt(String, String, List)}, but with a list of languages
     * whose messages stay untranslated. A template without the placeholder '{skip}' gets
     * the instruction inserted before the messages, so that the list is not lost.
     */
    public static String buildPrompt(final String template, final String language,
            final List<String> skip, final List<Message> messages) {
        final String list = skip.isEmpty() ? "(none)" : String.join(", ", skip);
        String t = template;
        // The instruction is only added with a non-empty list. It also needs {messages} in the
        // template as an anchor, or nothing is added.
        if (!skip.isEmpty() && !t.contains("{skip}")) {
            t = t.replace("{messages}",
                    "Do not translate a message that is already written in one of these"
                    + " languages: {skip}. For such a message write only the line \"### n\""
                    + " followed by the single line " + UNCHANGED + ".\n\n{messages}");
        }
        // {messages} is filled last. Braces like "{language}" inside the commit texts therefore
        // stay literal.
        return t.replace("{language}", language.strip())
                .replace("{skip}", list)
                .replace("{messages}", numbered(messages));
    }

    /**
     * Splits the answer at the marks 1..count. Returns an empty list as soon as one of the
     * translations is missing or empty, so that no half-parsed translation is applied.
     */
    public static List<String> parse(final String answer, final int count) {
        // A surrounding Markdown code fence such as ```text ... ``` is removed before the marks
        // are searched.
        final String a = answer == null ? ""
                : answer.strip().replaceAll("(?s)^```[a-z]*\\s*|\\s*```$", "").strip();
        final Matcher m = MARK.matcher(a);
        final List<int[]> marks = new ArrayList<>();
        while (m.find()) {
            marks.add(new int[] { Integer.parseInt(m.group(1)),
                    m.start(), m.end() });
        }
        if (marks.isEmpty()) {
            // Only a single message may come without a mark: the whole answer is its translation
            return count == 1 && !a.isEmpty() ? List.of(a) : List.of();
        }
        final String[] out = new String[count];
        for (int i = 0; i < marks.size(); i++) {
            final int n = marks.get(i)[0];
            // Each translation runs from the end of its mark line to the start of the next mark,
            // or to the end of the answer.
            final int end = i + 1 < marks.size() ? marks.get(i + 1)[1] : a.length();
            // Numbers outside 1..count are ignored. A repeated number keeps the later text.
            if (n >= 1 && n <= count) {
                out[n - 1] = a.substring(marks.get(i)[2], end).strip();
            }
        }
        final List<String> result = new ArrayList<>();
        for (final String s : out) {
            // A count of 0 with marks present yields an empty list, as does any gap.
            if (s == null || s.isEmpty()) {
                return List.of();
            }
            result.add(s);
        }
        return result;
    }
}
