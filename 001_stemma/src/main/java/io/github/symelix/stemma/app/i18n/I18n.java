package io.github.symelix.stemma.app.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.Image;

/**
 * The texts of the interface. The English text is the key; a translation file
 * {@code <code>.properties} beside this class maps it to the text of that language. A text without
 * a translation stays English.
 */
public final class I18n {

    /** A language the interface can be shown in. */
    public record Language(String code, String name) {
    }

    /** English first, then the languages that have a translation file (all named in {@code MessageTranslator}). */
    private static final List<Language> LANGUAGES = List.of(
            new Language("en", "English"),
            new Language("fr", "Français"),
            new Language("de", "Deutsch"),
            new Language("pl", "Polski"),
            new Language("pt-PT", "Português"),
            new Language("es", "Español"),
            new Language("nl", "Nederlands"),
            new Language("da", "Dansk"),
            new Language("sv", "Svenska"),
            new Language("hi", "हिन्दी"),
            new Language("zh-Hans", "简体中文"),
            new Language("nb", "Norsk bokmål"),
            new Language("th", "ไทย"),
            new Language("it", "Italiano"));

    /** A placeholder {@code {0}}, {@code {1}} … */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,4})\\}");

    /** The translations in effect, empty for English. */
    private static volatile Map<Object, Object> texts = Map.of();

    private I18n() {
    }

    /** The languages offered, English first. */
    public static List<Language> languages() {
        return LANGUAGES;
    }

    /**
     * The language code a setting stands for: "system" or blank follows {@code fallback}, a known code
     * stays, anything else is English.
     */
    public static String resolve(String setting, Locale fallback) {
        String s = setting == null ? "" : setting.strip();
        if (!s.isEmpty() && !s.equals("system")) {
            return known(s) ? s : "en";
        }
        if (fallback == null) {
            return "en";
        }
        String lang = fallback.getLanguage();
        for (String tag : new String[] {fallback.toLanguageTag(), lang + "-" + fallback.getScript(),
                lang + "-" + fallback.getCountry(), lang}) {
            if (known(tag)) {
                return tag;
            }
        }
        // A language known only with a region or script, e.g. "pt" for "pt-PT".
        return LANGUAGES.stream().map(Language::code).filter(c -> c.startsWith(lang + "-"))
                .findFirst().orElse("en");
    }

    private static boolean known(String code) {
        return LANGUAGES.stream().anyMatch(l -> l.code().equals(code));
    }

    /** Shows the interface in the language of {@code setting} from now on (see {@link #resolve}). */
    public static void use(String setting) {
        String code = resolve(setting, Locale.getDefault());
        Properties p = new Properties();
        try (InputStream in = I18n.class.getResourceAsStream(code + ".properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // an unreadable translation leaves the texts in English
        }
        texts = Map.copyOf(p);
    }

    /** The flag shown beside a language; none is drawn, so the list shows the names alone. */
    public static Image flag(String code) {
        return null;
    }

    /** The text in the current language, with {@code {0}}, {@code {1}} … replaced by the arguments. */
    public static String t(String text, Object... args) {
        Object translated = texts.get(text);
        String s = translated instanceof String tr ? tr : text;
        // Only the literal placeholders are replaced, in one pass: braces and apostrophes elsewhere,
        // and placeholders inside the arguments themselves, pass through.
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        return m.appendTail(out).toString();
    }

    /** The singular or the plural text by {@code count}, then formatted as {@link #t}. */
    public static String n(long count, String singular, String plural, Object... args) {
        return t(count == 1 ? singular : plural, args);
    }
}
