package jp.co.ixretec.auth.sdk;

/** Lifecycle status of a factor. */
public enum FactorStatus {
    /** Enrollment started but not yet activated. */
    PENDING,
    /** Active and usable for second-factor verification. */
    ACTIVE,
    /** Deleted; no longer usable. */
    DELETED,
    /** A status this SDK version does not recognise (forward-compatibility). */
    UNKNOWN
}
