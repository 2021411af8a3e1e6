package jp.co.ixretec.auth.sdk;

import java.io.Serializable;
import java.time.Instant;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * How the user should complete a pending second-factor challenge.
 *
 * <p>{@link #kind()} tells you which UI to show. For {@link Kind#PUSH_WAIT}, wait on the challenge
 * {@link #challengeId()}. For {@link Kind#CODE_ENTRY}, verify the authenticator app or recovery code
 * against {@link #factorId()}. For {@link Kind#CODE_ENTRY} with {@link FactorType#EMAIL}, the one-time
 * code was emailed to {@link #emailSentTo()}.
 *
 * <p>Fields not relevant to a given kind are null.
 *
 * @param kind         what to do next
 * @param userId       the user
 * @param factorId     the chosen active factor; null when there is none
 * @param method       the method, when there is a factor; null otherwise
 * @param challengeId  the challenge to wait on; null when not applicable
 * @param number       the number the app must display for {@link Kind#PUSH_WAIT}
 * @param emailSentTo  where the one-time code was sent; set for email-method {@link Kind#CODE_ENTRY}, else null
 * @param expiresAt    when the pending challenge expires; null when unknown
 */
public record SecondStep(
        SecondStep.Kind kind,
        UUID userId,
        @Nullable UUID factorId,
        @Nullable FactorType method,
        @Nullable UUID challengeId,
        @Nullable Integer number,
        @Nullable String emailSentTo,
        @Nullable Instant expiresAt) implements Serializable {

    /** What the user must do to complete a second-factor challenge. */
    public enum Kind {
        /** Enter the authenticator app or recovery code. */
        CODE_ENTRY,
        /** Wait for a Push approval; match {@link SecondStep#number()} in the app. */
        PUSH_WAIT,
        /** The device is already trusted; no second step is needed. */
        TRUSTED,
        /** The user has no usable second factor. */
        NO_METHOD,
        /** Only recovery with a recovery code is possible. */
        RECOVERY_ONLY
    }
}
