/*
 * Signals a rejected API key, passing the status plus nullable code and detail unchanged to
 * IxretecAuthException, with no extra state.
 */
package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/** The API key was rejected. */
public class ApiKeyRejectedException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    public ApiKeyRejectedException(int status, @Nullable String code, @Nullable String detail) {
        super(status, code, detail);
    }
}
