package io.github.symelix.stemma.app.avatar;

import io.github.symelix.stemma.app.ai.Json;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Asks the public endpoints over HTTPS:
 *
 * <ul>
 *   <li>Gravatar: pictures at {@code https://www.gravatar.com/avatar/{sha256}}
 *       and profiles at {@code https://api.gravatar.com/v3/profiles/{sha256}},
 *       always by hash, never by address.</li>
 *   <li>GitHub: pictures at {@code https://github.com/{login}.png}, and the
 *       author login of a commit from the repository API. Every name taken
 *       into a URL is URL-encoded, so none can grow a path, a query or a host
 *       of its own.</li>
 * </ul>
 */
public final class ProfileSource implements Avatars.Source {

    static final String GRAVATAR = "https://www.gravatar.com/avatar/";
    private static final String GITHUB = "https://github.com/";
    private static final int MAX_BYTES = 1_000_000;

    private HttpClient client;

    /**
     * A single client, created on first use, is shared by the three avatar threads. Synchronizing
     * keeps them from each building one.
     */
    private synchronized HttpClient client() {
        if (client == null) client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .proxy(ProxySelector.getDefault())
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        return client;
    }

    /** The Gravatar picture URL; a missing picture answers 404. */
    static URI gravatarUri(String hash, int pixels) {
        // Without d=404 Gravatar answers a default picture, which would look like a real avatar.
        return URI.create(GRAVATAR + hash + "?s=" + pixels + "&d=404");
    }

    /** GitHub's image redirector for a login — hardcoded scheme, host and
     *  path; the login is a path SEGMENT by encoding only. */
    static URI githubPictureUri(String login, int pixels) {
        // URLEncoder turns "/", "?" and "#" into escapes, so "a/b" becomes "a%2Fb" and stays one
        // segment.
        return URI.create(GITHUB + URLEncoder.encode(login, StandardCharsets.UTF_8)
                + ".png?size=" + pixels);
    }

    /** The commit's entry in the repository's API — owner, repository and
     *  commit encoded like the login. */
    static URI githubCommitUri(String owner, String repo, String commit) {
        return URI.create("https://api.github.com/repos/"
                + URLEncoder.encode(owner, StandardCharsets.UTF_8) + '/'
                + URLEncoder.encode(repo, StandardCharsets.UTF_8) + "/commits/"
                + URLEncoder.encode(commit, StandardCharsets.UTF_8));
    }

    /** A GET with the app's User-Agent, and GitHub's API headers when asked for. */
    private HttpResponse<byte[]> get(URI uri, boolean github)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", "Stemma")
                .GET();
        if (github) request.header("Accept", "application/vnd.github+json")
                .header("X-GitHub-Api-Version", "2022-11-28");
        return client().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The picture bytes, or {@code null} on 404 or when the body is empty
     *  or too large. A rate limit and other errors throw: they say nothing
     *  about whether a picture exists. */
    private static byte[] picture(HttpResponse<byte[]> response) throws IOException {
        int status = response.statusCode();
        if (status == 404) return null;
        if (status == 429) throw new Avatars.RateLimited("HTTP 429");
        if (status / 100 != 2) throw new IOException("HTTP " + status);
        byte[] body = response.body();
        // The whole body is read before this check. Bodies over one million bytes are handled as
        // no picture, not as an error.
        return body.length == 0 || body.length > MAX_BYTES ? null : body;
    }

    @Override
    public String githubLoginOfCommit(String owner, String repo, String commit)
            throws IOException, InterruptedException {
        HttpResponse<byte[]> response = get(githubCommitUri(owner, repo, commit), true);
        int status = response.statusCode();
        // 422 is the answer for a commit reference GitHub cannot parse. Like 404 it means no known
        // login, not a failure.
        if (status == 404 || status == 422) return null; // GitHub does not know the commit
        // GitHub's API also answers 403 when the unauthenticated request limit is reached, so both
        // codes pause further commit lookups.
        if (status == 403 || status == 429) throw new Avatars.RateLimited("HTTP " + status);
        if (status / 100 != 2) throw new IOException("HTTP " + status);
        // The commit author's account; empty when the commit is tied to none.
        Object login = Json.path(Json.parse(new String(
                response.body(), StandardCharsets.UTF_8)), "author.login");
        return login instanceof String s ? s : "";
    }

    @Override
    public byte[] githubPicture(String login, int pixels) throws IOException, InterruptedException {
        return picture(get(githubPictureUri(login, pixels), false));
    }

    @Override
    public byte[] gravatarPicture(String hash, int pixels) throws IOException, InterruptedException {
        return picture(get(gravatarUri(hash, pixels), false));
    }

    private static final String GRAVATAR_PROFILE = "https://api.gravatar.com/v3/profiles/";

    @Override
    public String gravatarProfile(String hash) throws IOException, InterruptedException {
        HttpResponse<byte[]> response =
                get(URI.create(GRAVATAR_PROFILE + hash), false);
        int status = response.statusCode();
        if (status == 404) return null;
        if (status == 429) throw new Avatars.RateLimited("HTTP 429");
        if (status / 100 != 2) throw new IOException("HTTP " + status);
        // The profile page named in the answer, or the page built from the
        // hash when none is named.
        Object url = Json.path(Json.parse(new String(
                response.body(), StandardCharsets.UTF_8)), "profile_url");
        // Any non-404 success yields a page, so a Gravatar profile with a page but no picture
        // still links.
        return url instanceof String s ? s : "https://gravatar.com/" + hash;
    }
}
