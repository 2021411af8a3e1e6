package jp.co.ixretec.auth.sdk;

import java.time.Instant;
import java.util.UUID;

import jp.co.ixretec.auth.sdk.internal.Fields;

import org.jspecify.annotations.Nullable;

/**
 * A second factor's metadata record.
 *
 * @param id          the factor id
 * @param type        factor type
 * @param status      pending, active, or deleted
 * @param label       optional human label
 * @param createdAt   creation timestamp
 * @param activatedAt activation timestamp; null if not activated
 * @param emailHint   email destination hint; null if absent
 */
public record Factor(
        UUID id,
        FactorType type,
        FactorStatus status,
        @Nullable String label,
        Instant createdAt,
        @Nullable Instant activatedAt,
        @Nullable String emailHint) {

    /** Whether the factor is currently usable. */
    public boolean isActive() {
        // Only ACTIVE counts; PENDING, DELETED and UNKNOWN all give false.
        return status == FactorStatus.ACTIVE;
    }

    /**
     * "type" and "status" go through enumValue, the same mapping used for the other enums, where
     * UNKNOWN covers values this SDK does not list.
     */
    static Factor from(Fields f) {
        return new Factor(
                f.uuid("id"),
                f.enumValue("type", FactorType.class),
                f.enumValue("status", FactorStatus.class),
                f.optString("label"),
                f.instant("createdAt"),
                f.optInstant("activatedAt"),
                f.optString("emailHint"));
    }
}
