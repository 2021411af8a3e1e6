package jp.co.ixretec.auth.sdk;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Result of a second-factor completion step.
 *
 * @param status             the outcome (see {@link Status})
 * @param challengeId        the challenge id
 * @param attemptsRemaining  attempts left after a wrong code; otherwise null
 * @param recoveryCodesRemaining  the recovery codes left after a recovery redemption; else null
 * @param approvedWith       how it was approved; null if not reported
 */
public record SecondStepResult(
        Status status,
        @Nullable UUID challengeId,
        @Nullable Integer attemptsRemaining,
        @Nullable Integer recoveryCodesRemaining,
        @Nullable String approvedWith) {

    /** Outcome of a second-factor completion attempt. */
    public enum Status {
        APPROVED,
        PENDING,
        /** Wrong code — see {@code attemptsRemaining}. */
        WRONG_CODE,
        DENIED,
        FAILED,
        EXPIRED
    }

    /** Convenience: whether the sign-in is fully approved. */
    public boolean approved() {
        return status == Status.APPROVED;
    }
}
