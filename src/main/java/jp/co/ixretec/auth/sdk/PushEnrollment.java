package jp.co.ixretec.auth.sdk;

import java.time.Instant;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * Returned when registering a Push factor.
 *
 * <p>Surfaces the factor plus the material to enroll the user's app: display the
 * {@link #enrollmentUri()} / {@link #qrCode()} and the {@link #activationNumber()} so the user can
 * compare it against the number shown in the app.
 *
 * @param factor           the pending push factor
 * @param enrollmentUri    the enrollment URI (for a text fallback)
 * @param qrCode           a QR code of {@code enrollmentUri}
 * @param activationNumber the number the user compares against the one the app displays
 * @param expiresAt        when the enrollment expires
 */
public record PushEnrollment(
        Factor factor,
        String enrollmentUri,
        String qrCode,
        int activationNumber,
        Instant expiresAt) {

    /**
     * Everything needed to enroll the app sits under "push" and is required; the number is read as
     * an int, so it cannot be null.
     */
    static PushEnrollment from(Fields f) {
        Fields push = f.object("push");
        return new PushEnrollment(
                Factor.from(f.object("factor")),
                push.string("enrollmentUri"),
                push.string("qrCode"),
                push.integer("activationNumber"),
                push.instant("expiresAt"));
    }
}
