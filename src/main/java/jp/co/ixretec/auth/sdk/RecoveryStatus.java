package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import jp.co.ixretec.auth.sdk.internal.Fields;

import org.jspecify.annotations.Nullable;

/**
 * The current recovery-code state. The codes themselves are not included.
 *
 * <p>Use {@link #remaining()} (and {@link #createdAt()}) to warn users running low on codes.
 *
 * @param remaining unused recovery codes left
 * @param createdAt when the current set was generated; null if none
 */
public record RecoveryStatus(int remaining, @Nullable Instant createdAt) {

    /**
     * "remaining" is required; "createdAt" is optional and stays null when no set exists.
     */
    static RecoveryStatus from(Fields f) {
        return new RecoveryStatus(f.integer("remaining"), f.optInstant("createdAt"));
    }
}
