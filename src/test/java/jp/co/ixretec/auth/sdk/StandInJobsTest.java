package jp.co.ixretec.auth.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.exceptions.CodeGenerationException;
import jp.co.ixretec.auth.standin.IxretecAuthStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each job of the client, run against the stand-in server. */
class StandInJobsTest {

    static IxretecAuthStandIn standIn;
    static IxretecAuthClient client;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 takes a free port, which port() then gives for the client's base URL.
        standIn = new IxretecAuthStandIn(0, ClientRulesTest.KEY, true, true, true, List.of("example.com"));
        client = IxretecAuthClient.builder().baseUrl("http://127.0.0.1:" + standIn.port())
                .apiKey(ClientRulesTest.KEY).build();
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    @Test
    void users() {
        var externalId = UUID.randomUUID().toString();
        var user = client.createUser(externalId, "Alice");
        // Creating a user again with the same externalId is expected to answer the existing user,
        // not a new one.
        assertEquals(user.id(), client.createUser(externalId).id());
        assertEquals(user.id(), client.findUser(externalId).id());
        assertNull(client.findUser("nobody"));
        assertEquals("Alicia", client.updateUser(user.id(), "Alicia").displayName());
        client.deleteUser(user.id());
        assertThrows(NotFoundException.class, () -> client.getUser(user.id()));
    }

    @Test
    void methods() {
        var methods = client.getMethods();
        assertTrue(methods.totp() && methods.push() && methods.emailAllowed());
        assertEquals(List.of("example.com"), methods.emailDomains());
    }

    @Test
    void totpFactor() throws CodeGenerationException {
        var user = client.createUser(UUID.randomUUID().toString());
        var enrollment = client.enrollTotp(user.id(), "phone");
        assertTrue(enrollment.otpauthUri().startsWith("otpauth://totp/"));
        assertTrue(enrollment.qrCode().startsWith("data:image/png;base64,"));
        // A factor that is only enrolled, not yet activated, is not the active one.
        assertNull(client.activeFactor(user.id()));
        assertThrows(InvalidCodeException.class,
                () -> client.activateFactor(user.id(), enrollment.factor().id(), "wrong"));
        client.activateFactor(user.id(), enrollment.factor().id(), totp(enrollment.secret()));
        assertEquals(enrollment.factor().id(), client.activeFactor(user.id()).id());
        client.deleteFactor(user.id(), enrollment.factor().id());
        assertEquals(List.of(), client.listFactors(user.id()));
    }

    @Test
    void pushAndEmailEnrollment() {
        var user = client.createUser(UUID.randomUUID().toString());
        var push = client.enrollPush(user.id(), null);
        assertEquals(FactorType.PUSH, push.factor().type());
        assertTrue(client.activateFactor(user.id(), push.factor().id(), "" + push.activationNumber()).isActive());

        assertThrows(EmailRefusedException.class, () -> client.enrollEmail(user.id(), "a@other.test", "ja"));
        var email = client.enrollEmail(user.id(), "a@example.com", "ja");
        assertEquals("a@example.com", email.sentTo());
        // The newest mail is the activation code that enrollEmail just sent, as mails() keeps the
        // oldest first.
        var mail = standIn.mails().get(standIn.mails().size() - 1);
        assertEquals("ja", mail.language());
        assertEquals(FactorStatus.ACTIVE, client.activateFactor(user.id(), email.factor().id(), mail.code()).status());
    }

    @Test
    void recoveryCodesAndAccessPass() {
        var user = client.createUser(UUID.randomUUID().toString());
        assertEquals(0, client.getRecoveryCodes(user.id()).remaining());
        var codes = client.createRecoveryCodes(user.id());
        assertEquals(10, codes.codes().size());
        assertEquals(new RecoveryStatus(10, codes.createdAt()), client.getRecoveryCodes(user.id()));

        var pass = client.createAccessPass(user.id(), "helpdesk");
        assertTrue(pass.expiresAt().isAfter(Instant.now()));
        // Each pass is a new random token, even for the same user.
        assertNotEquals(pass.accessPass(), client.createAccessPass(user.id(), null).accessPass());
    }

    @Test
    void trustedDevices() throws CodeGenerationException {
        var externalId = UUID.randomUUID().toString();
        var secret = totpUser(externalId);
        var step = client.beginSecondStep(externalId, null);
        assertThrows(ConflictException.class, () -> client.rememberDevice(step.userId(), step.challengeId()));
        client.completeWithCode(step, totp(secret));

        var device = client.rememberDevice(step.userId(), step.challengeId());
        assertTrue(client.checkDevice(step.userId(), device.token()).trusted());
        assertFalse(client.checkDevice(step.userId(), "other").trusted());
        // Passing the remembered token makes the step TRUSTED, with no code to enter.
        assertEquals(SecondStep.Kind.TRUSTED,
                client.beginSecondStep(externalId, null, device.token(), null).kind());
    }

    @Test
    void secondStepWithCode() throws CodeGenerationException {
        var externalId = UUID.randomUUID().toString();
        // No user with this externalId exists yet, so there is no method to ask for.
        assertEquals(SecondStep.Kind.NO_METHOD, client.beginSecondStep(externalId, null).kind());
        var secret = totpUser(externalId);

        var step = client.beginSecondStep(externalId, new SignInContext("203.0.113.9", "Firefox"));
        assertEquals(SecondStep.Kind.CODE_ENTRY, step.kind());
        var wrong = client.completeWithCode(step, "wrong");
        assertEquals(SecondStepResult.Status.WRONG_CODE, wrong.status());
        assertEquals(4, wrong.attemptsRemaining());
        var right = client.completeWithCode(step, totp(secret));
        assertEquals(SecondStepResult.Status.APPROVED, right.status());
        // approvedWith names the type of the factor that the code matched.
        assertEquals("TOTP", right.approvedWith());
        assertEquals(SecondStepResult.Status.APPROVED, client.completeWithCode(step, "again").status());
    }

    @Test
    void secondStepWithPush() {
        var externalId = UUID.randomUUID().toString();
        var user = client.createUser(externalId);
        var push = client.enrollPush(user.id(), null);
        client.activateFactor(user.id(), push.factor().id(), "" + push.activationNumber());

        var step = client.beginSecondStep(externalId, null);
        assertEquals(SecondStep.Kind.PUSH_WAIT, step.kind());
        assertTrue(step.number() >= 10 && step.number() < 100);
        assertEquals(SecondStepResult.Status.PENDING, client.pollApproval(step).status());
        // A null reason approves; a reason, as below, denies.
        standIn.decide(step.challengeId(), null);
        assertEquals(SecondStepResult.Status.APPROVED, client.pollApproval(step).status());

        var denied = client.beginSecondStep(externalId, null);
        standIn.decide(denied.challengeId(), "not me");
        assertEquals(SecondStepResult.Status.DENIED, client.pollApproval(denied).status());
    }

    @Test
    void secondStepWithoutMailTakesARecoveryCode() {
        var externalId = UUID.randomUUID().toString();
        var user = client.createUser(externalId);
        var email = client.enrollEmail(user.id(), "b@example.com", null);
        var mail = standIn.mails().get(standIn.mails().size() - 1);
        client.activateFactor(user.id(), email.factor().id(), mail.code());
        var codes = client.createRecoveryCodes(user.id()).codes();

        standIn.mail(false);
        try {
            var step = client.beginSecondStep(externalId, null);
            assertEquals(SecondStep.Kind.RECOVERY_ONLY, step.kind());
            var result = client.completeWithRecoveryCode(step, codes.get(3));
            assertEquals(SecondStepResult.Status.APPROVED, result.status());
            // Each recovery code is used up once it is accepted, so 10 - 1 = 9 remain.
            assertEquals(9, result.recoveryCodesRemaining());
        } finally {
            standIn.mail(true);
        }
    }

    /** Makes the user with an active TOTP factor and answers its secret. */
    private static String totpUser(String externalId) throws CodeGenerationException {
        var user = client.createUser(externalId);
        var enrollment = client.enrollTotp(user.id(), null);
        // Activates the factor at once so that beginSecondStep finds a method that asks for a
        // code.
        client.activateFactor(user.id(), enrollment.factor().id(), totp(enrollment.secret()));
        return enrollment.secret();
    }

    private static String totp(String secret) throws CodeGenerationException {
        return new DefaultCodeGenerator().generate(secret, Instant.now().getEpochSecond() / 30);
    }
}
