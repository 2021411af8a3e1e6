package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * Returned when registering an email factor.
 *
 * <p>Surfaces the factor plus the one-time code's delivery metadata. The code itself is not
 * returned. Disclose the code's destination ({@link #sentTo()}) to the user.
 *
 * @param factor    the pending email factor
 * @param sentTo    destination the code was emailed to (disclose this to the user)
 * @param expiresAt when the enrollment code expires
 */
public record EmailEnrollment(Factor factor, String sentTo, Instant expiresAt) {

    /**
     * The factor and the code's delivery details come from two sibling objects, "factor" and
     * "email"; both objects and their fields are required.
     */
    static EmailEnrollment from(Fields f) {
        Fields email = f.object("email");
        return new EmailEnrollment(
                Factor.from(f.object("factor")),
                email.string("sentTo"),
                email.instant("expiresAt"));
    }
}
