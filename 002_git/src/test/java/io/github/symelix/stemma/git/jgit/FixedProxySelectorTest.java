/*
 * Checks how FixedProxySelector.parse turns a proxy setting into an HTTP Proxy, and how select
 * sends each URI's host either through that proxy or directly according to a no-proxy list.
 */
package io.github.symelix.stemma.git.jgit;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class FixedProxySelectorTest {

    @Test
    void parsesHostAndPortWithOrWithoutScheme() {
        Proxy expected = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", 3128));
        assertEquals(expected, FixedProxySelector.parse("http://127.0.0.1:3128"));
        // Surrounding spaces and a trailing slash are tolerated, and no scheme is needed.
        assertEquals(expected, FixedProxySelector.parse(" 127.0.0.1:3128/ "));
        // A setting with no port, or with an empty host, gives null instead of a Proxy.
        assertNull(FixedProxySelector.parse("127.0.0.1"));
        assertNull(FixedProxySelector.parse("http://:3128"));
        assertNull(FixedProxySelector.parse(" "));
        assertNull(FixedProxySelector.parse(null));
    }

    @Test
    void hostsOnTheNoProxyListGoDirect() {
        Proxy proxy = FixedProxySelector.parse("127.0.0.1:3128");
        // Entries may carry spaces, a leading dot or a *. prefix, and may differ in case from the
        // host; each one covers the bare domain and its subdomains.
        FixedProxySelector selector = new FixedProxySelector(proxy, "localhost, .internal.test,*.corp.test,Example.org");
        for (String direct : List.of("localhost", "a.internal.test", "internal.test", "git.corp.test", "EXAMPLE.org",
                "www.example.org")) {
            assertEquals(List.of(Proxy.NO_PROXY), selector.select(URI.create("https://" + direct + "/r.git")), direct);
        }
        // Matching works on whole labels from the right, so a shared ending without a dot
        // boundary, or a listed name in the middle of the host, still goes through the proxy.
        for (String proxied : List.of("notexample.org", "example.org.evil.test", "internal.test.other")) {
            assertEquals(List.of(proxy), selector.select(URI.create("https://" + proxied + "/r.git")), proxied);
        }
        // A lone * sends every host direct.
        assertEquals(List.of(Proxy.NO_PROXY), new FixedProxySelector(proxy, "*").select(URI.create("https://a.test/")));
        // With no proxy at all, select falls back to NO_PROXY.
        assertEquals(List.of(Proxy.NO_PROXY), new FixedProxySelector(null, "").select(URI.create("https://a.test/")));
    }
}
