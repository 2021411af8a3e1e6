/*
 * Example: the second sign-in step of one user, as an application runs it, against the server at IXRETEC_BASE_URL
 * (default http://127.0.0.1:8080) with the API key IXRETEC_API_KEY. Arguments: the user's externalId, then optionally
 * the trusted-device token that an earlier run printed.
 */
package jp.co.ixretec.auth.example;

import java.util.Scanner;

import jp.co.ixretec.auth.sdk.IxretecAuthClient;
import jp.co.ixretec.auth.sdk.SecondStep;
import jp.co.ixretec.auth.sdk.SecondStepResult;
import jp.co.ixretec.auth.sdk.TotpEnrollment;

public final class SignIn {

	/**
	 * Needs the user's externalId as the first argument; a second argument, when given, goes in as
	 * the trusted-device token, and without one null is passed in its place.
	 */
	public static void main(final String[] args) throws InterruptedException {
		final IxretecAuthClient client = IxretecAuthClient.builder()
				.baseUrl(System.getenv().getOrDefault("IXRETEC_BASE_URL", "http://127.0.0.1:8080"))
				.apiKey(System.getenv("IXRETEC_API_KEY"))
				.build();
		final Scanner in = new Scanner(System.in);
		final SecondStep step = client.beginSecondStep(args[0], null, args.length > 1 ? args[1] : null, null);
		System.out.println("Second step: " + step.kind());
		SecondStepResult result;
		// Each case that leaves the switch assigns result, while NO_METHOD and the default return
		// first, so result is always set where it is read below.
		switch (step.kind()) {
			case NO_METHOD -> {
				// With no method yet, this run enrolls TOTP, activates it with the first code the
				// app shows and ends without signing in.
				final TotpEnrollment totp = client.enrollTotp(step.userId(), "Authenticator app");
				System.out.println("Add this key to your authenticator app: " + totp.secret());
				System.out.println("or this URI: " + totp.otpauthUri());
				client.activateFactor(step.userId(), totp.factor().id(), ask(in, "Code from the app: "));
				System.out.println("Factor active. Keep these recovery codes: "
						+ client.createRecoveryCodes(step.userId()).codes());
				return;
			}
			case CODE_ENTRY -> {
				result = client.completeWithCode(step, ask(in, "Code: "));
				// Asks again for as long as the code is wrong; any other status ends the loop and
				// is judged below.
				while (result.status() == SecondStepResult.Status.WRONG_CODE) {
					System.out.println("Wrong code, attempts left: " + result.attemptsRemaining());
					result = client.completeWithCode(step, ask(in, "Code: "));
				}
			}
			case PUSH_WAIT -> {
				System.out.println("Approve the sign-in in the app; it shows the number " + step.number());
				result = client.pollApproval(step);
				// Polls every two seconds until the challenge is no longer PENDING.
				while (result.status() == SecondStepResult.Status.PENDING) {
					Thread.sleep(2000);
					result = client.pollApproval(step);
				}
			}
			case RECOVERY_ONLY -> result = client.completeWithRecoveryCode(step, ask(in, "Recovery code: "));
			// Any other kind, such as TRUSTED, needs no code and ends the run here.
			default -> {
				System.out.println("This device is trusted: no second step is needed.");
				return;
			}
		}
		// Only an approved result remembers the device, tied to this step's challenge, and prints
		// the token to pass in on the next run.
		if (result.approved()) {
			System.out.println("Signed in. Trusted-device token for the next run: "
					+ client.rememberDevice(step.userId(), step.challengeId()).token());
		} else {
			System.out.println("Not signed in: " + result.status());
		}
	}

	static private String ask(final Scanner in, final String prompt) {
		System.out.print(prompt);
		// Trimmed so that spaces around a pasted code do not count as part of it.
		return in.nextLine().trim();
	}
}
