package jp.co.ixretec.auth.sdk;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** The email couldn't be sent, e.g. a mail-provider outage. */
public class EmailUnavailableException extends IxretecAuthException {
    private static final long serialVersionUID = 1L;
    private final @Nullable UUID challengeId;

    /**
     * The challenge id is an extra, optional detail kept beside the shared status, code and
     * detail.
     */
    public EmailUnavailableException(int status, @Nullable String code, @Nullable String detail, @Nullable UUID challengeId) {
        super(status, code, detail);
        this.challengeId = challengeId;
    }

    /** The affected email challenge, if reported; otherwise null. */
    public @Nullable UUID challengeId() {
        return challengeId;
    }
}
