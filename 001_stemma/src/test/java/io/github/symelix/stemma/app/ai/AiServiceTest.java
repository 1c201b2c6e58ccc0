/*
 * Runs AiService as the app wires it against a local AiStandIn server, started once for the whole
 * class and closed after it. settings() builds enabled settings for one provider with retries off,
 * and service() adds a key lookup that returns a key for every account and prompt templates in
 * each test's temporary folder. answer() waits for a call and rethrows its cause, so tests can
 * assert on AiException directly. The assertions expect AiStandIn to answer with the prompt it
 * received, so the reply text shows what was sent.
 */
package io.github.symelix.stemma.app.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import io.github.symelix.stemma.app.config.AppSettings;
import io.github.symelix.stemma.stubs.AiStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The AI jobs through AiService as the app builds it, against the stand-in service. */
class AiServiceTest {

    static AiStandIn standIn;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        standIn = AiStandIn.start(0);
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    static AppSettings settings(AiProviderKind kind, String endpoint) {
        AppSettings s = new AppSettings();
        s.aiEnabled = true;
        s.aiProvider = kind;
        s.aiEndpoint = endpoint;
        s.aiModel = "stand-in-model";
        s.aiAccountId = "acc";
        // No retries, so a failure shows after one request; tests that check retrying raise this.
        s.aiRetries = 0;
        s.aiTimeoutSeconds = 20;
        return s;
    }

    AiService service(AppSettings s) {
        // Every account gets a key, so no test fails for lack of one.
        AiService.ApiKeys keys = (account, endpoint) -> Optional.of("key-of-" + account);
        return new AiService(s::toAiConfig, keys, new PromptTemplates(dir.resolve("prompts")));
    }

    static AiResult answer(AiCall call) throws Exception {
        try {
            return call.result().get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cast assumes the call fails with an Exception, not an Error.
            throw (Exception) e.getCause();
        }
    }

    @Test
    void connectionTestGetsAnAnswer() throws Exception {
        // The connection test sends a fixed prompt; the echoed text equals it, and one try means
        // no retry took place.
        AiResult r = answer(service(settings(AiProviderKind.OPENAI, standIn.url())).test());
        assertEquals("Reply with the single word OK.", r.text());
        assertEquals(1, r.tries());
    }

    @ParameterizedTest
    @CsvSource({"OPENAI, /v1", "ANTHROPIC, ''", "GITHUB_MODELS, /inference", "CUSTOM, /v1/chat/completions"})
    void everyWebProviderAsksTheService(AiProviderKind kind, String path) throws Exception {
        // Each provider gets the path it is expected to call on the same server; ANTHROPIC gets
        // none.
        AppSettings s = settings(kind, standIn.url() + path);
        // Local only is on, yet the request is expected to go through, because the endpoint is on
        // this machine.
        s.aiLocalOnly = true;
        // The newline and quotes are expected to survive the request body and reply unchanged.
        assertEquals("Which branch?\nmain \"quoted\"", answer(service(s).ask("Which branch?\nmain \"quoted\"")).text());
    }

    @ParameterizedTest
    @CsvSource({"LOCAL_TOOL, cat", "COPILOT_CLI, echo $PROMPT"})
    void toolProvidersRunTheLocalCommand(AiProviderKind kind, String command) throws Exception {
        // No endpoint, since tools run a command; both command fields are set, so whichever one
        // the provider reads holds the command.
        AppSettings s = settings(kind, "");
        s.aiToolCommand = command;
        s.aiCopilotCommand = command;
        AiService ai = service(s);
        String text = answer(ai.ask("say it", dir)).text();
        // The expected output is the stripped system template, a blank line, then the question, so
        // both commands must receive that whole prompt.
        assertEquals(ai.templates().get("system").strip() + "\n\nsay it", text);
    }

    @ParameterizedTest
    @CsvSource({"OPENAI, https://api.example.com/v1", "ANTHROPIC, ''", "GITHUB_MODELS, ''", "COPILOT_CLI, ''"})
    void localOnlyRefusesWhatLeavesTheComputer(AiProviderKind kind, String endpoint) {
        AppSettings s = settings(kind, endpoint);
        s.aiLocalOnly = true;
        Exception e = assertThrows(AiException.class, () -> answer(service(s).ask("x")));
        assertTrue(e.getMessage().startsWith("\"Local only\" is on"), e.getMessage());
    }

    @Test
    void secretsAreMaskedAndLongPromptsCutBeforeSending() throws Exception {
        AppSettings s = settings(AiProviderKind.ANTHROPIC, standIn.url());
        // Caps what is sent at 500 characters.
        s.aiMaxPromptChars = 500;
        // Two secrets, a password value and a bearer token, followed by 100 diff lines of 13
        // characters each, well over the 500 cap.
        String prompt = "config:\npassword=hunter2hunter2\nAuthorization: Bearer abcdefgh12345678\n"
                + "line of diff\n".repeat(100);
        AiResult r = answer(service(s).ask(prompt));
        // One redaction per secret.
        assertEquals(2, r.redactions());
        assertTrue(r.truncated());
        assertFalse(r.text().contains("hunter2") || r.text().contains("abcdefgh"), r.text());
        // Because the reply echoes the prompt, this shows the masked and cut prompt is what
        // reached the server.
        assertTrue(r.text().startsWith("config:\npassword=***\nAuthorization: Bearer ***\nline of diff"), r.text());
        assertTrue(r.text().length() <= 500);
    }

    @Test
    void serviceErrorsAreShownWithTheirMessage() {
        AppSettings s = settings(AiProviderKind.CUSTOM, standIn.url() + "/v1/chat/completions");
        // The custom body has no model field, and the test expects the server's HTTP 400 message
        // to be passed through word for word.
        s.aiCustomBody = "{\"messages\": [{\"role\": \"user\", \"content\": $PROMPT}]}";
        // Retries are allowed, but a 400 is expected to be reported as not retryable.
        s.aiRetries = 2;
        AiException e = assertThrows(AiException.class, () -> answer(service(s).ask("x")));
        assertEquals("The service rejected the request (HTTP 400): model: a model name is required", e.getMessage());
        assertFalse(e.retryable());
    }

    @Test
    void retryableErrorsAreTriedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Bound to the loopback address on a free port; a backlog of 0 takes the system default.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            // The first request gets a 503 with an error body, every later one a 200 with a reply
            // in the chat-completions shape.
            boolean first = requests.incrementAndGet() == 1;
            byte[] body = (first ? "{\"error\": {\"message\": \"overloaded\"}}"
                    : "{\"choices\": [{\"message\": {\"content\": \"fine\"}}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(first ? 503 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        busy.start();
        try {
            AppSettings s = settings(AiProviderKind.OPENAI, "http://127.0.0.1:" + busy.getAddress().getPort());
            // One retry allows exactly a second request; two tries and two requests show no extra
            // call was made.
            s.aiRetries = 1;
            AiResult r = answer(service(s).ask("x"));
            assertEquals("fine", r.text());
            assertEquals(2, r.tries());
            assertEquals(2, requests.get());
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            busy.stop(0);
        }
    }
}
