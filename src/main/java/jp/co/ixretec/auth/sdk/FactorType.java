package jp.co.ixretec.auth.sdk;

/**
 * Supported factor types.
 */
public enum FactorType {
    /** Authenticator app code. */
    TOTP,
    /** Push approval in a mobile app. */
    PUSH,
    /** Email one-time code. */
    EMAIL,
    /** A type this SDK version does not recognise (forward-compatibility). */
    UNKNOWN
}
