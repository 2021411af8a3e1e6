package jp.co.ixretec.auth.sdk;

import java.time.Instant;
import java.util.List;

import jp.co.ixretec.auth.sdk.internal.Fields;

/**
 * Newly generated recovery codes.
 *
 * <p>{@link #codes()} is secret — show it to the user and discard it.
 * This record's {@link #toString()} redacts the codes (they are sensitive one-time credentials);
 * call {@link #codes()} to read them deliberately.
 *
 * @param codes     the new plaintext codes (redacted in {@code toString}, call {@link #codes()} to read)
 * @param createdAt when the set was generated
 */
public record RecoveryCodes(List<String> codes, Instant createdAt) {

    /**
     * Each code is converted with String.valueOf; an empty list gives no codes.
     */
    static RecoveryCodes from(Fields f) {
        return new RecoveryCodes(
                f.list("codes").stream().map(String::valueOf).toList(), f.instant("createdAt"));
    }

    /**
     * Prints only how many codes there are, for example "(10 hidden)" for ten.
     */
    @Override
    public String toString() {
        // The plaintext codes are sensitive one-time credentials; keep them out of stray logs/traces.
        return "RecoveryCodes[codes=(" + codes.size() + " hidden), createdAt=" + createdAt + "]";
    }
}
