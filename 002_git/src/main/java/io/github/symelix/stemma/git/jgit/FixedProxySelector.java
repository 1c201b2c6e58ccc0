/*
 * A ProxySelector whose answer never changes. parse turns a configured proxy setting into an HTTP
 * Proxy, or null when unusable. The constructor normalises a comma-separated bypass list. select
 * then returns a direct connection when there is no proxy or the host is bypassed, and the one
 * proxy otherwise.
 */
package io.github.symelix.stemma.git.jgit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;

/** Sends every connection through one configured proxy, or directly, except hosts on the bypass list. */
final class FixedProxySelector extends ProxySelector {

    private final Proxy proxy;
    private final List<String> noProxy;

    /**
     * @param proxy   the proxy to use, or null for direct connections
     * @param noProxy comma separated hosts and domains (".example.org" or "example.org") reached directly
     */
    FixedProxySelector(Proxy proxy, String noProxy) {
        // Entries are trimmed and lowercased once, here; empty entries from ",," or a trailing
        // comma are dropped.
        this.proxy = proxy;
        this.noProxy = noProxy == null ? List.of() : List.of(noProxy.split(",")).stream()
                .map(s -> s.strip().toLowerCase(Locale.ROOT))
                .filter(s -> !s.isEmpty())
                .toList();
    }

    /** The HTTP proxy of {@code http://host:port} or {@code host:port}, or null when unusable. */
    static Proxy parse(String proxyUrl) {
        if (proxyUrl == null || proxyUrl.isBlank()) {
            return null;
        }
        String text = proxyUrl.strip();
        try {
            URI uri = URI.create(text.contains("://") ? text : "http://" + text);
            // Without an explicit port, getPort() is -1, so a port is required.
            if (uri.getHost() == null || uri.getPort() <= 0) {
                return null;
            }
            // createUnresolved leaves name lookup to the connection rather than doing it here.
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public List<Proxy> select(URI uri) {
        // A URI without a host is never bypassed, but a null proxy still makes it direct.
        if (proxy == null || bypassed(uri.getHost())) {
            return List.of(Proxy.NO_PROXY);
        }
        return List.of(proxy);
    }

    private boolean bypassed(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        for (String entry : noProxy) {
            // "*.example.org" becomes ".example.org". Both ".example.org" and "example.org" then
            // match example.org itself and any host ending in ".example.org", but not
            // "badexample.org", because the match needs the dot.
            String domain = entry.startsWith("*.") ? entry.substring(1) : entry;
            if (domain.equals("*") || h.equals(domain.startsWith(".") ? domain.substring(1) : domain)
                    || h.endsWith(domain.startsWith(".") ? domain : "." + domain)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException failure) {
        // A fixed choice: nothing to learn from a failure.
    }
}
