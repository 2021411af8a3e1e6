/*
 * Turns an HTTP status and a decoded JSON error body into one SDK exception, and Transport calls
 * it for every answer outside 2xx. The checks run in a fixed order and the first match wins: 401
 * and 403 by status alone, then the body's "code", then fallbacks by status, then server-side
 * unavailability. The small helpers read optional extra fields and return null or an empty list on
 * bad input instead of throwing, so a malformed detail never replaces the mapped error.
 */
package jp.co.ixretec.auth.sdk.internal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.ixretec.auth.sdk.ApiKeyRejectedException;
import jp.co.ixretec.auth.sdk.ConflictException;
import jp.co.ixretec.auth.sdk.EmailRefusedException;
import jp.co.ixretec.auth.sdk.EmailUnavailableException;
import jp.co.ixretec.auth.sdk.FactorLockedException;
import jp.co.ixretec.auth.sdk.ForbiddenException;
import jp.co.ixretec.auth.sdk.InvalidCodeException;
import jp.co.ixretec.auth.sdk.InvalidRequestException;
import jp.co.ixretec.auth.sdk.NotFoundException;
import jp.co.ixretec.auth.sdk.IxretecAuthException;
import jp.co.ixretec.auth.sdk.IxretecAuthUnavailableException;
import jp.co.ixretec.auth.sdk.TooManyRequestsException;

import org.jspecify.annotations.Nullable;

/**
 * Maps a Problem Details body to the right SDK exception.
 *
 * <p>Two statuses are not read as an API error envelope:
 * <ul>
 *   <li>Cloudflare saying <em>I could not reach that origin</em> (521, 522,
 *       523, 525, 526, 530) becomes an unreachable error.</li>
 *   <li>HTTP 524 means the origin did not answer in time and becomes a
 *       timeout.</li>
 * </ul>
 */
public final class ErrorMapper {

    /**
     * Public so that Transport can tell these statuses apart and try the next base URL even for a
     * request that is not repeatable.
     */
    public static final Set<Integer> NOT_REACHED =
            Set.of(521, 522, 523, 525, 526, 530);

    /**
     * Any of these codes yields an EmailRefusedException whatever the status, unless the status is
     * 401 or 403.
     */
    private static final Set<String> EMAIL_REFUSED =
            Set.of("email_codes_not_allowed", "email_domain_not_allowed", "invalid_email", "email_required");

    /**
     * With a status of 500 or more, only these codes, or no code at all, count as the server being
     * unavailable.
     */
    private static final Set<String> SERVER_CODES =
            Set.of("server_error", "unavailable");

    private ErrorMapper() {
    }

    /**
     * For example, status 400 with code "invalid_code" gives an InvalidCodeException rather than
     * an InvalidRequestException, because the code checks come before the 400 fallback. Status 401
     * with code "factor_locked" still gives an ApiKeyRejectedException.
     */
    public static IxretecAuthException map(int status, @Nullable Object body) {
        // A body that is not a map (null when Transport read none, or a JSON array) is read as an
        // empty map, so code and detail both become null.
        Map<?, ?> problem = body instanceof Map<?, ?> m ? m : Map.of();
        // A code or detail that is not a string, such as a number, is treated as absent.
        String code = problem.get("code") instanceof String s ? s : null;
        String detail = problem.get("detail") instanceof String s ? s : null;

        if (status == 401) {
            return new ApiKeyRejectedException(status, code, detail);
        }
        if (status == 403) {
            return new ForbiddenException(status, code, detail);
        }
        if (code != null) {
            if (EMAIL_REFUSED.contains(code)) {
                return new EmailRefusedException(status, code, detail);
            }
            // Unknown codes break out to the status checks, so a 404 with code "gone" still
            // becomes a NotFoundException.
            switch (code) {
                case "email_unavailable":
                    return new EmailUnavailableException(status, code, detail,
                            uuid(problem.get("challengeId")));
                case "factor_locked":
                    return new FactorLockedException(status, code, detail,
                            instant(problem.get("lockedUntil")));
                case "too_many_requests":
                    return new TooManyRequestsException(status, code, detail,
                            instant(problem.get("retryAfter")));
                case "invalid_code":
                    return new InvalidCodeException(status, code, detail);
                case "not_found":
                    return new NotFoundException(status, code, detail);
                default:
                    break;
            }
        }
        // Only a 400 collects the field names from "errors"; other statuses ignore that entry.
        if (status == 400) {
            return new InvalidRequestException(status, code, detail,
                    fields(problem.get("errors")));
        }
        if (status == 404) {
            return new NotFoundException(status, code, detail);
        }
        if (status == 409) {
            return new ConflictException(status, code, detail);
        }
        if (status == 429) {
            return new TooManyRequestsException(status, code, detail, null);
        }
        // These gateway statuses ignore the body entirely and carry a fixed message with no code.
        if (NOT_REACHED.contains(status)) {
            return new IxretecAuthUnavailableException(
                    IxretecAuthUnavailableException.Reason.UNREACHABLE, status,
                    "Cloudflare could not reach Ixretec-Auth", null);
        }
        if (status == 524) {
            return new IxretecAuthUnavailableException(
                    IxretecAuthUnavailableException.Reason.TIMEOUT, status,
                    "Ixretec-Auth did not answer in time", null);
        }
        // Status 500 with no body gives SERVER_ERROR with a null detail, while 503 with code
        // "maintenance" is not listed and falls through to the plain exception.
        if (status >= 500 && (code == null || SERVER_CODES.contains(code))) {
            return new IxretecAuthUnavailableException(
                    IxretecAuthUnavailableException.Reason.SERVER_ERROR, status, detail, null);
        }
        // Catches everything else, such as 422, or any status of 500 or more whose code is not in
        // SERVER_CODES.
        return new IxretecAuthException(status, code, detail);
    }

    /**
     * Entries that are not maps, or whose "field" is missing or not a string, are skipped;
     * anything other than a list yields an empty, mutable list, never null.
     */
    private static List<String> fields(@Nullable Object errors) {
        List<String> names = new ArrayList<>();
        if (errors instanceof List<?> list) {
            for (Object error : list) {
                if (error instanceof Map<?, ?> m && m.get("field") instanceof String field) {
                    names.add(field);
                }
            }
        }
        return names;
    }

    private static @Nullable UUID uuid(@Nullable Object value) {
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which becomes
            // null here.
            return value instanceof String s ? UUID.fromString(s) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static @Nullable Instant instant(@Nullable Object value) {
        try {
            // Instant.parse throws DateTimeParseException, a RuntimeException, so the broad catch
            // turns malformed timestamps into null.
            return value instanceof String s ? Instant.parse(s) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
