package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/**
 * Ixretec-Auth could not be used: it was unreachable, did not answer in time, or answered with a server error.
 * {@link #reason()} tells which.
 */
public class IxretecAuthUnavailableException extends IxretecAuthException {

	private static final long serialVersionUID = 1L;

	/** Why Ixretec-Auth could not be used. */
	public enum Reason {
		/** The connection failed. */
		UNREACHABLE,
		/** No answer in time. */
		TIMEOUT,
		/** The server answered with an error. */
		SERVER_ERROR
	}

	private final Reason reason;

	public IxretecAuthUnavailableException(final Reason reason, final int status, @Nullable final String detail,
			@Nullable final Throwable cause) {
		// The reason name always leads the detail text, e.g. "TIMEOUT: read timed out"; the error
		// code is always null.
		super(status, null, detail == null ? reason.name() : reason.name() + ": " + detail, cause);
		this.reason = reason;
	}

	public Reason reason() {
		return this.reason;
	}
}
