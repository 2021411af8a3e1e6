package jp.co.ixretec.auth.sdk;

import org.jspecify.annotations.Nullable;

/**
 * Base for the errors of the Ixretec-Auth API.
 */
public class IxretecAuthException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int status;
	@Nullable private final String code;
	@Nullable private final String detail;

	/** A {@code status} that is not positive is left out of the message. */
	public IxretecAuthException(final int status, @Nullable final String code, @Nullable final String detail) {
		this(status, code, detail, null);
	}

	public IxretecAuthException(final int status, @Nullable final String code, @Nullable final String detail,
			@Nullable final Throwable cause) {
		// The message is built before the fields are set, as super must run first.
		super(message(status, code, detail), cause);
		this.status = status;
		this.code = code;
		this.detail = detail;
	}

	/** HTTP status. */
	public int status() {
		return this.status;
	}

	/** Machine-readable error code, may be null. */
	@Nullable
	public String code() {
		return this.code;
	}

	/** Detail text, may be null. */
	@Nullable
	public String detail() {
		return this.detail;
	}

	static private String message(final int status, @Nullable final String code, @Nullable final String detail) {
		final StringBuilder m = new StringBuilder("Ixretec-Auth");
		// A status of 0 or below, such as for a failure before any response, omits "answered".
		if (status > 0) {
			m.append(" answered ").append(status);
		}
		if (code != null) {
			m.append(' ').append(code);
		}
		if (detail != null) {
			m.append(": ").append(detail);
		}
		return m.toString();
	}
}
