package jp.co.ixretec.auth.sdk;

import java.time.Instant;
import java.util.UUID;

import jp.co.ixretec.auth.sdk.internal.Fields;

import org.jspecify.annotations.Nullable;

/**
 * A user of the application. {@code externalId} is the application's own ID of the user.
 */
public record User(UUID id, String externalId, @Nullable String displayName, Instant createdAt) {

	static User from(final Fields f) {
		// Only displayName is optional; the other fields must be present in the response.
		return new User(f.uuid("id"), f.string("externalId"), f.optString("displayName"),
				f.instant("createdAt"));
	}
}
