package jp.co.ixretec.auth.sdk;

import java.time.Instant;
import java.util.UUID;

import jp.co.ixretec.auth.sdk.internal.Fields;

import org.jspecify.annotations.Nullable;

/**
 * A Ixretec-stored challenge's metadata.
 *
 * @param id                  the challenge id
 * @param userId              the user it is for
 * @param factorId            the factor it is issued against
 * @param status              current status
 * @param attemptsRemaining   attempts left before the challenge fails
 * @param createdAt           when it was created
 * @param expiresAt           when it expires
 * @param completedAt         when it completed; null if not completed
 * @param number              the push challenge number; null if absent
 * @param deniedReason        the denial reason; null if not denied
 * @param approvedWith        how it was approved; null if not approved
 * @param emailSentTo         where an email challenge was sent; null if not an email challenge
 */
public record Challenge(
        UUID id,
        UUID userId,
        UUID factorId,
        ChallengeStatus status,
        int attemptsRemaining,
        Instant createdAt,
        Instant expiresAt,
        @Nullable Instant completedAt,
        @Nullable Integer number,
        @Nullable String deniedReason,
        @Nullable String approvedWith,
        @Nullable String emailSentTo) {

    /**
     * The push number and the email destination sit in nested objects; either object may be
     * absent.
     */
    static Challenge from(Fields f) {
        Fields push = f.optObject("push");
        Fields email = f.optObject("email");
        // Reads "completedAt", "deniedReason" and "approvedWith" as optional, so they stay null
        // for a challenge still pending.
        return new Challenge(
                f.uuid("id"),
                f.uuid("userId"),
                f.uuid("factorId"),
                f.enumValue("status", ChallengeStatus.class),
                f.integer("attemptsRemaining"),
                f.instant("createdAt"),
                f.instant("expiresAt"),
                f.optInstant("completedAt"),
                push == null ? null : push.optInteger("number"),
                f.optString("deniedReason"),
                f.optString("approvedWith"),
                email == null ? null : email.optString("sentTo"));
    }
}
