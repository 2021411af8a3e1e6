package jp.co.ixretec.auth.sdk;

import jp.co.ixretec.auth.sdk.internal.Fields;

/** The result of verifying a code. */
public record Verification(boolean verified, Challenge challenge) {

	static Verification from(final Fields f) {
		// verified alone may be false while the nested challenge is already approved.
		return new Verification(f.bool("verified"), Challenge.from(f.object("challenge")));
	}
}
