package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/**
 * The caller is forbidden to perform the operation.
 */
public class ForbiddenException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the type differs from the base; status, code and detail pass through unchanged.
     */
    public ForbiddenException(int status, @Nullable String code, @Nullable String detail) {
        super(status, code, detail);
    }
}
