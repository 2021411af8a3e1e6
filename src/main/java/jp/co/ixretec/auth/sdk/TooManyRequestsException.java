package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * Too many requests (rate limit).
 */
public class TooManyRequestsException extends IxretecAuthException {

	private static final long serialVersionUID = 1L;

	@Nullable private final Instant retryAfter;

	public TooManyRequestsException(final int status, @Nullable final String code, @Nullable final String detail,
			@Nullable final Instant retryAfter) {
		// No cause is kept; the wait time is carried only in retryAfter.
		super(status, code, detail);
		this.retryAfter = retryAfter;
	}

	/** When to try again, may be null. */
	@Nullable
	public Instant retryAfter() {
		return this.retryAfter;
	}
}
