/*
 * Signals a refused email address; status and nullable code and detail go straight to
 * IxretecAuthException, and nothing else is stored.
 */
package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/** The email address was refused. */
public class EmailRefusedException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    public EmailRefusedException(int status, @Nullable String code, @Nullable String detail) {
        super(status, code, detail);
    }
}
