/*
 * Signals a missing factor or resource; status and nullable code and detail pass straight to
 * IxretecAuthException, and no other state exists.
 */
package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/** The factor/resource was not found. */
public class NotFoundException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    public NotFoundException(int status, @Nullable String code, @Nullable String detail) {
        super(status, code, detail);
    }
}
