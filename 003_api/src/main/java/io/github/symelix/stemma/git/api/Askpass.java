package io.github.symelix.stemma.git.api;

import java.util.Locale;

/**
 * A small prompt answerer for git's askpass hook. git (and ssh) run the script
 * with the prompt as its first argument and read the answer from its standard
 * output; the script takes the answers from the environment it is launched with.
 */
public final class Askpass {

    /** The script's file name for the current operating system. */
    public static String fileName() {
        // A missing os.name yields "", which selects the POSIX script. Any name containing "win",
        // in any case, selects the batch file.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "askpass.cmd" : "askpass.sh";
    }

    /** The script body matching {@link #fileName()}. */
    public static String script() {
        // Keyed off fileName(), so the body always matches the extension the file is written
        // under.
        return fileName().endsWith(".cmd") ? WINDOWS : POSIX;
    }

    /**
     * Prompts starting with "Username" or "username" get the username. Every other prompt,
     * including passphrase prompts, gets the password.
     */
    static final String POSIX = """
            #!/bin/sh
            # Written by Stemma. Answers the prompts of git and ssh from the environment of the git process.
            case "$1" in
              Username*|username*) printf '%s\\n' "$STEMMA_GIT_USERNAME" ;;
              *) printf '%s\\n' "$STEMMA_GIT_PASSWORD" ;;
            esac
            """;

    /**
     * Text blocks always use LF line endings, so the replace turns them into the CRLF endings of a
     * Windows batch file.
     */
    static final String WINDOWS = """
            @echo off
            rem Written by Stemma. Answers the prompts of git and ssh from the environment of the git process.
            set "PROMPT_TEXT=%~1"
            setlocal EnableDelayedExpansion
            if /I "%PROMPT_TEXT:~0,8%"=="Username" (set "ANSWER=!STEMMA_GIT_USERNAME!") else (set "ANSWER=!STEMMA_GIT_PASSWORD!")
            echo(!ANSWER!
            """.replace("\n", "\r\n");

    private Askpass() {
    }
}
