package io.github.symelix.stemma.app;

import io.github.symelix.stemma.app.config.AppDirs;
import io.github.symelix.stemma.app.io.LogCleanup;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Starts the JavaFX application if the JavaFX runtime is present. */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) {
        // The check runs before any JavaFX class is used, so a runtime without JavaFX gets this
        // message instead of a class loading error.
        if (!javaFxPresent()) {
            System.err.println("Stemma needs JavaFX, and this Java runtime does not have it.\n"
                    + "Use a runtime that includes JavaFX (for example Liberica or Zulu \"FX\" builds), or start with the JavaFX jars of your system:\n"
                    + "  java --module-path <folder with the JavaFX jars> --add-modules javafx.controls -jar stemma-<version>-universal.jar\n"
                    + "The distributions of each platform (zip) include JavaFX.");
            System.exit(1);
        }
        AppDirs.keepJavaFxCacheLocal();
        startLogging();
        Application.launch(StemmaApp.class, args);
    }

    /** Whether the JavaFX classes can be loaded in this runtime. */
    static boolean javaFxPresent() {
        try {
            // Passing false loads the class without running its static initializers. LinkageError
            // covers JavaFX jars that are present but cannot be linked.
            Class.forName("javafx.application.Application", false, Launcher.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Points logging at the log folder, removes old log files and installs the last-resort handler
     * for uncaught exceptions.
     */
    public static void startLogging() {
        // An explicit -Dstemma.log.dir is kept. Otherwise the default folder is filled in before
        // the first logger is obtained below.
        if (System.getProperty("stemma.log.dir") == null) {
            System.setProperty("stemma.log.dir", AppDirs.logDir().toString());
        }
        Logger log = LoggerFactory.getLogger(Launcher.class);
        // Log files older than 31 days are deleted on every start.
        List<String> removed = LogCleanup.deleteOlderThan(
                Path.of(System.getProperty("stemma.log.dir")), LogCleanup.KEEP_DAYS, LocalDate.now());
        if (!removed.isEmpty()) {
            log.info("Removed {} log file(s) older than {} days: {}", removed.size(), LogCleanup.KEEP_DAYS, removed);
        }
        // This covers every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, error) -> log.error("Uncaught exception in thread {}", thread.getName(), error));
    }
}
