package jp.co.ixretec.auth.sdk;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The request was malformed.
 *
 * <p>{@link #fields()} names the offending fields.
 */
public class InvalidRequestException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;

    private final List<String> fields;

    public InvalidRequestException(int status, @Nullable String code, @Nullable String detail, List<String> fields) {
        super(status, code, detail);
        // Takes a copy, so later changes to the caller's list do not show here; copyOf also
        // rejects a null list or null entries.
        this.fields = List.copyOf(fields);
    }

    /** The offending field names. Empty when not reported. */
    public List<String> fields() {
        return fields;
    }
}
