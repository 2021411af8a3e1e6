package jp.co.ixretec.auth.sdk;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * Information to register TOTP: the secret, the otpauth URI and the QR code.
 */
public record TotpEnrollment(Factor factor, String secret, String otpauthUri, String qrCode) {

	static TotpEnrollment from(final Fields f) {
		final Fields totp = f.object("totp");
		return new TotpEnrollment(Factor.from(f.object("factor")), totp.string("secret"),
				totp.string("otpauthUri"), totp.string("qrCode"));
	}

	@Override
	public String toString() {
		// Only the factor is shown; the secret, otpauth URI and QR code all contain the secret.
		return "TotpEnrollment[factor=" + this.factor + ", secret=(hidden)]";
	}
}
