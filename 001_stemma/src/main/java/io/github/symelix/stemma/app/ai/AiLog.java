package io.github.symelix.stemma.app.ai;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The opt-in AI log. Unlike other log output, this one includes prompts, answers and command lines.
 * It is switched on or off with {@link #setEnabled(boolean)}.
 *
 * <p>Every exchange with an AI service gets its own numeric ID for the current thread; entries written
 * during the exchange carry that ID.
 *
 * <p>Header values whose names point to secrets are masked, and secrets can be cut out of logged text.
 */
public final class AiLog {

    /** Name of the logger. */
    public static final String LOGGER_NAME = "stemma.ai";

    /**
     * This is shared across threads, so IDs are unique for the process and start at 1.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * A begin() without end() leaves its ID on later entries of the same thread.
     */
    private static final ThreadLocal<Long> CURRENT = new ThreadLocal<>();

    private AiLog() {}

    /**
     * Switches the AI log on or off by changing the level of its logger; a no-op
     * when logback is not the SLF4J implementation.
     */
    public static void setEnabled(boolean on) {
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        if (factory instanceof LoggerContext context) {
            // OFF silences warn() as well as info(); INFO enables both.
            context.getLogger(LOGGER_NAME).setLevel(on ? Level.INFO : Level.OFF);
        }
    }

    /** Whether the AI log currently takes output. */
    public static boolean enabled() {
        return logger().isInfoEnabled();
    }

    private static Logger logger() {
        return LoggerFactory.getLogger(LOGGER_NAME);
    }

    /**
     * Opens an exchange with a fresh ID for the current thread and makes it current;
     * entries written for it carry this ID. {@link #end()} closes it.
     */
    static long begin() {
        long id = IDS.incrementAndGet();
        CURRENT.set(id);
        return id;
    }

    /** Closes the current exchange; entries without an open exchange carry a placeholder ID. */
    static void end() {
        CURRENT.remove();
    }

    /** One entry at level INFO, framed with the current exchange ID. */
    static void info(String tag, String text) {
        if (enabled()) {
            logger().info(format(tag, text));
        }
    }

    /** Like {@link #info}, but at level WARN. */
    static void warn(String tag, String text) {
        if (logger().isWarnEnabled()) {
            logger().warn(format(tag, text));
        }
    }

    /**
     * Frames an entry: {@code [#<id>] <tag>} followed by the text on the same line, or, for
     * multi-line text, each line indented on its own line.
     */
    static String format(String tag, String text) {
        Long id = CURRENT.get();
        // For example, ID 7 and tag "answer" give "[#7] answer". Without an open exchange the head
        // is "[#-] answer".
        String head = (id == null ? "[#-]" : "[#" + id + "]") + " " + tag;
        String t = text == null ? "" : text.stripTrailing();
        if (t.indexOf('\n') < 0 && t.indexOf('\r') < 0) {
            // For example, text "ok" gives "[#7] answer ok". Empty or null text gives just the
            // head.
            return t.isEmpty() ? head : head + " " + t;
        }
        StringBuilder sb = new StringBuilder(head);
        // A limit of -1 keeps empty lines in the middle. For example, "a\n\nb" gives three
        // indented lines, the middle one empty.
        for (String line : t.split("\\R", -1)) {
            sb.append("\n    ").append(line);
        }
        return sb.toString();
    }

    /** Masks header values whose names are characteristic of secrets. */
    static Map<String, String> maskHeaders(Map<String, String> headers) {
        Map<String, String> masked = new LinkedHashMap<>();
        // LinkedHashMap keeps the header order. Names match by substring, so "Authorization" and
        // "x-api-key" are masked.
        headers.forEach((name, value) -> masked.put(name, secretName(name) ? "***" : value));
        return masked;
    }

    /** Whether the name points to a secret. */
    static boolean secretName(String name) {
        // Locale.ROOT keeps lowercasing independent of the user's locale.
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("key") || n.contains("token") || n.contains("secret") || n.contains("auth")
                || n.contains("password") || n.contains("cookie");
    }

    /** Cuts a secret out of a string that is logged literally. */
    static String hide(String text, String secret) {
        // A blank secret is skipped, since replacing it would mask unrelated text.
        if (secret == null || secret.isBlank() || text == null) {
            return text;
        }
        return text.replace(secret, "***");
    }
}
