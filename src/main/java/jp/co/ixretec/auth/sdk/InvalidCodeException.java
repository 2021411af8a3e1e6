/*
 * Signals a wrong submitted code, handing status and nullable code and detail unchanged to
 * IxretecAuthException without adding fields.
 */
package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/** The submitted code was wrong — re-prompt. */
public class InvalidCodeException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    public InvalidCodeException(int status, @Nullable String code, @Nullable String detail) {
        super(status, code, detail);
    }
}
