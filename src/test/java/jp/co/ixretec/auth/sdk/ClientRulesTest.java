/*
 * Tests the client against local fake HTTP servers that answer every request with a set status,
 * Content-Type and body and record each request's headers. That lets a test check what the client
 * sent and which exception each answer becomes. A test can change a fake's answer between calls
 * with answer() and so reuse one client. Every fake is added to fakes, and stop() shuts them all
 * down after each test. The failover test gives the client two base URLs and expects it to try the
 * second only when the first cannot have acted on the request.
 */
package jp.co.ixretec.auth.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules that every call rests on: the builder, the mapping of errors and the failover. */
class ClientRulesTest {

    /**
     * The API key every client here is built with; the builder accepts it, unlike the short key
     * refused in the first test.
     */
    static final String KEY = "tnk_0123456789abcdef_abcdefghijklmnopqrstuvwxyz";
    static final UUID ID = UUID.randomUUID();
    /**
     * A user's JSON with the random ID and externalId alice, which fakes answer to getUser.
     */
    static final String USER = "{\"id\":\"" + ID + "\",\"externalId\":\"alice\",\"createdAt\":\"2026-01-01T00:00:00Z\"}";

    private final List<Fake> fakes = new CopyOnWriteArrayList<>();

    @AfterEach
    void stop() {
        // Stops each fake at once so that its port and thread do not outlive the test.
        fakes.forEach(fake -> fake.server.stop(0));
    }

    @Test
    void builderRefusesBadSettingsAndSendsKeyAndHeaders() throws IOException {
        // A client with no base URL is refused at build time.
        assertThrows(IllegalArgumentException.class, () -> IxretecAuthClient.builder().apiKey(KEY).build());
        assertThrows(IllegalArgumentException.class,
                () -> IxretecAuthClient.builder().baseUrl("https://auth.example").apiKey("sk_live_1234").build());
        assertThrows(IllegalArgumentException.class,
                () -> IxretecAuthClient.builder().baseUrl("http://auth.example").apiKey(KEY).build());
        // Setting Authorization through header() is refused even in lower case, since the client
        // sets it from the API key.
        assertThrows(IllegalArgumentException.class,
                () -> IxretecAuthClient.builder().header("authorization", "Bearer x"));

        var fake = fake(200, "application/json", USER);
        // The key is padded with spaces here, and the check below expects it trimmed in the Bearer
        // header.
        var client = IxretecAuthClient.builder().baseUrl("http://localhost:" + fake.port()).apiKey(" " + KEY + " ")
                .header("X-Tenant", "t1").build();
        assertEquals("alice", client.getUser(ID).externalId());
        // The headers of the first and only request this fake has received.
        var headers = fake.requests.get(0);
        assertEquals("Bearer " + KEY, headers.getFirst("Authorization"));
        assertEquals("ixretec-auth-java/1.0.0", headers.getFirst("User-Agent"));
        assertEquals("t1", headers.getFirst("X-Tenant"));
    }

    @Test
    void errorAnswersMapToTheirExceptions() throws IOException {
        var fake = fake(401, "application/json", "{\"code\":\"unauthorized\"}");
        var client = client(fake.url());
        assertThrows(ApiKeyRejectedException.class, () -> client.getUser(ID));

        fake.answer(404, "{\"code\":\"not_found\"}");
        assertThrows(NotFoundException.class, () -> client.getUser(ID));
        // The same 404 that getUser throws on is expected to make findUser answer null instead.
        assertNull(client.findUser("nobody"));

        // The second error entry has no field, so only externalId is expected in fields().
        fake.answer(400, "{\"code\":\"invalid_request\",\"errors\":[{\"field\":\"externalId\"},{\"x\":1}]}");
        assertEquals(List.of("externalId"),
                assertThrows(InvalidRequestException.class, () -> client.createUser(" ")).fields());

        fake.answer(409, "{\"code\":\"challenge_not_approved\"}");
        assertThrows(ConflictException.class, () -> client.rememberDevice(ID, ID));

        // retryAfter is expected to be read from the body as an Instant.
        fake.answer(429, "{\"code\":\"too_many_requests\",\"retryAfter\":\"2026-01-01T00:01:00Z\"}");
        assertEquals(Instant.parse("2026-01-01T00:01:00Z"),
                assertThrows(TooManyRequestsException.class, () -> client.getUser(ID)).retryAfter());

        fake.answer(503, "{\"code\":\"email_unavailable\",\"challengeId\":\"" + ID + "\"}");
        assertEquals(ID, assertThrows(EmailUnavailableException.class,
                () -> client.createChallenge(ID, ID, null, null)).challengeId());

        // Even a body that is not JSON turns a 500 into the unavailable exception with reason
        // SERVER_ERROR.
        fake.answer(500, "not json");
        assertEquals(IxretecAuthUnavailableException.Reason.SERVER_ERROR,
                assertThrows(IxretecAuthUnavailableException.class, () -> client.getUser(ID)).reason());
    }

    @Test
    void failoverMovesOnOnlyWhereTheRequestCannotHaveActed() throws IOException {
        var good = fake(200, "application/json", USER);
        int closed;
        // Takes a free port and closes it again, so nothing listens there and a connection to it
        // fails before any request is sent.
        try (var socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(ID, client("http://127.0.0.1:" + closed, good.url()).getUser(ID).id());

        // An answer that breaks off in its body is an I/O failure too.
        try (var broken = new ServerSocket(0)) {
            // Accepts one connection, reads the request's headers up to the empty line, then
            // promises 100 bytes of body but sends only one before the socket closes.
            new Thread(() -> {
                try (var socket = broken.accept()) {
                    var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    while (!in.readLine().isEmpty()) {
                        // skips the request's headers
                    }
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                            + "Content-Length: 100\r\n\r\n{").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // the client has gone
                }
            }).start();
            assertEquals(ID, client("http://127.0.0.1:" + broken.getLocalPort(), good.url()).getUser(ID).id());
        }

        good.answer(200, "{\"accessPass\":\"p\",\"expiresAt\":\"2026-01-01T00:00:00Z\"}");
        var notReached = fake(521, "text/html", "origin down");
        // A 521 in text/html is expected to count as the origin not reached, so the client tries
        // good and gets its answer.
        assertEquals("p", client(notReached.url(), good.url()).createAccessPass(ID, null).accessPass());

        var unavailable = fake(503, "application/json", "{\"code\":\"unavailable\"}");
        // The count taken here shows below that the client made no request to good after the 503
        // JSON answer, which may come from a server that acted.
        var before = good.requests.size();
        assertThrows(IxretecAuthUnavailableException.class,
                () -> client(unavailable.url(), good.url()).createAccessPass(ID, null));
        assertEquals(before, good.requests.size());
    }

    @Test
    void successWithABodyThatIsNotJsonThrows() throws IOException {
        // A 200 whose JSON body breaks off, so the client cannot read it.
        var fake = fake(200, "application/json", "{\"id\":");
        var error = assertThrows(IxretecAuthException.class, () -> client(fake.url()).getUser(ID));
        assertEquals(200, error.status());
    }

    private static IxretecAuthClient client(String... urls) {
        // The base URLs are passed in the order the client should try them.
        return IxretecAuthClient.builder().baseUrls(List.of(urls)).apiKey(KEY).build();
    }

    private Fake fake(int status, String type, String body) throws IOException {
        // Added to fakes so that stop() shuts it down after the test.
        var fake = new Fake(status, type, body);
        fakes.add(fake);
        return fake;
    }

    /** Answers every request with the status, Content-Type and body it was last given. */
    static final class Fake {
        final HttpServer server;
        /**
         * Copy-on-write because the server's thread adds to it while the test thread reads it.
         */
        final List<Headers> requests = new CopyOnWriteArrayList<>();
        /**
         * Volatile because answer() writes these fields on the test thread while the handler reads
         * them on the server's thread.
         */
        volatile int status;
        volatile String type;
        volatile String body;

        Fake(int status, String type, String body) throws IOException {
            this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            this.status = status;
            this.type = type;
            this.body = body;
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestHeaders());
                var bytes = this.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", this.type);
                exchange.sendResponseHeaders(this.status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        /**
         * Keeps the Content-Type and changes only the status and body for the next requests.
         */
        void answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        int port() {
            return server.getAddress().getPort();
        }

        String url() {
            return "http://127.0.0.1:" + port();
        }
    }
}
