package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import jp.co.ixretec.auth.sdk.internal.Fields;

import org.jspecify.annotations.Nullable;

/**
 * Result of a trusted-device check.
 *
 * @param trusted   whether Ixretec still recognises the device as trusted
 * @param expiresAt when the trust expires, if known
 */
public record DeviceCheck(boolean trusted, @Nullable Instant expiresAt) {

    /**
     * "trusted" is required, but "expiresAt" may be missing and then stays null.
     */
    static DeviceCheck from(Fields f) {
        return new DeviceCheck(f.bool("trusted"), f.optInstant("expiresAt"));
    }
}
