package jp.co.ixretec.auth.sdk;

/** Status of a Ixretec-stored challenge. */
public enum ChallengeStatus {
    /**
     * Status names map from the response by enum constant name.
     */
    PENDING,
    APPROVED,
    DENIED,
    FAILED,
    EXPIRED,
    /** A status this SDK version does not recognise (forward-compatibility). */
    UNKNOWN
}
