package io.github.symelix.stemma.app.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class PromptGuardTest {

    @ParameterizedTest
    @CsvSource({
        "*.pem,         certs/server.pem,      true",
        "*.pem,         server.pem.txt,        false",
        ".env*,         app/.env.production,   true",
        "id_rsa*,       home/id_rsa.pub,       true",
        "secrets/**,    secrets/a/b/c.txt,     true",
        "secrets/**,    app/secrets/c.txt,     false",
        "secrets/*,     secrets/a/c.txt,       false",
        "**/secrets/*,  secrets/c.txt,         true",
        "**/secrets/*,  x/y/secrets/c.txt,     true",
        "/build/,       build/out/a.class,     true",
        "docs/?.md,     docs/ab.md,            false",
        "*.KEY,         deploy.key,            true"})
    void patterns(String pattern, String path, boolean excluded) {
        assertEquals(excluded, PromptGuard.excluded(path, List.of("*.kdbx", pattern)));
    }

    @Test
    void secretsAreMaskedAndCounted() {
        String text = """
                -----BEGIN OPENSSH PRIVATE KEY-----
                b3BlbnNzaC1rZXktdjEAAAAA
                -----END OPENSSH PRIVATE KEY-----
                OPENAI_API_KEY=sk-proj1234567890abcdefghij
                "db_password": "correct horse"
                gh = ghp_abcdefghijklmnopqrstuvwxyz0123
                curl -H 'Authorization: Bearer eyJhbGciOi.J9xyz'
                String token = readToken(); int max_tokens = 1024; if (token==null)""";
        PromptGuard.Guarded g = PromptGuard.apply(text, true, 100_000);
        assertEquals("""
                ***
                OPENAI_API_KEY=***
                "db_password": ***
                gh = ***
                curl -H 'Authorization: Bearer ***'
                String token = readToken(); int max_tokens = 1024; if (token==null)""", g.text());
        assertEquals(5, g.redactions());
        assertFalse(g.truncated());
        assertEquals(text, PromptGuard.apply(text, false, 100_000).text());
    }

    @Test
    void longTextsAreCutAtALineBreak() {
        String text = "a".repeat(60) + "\n" + "b".repeat(30) + "\n" + "c".repeat(30);
        PromptGuard.Guarded g = PromptGuard.apply(text, true, 100);
        assertEquals("a".repeat(60) + "\n" + "b".repeat(30), g.text());
        assertTrue(g.truncated());
        // Without a line break in the second half the cut is made at the limit.
        assertEquals(100, PromptGuard.apply("x\n" + "y".repeat(200), true, 100).text().length());
        assertFalse(PromptGuard.apply(text, true, text.length()).truncated());
    }
}
