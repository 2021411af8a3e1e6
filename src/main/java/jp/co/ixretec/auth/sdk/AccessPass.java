package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * A short-lived access pass.
 *
 * <p>{@link #toString()} hides the token so it does not end up in logs.
 *
 * @param accessPass the pass token
 * @param expiresAt  when it expires
 */
public record AccessPass(String accessPass, Instant expiresAt) {

    /**
     * Builds the pass from a response body; "accessPass" and "expiresAt" use the required readers,
     * not the optional ones, so both must be present.
     */
    static AccessPass from(Fields f) {
        return new AccessPass(f.string("accessPass"), f.instant("expiresAt"));
    }

    /**
     * Replaces the record's generated toString, which would print the token verbatim.
     */
    @Override
    public String toString() {
        return "AccessPass[accessPass=(hidden), expiresAt=" + expiresAt + "]";
    }
}
