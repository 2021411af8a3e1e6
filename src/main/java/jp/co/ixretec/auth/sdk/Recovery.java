package jp.co.ixretec.auth.sdk;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * Result of redeeming a recovery code.
 *
 * @param verified               whether the factor was verified
 * @param challenge              the resulting challenge (status/approvedWith reflect it)
 * @param recoveryCodesRemaining recovery codes still unused
 */
public record Recovery(boolean verified, Challenge challenge, int recoveryCodesRemaining) {

    /**
     * The nested challenge is parsed by Challenge.from, so a challenge missing any of its required
     * fields also fails here.
     */
    static Recovery from(Fields f) {
        return new Recovery(
                f.bool("verified"),
                Challenge.from(f.object("challenge")),
                f.integer("recoveryCodesRemaining"));
    }
}
