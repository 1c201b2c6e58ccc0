package io.github.symelix.stemma.app.config;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.Locale;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * The application's log threshold, applied at runtime to the logback root
 * logger.
 */
public enum LogLevel {

    /** Info and above. */
    INFO("Info"),

    /** Adds debug output. */
    DEBUG("Debug"),

    /** Adds trace output. */
    TRACE("Trace");

    private final String label;

    LogLevel(String label) {
        this.label = label;
    }

    /** The name shown in the settings dialog. */
    public String label() {
        return label;
    }

    /** The stable key: the lower-case constant name. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Resolves a stored key; anything unknown falls back to {@link #INFO}. */
    public static LogLevel of(String key) {
        if (key != null) {
            for (var level : values()) {
                // Matching ignores case and surrounding spaces, so " Debug " resolves to DEBUG.
                if (level.key().equalsIgnoreCase(key.strip())) return level;
            }
        }
        return INFO;
    }

    /** Applies this level to the running logging configuration. */
    public void apply() {
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        // This only has an effect when logback backs SLF4J; with any other factory it does
        // nothing.
        if (factory instanceof LoggerContext context) {
            // The constant names match logback's level names, which Level.valueOf expects.
            context.getLogger("ROOT").setLevel(Level.valueOf(name()));
        }
    }

    /** The level the root logger currently runs at. */
    public static LogLevel current() {
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        if (factory instanceof LoggerContext context) {
            var level = context.getLogger("ROOT").getLevel();
            if (level != null) {
                // Thresholds at or below TRACE map to TRACE, at or below DEBUG to DEBUG, and INFO,
                // WARN or ERROR all to INFO.
                return level.toInt() <= Level.TRACE_INT ? TRACE
                        : level.toInt() <= Level.DEBUG_INT ? DEBUG : INFO;
            }
        }
        return INFO;
    }

}
