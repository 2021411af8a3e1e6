/*
 * A stand-in for the Ixretec-Auth server, which can't be had here. It keeps everything in memory, works out each
 * answer from what it is sent, and serves only the calls that the SDK makes. Its outbox and the pushes that it would
 * send to the phone app go to standard output, and two calls of its own, outside /v1, play the phone app (approve or
 * deny a push challenge) and the mail provider (mail off and on).
 */
package jp.co.ixretec.auth.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;
import jp.co.ixretec.auth.sdk.internal.Json;

public final class IxretecAuthStandIn implements HttpHandler {

    /** A mail that the stand-in sent in place of the mail provider. */
    public record Mail(String to, String language, String code) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern ID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@([^@\\s]+\\.[^@\\s]+)");
    private static final DefaultCodeVerifier TOTP = new DefaultCodeVerifier(new DefaultCodeGenerator(), new SystemTimeProvider());

    static {
        TOTP.setTimePeriod(30);
        TOTP.setAllowedTimePeriodDiscrepancy(1);
    }

    private final HttpServer server;
    private final String authorization;
    private final boolean totp;
    private final boolean push;
    private final boolean email;
    private final List<String> emailDomains;
    private final List<Mail> mails = new CopyOnWriteArrayList<>();
    private final Map<UUID, User> users = new LinkedHashMap<>();
    private final Map<UUID, Factor> factors = new LinkedHashMap<>();
    private final Map<UUID, Challenge> challenges = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Map<String, Object>> accessPasses = new HashMap<>();
    private boolean mailOn = true;

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public IxretecAuthStandIn(int port, String apiKey, boolean totp, boolean push, boolean email,
                              List<String> emailDomains) throws IOException {
        this.authorization = "Bearer " + apiKey;
        this.totp = totp;
        this.push = push;
        this.email = email;
        this.emailDomains = emailDomains.stream().map(d -> d.toLowerCase(Locale.ROOT)).toList();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Arguments: port, the API key it accepts, and the allowed mail domains, comma separated (optional). */
    public static void main(String[] args) throws IOException {
        var domains = args.length > 2 ? List.of(args[2].split(",")) : List.<String>of();
        var standIn = new IxretecAuthStandIn(Integer.parseInt(args[0]), args[1], true, true, true, domains);
        System.out.println("Ixretec-Auth stand-in on http://127.0.0.1:" + standIn.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The mails sent so far, oldest first. */
    public List<Mail> mails() {
        return mails;
    }

    /** Plays the mail provider: with mail off, no code can be mailed. */
    public synchronized void mail(boolean on) {
        mailOn = on;
    }

    /** Plays the phone app: approves a pending push challenge, or denies it when a reason is given. */
    public synchronized void decide(UUID challengeId, String deniedReason) {
        var challenge = challenges.get(challengeId);
        if (challenge == null || !challenge.factor.type.equals("PUSH")) {
            throw problem(404, "not_found", "No such push challenge");
        }
        pending(challenge);
        challenge.status = deniedReason == null ? "APPROVED" : "DENIED";
        challenge.approvedWith = deniedReason == null ? "PUSH" : null;
        challenge.deniedReason = deniedReason;
        challenge.completedAt = Instant.now();
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            var path = exchange.getRequestURI().getPath();
            if (path.startsWith("/v1/") && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw problem(401, "unauthorized", "The API key is missing or wrong");
            }
            var text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            var body = text.isBlank() ? Map.of() : (Map<?, ?>) Json.parse(text);
            var ids = new ArrayList<UUID>();
            Matcher m = ID.matcher(path);
            while (m.find()) {
                ids.add(UUID.fromString(m.group()));
            }
            answer = route(exchange.getRequestMethod() + " " + ID.matcher(path).replaceAll("*"), ids, body,
                    exchange.getRequestURI().getQuery());
        } catch (Problem p) {
            status = p.status;
            answer = p.body;
        } catch (IllegalArgumentException | ClassCastException e) {
            status = 400;
            answer = object("code", "invalid_request", "detail", "The request is not readable: " + e.getMessage());
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            var bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Object route(String call, List<UUID> ids, Map<?, ?> body, String query) {
        switch (call) {
            case "POST /v1/users": {
                var externalId = string(body, "externalId");
                if (externalId == null || externalId.isBlank()) {
                    throw problem(400, "invalid_request", "externalId is required",
                            "errors", List.of(object("field", "externalId")));
                }
                for (var user : users.values()) {
                    if (user.externalId.equals(externalId)) {
                        return user.json();
                    }
                }
                var user = new User(externalId, string(body, "displayName"));
                users.put(user.id, user);
                return user.json();
            }
            case "GET /v1/users": {
                var externalId = query == null || !query.startsWith("externalId=") ? "" : query.substring(11);
                return users.values().stream().filter(u -> u.externalId.equals(externalId)).findFirst()
                        .orElseThrow(() -> problem(404, "not_found", "No such user")).json();
            }
            case "GET /v1/users/*":
                return user(ids.get(0)).json();
            case "PATCH /v1/users/*": {
                var user = user(ids.get(0));
                user.displayName = string(body, "displayName");
                return user.json();
            }
            case "DELETE /v1/users/*":
                users.remove(user(ids.get(0)).id);
                factors.values().removeIf(f -> f.userId.equals(ids.get(0)));
                return null;
            case "GET /v1/methods":
                return object("totp", totp, "push", push, "email", object("allowed", email, "domains", emailDomains));
            case "GET /v1/users/*/factors": {
                var user = user(ids.get(0));
                return factors.values().stream().filter(f -> f.userId.equals(user.id)).map(Factor::json).toList();
            }
            case "POST /v1/users/*/factors":
                return enroll(user(ids.get(0)), body);
            case "POST /v1/users/*/factors/*/activate": {
                var factor = factor(ids.get(0), ids.get(1));
                if (!fits(factor, factor.code, body.get("code"))) {
                    throw problem(400, "invalid_code", "The code is wrong");
                }
                factor.status = "ACTIVE";
                factor.activatedAt = Instant.now();
                return factor.json();
            }
            case "DELETE /v1/users/*/factors/*":
                factors.remove(factor(ids.get(0), ids.get(1)).id);
                return null;
            case "POST /v1/challenges":
                return challenge(body);
            case "GET /v1/challenges/*":
                return challenge(ids.get(0)).json();
            case "POST /v1/challenges/*/verify":
            case "POST /v1/challenges/*/recover":
                return verify(challenge(ids.get(0)), body.get("code"), call.endsWith("recover"));
            case "POST /v1/users/*/recovery-codes": {
                var user = user(ids.get(0));
                user.recoveryCodes.clear();
                for (var i = 0; i < 10; i++) {
                    user.recoveryCodes.add(HexFormat.of().formatHex(random(5)));
                }
                user.recoveryCreatedAt = Instant.now();
                return object("codes", List.copyOf(user.recoveryCodes), "createdAt", user.recoveryCreatedAt);
            }
            case "GET /v1/users/*/recovery-codes": {
                var user = user(ids.get(0));
                return object("remaining", user.recoveryCodes.size(), "createdAt", user.recoveryCreatedAt);
            }
            case "POST /v1/users/*/access-passes": {
                var pass = token();
                var kept = object("userId", user(ids.get(0)).id, "issuedBy", string(body, "issuedBy"),
                        "expiresAt", Instant.now().plus(Duration.ofMinutes(15)));
                accessPasses.put(pass, kept);
                return object("accessPass", pass, "expiresAt", kept.get("expiresAt"));
            }
            case "POST /v1/users/*/trusted-devices": {
                var user = user(ids.get(0));
                var challenge = challenges.get(UUID.fromString(String.valueOf(body.get("challengeId"))));
                if (challenge == null || !challenge.factor.userId.equals(user.id) || !challenge.status().equals("APPROVED")) {
                    throw problem(409, "challenge_not_approved", "Only an approved challenge of this user remembers a device");
                }
                var device = new Device(UUID.randomUUID(), user.id, Instant.now().plus(Duration.ofDays(30)));
                var token = token();
                devices.put(token, device);
                return object("id", device.id, "token", token, "expiresAt", device.expiresAt);
            }
            case "POST /v1/users/*/trusted-devices/check": {
                var user = user(ids.get(0));
                var device = devices.get(string(body, "token"));
                var trusted = device != null && device.userId.equals(user.id) && device.expiresAt.isAfter(Instant.now());
                return object("trusted", trusted, "expiresAt", trusted ? device.expiresAt : null);
            }
            case "POST /stand-in/challenges/*/approve":
                decide(ids.get(0), null);
                return challenge(ids.get(0)).json();
            case "POST /stand-in/challenges/*/deny": {
                var reason = string(body, "reason");
                decide(ids.get(0), reason == null ? "denied_in_app" : reason);
                return challenge(ids.get(0)).json();
            }
            case "POST /stand-in/mail/on":
            case "POST /stand-in/mail/off":
                mail(call.endsWith("on"));
                return object("mail", mailOn);
            default:
                throw problem(404, "not_found", "No such call: " + call);
        }
    }

    private Object enroll(User user, Map<?, ?> body) {
        var type = String.valueOf(body.get("type"));
        var factor = new Factor(user.id, type, string(body, "label"));
        Map<String, Object> answer;
        switch (type) {
            case "TOTP": {
                factor.secret = new DefaultSecretGenerator().generate();
                var uri = new QrData.Builder().label(user.externalId).secret(factor.secret).issuer("Ixretec-Auth")
                        .digits(6).period(30).build().getUri();
                answer = object("totp", object("secret", factor.secret, "otpauthUri", uri, "qrCode", qrCode(uri)));
                break;
            }
            case "PUSH": {
                factor.code = String.valueOf(RANDOM.nextInt(10, 100));
                var uri = "ixretec-auth://enroll?factor=" + factor.id;
                answer = object("push", object("enrollmentUri", uri, "qrCode", qrCode(uri),
                        "activationNumber", Integer.valueOf(factor.code),
                        "expiresAt", Instant.now().plus(Duration.ofMinutes(10))));
                break;
            }
            case "EMAIL": {
                var address = string(body, "email");
                var matcher = ADDRESS.matcher(address == null ? "" : address);
                if (!email) {
                    throw problem(400, "email_codes_not_allowed", "E-mail codes are off for this app");
                }
                if (!matcher.matches()) {
                    throw problem(400, "invalid_email", "Not an e-mail address");
                }
                if (!emailDomains.isEmpty() && !emailDomains.contains(matcher.group(1).toLowerCase(Locale.ROOT))) {
                    throw problem(400, "email_domain_not_allowed", "This domain is not allowed");
                }
                factor.email = address;
                factor.language = string(body, "language");
                factor.code = code();
                send(factor.email, factor.language, factor.code);
                answer = object("email", object("sentTo", address,
                        "expiresAt", Instant.now().plus(Duration.ofMinutes(10))));
                break;
            }
            default:
                throw problem(400, "invalid_request", "Unknown factor type",
                        "errors", List.of(object("field", "type")));
        }
        factors.put(factor.id, factor);
        answer.put("factor", factor.json());
        return answer;
    }

    private Object challenge(Map<?, ?> body) {
        var factor = factor(UUID.fromString(String.valueOf(body.get("userId"))),
                UUID.fromString(String.valueOf(body.get("factorId"))));
        if (!factor.status.equals("ACTIVE")) {
            throw problem(409, "factor_not_active", "The factor is not active");
        }
        var challenge = new Challenge(factor);
        challenges.put(challenge.id, challenge);
        if (factor.type.equals("PUSH")) {
            challenge.number = RANDOM.nextInt(10, 100);
            System.out.println("push for challenge " + challenge.id + ": number " + challenge.number);
        } else if (factor.type.equals("EMAIL")) {
            challenge.sentTo = factor.email;
            var language = string(body, "language");
            challenge.code = code();
            send(factor.email, language == null ? factor.language : language, challenge.code,
                    "challengeId", challenge.id);
        }
        return challenge.json();
    }

    private Object verify(Challenge challenge, Object code, boolean recovery) {
        pending(challenge);
        var user = user(challenge.factor.userId);
        var right = recovery ? user.recoveryCodes.remove(String.valueOf(code)) : fits(challenge.factor, challenge.code, code);
        if (right) {
            challenge.status = "APPROVED";
            challenge.approvedWith = recovery ? "RECOVERY_CODE" : challenge.factor.type;
            challenge.completedAt = Instant.now();
        } else if (--challenge.attemptsRemaining == 0) {
            challenge.status = "FAILED";
            challenge.completedAt = Instant.now();
        }
        var answer = object("verified", right, "challenge", challenge.json());
        if (recovery) {
            answer.put("recoveryCodesRemaining", user.recoveryCodes.size());
        }
        return answer;
    }

    /** A TOTP factor takes the code of the time; any other one the code it was sent. */
    private static boolean fits(Factor factor, String expected, Object code) {
        return factor.type.equals("TOTP") ? TOTP.isValidCode(factor.secret, String.valueOf(code))
                : expected != null && expected.equals(String.valueOf(code));
    }

    /** Mails the code; with mail off it answers email_unavailable, with the extra fields given. */
    private void send(String to, String language, String code, Object... extra) {
        if (!mailOn) {
            throw problem(503, "email_unavailable", "The mail provider is down", extra);
        }
        var mail = new Mail(to, language == null ? "en" : language, code);
        mails.add(mail);
        System.out.println("mail to " + mail.to + " (" + mail.language + "): code " + mail.code);
    }

    private static void pending(Challenge challenge) {
        if (!challenge.status().equals("PENDING")) {
            throw problem(409, "challenge_not_pending", "The challenge is " + challenge.status);
        }
    }

    private User user(UUID id) {
        var user = users.get(id);
        if (user == null) {
            throw problem(404, "not_found", "No such user");
        }
        return user;
    }

    private Factor factor(UUID userId, UUID factorId) {
        var factor = factors.get(factorId);
        if (factor == null || !factor.userId.equals(user(userId).id)) {
            throw problem(404, "not_found", "No such factor");
        }
        return factor;
    }

    private Challenge challenge(UUID id) {
        var challenge = challenges.get(id);
        if (challenge == null) {
            throw problem(404, "not_found", "No such challenge");
        }
        return challenge;
    }

    private static String qrCode(String text) {
        try {
            var png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200), "PNG", png);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException("QR code failed", e);
        }
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    private static String token() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
    }

    private static byte[] random(int length) {
        var bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String string(Map<?, ?> body, String name) {
        var value = body.get(name);
        return value == null ? null : value.toString();
    }

    /** A JSON object of the name/value pairs, times written as ISO-8601 text. */
    private static Map<String, Object> object(Object... pairs) {
        var map = new LinkedHashMap<String, Object>();
        for (var i = 0; i < pairs.length; i += 2) {
            var value = pairs[i + 1];
            map.put((String) pairs[i], value instanceof Instant || value instanceof UUID ? value.toString() : value);
        }
        return map;
    }

    private static Problem problem(int status, String code, String detail, Object... extra) {
        var body = object(extra);
        body.put("code", code);
        body.put("detail", detail);
        return new Problem(status, body);
    }

    private static final class Problem extends RuntimeException {
        private final int status;
        private final Map<String, Object> body;

        Problem(int status, Map<String, Object> body) {
            super(String.valueOf(body.get("detail")));
            this.status = status;
            this.body = body;
        }
    }

    private static final class User {
        final UUID id = UUID.randomUUID();
        final String externalId;
        final Instant createdAt = Instant.now();
        final List<String> recoveryCodes = new ArrayList<>();
        String displayName;
        Instant recoveryCreatedAt;

        User(String externalId, String displayName) {
            this.externalId = externalId;
            this.displayName = displayName;
        }

        Map<String, Object> json() {
            return object("id", id, "externalId", externalId, "displayName", displayName, "createdAt", createdAt);
        }
    }

    private static final class Factor {
        final UUID id = UUID.randomUUID();
        final UUID userId;
        final String type;
        final String label;
        final Instant createdAt = Instant.now();
        String status = "PENDING";
        Instant activatedAt;
        String secret;
        String code;
        String email;
        String language;

        Factor(UUID userId, String type, String label) {
            this.userId = userId;
            this.type = type;
            this.label = label;
        }

        Map<String, Object> json() {
            var hint = email == null ? null : email.charAt(0) + "***" + email.substring(email.indexOf('@'));
            return object("id", id, "type", type, "status", status, "label", label, "createdAt", createdAt,
                    "activatedAt", activatedAt, "emailHint", hint);
        }
    }

    private static final class Challenge {
        final UUID id = UUID.randomUUID();
        final Factor factor;
        final Instant createdAt = Instant.now();
        final Instant expiresAt = createdAt.plus(Duration.ofMinutes(5));
        String status = "PENDING";
        int attemptsRemaining = 5;
        Instant completedAt;
        Integer number;
        String code;
        String sentTo;
        String deniedReason;
        String approvedWith;

        Challenge(Factor factor) {
            this.factor = factor;
        }

        /** A pending challenge past its time has expired. */
        String status() {
            if (status.equals("PENDING") && Instant.now().isAfter(expiresAt)) {
                status = "EXPIRED";
            }
            return status;
        }

        Map<String, Object> json() {
            return object("id", id, "userId", factor.userId, "factorId", factor.id, "status", status(),
                    "attemptsRemaining", attemptsRemaining, "createdAt", createdAt, "expiresAt", expiresAt,
                    "completedAt", completedAt, "push", number == null ? null : object("number", number),
                    "email", sentTo == null ? null : object("sentTo", sentTo), "deniedReason", deniedReason,
                    "approvedWith", approvedWith);
        }
    }

    private record Device(UUID id, UUID userId, Instant expiresAt) {
    }
}
