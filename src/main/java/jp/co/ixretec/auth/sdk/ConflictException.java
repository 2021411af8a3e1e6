package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/** The resource is not in a state that allows the operation. */
public class ConflictException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    /**
     * Adds nothing to the base exception; its type alone marks a conflict with the resource's
     * current state.
     */
    public ConflictException(int status, @Nullable String code, @Nullable String detail) {
        super(status, code, detail);
    }
}
