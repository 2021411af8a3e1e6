package jp.co.ixretec.auth.sdk;

import java.util.List;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * The sign-in methods this tenant offers (display hints).
 *
 * @param totp         whether TOTP (authenticator app) is available
 * @param push         whether Push is available
 * @param emailAllowed whether email is allowed
 * @param emailDomains the allowed email domains (empty = none)
 */
public record Methods(boolean totp, boolean push, boolean emailAllowed, List<String> emailDomains) {

    /**
     * "email" is a required nested object; each domain entry is turned into text with
     * String.valueOf.
     */
    static Methods from(Fields f) {
        Fields email = f.object("email");
        return new Methods(
                f.bool("totp"),
                f.bool("push"),
                email.bool("allowed"),
                email.list("domains").stream().map(String::valueOf).toList());
    }
}
