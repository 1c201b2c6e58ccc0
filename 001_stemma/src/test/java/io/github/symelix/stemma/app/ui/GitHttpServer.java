/*
 * Serves Git repositories under a root directory over HTTP on the loopback interface. Every
 * request must carry the one Basic credential built in the constructor. A passing request runs git
 * http-backend as a CGI program: the request is described in environment variables and its body is
 * piped to the program's input. The program's CGI headers become the HTTP status and response
 * headers, and the rest of its output is streamed back. The constructor starts the server on a
 * free port, url builds addresses with that port, and close stops it at once.
 */
package io.github.symelix.stemma.app.ui;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;

/**
 * Test-only Git server over HTTP on 127.0.0.1: the JDK's HTTP server asks for one user name and
 * password (Basic) and hands each request to {@code git http-backend} as a CGI program.
 */
final class GitHttpServer implements AutoCloseable {

    private final HttpServer server;
    private final Path root;
    private final String user;
    /**
     * The whole Authorization header value is compared as a string, so any other value, or a
     * missing header, gets 401.
     */
    private final String expected;

    GitHttpServer(Path root, String user, String password) throws IOException {
        this.root = root;
        this.user = user;
        this.expected = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context at "/" sends every path to handle.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a repository below the root. */
    String url(String repository) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + repository;
    }

    private void handle(HttpExchange ex) throws IOException {
        // try-with-resources closes the exchange on every path, including the early 401 return.
        try (ex) {
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
                // A length of -1 sends the 401 without a body. The WWW-Authenticate header makes
                // git send credentials on the retry.
                ex.sendResponseHeaders(401, -1);
                return;
            }
            // The backend's standard error is discarded, so it never needs reading.
            ProcessBuilder pb = new ProcessBuilder("git", "http-backend").redirectError(ProcessBuilder.Redirect.DISCARD);
            Map<String, String> env = pb.environment();
            env.put("GIT_PROJECT_ROOT", root.toString());
            // GIT_HTTP_EXPORT_ALL lets http-backend serve repositories that lack a
            // git-daemon-export-ok file.
            env.put("GIT_HTTP_EXPORT_ALL", "1");
            // http-backend resolves the request path under GIT_PROJECT_ROOT, and the query, such
            // as the service name, passes through raw.
            env.put("PATH_INFO", ex.getRequestURI().getPath());
            env.put("REQUEST_METHOD", ex.getRequestMethod());
            env.put("QUERY_STRING", Objects.toString(ex.getRequestURI().getRawQuery(), ""));
            env.put("CONTENT_TYPE", Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), ""));
            // http-backend refuses receive-pack, and so pushes, unless REMOTE_USER is set.
            env.put("REMOTE_USER", user);
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (encoding != null) {
                // The header is passed only when present, for compressed request bodies.
                env.put("HTTP_CONTENT_ENCODING", encoding);
            }
            Process p = pb.start();
            // The whole body is written and the stream closed before reading, so the backend sees
            // the end of its input.
            try (OutputStream in = p.getOutputStream()) {
                ex.getRequestBody().transferTo(in);
            }
            InputStream out = p.getInputStream();
            int status = 200;
            // Header lines are read up to the blank line that ends the CGI headers, and the end of
            // the stream also returns "" and stops.
            for (String line = line(out); !line.isEmpty(); line = line(out)) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).strip();
                String value = line.substring(colon + 1).strip();
                if (name.equalsIgnoreCase("Status")) {
                    // "Status: 404 Not Found" gives 404 from its first three characters. Without a
                    // Status line the answer is 200.
                    status = Integer.parseInt(value.substring(0, 3));
                } else {
                    ex.getResponseHeaders().add(name, value);
                }
            }
            // A length of 0 selects chunked encoding, so the body streams without a known size.
            ex.sendResponseHeaders(status, 0);
            out.transferTo(ex.getResponseBody());
        }
    }

    /** One CGI header line, without its line end; empty at the blank line or the end. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reading one byte at a time takes nothing past the line end, which leaves the body intact
        // for transferTo.
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            // Carriage returns are dropped, so both CRLF and LF line ends work.
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
