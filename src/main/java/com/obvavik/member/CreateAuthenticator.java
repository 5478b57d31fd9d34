package com.obvavik.member;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.mfa.MFA;
import com.obvavik.base.mfa.core.AuthenticatorType;
import com.obvavik.base.mfa.core.ConfidentialData;
import com.obvavik.base.mfa.recovery.BackupCodes;
import com.obvavik.base.mfa.sms.InvalidPhoneNumber;
import com.obvavik.base.mfa.sms.PhoneNumber;
import com.obvavik.base.mfa.totp.TOTP;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Authenticator;
import com.obvavik.db.model.Member;
import com.obvavik.db.util.Authenticators;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Create a new authenticator for a supported type.
 *
 * Members can only add authenticators for themselves.
 *
 * The type of authenticator is required, additional data depend on the type of authenticator to create.
 */
@Requires(database=true, parameters="type")
@Output(types = {OutputType.XML, OutputType.JSON})
public final class CreateAuthenticator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) throws DatabaseException {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws GeneratorException, DatabaseException, IOException {

    // Check member
    Member member = req.getAuthenticatedMember();
    // The AuthenticatedInternalCheck permission is relied on to guarantee an authenticated member
    // here.
    assert member != null;

    // Check supported type
    String requestedType = req.getParameter(StandardParameters.type);
    // Guaranteed by @Requires(parameters="type").
    assert requestedType != null;
    if (!MFA.isSupportedType(requestedType)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Unsupported authenticator type");
      return;
    }

    // Optional name
    String name = req.getParameter(StandardParameters.name);

    Database db = req.getDatabase();

    // Throws IllegalArgumentException if invalid parameters
    Authenticator authenticator;
    try {

      // Check how many authenticators of the same type the member has
      AuthenticatorType type = AuthenticatorType.fromId(requestedType);
      // Limits are per type, so the count only includes the member's authenticators of the
      // requested type.
      List<Authenticator> authenticators = Authenticators.listAuthenticatorsForMemberType(db, member.getId(), requestedType);
      if (hasReachedMaxAuthenticators(type, authenticators.size())) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Unable to create more authenticators of this type");
        return;
      }

      // Create the authenticator
      authenticator = createAuthenticator(req, type);
      authenticator.setMember(member);
      if (name != null) {
        authenticator.setName(name);
      }
      // Every new authenticator starts unverified, whatever its type.
      authenticator.setVerified(false);
      authenticator.insert(db);

      // The authenticator is logged after insertion so a failed insert leaves no log entry.
      SecurityLog.info(SecurityLog.EventType.ACCOUNT_CHANGE, "Created authenticator {}", authenticator);

    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, ex.getMessage());
      return;
    } catch (InvalidPhoneNumber ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid phone number");
      return;
    }

    // Return new authenticator
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("authenticator-creation");
    out.writeAuthenticator(authenticator);
    out.endObject();
    out.flush();
  }

  /**
   * Attempts to create the authenticator of the given type using the parameters of the request.
   *
   * @param req  The generator request
   * @param type The type of the authenticator to create - when {@code null} it throws an {@link IllegalArgumentException}
   *
   * @return The authenticator
   *
   * @throws IllegalArgumentException If the type is null or the parameters are invalid.
   * @throws InvalidPhoneNumber       If the phone number is invalid.
   */
  private Authenticator createAuthenticator(GeneratorRequest req, @Nullable AuthenticatorType type) throws IllegalArgumentException, InvalidPhoneNumber {
    if (type == null) throw new IllegalArgumentException("Unsupported authenticator type");

    // check the code digits and algorithm parameters
    int digits = (int)req.getParameter("digits", 6L);
    String algorithm = req.getParameter("algorithm", "sha1");

    return switch(type) {
      case EMAIL_OTP -> createEmailAuthenticator(req.getParameter(StandardParameters.email));
      case SMS_OTP   -> createSMSAuthenticator(req.getParameter("phone"));
      case TOTP      -> createTOTPAuthenticator(digits, algorithm);
      case WEBAUTHN  -> createWebAuthnAuthenticator(req.getParameter("attachment"), req.getParameter("hints"));
      case RECOVERY  -> createRecoveryAuthenticator();
      default        -> throw new IllegalArgumentException("Unsupported authenticator type");
    };
  }

  /**
   * Creates a new EMAIL_OTP authenticator for the given email address
   *
   * @param email The email address for the authenticator
   *
   * @return The new authenticator
   *
   * @throws IllegalArgumentException if invalid email
   */
  private Authenticator createEmailAuthenticator(@Nullable String email) throws IllegalArgumentException {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.EMAIL_OTP.id());
    // An empty or missing email stores empty data, meaning codes go to the member's registered
    // address.
    if (email != null && !email.isEmpty()) {
      if (!Emails.isAddress(email)) throw new IllegalArgumentException("Invalid email address");

      ConfidentialData.setData(authenticator, email);
      authenticator.setName("Email to "+email);
    } else {
      // send to member's actual email address
      ConfidentialData.setData(authenticator, "");
      authenticator.setName("Email to your registered email");
    }
    return authenticator;
  }

  /**
   * Creates a new SMS_OTP authenticator
   *
   * @param phone The phone number for the authenticator.
   *
   * @return The new authenticator
   *
   * @throws IllegalArgumentException if phone number is null.
   * @throws InvalidPhoneNumber       if phone number is invalid.
   */
  private Authenticator createSMSAuthenticator(@Nullable String phone) throws IllegalArgumentException, InvalidPhoneNumber {
    if (phone == null) throw new IllegalArgumentException("Missing phone number");
    // Normalised to E.164 before storage so the same number always gets the same stored form.
    String phoneE164 = PhoneNumber.of(phone).toString();
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.SMS_OTP.id());
    ConfidentialData.setData(authenticator, phoneE164);
    // Only the last four digits are shown in the name, e.g. "+61412345678" gives "SMS phone ending
    // in 5678".
    authenticator.setName("SMS phone ending in "+phoneE164.substring(phoneE164.length()-4));
    return authenticator;
  }

  /**
   * Creates a new TOTP authenticator with the given code length and algorithm
   *
   * @param digits    The length of the code
   * @param algorithm The algorithm
   *
   * @return The new authenticator
   *
   * @throws IllegalArgumentException if invalid option
   */
  private Authenticator createTOTPAuthenticator(int digits, String algorithm) throws IllegalArgumentException {
    if (!TOTP.isValidCodeLength(digits))  throw new IllegalArgumentException("Invalid digits");
    if (!TOTP.isValidAlgorithm(algorithm)) throw new IllegalArgumentException("Invalid algorithm");
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.TOTP.id());
    // The secret is newly generated here and stored as confidential data; the client cannot supply
    // it.
    ConfidentialData.setData(authenticator, TOTP.newSecret());
    authenticator.setName("Authenticator app");
    TOTP.setParameters(authenticator, digits, algorithm);
    return authenticator;
  }

  /**
   * Creates a new WEBAUTHN authenticator
   *
   * @param attachment The (authenticator) attachment
   * @param hints      The hints
   *
   * @return The new authenticator
   */
  private Authenticator createWebAuthnAuthenticator(@Nullable String attachment, @Nullable String hints) {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.WEBAUTHN.id());
    // Invalid attachment or hints are dropped silently rather than rejected, so the parameter is
    // just left unset.
    String validAttachment = filterAttachment(attachment);
    if (validAttachment != null) {
      authenticator.putParameter("attachment", validAttachment);
    }
    String validHints = filterHints(hints);
    if (validHints != null) {
      authenticator.putParameter("hints", validHints);
    }
    authenticator.setName("Device, passkey or security key");
    return authenticator;
  }

  /**
   * Creates a new RECOVERY authenticator
   *
   * @return The new authenticator
   */
  private Authenticator createRecoveryAuthenticator() {
    Authenticator authenticator = new Authenticator();
    authenticator.setType(AuthenticatorType.RECOVERY.id());
    // The name states 10 codes to match the count generated below.
    authenticator.setName("Backup codes (10 left)");
    ConfidentialData.setData(authenticator, BackupCodes.newBackupCodes(10).asData());
    return authenticator;
  }

  /**
   * @param type  The type of authenticator to create
   * @param count The number of existing authenticators of this type
   *
   * @return Whether the member has reached the maximum number of authenticators of this type
   */
  private boolean hasReachedMaxAuthenticators(@Nullable AuthenticatorType type, int count) {
    // Up to 10 WebAuthn and 3 TOTP authenticators are allowed; every other type, including null,
    // is limited to one.
    if (type == AuthenticatorType.WEBAUTHN) return count >= 10;
    if (type == AuthenticatorType.TOTP)     return count >= 3;
    return count >= 1;
  }

  /**
   * Ensure that hints are valid and return them as a single string (comma separated) if
   * valid or null if invalid.
   *
   * @param hints The hints
   *
   * @return The parsed hints or null
   */
  private static @Nullable String filterHints(@Nullable String hints) {
    if (hints == null) return null;
    StringBuilder filtered = new StringBuilder();
    // Parts are matched exactly, so spaces around commas make a hint invalid; "hybrid, hybrid,x"
    // yields only "hybrid".
    for (String part : hints.split(",")) {
      if ((part.equals("security-key") || part.equals("client-device") || part.equals("hybrid"))
       && filtered.indexOf(part) < 0) {
        if (filtered.length() > 0) filtered.append(",");
        filtered.append(part);
      }
    }
    if (filtered.length() > 0) return filtered.toString();
    return null;
  }

  /**
   * Ensure that the attachment is valid or return {@code null} otherwise.
   *
   * @param attachment The attachment
   *
   * @return The parsed attachment or {@code null}
   */
  private static @Nullable String filterAttachment(@Nullable String attachment) {
    if (attachment == null) return null;
    // Only "platform" and "cross-platform" are accepted, compared case-sensitively.
    if (!attachment.equals("platform") && !attachment.equals("cross-platform")) return null;
    return attachment;
  }

}
