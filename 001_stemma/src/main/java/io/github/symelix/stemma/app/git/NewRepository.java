package io.github.symelix.stemma.app.git;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Pure validation and path logic of <em>New Repository</em>, without a JavaFX dependency — testable on its own.
 */
public final class NewRepository {

    /**
     * The default branch for new repositories.
     */
    public static final String DEFAULT_BRANCH = "main";

    /**
     * The branch Git Flow treats as production by default.
     */
    static final String GIT_FLOW_BRANCH = "master";

    /**
     * The Git Flow development branch.
     */
    public static final String DEVELOPMENT_BRANCH = "develop";

    /**
     * At least what makes sense as a new branch name: ASCII letters, digits and {@code . _ / -}, not starting with
     * {@code .}, {@code /} or {@code -}.
     */
    private static final Pattern BRANCH = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._/-]*");

    private NewRepository() {
    }

    /**
     * Expands a leading {@code ~} to the home directory; an empty text means the home directory itself.
     */
    public static Path expandHome(String text, Path home) {
        String t = text == null || text.isBlank() ? "~" : text.strip();
        if (t.equals("~")) {
            return home;
        }
        // Both separators are accepted after "~". A form like "~user" is not expanded and is
        // passed to Path.of as written.
        if (t.startsWith("~/") || t.startsWith("~\\")) {
            return home.resolve(t.substring(2));
        }
        return Path.of(t);
    }

    /**
     * The full path the repository would get, or {@code null} if the name or the location is not usable.
     */
    public static Path fullPath(String location, String name, Path home) {
        String n = name == null ? "" : name.strip();
        if (nameProblem(n) != null) {
            return null;
        }
        try {
            // Characters the file system does not allow make Path.of or resolve throw, and the
            // result is then null instead of an exception.
            return expandHome(location, home).resolve(n);
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * The repository name is a single name, not a path — {@code a/b} or {@code ..} would place the repository
     * somewhere else.
     */
    private static String nameProblem(String name) {
        if (name.isEmpty()) {
            return "Enter a name for the repository.";
        }
        // A NUL character is rejected as well, since no file system accepts it in a name.
        if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..") || name.indexOf(0) >= 0) {
            return "The name must be a single folder name, without / or \\.";
        }
        return null;
    }

    /**
     * Toggling Git Flow swaps an empty or default initial branch between {@code main} and {@code master}; any other
     * branch name stays.
     */
    public static String branchAfterToggle(boolean gitFlow, String current) {
        String c = current == null ? "" : current.strip();
        // Only the two defaults, or an empty field, are swapped. A branch the user typed in stays
        // as it is.
        if (gitFlow && (c.isEmpty() || c.equals(DEFAULT_BRANCH))) {
            return GIT_FLOW_BRANCH;
        }
        if (!gitFlow && (c.isEmpty() || c.equals(GIT_FLOW_BRANCH))) {
            return DEFAULT_BRANCH;
        }
        return c;
    }

    /**
     * Whether the string is a usable branch name — ASCII, no {@code ..} or {@code //}, no trailing slash, dot or
     * {@code .lock}.
     */
    static boolean validBranch(String branch) {
        // The regex fixes the character set and the first character; the rest excludes "..", "//"
        // and trailing '/', '.' or ".lock".
        return branch != null && BRANCH.matcher(branch).matches()
                && !branch.contains("..") && !branch.contains("//") && !branch.endsWith("/")
                && !branch.endsWith(".") && !branch.endsWith(".lock");
    }

    /**
     * Why a repository with this name, in this location and with this branch cannot be created — or {@code ""} if it
     * can.
     */
    public static String problem(String location, String name, String branch, boolean gitFlow, Path home) {
        String n = name == null ? "" : name.strip();
        String nameProblem = nameProblem(n);
        if (nameProblem != null) {
            return nameProblem;
        }
        Path target = fullPath(location, n, home);
        if (target == null) {
            return "This is not a usable location.";
        }
        Path parent = target.getParent();
        // Checks run in order: name, location, file-system state, then branch. The first problem
        // found is the one shown.
        if (parent != null && Files.exists(parent) && !Files.isDirectory(parent)) {
            return parent + " is a file, not a folder.";
        }
        if (Files.isRegularFile(target)) {
            return target + " is a file, not a folder.";
        }
        if (Files.exists(target.resolve(".git"))) {
            return "There already is a git repository in " + target + ".";
        }
        String b = branch == null ? "" : branch.strip();
        if (!validBranch(b)) {
            return "‘" + b + "’ is not a usable branch name.";
        }
        // In Git Flow the production and development branches are both created, so they cannot
        // share a name.
        if (gitFlow && b.equals(DEVELOPMENT_BRANCH)) {
            return "With Git Flow the production branch must differ from " + DEVELOPMENT_BRANCH + ".";
        }
        return "";
    }

    /**
     * The explanatory sentence in the dialog, with the concretely chosen production branch.
     */
    public static String gitFlowSummary(String productionBranch) {
        String production = productionBranch == null || productionBranch.isBlank()
                ? GIT_FLOW_BRANCH : productionBranch.strip();
        return "Creates " + production + " and " + DEVELOPMENT_BRANCH + " (with an empty first commit on "
                + production + "), saves the Git Flow configuration (feature/, release/, hotfix/, support/, tag prefix v)"
                + " and checks out " + DEVELOPMENT_BRANCH + ".";
    }
}
