package jp.co.ixretec.auth.sdk;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import jp.co.ixretec.auth.sdk.internal.Fields;
import jp.co.ixretec.auth.sdk.internal.Transport;

import org.jspecify.annotations.Nullable;

/**
 * Client for the Ixretec-Auth API.
 *
 * <p>Besides the single API calls it offers the second sign-in step as a whole: {@link #beginSecondStep} starts it,
 * and {@link #completeWithCode}, {@link #pollApproval} or {@link #completeWithRecoveryCode} finish it.
 */
public final class IxretecAuthClient {

	/** SDK version, also part of the User-Agent. */
	static public final String VERSION = "1.0.0";

	/**
	 * Keys are "tnk_", 16 lowercase hex digits, "_", then at least 20 letters, digits, "_" or "-";
	 * build() matches the trimmed key against the whole pattern.
	 */
	static private final Pattern API_KEY = Pattern.compile("tnk_[0-9a-f]{16}_[A-Za-z0-9_-]{20,}");
	/**
	 * Compared against the lowercased host; both bracketed and bare IPv6 loopback forms are
	 * listed.
	 */
	static private final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]", "::1");

	private final Transport transport;
	private final List<URI> baseUrls;

	/**
	 * Starts a builder. baseUrl and apiKey are required; connection and read timeouts default to 5 seconds and 30
	 * seconds respectively.
	 */
	static public Builder builder() {
		return new Builder();
	}

	private IxretecAuthClient(final Builder builder, final List<URI> baseUrls) {
		this.baseUrls = baseUrls;
		// A supplied HttpClient is used as is, so connectTimeout and the no-redirect setting apply
		// only to the client built here.
		final HttpClient http = builder.httpClient != null
				? builder.httpClient
				: HttpClient.newBuilder()
						.connectTimeout(builder.connectTimeout)
						.followRedirects(HttpClient.Redirect.NEVER) // Redirects are not followed.
						.build();
		// build() has already checked apiKey and trimmed it, so requireNonNull cannot fail on this
		// path.
		this.transport = new Transport(
				baseUrls,
				Objects.requireNonNull(builder.apiKey),
				"ixretec-auth-java/" + VERSION,
				builder.readTimeout,
				builder.headers,
				http
		);
	}

	// ---------------------------------------------------------------- Users

	/** Registers the user identified by {@code externalId}. */
	public User createUser(final String externalId) {
		return createUser(externalId, null);
	}

	public User createUser(final String externalId, @Nullable final String displayName) {
		// Absent optional values are dropped by body(), so a null displayName sends no field at
		// all.
		return User.from(Fields.of(this.transport.send("POST", "/v1/users",
				body("externalId", externalId, "displayName", displayName), true)));
	}

	/** Finds the user by {@code externalId}; {@code null} when there is none. */
	public @Nullable User findUser(final String externalId) {
		try {
			// The externalId is URL-encoded so characters like "&" or "=" stay inside the query
			// value.
			return User.from(Fields.of(this.transport.send("GET",
					"/v1/users?externalId=" + URLEncoder.encode(externalId, StandardCharsets.UTF_8), null, true)));
		} catch (final NotFoundException ignored) {
			// Only a missing user maps to null; every other API error still propagates.
			return null;
		}
	}

	public User getUser(final UUID userId) {
		return User.from(Fields.of(this.transport.send("GET", "/v1/users/" + userId, null, true)));
	}

	public User updateUser(final UUID userId, @Nullable final String displayName) {
		// A null displayName leaves the field out of the PATCH body and does not send an explicit
		// null.
		return User.from(Fields.of(this.transport.send("PATCH", "/v1/users/" + userId,
				body("displayName", displayName), true)));
	}

	/** Deletes the user. */
	public void deleteUser(final UUID userId) {
		this.transport.send("DELETE", "/v1/users/" + userId, null, true);
	}

	// ---------------------------------------------------------------- Factors

	/** Returns the authentication methods available to the app. */
	public Methods getMethods() {
		return Methods.from(Fields.of(this.transport.send("GET", "/v1/methods", null, true)));
	}

	public List<Factor> listFactors(final UUID userId) {
		// A response that is not a JSON list yields an empty list and not an error.
		return list(this.transport.send("GET", "/v1/users/" + userId + "/factors", null, true)).stream()
				.map(Factor::from).toList();
	}

	/** Returns the user's active factor, or null when none is active. */
	public @Nullable Factor activeFactor(final UUID userId) {
		// When several factors are active, the first in server order wins.
		return listFactors(userId).stream().filter(Factor::isActive).findFirst().orElse(null);
	}

	/** Starts TOTP enrollment; the factor is then activated with {@link #activateFactor}. */
	public TotpEnrollment enrollTotp(final UUID userId, @Nullable final String label) {
		return TotpEnrollment.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/factors",
				body("type", "TOTP", "label", label), false)));
	}

	/** Starts push enrollment. */
	public PushEnrollment enrollPush(final UUID userId, @Nullable final String label) {
		return PushEnrollment.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/factors",
				body("type", "PUSH", "label", label), false)));
	}

	/**
	 * Starts e-mail enrollment.
	 *
	 * @param language The language of the mail body.
	 */
	public EmailEnrollment enrollEmail(final UUID userId, final String email, @Nullable final String language) {
		return enrollEmail(userId, email, null, language);
	}

	public EmailEnrollment enrollEmail(final UUID userId, final String email, @Nullable final String label,
			@Nullable final String language) {
		return EmailEnrollment.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/factors",
				body("type", "EMAIL", "email", email, "label", label, "language", language), false)));
	}

	/** Activates the factor with the code the user entered. */
	public Factor activateFactor(final UUID userId, final UUID factorId, final String code) {
		return Factor.from(Fields.of(this.transport.send("POST",
				"/v1/users/" + userId + "/factors/" + factorId + "/activate",
				body("code", code), false)));
	}

	/** Deletes the factor. */
	public void deleteFactor(final UUID userId, final UUID factorId) {
		this.transport.send("DELETE", "/v1/users/" + userId + "/factors/" + factorId, null, true);
	}

	// ---------------------------------------------------------------- Challenge

	/**
	 * Starts a challenge directly (usually {@link #beginSecondStep} does this).
	 *
	 * @param context   The context of this sign-in attempt, may be null.
	 * @param language  Language of the mail (see {@link #enrollEmail}).
	 */
	public Challenge createChallenge(final UUID userId, final UUID factorId, @Nullable final SignInContext context,
			@Nullable final String language) {
		final Map<String, Object> body = body("userId", userId.toString(), "factorId", factorId.toString(),
				"language", language);
		if (context != null) {
			// The context is nested as its own object; null ipAddress or userAgent fields are
			// dropped too.
			body.put("context", body("ipAddress", context.ipAddress(), "userAgent", context.userAgent()));
		}
		return Challenge.from(Fields.of(this.transport.send("POST", "/v1/challenges", body, false)));
	}

	/** Fetches the challenge. */
	public Challenge getChallenge(final UUID challengeId) {
		return Challenge.from(Fields.of(this.transport.send("GET", "/v1/challenges/" + challengeId, null, true)));
	}

	/** Verifies the code for the challenge. */
	public Verification verifyChallenge(final UUID challengeId, final String code) {
		return Verification.from(Fields.of(this.transport.send("POST", "/v1/challenges/" + challengeId + "/verify",
				body("code", code), false)));
	}

	/** Passes the challenge with a recovery code instead. */
	public Recovery recoverChallenge(final UUID challengeId, final String code) {
		return Recovery.from(Fields.of(this.transport.send("POST", "/v1/challenges/" + challengeId + "/recover",
				body("code", code), false)));
	}

	// ---------------------------------------------------------------- Recovery codes and access passes

	public RecoveryCodes createRecoveryCodes(final UUID userId) {
		return RecoveryCodes.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/recovery-codes",
				null, false)));
	}

	/** Returns the status of the user's recovery codes. */
	public RecoveryStatus getRecoveryCodes(final UUID userId) {
		return RecoveryStatus.from(Fields.of(this.transport.send("GET", "/v1/users/" + userId + "/recovery-codes",
				null, true)));
	}

	public AccessPass createAccessPass(final UUID userId, @Nullable final String issuedBy) {
		return AccessPass.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/access-passes",
				body("issuedBy", issuedBy), false)));
	}

	// ---------------------------------------------------------------- Trusted devices

	/** Remembers the device after the given challenge. */
	public TrustedDevice rememberDevice(final UUID userId, final UUID challengeId) {
		return TrustedDevice.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/trusted-devices",
				body("challengeId", challengeId.toString()), false)));
	}

	/** Checks whether the device token is trusted; used by {@link #beginSecondStep}. */
	public DeviceCheck checkDevice(final UUID userId, final String token) {
		return DeviceCheck.from(Fields.of(this.transport.send("POST", "/v1/users/" + userId + "/trusted-devices/check",
				body("token", token), true)));
	}

	// ---------------------------------------------------------------- Second step

	/**
	 * Begins the second sign-in step.
	 *
	 * <ol>
	 *   <li>Registers the user by {@code externalId} (like {@link #createUser}).</li>
	 *   <li>Without an active factor the step is {@link SecondStep.Kind#NO_METHOD}.</li>
	 *   <li>With a trusted {@code trustedDeviceToken} the step is {@link SecondStep.Kind#TRUSTED}.</li>
	 *   <li>Otherwise a challenge is started with {@code language}.</li>
	 * </ol>
	 *
	 * <p>{@link SecondStep.Kind#TRUSTED} and {@link SecondStep.Kind#NO_METHOD} carry no challenge.
	 *
	 * @param externalId The application's own identifier of the user.
	 * @param context    Network context of the sign-in, may be null.
	 * @param trustedDeviceToken The token stored on the device, may be null.
	 * @param language   Language for the code delivery mail, may be null.
	 */
	public SecondStep beginSecondStep(final String externalId, @Nullable final SignInContext context) {
		return beginSecondStep(externalId, context, null, null);
	}

	public SecondStep beginSecondStep(final String externalId, @Nullable final SignInContext context,
			@Nullable final String trustedDeviceToken, @Nullable final String language) {
		// createUser is called on every sign-in, so it must not fail for an externalId that
		// already exists.
		final User user = createUser(externalId);

		final Factor factor = activeFactor(user.id());
		// NO_METHOD is decided before the device check, so a trusted device never skips a missing
		// factor.
		if (factor == null) {
			return new SecondStep(SecondStep.Kind.NO_METHOD, user.id(), null, null, null, null, null, null);
		}
		// Blank tokens skip the check entirely and save a request.
		if (trustedDeviceToken != null && !trustedDeviceToken.isBlank()
				&& checkDevice(user.id(), trustedDeviceToken).trusted()) {
			return new SecondStep(SecondStep.Kind.TRUSTED, user.id(), factor.id(), factor.type(),
					null, null, null, null);
		}

		final Challenge challenge;
		try {
			challenge = createChallenge(user.id(), factor.id(), context, language);
		} catch (final EmailUnavailableException e) {
			// The mail could not be sent; if a challenge was still created, only a recovery code can pass it.
			if (e.challengeId() == null) {
				throw e;
			}
			return new SecondStep(SecondStep.Kind.RECOVERY_ONLY, user.id(), factor.id(), factor.type(),
					e.challengeId(), null, null, null);
		}
		// Any factor type other than PUSH is treated as code entry, including TOTP and EMAIL.
		final SecondStep.Kind kind = factor.type() == FactorType.PUSH
				? SecondStep.Kind.PUSH_WAIT : SecondStep.Kind.CODE_ENTRY;
		return new SecondStep(kind, user.id(), factor.id(), factor.type(), challenge.id(),
				challenge.number(), challenge.emailSentTo(), challenge.expiresAt());
	}

	/** Verifies the code for the challenge of a step from {@link #beginSecondStep}. */
	public SecondStepResult completeWithCode(final SecondStep step, final String code) {
		final UUID challengeId = challengeOf(step);
		try {
			final Verification verification = verifyChallenge(challengeId, code);
			return result(verification.verified(), verification.challenge(), null,
					SecondStepResult.Status.WRONG_CODE);
		} catch (final ConflictException e) {
			// The challenge is no longer pending; report its current state.
			if (!"challenge_not_pending".equals(e.code())) {
				throw e;
			}
			// The refetched state decides the status, so an already approved challenge still
			// reports APPROVED.
			return result(false, getChallenge(challengeId), null, SecondStepResult.Status.WRONG_CODE);
		}
	}

	/**
	 * Polls the push approval once without waiting. {@link SecondStepResult.Status#PENDING} means the caller keeps
	 * polling.
	 */
	public SecondStepResult pollApproval(final SecondStep step) {
		final Challenge challenge = getChallenge(challengeOf(step));
		// The challenge must belong to the same user and factor as the step.
		if (!challenge.userId().equals(step.userId())
				|| !Objects.equals(challenge.factorId(), step.factorId())) {
			throw new IllegalStateException("This challenge belongs to another sign-in");
		}
		return result(challenge.status() == ChallengeStatus.APPROVED, challenge, null,
				SecondStepResult.Status.PENDING);
	}

	/** Passes the step with a recovery code. */
	public SecondStepResult completeWithRecoveryCode(final SecondStep step, final String code) {
		final UUID challengeId = challengeOf(step);
		try {
			final Recovery recovery = recoverChallenge(challengeId, code);
			return result(recovery.verified(), recovery.challenge(), recovery.recoveryCodesRemaining(),
					SecondStepResult.Status.WRONG_CODE);
		} catch (final ConflictException e) {
			// The challenge is no longer pending; report its current state.
			if (!"challenge_not_pending".equals(e.code())) {
				throw e;
			}
			// No recovery count is known here, so recoveryCodesRemaining is reported as null.
			return result(false, getChallenge(challengeId), null, SecondStepResult.Status.WRONG_CODE);
		}
	}

	@Override
	public String toString() {
		// The API key is left out.
		return "IxretecAuthClient[baseUrls=" + this.baseUrls + ", apiKey=(hidden)]";
	}

	// ---------------------------------------------------------------- Helper

	static private UUID challengeOf(final SecondStep step) {
		if (step.challengeId() == null) {
			throw new IllegalArgumentException("This step (" + step.kind() + ") has no challenge");
		}
		return step.challengeId();
	}

	static private SecondStepResult result(final boolean verified, final Challenge challenge,
			@Nullable final Integer recoveryCodesRemaining, final SecondStepResult.Status whenPending) {
		final SecondStepResult.Status status;
		// Either a positive verification or an APPROVED status counts; the server status is not
		// required to be updated first.
		if (verified || challenge.status() == ChallengeStatus.APPROVED) {
			status = SecondStepResult.Status.APPROVED;
		} else {
			status = switch (challenge.status()) {
				// whenPending lets code paths report WRONG_CODE and push polling report PENDING
				// for the same state.
				case PENDING -> whenPending;
				case DENIED -> SecondStepResult.Status.DENIED;
				case EXPIRED -> SecondStepResult.Status.EXPIRED;
				// Any other status, including ones added later to the enum, becomes FAILED.
				default -> SecondStepResult.Status.FAILED;
			};
		}
		return new SecondStepResult(status, challenge.id(), challenge.attemptsRemaining(),
				recoveryCodesRemaining, challenge.approvedWith());
	}

	/** Builds a map of the name/value pairs whose value is not null. */
	static private Map<String, Object> body(@Nullable final Object... pairs) {
		final Map<String, Object> m = new LinkedHashMap<>();
		// Pairs are read as name, value; an odd count throws ArrayIndexOutOfBoundsException on the
		// last name.
		for (int i = 0; i < pairs.length; i += 2) {
			final Object value = pairs[i + 1];
			if (value != null) {
				// A LinkedHashMap keeps fields in argument order; a repeated name keeps its last
				// non-null value.
				m.put(String.valueOf(pairs[i]), value);
			}
		}
		return m;
	}

	static private List<Fields> list(@Nullable final Object answer) {
		final List<Fields> fields = new ArrayList<>();
		if (answer instanceof final List<?> items) {
			for (final Object item : items) {
				fields.add(Fields.of(item));
			}
		}
		return fields;
	}

	/** {@link IxretecAuthClient}'s builder. */
	static public final class Builder {

		/**
		 * Both baseUrl and baseUrls append, so calls accumulate; order is kept into the client.
		 */
		private final List<String> baseUrls = new ArrayList<>();
		@Nullable private String apiKey;
		private Duration connectTimeout = Duration.ofSeconds(5);
		private Duration readTimeout = Duration.ofSeconds(30);
		private final Map<String, String> headers = new LinkedHashMap<>();
		private boolean allowInsecureHttp;
		@Nullable private HttpClient httpClient;

		private Builder() {
		}

		public Builder baseUrl(final String baseUrl) {
			this.baseUrls.add(baseUrl);
			return this;
		}

		public Builder baseUrls(final List<String> baseUrls) {
			this.baseUrls.addAll(baseUrls);
			return this;
		}

		public Builder apiKey(final String apiKey) {
			this.apiKey = apiKey;
			return this;
		}

		public Builder connectTimeout(final Duration connectTimeout) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public Builder readTimeout(final Duration readTimeout) {
			this.readTimeout = readTimeout;
			return this;
		}

		/** An extra header sent with every request. {@code Authorization} is not allowed. */
		public Builder header(final String name, final String value) {
			// Checked case-insensitively because HTTP header names are case-insensitive, e.g.
			// "authorization".
			if (name.equalsIgnoreCase("Authorization")) {
				throw new IllegalArgumentException("The API key goes in apiKey()");
			}
			this.headers.put(name, value);
			return this;
		}

		/** Allows plain HTTP to hosts other than localhost, for tests. */
		public Builder allowInsecureHttp(final boolean allowInsecureHttp) {
			this.allowInsecureHttp = allowInsecureHttp;
			return this;
		}

		/** Replaces the HttpClient, for example in tests. */
		public Builder httpClient(final HttpClient httpClient) {
			this.httpClient = httpClient;
			return this;
		}

		/**
		 * Generates the client. An error occurs when there is no URL, the API key is not in {@code tnk_} form,
		 * or a cleartext HTTP is used outside {@code localhost}. If you allow plaintext for tests only, specify
		 * {@link #allowInsecureHttp(boolean)}.
		 */
		public IxretecAuthClient build() {
			if (this.baseUrls.isEmpty()) {
				throw new IllegalArgumentException("baseUrl is required, e.g. https://api.auth-service.example");
			}
			// A null key fails here, which lets the constructor's requireNonNull hold.
			if (this.apiKey == null || !API_KEY.matcher(this.apiKey.trim()).matches()) {
				throw new IllegalArgumentException("apiKey must be an application API key (tnk_...), " +
						"from the admin console");
			}
			this.apiKey = this.apiKey.trim(); // Stray whitespace around the key is dropped.
			final List<URI> uris = new ArrayList<>();
			for (final String url : this.baseUrls) {
				uris.add(checked(url));
			}
			// List.copyOf makes the URL list immutable, so later builder calls cannot change a
			// built client.
			return new IxretecAuthClient(this, List.copyOf(uris));
		}

		private URI checked(final String url) {
			final URI uri;
			try {
				// URI.create throws IllegalArgumentException for malformed input; it is rewrapped
				// with the offending URL.
				uri = URI.create(url.trim());
			} catch (final IllegalArgumentException e) {
				throw new IllegalArgumentException("Not a URL: " + url, e);
			}
			final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			// getHost is null for a relative or opaque URI such as "api.example", which then fails
			// the host check.
			final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			// A base URL needs a host and may not carry a query, a fragment or user info.
			if (host.isEmpty() || uri.getRawQuery() != null || uri.getRawFragment() != null
					|| uri.getRawUserInfo() != null) {
				throw new IllegalArgumentException("baseUrl must be like https://api.auth-service.example: " + url);
			}
			final boolean local = LOCAL_HOSTS.contains(host);
			// https is always accepted; http only for loopback hosts or with allowInsecureHttp;
			// any other scheme is rejected.
			if (!scheme.equals("https")
					&& !(scheme.equals("http") && (local || this.allowInsecureHttp))) {
				throw new IllegalArgumentException("baseUrl must use https (http only to this computer): " + url);
			}
			return uri;
		}
	}
}
