package jp.co.ixretec.auth.sdk;

import java.time.Instant;
import java.util.UUID;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * A remembered device and its token, checked with {@link IxretecAuthClient#checkDevice} at a later sign-in.
 */
public record TrustedDevice(UUID id, String token, Instant expiresAt) {

	static TrustedDevice from(final Fields f) {
		return new TrustedDevice(f.uuid("id"), f.string("token"), f.instant("expiresAt"));
	}

	@Override
	public String toString() {
		// The token is what checkDevice accepts, so it is hidden from logs.
		return "TrustedDevice[id=" + this.id + ", token=(hidden), expiresAt=" + this.expiresAt + "]";
	}
}
