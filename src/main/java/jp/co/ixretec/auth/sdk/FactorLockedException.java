package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * A second-factor submission failed because the factor is locked.
 */
public class FactorLockedException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;
    private final @Nullable Instant lockedUntil;

    /**
     * lockedUntil may be null when no unlock time was reported; callers must handle that case.
     */
    public FactorLockedException(int status, @Nullable String code, @Nullable String detail, @Nullable Instant lockedUntil) {
        super(status, code, detail);
        this.lockedUntil = lockedUntil;
    }

    /** When the lock clears, if Ixretec reported it; null when unknown. */
    public @Nullable Instant lockedUntil() {
        return lockedUntil;
    }
}
