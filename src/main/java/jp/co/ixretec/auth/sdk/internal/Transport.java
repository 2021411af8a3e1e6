/*
 * Sends one JSON request through the Java HTTP client, trying the configured base URLs in turn. An
 * atomic index, shared by all calls on the instance, remembers the base URL that last returned a
 * 2xx, and each send starts from there. Every attempt builds the request, reads the body up to a
 * size cap, and for any answer outside 2xx hands the status and the decoded body to ErrorMapper.
 * Unavailability errors may move on to the next base URL, while other errors are thrown at once.
 * When every base URL has failed, the last failure is thrown.
 */
package jp.co.ixretec.auth.sdk.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import jp.co.ixretec.auth.sdk.IxretecAuthException;
import jp.co.ixretec.auth.sdk.IxretecAuthUnavailableException;

import org.jspecify.annotations.Nullable;

/**
 * Sends requests and applies the retry rules.
 *
 * <p>Each base URL is tried once, starting from the last one that answered:
 * <ul>
 *   <li>Connection and TLS failures move on to the next base URL.</li>
 *   <li>Read timeouts, other I/O failures and unavailable answers from the
 *       server move on only when the request is repeatable; Cloudflare not
 *       reaching the origin (521, 522, 523, 525, 526, 530) always moves on.</li>
 *   <li>A 2xx whose body is not valid JSON raises a {@code IxretecAuthException}.</li>
 * </ul>
 */
public final class Transport {

    /**
     * 1 MiB; read pulls one byte more than this so that an oversized answer can be detected
     * without reading all of it.
     */
    public static final int MAX_RESPONSE_BYTES = 1_048_576;

    private final List<URI> baseUrls;
    private final String authorization;
    private final String userAgent;
    private final Duration readTimeout;
    private final Map<String, String> headers;
    private final HttpClient http;
    /**
     * Read at the start of each send and written only after a 2xx, so concurrent calls each just
     * pick a starting point.
     */
    private final AtomicInteger current = new AtomicInteger();

    public Transport(List<URI> baseUrls, String apiKey, String userAgent,
                     Duration readTimeout, Map<String, String> headers, HttpClient http) {
        // Copies the list and the headers so that later changes made by the caller do not reach
        // requests.
        this.baseUrls = List.copyOf(baseUrls);
        this.authorization = "Bearer " + apiKey;
        this.userAgent = userAgent;
        this.readTimeout = readTimeout;
        this.headers = Map.copyOf(headers);
        this.http = http;
    }

    /**
     * @return the JSON body, or null when the answer carries none.
     */
    public @Nullable Object send(String method, String path, @Nullable Object body, boolean repeatable) {
        // With three base URLs and current at 2, the order tried is 2, 0, 1.
        var start = current.get();
        // Stays null only when baseUrls is empty, since every attempt either sets it, returns or
        // throws.
        IxretecAuthException last = null;
        for (var attempt = 0; attempt < baseUrls.size(); attempt++) {
            var index = (start + attempt) % baseUrls.size();
            var base = baseUrls.get(index);
            HttpResponse<InputStream> response;
            try {
                response = http.send(request(base, method, path, body),
                        HttpResponse.BodyHandlers.ofInputStream());
            } catch (HttpConnectTimeoutException | ConnectException e) {
                last = new IxretecAuthUnavailableException(
                        IxretecAuthUnavailableException.Reason.UNREACHABLE, 0,
                        "Cannot connect to " + base.getHost(), e);
                continue;
            } catch (SSLHandshakeException e) {
                last = new IxretecAuthUnavailableException(
                        IxretecAuthUnavailableException.Reason.UNREACHABLE, 0,
                        "TLS with " + base.getHost() + " failed", e);
                continue;
            } catch (HttpTimeoutException e) {
                last = new IxretecAuthUnavailableException(
                        IxretecAuthUnavailableException.Reason.TIMEOUT, 0,
                        base.getHost() + " did not answer in time", e);
                if (repeatable) {
                    continue;
                }
                throw last;
            } catch (IOException e) {
                last = new IxretecAuthUnavailableException(
                        IxretecAuthUnavailableException.Reason.UNREACHABLE, 0,
                        "The connection to " + base.getHost() + " failed", e);
                if (repeatable) {
                    continue;
                }
                throw last;
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and no further base URLs are tried.
                Thread.currentThread().interrupt();
                throw new IxretecAuthUnavailableException(
                        IxretecAuthUnavailableException.Reason.TIMEOUT, 0, "Interrupted", e);
            }
            var status = response.statusCode();
            @Nullable Object answer;
            try {
                // The body is read and the stream closed before the status is looked at, so error
                // answers are decoded too.
                answer = read(response);
            } catch (IxretecAuthUnavailableException e) {
                // A body that breaks off is an I/O failure, so it moves on only when repeatable.
                if (!repeatable || e.reason() != IxretecAuthUnavailableException.Reason.UNREACHABLE) {
                    throw e;
                }
                last = e;
                continue;
            }
            if (status >= 200 && status < 300) {
                // The next send starts from this base URL.
                current.set(index);
                return answer;
            }
            var error = ErrorMapper.map(status, answer);
            if (error instanceof IxretecAuthUnavailableException) {
                last = error;
                // A non-repeatable POST that gets a 502 with no body throws SERVER_ERROR at once,
                // while a 522 still moves on.
                if (!repeatable && !ErrorMapper.NOT_REACHED.contains(status)) {
                    throw error;
                }
                continue;
            }
            // Ordinary API errors, such as a 400 or 404, are thrown without trying the other base
            // URLs.
            throw error;
        }
        // Reached when every base URL failed, or when the list is empty and no attempt ran.
        throw last == null
                ? new IxretecAuthUnavailableException(
                        IxretecAuthUnavailableException.Reason.UNREACHABLE, 0, "No base URL", null)
                : last;
    }

    private HttpRequest request(URI base, String method, String path, @Nullable Object body) {
        var url = base.toString();
        // Drops one trailing slash so that a base ending in "/" and a path starting with "/" do
        // not join into "//".
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        var request = HttpRequest.newBuilder(URI.create(url + path))
                .timeout(readTimeout)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent);
        // Extra headers are added after Accept and User-Agent, and Authorization is added last.
        headers.forEach(request::header);
        request.header("Authorization", authorization);
        // Without a body no Content-Type is sent.
        if (body == null) {
            request.method(method, HttpRequest.BodyPublishers.noBody());
        } else {
            request.header("Content-Type", "application/json");
            request.method(method, HttpRequest.BodyPublishers.ofString(
                    Json.write(body), StandardCharsets.UTF_8));
        }
        return request.build();
    }

    private static @Nullable Object read(HttpResponse<InputStream> response) {
        byte[] bytes;
        try (var in = response.body()) {
            // Reads at most MAX_RESPONSE_BYTES + 1 bytes; the try-with-resources closes the stream
            // even when the read fails.
            bytes = in.readNBytes(MAX_RESPONSE_BYTES + 1);
        } catch (IOException e) {
            throw new IxretecAuthUnavailableException(
                    IxretecAuthUnavailableException.Reason.UNREACHABLE, response.statusCode(),
                    "The answer could not be read", e);
        }
        if (bytes.length > MAX_RESPONSE_BYTES) {
            // Because the reason is SERVER_ERROR, send rethrows this at once instead of moving on.
            throw new IxretecAuthUnavailableException(
                    IxretecAuthUnavailableException.Reason.SERVER_ERROR, response.statusCode(),
                    "The answer is larger than 1 MB", null);
        }
        var type = response.headers().firstValue("Content-Type").orElse("");
        // A "json" substring also matches types such as application/problem+json; an empty body or
        // another type gives null, which ErrorMapper reads as an empty map.
        if (bytes.length == 0 || !type.contains("json")) {
            return null;
        }
        try {
            return Json.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            // Only this plain exception escapes send, whose catch handles only the unavailable
            // type. Bad JSON on an error status gives null, so the status alone drives the
            // mapping.
            if (response.statusCode() < 300) {
                throw new IxretecAuthException(response.statusCode(), null, "The answer is not valid JSON");
            }
            return null;
        }
    }

}
