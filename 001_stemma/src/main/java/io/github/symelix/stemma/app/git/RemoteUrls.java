package io.github.symelix.stemma.app.git;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Parses a git remote URL and builds web URLs for the hosting service it points
 * at. Understands the forms
 *
 * <pre>
 *     git@github.com:owner/repo.git        scp-like SSH
 *     ssh://git@github.com/owner/repo.git  SSH by full URL
 *     ssh+git://github.com/owner/repo      SSH by full URL, spelled out
 *     https://github.com/owner/repo.git    HTTP(S)
 * </pre>
 *
 * by splitting every URL into a {@link Site}: the repository's web base URL plus
 * the {@link Service} it belongs to. The service drives the path builders —
 * GitLab has its {@code /-/} segments, and Azure DevOps the {@code _git} shape
 * plus query-string links. "New pull request" answers with each service's own
 * creation page, or the repository's pull-request list
 * ({@link Site#newPullRequest}).
 *
 * <p>The service itself is read off the host: the well-known hosts are built
 * in, and anything else leaves a remote {@link Service#UNKNOWN}, whose links
 * all fall back to the repository root. Custom mappings of host names to a
 * service ({@link #customHosts}) let such links light up: lines of
 * {@code host=service}, with {@code #} comments.
 */
public final class RemoteUrls {

    public enum Service {
        GITHUB("GitHub"),
        GITLAB("GitLab"),
        BITBUCKET("Bitbucket"),
        AZURE("Azure DevOps"),
        GITEA("Gitea / Forgejo"),
        UNKNOWN("the remote");

        /** Display name. */
        public final String label;

        Service(String label) {
            this.label = label;
        }

        /** From a settings value such as {@code github}; {@code null} when unknown. */
        static Service of(String name) {
            // A null or blank name falls to the default and yields null, as does any unmapped
            // name.
            String n = name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
            return switch (n) {
                case "github" -> GITHUB;
                case "gitlab" -> GITLAB;
                case "bitbucket" -> BITBUCKET;
                case "azure", "azure devops", "azuredevops" -> AZURE;
                case "gitea", "forgejo", "codeberg" -> GITEA;
                default -> null;
            };
        }
    }

    /**
     * A remote split into the repository's web base URL and its service. For an
     * {@link Service#UNKNOWN} site every link is the repository root.
     */
    public record Site(Service service, String base) {

        /** The repository root. */
        public String repository() {
            return base;
        }

        /** The pull-request list. */
        String pullRequests() {
            return switch (service) {
                case GITHUB -> base + "/pulls";
                case GITLAB -> base + "/-/merge_requests";
                case BITBUCKET -> base + "/pull-requests/";
                case AZURE -> base + "/pullrequests";
                case GITEA -> base + "/pulls";
                case UNKNOWN -> base;
            };
        }

        /** A branch's tree. */
        public String branch(String branch) {
            return switch (service) {
                case GITHUB -> base + "/tree/" + path(branch);
                case GITLAB -> base + "/-/tree/" + path(branch);
                case BITBUCKET -> base + "/src/" + path(branch);
                // Azure takes the branch as a query value behind "GB", so the whole name is
                // encoded, slashes included.
                case AZURE -> base + "?version=GB" + enc(branch);
                case GITEA -> base + "/src/branch/" + path(branch);
                case UNKNOWN -> base;
            };
        }

        /** One commit. Commit SHAs are hex, so no encoding is needed. */
        public String commit(String sha) {
            return switch (service) {
                case GITHUB, AZURE, GITEA -> base + "/commit/" + sha;
                case GITLAB -> base + "/-/commit/" + sha;
                case BITBUCKET -> base + "/commits/" + sha;
                case UNKNOWN -> base;
            };
        }

        /** A repo-relative file at a ref (branch, tag or commit). */
        public String file(String ref, String filePath) {
            return switch (service) {
                case GITHUB -> base + "/blob/" + path(ref) + "/" + path(filePath);
                case GITLAB -> base + "/-/blob/" + path(ref) + "/" + path(filePath);
                case BITBUCKET -> base + "/src/" + path(ref) + "/" + path(filePath);
                // "src/A b.java" at "main" gives "?path=%2Fsrc%2FA%20b.java&version=GCmain".
                case AZURE -> base + "?path=" + enc("/" + filePath) + "&version=GC" + enc(ref);
                case GITEA -> base + "/src/commit/" + path(ref) + "/" + path(filePath);
                case UNKNOWN -> base;
            };
        }

        /** The page for opening a pull request that merges the given branch. */
        public String newPullRequest(String branch) {
            return switch (service) {
                // GitHub: select base and compare branch in a comparison view.
                case GITHUB -> base + "/compare/" + path(branch) + "?expand=1";
                // %5B and %5D are an encoded "[" and "]", so the parameter reads
                // merge_request[source_branch].
                case GITLAB -> base + "/-/merge_requests/new?merge_request%5Bsource_branch%5D=" + enc(branch);
                case BITBUCKET -> base + "/pull-requests/new?source=" + enc(branch);
                case AZURE -> base + "/pullrequestcreate?sourceRef=" + enc(branch);
                // Gitea gets no creation page here and falls back to the pull-request list.
                case GITEA -> base + "/pulls";
                case UNKNOWN -> base;
            };
        }

        /** Whether this site supports the detailed commit and file links. */
        public boolean detailed() {
            return service != Service.UNKNOWN;
        }
    }

    private RemoteUrls() {}

    /** Host of an scp-like (SSH) remote: [user@]host:path. */
    private static final Pattern SCP = Pattern.compile("^(?:[^@/\\s]+@)?([^:/\\s]+):(?!//)/?(.+?)(?:\\.git)?/?$");

    /** Host of a URL-style remote: scheme://[user@]host[:port]/path. */
    private static final Pattern URL = Pattern.compile("^(?:https?|ssh|git|git\\+ssh|ssh\\+git)://(?:[^@/]+@)?([^/:]+)(?::\\d+)?/(.+?)(?:\\.git)?/?$",
                               Pattern.CASE_INSENSITIVE);

    /**
     * The site a remote points at, or empty when its shape cannot be handled
     * (a local path, a file URL...).
     *
     * @param remoteUrl the remote's fetch URL
     * @param custom    user-declared host → service mappings (lowercase hosts)
     */
    public static Optional<Site> parse(String remoteUrl, Map<String, Service> custom) {
        if (remoteUrl == null || remoteUrl.isBlank()) {
            return Optional.empty();
        }
        String url = remoteUrl.strip();
        Matcher web = URL.matcher(url);
        Matcher scp = SCP.matcher(url);
        String host;
        String path;
        if (web.matches()) {
            host = web.group(1);
            path = web.group(2);
        } else if (!url.contains("://") && !url.startsWith("/") && !url.startsWith(".") && scp.matches()) {
            host = scp.group(1);
            path = scp.group(2);
            // For example "C:/work/repo" matches the scp shape with the one-letter host "C".
            if (host.length() == 1 || path.contains("\\")) {
                // A Windows path, not a host.
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
        host = host.toLowerCase(Locale.ROOT);
        path = path.replaceAll("^/+", "");
        if (path.isEmpty() || host.isEmpty()) {
            return Optional.empty();
        }

        // A custom mapping wins over the built-in guess. Its keys must be lowercase, since the
        // host was lowercased above.
        Service service = custom.getOrDefault(host, known(host));

        if (host.equals("ssh.dev.azure.com") || host.endsWith("vs-ssh.visualstudio.com")) {
            // Azure SSH paths read [v3/]{org}/{project}/{repo}; the web address
            // lives under dev.azure.com with a _git segment.
            String[] p = path.replaceFirst("^v3/", "").split("/");
            // Fewer than three segments cannot name org, project and repo.
            if (p.length < 3) {
                return Optional.empty();
            }
            return Optional.of(new Site(Service.AZURE, "https://dev.azure.com/" + p[0] + "/" + p[1] + "/_git/" + p[2]));
        }
        // An Azure remote may stop short of the _git segment
        // (https://dev.azure.com/org/project/repo).
        if (service == Service.AZURE && !path.contains("/_git/")) {
            // Middle segments are dropped: "org/proj/x/repo" becomes "org/proj/_git/repo". With
            // fewer than three segments the path is kept as is.
            String[] p = path.split("/");
            if (p.length >= 3) {
                path = p[0] + "/" + p[1] + "/_git/" + p[p.length - 1];
            }
        }
        // GitHub's SSH host maps back to the web host.
        if (host.equals("ssh.github.com")) {
            host = "github.com";
        }
        // The base is always https, whatever the remote's scheme, and never carries a port.
        return Optional.of(new Site(service, "https://" + host + "/" + path));
    }

    /** The service a well-known host belongs to. */
    private static Service known(String host) {
        if (host.equals("github.com") || host.endsWith(".github.com")) {
            return Service.GITHUB;
        }
        if (host.equals("gitlab.com") || host.startsWith("gitlab.")) {
            return Service.GITLAB;
        }
        if (host.equals("bitbucket.org")) {
            return Service.BITBUCKET;
        }
        if (host.equals("dev.azure.com") || host.endsWith(".visualstudio.com")) {
            return Service.AZURE;
        }
        if (host.equals("codeberg.org") || host.equals("gitea.com") || host.startsWith("gitea.")
            || host.startsWith("forgejo.")) {
            return Service.GITEA;
        }
        return Service.UNKNOWN;
    }

    /**
     * The user-declared host → service mappings of a settings value
     * ({@code host=service} lines, {@code #} comments, malformed lines
     * skipped). Hosts are lowercased as remote parsing does.
     */
    public static Map<String, Service> customHosts(String settingsText) {
        Map<String, Service> hosts = new LinkedHashMap<>();
        if (settingsText == null) {
            return hosts;
        }
        for (String line : settingsText.split("\\R")) {
            String l = line.strip();
            int eq = l.indexOf('=');
            // eq <= 0 skips lines without "=" and lines with an empty host part such as "=github".
            // A later line for the same host replaces an earlier one.
            if (l.isEmpty() || l.startsWith("#") || eq <= 0) {
                continue;
            }
            // The split is at the first "=". A service name that Service.of does not know drops
            // the line.
            Service s = Service.of(l.substring(eq + 1));
            if (s != null) {
                hosts.put(l.substring(0, eq).strip().toLowerCase(Locale.ROOT), s);
            }
        }
        return hosts;
    }

    /** URL value encoding; {@link URLEncoder}'s space form is wrong for paths. */
    private static String enc(String s) {
        // URLEncoder writes a space as "+" and a literal "+" as "%2B", so this replace only
        // touches spaces: "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Per-segment encoding: branches and paths keep their slashes. */
    private static String path(String p) {
        // Limit -1 keeps empty segments, so a trailing "/" survives and "feature/x y" gives
        // "feature/x%20y".
        return Arrays.stream(p.split("/", -1)).map(RemoteUrls::enc).collect(Collectors.joining("/"));
    }
}
