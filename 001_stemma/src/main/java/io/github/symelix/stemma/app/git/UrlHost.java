package io.github.symelix.stemma.app.git;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure parsing of a remote URL into the host trust is attributed to: the
 * Trusted Hosts settings list is keyed by host.
 */
public final class UrlHost {

    /** The parsed remote: scheme (lowercased), user, and host (lowercased, IPv6
     *  brackets kept). */
    public record Parts(String scheme, String user, String host) {

        public boolean isSsh() {
            // Schemes are already lowercased by parse, so exact equals is enough.
            return scheme.equals("ssh") || scheme.equals("git+ssh");
        }

        public boolean isHttp() {
            return scheme.equals("https") || scheme.equals("http");
        }
    }

    /**
     * Groups are scheme, optional user, and host (a bracketed IPv6 literal or a run without ':',
     * '/' or '@'). An optional numeric port and path may follow.
     */
    private static final Pattern URL = Pattern.compile(
            "^([a-z][a-z0-9+.-]*)://(?:([^@/]*)@)?(\\[[^]]+]|[^:/@]+)(?::\\d+)?(?:/.*)?$",
            Pattern.CASE_INSENSITIVE);
    // A user part never contains '@' or '/'; a host never contains ':', '/' or
    // '@' — so scp-like input with any '@'/'/' left of the first ':' is
    // rejected instead of the greedy user group swallowing the host.
    private static final Pattern SCP_LIKE = Pattern.compile(
            "^(?:([^@/\\s]+)@)?([^:/\\s@]+):(?!//).*$");

    private UrlHost() {
    }

    /**
     * Parses {@code scheme://[user@]host[:port]/…} URLs and scp forms
     * ({@code git@github.com:org/repo.git}). Local paths and garbage yield
     * empty.
     */
    public static Optional<Parts> parse(String url) {
        if (url == null) {
            return Optional.empty();
        }
        String u = url.strip();
        Matcher m = URL.matcher(u);
        if (m.matches()) {
            // Everything from the first ':' in the user part is dropped, keeping only the user
            // name.
            String user = m.group(2) == null ? "" : m.group(2).replaceFirst(":.*$", "");
            return Optional.of(new Parts(
                    m.group(1).toLowerCase(Locale.ROOT),
                    user,
                    m.group(3).toLowerCase(Locale.ROOT)));
        }
        // Schemed input that did not parse, and Windows drive-letter paths,
        // are not scp-like and resolve to nothing rather than a bogus host.
        if (u.contains("://") || u.matches("^[A-Za-z]:[\\\\/].*")) {
            return Optional.empty();
        }
        // Without the earlier drive-letter check, "C:\repo" would match here with host "c".
        Matcher s = SCP_LIKE.matcher(u);
        if (s.matches()) {
            // Scp-like input is always reported as scheme ssh.
            return Optional.of(new Parts("ssh",
                    s.group(1) == null ? "" : s.group(1),
                    s.group(2).toLowerCase(Locale.ROOT)));
        }
        return Optional.empty();
    }

    /**
     * Exact host match, plus a leading-wildcard convenience ({@code *.github.com}
     * matches any subdomain of github.com). The pattern is lowercased before
     * comparing; an empty pattern or a null host matches nothing.
     */
    public static boolean matches(String pattern, String host) {
        String p = pattern == null ? "" : pattern.strip().toLowerCase(Locale.ROOT);
        if (p.isEmpty() || host == null) {
            return false;
        }
        if (p.startsWith("*.")) {
            // Only proper subdomains match: "*.github.com" does not match "github.com" itself. The
            // host is not lowercased here; parse output already is.
            return host.endsWith(p.substring(1)) && host.length() > p.length() - 1;
        }
        return p.equals(host);
    }
}
