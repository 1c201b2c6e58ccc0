package io.github.symelix.stemma.app.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class I18nTest {

    @Test
    void placeholders() {
        assertEquals("Popped stash@{2}", I18n.t("Popped stash@{{0}}", 2));
        assertEquals("Made the branch {1} from stash@{0}",
                I18n.t("Made the branch {0} from stash@{{1}}", "{1}", 0));
        assertEquals("Don't touch {repo} or {3}", I18n.t("Don't touch {repo} or {3}", "x"));
        assertEquals("1 file in null", I18n.n(1, "{0} file in {1}", "{0} files in {1}", 1, null));
        assertEquals("0 files", I18n.n(0, "{0} file", "{0} files", 0));
    }

    @Test
    void resolve() {
        assertEquals("de", I18n.resolve("system", Locale.GERMANY));
        assertEquals("pt-PT", I18n.resolve("", Locale.of("pt", "BR")));
        assertEquals("en", I18n.resolve("system", Locale.JAPAN));
        assertEquals("fr", I18n.resolve("fr", Locale.GERMANY));
        assertEquals("en", I18n.resolve("xx", Locale.GERMANY));
    }

    @Test
    void translationFile() {
        try {
            I18n.use("de");
            assertEquals("Über Stemma", I18n.t("About Stemma"));
            assertEquals("Settings saved", I18n.t("Settings saved"));
        } finally {
            I18n.use("en");
        }
    }
}
